/*
 * Part of the stand-in for the app's own server (see StandInServer): the marketing service that the
 * app's marketing SDK (app.sdk, behind the com.marketo stand-in) reads its configuration from.
 * Event uploads (/api/marketing/events/) are kept by ServiceApi.
 */
package com.wellelor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Marketing accounts (account id and secret key) and the in-app messages of their campaigns.
 */
public final class MarketingApi {

    /** A signed request is accepted for this long after its timestamp (seconds). */
    private static final long SIGNATURE_SECONDS = 15 * 60;

    private static final Map<String, String> keys = new LinkedHashMap<>();
    private static final List<JSONObject> inApp = new ArrayList<>();

    private MarketingApi() {
    }

    static void register() {
        StandInServer.route("/api/marketing/config/", MarketingApi::config);
    }

    public static synchronized void addAccount(String accountId, String secretKey) {
        keys.put(accountId, secretKey);
    }

    /** Adds an in-app message of a campaign, in the form the SDK reads (see InAppMessage). */
    public static synchronized void addInAppMessage(JSONObject message) {
        inApp.add(message);
    }

    public static synchronized void reset() {
        keys.clear();
        inApp.clear();
    }

    /** Every event of the uploaded batches, oldest first. */
    public static List<JSONObject> events() throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        synchronized (Store.class) {
            for (String batch : Store.marketingEvents) {
                JSONArray array = new JSONObject(batch).getJSONArray("events");
                for (int i = 0; i < array.length(); i++) {
                    events.add(array.getJSONObject(i));
                }
            }
        }
        return events;
    }

    /**
     * GET the configuration of an account: ?ak=account id&ts=seconds&sign=hex HMAC-SHA1 of
     * ak + ts with the account's secret key. Answers {"secureMode": false, "inApp": [...]}.
     */
    static synchronized Reply config(Request request) throws Exception {
        String accountId = request.query.get("ak");
        String secret = accountId == null ? null : keys.get(accountId);
        if (secret == null) {
            return Reply.fail(404, "Unknown account.", "unknown_account");
        }
        long timestamp;
        try {
            timestamp = Long.parseLong(request.query.get("ts"));
        } catch (NumberFormatException e) {
            return Reply.fail(400, "ts is required.", "timestamp_required");
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder sign = new StringBuilder();
        for (byte b : mac.doFinal((accountId + timestamp).getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02x", b));
        }
        if (!sign.toString().equals(request.query.get("sign"))
                || Math.abs(System.currentTimeMillis() / 1000 - timestamp) > SIGNATURE_SECONDS) {
            return Reply.fail(403, "Invalid signature.", "invalid_signature");
        }
        return Reply.json(200, new JSONObject().put("secureMode", false).put("inApp", new JSONArray(inApp)));
    }
}
