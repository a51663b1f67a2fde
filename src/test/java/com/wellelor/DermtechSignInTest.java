/*
 * Checks that a patient of either submission variant signs in and lands on
 * PatientDashboardActivity. startServer skips other variants, resets the sign-in state, starts a
 * StandInServer on a free port and points the app at it. stopServer stops and resets the server
 * only when one was started. The account uses SignInTest's credentials and the third argument 1
 * that the other tests also use for patients.
 */
package com.wellelor;

import android.content.Intent;

import com.wellelor.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/** Sign-in of the submission apps; runs in the dermtech variant, and as SkinSignInTest in the skin variant. */
@RunWith(RobolectricTestRunner.class)
public class DermtechSignInTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        assumeTrue(AppRunner.variant().equals("dermtech") || AppRunner.variant().equals("skin"));
        SignInTest.freshProcess();
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(SignInTest.app(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            StandInServer.reset();
        }
    }

    @Test
    public void aPatientOfASubmissionAppSignsInToTheDashboard() {
        StandInServer.addAccount(SignInTest.EMAIL, SignInTest.PASSWORD, 1);
        LoginActivity login = AppRunner.startLogin();
        Intent next = SignInTest.signIn(login, SignInTest.EMAIL, SignInTest.PASSWORD);
        // The intent started after sign-in must open the dashboard.
        assertEquals(PatientDashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
