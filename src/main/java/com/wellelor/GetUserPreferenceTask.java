package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one of the logged-in user's preferences kept on the server (e.g. whether the smart snap
 * tutorial is still to be shown) into the shared preferences, under the preference's own name.
 * A flag is stored as a boolean, any other value as text. Without an answer the local value stays.
 */
class GetUserPreferenceTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final String key;

    /**
     * @param key name of the preference, the same on the server and here
     */
    GetUserPreferenceTask(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_user_preference)
                + "?user_id=" + PageChangeClickListener.Current.getUserId(context) + "&key=" + key;
        JSONObject result = HttpRequest.get(context, url);
        if (result == null) {
            return false;
        }
        try {
            boolean success = result.getJSONObject(context.getString(R.string.response))
                    .getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
            JSONObject object = result.optJSONObject(context.getString(R.string.object));
            if (!success || object == null || !object.has(key) || object.isNull(key)) {
                return false;
            }
            Object value = object.get(key);
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE).edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, value.toString());
            }
            editor.apply();
            return true;
        } catch (JSONException e) {
            ParseUtils.log(context, e, getClass(), "caught JSONException while reading user preference " + key + ": " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            return false;
        }
    }
}
