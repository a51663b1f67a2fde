/*
 * Exercises the marketing SDK behind MarketoUtil against a local server: checkpoints for launch,
 * sign-in and exit, in-app messages and their layouts, the test-device link, batched uploads, the
 * five-minute limit on custom events, session timing and lead updates. The SDK does its work on
 * three EventHub workers, so each step posts work and then calls quiet() before reading either the
 * local queue in EventDatabase or the events the server stored, which MarketingApi returns. The
 * SDK keeps static singletons, so forgetSdk() clears them before the class and after every test.
 * Whenever a server starts, the app's base URL is pointed at its new port.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.marketo.Marketo;
import com.marketo.MarketoActivity;
import com.marketo.inapp.models.InAppMessage;
import com.wellelor.server.MarketingApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.sdk.SessionEndTask;
import app.sdk.SessionStartTask;
import app.sdk.events.CustomEventTask;
import app.sdk.events.EventDatabase;
import app.sdk.events.EventHub;
import app.sdk.events.EventLogger;
import app.sdk.events.EventWorker;
import app.sdk.inapp.drawable.RoundedBitmapDrawable;
import common.util.SdkUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The marketing SDK behind MarketoUtil, which acts only in the DermTech app: run by the pom in the
 * dermtech variant only.
 */
@RunWith(RobolectricTestRunner.class)
public class DermtechMarketingTest {
    /**
     * One test replaces this with a server on a new port partway through, so stopServer stops
     * whichever server is current.
     */
    private StandInServer server;
    private Application app;

    @BeforeClass
    public static void newProcess() throws Exception {
        // Cleared before the first test as well, since earlier test classes in the same JVM may
        // have left SDK singletons behind.
        forgetSdk();
    }

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(app, "http://127.0.0.1:" + server.port());
        // The account id and secret key are registered from the same string resources the app
        // reads, so what the app sends and what the server expects agree.
        MarketingApi.addAccount(app.getString(R.string.marketo_account_id), app.getString(R.string.marketo_secret_key));
        // The account signIn() types into the login form.
        StandInServer.addAccount("pat@example.com", "Secret123", 1);
    }

    @After
    public void stopServer() throws Exception {
        // The workers are drained first, so no task posted during the test runs after the server
        // below is stopped or the singletons are cleared.
        quiet();
        server.stop();
        StandInServer.reset();
        MarketingApi.reset();
        forgetSdk();
    }

    /** The SDK's singletons outlive a test in the JVM; a new application gets new ones, as a new process would. */
    static void forgetSdk() throws Exception {
        // Marketo's instance field is private and is reset by reflection; the other singletons are
        // cleared by plain assignment.
        Field marketo = Marketo.class.getDeclaredField("instance");
        marketo.setAccessible(true);
        marketo.set(null, null);
        EventLogger.instance = null;
        EventDatabase.instance = null;
        EventDatabase.sharedHelper = null;
    }

    /** Waits until the SDK's workers have run what was posted so far (twice: a task may post to another). */
    static void quiet() throws InterruptedException {
        // Two rounds, because a task run in the first round may post onto a worker that round has
        // already passed; only one level of such chaining is covered.
        for (int round = 0; round < 2; round++) {
            for (EventWorker worker : new EventWorker[]{EventHub.inAppThread, EventHub.eventThread, EventHub.reportThread}) {
                CountDownLatch latch = new CountDownLatch(1);
                // The latch task sits behind whatever is already queued on that worker, so it
                // counts down once the earlier work has run; the 30 s bound fails the test instead
                // of hanging it.
                worker.post(latch::countDown);
                assertTrue(latch.await(30, TimeUnit.SECONDS));
            }
        }
    }

    static void signIn(LoginActivity activity) {
        ((EditText) activity.findViewById(R.id.email)).setText("pat@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("Secret123");
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    /** The last uploaded event of the type (and checkpoint name), or null. */
    static JSONObject uploaded(String type, String name) {
        JSONObject found = null;
        for (JSONObject event : uploaded()) {
            // Later matches overwrite earlier ones, so the result is the last in upload order; a
            // null name matches any name, as the test_device and user lookups need.
            if (event.optString("event_type").equals(type) && (name == null || name.equals(event.optString("name")))) {
                found = event;
            }
        }
        return found;
    }

    static List<JSONObject> uploaded() {
        try {
            return MarketingApi.events();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static boolean has(String type, String name) {
        return uploaded(type, name) != null;
    }

    /** The queued (not yet uploaded) events. */
    static List<String> queued() {
        // The queue's payload holds one event per line; an empty payload is handled apart because
        // splitting an empty string would yield one empty element.
        String payload = EventDatabase.getInstance(RuntimeEnvironment.getApplication()).readEvents().payload;
        return payload.isEmpty() ? new ArrayList<>() : Arrays.asList(payload.split("\n"));
    }

    static int count(List<String> events, String fragment) {
        int n = 0;
        for (String event : events) {
            // A plain substring match on the event's JSON text, such as "\"cid\":\"spring\"", so
            // the fragment must be written exactly as the JSON serialises it.
            if (event.contains(fragment)) n++;
        }
        return n;
    }

    /** Android hides the app: the screen is paused and stopped, then the UI-hidden trim. */
    static void leave(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, then stop, then the UI-hidden trim, in the order Android delivers them when the
        // app goes to the background.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    /** An in-app message with every part, shown in the given layout kind when the checkpoint is stored. */
    static JSONObject message(String campaign, String layout, String trigger, String imageUrl) throws JSONException {
        // Frequency ONCE is what later makes the message drop out of the triggerable set after it
        // has been shown; the texts asserted in the tests come from the primary and secondary
        // fields here.
        return new JSONObject()
                .put("campaignId", campaign).put("layout", layout).put("triggerEvent", trigger).put("frequency", "ONCE")
                .put("background", new JSONObject().put("color", "#FFFFFF").put("borderColor", "#1E6FA8").put("borderWidth", 2).put("cornerRadius", 8))
                .put("image", new JSONObject().put("url", imageUrl).put("scale", "FIT"))
                .put("closeButton", new JSONObject().put("style", "STYLE5").put("tint", "#333333"))
                .put("primaryText", new JSONObject().put("text", "Time for your spring skin check").put("size", 24).put("bold", true))
                .put("secondaryText", new JSONObject().put("text", "A dermatologist reviews your spots in 48 hours"))
                .put("primaryButton", new JSONObject().put("text", "Book now").put("color", "#1E6FA8").put("textColor", "#FFFFFF")
                        .put("corners", "ROUNDED").put("actionUrl", "https://www.example.com/book"))
                .put("secondaryButton", new JSONObject().put("text", "Later"));
    }

    static DialogFragment shownInApp(Activity activity) {
        // The boolean from settle is ignored here; if the dialog never appears, callers get null
        // back, or a dialog that is not yet showing.
        AppRunner.settle(() -> {
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("mkto_inapp_dialog");
            return dialog != null && dialog.getView() != null && dialog.getDialog().isShowing();
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("mkto_inapp_dialog");
    }

    @Test
    public void launchSignInAndExitReachTheMarketingServiceAsActionsInOneSession() throws Exception {
        // Wall-clock start, used below to pad the session past one second.
        long started = System.currentTimeMillis();
        LoginActivity activity = AppRunner.startLogin();
        signIn(activity);
        assertTrue(AppRunner.settle(() -> has("checkpoint", "Account")));

        List<JSONObject> events = uploaded();
        // the first event ever saved is preceded by the device's state
        assertEquals("init", events.get(0).getString("event_type"));
        assertEquals("com.wellelor", events.get(0).getJSONObject("device_state").getString("package"));
        // launchApp ran in the application's start, before the server address was set: queued, then uploaded
        assertEquals("launch", uploaded("checkpoint", "UI").getJSONObject("metadata").getString("actionType"));
        assertEquals("internal", uploaded("checkpoint", "mkt_app_open").getString("type"));
        JSONObject login = uploaded("checkpoint", "Account").getJSONObject("metadata");
        assertEquals("login", login.getString("actionType"));
        assertEquals("Android 4202", login.getString("actionDetails"));

        // a session shorter than a second records no duration
        Thread.sleep(Math.max(0, 1200 - (System.currentTimeMillis() - started)));
        leave(activity);
        // Leaving the screen makes exit the latest UI checkpoint the server holds.
        assertTrue(AppRunner.settle(() -> uploaded("checkpoint", "UI").toString().contains("\"actionType\":\"exit\"")));
        // two seconds after the last screen stopped the session ends; it waits for the next report
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        quiet();
        List<String> queue = queued();
        // The session event stays queued rather than uploaded, and it appears exactly once.
        assertEquals(queue.toString(), 1, count(queue, "\"name\":\"mkt_app_session\""));
        assertTrue(EventLogger.getInstance(app).sessionTimes.isEmpty());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void anInAppMessageFromTheConfigurationShowsAtItsCheckpointAndItsButtonOpensTheOffer() throws Exception {
        // A 40 by 30 PNG saved in the server's store; its width of 40 is checked against the
        // displayed drawable further down.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String imageUrl = "http://127.0.0.1:" + server.port() + Store.saveFile("spring.png", "image/png", png.toByteArray());
        MarketingApi.addInAppMessage(message("spring", "LAYOUT_6", "Account", imageUrl));
        // the configuration read in the application's start found no server; a day later it is due again
        quiet();
        // The last sync time is written as nanoTime minus one day, so the login screen's start
        // treats the configuration as due and fetches the message just added.
        SdkUtils.putLong(app, "mkto.lastSync", System.nanoTime() - TimeUnit.DAYS.toNanos(1));

        LoginActivity activity = AppRunner.startLogin();
        // The message must be registered under its trigger before signIn fires the Account
        // checkpoint; otherwise nothing would show.
        assertTrue(AppRunner.settle(() -> Marketo.getInstance(app).getTriggerableInAppMessages().containsKey("Account")));
        signIn(activity);
        DialogFragment dialog = shownInApp(activity);
        View view = dialog.getView();
        assertEquals(Arrays.asList("Time for your spring skin check", "A dermatologist reviews your spots in 48 hours",
                "Book now", "Later"), AppRunner.visibleTexts(view));
        ImageView image = view.findViewById(com.marketo.R.id.layout_image);
        assertTrue(AppRunner.settle(() -> image.getDrawable() instanceof RoundedBitmapDrawable));
        // An intrinsic width of 40 matches the served PNG, showing that the downloaded image is
        // the one displayed.
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        assertNotNull(view.findViewById(com.marketo.R.id.layout_close_button));

        // (the user reads the message: the report of its display has ended)
        quiet();
        view.findViewById(com.marketo.R.id.layout_primary_button).performClick();
        // The primary button opens its actionUrl as an ACTION_VIEW intent.
        assertEquals("https://www.example.com/book", startedView(activity).getDataString());
        assertTrue(AppRunner.settle(() -> !dialog.isAdded() && count(inAppEvents(), "tapped") == 1));
        // Two inapp events carry this campaign's id: the display report and the tap.
        assertEquals(2, count(inAppEvents(), "\"cid\":\"spring\""));
        // a ONCE message is not shown again
        assertFalse(Marketo.getInstance(app).getTriggerableInAppMessages().containsKey("Account"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    static List<String> inAppEvents() {
        List<String> events = new ArrayList<>();
        for (JSONObject event : uploaded()) {
            if (event.optString("event_type").equals("inapp")) events.add(event.toString());
        }
        return events;
    }

    /** The first ACTION_VIEW intent the activity started. */
    static Intent startedView(Activity activity) {
        // getNextStartedActivity removes each intent it returns, so any non-VIEW intents ahead of
        // the match are consumed as well.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) return intent;
        }
        return null;
    }

    @Test
    public void eachMessageKindIsShownInTheLayoutItSelects() throws Exception {
        LoginActivity activity = AppRunner.startLogin();
        quiet();
        String[] kinds = {"LAYOUT_1", "LAYOUT_2", "LAYOUT_3", "LAYOUT_4", "LAYOUT_5", "LAYOUT_6"};
        // image, secondary button, coloured background; the disc-style close button sits on the
        // message's corner in layouts 1 to 3 and on the screen's corner otherwise
        String[] expected = {"image background content", "image background content", "later background content",
                "image background parent", "image parent", "image later parent"};
        for (int i = 0; i < kinds.length; i++) {
            // Each kind is shown directly through EventLogger with trigger none, so no checkpoint
            // is needed; the loop relies on shownInApp finding the newest dialog under the shared
            // tag.
            EventLogger.getInstance(app).showInAppDialog(new InAppMessage(message("c" + i, kinds[i], "none", "http://127.0.0.1:9/none.png")));
            View view = shownInApp(activity).getView();
            View background = view.findViewById(com.marketo.R.id.layout_background);
            // end-side rules, as resolved for a left-to-right screen
            int[] rules = ((RelativeLayout.LayoutParams) view.findViewById(com.marketo.R.id.layout_close_button).getLayoutParams())
                    .getRules(View.LAYOUT_DIRECTION_LTR);
            // Builds a summary of what is on screen; LAYOUT_5, for example, yields "image parent":
            // an image, no Later text, no GradientDrawable background, and the close button
            // aligned to the parent's right. A "?" means neither rule matched, which always fails
            // the comparison.
            String shown = (view.findViewById(com.marketo.R.id.layout_image) != null ? "image " : "")
                    + (AppRunner.visibleTexts(view).contains("Later") ? "later " : "")
                    + (background != null && background.getBackground() instanceof GradientDrawable ? "background " : "")
                    + (rules[RelativeLayout.ALIGN_RIGHT] == com.marketo.R.id.layout_content ? "content"
                    : rules[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE ? "parent" : "?");
            // The kind is the failure message, so a mismatch names the layout that broke.
            assertEquals(kinds[i], expected[i], shown);
            assertTrue(AppRunner.visibleTexts(view).containsAll(Arrays.asList("Time for your spring skin check", "Book now")));
        }
        // the close button only closes the message
        DialogFragment last = shownInApp(activity);
        last.getView().findViewById(com.marketo.R.id.layout_close_button).performClick();
        assertTrue(AppRunner.settle(() -> !last.isAdded()));
        // Closing starts no VIEW intent, unlike the primary button.
        assertNull(startedView(activity));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aTestDeviceLinkAsksForANameAndRegistersTheDevice() throws Exception {
        AppRunner.startLogin();
        quiet();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mkto://add_test_device?token=qa1")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The custom-scheme browsable link resolves through the manifest to MarketoActivity.
        assertEquals(MarketoActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        MarketoActivity cancelled = Robolectric.buildActivity(MarketoActivity.class, link).setup().get();
        cancelled.a_4.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button only finishes the screen; nothing is registered.
        assertTrue(AppRunner.settle(cancelled::isFinishing));

        MarketoActivity screen = Robolectric.buildActivity(MarketoActivity.class, link).setup().get();
        screen.a_4.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no name entered, the positive button sets an error and keeps the dialog open.
        assertEquals("Please enter valid device name", String.valueOf(screen.c.getError()));
        assertTrue(screen.a_4.isShowing());
        screen.c.setText("QA Pixel");
        screen.a_4.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A valid name finishes the screen and uploads a test_device event that carries the name
        // and the original link.
        assertTrue(AppRunner.settle(() -> screen.isFinishing() && has("test_device", null)));
        assertEquals("Test device added", ShadowToast.getTextOfLatestToast());
        JSONObject device = uploaded("test_device", null);
        assertEquals("QA Pixel", device.getString("device_name"));
        assertEquals("mkto://add_test_device?token=qa1", device.getString("link"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void anUploadSendsTheWholeQueueAsOneBatchAndDeletesItOnlyOnceTheServerKeptIt() throws Exception {
        AppRunner.startLogin();
        quiet();
        EventLogger logger = EventLogger.getInstance(app);
        // A forced report empties the queue first, and batches records how many batches the server
        // already held, so the counts below start from a known point.
        logger.reportEvents(true);
        quiet();
        assertTrue(queued().isEmpty());
        int batches = Store.marketingEvents.size();

        // With the server down, a forced report fails and both checkpoints stay queued; the
        // server's batch count does not change.
        server.stop();
        logger.trackCheckpoint("first", "custom", null);
        logger.trackCheckpoint("second", "custom", null);
        logger.reportEvents(true);
        quiet();
        assertEquals(2, queued().size());
        assertEquals(batches, Store.marketingEvents.size());

        server = StandInServer.start(0);
        // The new server listens on a different port, so the base URL must be updated or the SDK
        // would keep calling the old one.
        WelleLorApplication.changeBaseURL(app, "http://127.0.0.1:" + server.port());
        logger.reportEvents(true);
        quiet();
        assertTrue(queued().isEmpty());
        // Exactly one more batch arrives, holding both events in the order they were tracked, and
        // only then is the queue emptied.
        assertEquals(batches + 1, Store.marketingEvents.size());
        List<JSONObject> events = uploaded();
        assertEquals("first", events.get(events.size() - 2).getString("name"));
        assertEquals("second", events.get(events.size() - 1).getString("name"));
    }

    @Test
    public void aCustomEventIsReportedAtMostOnceEveryFiveMinutes() throws Exception {
        AppRunner.startLogin();
        quiet();
        EventLogger logger = EventLogger.getInstance(app);
        logger.reportEvents(true);
        quiet();
        // The last report is set 60 s back, under the five-minute window, so the custom event is
        // only queued.
        logger.lastReportTime = System.currentTimeMillis() - 60_000;
        EventHub.postEvent(new CustomEventTask(logger, "a minute later", null));
        quiet();
        assertEquals(1, queued().size());
        assertFalse(has("checkpoint", "a minute later"));

        // 301 s back exceeds the 300 s window, so this event triggers a report that also carries
        // the one still queued.
        logger.lastReportTime = System.currentTimeMillis() - 301_000;
        EventHub.postEvent(new CustomEventTask(logger, "five minutes later", null));
        quiet();
        assertTrue(queued().isEmpty());
        assertTrue(has("checkpoint", "a minute later") && has("checkpoint", "five minutes later"));
    }

    @Test
    public void aScreenChangeKeepsTheSessionAndTheLastStopEndsItWithItsWholeSeconds() throws Exception {
        LoginActivity activity = AppRunner.startLogin();
        quiet();
        Marketo marketo = Marketo.getInstance(app);
        EventLogger logger = EventLogger.getInstance(app);
        // Session start times are kept per session name; mkt_app_session holds the start of the
        // session opened at launch.
        Long opened = logger.sessionTimes.get("mkt_app_session");
        assertNotNull(opened);

        // one screen stops, another starts within two seconds: still one session
        EventHub.postEvent(new SessionEndTask(marketo, activity));
        EventHub.postEvent(new SessionStartTask(marketo, activity));
        quiet();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        quiet();
        assertEquals(opened, logger.sessionTimes.get("mkt_app_session"));
        assertEquals(1, logger.activeSessions);

        // the session began 3.5 s ago; its last screen stops
        logger.sessionTimes.put("mkt_app_session", System.nanoTime() - 3_500_000_000L);
        EventHub.postEvent(new SessionEndTask(marketo, activity));
        quiet();
        // The session stays open until the two-second wait after the last stop has passed.
        assertFalse(logger.sessionTimes.isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        quiet();
        assertTrue(logger.sessionTimes.isEmpty());

        // a session under a second ends without a duration
        EventHub.postEvent(new SessionStartTask(marketo, activity));
        EventHub.postEvent(new SessionEndTask(marketo, activity));
        quiet();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        quiet();
        assertTrue(logger.sessionTimes.isEmpty());
        // Queued and uploaded events are searched together, since ended sessions wait for the next
        // report.
        List<String> events = new ArrayList<>(queued());
        for (JSONObject event : uploaded()) events.add(event.toString());
        // Two app opens, one from launch and one from the short session, but only one session
        // event, the 3.5 s one; the trailing comma in the fragment pins the duration to exactly 3.
        assertEquals(2, count(events, "\"name\":\"mkt_app_open\""));
        assertEquals(1, count(events, "\"event_type\":\"session\""));
        assertEquals(1, count(events, "\"duration\":3,"));
    }

    @Test
    public void aProfileUpdateSendsThePatientAsTheLeadAtOnce() throws Exception {
        AppRunner.startLogin();
        quiet();
        Patient patient = new Patient();
        patient.setEmail("pat@example.com");
        patient.setFirst_name("Pat");
        patient.setLast_name("Lee");
        patient.setGender(0);
        patient.setMobile_phone("604-555-0101");
        patient.setCommunication_preference(app, true, false, false);
        MarketoUtil.updateProfile(app, patient, "BC");
        // The lead is uploaded straight away, without waiting for a scheduled report.
        assertTrue(AppRunner.settle(() -> has("user", null)));
        JSONObject lead = uploaded("user", null).getJSONObject("user");
        assertEquals("pat@example.com", lead.getString("email"));
        // only 1 is male
        assertEquals("Female", lead.getString("gender"));
        assertEquals("604-555-0101", lead.getString("Phone"));
        assertEquals("BC", lead.getString("geolocationState"));
        assertEquals("true", lead.getString("commPreferenceTelehealthSMS"));
        assertEquals("true", lead.getString("commPreferenceTelehealthEmail"));
        assertEquals("false", lead.getString("commPreferenceTelehealthPhone"));

        // a report asked for while one is running is dropped: the next one starts after it
        quiet();
        patient.setGender(1);
        MarketoUtil.updateProfile(app, patient, null);
        assertTrue(AppRunner.settle(() -> uploaded("user", null).toString().contains("\"gender\":\"Male\"")));
        // A null state leaves geolocationState out of the lead altogether instead of sending an
        // empty value.
        assertFalse(uploaded("user", null).getJSONObject("user").has("geolocationState"));
    }
}
