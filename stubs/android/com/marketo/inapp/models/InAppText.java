/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo.inapp.models;

import org.json.JSONObject;

/**
 * A text of the message, from {"text", "size" (sp), "color", "gravity": start/center/end,
 * "italic", "bold", "underline", "actionUrl"}.
 */
public class InAppText {

    /** Text. */
    public String a;

    /** Size in sp. */
    public float b;

    /** Colour. */
    public String c;

    /** Gravity. */
    public String d;

    /** Italic, bold, underlined. */
    public boolean e;
    public boolean f;
    public boolean g;

    /** Action url. */
    public String h;

    public InAppText(final JSONObject json) {
        this.a = InAppMessage.text(json, "text", "");
        this.b = (float) json.optDouble("size", 16);
        this.c = InAppMessage.text(json, "color", "#000000");
        this.d = InAppMessage.text(json, "gravity", "center");
        this.e = json.optBoolean("italic");
        this.f = json.optBoolean("bold");
        this.g = json.optBoolean("underline");
        this.h = InAppMessage.text(json, "actionUrl", null);
    }
}
