/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo.inapp.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message's close button, from {"style": b_2 name, "tint", "actionUrl", "gravity":
 * start/end}.
 */
public class InAppCloseButton {

    /**
     * Look of the button: a plain cross, in a ring, on a disc, in a square, or on a disc over
     * the corner of the message.
     */
    public enum b_2 {
        STYLE1, STYLE2, STYLE3, STYLE4, STYLE5
    }

    /** Style. */
    public b_2 a;

    /** Tint colour. */
    public String b;

    /** Action url. */
    public String c;

    /** Gravity. */
    public String d;

    public InAppCloseButton(final JSONObject json) throws JSONException {
        this.a = InAppMessage.choice(json, "style", b_2.class, b_2.STYLE1);
        this.b = InAppMessage.text(json, "tint", "#000000");
        this.c = InAppMessage.text(json, "actionUrl", null);
        this.d = InAppMessage.text(json, "gravity", "end");
    }
}
