/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo.inapp.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message's image, from {"url", "scale": b_2 name, "margin" (dp), "cornerRadius",
 * "borderColor", "borderWidth", "actionUrl"}.
 */
public class InAppImage {

    /**
     * How the image fills its view.
     */
    public enum b_2 {
        FILL, FIT, STRETCH, CENTER
    }

    /** Image url. */
    public String a;

    /** Scale type, null for the default. */
    public b_2 b;

    /** Margin in dp. */
    public int c;

    /** Corner radius. */
    public int d;

    /** Border colour. */
    public String e;

    /** Border width. */
    public float f;

    /** Action url. */
    public String g;

    public InAppImage(final JSONObject json) throws JSONException {
        this.a = InAppMessage.text(json, "url", null);
        this.b = InAppMessage.choice(json, "scale", b_2.class, null);
        this.c = json.optInt("margin", 0);
        this.d = json.optInt("cornerRadius", 0);
        this.e = InAppMessage.text(json, "borderColor", "#00000000");
        this.f = (float) json.optDouble("borderWidth", 0);
        this.g = InAppMessage.text(json, "actionUrl", null);
    }
}
