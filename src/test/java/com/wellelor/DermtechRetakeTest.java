/*
 * Checks that new photos of a spot whose only diagnosis asked for a retake go to that diagnosing
 * doctor alone, at no charge. start makes the SubmissionSteps server and accounts and resets the
 * camera's process state; stop clears the SensorCamera scene before stopping the server. The test
 * adds a second doctor with a policy, plus a chest spot with one checkup and a retake diagnosis.
 * It then walks dashboard, body map, camera, photo review and submission, building each screen
 * from the intent the previous one started. Native graphics mode makes the body map and camera
 * render real pixels.
 */
package com.wellelor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.camera.core.impl.SensorCamera;

import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;
import com.wellelor.server.SubmissionApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static com.wellelor.SubmissionSteps.dialog;
import static com.wellelor.SubmissionSteps.doctors;
import static com.wellelor.SubmissionSteps.next;
import static com.wellelor.SubmissionSteps.press;
import static com.wellelor.SubmissionSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A free retake in the DermTech app (run by the pom in the dermtech variant only): new photos of
 * a spot whose doctor asked for a retake go to that doctor alone, at no charge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DermtechRetakeTest {
    private final SubmissionSteps steps = new SubmissionSteps();

    @Before
    public void start() throws Exception {
        steps.start();
        CameraTest.freshProcess();
    }

    @After
    public void stop() {
        // setScene is static, so the scene is cleared before later tests use the camera.
        SensorCamera.setScene(null);
        steps.stop();
    }

    @Test
    public void newPhotosOfASpotWhoseDoctorAskedForARetakeGoToThatDoctorFree() throws Exception {
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy());
        // A second doctor with its own policy would be offered in an ordinary submission, so a
        // single row later shows that the retake narrows the list.
        int other = StandInServer.addAccount("doc2@example.com", "Doctor123", 2);
        Store.accounts.get(other).profile.put("first_name", "Ari").put("last_name", "Cole");
        SubmissionApi.addPolicy(other, SubmissionSteps.policy());
        // a spot on the chest; the first look at its photos, by Dana Reyes, asked for new ones
        int spot = RecordsApi.add(RecordsApi.MOLE, steps.patient, new JSONObject().put("uuid", "m-1").put("tag", "Mole")
                .put("body_site_main", "Chest").put("x3d", 0.08).put("y3d", 1.21).put("z3d", 0.08).put("xn", 0.3).put("yn", 0)
                .put("zn", 0.95).put("mole_type", Mole.TYPE_MOLE));
        // The checkup refers to the spot through mole_id, and the retake diagnosis refers to the
        // checkup and names steps.doctor as its doctor.
        int checkup = RecordsApi.add(RecordsApi.CHECKUP, steps.patient, new JSONObject().put("uuid", "c-0").put("mole_id", spot)
                .put("date", "2024-01-01T10:00:00Z").put("last_modified", "2024-01-01T10:00:00Z"));
        RecordsApi.add(RecordsApi.DIAGNOSIS, steps.patient, new JSONObject().put("uuid", "d-0").put("checkup_id", checkup)
                .put("doctor_id", steps.doctor).put("status_id", Diagnosis.retake).put("date", "2024-01-02T10:00:00Z"));
        PatientDashboardActivity dashboard = steps.signIn();
        shadowOf(dashboard.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Waiting for the Submit images text lets the dashboard finish loading before its button
        // is used.
        assertTrue(AppRunner.settle(() -> SubmissionSteps.texts(dashboard).contains("Submit images")));

        // the spot chosen on the body map, its two new photos
        dashboard.findViewById(R.id.start_consultation).performClick();
        BodyMapActivity bodyMap = CameraTest.start(next(dashboard));
        AppRunner.settle(() -> bodyMap.findViewById(R.id.swipeRefreshLayout) != null);
        BodyMapTest.closeHelp();
        // The tap is at the spot's 3D position projected onto the front view's screen, so the body
        // map must select m-1.
        BodyMapTest.tap(bodyMap, BodyMapTest.screen(BodyMapTest.front(false), 0.08f, 1.21f, 0.08f));
        assertEquals("m-1", bodyMap.getSelected().getUuid());
        bodyMap.findViewById(R.id.button_next).performClick();
        CameraXActivity camera = CameraTest.start(next(bodyMap));
        // DermtechCameraTest.photograph takes the photos and returns the intent that opens the
        // review screen.
        DermTechSubmissionActivity photos = CameraTest.start(DermtechCameraTest.photograph(camera));
        photos.findViewById(R.id.continue_with_submission).performClick();
        SubmissionActivity submission = CameraTest.start(next(photos));
        // The first dialog on the submission screen is accepted before the doctor list is read.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // only the doctor who asked for the retake, and free
        ListView list = doctors(submission);
        // Exactly one doctor row, not two, shows the retake doctor is the only choice.
        assertEquals(1, list.getChildCount());
        View doctor = list.getChildAt(0);
        // The row must name the retake doctor and show a cash price of zero.
        assertEquals(List.of("Dana Reyes", "Cash / HSA payment (0.00 USD)"),
                List.of(((TextView) doctor.findViewById(R.id.doctor_name_text_view)).getText().toString(),
                        ((TextView) doctor.findViewById(R.id.cash_hsa)).getText().toString()));
        doctor.findViewById(R.id.cash_hsa).performClick();
        // With nothing to pay, the order button must read Submit.
        assertEquals("Submit", ((TextView) submission.findViewById(R.id.orderButton)).getText().toString());
        submission.findViewById(R.id.orderButton).performClick();
        Dialog confirm = dialog();
        assertEquals("Submit this case? | Cancel | Submit", text(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        next(submission);
        // The stored submission must name the retake doctor and charge zero.
        JSONObject sent = SubmissionApi.submissions().get(0);
        assertEquals(steps.doctor, sent.getInt("doctor_id"));
        assertEquals(0, sent.getDouble("amount_charged"), 0);
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
