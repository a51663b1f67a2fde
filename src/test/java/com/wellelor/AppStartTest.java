/*
 * Robolectric tests of the app start and of the server address setting. The first test starts the
 * login screen through AppRunner and checks the role and app flags expected for the build variant
 * named by the "variant" system property, then checks that the sign-in form is visible. The second
 * test checks that changeBaseURL writes an accepted address to both the static BASE_URL and the
 * default shared preferences, and that a refused address leaves both unchanged.
 */
package com.wellelor;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsInItsVariantAndShowsTheLoginForm() {
        LoginActivity activity = AppRunner.startLogin();

        // BASE_URL is set near the end of WelleLorApplication.onCreate, after every other step.
        assertEquals(activity.getString(R.string.url_server_prod), WelleLorApplication.BASE_URL);
        // The variant comes from a system property and defaults to "patient". Any name that is not
        // listed falls into the default branch, which expects the patient role and the WelleLor
        // app flag.
        switch (AppRunner.variant()) {
            case "doctor":
                assertEquals(User.Role.DOCTOR, LoginActivity.getRole());
                // The doctor build counts as neither the WelleLor app nor the submission app.
                assertFalse(WelleLorApplication.isWelleLorApp() || WelleLorApplication.isSubmissionApp());
                break;
            case "dermtech":
                assertEquals(User.Role.PATIENT, LoginActivity.getRole());
                assertTrue(WelleLorApplication.isDermTech());
                break;
            case "skin":
                assertEquals(User.Role.PATIENT, LoginActivity.getRole());
                assertTrue(WelleLorApplication.isSkin_app());
                break;
            default:
                assertEquals(User.Role.PATIENT, LoginActivity.getRole());
                assertTrue(WelleLorApplication.isWelleLorApp());
        }
        // The form checks below only pass if the login fragment's view exists, which startLogin
        // waits for.
        assertTrue(activity.getFragment() instanceof LoginFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertTrue(activity.findViewById(R.id.email).isShown());
        assertTrue(activity.findViewById(R.id.password).isShown());
    }

    @Test
    public void changeBaseUrlStoresALocalAddressAndRefusesAMalformedOne() {
        Context context = RuntimeEnvironment.getApplication();
        // The address is stored under this preference key in the default shared preferences.
        String key = context.getString(R.string.key_preference_base_url);

        // An accepted address updates the in-memory BASE_URL and the stored preference at the same
        // time.
        WelleLorApplication.changeBaseURL(context, "http://127.0.0.1:4567");
        assertEquals("http://127.0.0.1:4567", WelleLorApplication.BASE_URL);
        assertEquals("http://127.0.0.1:4567", PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));

        // The app refuses this address. It shows the toast, and both BASE_URL and the stored
        // preference keep the earlier address, so a refused entry never replaces a working one.
        WelleLorApplication.changeBaseURL(context, "http://127.0.0.1:45");
        assertEquals("Enter a valid url", ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:4567", WelleLorApplication.BASE_URL);
        assertEquals("http://127.0.0.1:4567", PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));
    }
}
