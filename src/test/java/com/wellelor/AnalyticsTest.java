/*
 * Robolectric tests of three analytics paths. First, a password sign-in records a "Logged In"
 * Mixpanel event, and the event is still in Mixpanel's local SQLite queue after a flush to a
 * service that hangs up. Second, the application start sets the Facebook SDK flags and Crashlytics
 * collection. Third, the marketing SDK's EventDatabase trims its queue to 500 events. The Mixpanel
 * helpers read the library's database file directly, so assertions see what is queued rather than
 * what reached a server.
 */
package com.wellelor;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.wellelor.server.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.sdk.events.EventDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Usage events (Mixpanel), the start's Facebook and crash-report settings, and the marketing SDK's event queue. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Runs after each test. EventDatabase keeps its instance and helper in static fields, and
     * Robolectric builds a new application for every test. Clearing the fields makes the next
     * getInstance open a new database rather than reuse one tied to an earlier test's application.
     * The queue-size test counts every event, so it depends on this.
     */
    @After
    public void forgetEventQueue() {
        EventDatabase.instance = null;
        EventDatabase.sharedHelper = null;
    }

    /** The events Mixpanel keeps in its own database until they are sent, oldest first. */
    static List<JSONObject> mixpanelQueue(Application app) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        // If Mixpanel has not created its database yet, nothing has been recorded, so the result
        // is an empty list rather than an error.
        if (!app.getDatabasePath("mixpanel").exists()) return events;
        SQLiteDatabase database = SQLiteDatabase.openDatabase(app.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Ordering by _id gives insertion order, oldest first. The cursor closes through
        // try-with-resources, and the finally block closes the database even when a row's data is
        // not valid JSON.
        try (Cursor cursor = database.rawQuery("SELECT data FROM events ORDER BY _id", null)) {
            while (cursor.moveToNext()) events.add(new JSONObject(cursor.getString(0)));
        } finally {
            database.close();
        }
        return events;
    }

    /**
     * Returns the first queued event whose "event" field equals the name, or null when there is
     * none. This lets callers poll it inside a settle condition.
     */
    static JSONObject mixpanelEvent(Application app, String name) {
        try {
            for (JSONObject event : mixpanelQueue(app)) {
                if (event.getString("event").equals(name)) return event;
            }
        } catch (JSONException e) {
            // Turns the checked JSONException into an AssertionError, so the lambdas given to
            // AppRunner.settle can call this method without declaring the exception.
            throw new AssertionError(e);
        }
        return null;
    }

    @Test
    public void signInEventsWaitInMixpanelsQueueWhileItsServiceIsUnreachable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; the app's base URL is pointed at it below.
        StandInServer server = StandInServer.start(0);
        // Mixpanel's service: a port that hangs up on every request
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // A loopback socket with a backlog of 50, on a port chosen by the system, plays Mixpanel's
        // service. Try-with-resources closes it at the end of the block, which also ends the
        // accept loop below.
        try (ServerSocket mixpanel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread service = new Thread(() -> {
                while (!mixpanel.isClosed()) {
                    try (Socket socket = mixpanel.accept()) {
                        // Records only the first line of each request, which holds the method and
                        // path. Leaving the try closes the socket without sending a reply, so
                        // every upload fails. After the server socket closes, accept throws, the
                        // catch swallows it, and the loop condition stops the thread.
                        requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    } catch (Exception closed) {
                        // the test ended
                    }
                }
            });
            // Daemon, so a thread still blocked in accept cannot keep the test JVM alive.
            service.setDaemon(true);
            service.start();
            MPConfig.getInstance(app).setServerURL("http://127.0.0.1:" + mixpanel.getLocalPort());
            WelleLorApplication.changeBaseURL(app, "http://127.0.0.1:" + server.port());
            StandInServer.addAccount("pat@example.com", "Secret123", 1);

            LoginActivity activity = AppRunner.startLogin();
            ((EditText) activity.findViewById(R.id.email)).setText("pat@example.com");
            ((EditText) activity.findViewById(R.id.password)).setText("Secret123");
            // The sign-in runs in the background, so the test polls the Mixpanel queue until the
            // event shows up.
            activity.findViewById(R.id.sign_in_button).performClick();
            assertTrue(AppRunner.settle(() -> mixpanelEvent(app, "Logged In") != null));

            // Forces an upload now instead of on Mixpanel's schedule. The test then waits until
            // the local service has seen a POST to /track, which proves a send was tried.
            MixpanelAPI.getInstance(app, "YOUR_WELLELOR_MIXPANEL_TOKEN").flush();
            assertTrue(AppRunner.settle(() -> requests.toString().contains("POST /track")));
            // The event can still be read from the queue after the failed send. These assertions
            // check the properties it was recorded with.
            JSONObject properties = mixpanelEvent(app, "Logged In").getJSONObject("properties");
            assertEquals("Password", properties.getString("AuthSource"));
            assertEquals("Android", properties.getString("Device"));
            assertEquals("pat@example.com", properties.getString("distinct_id"));
            assertEquals("YOUR_WELLELOR_MIXPANEL_TOKEN", properties.getString("token"));
        } finally {
            server.stop();
            StandInServer.reset();
        }
        // Checked after the finally block, so an uncaught exception from a background thread
        // during the flow fails the test even though AppRunner's handler kept the process running.
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theStartSetsFacebookAndCrashReportsAsTheAppAsksAndCompletesEveryStep() {
        // Starting the login also runs the application start, which sets the SDK flags checked
        // below.
        AppRunner.startLogin();
        // Facebook's automatic events and advertiser id are for the DermTech app only
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled());
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        // BASE_URL being set shows that the start went through all of its steps rather than
        // stopping early.
        assertNotNull(WelleLorApplication.BASE_URL);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theEventQueueKeepsItsLast500EventsButNeverDropsPushInitOrUserEvents() throws Exception {
        // Adds 510 events. Three carry a protected type (init, push, user), one has no type, and
        // 506 are checkpoints numbered 4 to 509.
        EventDatabase queue = EventDatabase.getInstance(RuntimeEnvironment.getApplication());
        queue.saveEvent("{\"event_type\":\"init\",\"n\":0}");
        queue.saveEvent("{\"event_type\":\"push\",\"n\":1}");
        queue.saveEvent("{\"event_type\":\"user\",\"n\":2}");
        queue.saveEvent("{\"n\":3}");
        for (int n = 4; n < 510; n++) {
            queue.saveEvent("{\"event_type\":\"checkpoint\",\"n\":" + n + "}");
        }
        // readEvents returns the kept events as one payload, one JSON object per line.
        String[] kept = queue.readEvents().payload.split("\n");
        assertEquals(500, kept.length);
        // the protected events and the one without a type stay; the oldest checkpoints make room
        for (int i = 0; i < 4; i++) {
            assertEquals(i, new JSONObject(kept[i]).getInt("n"));
        }
        // Trimming 510 events to 500 removes the ten oldest checkpoints, numbered 4 to 13.
        // Checkpoint 14 is therefore the fifth line, right after the four kept events, which keep
        // their order.
        assertEquals(14, new JSONObject(kept[4]).getInt("n"));
    }
}
