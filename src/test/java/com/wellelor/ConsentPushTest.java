package com.wellelor;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.parse.ParsePush;
import com.wellelor.device.WindowSurface;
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
import org.robolectric.annotation.GraphicsMode;

import static com.wellelor.NotificationsTest.next;
import static com.wellelor.NotificationsTest.open;
import static org.junit.Assert.assertTrue;

/** A consent push in the patient app: the signature pad in sign-only mode, and the signature saved on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WindowSurface.class, NotificationsTest.JobQueue.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsentPushTest {
    private StandInServer server;
    private int patient;

    @Before
    public void start() throws Exception {
        NotificationsTest.freshProcess();
        // The port is read back from the server with port() rather than fixed, and the app's base
        // URL is pointed at it.
        server = StandInServer.start(0);
        patient = StandInServer.addAccount(NotificationsTest.EMAIL, NotificationsTest.PASSWORD, 1);
        Store.accounts.get(patient).profile.put("first_name", "Ann").put("last_name", "Lee");
    }

    @After
    public void stop() throws Exception {
        server.stop();
        StandInServer.reset();
        NotificationsTest.freshProcess();
    }

    @Test
    public void theSignatureDrawnForAConsentPushIsSavedOnTheServer() throws Exception {
        LoginActivity login = AppRunner.startLogin();
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.email)).setText(NotificationsTest.EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(NotificationsTest.PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent home = next();
        // Sign-in can lead to the guide screen first, so its skip menu item is clicked and the
        // intent that follows is taken as the real home screen.
        if (home.getComponent().getClassName().equals(GuideActivity.class.getName())) {
            org.robolectric.Shadows.shadowOf(open(home, GuideActivity.class)).clickMenuItem(R.id.action_skip);
            home = next();
        }
        open(home, WoundListActivity.class);

        // The push names the consent_form action and this patient's id, which is what makes the
        // notification screen open the signature form.
        ParsePush.deliver(RuntimeEnvironment.getApplication(), new JSONObject().put("alert", "Please sign the consent")
                .put("push_data", new JSONObject().put("action", "consent_form").put("patient_id", patient)));
        PushNotificationActivity screen = open(next(), PushNotificationActivity.class);
        // the form's fragment comes once the app has the patient's forms
        assertTrue(AppRunner.settle(() -> {
            ViewGroup holder = screen.findViewById(R.id.annotationView);
            return holder != null && holder.getChildCount() > 0 && holder.getChildAt(0).getHeight() > 0;
        }));
        View pad = ((ViewGroup) screen.findViewById(R.id.annotationView)).getChildAt(0);
        // One continuous stroke sharing a single down time, with events 20 ms apart; on a 500 x
        // 300 pad it runs from (100, 90) through (300, 150) to (400, 120).
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.2f, pad.getHeight() * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, pad.getWidth() * 0.6f, pad.getHeight() * 0.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, pad.getWidth() * 0.8f, pad.getHeight() * 0.4f, 0));
        screen.findViewById(R.id.buttonSave).performClick();
        // Saving brings up a confirm button that is not there at once, so the test waits for it
        // before clicking.
        assertTrue(AppRunner.settle(() -> screen.findViewById(R.id.confirmButton) != null));
        screen.findViewById(R.id.confirmButton).performClick();
        // Success is judged on the server side: the stored profile must gain consent_signature.
        assertTrue(AppRunner.settle(() -> Store.accounts.get(patient).profile.has("consent_signature")));
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
