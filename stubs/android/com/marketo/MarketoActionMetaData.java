/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a reported action, sent as the metadata of its checkpoint event.
 */
public class MarketoActionMetaData {

    private final JSONObject metaData = new JSONObject();

    public void setActionType(final String actionType) {
        put("actionType", actionType);
    }

    public void setActionDetails(final String actionDetails) {
        put("actionDetails", actionDetails);
    }

    public JSONObject getMetaData() {
        return metaData;
    }

    private void put(final String name, final String value) {
        try {
            metaData.put(name, value);
        } catch (JSONException e) {
            Log.e("MKTO", "Failed to set " + name);
        }
    }
}
