/*
 * Checks sign-in through Google and Facebook. Each test hands LoginActivity the result a
 * provider's screen would return, then follows the screens the app starts. Every test begins with
 * a fresh app state and a StandInServer, with the app's base URL pointed at it. stopServer shuts
 * the server down and resets it. awaitStarted waits for the next started screen and removes it
 * from the queue, so the tests clear the queue before each result to see only what that result
 * caused.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.wellelor.SignInTest.EMAIL;
import static com.wellelor.SignInTest.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in with Google and Facebook (their sign-in services are stand-ins; the app's code after their answer is real). */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        SignInTest.freshProcess();
        // The server is started with port 0; the port it actually listens on is read back from
        // server.port() for the base URL.
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(SignInTest.app(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        StandInServer.reset();
    }

    static View providerButton(LoginActivity login, int container) {
        // Each provider container holds its clickable button as its first child.
        return ((ViewGroup) login.findViewById(container)).getChildAt(0);
    }

    static Intent awaitStarted(Activity activity) {
        // Peeking leaves the intent queued while waiting, so getNextStartedActivity returns that
        // same intent and consumes it.
        AppRunner.settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aNewUserSignsInWithGoogleCompletesTheRegistrationAndLandsOnTheGuide() {
        LoginActivity login = AppRunner.startLogin();
        providerButton(login, R.id.login_google).performClick();
        ShadowActivity.IntentForResult sheet = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", sheet.intent.getAction());
        // Clearing the provider's intent makes the next started screen the one the result caused.
        shadowOf(login).clearNextStartedActivities();
        // Google's sheet: the user picks an account
        shadowOf(login).receiveResult(sheet.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "gina@example.com"));

        Intent complete = awaitStarted(login);
        assertEquals(UserInformationActivity.class.getName(), complete.getComponent().getClassName());
        // The email picked on the provider's side reaches the registration form under the key
        // named by R.string.email.
        assertEquals("gina@example.com", complete.getStringExtra(login.getString(R.string.email)));
        UserInformationActivity form = Robolectric.buildActivity(UserInformationActivity.class, complete).setup().get();
        form.findViewById(R.id.countryText).performClick();
        RegistrationTest.pickCountry(form, "Ireland");
        RegistrationTest.lastCheckBox(form.findViewById(R.id.layout)).setChecked(true);
        shadowOf(form).clickMenuItem(R.id.submitButton);
        assertTrue(form.isFinishing());
        shadowOf(login).clearNextStartedActivities();
        // The finished form's result code and data are handed back to the login screen, which then
        // completes sign-in and opens the guide.
        shadowOf(login).receiveResult(complete, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        Intent home = awaitStarted(login);
        assertEquals(GuideActivity.class.getName(), home.getComponent().getClassName());
        Store.Account account = Store.find("gina@example.com");
        // The country chosen in the form is stored on the account.
        assertEquals("Ireland", account.profile.optString("country"));
        assertEquals("gina@example.com", PageChangeClickListener.Current.getUser(login).getEmail());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aReturningUserSignsInWithFacebookAndAFakedTokenIsRefused() {
        // The account exists before sign-in, so the Facebook result leads straight to the guide
        // with no registration form.
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        LoginActivity login = AppRunner.startLogin();
        providerButton(login, R.id.login_fb).performClick();
        ShadowActivity.IntentForResult dialog = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.FACEBOOK_LOGIN", dialog.intent.getAction());
        shadowOf(login).clearNextStartedActivities();
        shadowOf(login).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putExtra("email", EMAIL));
        Intent home = awaitStarted(login);
        assertEquals(GuideActivity.class.getName(), home.getComponent().getClassName());
        // The provider used is kept in the shared preferences under AuthSource.
        assertEquals("Facebook", SignInTest.prefs().getString("AuthSource", null));

        LoginActivity again = AppRunner.startLogin();
        AppRunner.idle();
        shadowOf(again).clearNextStartedActivities();
        // Sign-in is called directly with a forged token for the same email. The server refuses it
        // and no screen starts.
        LoginSocialFragment.signIn(again, "Facebook", "facebook.cGF0QGV4YW1wbGUuY29t.forged", EMAIL);
        SignInTest.settleRefused(again);
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
