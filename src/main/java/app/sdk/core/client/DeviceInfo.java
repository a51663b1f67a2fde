/*
 * Sends the SDK's marketing requests to the app's own server as JSON over HttpURLConnection.
 * fetchConfig issues a GET, and postData turns newline-separated event lines into one posted
 * "events" array. Both go through request, which builds the URL from WelleLorApplication.BASE_URL,
 * SERVICE_PATH and the caller's path, then parses the whole answer as a JSON object. Each failure
 * (no server address, a status outside 2xx, an I/O error, or an answer that is not a JSON object)
 * comes back as MktoException. getDeviceState makes no network call and only gathers OS, device,
 * package, version, locale and time zone facts.
 */
package app.sdk.core.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.marketo.errors.MktoException;
import com.wellelor.WelleLorApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's client of the marketing service, which is served by the app's own server under
 * BASE_URL + "/api/marketing". The SDK names its paths as the service does: "/report/events/" is
 * answered at /api/marketing/events/, "/config/" at /api/marketing/config/.
 */
public final class DeviceInfo {

    /**
     * Every request URL is BASE_URL + this + the caller's path, so "/config/" becomes
     * BASE_URL/api/marketing/config/.
     */
    private static final String SERVICE_PATH = "/api/marketing";

    private DeviceInfo() {
    }

    /**
     * Reads the SDK configuration (a JSON object).
     */
    public static JSONObject fetchConfig(final String path, final Context context)
            throws MktoException {
        // A null body makes request skip the output stream and the Content-Type header, so this is
        // a plain GET.
        return request("GET", path, null);
    }

    /**
     * Uploads queued events. The queue joins events with newlines; each line becomes one element
     * of the posted "events" array. Returns the server's JSON answer, whose success is true once
     * the events are stored.
     */
    public static JSONObject postData(final String path, final String payload,
                                      final Context context) throws MktoException {
        // Example: "{\"a\":1}\n\n{\"b\":2}\n" gives a two-element array; empty lines, including
        // the one after a trailing newline, add nothing.
        final JSONArray events = new JSONArray();
        try {
            for (final String line : payload.split("\n")) {
                if (!line.isEmpty()) {
                    // Each non-empty line must be a whole JSON object. One bad line throws here,
                    // before request is called, so nothing of the batch is sent.
                    events.put(new JSONObject(line));
                }
            }
            // The posted body is {"events":[...]} with the parsed objects in queue order.
            return request("POST", path, new JSONObject().put("events", events).toString());
        } catch (JSONException e) {
            throw new MktoException("Invalid event payload", e);
        }
    }

    /**
     * The device and app facts sent once, with the first event ever saved.
     */
    public static JSONObject getDeviceState(final Context context) {
        // If a put throws, the object is still returned with the keys put before it.
        final JSONObject state = new JSONObject();
        try {
            state.put("os", "Android");
            state.put("os_version", Build.VERSION.RELEASE);
            state.put("manufacturer", Build.MANUFACTURER);
            state.put("model", Build.MODEL);
            state.put("package", context.getPackageName());
            try {
                state.put("app_version", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package record only leaves "app_version" out; locale and timezone are
                // still added.
                Log.e("MKTO", "App version not found");
            }
            state.put("locale", Locale.getDefault().toString());
            state.put("timezone", TimeZone.getDefault().getID());
        } catch (JSONException e) {
            Log.e("MKTO", "Failed to create device state JSON Object");
        }
        return state;
    }

    private static JSONObject request(final String method, final String path, final String body)
            throws MktoException {
        // Checked before the URL is built, so no connection is opened without a server address.
        if (WelleLorApplication.BASE_URL == null) {
            throw new MktoException("No server address yet");
        }
        HttpURLConnection connection = null;
        try {
            // Only a leading "/report" is dropped: "/report/events/" becomes "/events/", and any
            // other path is appended unchanged.
            final URL url = new URL(WelleLorApplication.BASE_URL + SERVICE_PATH
                    + path.replaceFirst("^/report/", "/"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // Connect and read each time out after 15 seconds; a timeout is an IOException and
            // becomes MktoException below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            // setDoOutput must come before getOutputStream. The stream is closed in finally, so it
            // is released even when the write fails.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                final OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            // getResponseCode sends the request and waits for the status line.
            final int status = connection.getResponseCode();
            // Any status outside 200–299, such as 404 or 500, throws before the body is read.
            if (status < 200 || status >= 300) {
                throw new MktoException(method + " " + url + " failed with HTTP " + status);
            }
            final InputStream in = connection.getInputStream();
            // The whole answer is buffered in 4096-byte chunks before parsing.
            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // An empty answer or a top-level JSON array fails here and is reported at the
            // JSONException catch.
            return new JSONObject(answer.toString("UTF-8"));
        } catch (IOException e) {
            // The message carries the caller's path, not the rewritten URL.
            throw new MktoException(method + " " + path + " failed: " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new MktoException("The server's answer is not a JSON object", e);
        } finally {
            // The null check covers failures before openConnection, such as a malformed URL.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
