/*
 * Builds analytics events as JSON, saves them through EventDatabase and uploads them in batches on
 * the report worker. Event builders use createEventJson for event_type and timestamp and
 * saveEventJson to persist. Most then call reportEvents: with true for push, in-app and
 * opened-session events, and with false where the five-minute throttle applies. App sessions are
 * tracked by activeSessions and the mkt_app_session start time, which the session tasks update
 * under this object's lock. Saved checkpoints can trigger a stored in-app message, which is shown
 * as a dialog on the current activity.
 */
package app.sdk.events;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.marketo.Marketo;
import com.marketo.R;
import com.marketo.errors.MktoException;
import com.marketo.inapp.models.InAppMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.core.client.DeviceInfo;
import app.sdk.core.client.InAppActionHandler;
import common.util.SdkUtils;

public final class EventLogger {

    public static EventLogger instance;

    /**
     * True while an upload run executes on the report worker; reportEvents returns without posting
     * while it is set. It is volatile because it is written on the report thread and read from
     * other threads.
     */
    public volatile boolean reporting;

    public boolean inAppShown;

    public Context context;

    /**
     * Wall-clock milliseconds of the last completed upload attempt. It starts at 0, so the first
     * throttled report is allowed.
     */
    public long lastReportTime;

    /**
     * Started minus ended activity sessions. SessionTimeoutTask ends the app session only when
     * this is 0 or less.
     */
    public int activeSessions;

    /**
     * Maps mkt_app_session to its System.nanoTime start; while the key is present, an app session
     * is open.
     */
    public ConcurrentHashMap<String, Long> sessionTimes;

    public EventLogger(final Context context) {
        this.reporting = false;
        this.inAppShown = false;
        this.context = context;
        this.lastReportTime = 0;
        this.activeSessions = 0;
        this.sessionTimes = new ConcurrentHashMap<String, Long>();
    }

    /**
     * Created on the first call with a non-null context; before that, a null context returns null.
     */
    public static synchronized EventLogger getInstance(final Context context) {
        if (context != null && instance == null) {
            instance = new EventLogger(context);
        }

        return instance;
    }

    /**
     * Runs when a new app session opens. It sets mkto_is_enable to 1 on every in-app row with
     * frequency once per session or once per session until action, unless disableInApp marked the
     * row -1, so those messages can show again. It then refreshes the in-app list, records the
     * mkt_app_open checkpoint and increments the open count stored in the com.mkto.mobile
     * preferences.
     */
    public void recordAppOpen() {
        final EventDatabase database = EventDatabase.getInstance(context);
        database.openDatabase();
        ContentValues values = new ContentValues();
        values.put("mkto_is_enable", 1);
        database.database.update("mkto_inapp", values, "mkto_is_enable!= -1 AND ("
                        + "mkto_inapp_frequency= '" + InAppMessage.b_2.ONCE_PER_SESSION_UNTIL_ACTION.name() + "' OR "
                        + "mkto_inapp_frequency= '" + InAppMessage.b_2.ONCE_PER_SESSION.name() + "') ",
                new String[]{});
        database.closeDatabase();

        Marketo.updateInAppList(context);

        // create & save checkpoint
        trackCheckpoint("mkt_app_open", "internal", null);

        // increment the stored app open count
        int openCount;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("com.mkto.mobile", Context.MODE_PRIVATE);
            try {
                // If a non-int value is stored under mkt_app_open, a ClassCastException restarts
                // the count at 0, so the next stored value is 1.
                openCount = preferences.getInt("mkt_app_open", 0);
            } catch (ClassCastException e) {
                openCount = 0;
            }
        } else {
            openCount = 0;
        }
        if (context != null && !TextUtils.isEmpty("mkt_app_open")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("com.mkto.mobile", Context.MODE_PRIVATE).edit();
            editor.putInt("mkt_app_open", openCount + 1);
            editor.commit();
        }
    }

    /**
     * Opens an app session only when none is recorded: it stores the start time, records the app
     * open and returns true, which makes SessionStartTask report immediately. It returns false
     * when a session is already open or when recordAppOpen throws; in the second case the start
     * time is already stored.
     */
    public boolean startAppSession() {
        synchronized (this) {
            try {
                if (!this.sessionTimes.containsKey("mkt_app_session")) {
                    Log.i("MKTO", "Starting app session");
                    this.sessionTimes.put("mkt_app_session",
                            System.nanoTime());
                    instance.recordAppOpen();
                    return true;
                }
            } catch (Exception e) {
                Log.e("MKTO", "Failed to start app session");
            }
            return false;
        }
    }

    /**
     * This method shows the InApp message dialog if it's not empty
     */
    public final void showTriggeredInApp(final String event) {
        // The trigger name is the checkpoint's name field. No dialog is shown if the SDK is
        // uninitialized or inAppShown is already true.
        if (!Marketo.isSDKInitalized() || this.inAppShown) {
            return;
        }
        try {
            InAppMessage message = null;

            // Extract event name from checkpoint
            String triggerEvent = new JSONObject(event).optString("name");
            // Load triggerable InApp Message
            Marketo instance = Marketo.getInstance(context);
            // A missing map or key leaves message null, so nothing is shown. Any exception,
            // including event JSON that cannot be parsed, is logged and swallowed.
            if (instance.getTriggerableInAppMessages() != null
                    && instance.getTriggerableInAppMessages().containsKey(triggerEvent)) {
                message = instance.getTriggerableInAppMessages().get(triggerEvent);
            }
            if (message != null) {
                showInAppDialog(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MKTO", "Failed to show the InAppMessage\n");
        }
    }

    /**
     * This method shows the in App Dialog.
     */
    public final void showInAppDialog(final InAppMessage inAppMessage) {
        // Does nothing when Marketo returns no current activity. The earlier dialog with the
        // mkto_inapp_dialog tag is removed in the same transaction that shows the new one, and
        // that transaction is added to the back stack.
        Activity activeActivity = Marketo.getInstance(context)
                .getCurrentActivity();
        if (activeActivity != null) {
            FragmentTransaction transaction = activeActivity.getFragmentManager().beginTransaction();
            // Remove existing instance of dialog.
            Fragment existingInstance = activeActivity.getFragmentManager().findFragmentByTag("mkto_inapp_dialog");
            if (existingInstance != null)
                transaction.remove(existingInstance);

            transaction.addToBackStack(null);

            InAppActionHandler dialog = new InAppActionHandler();
            Bundle bundle = new Bundle();
            bundle.putParcelable("inapp", inAppMessage);
            dialog.setArguments(bundle);
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.InAppTheme);
            try {
                // If show throws IllegalStateException, the steps below are skipped: inAppShown
                // stays false and no displayed event is saved, so a later checkpoint can try
                // again.
                dialog.show(transaction, "mkto_inapp_dialog");
                inAppMessage.e();
                final String campaignId = inAppMessage.c_2;
                this.inAppShown = true;
                try {
                    // The displayed event stores subtype displayed and the campaign id under
                    // inapp, and is reported immediately, bypassing the throttle.
                    JSONObject event = createEventJson("inapp");
                    JSONObject data = new JSONObject();
                    data.put("subtype", "displayed");
                    data.put("cid", campaignId);

                    event.put("inapp", data);
                    this.saveEventJson(event.toString());

                    this.reportEvents(true);
                } catch (Exception e) {
                    Log.e("MKTO", "Failed to create push JSON Object");
                }

            } catch (IllegalStateException e) {
                // The dialog could not be shown; ignore
            }
        }
    }

    /**
     * Saves a checkpoint event with event_type, timestamp, name, optional metadata and type, then
     * passes the same JSON to showTriggeredInApp, so the checkpoint is stored before any dialog it
     * triggers. It does not report. Only custom checkpoints log a success line, and failures are
     * logged without being rethrown.
     */
    public void trackCheckpoint(final String eventName,
                                final String eventType,
                                final JSONObject metadata) {

        synchronized (EventLogger.this) {
            try {
                JSONObject jObject = this.createEventJson("checkpoint");
                jObject.put("name", eventName);
                if (metadata != null) {
                    jObject.put("metadata", metadata);
                }
                jObject.put("type", eventType);
                this.saveEventJson(jObject.toString());

                showTriggeredInApp(jObject.toString());

                if (eventType.equalsIgnoreCase("custom")) {
                    Log.i("MKTO", eventName + " saved successfully.");
                }

            } catch (Exception e) {
                Log.e("MKTO", "Failed to create & save checkpoint");
            }
        }
    }

    /**
     * Sends the token only for devices flagged mkto.testDevice and only when the token is
     * non-empty. The event is saved without a report, so it goes out with the next upload.
     */
    public void updateTestDevice(final String pushToken) {
        try {
            if (!SdkUtils.getBoolean(this.context, "mkto.testDevice", false)) {
                return;
            }

            if (pushToken == null || pushToken.length() == 0) {
                Log.i("MKTO", "Updating test device push token is null or empty, not sending update_test_device event.");
                return;
            }

            final JSONObject jsonObject = this.createEventJson("update_test_device");
            jsonObject.put("push_token", pushToken);
            this.saveEventJson(jsonObject.toString());
            Log.i("MKTO", "Updating test device push token.");
        } catch (Exception e) {
            Log.e("MKTO", "failed to create user JSON Object");
        }
    }

    /**
     * Tapped in-app, push delivered and invalid-device events each report immediately; failures
     * are only logged.
     */
    public void trackInAppTapped(final String campaignId) {
        try {
            JSONObject event = createEventJson("inapp");
            JSONObject data = new JSONObject();
            data.put("subtype", "tapped");
            data.put("cid", campaignId);

            event.put("inapp", data);
            this.saveEventJson(event.toString());

            this.reportEvents(true);
        } catch (Exception e) {
            Log.e("MKTO", "Failed to create push open JSON Object");
        }
    }

    public void trackPushDelivered(final long campaignId) {
        try {
            JSONObject event = this.createEventJson("push");
            JSONObject data = new JSONObject();
            data.put("subtype", "delivered");
            data.put("cid", campaignId);

            event.put("push", data);
            this.saveEventJson(event.toString());

            this.reportEvents(true);
        } catch (Exception e) {
            Log.e("MKTO", "Failed to create push JSON Object");
        }
    }

    public void trackInvalidDevice(final String pushToken) {
        try {
            JSONObject event = this.createEventJson("push");
            JSONObject data = new JSONObject();
            data.put("subtype", "invalid_device");
            data.put("invalid_device", pushToken);
            event.put("push", data);
            this.saveEventJson(event.toString());

            this.reportEvents(true);
        } catch (Exception e) {
            Log.e("MKTO", "Failed to create user JSON Object");
        }
    }

    /**
     * Locks the given logger while it updates the in-memory time, which reportEvents reads for
     * throttling, and the persisted last_report copy.
     */
    public static void updateLastReportTime(final EventLogger instance) {

        synchronized (instance) {
            final long now = System.currentTimeMillis();
            instance.lastReportTime = now;
            SdkUtils.putLong(instance.context, "last_report", now);
        }
    }

    /**
     * Posts one upload run to the report worker unless a run is already executing. The run stops
     * without sending when the SDK is not initialized, when secure mode lacks a valid signature,
     * when the report is not immediate and the last attempt was under 300000 ms ago, or when
     * nothing is stored. Otherwise it uploads the whole batch and deletes its rows only if the
     * response has success true. The report time is updated either way, so a rejected batch stays
     * stored until the next window. Every exit clears reporting.
     */
    public void reportEvents(final boolean immediate) {
        if (this.reporting) {
            return;
        }

        final EventLogger instance = this;
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                reporting = true;
                if (!Marketo.isSDKInitalized()) {
                    Log.e("MKTO",
                            "Failed to report data, MarketoSDK is not initialized.");
                    reporting = false;
                    return;
                }

                // Secure mode re-reads the stored access key, signature, email and timestamp and
                // checks them with SdkUtils.isValidSignature before any events are read.
                if (Marketo.isSecureModeEnabled()) {
                    String key = SdkUtils.getString(context,
                            "mkto.accessKey");
                    String signature = SdkUtils.getString(context,
                            "mkto.signature");
                    String verificationEmail = SdkUtils.getString(context,
                            "mkto.email");

                    long timestamp = SdkUtils.getLong(context,
                            "mkto.timestamp", 0L);

                    boolean valid = SdkUtils.isValidSignature(key, signature, timestamp,
                            verificationEmail);

                    if (!valid) {
                        Log.e("MKTO",
                                "App is in Secure mode but could not found valid "
                                        + "Security Token "
                                        + ", Please set valid Security Signature using "
                                        + "setSecureSignature method.");
                        reporting = false;
                        return;
                    }
                }
                // without immediate, report at most once every 5 minutes
                if (!immediate) {
                    final long now = System.currentTimeMillis();
                    // For example, with now at 1,000,000 and lastReportTime at 800,000, the gap is
                    // 200,000 ms, so the run ends; with lastReportTime at 650,000 it proceeds.
                    boolean reset = instance.lastReportTime < now
                            - 300000L;
                    if (!reset) {
                        reporting = false;
                        return;
                    }
                }
                try {
                    final EventDatabase database = EventDatabase.getInstance(context);
                    final EventBatch batch = database.readEvents();

                    if (batch == null || batch.ids.length == 0) {
                        // nothing to report
                        reporting = false;
                        return;
                    }

                    JSONObject response = null;
                    String path = getReportPath(instance);
                    response = DeviceInfo.postData(path, batch.payload, context);

                    boolean success = response.optBoolean("success");
                    if (success) {
                        database.deleteEvents(batch.ids);
                    }
                    updateLastReportTime(instance);

                    Log.i("MKTO", "Submitted all data successfully");
                } catch (MktoException e) {
                    reporting = false;
                } catch (Exception e) {
                    reporting = false;
                } finally {
                    reporting = false;
                }
            }
        };

        synchronized (instance) {
            EventHub.postReport(runnable);
        }
    }

    /**
     * While mkto.reported is false, the first save inserts an init event with the device state
     * ahead of the given event and then sets the flag, so the init row is written only once while
     * that preference holds. This runs under this logger's lock.
     */
    public final void saveEventJson(final String eventJson) {
        synchronized (this) {
            boolean reported = SdkUtils.getBoolean(context, "mkto.reported", false);
            if (!reported) {
                JSONObject jsonInitObject;
                jsonInitObject = DeviceInfo.getDeviceState(context);
                instance.addUserEventToVessel(jsonInitObject);

                SdkUtils.putBoolean(context, "mkto.reported", true);
            }
            final EventDatabase database = EventDatabase.getInstance(context);
            database.saveEvent(eventJson);
        }
    }

    /**
     * Every event starts with event_type and a timestamp in whole seconds; for example, 12,345,678
     * ms becomes 12345.
     */
    public JSONObject createEventJson(final String eventType) throws JSONException {
        synchronized (this) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event_type", eventType);
            // Current time converted to seconds
            jsonObject.put("timestamp", System.currentTimeMillis() / 1000L);
            return jsonObject;
        }
    }

    /**
     * Wraps the device state in an init event and saves it directly to the database, bypassing
     * saveEventJson so the mkto.reported check is not entered again.
     */
    private void addUserEventToVessel(JSONObject jsonObject) {
        try {
            JSONObject initEvent = this.createEventJson("init");
            initEvent.put("device_state", jsonObject);
            final EventDatabase database = EventDatabase.getInstance(context);
            database.saveEvent(initEvent.toString());
        } catch (Exception e) {
            Log.e("MKTO", "Failed to create user JSON Object");
        }
    }

    /**
     * In secure mode the path carries ak, sign, ts and email as query parameters, with the
     * signature and email URL-encoded as UTF-8. ts falls back to 0 when no timestamp is stored. Otherwise
     * the bare path is returned.
     */
    public static String getReportPath(final EventLogger eventLogger)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (Marketo.isSecureModeEnabled()) {
            final String key = SdkUtils.getString(
                    eventLogger.context,
                    "mkto.accessKey");
            final String signature = SdkUtils.getString(
                    eventLogger.context,
                    "mkto.signature");
            final String verificationEmail = SdkUtils.getString(
                    eventLogger.context,
                    "mkto.email");
            final long expires = SdkUtils.getLong(eventLogger.context, "mkto.timestamp", 0L);

            sb.append(String.format("/report/events/?ak=%s&sign=%s&ts=%s&email=%s", key,
                    URLEncoder.encode(signature, "UTF-8"), expires,
                    URLEncoder.encode(verificationEmail, "UTF-8")));
        }else {
            sb.append("/report/events/");
        }
        return sb.toString();
    }
}
