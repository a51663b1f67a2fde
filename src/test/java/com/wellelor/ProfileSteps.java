package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelor.server.ProfileApi;
import com.wellelor.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.IOException;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Steps shared by the profile and settings tests: the stand-in server, signing in through the
 * login form, following the screens the app starts, and the user's taps.
 */
class ProfileSteps {

    static final String EMAIL = "ann@example.com";
    /** The stand-in server's answer to every serial number (the device maker's activation can't be had). */
    static final String ACTIVATION_REFUSED = "Your device could not be activated: the activation service is not available.";
    static final String PASSWORD = "Secret123!";

    StandInServer server;

    void startServer() throws IOException {
        server = StandInServer.start(0);
    }

    /**
     * Lets the app's server tasks still queued finish (their results go to this test's screens,
     * not to the next test's), then stops the server.
     */
    @SuppressWarnings("deprecation")
    void stopServer() {
        final boolean[] done = {false};
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        AppRunner.settle(() -> done[0]);
        if (server != null) server.stop();
        StandInServer.reset();
        ProfileApi.reset();
    }

    /**
     * Signs in through the login form and returns the screen the app opens after it (for a
     * patient the guide, which has the side menu).
     */
    Activity signIn(String email, String password) {
        LoginActivity login = AppRunner.startLogin();
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        assertTrue("signed in", AppRunner.settle(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null));
        return follow(login);
    }

    /** Taps the entry of the side menu with this label and returns the screen it opens. */
    static <T extends Activity> T openMenu(Activity activity, int label) {
        View entry = withText(activity.findViewById(R.id.menuLayout), activity.getString(label));
        assertNotNull("menu entry " + activity.getString(label), entry);
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        entry.performClick();
        AppRunner.settle(() -> true);
        return follow(activity);
    }

    /** The screen the activity started last, created as Android would; null when none. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = Shadows.shadowOf(from.getApplication()).getNextStartedActivity();
        }
        if (next == null) return null;
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the row of the settings preference with this key, as a tap on the list does. */
    static void clickPreference(Activity settings, int key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        String wanted = settings.getString(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && wanted.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppRunner.settle(() -> true);
                return;
            }
        }
        throw new AssertionError("no preference " + wanted);
    }

    static Preference preference(Activity settings, int key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        return fragment.findPreference(settings.getString(key));
    }

    /** The first view below root showing this text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the type below root. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A pull on the list, as the user's gesture ends: the swipe layout starts refreshing and tells
     * its listener.
     */
    static void pullToRefresh(View swipeRefreshLayout) throws ReflectiveOperationException {
        java.lang.reflect.Field field = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) swipeRefreshLayout).setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) field.get(swipeRefreshLayout)).onRefresh();
    }

    /** A JPEG photo of one colour. */
    static byte[] jpeg(int colour) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(320, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A photo file in the app's files, as the camera screen leaves one. */
    static String photo(Activity activity, String name, int colour) throws IOException {
        java.io.File file = new java.io.File(activity.getFilesDir(), name);
        java.nio.file.Files.write(file.toPath(), jpeg(colour));
        return file.getAbsolutePath();
    }

    static View dialogView(Dialog dialog) {
        assertNotNull("a dialog is shown", dialog);
        return dialog.getWindow().getDecorView();
    }
}
