/*
 * Work runs in two steps: doInBackground reads the server list into the local database and into
 * the clinics field, and onPostExecute, on the UI thread, uses that field for logos and then calls
 * the listener. The background step answers false when the server gives no reply, when the result
 * is not a success, or when the JSON cannot be read.
 */
package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Downloads the clinics of a user and stores them locally: new and changed clinics are saved,
 * clinics the user no longer belongs to are removed. Missing logos are then fetched in the
 * background. With a listener, the listener is then asked to check the user's clinic selection.
 */
class GetClinicData extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final int userId;
    private final ClinicSelectionListener listener;
    /**
     * Holds only the clinics read in this run; onPostExecute uses it only when doInBackground
     * returned true.
     */
    private final ArrayList<Clinic> clinics = new ArrayList<>();

    /**
     * @param userId   ssid of the user
     * @param listener asked to check the clinic selection afterwards, may be null
     */
    GetClinicData(Context context, int userId, ClinicSelectionListener listener) {
        this.context = context;
        this.userId = userId;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_clinic) + "?user_id=" + userId;
        JSONObject result = HttpRequest.get(context, url);
        // A null reply, with no connection or with automatic backup off, leaves the stored clinics
        // untouched.
        if (result == null) {
            return false;
        }
        try {
            boolean success = result.getJSONObject(context.getString(R.string.response))
                    .getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
            if (!success) {
                return false;
            }
            JSONArray array = result.getJSONArray(context.getString(R.string.object));
            ClinicDatabaseHandler clinicDB = new ClinicDatabaseHandler(context);
            // Read before any addClinic, so it holds the previous state, used both to carry over
            // logos and to find clinics to remove.
            ArrayList<Clinic> stored = clinicDB.getClinicList(userId);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Clinic clinic = new Clinic();
                clinic.setUser_ssid(userId);
                clinic.setClinicId(json.getInt(context.getString(R.string.clinic_id)));
                clinic.setName(json.optString(context.getString(R.string.name)));
                // Defaults to "" so the logo comparison below never calls equals on null.
                clinic.setLogoUrl(json.optString(context.getString(R.string.logo), ""));
                clinic.setIs_joined(json.optBoolean(context.getString(R.string.is_joined), true));
                // isNull is true for both an absent key and a JSON null, so neither is stored as
                // the text "null".
                clinic.setLastLogin(json.isNull(context.getString(R.string.last_login)) ? null
                        : json.optString(context.getString(R.string.last_login)));
                clinic.setJoinDate(json.isNull(context.getString(R.string.joined_date)) ? null
                        : json.optString(context.getString(R.string.joined_date)));
                JSONObject requirements = json.optJSONObject(context.getString(R.string.profile_field_requirements));
                clinic.setProfile_field_requirements(requirements == null ? "" : requirements.toString());
                // a stored logo is kept unless the logo changed
                for (Clinic old : stored) {
                    // Example: a stored clinic 7 with logo "a.png" and a downloaded "a.png" keep
                    // the thumbnail; a downloaded "b.png" starts without one.
                    if (old.getClinicId() == clinic.getClinicId() && clinic.getLogoUrl().equals(old.getLogoUrl())) {
                        clinic.setLogoThumbnail(old.getLogoThumbnail());
                    }
                }
                // Saved one at a time: a JSON error at a later entry keeps the earlier ones saved
                // and skips the removal pass.
                clinicDB.addClinic(clinic, userId);
                clinics.add(clinic);
            }
            for (Clinic old : stored) {
                boolean kept = false;
                for (Clinic clinic : clinics) {
                    kept |= clinic.getClinicId() == old.getClinicId();
                }
                if (!kept) {
                    // Example: stored clinics 3 and 5 and a downloaded list holding only 5 remove
                    // clinic 3.
                    clinicDB.removeClinic(old.getClinicId());
                }
            }
            return true;
        } catch (JSONException e) {
            ParseUtils.log(context, e, getClass(), "caught JSONException while reading the clinic list: " + e.getMessage(),
                    userId, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Every clinic with a non-empty logo url is handed on, including those whose thumbnail was
        // carried over.
        if (success && context instanceof FragmentActivity) {
            ClinicDatabaseHandler clinicDB = new ClinicDatabaseHandler(context);
            for (Clinic clinic : clinics) {
                if (clinic.getLogoUrl() != null && !clinic.getLogoUrl().isEmpty()) {
                    clinicDB.setLogoThumbnail((FragmentActivity) context, clinic);
                }
            }
        }
        // the clinics stored before are used when the download failed
        if (listener != null) {
            // Called after both success and failure.
            listener.checkSelectedClinic(userId);
        }
    }
}
