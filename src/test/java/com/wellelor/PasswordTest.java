/*
 * Runs the sign-in and password flows end to end against a local HTTP server that listens on a
 * free port for each test. The flows covered are a temporary password that must be changed, a
 * forgotten password reset by email link, and an expired password at sign-in. Each test clears the
 * process-wide app state and points the app at the server. Teardown clears the static state of the
 * server and the sign-in API so accounts and emails do not reach the next test. The policy page is
 * a web view: browse makes the page's HTTP requests and pageTellsTheApp delivers its messages to
 * the app.
 */
package com.wellelor;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.TextView;
import android.webkit.WebView;

import com.wellelor.server.SignInApi;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.wellelor.SignInTest.EMAIL;
import static com.wellelor.SignInTest.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Temporary passwords, forgotten passwords and the password policy page. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * The password each flow ends with; the final sign-ins use it to prove the server stored it.
     */
    private static final String NEW_PASSWORD = "NewSecret456";
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        SignInTest.freshProcess();
        // Port 0 lets the system pick a free port, which port() then reports.
        server = StandInServer.start(0);
        // From here on, every request the app makes goes to this test's server.
        WelleLorApplication.changeBaseURL(SignInTest.app(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        // The server's and the sign-in API's static state outlive stop(), so both are cleared
        // here; otherwise accounts, stored emails and expired passwords would carry into later
        // tests.
        StandInServer.reset();
        SignInApi.reset();
    }

    /** What the server's page does in the app's web view: a request to the page's own path. */
    static String browse(String method, String url, String json) throws Exception {
        // Sends the optional JSON body as UTF-8 and returns the reply text whatever the status.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // A null json sends no body, as for the GET of a page.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For status 400 and above the body is read from the error stream, because getInputStream
        // throws for those codes.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read reports no more data.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    static PasswordPolicyFragment policyPage(androidx.fragment.app.FragmentActivity activity) {
        // Polls until the fragment tagged with the password string is attached and has built its
        // view; the lookup is repeated after waiting because the lambda cannot return the
        // fragment.
        AppRunner.settle(() -> {
            PasswordPolicyFragment fragment = (PasswordPolicyFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(activity.getString(R.string.password));
            return fragment != null && fragment.getView() != null;
        });
        return (PasswordPolicyFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.password));
    }

    /** The page's message to the app, as its script sends it through the app's JavaScript interface. */
    static void pageTellsTheApp(WebView webView, String type) throws Exception {
        // Fetches the object the fragment registered under the name appInterface and calls
        // postMessage with a JSON string whose only key is type.
        Object appInterface = shadowOf(webView).getJavascriptInterface("appInterface");
        ((PasswordPolicyFragment.AppInterface) appInterface).postMessage(new JSONObject().put("type", type).toString());
    }

    @Test
    public void aTemporaryPasswordMustBeChangedBeforeGoingOn() throws Exception {
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        // Marking the stored account's password as temporary should make the app, after sign-in,
        // start a screen carrying the CHANGE_TEMP_PASSWORD extra.
        Store.find(EMAIL).tempPassword = true;
        LoginActivity login = AppRunner.startLogin();
        SignInTest.fillAndClick(login, EMAIL, PASSWORD);
        List<Intent> started = new ArrayList<>();
        // Several screens may start during sign-in, so each poll drains the shadow's queue into
        // started and none is lost before the one with the extra appears.
        AppRunner.settle(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(i);
            return started.stream().anyMatch(i -> i.getBooleanExtra(GetUserTask.CHANGE_TEMP_PASSWORD, false));
        });
        Intent change = started.stream().filter(i -> i.getBooleanExtra(GetUserTask.CHANGE_TEMP_PASSWORD, false)).findFirst().get();
        assertEquals(UserInformationActivity.class.getName(), change.getComponent().getClassName());

        // The screen is built from the app's own intent so that it sees the same extras.
        UserInformationActivity activity = Robolectric.buildActivity(UserInformationActivity.class, change).setup().get();
        PasswordPolicyFragment page = policyPage(activity);
        WebView webView = page.getView().findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        String token = SignInTest.prefs().getString(activity.getString(R.string.key_single_sign_in_token), null);
        // The page URL must carry the token the sign-in saved to preferences, placed after the
        // authorize_token path.
        assertTrue(url, url.startsWith(WelleLorApplication.BASE_URL + "/api/authorize_token/" + token + "/"));

        // The GET returns the form naming the account; the POST is what the form submits, and its
        // reply must report success.
        assertTrue(browse("GET", url, null).contains("Choose a new password for " + EMAIL));
        assertTrue(browse("POST", url, new JSONObject().put("password", NEW_PASSWORD).toString()).contains("success"));
        // The app learns of the change only through this message; the server's state alone does
        // not close the screen.
        pageTellsTheApp(webView, "change_password_success");
        // the app closes the page after a toast's time
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        AppRunner.settle(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        // Closing sends the user back to login, so the new password must be used there.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        AppRunner.settle(() -> again.getFragment() != null && again.getFragment().getView() != null);
        // Signing in with the new password reaches the spots list, and the server has cleared the
        // temporary flag.
        Intent home = SignInTest.signIn(again, EMAIL, NEW_PASSWORD);
        assertEquals(WoundListActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(false, Store.find(EMAIL).tempPassword);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aForgottenPasswordIsResetThroughTheServersPage() throws Exception {
        StandInServer.addAccount(EMAIL, PASSWORD, 1);
        LoginActivity first = AppRunner.startLogin();
        // The same policy fragment opens, this time on the reset page, without any sign-in.
        first.findViewById(R.id.forgot_password_button).performClick();
        policyPage(first);
        // the device turns while the page shows: the new screen shows it again
        AppRunner.login.recreate();
        // recreate replaces the activity, so the new instance is taken from the controller and the
        // fragment is looked up on it; the old references would belong to the destroyed screen.
        LoginActivity login = AppRunner.login.get();
        PasswordPolicyFragment page = policyPage(login);
        WebView webView = page.getView().findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The reset page's address holds no token because nobody is signed in.
        assertEquals(WelleLorApplication.BASE_URL + "/api/password_reset/", url);

        // Requesting the reset makes the server store an email with a link; the page's success
        // message turns the cancel button into Done.
        browse("POST", url, new JSONObject().put("email", EMAIL).toString());
        pageTellsTheApp(webView, "reset_password_request_success");
        AppRunner.idle();
        Button done = page.getView().findViewById(R.id.cancel_button);
        assertEquals(login.getString(R.string.done), done.getText().toString());
        done.performClick();
        AppRunner.idle();
        // After Done the page is either mid-removal or already detached, depending on how far the
        // transaction has run.
        assertTrue(page.isRemoving() || !page.isAdded());

        // The link is the first run of non-space characters starting with http in the first stored
        // email. The token is everything after token=, so a link ending in token=abc123 yields
        // abc123.
        Matcher link = Pattern.compile("http\\S+").matcher(Store.emails.get(0).body);
        assertTrue(link.find());
        String token = link.group().substring(link.group().indexOf("token=") + 6);
        // Posting the token together with a password to the reset URL sets the password, as the
        // emailed form would.
        browse("POST", url, new JSONObject().put("token", token).put("password", NEW_PASSWORD).toString());

        Intent next = SignInTest.signIn(login, EMAIL, NEW_PASSWORD);
        // This first sign-in on the device lands on the guide instead of the list.
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void anExpiredPasswordAtSignInShowsThePolicyPageAndSendsTheResetEmail() throws Exception {
        // addAccount returns the account's ssid, which expirePassword needs.
        int ssid = StandInServer.addAccount(EMAIL, PASSWORD, 1);
        SignInApi.expirePassword(ssid);
        LoginActivity login = AppRunner.startLogin();
        SignInTest.fillAndClick(login, EMAIL, PASSWORD);
        PasswordPolicyFragment page = policyPage(login);
        // the server stores the email before the app's reply toast shows
        AppRunner.settle(() -> Store.emails.size() == 1 && ShadowToast.getTextOfLatestToast() != null);
        // An expired password opens the policy page with the expired title, not the normal sign-in
        // result.
        assertEquals(login.getString(R.string.expired_password_title),
                ((TextView) page.getView().findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(EMAIL, Store.emails.get(0).to);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("If an account exists"));

        TextView resend = page.getView().findViewById(R.id.resend_email_textView);
        Spanned text = (Spanned) resend.getText();
        // Resend is a link inside the text, so its first ClickableSpan is invoked directly, as a
        // tap on that range would; it must store a second email.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(resend);
        AppRunner.settle(() -> Store.emails.size() == 2);
        assertEquals(2, Store.emails.size());
        // Done closes the page and brings back the login form with its sign-in button visible.
        page.getView().findViewById(R.id.doneButton).performClick();
        AppRunner.idle();
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
        assertNotNull(login.findViewById(R.id.email));
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
