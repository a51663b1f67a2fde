package com.wellelor;

import android.content.Context;
import android.content.Intent;

import com.wellelor.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/** Sign-in jobs of the doctor app; run in the doctor variant (the pom's doctor execution). */
@RunWith(RobolectricTestRunner.class)
public class DoctorSignInTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        assumeTrue("doctor".equals(AppRunner.variant()));
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            StandInServer.reset();
        }
    }

    /** Marks the app as run before at this version, so sign-in goes past the first-run guide. */
    static void ranBefore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.key_version), version).commit();
    }

    @Test
    public void doctorWithOneClinicSignsInToThePatientList() throws Exception {
        StandInServer.addAccount("doc@example.com", "Secret123", 2);
        ranBefore();
        LoginActivity activity = AppRunner.startLogin();
        Intent next = SignInTest.signIn(activity, "doc@example.com", "Secret123");
        assertEquals(PatientListActivity.class.getName(), next.getComponent().getClassName());
        int ssid = PageChangeClickListener.Current.getUserId(activity);
        assertEquals(1, ClinicSelectionFragment.getCurrentClinicId(activity, ssid));
        assertEquals(1, com.wellelor.server.Store.accounts.get(ssid).selectedClinic);
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
