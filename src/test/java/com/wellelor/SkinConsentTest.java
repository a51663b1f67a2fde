/*
 * Drives the skin app, under Robolectric against in-process server state in Store, ClinicApi and
 * SubmissionApi, through a whole consultation and then through the consent step of the submission
 * wizard. Setup order matters: the consent form is added to the doctor's first clinic, the new
 * policy refers to it, and the card, pharmacy and condition are stored before sign-in. The path
 * runs from the dashboard through condition, body map, camera, photo review and submission
 * screens. The test ends by signing the form and checking that the server recorded it.
 */
package com.wellelor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.wellelor.server.ClinicApi;
import com.wellelor.server.Payments;
import com.wellelor.server.Store;
import com.wellelor.server.SubmissionApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.wellelor.SubmissionSteps.next;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/** The consent form a doctor's policy asks for, as the skin app's submission wizard's first step. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinConsentTest {
    private final SubmissionSteps steps = new SubmissionSteps();

    @Before
    public void start() throws Exception {
        // assumeTrue skips the test, rather than failing it, outside the skin variant;
        // steps.start() then never runs.
        assumeTrue("skin".equals(AppRunner.variant()));
        steps.start();
    }

    @After
    public void stop() {
        // After a skipped start, steps.server can still be null, so stop() must not run.
        if (steps.server != null) steps.stop();
    }

    @Test
    public void theWizardShowsThePolicysConsentFormAndTheSignedConsentIsSavedBeforeTheOrder() throws Exception {
        // The form's int id is reused below, both to build the policy's consent_form_key and to
        // ask ClinicApi whether consent was obtained.
        int form = ClinicApi.addConsentForm(Store.accounts.get(steps.doctor).clinics.get(0), "Consent to telehealth", true, null);
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy().put("consent_form_key", ClinicApi.consentForm(form)));
        // The card, the pharmacy and the condition are all put in Store before sign-in, so the
        // consent form is the only new step this test checks.
        Payments.putCardOnFile(SubmissionSteps.EMAIL, "4242", "Visa");
        // the pharmacy as the e-prescription screen saves it, with all its fields
        Store.accounts.get(steps.patient).profile.put("pharmacy", new org.json.JSONObject().put("store_name", "Main Pharmacy")
                .put("address1", "2 Main St").put("city_name", "Austin").put("state_name", "TX").put("zip_code", "73301")
                .put("pharmacy_latitude", "30.27").put("pharmacy_longitude", "-97.74").put("pharmacyID", "77")
                .put("pharmacyPrimaryPhone", "512-555-0199").toString());
        SubmissionApi.addCondition("skin_growth", "Skin Growth");
        PatientDashboardActivity dashboard = steps.signIn();
        shadowOf(dashboard.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION);

        // a consultation as SkinWizardTest's: the condition, the spot, its photo, the submission
        dashboard.findViewById(R.id.start_consultation).performClick();
        ConditionSelectionActivity conditions = CameraTest.start(next(dashboard));
        android.widget.GridView grid = conditions.findViewById(R.id.conditionsGridView);
        // Exactly one grid item is expected because only "skin_growth" was added; settle polls
        // until the adapter fills the grid.
        assertTrue(AppRunner.settle(() -> grid.getChildCount() == 1));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        conditions.findViewById(R.id.nextActivityButton).performClick();
        BodyMapActivity bodyMap = CameraTest.start(next(conditions));
        AppRunner.settle(() -> bodyMap.findViewById(R.id.swipeRefreshLayout) != null);
        BodyMapTest.closeHelp();
        // Taps one spot on the front view of the body map so that action_next has a spot to carry
        // on with.
        BodyMapTest.tap(bodyMap, BodyMapTest.screen(BodyMapTest.front(false), 0.08f, 1.21f, 0.08f));
        shadowOf(bodyMap).clickMenuItem(R.id.action_next);
        CameraXActivity camera = CameraTest.start(next(bodyMap));
        camera.findViewById(R.id.got_it_imaging_tips).performClick();
        camera.findViewById(R.id.button_capture).performClick();
        DermTechSubmissionActivity photos = CameraTest.start(DermtechCameraTest.confirm(camera));
        photos.findViewById(R.id.continue_with_submission).performClick();
        SubmissionActivity submission = CameraTest.start(next(photos));
        // Accepts the dialog the submission screen opens before a doctor's cash/HSA option can be
        // picked.
        SubmissionSteps.press(SubmissionSteps.dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        SubmissionSteps.doctors(submission).getChildAt(0).findViewById(R.id.cash_hsa).performClick();
        submission.findViewById(R.id.orderButton).performClick();
        SubmissionWizardActivity wizard = CameraTest.start(next(submission));

        // the form's sheet first, then the signature
        ViewGroup holder = wizard.findViewById(R.id.annotationView);
        // The wizard first shows the form as an AnnotationView inside annotationView, and the sign
        // button must be visible before it is clicked.
        assertTrue(AppRunner.settle(() -> holder.getChildCount() > 0 && holder.getChildAt(0) instanceof AnnotationView
                && wizard.findViewById(R.id.buttonSign_skin_app).isShown()));
        wizard.findViewById(R.id.buttonSign_skin_app).performClick();
        // After signing starts, the holder's first child is the signature pad, and it needs a
        // nonzero height because the touch coordinates are fractions of its size.
        assertTrue(AppRunner.settle(() -> SubmissionSteps.texts(wizard).contains("Please sign below") && holder.getChildAt(0).getHeight() > 0));
        View pad = holder.getChildAt(0);
        // One stroke: down, move and up share downTime now, 20 ms apart; on a 400×200 pad the x
        // values run 80, 240, 320 and the y values 60, 100, 80.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.2f, pad.getHeight() * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, pad.getWidth() * 0.6f, pad.getHeight() * 0.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, pad.getWidth() * 0.8f, pad.getHeight() * 0.4f, 0));
        wizard.findViewById(R.id.buttonSave).performClick();
        assertTrue(AppRunner.settle(() -> SubmissionSteps.texts(wizard).contains("Confirm")));
        wizard.findViewById(R.id.confirmButton).performClick();

        // saved on the server; the wizard goes on to the order's overview
        assertTrue(AppRunner.settle(() -> ClinicApi.consentObtained(steps.patient, form)
                && Store.accounts.get(steps.patient).profile.has("consent_signature")));
        // The wizard's first text becomes the order overview title only after the consent is
        // confirmed.
        assertTrue(AppRunner.settle(() -> "Complete submission".equals(SubmissionSteps.texts(wizard).get(0))));
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
