package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a clinic the user's current clinic: tells the server, then stores the choice (the
 * selected_clinic_id preference and, for a doctor, the doctor record with its "always use this
 * clinic" flag and the clinic's last login). A change of clinic marks the patient list for
 * reloading. The listener is told the outcome: finalizeClinicSelection after a save,
 * cancelClinicSelection when the server refused or could not be reached.
 */
class SaveSelectedClinic extends AsyncTask<Void, Void, Boolean> {

    private final Activity context;
    private final ClinicSelectionListener listener;
    private final Clinic clinic;
    private final int userId;
    private final boolean alwaysUseClinic;
    private final boolean automatic;
    private String message;

    /**
     * @param listener        told the outcome, may be null
     * @param alwaysUseClinic whether to skip the clinic picker at later logins
     * @param automatic       true when the app picked the clinic itself (single clinic, first
     *                        login after the upgrade); no "loading clinic" view is shown then
     */
    SaveSelectedClinic(Activity context, ClinicSelectionListener listener, Clinic clinic, int userId,
                       boolean alwaysUseClinic, boolean automatic) {
        this.context = context;
        this.listener = listener;
        this.clinic = clinic;
        this.userId = userId;
        this.alwaysUseClinic = alwaysUseClinic;
        this.automatic = automatic;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.closeClinicSelection();
            if (!automatic) {
                listener.showClinicSpinner(true, clinic);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_select_clinic);
        boolean success = false;
        try {
            JSONObject json = new JSONObject();
            json.put(context.getString(R.string.user_id), userId);
            json.put(context.getString(R.string.clinic_id), clinic.getClinicId());
            json.put(context.getString(R.string.always_use_this_clinic), alwaysUseClinic);
            String result = HttpRequest.post(context, url, json.toString(), null, true);
            if (result == null) {
                message = context.getString(R.string.error_connection);
            } else {
                JSONObject response = new JSONObject(result).getJSONObject(context.getString(R.string.response));
                success = response.optString(context.getString(R.string.result)).equals(context.getString(R.string.success));
                message = response.optString(context.getString(R.string.message), null);
            }
        } catch (JSONException e) {
            ParseUtils.log(context, e, getClass(), "caught JSONException while saving the selected clinic: " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
        }
        if (!success) {
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        int previousClinicId = preferences.getInt(context.getString(R.string.selected_clinic_id), -1);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.selected_clinic_id), clinic.getClinicId());
        if (previousClinicId != clinic.getClinicId()) {
            // the patients shown belong to the previous clinic
            editor.putBoolean(context.getString(R.string.key_patient_list_invalid), true);
        }
        editor.apply();

        if (LoginActivity.getRole() == User.Role.DOCTOR) {
            new DoctorDatabaseHandler(context).setSelectedClinic(userId, clinic.getClinicId(), alwaysUseClinic);
        }
        ParseUtils.log(context, "Selected clinic " + clinic.getClinicId() + " (always use: " + alwaysUseClinic + ") for user " + userId);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.showClinicSpinner(false, null);
        }
        if (success) {
            if (context instanceof PatientListActivity && context.getSharedPreferences(context.getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE).getBoolean(context.getString(R.string.key_patient_list_invalid), false)) {
                ((PatientListActivity) context).changeClinic();
            }
            if (listener != null) {
                listener.finalizeClinicSelection();
            }
        } else {
            Toast.makeText(context, message != null && !message.isEmpty() ? message : context.getString(R.string.error_connection),
                    Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.cancelClinicSelection();
            }
        }
    }
}
