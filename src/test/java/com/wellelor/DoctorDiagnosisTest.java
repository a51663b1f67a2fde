/*
 * Runs the doctor app's diagnosis screen and the screens around it against a server seeded for
 * each test: two doctors, one patient of the first, two spots each with a checkup dated the
 * previous day, and a photo with a drawing on the first checkup. Tests sign in through
 * openPatient, open a spot with openSpot, and reach DiagnosisActivity through addDiagnosis or
 * openDiagnosis. Both pass through diagnosisScreen, which records the activity's controller in the
 * static field opened, so that closed() can destroy that same activity after it finishes. The
 * diagnosis type, the follow-up and the referred doctor are each picked through their own helper,
 * and results are checked on the server through RecordsApi and ClinicApi and locally through the
 * database handlers. The last test writes an old doctor database by hand and checks that
 * DoctorDatabaseHandler upgrades it.
 */
package com.wellelor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.wellelor.server.ClinicApi;
import com.wellelor.server.RecordsApi;
import com.wellelor.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The doctor app's diagnoses: diagnosing a checkup, follow-up dates, referring to another doctor
 * (a priced referral unpaid), what a doctor may change or only view, the self exam's analysis, and
 * the doctor database's upgrades.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DoctorDiagnosisTest {

    /**
     * 86,400,000 ms is 24 hours, so this is the formatted date of the same moment one day back.
     */
    private static final String YESTERDAY = DateUtil.getDate(System.currentTimeMillis() - 86400000L);
    /**
     * The spot-list row texts for the two spots start adds, left arm first and back second; the
     * numbers follow that order.
     */
    private static final String LEFT_ARM = "Spot 1 - Left arm";
    private static final String BACK = "Spot 2 - Back";

    private DoctorSession session;
    private int house;
    private int cuddy;
    private Store.Account ada;
    /**
     * The left-arm checkup, which carries the drawn-over photo; image is that photo's id and back
     * is the second spot's checkup.
     */
    private int checkup;
    private int image;
    private int back;
    /** The diagnosis screen last opened. */
    private static org.robolectric.android.controller.ActivityController<? extends android.app.Activity> opened;

    @Before
    public void start() throws Exception {
        // A skipped test leaves session null, so stop does nothing.
        assumeTrue("doctor".equals(AppRunner.variant()));
        session = new DoctorSession();
        house = DoctorSession.addDoctor("house@example.com", "Gregory", "House");
        cuddy = DoctorSession.addDoctor("cuddy@example.com", "Lisa", "Cuddy");
        ada = DoctorSession.addPatient(house, "Ada", "Lovelace", "HN-1");
        // The order matters: the left-arm spot must be added first to be Spot 1.
        checkup = checkup(ada, "Left arm");
        image = photo(checkup);
        back = checkup(ada, "Back");
    }

    @After
    public void stop() throws Exception {
        if (session != null) session.stop();
    }

    /** A spot of the patient, with a checkup of yesterday. @return the checkup */
    private static int checkup(Store.Account patient, String site) throws Exception {
        // Each spot is dated the previous day, with the site used both as its tag and as its body
        // site.
        int mole = RecordsApi.add(RecordsApi.MOLE, patient.ssid, new JSONObject().put("x", 100).put("y", 200).put("tag", site)
                .put("facing", 0).put("body_site", site).put("body_site_main", "arm").put("creation_date", YESTERDAY));
        // The checkup points at the new spot through mole_id, and its id is returned.
        return RecordsApi.add(RecordsApi.CHECKUP, patient.ssid, new JSONObject().put("mole_id", mole).put("date", YESTERDAY));
    }

    /** The checkup's photo, with a drawing over it. @return the image */
    private int photo(int checkup) throws Exception {
        // A 200 x 200 transparent bitmap with a circle of radius 40 drawn in the default paint,
        // which is black.
        Bitmap drawing = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        new Canvas(drawing).drawCircle(100, 100, 40, new Paint());
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        drawing.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The photo is a JPEG of stripes and the drawing a separate PNG stored as
        // annotation_image; the annotation-fetch test relies on the drawing not being in the local
        // database until the diagnosis screen asks for it.
        return RecordsApi.add(RecordsApi.IMAGE, ada.ssid, new JSONObject().put("checkup_id", checkup).put("date", YESTERDAY)
                .put("image_type", GalleryImage.Type.CLINICAL.ordinal())
                .put("image", Store.saveFile("spot.jpg", "image/jpeg", CameraTest.jpeg(DoctorSnapTest.stripes())))
                .put("annotation_image", Store.saveFile("drawing.png", "image/png", png.toByteArray())));
    }

    /** Signs in and opens the patient from the list (or the referred ones) once its photo is here. @return its spots */
    private WoundListActivity openPatient(String email, boolean referral) {
        PatientListActivity list = session.signIn(email, DoctorSession.PASSWORD, PatientListActivity.class);
        // The toggle switches the list to the patients referred to the signed-in doctor.
        if (referral) list.findViewById(R.id.toggleReferral).performClick();
        DoctorSession.await(() -> DoctorSession.find(list.findViewById(R.id.listView), "Ada Lovelace") != null);
        DoctorSession.clickRow(list, "Ada Lovelace");
        WoundListActivity spots = DoctorSession.next(WoundListActivity.class);
        // The spot list is returned only once the checkup's photo has been synced into the local
        // database.
        DoctorSession.await(() -> ImageDatabaseHandler.getInstance(spots).getImage(image) != null);
        return spots;
    }

    /** Taps the spot in the patient's spots. @return its detail */
    static WoundActivity openSpot(WoundListActivity spots, String name) {
        DoctorSession.await(() -> DoctorSession.find(spots.findViewById(R.id.listView), name) != null);
        // The tap is repeated until an activity starts; the supplier climbs from the text to its
        // list_item row each time, since the row can be rebuilt between tries.
        AppRunner.tapUntilStarted(spots, () -> {
            View row = DoctorSession.find(spots.findViewById(R.id.listView), name);
            while (row.getId() != R.id.list_item) row = (View) row.getParent();
            return row;
        });
        return DoctorSession.next(WoundActivity.class);
    }

    /** The spot's "Add diagnosis" action: a new diagnosis of its newest checkup, or of today's. */
    static DiagnosisActivity addDiagnosis(WoundActivity spot) {
        // The spot's menu action opens the diagnosis screen.
        shadowOf(spot).clickMenuItem(R.id.action_diagnosis);
        return diagnosisScreen();
    }

    /** Taps the diagnosis shown with the spot's checkup. */
    private static DiagnosisActivity openDiagnosis(WoundActivity spot, String shown) {
        DoctorSession.await(() -> DoctorSession.find(spot.findViewById(R.id.listView), shown) != null);
        DoctorSession.clickRow(spot, shown);
        return diagnosisScreen();
    }

    private static DiagnosisActivity diagnosisScreen() {
        DiagnosisActivity diagnosis = DoctorSession.next(DiagnosisActivity.class);
        // DoctorSession.controller is the controller of the activity just started, and it is kept
        // before another screen replaces it.
        opened = DoctorSession.controller;
        // Idling 300 ms lets the screen finish loading before the test touches it.
        DoctorSession.idle(300);
        return diagnosis;
    }

    /** Waits for the diagnosis screen to finish and destroys it, as Android does: its pager acts no more. */
    private static void closed(DiagnosisActivity diagnosis) {
        assertTrue(DoctorSession.await(diagnosis::isFinishing));
        // The finishing screen must be the one diagnosisScreen opened; a screen opened in between
        // would fail here.
        assertEquals(diagnosis, opened.get());
        // Pausing, stopping and destroying the activity ends its pager's work, as the system would
        // after it finishes.
        opened.pause().stop().destroy();
    }

    /** Picks a diagnosis type through the search screen. */
    private static void pickDiagnosisType(DiagnosisActivity diagnosis, String typed, String name) {
        diagnosis.findViewById(R.id.title_primary).performClick();
        // Tapping the title opens the search screen for a result; typing filters it, and the
        // picked row goes back through returnResult.
        DiagnosisActivitySearch search = DoctorSession.forResult(diagnosis, DiagnosisActivitySearch.class);
        ((EditText) search.findViewById(R.id.searchField)).setText(typed);
        DoctorSession.await(() -> DoctorSession.find(search.findViewById(R.id.listView), name) != null);
        DoctorSession.clickRow(search, name);
        DoctorSession.returnResult(diagnosis, search);
    }

    /** Picks an entry of the follow-up dialog. */
    private static void pickFollowUp(DiagnosisActivity diagnosis, int index) {
        diagnosis.findViewById(R.id.followUpLayout).performClick();
        DoctorSession.idle(100);
        // The follow-up choices live in a DialogFragment found by its tag, and the item click goes
        // to its AlertDialog's list.
        DialogFragment fragment = (DialogFragment) diagnosis.getSupportFragmentManager().findFragmentByTag(DiagnosisActivity.FOLLOW_UP_SELECTION_TAG);
        ListView items = ((AlertDialog) fragment.getDialog()).getListView();
        items.performItemClick(items.getChildAt(index), index, index);
        // Idling again lets the dialog close and the screen update its labels and notes.
        DoctorSession.idle(100);
    }

    /** Picks Lisa Cuddy in the doctor list as the doctor the spot is referred to. */
    private static void referToCuddy(DiagnosisActivity diagnosis) {
        diagnosis.findViewById(R.id.referral).performClick();
        DoctorListActivity doctors = DoctorSession.forResult(diagnosis, DoctorListActivity.class);
        DoctorSession.await(() -> DoctorSession.find(doctors.findViewById(R.id.listView), "Lisa Cuddy") != null);
        DoctorSession.clickRow(doctors, "Lisa Cuddy");
        DoctorSession.returnResult(diagnosis, doctors);
        // The referral label must end with the picked doctor's name, which shows the result was
        // taken.
        assertTrue(text(diagnosis, R.id.referral).endsWith("Lisa Cuddy"));
    }

    private static String text(DiagnosisActivity diagnosis, int id) {
        return ((android.widget.TextView) diagnosis.findViewById(id)).getText().toString();
    }

    /** The patient's diagnoses on the server, newest last. */
    private List<JSONObject> serverDiagnoses() throws Exception {
        // The server returns the patient's diagnoses oldest first, so get(0) is the first one
        // sent.
        return RecordsApi.list(RecordsApi.DIAGNOSIS, ada.ssid);
    }

    @Test
    public void diagnosingACheckupSendsTheDiagnosisAndKeepsItHere() throws Exception {
        // an older photographed checkup of the spot: the photo's pager also builds its page, beside the newest
        int mole = RecordsApi.get(RecordsApi.CHECKUP, checkup).getInt("mole_id");
        int older = photo(RecordsApi.add(RecordsApi.CHECKUP, ada.ssid, new JSONObject().put("mole_id", mole)
                .put("date", "2024-01-01T10:00:00Z").put("last_modified", "2024-01-01T10:00:00Z")));
        WoundListActivity spots = openPatient("house@example.com", false);
        // The older photo has to be in the local database before the spot opens, or the pager
        // would have no second page.
        DoctorSession.await(() -> ImageDatabaseHandler.getInstance(spots).getImage(older) != null);
        // the spot's new checkup, photographed and not diagnosed yet: the form is open at once
        WoundActivity spot = openSpot(spots, LEFT_ARM);
        // Kept before addDiagnosis, because diagnosisScreen replaces DoctorSession.controller with
        // the diagnosis screen's.
        org.robolectric.android.controller.ActivityController<?> spotScreen = DoctorSession.controller;
        DiagnosisActivity diagnosis = addDiagnosis(spot);
        // under the diagnosis screen the spot's screen is stopped, as Android does
        spotScreen.pause().stop();
        // the pager fetched the shown photo, then its neighbour's on the same task queue: the older ends last
        assertTrue(DoctorSession.await(() -> ImageDatabaseHandler.getInstance(spots).getImage(older).getFullsize() != null));
        diagnosis.findViewById(R.id.toggleTeleconsult).performClick();
        // Typing part of the name must find the full diagnosis type in the search list.
        pickDiagnosisType(diagnosis, "Mela", "Melanoma");
        assertEquals("Melanoma", text(diagnosis, R.id.primary));

        diagnosis.findViewById(R.id.normal).performClick();
        // the action starts the notes from the doctor's template
        assertEquals("This spot looks normal.", text(diagnosis, R.id.notesEditText));
        // Entry 5 of the follow-up list is 3 months, sent as interval 3.
        pickFollowUp(diagnosis, 5);
        assertEquals("3 months", text(diagnosis, R.id.followup_selection_text));
        ((EditText) diagnosis.findViewById(R.id.notesEditText)).setText("Regular borders; photograph again in 3 months.");
        diagnosis.findViewById(R.id.addButton).performClick();
        closed(diagnosis);

        JSONObject sent = serverDiagnoses().get(0);
        // The diagnosis goes to the checkup it was added on, under the signed-in doctor, with the
        // normal status from the action clicked.
        assertEquals(checkup, sent.getInt("checkup_id"));
        assertEquals(house, sent.getInt("doctor_id"));
        assertEquals(Diagnosis.normal, sent.getInt("status_id"));
        assertEquals(0, sent.getInt("diagnosis_visit_type"));
        assertEquals("Melanoma", sent.getString("primary_diagnosis_name"));
        assertEquals(3, sent.getInt("interval"));
        // The server receives the notes without the semicolon, while the local record keeps the
        // text as typed.
        assertEquals("Regular borders photograph again in 3 months.", sent.getString("notes"));
        Diagnosis stored = DiagnosisDatabaseHandler.getInstance(diagnosis).getLastDiagnosis(checkup);
        // The local diagnosis carries the ssid the server gave it.
        assertEquals(sent.getInt("ssid"), stored.getSsid());
        assertEquals("Regular borders; photograph again in 3 months.", stored.getNotes());

        // back on the spot, the diagnosis is listed with the checkup and opens on its own screen
        spotScreen.restart().resume();
        // The diagnosis is listed under its type name on the spot's checkup and opens again on the
        // diagnosis screen.
        DiagnosisActivity again = openDiagnosis(spot, "Melanoma");
        // Tapping its row there opens PreviousDiagnosesActivity with the full record.
        DoctorSession.clickRow(again, "Melanoma");
        PreviousDiagnosesActivity shown = DoctorSession.next(PreviousDiagnosesActivity.class);
        // Texts are read from the root view, so the header's patient and doctor names count as
        // well.
        List<String> texts = AppRunner.visibleTexts(shown.findViewById(R.id.header_diagnosis).getRootView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Ada Lovelace", "Melanoma", "Gregory House",
                "Regular borders; photograph again in 3 months.")));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theImagesAnnotationIsFetchedFromTheServerAndShownOverIt() throws Exception {
        WoundListActivity spots = openPatient("house@example.com", false);
        ImageDatabaseHandler images = ImageDatabaseHandler.getInstance(spots);
        // The synced image row starts with an empty annotation; only the photo was fetched during
        // sync.
        assertEquals(0, images.getImage(image).getAnnotation().length);

        DiagnosisActivity diagnosis = addDiagnosis(openSpot(spots, LEFT_ARM));
        // showButton asks for the annotation, and the view shows once it has arrived and been
        // stored.
        shadowOf(diagnosis).clickMenuItem(R.id.showButton);
        View shown = diagnosis.findViewById(R.id.showAnnotationView);
        assertTrue(DoctorSession.await(() -> shown.getVisibility() == View.VISIBLE));
        assertTrue(images.getImage(image).getAnnotation().length > 0);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void followUpIsSentAsItsIntervalOrAsThePickedDayAndFillsTheTemplate() throws Exception {
        WoundListActivity spots = openPatient("house@example.com", false);
        DiagnosisActivity diagnosis = addDiagnosis(openSpot(spots, LEFT_ARM));
        diagnosis.findViewById(R.id.toggleTeleconsult).performClick();
        diagnosis.findViewById(R.id.normal).performClick();
        // Entry 5 is 3 months, the same as in the first test.
        pickFollowUp(diagnosis, 5);
        // the follow-up template replaces the action's notes, which the doctor did not type
        assertEquals("Please send new photos of this spot in 3 months.", text(diagnosis, R.id.notesEditText));

        // a day of one's own: the custom entry opens a date picker
        diagnosis.findViewById(R.id.followUpLayout).performClick();
        DoctorSession.idle(100);
        DialogFragment fragment = (DialogFragment) diagnosis.getSupportFragmentManager().findFragmentByTag(DiagnosisActivity.FOLLOW_UP_SELECTION_TAG);
        ListView items = ((AlertDialog) fragment.getDialog()).getListView();
        // Entry 8 is the custom entry, which opens a DatePickerDialog instead of closing with a
        // fixed interval.
        items.performItemClick(items.getChildAt(8), 8, 8);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 4 becomes 05 in the text expected below.
        picker.updateDate(2031, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DoctorSession.idle(100);
        assertEquals("2031-05-20", text(diagnosis, R.id.followup_selection_text));
        diagnosis.findViewById(R.id.addButton).performClick();
        closed(diagnosis);
        JSONObject custom = serverDiagnoses().get(0);
        // A picked day is sent as interval 99 along with the day itself in custom_date_key.
        assertEquals(99, custom.getInt("interval"));
        assertEquals("2031-05-20", custom.getString("custom_date_key"));

        // no follow-up at all, for a spot without photos today: the diagnosis gets the spot's checkup of today
        DiagnosisActivity second = addDiagnosis(openSpot(spots, BACK));
        second.findViewById(R.id.toggleTeleconsult).performClick();
        second.findViewById(R.id.normal).performClick();
        second.findViewById(R.id.addButton).performClick();
        closed(second);
        // Index 1 is the second diagnosis sent.
        JSONObject none = serverDiagnoses().get(1);
        // With no follow-up picked, the interval is sent as -1.
        assertEquals(-1, none.getInt("interval"));
        JSONObject today = RecordsApi.get(RecordsApi.CHECKUP, none.getInt("checkup_id"));
        // The new checkup belongs to the back spot and is dated after today's midnight.
        assertEquals(RecordsApi.get(RecordsApi.CHECKUP, back).getInt("mole_id"), today.getInt("mole_id"));
        assertTrue(DateUtil.isDateAfter(today.getString("date"), DateUtil.getMidnightDateToday()));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void referringToAnotherDoctorRecordsTheReferralAndGivesThatClinicTheCase() throws Exception {
        WoundListActivity spots = openPatient("house@example.com", false);
        DiagnosisActivity diagnosis = addDiagnosis(openSpot(spots, LEFT_ARM));
        diagnosis.findViewById(R.id.toggleTeleconsult).performClick();
        referToCuddy(diagnosis);
        // Picking a referred doctor fills the notes with the referral template.
        assertEquals("Ada Lovelace is referred for a further assessment of this spot.", text(diagnosis, R.id.notesEditText));
        diagnosis.findViewById(R.id.addButton).performClick();
        // the screen closes once the referred doctor's record is sent too
        closed(diagnosis);

        // A referral sends two records: the referral itself and a record for the referred doctor
        // linked to it through parent_diagnosis_id.
        JSONObject referral = serverDiagnoses().get(0);
        JSONObject forCuddy = serverDiagnoses().get(1);
        assertEquals(Diagnosis.referral, referral.getInt("status_id"));
        assertEquals(cuddy, referral.getInt("referred_doctor_id"));
        assertEquals(Diagnosis.placeholder, forCuddy.getInt("status_id"));
        assertEquals(cuddy, forCuddy.getInt("doctor_id"));
        assertEquals(referral.getInt("ssid"), forCuddy.getInt("parent_diagnosis_id"));
        // The referral also grants the patient to the referred doctor's first clinic; the unpaid
        // test checks that this stays 0.
        assertEquals(1, ClinicApi.permission(ada.ssid, Store.accounts.get(cuddy).clinics.get(0)));
        Referral recorded = new DoctorReferralDatabase(diagnosis).getLastReferrals(house, cuddy).get(0);
        // The referral is kept locally as a teleconsult, not an office visit.
        assertFalse(recorded.getIs_office_visit());
        // the doctor and the policy fetched with the doctor list are kept here
        assertEquals("Lisa Cuddy", new DoctorDatabaseHandler(diagnosis).getDoctor(cuddy).getName());
        // The policy id is whatever the server holds for that doctor, here 5000 + cuddy.
        assertEquals(5000 + cuddy, new DoctorDatabaseHandler(diagnosis).getPolicy(cuddy).getSsid());

        // another spot: Cuddy is offered among the recent referrals; picking her fetches her policy anew
        ClinicApi.setPolicy(cuddy, new JSONObject().put("ssid", 77).put("bundle_prices", new JSONArray()));
        DiagnosisActivity next = addDiagnosis(openSpot(spots, BACK));
        next.findViewById(R.id.toggleTeleconsult).performClick();
        // The first recent-referral slot now shows the doctor referred to before.
        assertEquals("Lisa Cuddy", text(next, R.id.referral_doc1_name_text_view));
        next.findViewById(R.id.referral_doc1_container).performClick();
        // the policy is stored in the background; the button is enabled once the task reports back
        DoctorSession.await(() -> next.findViewById(R.id.addButton).isEnabled());
        assertEquals(77, new DoctorDatabaseHandler(next).getPolicy(cuddy).getSsid());
        assertTrue(next.findViewById(R.id.addButton).isEnabled());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aReferralUnderThatDoctorsPricedPolicyIsRefusedAsUnpaid() throws Exception {
        // A policy with a questionnaire and one price, 50 usd for one spot, makes the referral a
        // paid one.
        ClinicApi.setPolicy(cuddy, new JSONObject().put("ssid", 77).put("questionnaire", SkinWizardTest.intakeForm())
                .put("bundle_prices", new JSONArray().put(new JSONObject().put("ssid", 78).put("number_of_moles", 1).put("currency", "usd").put("price", 50))));
        DiagnosisActivity diagnosis = addDiagnosis(openSpot(openPatient("house@example.com", false), LEFT_ARM));
        diagnosis.findViewById(R.id.toggleTeleconsult).performClick();
        referToCuddy(diagnosis);
        // the policy's questionnaire, then the referral: the payment service can't be reached, no card is on file
        diagnosis.findViewById(R.id.addButton).performClick();
        // The policy's questionnaire opens inside the diagnosis screen, and its answer field
        // appears only once it has loaded.
        DoctorSession.await(() -> diagnosis.findViewById(R.id.list_answer_text) != null);
        ((EditText) diagnosis.findViewById(R.id.list_answer_text)).setText("None");
        diagnosis.findViewById(R.id.questionnaire_next_btn).performClick();
        // The toast carries the refusal; the test waits for it rather than for any change on the
        // screen.
        assertTrue(DoctorSession.await(() -> "There is no card on file to pay with.".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // Nothing is sent, no clinic access is granted and the screen stays open for another try.
        assertTrue(serverDiagnoses().isEmpty());
        assertEquals(0, ClinicApi.permission(ada.ssid, Store.accounts.get(cuddy).clinics.get(0)));
        assertFalse(diagnosis.isFinishing());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aDoctorsSelfExamOfADermoscopicPhotoShowsTheAnalysisWithoutAnActivatedDevice() throws Exception {
        // A dermoscopic PNG on the back checkup, which is the photo the self exam analyses.
        int dermoscopic = RecordsApi.add(RecordsApi.IMAGE, ada.ssid, new JSONObject().put("checkup_id", back).put("date", YESTERDAY)
                .put("image_type", GalleryImage.Type.MICROIMAGE.ordinal()).put("image", Store.saveFile("mole.png", "image/png", SpotDetailTest.png())));
        WoundListActivity spots = openPatient("house@example.com", false);
        DoctorSession.await(() -> ImageDatabaseHandler.getInstance(spots).getImage(dermoscopic) != null);
        WoundActivity spot = openSpot(spots, BACK);
        // The spot's first photo row opens ImageViewActivity, whose menu only acts once its
        // progress bar is gone.
        DoctorSession.await(() -> spot.findViewById(R.id.list_item) != null);
        spot.findViewById(R.id.list_item).performClick();
        ImageViewActivity view = DoctorSession.next(ImageViewActivity.class);
        DoctorSession.await(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        shadowOf(view).clickMenuItem(R.id.action_self_exam);
        ABCDActivity abcd = DoctorSession.next(ABCDActivity.class);
        android.widget.ImageView photo = abcd.findViewById(R.id.imageView);
        // The analysis has run once step A's question shows.
        SpotDetailTest.awaitStep(abcd, abcd.getString(R.string.questionA));
        // the step's analysed photo; a tap shows the original, another the analysis again
        Bitmap analysed = SpotDetailTest.shown(photo);
        photo.performClick();
        // The tap swaps in the original, so the pixels differ from the analysed bitmap.
        assertFalse(analysed.sameAs(SpotDetailTest.shown(photo)));
        photo.performClick();
        // The second tap shows the very same analysed bitmap object again, not a recomputed one.
        assertTrue(analysed == SpotDetailTest.shown(photo));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theReferredDoctorDiagnosesTheCaseButOnlyViewsThePatient() throws Exception {
        // The referral the first doctor made, with status 4, dated the previous day.
        JSONObject referral = new JSONObject().put("checkup_id", checkup).put("doctor_id", house).put("status_id", 4)
                .put("referred_doctor_id", cuddy).put("date", YESTERDAY).put("doctor", "Gregory House");
        int parent = RecordsApi.add(RecordsApi.DIAGNOSIS, ada.ssid, referral);
        // The record awaiting the referred doctor, with status -1 and linked to the referral; this
        // is the one the referred doctor later answers.
        int pending = RecordsApi.add(RecordsApi.DIAGNOSIS, ada.ssid, new JSONObject().put("checkup_id", checkup)
                .put("doctor_id", cuddy).put("status_id", -1).put("parent_diagnosis_id", parent).put("date", YESTERDAY)
                .put("doctor", "Lisa Cuddy"));
        // The referral gives the referred doctor's clinic access to the patient, which is what
        // puts her in that doctor's referred list.
        ClinicApi.refer(ada.ssid, Store.accounts.get(cuddy).clinics.get(0));
        // the patient chose "Other" as her ethnicity and wrote her own
        ada.profile.put("ethnicity", 5).put("ethnicity_other", "Métis");

        // the referred case is opened from its diagnosis on the checkup
        WoundActivity spot = openSpot(openPatient("cuddy@example.com", true), LEFT_ARM);
        // The referred case opens from the row labelled Referral on the spot's checkup.
        DiagnosisActivity diagnosis = openDiagnosis(spot, "Referral");

        // the patient's profile can be seen, not changed
        diagnosis.findViewById(R.id.patient_info_group).performClick();
        PatientInformationActivity info = DoctorSession.next(PatientInformationActivity.class);
        // For a patient of another clinic, the edit screen finishes at once and hands off to the
        // read-only view.
        assertTrue(info.isFinishing());
        PatientInformationViewActivity view = DoctorSession.next(PatientInformationViewActivity.class);
        assertEquals("Ada Lovelace", ((android.widget.TextView) view.findViewById(R.id.nameField)).getText().toString());
        assertEquals("Métis", ((android.widget.TextView) view.findViewById(R.id.ethnicityField)).getText().toString());
        // The Edit button is hidden, so the profile cannot be changed from here.
        assertEquals(android.view.View.GONE, view.findViewById(R.id.editButton).getVisibility());

        diagnosis.findViewById(R.id.addButton).performClick();
        diagnosis.findViewById(R.id.toggleTeleconsult).performClick();
        diagnosis.findViewById(R.id.physicalExam).performClick();
        diagnosis.findViewById(R.id.addButton).performClick();
        closed(diagnosis);
        // the pending referral record is the one answered
        assertEquals(Diagnosis.physicalexam, RecordsApi.get(RecordsApi.DIAGNOSIS, pending).getInt("status_id"));
        assertEquals(2, serverDiagnoses().size());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void editingTheClinicsOwnPatientSavesTheChangeOnTheServerAndHere() throws Exception {
        DiagnosisActivity diagnosis = addDiagnosis(openSpot(openPatient("house@example.com", false), LEFT_ARM));
        diagnosis.findViewById(R.id.patient_info_group).performClick();
        DoctorSession.next(PatientInformationActivity.class);
        PatientInformationViewActivity view = DoctorSession.next(PatientInformationViewActivity.class);
        // For the doctor's own clinic's patient, Edit is shown.
        assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.editButton).getVisibility());
        view.findViewById(R.id.editButton).performClick();
        PatientInformationActivity form = DoctorSession.next(PatientInformationActivity.class);
        EditText healthNo = form.findViewById(R.id.healthIdField);
        assertEquals("HN-1", healthNo.getText().toString());
        ((EditText) form.findViewById(R.id.lastNameField)).setText("King");
        ((EditText) form.findViewById(R.id.mobilePhoneField)).setText("4165550100");
        org.robolectric.Shadows.shadowOf(form).clickMenuItem(R.id.submitButton);
        // The form finishes once the save has gone through.
        DoctorSession.await(form::isFinishing);

        // The change is stored on the server and in the local patient record, whose name joins
        // first and last names.
        assertEquals("King", Store.accounts.get(ada.ssid).profile.getString("last_name"));
        // Only the end of the stored number is checked, so any prefix the app adds does not
        // matter.
        assertTrue(Store.accounts.get(ada.ssid).profile.getString("mobile_phone").endsWith("4165550100"));
        assertEquals("Ada King", new PatientDatabaseHandler(form).getPatient(ada.ssid).getName());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theDoctorDatabaseIsUpgradedStepByStepFromAnOlderVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The key has to be set before any handler opens the doctor database.
        UserDatabaseUtil.setEncryptionKey(context, "key");
        // version 8: the doctor table before the clinics, without templates, referrals or clinics
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(context.getString(R.string.database_doctor)), null);
        old.execSQL("CREATE TABLE " + context.getString(R.string.table_doctor) + "(" + UserDatabaseUtil.getCreateTableString(context)
                + "license_id TEXT, billing_no TEXT, specialty TEXT, consent_signature_url TEXT, total_body TEXT,"
                + " total_patients INTEGER, policy TEXT, is_skin_cancer TEXT, is_hair TEXT, is_general_dermatology TEXT,"
                + " has_temp_pw TEXT, total_body_2 TEXT)");
        old.execSQL("INSERT INTO " + context.getString(R.string.table_doctor) + " (ssid, email, first_name, last_name, is_deleted,"
                + " total_body, total_patients, is_skin_cancer, is_hair, is_general_dermatology, has_temp_pw, total_body_2)"
                + " VALUES (42, 'old@example.com', 'Olga', 'Older', 'false', 'true', 7, 'true', 'false', 'false', 'false', 'true')");
        // Recording version 8 makes the handler run each upgrade step from 9 up when it opens the
        // file.
        old.setVersion(8);
        // Closed so that the handler opens the file itself and runs the upgrade.
        old.close();

        // Opening the handler runs the upgrade; the row written before must survive it.
        DoctorDatabaseHandler doctors = new DoctorDatabaseHandler(context);
        Doctor kept = doctors.getDoctor(42);
        assertEquals("Olga Older", kept.getName());
        assertEquals(7, kept.getTotal_patients());
        assertTrue(kept.getTotal_body_2());
        // The columns added by the upgrade start at 0 and false for the old row.
        assertEquals(0, kept.getSelectedClinicId());
        assertFalse(kept.isAlwaysUseSameClinic());
        // the tables of steps 9 to 12 are there and work
        assertTrue(new DoctorReferralDatabase(context).addReferral(new Referral(42, 43, "2024-01-01T00:00:00Z", true)));
        assertTrue(new DoctorReferralDatabase(context).getLastReferrals(42, 43).get(0).getIs_office_visit());
        Clinic clinic = new Clinic();
        clinic.setClinicId(5);
        clinic.setName("Old clinic");
        clinic.setProfile_field_requirements("{}");
        ClinicDatabaseHandler clinics = new ClinicDatabaseHandler(context);
        // The clinic table made by the upgrade stores a clinic under doctor 42 and finds it again
        // by doctor and clinic id.
        assertTrue(clinics.addClinic(clinic, 42));
        assertEquals("Old clinic", clinics.getClinic(42, 5).getName());
    }
}
