/*
 * Checks, in the dermtech variant only, that a push carrying a diagnosis id opens a notification
 * screen whose positive button sends the patient to the dashboard's results tab. startServer
 * resets process state, starts a StandInServer on a free port and marks DoctorSignInTest's setup
 * as run. stopServer undoes this only when a server was started, since a failed assumption leaves
 * the field null. The test signs a patient in, adds linked records through RecordsApi, delivers
 * the push, then reads the started intents in the order the screens fire them.
 */
package com.wellelor;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParsePush;
import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/** Push messages in the submission app (the pom's dermtech execution). */
@RunWith(RobolectricTestRunner.class)
public class DermtechPushTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // The assumption makes JUnit skip rather than fail in other variants, before any server
        // exists.
        assumeTrue("dermtech".equals(AppRunner.variant()));
        NotificationsTest.freshProcess();
        // Port 0 asks the system for any free port; server.port() reports the one chosen.
        server = StandInServer.start(0);
        DoctorSignInTest.ranBefore();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
            StandInServer.reset();
            NotificationsTest.freshProcess();
        }
    }

    @Test
    public void aDiagnosisPushLeadsToTheDashboardsResults() throws Exception {
        int patient = StandInServer.addAccount("sue@example.org", "Submit-2024", 1);
        LoginActivity login = AppRunner.startLogin();
        // The app is pointed at the local server before sign-in, so sign-in and every later
        // request go there.
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        PatientDashboardActivity dashboard = NotificationsTest.open(SignInTest.signIn(login, "sue@example.org", "Submit-2024"),
                PatientDashboardActivity.class);

        // Each record refers to the one before it by its returned id: the checkup points to the
        // mole through mole_id, and the diagnosis to the checkup through checkup_id.
        int spot = RecordsApi.add(RecordsApi.MOLE, patient, new JSONObject().put("uuid", "m-1").put("tag", "Lesion"));
        int checkup = RecordsApi.add(RecordsApi.CHECKUP, patient, new JSONObject().put("uuid", "c-1").put("mole_id", spot));
        int diagnosis = RecordsApi.add(RecordsApi.DIAGNOSIS, patient, new JSONObject().put("uuid", "d-1").put("checkup_id", checkup)
                .put("status_id", 1).put("primary_diagnosis_name", "Benign nevus"));
        // The push_data object carries the diagnosis and patient ids along with the alert and
        // message texts; the alert also sits at the top level of the payload.
        ParsePush.deliver(RuntimeEnvironment.getApplication(), new JSONObject().put("alert", "Your results are ready")
                .put("push_data", new JSONObject().put("diagnosis_id", diagnosis).put("patient_id", patient)
                        .put("alert", "Your results are ready").put("message", "Open the app to see them")));
        AppRunner.settle(() -> true);
        // The first intent after delivery must open PushNotificationActivity, whose dialog is then
        // accepted.
        PushNotificationActivity screen = NotificationsTest.open(NotificationsTest.next(), PushNotificationActivity.class);
        NotificationsTest.readyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent opened = NotificationsTest.next();
        assertEquals(PatientDashboardActivity.class.getName(), opened.getComponent().getClassName());
        // The extra must be 2; the -1 default makes a missing extra fail the check instead of
        // passing silently.
        assertEquals(2, opened.getIntExtra("fragment_extra", -1));
        assertTrue(screen.isFinishing());
        // Any crash that AppRunner collected during the whole flow fails the test.
        assertTrue(dashboard != null && AppRunner.crashes.isEmpty());
    }
}
