/*
 * Covers sign-in of the patient app against a local server: online and offline sign-in, refusals,
 * the image quota, saved sessions, sign-out, the guide's video page and a move to another server
 * address. Each test first calls freshProcess, which clears the static encryption key and user
 * database that Robolectric keeps between tests, and then points the app at the server's port. The
 * helpers fill the login form and click sign in. signIn then waits for a started screen, while
 * settleRefused waits for the form to come back. Offline tests stop the server after one online
 * sign-in, so only data kept on the device can let the user in.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, offline sign-in, sessions and sign-out of the patient app. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String EMAIL = "pat@example.com";
    static final String PASSWORD = "Secret123";
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        freshProcess();
        server = StandInServer.start(0);
        // This is set after freshProcess and before any login screen exists, so the first request
        // goes to this server.
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        // The accounts and the sign-in API's state, including a home address set with setHome, are
        // reset so the next test starts empty.
        StandInServer.reset();
        com.wellelor.server.SignInApi.reset();
    }

    /** Static state a new process starts without (Robolectric keeps statics between tests). */
    static void freshProcess() {
        // Clearing the key means any key found later must come from a sign-in made after this
        // point.
        UserDatabaseUtil.setEncryptionKey(RuntimeEnvironment.getApplication(), null);
        LoginActivity.setUserDB(null);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static android.content.SharedPreferences prefs() {
        // The app's own preferences file, named by a string resource. The tests read the session
        // id, its expiry and the single sign-in token from it.
        return app().getSharedPreferences(app().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
    }

    /** Fills the login form and clicks sign in; returns the activity the app started next, or null. */
    static Intent signIn(LoginActivity activity, String email, String password) {
        // The started screen is not asserted here. If none starts, settle gives up, and
        // getNextStartedActivity returns null.
        fillAndClick(activity, email, password);
        AppRunner.settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Fills the login form, clicks sign in and waits until the form is back (a refused sign-in). */
    static void fillAndClick(LoginActivity activity, String email, String password) {
        // Screens started earlier are cleared, so a refused sign-in leaves nothing to find.
        shadowOf(activity).clearNextStartedActivities();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    static void settleRefused(LoginActivity activity) {
        // The refusal is complete only when both hold: the auth task field is null again and the
        // sign-in button is visible.
        AppRunner.settle(() -> activity.mAuthTask == null
                && activity.findViewById(R.id.sign_in_button).getVisibility() == View.VISIBLE);
    }

    /** Clicks the entry of the navigation menu with this label. */
    static void clickMenuEntry(android.app.Activity activity, int label) {
        // The label must match exactly, without trimming, and the click goes to the text's direct
        // parent. Unlike ProfileSteps.openMenu, it does not climb further to find a listener.
        View entry = findText(activity.findViewById(R.id.menuLayout), activity.getString(label));
        assertNotNull("menu entry " + activity.getString(label), entry);
        ((View) entry.getParent()).performClick();
    }

    /**
     * Depth-first, parent before children; returns the first exact text match or null.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Signs in online on a first run and goes through the guide; returns the guide. */
    static GuideActivity signInFirstRun() {
        // With saved state cleared, an online sign-in opens the guide, and the guide is built from
        // the intent that was started.
        LoginActivity activity = AppRunner.startLogin();
        Intent next = signIn(activity, EMAIL, PASSWORD);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GuideActivity.class, next).setup().get();
    }

    @Test
    public void patientSignsInAndLandsOnTheGuideThenTheSpotList() {
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        GuideActivity guide = signInFirstRun();
        assertEquals(EMAIL, PageChangeClickListener.Current.getUser(guide).getEmail());
        // An online sign-in must save both the session id and the single sign-in token.
        assertNotNull(prefs().getString(app().getString(R.string.key_sessionid), null));
        assertNotNull(prefs().getString(app().getString(R.string.key_single_sign_in_token), null));
        // Skip, in the guide's options menu, leads to the spot list.
        shadowOf(guide).clickMenuItem(R.id.action_skip);
        assertEquals(WoundListActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void anAccountOverItsPlansHardQuotaOfImagesIsNotSignedIn() throws Exception {
        // addAccount returns the ssid that keys Store.accounts.
        Store.Account account = Store.accounts.get(StandInServer.addAccount(EMAIL, PASSWORD, 1));
        // Allowing one image with the soft quota off makes the quota hard.
        account.allowedImages = 1;
        account.softQuota = false;
        // Two images for a quota of one puts the account over its hard quota.
        for (String uuid : new String[]{"g-1", "g-2"}) {
            RecordsApi.add(RecordsApi.IMAGE, account.ssid, new JSONObject()
                    .put("uuid", uuid).put("patient_id", -1).put("image_type", 1).put("date", "2024-05-01T09:00:00Z")
                    .put("image", Store.saveFile("g.png", "image/png", SubmissionSteps.png())));
        }
        LoginActivity activity = AppRunner.startLogin();
        fillAndClick(activity, EMAIL, PASSWORD);
        // The refusal shows first as the plan_usage flag set on the login screen's own intent,
        // then as the form coming back with no screen started.
        assertTrue(AppRunner.settle(() -> activity.getIntent().getBooleanExtra(activity.getString(R.string.plan_usage), false)));
        settleRefused(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // two images of two allowed are not over the quota
        account.allowedImages = 2;
        // The same login screen is reused; fillAndClick clears the previously started screens
        // before clicking again.
        assertEquals(GuideActivity.class.getName(), signIn(activity, EMAIL, PASSWORD).getComponent().getClassName());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void signInIsRefusedWithTheFieldErrorOrTheServersMessage() {
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        LoginActivity activity = AppRunner.startLogin();
        EditText email = activity.findViewById(R.id.email);

        // An empty email is caught on the form, so no auth task is created.
        fillAndClick(activity, "", PASSWORD);
        assertEquals(activity.getString(R.string.error_login_empty_email), email.getError().toString());
        assertNull(activity.mAuthTask);

        // A wrong password is refused, and the server's message appears as the email field's
        // error.
        fillAndClick(activity, EMAIL, "Wrong123");
        settleRefused(activity);
        assertEquals("Incorrect username or password.", email.getError().toString());

        // A malformed address ends the same way, with the same message on the email field.
        fillAndClick(activity, "not an email", PASSWORD);
        settleRefused(activity);
        assertEquals("Incorrect username or password.", email.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void signsInOfflineWithTheKeyStoredAtTheLastOnlineSignIn() {
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        GuideActivity guide = signInFirstRun();
        clickMenuEntry(guide, R.string.menu_logout);
        // After one online sign-in and a sign-out, the server is stopped without calling
        // freshProcess, so the key kept in the process remains.
        server.stop();

        LoginActivity activity = AppRunner.startLogin();
        Intent next = signIn(activity, EMAIL, PASSWORD);
        // Offline sign-in goes straight to the spot list rather than the guide.
        assertEquals(WoundListActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(UserDatabaseUtil.getEncryptionKey(activity));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void offlineSignInRefusesAWrongPassword() {
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        GuideActivity guide = signInFirstRun();
        clickMenuEntry(guide, R.string.menu_logout);
        server.stop();
        // Here freshProcess runs after the server stops, so the wrong password cannot restore the
        // key, and it stays null.
        freshProcess();

        LoginActivity activity = AppRunner.startLogin();
        fillAndClick(activity, EMAIL, "Wrong123");
        settleRefused(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        assertNull(UserDatabaseUtil.getEncryptionKey(activity));
    }

    @Test
    public void reopeningWithAnUnexpiredSessionSignsInByItself() {
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        signInFirstRun();
        // Simulates a restart: static state is cleared while the saved session remains in
        // preferences, and the login screen moves on to the spot list by itself.
        freshProcess();

        LoginActivity activity = AppRunner.startLogin();
        AppRunner.settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WoundListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void anExpiredSessionOrTheAlwaysAskSettingShowsTheForm() {
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        signInFirstRun();
        // An expiry one millisecond in the past makes the saved session expired, so the form must
        // stay.
        prefs().edit().putLong(app().getString(R.string.key_sessionid_expiry), System.currentTimeMillis() - 1).commit();
        LoginActivity expired = AppRunner.startLogin();
        AppRunner.idle();
        assertNull(shadowOf(expired).getNextStartedActivity());
        assertTrue(expired.findViewById(R.id.sign_in_button).isShown());

        // Setting the expiry 3600000 ms (one hour) ahead makes the session valid again, so only
        // the always-ask security setting keeps the form showing.
        prefs().edit().putLong(app().getString(R.string.key_sessionid_expiry), System.currentTimeMillis() + 3600000).commit();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.key_preference_security), String.valueOf(LoginActivity.PREFERENCE_LOGIN_ALWAYS_ASK_CREDENTIALS)).commit();
        LoginActivity alwaysAsk = AppRunner.startLogin();
        AppRunner.idle();
        assertNull(shadowOf(alwaysAsk).getNextStartedActivity());
        assertTrue(alwaysAsk.findViewById(R.id.sign_in_button).isShown());
    }

    @Test
    public void signingOutFromTheMenuEndsTheSessionAndShowsTheLoginScreen() {
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        GuideActivity guide = signInFirstRun();
        // The session id is read before sign-out so the test can check that the server drops it
        // too.
        String session = prefs().getString(app().getString(R.string.key_sessionid), null);
        assertNotNull(Store.sessionAccount(session));

        clickMenuEntry(guide, R.string.menu_logout);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // Sign-out removes the session from preferences at once; the server drops it later, hence
        // the settle.
        assertNull(prefs().getString(app().getString(R.string.key_sessionid), null));
        AppRunner.settle(() -> Store.sessionAccount(session) == null);
        assertNull(Store.sessionAccount(session));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        AppRunner.idle();
        // The login screen opened by sign-out must not sign in by itself, because the session is
        // gone.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theGuidesTipsPagePlaysTheInstructionVideoFromItsRedirect() {
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        GuideActivity guide = signInFirstRun();
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager)
                ((ViewGroup) guide.findViewById(R.id.layout)).getChildAt(0);
        // The guide has seven pages, and the last one holds the video link.
        assertEquals(7, pager.getAdapter().getCount());
        // With false, the pager jumps without smooth scrolling; the page's video view may appear
        // only after settling.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        AppRunner.settle(() -> guide.findViewById(R.id.video) != null);
        guide.findViewById(R.id.video).performClick();
        Intent video = shadowOf(guide).getNextStartedActivity();
        assertEquals(HomePageVideoActivity.class.getName(), video.getComponent().getClassName());
        // The player receives the instructions API address, and once built it must end up playing
        // the video file the server redirects to.
        assertEquals(WelleLorApplication.BASE_URL + "/api/instructions_patients/", video.getStringExtra("url_video"));

        HomePageVideoActivity player = Robolectric.buildActivity(HomePageVideoActivity.class, video).setup().get();
        android.widget.VideoView view = player.findViewById(R.id.video2);
        AppRunner.settle(() -> shadowOf(view).getVideoPath() != null);
        assertEquals(WelleLorApplication.BASE_URL + "/videos/instructions_patients.mp4", shadowOf(view).getVideoPath());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aSignInOnTheWrongSubDomainMovesTheAppToTheAccountsServer() throws Exception {
        // A second server acts as the account's home; finally stops it even when an assertion
        // fails.
        StandInServer home = StandInServer.start(0);
        try {
            String homeUrl = "http://127.0.0.1:" + home.port();
            int ssid = StandInServer.addAccount(EMAIL, PASSWORD, 1);
            // setHome ties this account to the second server's address, so signing in on the first
            // server moves the app there.
            com.wellelor.server.SignInApi.setHome(ssid, homeUrl);
            GuideActivity guide = signInFirstRun();
            // Both the live base URL and the saved base-URL preference must now hold the home
            // address.
            assertEquals(homeUrl, WelleLorApplication.BASE_URL);
            assertEquals(homeUrl, PreferenceManager.getDefaultSharedPreferences(app())
                    .getString(app().getString(R.string.key_preference_base_url), null));
            assertEquals(EMAIL, PageChangeClickListener.Current.getUser(guide).getEmail());

            // changing the server address afterwards signs out
            String session = prefs().getString(app().getString(R.string.key_sessionid), null);
            // The session id read just above must be cleared from preferences at once, and the
            // server must drop it soon after.
            WelleLorApplication.changeBaseURL(app(), "http://127.0.0.1:" + server.port());
            assertNull(prefs().getString(app().getString(R.string.key_sessionid), null));
            AppRunner.settle(() -> Store.sessionAccount(session) == null);
            assertNull(Store.sessionAccount(session));
            assertTrue(AppRunner.crashes.isEmpty());
        } finally {
            home.stop();
        }
    }
}
