/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo.inapp.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.marketo.Marketo;

import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.events.EventDatabase;
import app.sdk.inapp.action.DeviceInfo;

/**
 * An in-app message, built from its JSON form in the configuration:
 * {"campaignId", "layout": "LAYOUT_1".."LAYOUT_6", "triggerEvent": checkpoint name,
 * "frequency": b_2 name, "startAt"/"endAt": epoch ms, "paused", and the optional parts
 * "background", "image", "closeButton", "primaryText", "secondaryText", "primaryButton",
 * "secondaryButton"}. A missing part stays null and is not applied by the layouts.
 */
public class InAppMessage implements Parcelable {

    /**
     * How often the message may be shown.
     */
    public enum b_2 {
        ONCE, ONCE_PER_SESSION, ONCE_PER_SESSION_UNTIL_ACTION
    }

    public final JSONObject json;

    /** Campaign id. */
    public String c_2;

    public String triggerEvent;

    public b_2 frequency;

    public DeviceInfo.LayoutType h;

    public InAppBackground k;

    public InAppImage l;

    public InAppCloseButton m;

    /** Primary and secondary text. */
    public InAppText n;
    public InAppText o;

    /** Primary and secondary button. */
    public InAppButton p;
    public InAppButton q;

    public InAppMessage(final JSONObject json) throws JSONException {
        this.json = json;
        this.c_2 = json.getString("campaignId");
        this.triggerEvent = json.getString("triggerEvent");
        this.frequency = choice(json, "frequency", b_2.class, b_2.ONCE);
        this.h = choice(json, "layout", DeviceInfo.LayoutType.class,
                DeviceInfo.LayoutType.LAYOUT_1);
        this.k = json.has("background") ? new InAppBackground(json.getJSONObject("background")) : null;
        this.l = json.has("image") ? new InAppImage(json.getJSONObject("image")) : null;
        this.m = json.has("closeButton") ? new InAppCloseButton(json.getJSONObject("closeButton")) : null;
        this.n = json.has("primaryText") ? new InAppText(json.getJSONObject("primaryText")) : null;
        this.o = json.has("secondaryText") ? new InAppText(json.getJSONObject("secondaryText")) : null;
        this.p = json.has("primaryButton") ? new InAppButton(json.getJSONObject("primaryButton")) : null;
        this.q = json.has("secondaryButton") ? new InAppButton(json.getJSONObject("secondaryButton")) : null;
    }

    /**
     * Records that the message was shown: a ONCE message is never shown again, the others not
     * before the next app open. Called after an event was saved, so the event store exists.
     */
    public void e() {
        final EventDatabase database = EventDatabase.instance;
        synchronized (database) {
            database.openDatabase();
            final ContentValues values = new ContentValues();
            values.put("mkto_is_enable", this.frequency == b_2.ONCE ? -1 : 0);
            database.database.update("mkto_inapp", values, "campaignId=?",
                    new String[]{this.c_2});
            database.closeDatabase();
        }
        Marketo.updateInAppList(database.context);
    }

    /**
     * A string value, or fallback when the key is missing or null.
     */
    static String text(final JSONObject json, final String name, final String fallback) {
        return json.isNull(name) ? fallback : json.optString(name);
    }

    /**
     * An enum constant named by the value, or fallback when the key is missing.
     */
    static <E extends Enum<E>> E choice(final JSONObject json, final String name,
                                        final Class<E> type, final E fallback)
            throws JSONException {
        if (json.isNull(name)) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, json.getString(name));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown " + name + " " + json.getString(name));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.json.toString());
    }

    public static final Creator<InAppMessage> CREATOR = new Creator<InAppMessage>() {
        @Override
        public InAppMessage createFromParcel(final Parcel parcel) {
            try {
                return new InAppMessage(new JSONObject(parcel.readString()));
            } catch (JSONException e) {
                // The parcel holds the JSON the message was built from, which parsed before.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public InAppMessage[] newArray(final int size) {
            return new InAppMessage[size];
        }
    };
}
