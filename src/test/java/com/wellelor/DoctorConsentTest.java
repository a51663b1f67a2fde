/*
 * Runs the consent step the doctor app shows in PatientInformationActivity after a patient is
 * added or edited, against a server seeded through DoctorSession, Store and ClinicApi. Each test
 * signs in as the doctor added in start and reads the consent panel through texts(), which settles
 * the app and lists the visible texts of consentFragmentLayout. shown() waits until annotationView
 * holds a laid-out AnnotationView, sign() draws a three-point stroke across it, and inkBetween()
 * renders a view into a bitmap to find dark pixels within a band of its height. Outcomes are
 * checked on the server through ClinicApi.consentObtained and consentAnswers and through the
 * patient's profile.
 */
package com.wellelor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.wellelor.server.ClinicApi;
import com.wellelor.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static com.wellelor.DermtechSubmissionTest.field;
import static com.wellelor.DermtechSubmissionTest.option;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Consent in the doctor app (ConsentSignatureFragment in PatientInformationActivity): after adding
 * a patient, the clinic's forms not yet signed, a form's sheet, its questionnaire, the signature.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctorConsentTest {

    /**
     * The session owns the server and app state; it is created in start and stopped after each
     * test.
     */
    private DoctorSession session;
    private int house, clinic;

    @Before
    public void start() throws Exception {
        assumeTrue("doctor".equals(AppRunner.variant()));
        session = new DoctorSession();
        house = DoctorSession.addDoctor("house@example.com", "Gregory", "House");
        // The doctor's first clinic is the one consent forms are added to, and the one whose form
        // ids the tests check.
        clinic = Store.accounts.get(house).clinics.get(0);
    }

    @After
    public void stop() throws Exception {
        if (session != null) session.stop();
    }

    /** Adds the patient Mary Shelley and waits for the consent forms offered for her. */
    private PatientInformationActivity addPatient() {
        // The new patient is added under the signed-in doctor from the patient list.
        PatientListActivity list = session.signIn("house@example.com", DoctorSession.PASSWORD, PatientListActivity.class);
        PatientInformationActivity form = DoctorPatientsTest.fillNewPatient(list, "Mary", "Shelley", "HN-9", "mary@example.com");
        shadowOf(form).clickMenuItem(R.id.submitButton);
        // The clinic already offers Consent to photography without the test adding it, so its row
        // showing means the forms have loaded.
        assertTrue(DoctorSession.await(() -> DoctorSession.find(decor(form), "Consent to photography") != null));
        return form;
    }

    private static View decor(PatientInformationActivity form) {
        // Every text and ink check is scoped to the consent panel, not the whole window.
        return form.findViewById(R.id.consentFragmentLayout);
    }

    private static List<String> texts(PatientInformationActivity form) {
        // Settling before reading lets pending work update the panel first.
        AppRunner.settle(() -> true);
        return AppRunner.visibleTexts(decor(form));
    }

    /** The view annotationView shows (the sheet, or the signature pad), once laid out. */
    private static View shown(PatientInformationActivity form) {
        ViewGroup holder = form.findViewById(R.id.annotationView);
        // The child must be an AnnotationView with a non-zero height, because sign and inkBetween
        // size themselves from it and Bitmap.createBitmap rejects a zero size.
        assertTrue(DoctorSession.await(() -> holder.getChildCount() > 0 && holder.getChildAt(0) instanceof AnnotationView
                && holder.getChildAt(0).getHeight() > 0));
        return holder.getChildAt(0);
    }

    /** Draws a stroke across the pad. */
    private static void sign(View pad) {
        // All three events share one down time 20 ms apart, and their points are fractions of the
        // pad, (0.2, 0.3) to (0.5, 0.6) to (0.8, 0.4), so the stroke fits any pad size.
        long now = SystemClock.uptimeMillis();
        float w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.6f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, w * 0.8f, h * 0.4f, 0));
    }

    /** Whether the view, drawn, has dark ink between the given fractions of its height. */
    private static boolean inkBetween(View view, float from, float to) {
        // The view is drawn into an ARGB bitmap; a red channel under 100 counts as dark ink, while
        // a white page has 255.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Scans rows from (int)(from * height) while below to * height; for a 1000-pixel view and
        // 0.05 to 0.15 that is rows 50 to 149, stopping at the first dark pixel.
        for (int y = (int) (from * bitmap.getHeight()); y < to * bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.red(bitmap.getPixel(x, y)) < 100) return true;
        return false;
    }

    @Test
    public void aNewPatientReadsTheFormAnswersItsQuestionSignsAndTheConsentIsSavedOnTheServer() throws Exception {
        // One section keyed s-1 holding one radio field, 11, whose options have ids 101 and 102.
        JSONObject questionnaire = new JSONObject().put("id", 31).put("title", "Sharing").put("sections", new JSONArray()
                .put(new JSONObject().put("id", 1).put("form_uuid", "s-1").put("title", "Sharing").put("fields", new JSONArray()
                        .put(field(11, "May specialists see your photos?", Question.typeMultipleChoiceRadio, true)
                                .put("field_options", new JSONArray().put(option(101, "Yes")).put(option(102, "No")))))));
        // Passed true here; the second test passes false for a form that is agreed to with no
        // signature.
        int sharing = ClinicApi.addConsentForm(clinic, "Sharing with specialists", true, questionnaire);
        PatientInformationActivity form = addPatient();
        // The order is the header, the clinic's own form, the added form, then the option to skip.
        assertEquals(List.of("Consent forms", "Consent to photography", "Sharing with specialists", "Skip for now"), texts(form));

        // the form's sheet, rendered from its PDF: the title near the top of a US Letter page
        DoctorSession.clickRow(form, "Sharing with specialists");
        View sheet = shown(form);
        // A US Letter page in points is 792 / 612, about 1.294, and the sheet's height-to-width
        // ratio must be within 0.02 of it.
        assertEquals(792f / 612, 1f * sheet.getHeight() / sheet.getWidth(), 0.02);
        // Ink near the top and none below a fifth of the height shows the title was drawn and
        // nothing more.
        assertTrue(inkBetween(sheet, 0.05f, 0.15f));
        assertFalse(inkBetween(sheet, 0.2f, 1f));
        assertEquals("Next", ((android.widget.Button) form.findViewById(R.id.buttonSign)).getText().toString());

        // its questionnaire, from the server, then the signature pad
        form.findViewById(R.id.buttonSign).performClick();
        // The question shows with its number in front.
        assertTrue(DoctorSession.await(() -> texts(form).contains("1. May specialists see your photos?")));
        // Choosing Yes is what later reaches the server as option id 101.
        DermtechSubmissionTest.choose(form.findViewById(R.id.questionsList), "Yes");
        // The button reads Submit on the questionnaire's last page.
        assertEquals("Submit", ((android.widget.TextView) form.findViewById(R.id.questionnaire_next_btn)).getText().toString());
        form.findViewById(R.id.questionnaire_next_btn).performClick();
        View pad = shown(form);
        assertTrue(texts(form).containsAll(List.of("Mary Shelley", "Please sign below", "Clear", "Done")));
        sign(pad);
        // buttonSave is the pad's Done button; it only acts once something has been drawn.
        form.findViewById(R.id.buttonSave).performClick();

        // the signature to confirm, with today's date
        assertTrue(DoctorSession.await(() -> texts(form).contains("Confirm")));
        // The date on the confirm screen is today's date as DateUtil formats it.
        assertTrue(texts(form).containsAll(List.of("Sign again", DateUtil.getDate(DateUtil.getDate(0)))));
        DoctorSession.clickRow(form, "Confirm");
        // Confirming leaves the form for the patient's spot list.
        assertEquals(WoundListActivity.class.getName(), DoctorSession.nextIntent().getComponent().getClassName());
        Store.Account mary = Store.find("mary@example.com");
        // Waits for both the consent record and the saved signature, since they can reach the
        // server separately.
        assertTrue(DoctorSession.await(() -> ClinicApi.consentObtained(mary.ssid, sharing) && mary.profile.has("consent_signature")));
        // Answers are keyed by the section's form_uuid and by f- plus the field id, and hold the
        // chosen option ids.
        assertEquals("[101]", ClinicApi.consentAnswers(mary.ssid, sharing).getJSONObject("s-1").getJSONArray("f-11").toString());
        // Signing the added form leaves the clinic's own form unsigned.
        assertFalse(ClinicApi.consentObtained(mary.ssid, clinic * 100 + 1));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void formsAlreadySignedAreNotOfferedAndAFormThatNeedsNoSignatureIsAgreedTo() throws Exception {
        Store.Account ada = DoctorSession.addPatient(house, "Ada", "Lovelace", "HN-1");
        int sharing = ClinicApi.addConsentForm(clinic, "Sharing with specialists", false, null);
        // With consent already given to clinic * 100 + 1, the list afterwards no longer shows
        // Consent to photography, so only the added form is offered.
        ClinicApi.giveConsent(ada.ssid, clinic * 100 + 1);
        PatientListActivity list = session.signIn("house@example.com", DoctorSession.PASSWORD, PatientListActivity.class);
        DoctorSession.await(() -> DoctorSession.find(list.findViewById(R.id.listView), "Ada Lovelace") != null);
        DoctorSession.clickRow(list, "Ada Lovelace");
        // The intent from tapping the patient is taken and dropped; the test opens the information
        // screen itself.
        DoctorSession.nextIntent();
        // the patient's information, as the diagnosis screen opens it, then Edit
        org.robolectric.Robolectric.buildActivity(PatientInformationActivity.class, new android.content.Intent(list, PatientInformationActivity.class)).setup();
        // PatientInformationActivity hands off to the read-only view, whose Edit button opens the
        // form again.
        DoctorSession.next(PatientInformationViewActivity.class).findViewById(R.id.editButton).performClick();
        PatientInformationActivity form = DoctorSession.next(PatientInformationActivity.class);
        form.findViewById(R.id.consentView).performClick();
        form.findViewById(R.id.consentView).performClick();
        assertTrue(DoctorSession.await(() -> texts(form).contains("Sharing with specialists")));
        // When editing, the list has no option to skip.
        assertEquals(List.of("Consent forms", "Sharing with specialists"), texts(form));

        DoctorSession.clickRow(form, "Sharing with specialists");
        shown(form);
        assertEquals("I agree", ((android.widget.Button) form.findViewById(R.id.buttonSign)).getText().toString());
        form.findViewById(R.id.buttonSign).performClick();
        assertTrue(DoctorSession.await(() -> ClinicApi.consentObtained(ada.ssid, sharing)));
        // After agreeing, the consent panel is hidden.
        assertTrue(DoctorSession.await(() -> form.findViewById(R.id.consentFragmentLayout).getVisibility() == View.GONE));
        // Agreeing to such a form stores no signature.
        assertFalse(ada.profile.has("consent_signature"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void doneNeedsADrawingAndBackStepsFromTheSignatureToTheSheetTheListAndOut() throws Exception {
        PatientInformationActivity form = addPatient();
        DoctorSession.clickRow(form, "Consent to photography");
        shown(form);
        form.findViewById(R.id.buttonSign).performClick();
        View pad = shown(form);
        View done = form.findViewById(R.id.buttonSave);
        // Done stays disabled until the pad holds a stroke.
        assertFalse(done.isEnabled());
        sign(pad);
        assertTrue(done.isEnabled());
        form.findViewById(R.id.buttonClear).performClick();
        // Clear empties the pad and disables Done again.
        assertFalse(done.isEnabled());
        sign(pad);
        done.performClick();
        // Sign again shows once the signature is waiting for confirmation.
        assertTrue(DoctorSession.await(() -> texts(form).contains("Sign again")));

        // back: the pad again, empty; the sheet; the list; out to the patient's records, nothing signed
        form.onBackPressed();
        // Back from confirming puts a new, empty pad in place of the old one.
        assertFalse(shown(form) == pad);
        assertTrue(texts(form).contains("Please sign below"));
        assertFalse(done.isEnabled());
        form.onBackPressed();
        // The second back returns to the sheet, with Next showing.
        assertEquals("Next", ((android.widget.Button) form.findViewById(R.id.buttonSign)).getText().toString());
        assertTrue(form.findViewById(R.id.buttonSign).isShown());
        form.onBackPressed();
        // The third back returns to the form list, which still offers the clinic's form.
        assertEquals(List.of("Consent forms", "Consent to photography", "Skip for now"), texts(form));
        form.onBackPressed();
        // The fourth back leaves the form for the spot list.
        assertEquals(WoundListActivity.class.getName(), DoctorSession.nextIntent().getComponent().getClassName());
        Store.Account mary = Store.find("mary@example.com");
        // Backing out records neither a consent nor a signature.
        assertFalse(ClinicApi.consentObtained(mary.ssid, clinic * 100 + 1));
        assertFalse(mary.profile.has("consent_signature"));
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
