package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * <h1>HTTP requests to the app's server</h1>
 * Every request goes to a full URL (normally {@link WelleLorApplication#BASE_URL} plus one of the
 * R.string.url_* paths) and carries JSON. The server keeps the login in a session cookie
 * ({@link #SESSION_COOKIE}); that cookie is held by a {@link CookieManager} installed as the
 * default cookie handler, so connections opened elsewhere in the app send it too, and it is kept in
 * the shared preferences (key_sessionid, key_sessionid_expiry) so a login survives a restart.
 * <p>
 * Requests return the server's reply whatever the HTTP status is, because the server puts its
 * result and message in the body ({"response": {"result", "message"}, "object"}). A null return
 * means the server was not asked or could not be reached: callers then queue the work for the sync
 * or show the connection error.
 * </p>
 * <p>
 * Automatic backup (key_preference_backup, on by default): when the user switches it off, the
 * plain request methods do not go to the server (they return null, so the work is queued); the
 * forms with {@code force} set, used for requests the user is waiting for (login, registration,
 * searches), go out anyway.
 * </p>
 */
public class HttpRequest {

    /** Name of the server's session cookie. */
    public static final String SESSION_COOKIE = "sessionid";
    /** Path of the server's logout endpoint, after BASE_URL. */
    static final String PATH_LOGOUT = "/api/logout/";

    private static final String TAG = "HttpRequest";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;
    private static final long HOUR = 60L * 60L * 1000L;

    private static CookieManager cookieManager;
    /** Session last handed to the WebView cookie store. */
    private static String webSession;
    private static Context appContext;

    /**
     * Runs a task that may talk to the server. The task itself handles a missing connection
     * (requests then return null), so it runs in any case.
     * @param context calling activity or service
     * @param task task to execute, on the serial executor
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void connectServer(Context context, AsyncTask task) {
        init(context);
        // No parameters: a raw call would pass an Object[], which a typed doInBackground can't take
        task.execute((Object[]) null);
    }

    /**
     * @param executor executor to run the task on, e.g. AsyncTask.THREAD_POOL_EXECUTOR so that it
     *                 does not wait behind other tasks
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void connectServer(Context context, AsyncTask task, Executor executor) {
        init(context);
        task.executeOnExecutor(executor, (Object[]) null);
    }

    /**
     * @param parallel true runs the task on the thread pool instead of the serial executor
     */
    @SuppressWarnings("rawtypes")
    public static void connectServer(Context context, AsyncTask task, boolean parallel) {
        if (parallel) {
            connectServer(context, task, AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            connectServer(context, task);
        }
    }

    /**
     * @return whether the device has a network connection
     */
    public static boolean shouldConnect(Context context) {
        return shouldConnect(context, false);
    }

    /**
     * @param backup true for transfers that belong to the automatic backup (sync uploads, full
     *               size image downloads); these also need the backup preference switched on
     * @return whether the device has a network connection (and, for backup, backup is on)
     */
    public static boolean shouldConnect(Context context, boolean backup) {
        init(context);
        if (backup && !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_preference_backup), true)) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * GET a JSON reply.
     * @return the parsed reply, or null without connection or when the reply is not JSON
     */
    public static JSONObject get(Context context, String url) {
        return get(context, url, false);
    }

    /**
     * @param force go to the server even when automatic backup is off
     */
    public static JSONObject get(Context context, String url, boolean force) {
        if (!canRequest(context, force)) {
            return null;
        }
        return toJson(send(context, "GET", url, null, null, null));
    }

    /**
     * POST a JSON body, as multipart/form-data when a file goes with it ("json" part plus a
     * "file" part).
     * @param path file to upload with the JSON, or null
     * @return the server's reply, or null when the server could not be reached (queue it then)
     */
    public static String post(Context context, String url, String json, String path) {
        return post(context, url, json, path, null, false);
    }

    /**
     * @param force go to the server even when automatic backup is off
     */
    public static String post(Context context, String url, String json, String path, boolean force) {
        return post(context, url, json, path, null, force);
    }

    /**
     * @param cardPaths card photos, [card][side]: card 0 insurance, 1 secondary; side 0 front,
     *                  1 back; null entries are not sent. They go as the parts
     *                  insurance_card_front, insurance_card_back, secondary_card_front and
     *                  secondary_card_back.
     */
    public static String post(Context context, String url, String json, String path, String[][] cardPaths) {
        return post(context, url, json, path, cardPaths, false);
    }

    public static String post(Context context, String url, String json, String path, String[][] cardPaths, boolean force) {
        if (!canRequest(context, force)) {
            return null;
        }
        return send(context, "POST", url, json, path, cardPaths);
    }

    /**
     * Logs in: POSTs the credentials (or GETs the url when json is null, e.g. a social login URL
     * carrying its token). The previous session is dropped first. On success the new session
     * cookie and the username are kept in the shared preferences.
     * @return the server's reply, or null when the server could not be reached
     */
    public static JSONObject login(Context context, String url, String json) {
        init(context);
        if (!shouldConnect(context)) {
            return null;
        }
        clearSession(context);
        JSONObject result = toJson(send(context, json == null ? "GET" : "POST", url, json, null, null));
        if (result != null && isSuccess(context, result)) {
            String username = null;
            try {
                if (json != null) {
                    username = new JSONObject(json).optString(context.getString(R.string.username), null);
                }
            } catch (JSONException ignored) {
            }
            JSONObject object = result.optJSONObject(context.getString(R.string.object));
            if (username == null && object != null) {
                username = object.optString(context.getString(R.string.username), null);
            }
            SharedPreferences.Editor editor = prefs(context).edit();
            if (username != null) {
                editor.putString(context.getString(R.string.username), username);
            }
            editor.apply();
            saveSession(context, url);
        }
        return result;
    }

    /**
     * Ends the session: the cookie is dropped at once, the server is told in the background, and
     * an activity other than the login screen is replaced by the login screen.
     */
    public static void logout(Context context) {
        logout(context, null);
    }

    /**
     * @param message shown on the login screen, or null
     */
    public static void logout(Context context, String message) {
        init(context);
        String sessionId = prefs(context).getString(context.getString(R.string.key_sessionid), null);
        final String url = WelleLorApplication.BASE_URL == null ? null : WelleLorApplication.BASE_URL + PATH_LOGOUT;
        clearSession(context);
        if (sessionId != null && url != null) {
            final String cookie = SESSION_COOKIE + "=" + sessionId;
            new Thread(() -> {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Cookie", cookie);
                    connection.setDoOutput(true);
                    connection.getOutputStream().close();
                    connection.getResponseCode();
                } catch (IOException e) {
                    Log.w(TAG, "logout not sent: " + e.getMessage());
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }).start();
        }

        if (context instanceof Activity && !(context instanceof LoginActivity)) {
            Activity activity = (Activity) context;
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (message != null) {
                intent.putExtra(activity.getString(R.string.intent_login_mesage), message);
            }
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * @return whether a session cookie from a login is held and has not expired
     */
    public static boolean isLoggedIn() {
        if (appContext == null) {
            return false;
        }
        SharedPreferences prefs = prefs(appContext);
        return prefs.getString(appContext.getString(R.string.key_sessionid), null) != null
                && prefs.getLong(appContext.getString(R.string.key_sessionid_expiry), -1) > System.currentTimeMillis();
    }

    /**
     * Installs (once) the cookie manager holding the session as the default cookie handler, so
     * connections opened by the caller send the session, and hands the session to the WebView
     * cookie store for pages shown in the app.
     */
    public static synchronized CookieManager getCookieManager(Context context) {
        init(context);
        if (cookieManager == null) {
            cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        }
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        SharedPreferences prefs = prefs(context);
        String sessionId = prefs.getString(context.getString(R.string.key_sessionid), null);
        long expiry = prefs.getLong(context.getString(R.string.key_sessionid_expiry), -1);
        URI base = baseUri();
        if (sessionId != null && expiry > System.currentTimeMillis() && base != null) {
            HttpCookie stored = findSession(base);
            if (stored == null || !sessionId.equals(stored.getValue())) {
                HttpCookie cookie = new HttpCookie(SESSION_COOKIE, sessionId);
                cookie.setPath("/");
                cookie.setVersion(0);
                cookieManager.getCookieStore().add(base, cookie);
            }
            if (!sessionId.equals(webSession)) {
                try {
                    android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();
                    webCookies.setAcceptCookie(true);
                    webCookies.setCookie(WelleLorApplication.BASE_URL, SESSION_COOKIE + "=" + sessionId + "; path=/");
                    webSession = sessionId;
                } catch (RuntimeException e) {
                    // no WebView on this device: only the app's own connections carry the session
                    Log.w(TAG, "no WebView cookie store: " + e.getMessage());
                }
            }
        }
        return cookieManager;
    }

    /**
     * Follows the redirects of a URL.
     * @return the URL finally answered, or null when it cannot be reached
     */
    public static String getRedirectionUrl(Context context, String url) {
        init(context);
        getCookieManager(context);
        String current = url;
        HttpURLConnection connection = null;
        try {
            for (int i = 0; i < 10; i++) {
                connection = (HttpURLConnection) new URL(encode(current)).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod("HEAD");
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (status < 300 || status >= 400 || location == null) {
                    return current;
                }
                current = new URL(new URL(current), location).toString();
            }
            return current;
        } catch (IOException e) {
            Log.w(TAG, "redirect of " + url + " not resolved: " + e.getMessage());
            if (connection != null) connection.disconnect();
            return null;
        }
    }

    /**
     * Downloads an image. It is decoded at the largest power-of-two reduction that keeps it at
     * least the given width.
     * @return the image, or null when it cannot be downloaded or decoded
     */
    public static Bitmap getImage(Context context, String url, float width) {
        init(context);
        getCookieManager(context);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(encode(url)).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "image " + url + ": HTTP " + connection.getResponseCode());
                return null;
            }
            byte[] bytes = readAll(connection.getInputStream());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sample = 1;
            while (width > 0 && options.outWidth / (sample * 2) >= width) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException | OutOfMemoryError e) {
            Log.w(TAG, "image " + url + " not downloaded: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Shows or hides a progress indicator: a SwipeRefreshLayout refreshes, any other view is
     * shown or hidden. Safe to call from any thread.
     */
    public static void showProgress(View view, boolean show) {
        showProgress(view, show, null);
    }

    /**
     * @param text shown in the progress_text view next to the indicator, when there is one
     */
    public static void showProgress(final View view, final boolean show, final String text) {
        if (view == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            view.post(() -> showProgress(view, show, text));
            return;
        }
        if (view instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) view).setRefreshing(show);
        } else {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (text != null && view.getParent() instanceof ViewGroup) {
            View label = ((ViewGroup) view.getParent()).findViewById(R.id.progress_text);
            if (label instanceof TextView) {
                ((TextView) label).setText(text);
                label.setVisibility(show && !text.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    // ---------------------------------------------------------------------------------------

    private static void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
    }

    private static boolean canRequest(Context context, boolean force) {
        return shouldConnect(context, !force);
    }

    private static boolean isSuccess(Context context, JSONObject result) {
        JSONObject response = result.optJSONObject(context.getString(R.string.response));
        return response != null && context.getString(R.string.success)
                .equals(response.optString(context.getString(R.string.result)));
    }

    private static JSONObject toJson(String body) {
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            Log.w(TAG, "reply is not a JSON object: " + e.getMessage());
            return null;
        }
    }

    private static URI baseUri() {
        try {
            return WelleLorApplication.BASE_URL == null ? null : new URI(WelleLorApplication.BASE_URL);
        } catch (Exception e) {
            return null;
        }
    }

    private static HttpCookie findSession(URI uri) {
        if (cookieManager == null) {
            return null;
        }
        for (HttpCookie cookie : cookieManager.getCookieStore().get(uri)) {
            if (SESSION_COOKIE.equals(cookie.getName()) && !cookie.hasExpired()) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Keeps a session cookie the server set on a reply from url. The session is remembered for
     * the time the login security preference allows (one day, otherwise 48 hours).
     */
    private static void saveSession(Context context, String url) {
        HttpCookie cookie;
        try {
            cookie = findSession(new URI(encode(url)));
        } catch (Exception e) {
            return;
        }
        if (cookie == null) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        if (cookie.getValue().equals(prefs.getString(context.getString(R.string.key_sessionid), null))) {
            return;
        }
        int security;
        try {
            security = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.key_preference_security), context.getString(R.string.default_value)));
        } catch (NumberFormatException e) {
            security = LoginActivity.PREFERENCE_LOGIN_48_HOURS;
        }
        long duration = (security == LoginActivity.PREFERENCE_LOGIN_1_DAY ? 24 : 48) * HOUR;
        prefs.edit()
                .putString(context.getString(R.string.key_sessionid), cookie.getValue())
                .putLong(context.getString(R.string.key_sessionid_expiry), System.currentTimeMillis() + duration)
                .apply();
    }

    private static synchronized void clearSession(Context context) {
        if (cookieManager != null) {
            cookieManager.getCookieStore().removeAll();
        }
        prefs(context).edit()
                .remove(context.getString(R.string.key_sessionid))
                .remove(context.getString(R.string.key_sessionid_expiry))
                .apply();
        webSession = null;
        try {
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
        } catch (RuntimeException e) {
            Log.w(TAG, "no WebView cookie store: " + e.getMessage());
        }
    }

    /**
     * Sends one request with the session cookie.
     * @return the reply body (also for error statuses), or null when the server was not reached
     */
    private static String send(Context context, String method, String url, String json, String path, String[][] cardPaths) {
        getCookieManager(context);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(encode(url)).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                if (path == null && !hasCards(cardPaths)) {
                    byte[] body = (json == null ? "" : json).getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                } else {
                    writeMultipart(connection, json, path, cardPaths);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            saveSession(context, url);
            if (status >= 400) {
                Log.w(TAG, method + " " + url + ": HTTP " + status);
            }
            return body;
        } catch (IOException e) {
            Log.w(TAG, method + " " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Spaces in a URL (e.g. search text added as a query) are sent encoded, as the Android HTTP
     * stack does, and so are the quotes and braces of JSON put into a query (e.g. ssids=[{...}]).
     */
    private static String encode(String url) {
        return url.replace(" ", "%20").replace("\"", "%22").replace("{", "%7B").replace("}", "%7D");
    }

    private static boolean hasCards(String[][] cardPaths) {
        if (cardPaths != null) {
            for (String[] card : cardPaths) {
                if (card != null) {
                    for (String side : card) {
                        if (side != null) return true;
                    }
                }
            }
        }
        return false;
    }

    private static void writeMultipart(HttpURLConnection connection, String json, String path, String[][] cardPaths) throws IOException {
        String boundary = "----WelleLor" + UUID.randomUUID().toString().replace("-", "");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            if (json != null) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"json\"\r\n"
                        + "Content-Type: application/json; charset=utf-8\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(json.getBytes(StandardCharsets.UTF_8));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            if (path != null) {
                writeFilePart(out, boundary, "file", path);
            }
            String[][] names = {{"insurance_card_front", "insurance_card_back"}, {"secondary_card_front", "secondary_card_back"}};
            if (cardPaths != null) {
                for (int card = 0; card < Math.min(cardPaths.length, 2); card++) {
                    for (int side = 0; cardPaths[card] != null && side < Math.min(cardPaths[card].length, 2); side++) {
                        if (cardPaths[card][side] != null) {
                            writeFilePart(out, boundary, names[card][side], cardPaths[card][side]);
                        }
                    }
                }
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void writeFilePart(OutputStream out, String boundary, String name, String path) throws IOException {
        File file = new File(path);
        String lower = file.getName().toLowerCase();
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
