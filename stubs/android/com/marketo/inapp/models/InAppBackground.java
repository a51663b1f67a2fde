/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo.inapp.models;

import org.json.JSONObject;

/**
 * The message's base layer, from {"image", "color", "actionUrl", "borderColor", "cornerRadius"
 * (dp), "borderWidth"}.
 */
public class InAppBackground {

    /** Image url. */
    public String a;

    /** Colour, e.g. "#FFFFFF". */
    public String b;

    /** Action url. */
    public String c;

    /** Border colour. */
    public String d;

    /** Corner radius in dp. */
    public float e;

    /** Border width. */
    public int f;

    public InAppBackground(final JSONObject json) {
        this.a = InAppMessage.text(json, "image", null);
        this.b = InAppMessage.text(json, "color", null);
        this.c = InAppMessage.text(json, "actionUrl", null);
        this.d = InAppMessage.text(json, "borderColor", "#00000000");
        this.e = (float) json.optDouble("cornerRadius", 0);
        this.f = json.optInt("borderWidth", 0);
    }
}
