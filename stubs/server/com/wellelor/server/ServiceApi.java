/*
 * Part of the stand-in for the app's own server (see StandInServer): logs, push installations,
 * marketing events and uploaded files.
 */
package com.wellelor.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The app's log entries, its push installation, the marketing SDK's event uploads, and the files
 * uploaded with other requests.
 */
final class ServiceApi {

    private ServiceApi() {
    }

    static void register() {
        StandInServer.route("/api/log/", ServiceApi::log);
        StandInServer.route("/api/installation/", ServiceApi::installation);
        StandInServer.route("/api/marketing/", ServiceApi::marketing);
        StandInServer.route("/media/", ServiceApi::media);
    }

    /** POST a log entry (any JSON object); it is kept with the time received and the sender. */
    static Reply log(Request request) throws JSONException {
        if (!"POST".equals(request.method)) {
            return Reply.fail(405, "Method not allowed.", "method_not_allowed");
        }
        JSONObject entry = new JSONObject(request.json().toString());
        entry.put("received", Store.now());
        entry.put("ip", request.remoteAddress);
        Store.Account account = request.account();
        if (account != null) entry.put("account_ssid", account.ssid);
        synchronized (Store.class) {
            Store.logs.add(entry);
        }
        return Reply.ok("Logged.", null);
    }

    /** POST the push installation {installation_id, channels, username, ...}; kept by id. */
    static Reply installation(Request request) throws JSONException {
        String id = request.json().optString("installation_id", "");
        if (id.isEmpty()) {
            return Reply.fail(400, "installation_id is required.", "installation_id_required");
        }
        synchronized (Store.class) {
            Store.installations.put(id, request.json());
        }
        return Reply.ok("Installation saved.", null);
    }

    /**
     * POST a batch of marketing events (any path below /api/marketing/, e.g. /api/marketing/events/);
     * the body is kept as sent. Answers {"success": true}.
     */
    static Reply marketing(Request request) throws JSONException {
        if (!"POST".equals(request.method)) {
            return Reply.fail(405, "Method not allowed.", "method_not_allowed");
        }
        synchronized (Store.class) {
            Store.marketingEvents.add(new String(request.body, StandardCharsets.UTF_8));
        }
        return Reply.json(200, new JSONObject().put("success", true));
    }

    /** GET a file uploaded with another request. */
    static Reply media(Request request) {
        Object[] file = Store.file(request.path);
        if (file == null) {
            return Reply.fail(404, "Not found.", "not_found");
        }
        return Reply.bytes((String) file[0], (byte[]) file[1]);
    }
}
