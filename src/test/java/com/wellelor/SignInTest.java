package com.wellelor;

import android.content.Intent;
import android.widget.EditText;

import com.wellelor.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        StandInServer.reset();
    }

    /** Fills the login form and clicks sign in; returns the activity the app started next. */
    static Intent signIn(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        AppRunner.settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void patientSignsInAndLandsOnTheGuide() {
        StandInServer.addAccount("pat@example.com", "Secret123", 1);
        LoginActivity activity = AppRunner.startLogin();
        Intent next = signIn(activity, "pat@example.com", "Secret123");
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("pat@example.com", PageChangeClickListener.Current.getUser(activity).getEmail());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        shadowOf(guide).clickMenuItem(R.id.action_skip);
        assertEquals(WoundListActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
