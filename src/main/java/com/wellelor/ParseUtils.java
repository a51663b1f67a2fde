/*
 * Writes each log entry to the device log and, when a context is given, builds it into a JSON
 * object that a single background thread posts to the server's log path. A push installation JSON
 * object is kept in shared preferences and created with a random id on its first read. The channel
 * and user updates change it under the class lock, and saveInstallation queues the object read at
 * call time for posting on the same thread. Every log overload funnels into write, and send is the
 * only place that talks to the server.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <h1>Logging and push installation</h1>
 * Every log entry goes to the device log and, in the background, to the server's log endpoint
 * ({@link #PATH_LOG}); when the server cannot be reached the entry stays in the device log only.
 * <p>
 * The push service installation (the device's id, its channels and its user) is kept in the
 * shared preferences and sent to the server's installation endpoint ({@link #PATH_INSTALLATION})
 * when it is saved. Nothing here throws.
 * </p>
 */
public class ParseUtils {

    /** Path of the server's log endpoint, after BASE_URL. */
    static final String PATH_LOG = "/api/log/";
    /** Path of the server's push installation endpoint, after BASE_URL. */
    static final String PATH_INSTALLATION = "/api/installation/";

    /**
     * Used as the device log tag when no source class is given, and for this class's own warnings.
     */
    private static final String TAG = "WelleLor";
    /**
     * Shared-preferences key under which the installation JSON is stored as one string.
     */
    private static final String KEY_INSTALLATION = "parse_installation";

    /** What the logged code was doing. */
    public enum ActionType {none, create, read, update, delete, login, connect, authentication}

    /** Severity of a log entry. */
    public enum Level {information, warning, error}

    /** One background thread sends log entries and the installation, in order. */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        // One worker means log entries and installation posts reach the server in the order they
        // were queued.
        Thread thread = new Thread(runnable, "ParseUtils sender");
        // A daemon thread does not keep the process alive, so entries still queued at exit may
        // never be sent.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Initialises the push installation: the installation id is created once and kept.
     */
    public static class ParseInitializeTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;

        public ParseInitializeTask(Context context) {
            // Keeps the application context, or the given one when it has none, so the background
            // task does not hold on to an Activity.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // True once an installation with an id is loaded or created; a stored installation
            // that lacks the id is returned as is, giving false.
            return getInstallation(context).has("installation_id");
        }
    }

    /**
     * Subscribes the installation to the broadcast channel and to the channel of the app's role
     * ("patient" or "doctor").
     */
    public static void subscribe(Context context) {
        try {
            // This is the same lock that the static synchronized getInstallation and
            // putInstallation take, so the read, change and store happen as one step.
            synchronized (ParseUtils.class) {
                JSONObject installation = getInstallation(context);
                JSONArray channels = new JSONArray();
                // The empty-named channel is the broadcast channel named in the method comment.
                channels.put("");
                // With the role PATIENT this gives the channel "patient"; a null role would give
                // "null".
                channels.put(String.valueOf(LoginActivity.getRole()).toLowerCase(Locale.US));
                installation.put("channels", channels);
                putInstallation(context, installation);
            }
        } catch (JSONException | RuntimeException e) {
            Log.w(TAG, "push subscription not saved: " + e.getMessage());
        }
    }

    /**
     * Sends the installation to the server in the background.
     */
    public static void saveInstallation(Context context) {
        // The installation is read here, on the calling thread, so later changes are not in this
        // post.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final JSONObject installation = getInstallation(appContext);
        sender.execute(() -> send(appContext, PATH_INSTALLATION, installation));
    }

    /**
     * Ties the installation to the logged-in user and saves it.
     */
    public static void saveInstallationUser(Activity activity) {
        try {
            synchronized (ParseUtils.class) {
                JSONObject installation = getInstallation(activity);
                installation.put("username", activity.getSharedPreferences(activity.getString(R.string.shared_preferences),
                        Context.MODE_PRIVATE).getString(activity.getString(R.string.username), null));
                installation.put("user_id", PageChangeClickListener.Current.getUserId(activity));
                putInstallation(activity, installation);
            }
        } catch (JSONException | RuntimeException e) {
            Log.w(TAG, "push installation user not saved: " + e.getMessage());
        }
        // Called outside the try, so the stored installation is sent even when adding the user to
        // it failed.
        saveInstallation(activity);
    }

    // ------------------------------------------------------------------ log shapes

    public static void log(Context context, String message) {
        // Defaults used by the shorter overloads: ssid -1, uuid "", result "", no username, json,
        // url or throwable, and json included.
        write(context, Level.information, message, ActionType.none, SyncEntity.Type.OTHER, -1, "", null, null, null, "", null, null, true);
    }

    public static void log(Context context, String message, ActionType action, SyncEntity.Type type, Level level, String result) {
        write(context, level, message, action, type, -1, "", null, null, null, result, null, null, true);
    }

    public static void log(Context context, String message, ActionType action, SyncEntity.Type type, int ssid, String uuid) {
        write(context, Level.information, message, action, type, ssid, uuid, null, null, null, "", null, null, true);
    }

    public static void log(Context context, String message, String username, ActionType action, SyncEntity.Type type, Level level) {
        write(context, level, message, action, type, -1, "", username, null, null, "", null, null, true);
    }

    public static void log(Context context, String message, ActionType action, SyncEntity.Type type, int ssid, String uuid,
                           String result, Level level) {
        write(context, level, message, action, type, ssid, uuid, null, null, null, result, null, null, true);
    }

    public static void log(Context context, String message, ActionType action, SyncEntity.Type type, int ssid, String uuid,
                           String result, Level level, String json) {
        write(context, level, message, action, type, ssid, uuid, null, json, null, result, null, null, true);
    }

    /**
     * @param includeJson whether the JSON goes with the entry; otherwise only its size is noted
     */
    public static void log(Context context, String message, String json, String url, ActionType action, SyncEntity.Type type,
                           Level level, String result, boolean includeJson) {
        // With includeJson false and a 120-character json, the entry carries json_length 120
        // instead of the text.
        write(context, level, message, action, type, -1, "", null, json, url, result, null, null, includeJson);
    }

    public static void log(Context context, Throwable throwable, Class<?> source, String message, int ssid, String uuid,
                           ActionType action, SyncEntity.Type type) {
        // Throwable overloads log at error level with result "failure", except the last one, which
        // takes both from its caller.
        write(context, Level.error, message, action, type, ssid, uuid, null, null, null, "failure", throwable, source, true);
    }

    public static void log(Context context, Throwable throwable, Class<?> source, String message, String username,
                           ActionType action, String json, String url) {
        write(context, Level.error, message, action, SyncEntity.Type.OTHER, -1, "", username, json, url, "failure", throwable, source, true);
    }

    public static void log(Context context, Throwable throwable, Class<?> source, String message, int ssid, String uuid,
                           ActionType action, SyncEntity.Type type, String json, String url) {
        write(context, Level.error, message, action, type, ssid, uuid, null, json, url, "failure", throwable, source, true);
    }

    public static void log(Context context, Throwable throwable, Class<?> source, String message, int ssid, String uuid,
                           ActionType action, SyncEntity.Type type, String json, String url, String result, Level level) {
        write(context, level, message, action, type, ssid, uuid, null, json, url, result, throwable, source, true);
    }

    // ------------------------------------------------------------------ internals

    private static void write(Context context, Level level, String message, ActionType action, SyncEntity.Type type,
                              int ssid, String uuid, String username, String json, String url, String result,
                              Throwable throwable, Class<?> source, boolean includeJson) {
        // A null level is logged as information, both in the device log and in the entry.
        if (level == null) level = Level.information;
        // The device log line is tagged with the source class's simple name when one is given.
        String tag = source != null ? source.getSimpleName() : TAG;
        // Message "sync" with url "/p" gives "sync [/p]"; a null message gives "null".
        String text = String.valueOf(message) + (url != null && !url.isEmpty() ? " [" + url + "]" : "");
        switch (level) {
            case error:
                Log.e(tag, text, throwable);
                break;
            case warning:
                Log.w(tag, text, throwable);
                break;
            default:
                Log.i(tag, text, throwable);
        }
        // Without a context, the entry goes only to the device log.
        if (context == null) {
            return;
        }
        try {
            final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            JSONObject entry = new JSONObject();
            // The time comes from now(), not from the server, so it is the device's clock.
            entry.put("date", now());
            entry.put("level", level.name());
            entry.put("message", message);
            entry.put("action", action != null ? action.name() : ActionType.none.name());
            entry.put("type", type != null ? type.name() : SyncEntity.Type.OTHER.name());
            entry.put("ssid", ssid);
            entry.put("uuid", uuid);
            // Without an explicit username, the one stored in shared preferences is used;
            // org.json's put with a null value leaves the key out.
            entry.put("username", username != null ? username
                    : appContext.getSharedPreferences(appContext.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                    .getString(appContext.getString(R.string.username), null));
            if (json != null) {
                if (includeJson) {
                    entry.put("json", json);
                } else {
                    entry.put("json_length", json.length());
                }
            }
            // Null url or result values leave those keys out of the entry, by the same org.json
            // rule.
            entry.put("url", url);
            entry.put("result", result);
            if (source != null) {
                entry.put("class", source.getName());
            }
            if (throwable != null) {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                entry.put("exception", throwable.toString());
                entry.put("stack_trace", trace.toString());
            }
            entry.put("platform", "android");
            entry.put("app", appContext.getPackageName());
            entry.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            entry.put("os_version", Build.VERSION.RELEASE);
            // The entry is queued rather than posted here, so callers on the main thread never
            // wait on the network.
            sender.execute(() -> send(appContext, PATH_LOG, entry));
        } catch (JSONException | RuntimeException e) {
            // A failure while building the entry loses only the server copy; the device log line
            // above is already written.
            Log.w(TAG, "log entry not sent: " + e.getMessage());
        }
    }

    /** Posts to the server; a failure only goes to the device log. */
    private static void send(Context context, String path, JSONObject body) {
        // With no base URL set, nothing is posted and nothing is logged.
        String base = WelleLorApplication.BASE_URL;
        if (base == null) {
            return;
        }
        try {
            // A null reply from the post is treated as the server not being reached.
            if (HttpRequest.post(context, base + path, body.toString(), null, true) == null) {
                Log.d(TAG, "server not reached, " + path + " not sent");
            }
        } catch (RuntimeException e) {
            Log.w(TAG, path + " not sent: " + e.getMessage());
        }
    }

    private static String now() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and write runs
        // on any thread. It gives UTC time with milliseconds and a literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static SharedPreferences installationPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
    }

    /** The stored installation; created with a new id the first time. */
    private static synchronized JSONObject getInstallation(Context context) {
        JSONObject installation = null;
        try {
            String stored = installationPrefs(context).getString(KEY_INSTALLATION, null);
            if (stored != null) {
                installation = new JSONObject(stored);
            }
        } catch (JSONException e) {
            // An unreadable stored value is replaced below by a new installation with a new id.
            Log.w(TAG, "stored installation unreadable, making a new one");
        }
        if (installation == null) {
            installation = new JSONObject();
            try {
                installation.put("installation_id", UUID.randomUUID().toString());
                installation.put("device_type", "android");
                installation.put("app_identifier", context.getPackageName());
                installation.put("channels", new JSONArray());
            } catch (JSONException ignored) {
            }
            // Stored at once, so the random id is kept for later reads instead of being made
            // again.
            putInstallation(context, installation);
        }
        return installation;
    }

    private static synchronized void putInstallation(Context context, JSONObject installation) {
        // The preferences write is asynchronous, but the in-memory preferences return the new
        // value to the next read straight away.
        installationPrefs(context).edit().putString(KEY_INSTALLATION, installation.toString()).apply();
    }
}
