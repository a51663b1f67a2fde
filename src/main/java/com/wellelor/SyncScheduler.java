package com.wellelor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <h1>Sync scheduler</h1>
 * Sends the changes queued while the server could not be reached ({@link NotSyncedObject}s in
 * the {@link SyncDatabaseHandler}) to the server, oldest first, once the server answers. Runs a
 * short while after app start and after {@link #reschedule(boolean)}, then periodically; after a
 * failed attempt the next one waits longer. Uploads belong to the automatic backup, so they also
 * wait while backup is switched off, and they need a login. A change the server refuses stays
 * queued and is sent again at the next sync.
 * <p>
 * A queued new object carries a temporary negative ssid, which the local record and any later
 * queued request (e.g. a checkup of a new spot) use. When the server creates the object and
 * answers its ssid, the temporary ssid is replaced by it in the local records and in the rest of
 * the queue.
 * </p>
 */
public class SyncScheduler {

    private static final String TAG = "SyncScheduler";
    /** Wait before a sync after start or after new work was queued. */
    private static final long DELAY = 30 * 1000L;
    /** Wait between syncs. */
    private static final long PERIOD = 15 * 60 * 1000L;
    /** Longest wait after repeated failures. */
    private static final long MAX_RETRY_DELAY = 60 * 60 * 1000L;

    private static Context context;
    private static Handler handler;
    private static long retryDelay = DELAY;
    private static final Object lock = new Object();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private static final Runnable tick = () -> worker.execute(SyncScheduler::scheduledSync);

    /**
     * Starts the schedule; the first sync runs shortly after.
     */
    public SyncScheduler(Context context) {
        SyncScheduler.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        handler = new Handler(Looper.getMainLooper());
        reschedule(false);
    }

    /**
     * Plans the next sync, replacing the one planned.
     * @param immediately true to sync at once (in the background), false to sync after a short
     *                    wait (e.g. after queueing a change, so that changes made together go
     *                    together)
     */
    public static void reschedule(boolean immediately) {
        if (handler == null) {
            return;
        }
        retryDelay = DELAY;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, immediately ? 0 : DELAY);
    }

    /**
     * Sends the queue now, in the calling thread (not the main thread).
     * @return whether the queue is empty afterwards
     */
    public static boolean syncNow() {
        if (context == null) {
            return false;
        }
        synchronized (lock) {
            try {
                return sync();
            } catch (RuntimeException e) {
                ParseUtils.log(context, e, SyncScheduler.class, "sync failed: " + e.getMessage(), -1, "",
                        ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
                return false;
            }
        }
    }

    private static void scheduledSync() {
        boolean done = syncNow();
        long next;
        if (done) {
            retryDelay = DELAY;
            next = PERIOD;
        } else {
            retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY);
            next = retryDelay;
        }
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, next);
    }

    /**
     * @return whether nothing is left to send
     */
    private static boolean sync() {
        SyncDatabaseHandler db = SyncDatabaseHandler.getInstance(context);
        List<NotSyncedObject> queue = db.getNotSyncedListFromDB();
        if (queue == null || queue.isEmpty()) {
            return true;
        }
        if (!HttpRequest.shouldConnect(context, true) || !HttpRequest.isLoggedIn()) {
            return false;
        }
        boolean allSent = true;
        for (int i = 0; i < queue.size(); i++) {
            NotSyncedObject object = queue.get(i);
            String reply = HttpRequest.post(context, object.getUrl(), object.getJson(), object.getPath(), true);
            if (reply == null) {
                return false; // server not reached: the rest waits
            }
            JSONObject response;
            try {
                response = new JSONObject(reply).getJSONObject(context.getString(R.string.response));
            } catch (JSONException e) {
                ParseUtils.log(context, e, SyncScheduler.class, "unreadable sync reply", object.getSsid(), "",
                        ParseUtils.ActionType.update, object.getType(), object.getJson(), object.getUrl());
                return false;
            }
            if (context.getString(R.string.success).equals(response.optString(context.getString(R.string.result)))) {
                int serverSsid = response.optInt(context.getString(R.string.ssid), 0);
                int temporarySsid = object.getSsid();
                if (temporarySsid < -1 && serverSsid > 0) {
                    db.replaceSsid(object.getType(), temporarySsid, serverSsid);
                    for (int j = i + 1; j < queue.size(); j++) {
                        NotSyncedObject later = queue.get(j);
                        String json = replaceSsid(later.getJson(), temporarySsid, serverSsid);
                        if (later.getSsid() == temporarySsid) {
                            later.setSsid(serverSsid); // as replaceSsid did in the table
                        }
                        if (json != null && !json.equals(later.getJson())) {
                            later.setJson(json);
                            db.updateObject(later);
                        }
                    }
                }
                db.deleteObject(object);
                ParseUtils.log(context, "synced", object.getJson(), object.getUrl(), ParseUtils.ActionType.update,
                        object.getType(), ParseUtils.Level.information, "success", false);
            } else if ("not_authenticated".equals(response.optString(context.getString(R.string.error_code)))) {
                return false; // login expired: kept until the next login
            } else {
                // refused: it stays queued (nothing is lost) and is tried again next time
                allSent = false;
                ParseUtils.log(context, "sync refused: " + response.optString(context.getString(R.string.message)),
                        ParseUtils.ActionType.update, object.getType(), object.getSsid(), "", "failure",
                        ParseUtils.Level.warning, object.getJson());
            }
        }
        return allSent;
    }

    /**
     * @return the JSON with every number equal to the temporary ssid replaced by the server's
     */
    static String replaceSsid(String json, int temporarySsid, int serverSsid) {
        if (json == null || !json.contains(String.valueOf(temporarySsid))) {
            return json;
        }
        try {
            Object value = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
            return replace(value, temporarySsid, serverSsid).toString();
        } catch (JSONException e) {
            Log.w(TAG, "queued JSON unreadable: " + e.getMessage());
            return json;
        }
    }

    private static Object replace(Object value, int temporarySsid, int serverSsid) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                object.put(key, replace(object.get(key), temporarySsid, serverSsid));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, replace(array.get(i), temporarySsid, serverSsid));
            }
        } else if (value instanceof Number && ((Number) value).longValue() == temporarySsid
                && ((Number) value).doubleValue() == temporarySsid) {
            return serverSsid;
        } else if (value instanceof String && value.equals(String.valueOf(temporarySsid))) {
            return String.valueOf(serverSsid);
        }
        return value;
    }
}
