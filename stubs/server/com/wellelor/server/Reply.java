/*
 * Part of the stand-in for the app's own server (see StandInServer): one reply.
 */
package com.wellelor.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reply. The app's replies are {"response": {"result": "success"|"failure", "message",
 * ["error_code"], ...}, "object": ...}; the server's message is what the app shows on failure.
 */
public final class Reply {

    /** Thrown by a handler to answer at once. */
    public static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Reply reply;

        public Failure(Reply reply) {
            super("HTTP " + reply.status);
            this.reply = reply;
        }
    }

    int status;
    String contentType;
    byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();
    private JSONObject json;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A success reply with a message and an object (a JSONObject, JSONArray or null). */
    public static Reply ok(String message, Object object) {
        return envelope(200, "success", message, null, object);
    }

    /** A failure reply with the server's message and an error code (or null). */
    public static Reply fail(int status, String message, String errorCode) {
        return envelope(status, "failure", message, errorCode, null);
    }

    public static Reply json(int status, JSONObject json) {
        Reply reply = new Reply(status, "application/json; charset=utf-8", null);
        reply.json = json;
        reply.body = json.toString().getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    public static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] data) {
        return new Reply(200, contentType, data);
    }

    /** Adds a key to the "response" part, e.g. the ssid of a new record. */
    public Reply with(String key, Object value) {
        try {
            json.getJSONObject("response").put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        body = json.toString().getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    private static Reply envelope(int status, String result, String message, String errorCode, Object object) {
        try {
            JSONObject response = new JSONObject();
            response.put("result", result);
            response.put("message", message);
            if (errorCode != null) response.put("error_code", errorCode);
            JSONObject json = new JSONObject();
            json.put("response", response);
            json.put("object", object == null ? JSONObject.NULL : object);
            return json(status, json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
