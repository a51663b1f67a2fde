/*
 * Stand-in for the push service (Parse push, delivered through Firebase Cloud Messaging), which
 * can't be had here. It delivers a push message to this device as the service's client library
 * does: the broadcast com.parse.push.intent.RECEIVE, sent to the app's own package, with the
 * push's data (a JSON object) in the extra com.parse.Data. What the app does with it is its own
 * code (com.wellelor.PushReceiver).
 */
package com.parse;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Delivery of a push message to the app on this device.
 */
public final class ParsePush {

    /** Action of the broadcast that carries a received push. */
    public static final String ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE";
    /** Extra of that broadcast holding the push's data as JSON text. */
    public static final String KEY_PUSH_DATA = "com.parse.Data";

    private ParsePush() {
    }

    /**
     * Delivers a push to the app, e.g. {"alert": "...", "push_data": {...}}.
     */
    public static void deliver(Context context, JSONObject data) {
        Intent intent = new Intent(ACTION_PUSH_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(KEY_PUSH_DATA, data.toString());
        context.sendBroadcast(intent);
    }
}
