package com.wellelor;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePush;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/**
 * Background sync of clinic changes in the doctor app (the pom's doctor execution): pushes come
 * through the stand-in push service, the work runs as the OS's job scheduler would run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationsTest.JobQueue.class)
public class DoctorNotificationsTest {

    private StandInServer server;
    private int doctor;

    @Before
    public void startServer() throws Exception {
        assumeTrue("doctor".equals(AppRunner.variant()));
        NotificationsTest.freshProcess();
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
        doctor = StandInServer.addAccount("doc@example.org", "Clinic-2024", 2);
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
    public void aClinicJoinedOrArchivedOnTheServerReachesTheSignedInDoctor() throws Exception {
        LoginActivity login = AppRunner.startLogin();
        PatientListActivity patients = NotificationsTest.open(SignInTest.signIn(login, "doc@example.org", "Clinic-2024"),
                PatientListActivity.class);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, new ClinicDatabaseHandler(app).getClinicList(doctor).size());

        // the doctor is added to another clinic on the server, which tells the app
        int other = Store.accounts.get(StandInServer.addAccount("boss@example.org", "Boss-2024", 2)).clinics.get(0);
        synchronized (Store.class) {
            Store.accounts.get(doctor).clinics.add(other);
        }
        ParsePush.deliver(app, new JSONObject().put("push_data", new JSONObject().put("action", "new_clinic").put("account_id", other)));
        AppRunner.settle(() -> true);
        assertEquals(1, NotificationsTest.JobQueue.run());
        assertTrue(AppRunner.settle(() -> new ClinicDatabaseHandler(app).getClinicList(doctor).size() == 2));

        // that clinic is archived again: it goes from the app, the doctor works on
        int current = ClinicSelectionFragment.getCurrentClinicId(app, doctor);
        archive(other);
        assertEquals(1, new ClinicDatabaseHandler(app).getClinicList(doctor).size());
        assertEquals(current, ClinicSelectionFragment.getCurrentClinicId(app, doctor));
        assertTrue(HttpRequest.isLoggedIn());
        assertNull(NotificationsTest.nextOrNull());

        // the clinic the doctor works in is archived: the app signs out and says why
        archive(current);
        Intent signIn = NotificationsTest.next();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(app.getString(R.string.clinic_archive_message), ShadowToast.getTextOfLatestToast());
        assertFalse(HttpRequest.isLoggedIn());
        assertTrue(new ClinicDatabaseHandler(app).getClinicList(doctor).isEmpty());
        assertTrue(patients != null && AppRunner.crashes.isEmpty());
    }

    /** The server archives the clinic for the doctor and tells the app. */
    private void archive(int clinic) throws Exception {
        synchronized (Store.class) {
            Store.accounts.get(doctor).clinics.remove(Integer.valueOf(clinic));
        }
        ParsePush.deliver(RuntimeEnvironment.getApplication(), new JSONObject().put("push_data", new JSONObject().put("account_id", clinic)));
        AppRunner.settle(() -> true);
        assertEquals(1, NotificationsTest.JobQueue.run());
    }
}
