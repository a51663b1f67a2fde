/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo.inapp.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button of the message, from {"color", "gradient", "outline", "image", "text", "textColor",
 * "textSize" (sp), "corners": b_2 name, "bold", "italic", "underline", "actionUrl"}.
 */
public class InAppButton {

    /**
     * Corner shape; the layouts round by declaration order: square, 8 dp, 28 dp.
     */
    public enum b_2 {
        SQUARE, ROUNDED, PILL
    }

    /** Colour. */
    public String a;

    /** Gradient over the colour. */
    public boolean b;

    /** White outline. */
    public boolean c;

    /** Image url, used instead of the colour. */
    public String d;

    /** Text. */
    public String e;

    /** Text colour. */
    public String f;

    /** Text size in sp. */
    public float g;

    /** Corners. */
    public b_2 h;

    /** Bold, italic, underlined. */
    public boolean i;
    public boolean j;
    public boolean k;

    /** Action url. */
    public String l;

    public InAppButton(final JSONObject json) throws JSONException {
        this.a = InAppMessage.text(json, "color", "#FFFFFF");
        this.b = json.optBoolean("gradient");
        this.c = json.optBoolean("outline");
        this.d = InAppMessage.text(json, "image", null);
        this.e = InAppMessage.text(json, "text", "");
        this.f = InAppMessage.text(json, "textColor", "#000000");
        this.g = (float) json.optDouble("textSize", 16);
        this.h = InAppMessage.choice(json, "corners", b_2.class, b_2.SQUARE);
        this.i = json.optBoolean("bold");
        this.j = json.optBoolean("italic");
        this.k = json.optBoolean("underline");
        this.l = InAppMessage.text(json, "actionUrl", null);
    }
}
