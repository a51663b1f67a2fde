/*
 * Runs one whole consultation in the skin app, from choosing a condition to the order reaching the
 * server. Each screen is opened with CameraTest.start from the intent the screen before it
 * started. Control passes from the condition chooser to the body map, camera, photo review and
 * doctor choice, then to the wizard's intake form, questionnaire and overview. The doctor's
 * policy, built from questionnaire() and intakeForm(), decides which wizard steps appear. The
 * submission SubmissionApi records is checked for its amount and its answers, keyed by section
 * uuid and field id.
 */
package com.wellelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.camera.core.impl.SensorCamera;

import com.wellelor.server.Payments;
import com.wellelor.server.SubmissionApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static com.wellelor.DermtechSubmissionTest.choose;
import static com.wellelor.DermtechSubmissionTest.field;
import static com.wellelor.DermtechSubmissionTest.option;
import static com.wellelor.SubmissionSteps.dialog;
import static com.wellelor.SubmissionSteps.doctors;
import static com.wellelor.SubmissionSteps.next;
import static com.wellelor.SubmissionSteps.press;
import static com.wellelor.SubmissionSteps.row;
import static com.wellelor.SubmissionSteps.text;
import static com.wellelor.SubmissionSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The skin app's submission wizard (run by the pom in the skin variant only): a consultation from
 * the condition through the body map and the photos to the wizard's steps and the order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinWizardTest {
    private final SubmissionSteps steps = new SubmissionSteps();

    @Before
    public void start() throws Exception {
        steps.start();
        CameraTest.freshProcess();
    }

    @After
    public void stop() {
        // setScene is called on the class, so the scene is process-wide. It is cleared before
        // steps.stop() so that a scene set in this test does not reach the next one.
        SensorCamera.setScene(null);
        steps.stop();
    }

    @Test
    public void theWizardsStepsComeInOrderBackAndNextMoveBetweenThemAndTheOrderEndsIt() throws Exception {
        SubmissionApi.addCondition("hair_loss", "Hair Loss");
        SubmissionApi.addCondition("skin_growth", "Skin Growth");
        // The policy holds both forms and marks the intake form required. In the steps below the
        // intake form comes first, then the questionnaire.
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy().put("questionnaire", questionnaire())
                .put("patient_intake_form", intakeForm()).put("patient_intake_form_required", true));
        Payments.putCardOnFile(SubmissionSteps.EMAIL, "4242", "Visa");
        Payments.servicePays();
        PatientDashboardActivity dashboard = steps.signIn();
        // Camera, storage and location are granted up front, so no permission request interrupts
        // the camera flow.
        shadowOf(dashboard.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION);

        // the condition, the spot on the body map, its photos
        dashboard.findViewById(R.id.start_consultation).performClick();
        ConditionSelectionActivity conditions = CameraTest.start(next(dashboard));
        GridView grid = conditions.findViewById(R.id.conditionsGridView);
        assertTrue(AppRunner.settle(() -> grid.getChildCount() == 2));
        // Position 0 is hair loss, added first. This choice later answers the questionnaire's
        // condition field with option 301.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        conditions.findViewById(R.id.nextActivityButton).performClick();
        BodyMapActivity bodyMap = CameraTest.start(next(conditions));
        AppRunner.settle(() -> bodyMap.findViewById(R.id.swipeRefreshLayout) != null);
        BodyMapTest.closeHelp();
        // BodyMapTest.screen turns a point on the front body map into screen coordinates and the
        // tap places a spot, so Next has a spot to carry.
        BodyMapTest.tap(bodyMap, BodyMapTest.screen(BodyMapTest.front(false), 0.08f, 1.21f, 0.08f));
        shadowOf(bodyMap).clickMenuItem(R.id.action_next);
        CameraXActivity camera = CameraTest.start(next(bodyMap));
        camera.findViewById(R.id.got_it_imaging_tips).performClick();
        // The imaging tips are dismissed before the capture button is pressed.
        // DermtechCameraTest.confirm accepts the shot and returns the intent to the photo review.
        camera.findViewById(R.id.button_capture).performClick();
        DermTechSubmissionActivity photos = CameraTest.start(DermtechCameraTest.confirm(camera));
        photos.findViewById(R.id.continue_with_submission).performClick();
        SubmissionActivity submission = CameraTest.start(next(photos));
        // The dialog shown on the submission screen is accepted with its positive button before
        // the doctor list is used.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // the doctor, paid with the card on file: the wizard's steps
        View doctor = doctors(submission).getChildAt(0);
        doctor.findViewById(R.id.cash_hsa).performClick();
        // Once the first doctor is paid by card, the order button reads Next and starts the wizard
        // instead of ordering at once.
        assertEquals("Next", ((android.widget.TextView) submission.findViewById(R.id.orderButton)).getText().toString());
        submission.findViewById(R.id.orderButton).performClick();
        SubmissionWizardActivity wizard = CameraTest.start(next(submission));
        assertEquals("Intake form", texts(wizard).get(0));
        ListView questions = wizard.findViewById(R.id.questionsList);
        ((EditText) row(questions, "1. Which medicines do you take?").findViewById(R.id.list_answer_text)).setText("None");
        wizard.findViewById(R.id.questionnaire_next_btn).performClick();
        // Each wizard step loads asynchronously, so the test waits for its title before reading
        // texts.
        assertTrue(AppRunner.settle(() -> "Your skin concern".equals(texts(wizard).get(0))));
        // the skin condition question is answered by the condition chosen, and not shown
        assertEquals(List.of("Your skin concern", "Details", "1. How long have you had it?", "Weeks", "Months", "Years", "Next"),
                texts(wizard));
        // Back from the questionnaire returns to the intake form and Next brings the questionnaire
        // back. The typed intake answer survives this, as the submission checked at the end shows.
        wizard.onBackPressed();
        assertTrue(AppRunner.settle(() -> "Intake form".equals(texts(wizard).get(0))));
        wizard.findViewById(R.id.questionnaire_next_btn).performClick();
        assertTrue(AppRunner.settle(() -> "Your skin concern".equals(texts(wizard).get(0))));
        // Months is option 312, which the sent answers carry for field 31.
        choose(wizard.findViewById(R.id.questionsList), "Months");
        wizard.findViewById(R.id.questionnaire_next_btn).performClick();

        // the overview, then the order
        assertTrue(AppRunner.settle(() -> "Complete submission".equals(texts(wizard).get(0))));
        List<String> overview = texts(wizard);
        // The overview must show the doctor, the specialty, the clinic, the city and the card
        // payment of 50.00 with the card's last four digits. Passing the list as the message
        // prints every text on failure.
        assertTrue(overview.toString(), overview.containsAll(List.of("Dana Reyes", "Dermatology", "doc@example.com clinic", "Austin, TX",
                "Credit card: 50.00 (Visa ending in 4242)")));
        wizard.findViewById(R.id.submitButton).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.settle(wizard::isFinishing));
        // After the confirming dialog the wizard finishes with RESULT_FINISHED. The first
        // submission on the server is the one made here.
        assertEquals(SubmissionWizardActivity.RESULT_FINISHED, shadowOf(wizard).getResultCode());
        JSONObject sent = SubmissionApi.submissions().get(0);
        assertEquals(50.0, sent.getDouble("amount_charged"), 0.001);
        // the condition chosen first answers its question
        assertEquals("{\"f-30\":[301],\"f-31\":[312]}", sent.getJSONObject("questionnaire_answers").getJSONObject("s-3").toString());
        // The intake answer sits under section s-4 and field f-41, as intakeForm() builds them.
        assertEquals("None", sent.getJSONObject("patient_intake_answers").getJSONObject("s-4").getString("f-41"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /** The doctor's questionnaire: the skin condition (answered by the app), and how long. */
    static JSONObject questionnaire() throws Exception {
        // Field 30 carries the app's internal name for the skin condition. The app answers it from
        // the chosen condition and does not show it. Its option labels are the condition labels,
        // and the answer sent for it is 301, the Hair Loss option.
        JSONObject condition = field(30, "What is your concern?", Question.typeMultipleChoiceRadio, true).put("internal_name",
                RuntimeEnvironment.getApplication().getString(R.string.internal_name_skin_condition))
                .put("field_options", new JSONArray().put(option(301, "Hair Loss")).put(option(302, "Skin Growth")));
        // The only field of this section that the patient sees; 311, 312 and 313 are its three
        // options.
        JSONObject howLong = field(31, "How long have you had it?", Question.typeMultipleChoiceRadio, true)
                .put("field_options", new JSONArray().put(option(311, "Weeks")).put(option(312, "Months")).put(option(313, "Years")));
        // Section 3 has form_uuid s-3. The sent answers are grouped under that uuid and keyed by
        // f- plus the field id, for example f-31 for howLong.
        return new JSONObject().put("id", 9).put("title", "Your skin concern").put("sections", new JSONArray()
                .put(new JSONObject().put("id", 3).put("form_uuid", "s-3").put("title", "Details").put("fields", new JSONArray().put(condition).put(howLong))));
    }

    /**
     * Intake form with one required single-line text field, 41, in section s-4. The wizard test
     * types None into it.
     */
    static JSONObject intakeForm() throws Exception {
        return new JSONObject().put("id", 8).put("title", "Intake").put("sections", new JSONArray()
                .put(new JSONObject().put("id", 4).put("form_uuid", "s-4").put("fields", new JSONArray()
                        .put(field(41, "Which medicines do you take?", Question.typeSingleLineText, true)))));
    }
}
