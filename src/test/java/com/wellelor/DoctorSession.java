package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The doctor app's tests: the stand-in server with doctors and patients, sign-in through the
 * login form, and following the app's own intents from screen to screen.
 */
final class DoctorSession {

    final StandInServer server;
    /** The controller of the activity the last next() started. */
    static org.robolectric.android.controller.ActivityController<? extends Activity> controller;

    DoctorSession() throws Exception {
        freshProcess();
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
    }

    /**
     * Each test starts the app as a new process would: the tests share one class loader, so the
     * app's process-wide state (database handler singletons, the current selection, the HTTP
     * client's context and cookies, the help overlay, flags) would otherwise point at the
     * previous test's app.
     */
    private static void freshProcess() throws Exception {
        AppRunner.freshProcess();
    }

    /** Stops the server and leaves the process as a new one for the tests that follow. */
    void stop() throws Exception {
        freshProcess();
        server.stop();
        StandInServer.reset();
    }

    static final String PASSWORD = "Secret123!";

    /** A doctor account with the profile a registered doctor has. @return its ssid */
    static int addDoctor(String email, String first, String last) throws Exception {
        int ssid = StandInServer.addAccount(email, PASSWORD, Store.DOCTOR);
        Store.accounts.get(ssid).profile.put("first_name", first).put("last_name", last).put("country", "Canada")
                .put("province", "Ontario").put("city", "Toronto").put("specialty", "dermatology");
        return ssid;
    }

    /** A patient of the doctor's clinic, as the clinic would have added it. */
    static Store.Account addPatient(int doctorSsid, String first, String last, String healthNo) throws Exception {
        Store.Account doctor = Store.accounts.get(doctorSsid);
        Store.Account patient = Store.addAccount(null, null, Store.PATIENT);
        patient.clinics.add(doctor.clinics.get(0));
        patient.profile.put("first_name", first).put("last_name", last).put("health_no", healthNo).put("gender", 1)
                .put("dob", "1970-01-01");
        patient.lastModified = Store.now();
        return patient;
    }

    /** Signs in through the login form as a returning user and follows the app to its home screen. */
    <T extends Activity> T signIn(String email, String password, Class<T> home) {
        Context context = RuntimeEnvironment.getApplication();
        // a returning user: the first-run guide was seen with this version
        context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .putInt(context.getString(R.string.key_version), 4202).apply();
        LoginActivity login = AppRunner.startLogin();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return next(home);
    }

    /** Waits for the app to start an activity and starts it as Android would. */
    static <T extends Activity> T next(Class<T> expected) {
        Intent intent = nextIntent();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(expected, intent).setup();
        return expected.cast(controller.get());
    }

    static Intent nextIntent() {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Clicks the row showing the text: the nearest view around it that handles clicks. */
    static void clickRow(Activity activity, String text) {
        android.view.View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text + " in " + AppRunner.visibleTexts(activity.getWindow().getDecorView()), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof android.view.View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (android.view.View) view.getParent();
        }
        view.performClick();
    }

    /** The first visible text view below the view whose text (or its first line) is the given one. */
    static android.widget.TextView find(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) return null;
        // a text of several lines is found by its first
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString().split("\n")[0])) {
            return (android.widget.TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The activity the caller started for a result, started as Android would. */
    static <T extends Activity> T forResult(Activity caller, Class<T> expected) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", started);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(expected, started.intent).setup().get();
    }

    /** Hands the result the activity finished with back to the caller, as Android does. */
    static void returnResult(Activity caller, Activity finished) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(finished);
        assertEquals(true, finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        AppRunner.settle(() -> true);
    }

    /** Lets the app run until the condition holds, for up to 40 seconds. */
    static boolean await(AppRunner.Condition condition) {
        for (int i = 0; i < 4; i++) {
            if (AppRunner.settle(condition)) return true;
        }
        return false;
    }

    /** Lets background tasks and the main looper run for a while. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        AppRunner.settle(() -> System.currentTimeMillis() > end);
    }

}
