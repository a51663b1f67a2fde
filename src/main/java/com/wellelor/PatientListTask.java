package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Loads the patients of the current clinic from the server and stores them in the local database.
 * Without a search it fetches the changes since the last sync (optionally only the newest
 * <code>limit</code> patients); with a search it asks the server for matching patients and adds
 * those not stored here to the patient list screen.
 */
class PatientListTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private final PatientDatabaseHandler patientDB;
    private int limit = -1;
    private String search;

    PatientListTask(Context context, PatientDatabaseHandler patientDB) {
        this.context = context;
        this.patientDB = patientDB;
    }

    /**
     * @param limit fetch only the newest <code>limit</code> patients
     */
    PatientListTask(Context context, PatientDatabaseHandler patientDB, int limit) {
        this(context, patientDB);
        this.limit = limit;
    }

    /**
     * @param search name, email or health number to search the clinic's patients for
     */
    PatientListTask(Context context, PatientDatabaseHandler patientDB, String search) {
        this(context, patientDB);
        this.search = search;
    }

    @Override
    protected void onPreExecute() {
        if (search == null && context instanceof PatientListActivity)
            HttpRequest.showProgress(((Activity) context).findViewById(R.id.swipeRefreshLayout), true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int userId = PageChangeClickListener.Current.getUserId(context);
        String account = "&" + context.getString(R.string.account_id) + "=" + ClinicSelectionFragment.getCurrentClinicId(context, userId);
        try {
            if (search != null)
                return searchPatients(WelleLorApplication.BASE_URL + context.getString(R.string.url_patient_search)
                        + "?q=" + URLEncoder.encode(search, "UTF-8") + account);
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        // Taken before the request, so changes made while it runs come again with the next sync.
        String curDate = DateUtil.getDate(0);
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_patient)
                + "?last_date=" + DateUtil.getLastDate(context, R.string.key_last_date_patient)
                + "&user_id=" + userId + account;
        if (limit > 0)
            url += "&limit=" + limit;

        boolean ok = setPatientList(HttpRequest.get(context, url));
        if (ok)
            context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                    .putString(context.getString(R.string.key_last_date_patient), curDate).apply();
        return ok;
    }

    /**
     * Adds, updates or flags as deleted every patient of the response. Returns false on a failed
     * request or an unreadable response.
     */
    private boolean setPatientList(JSONObject json) {
        if (json == null || json.optJSONArray(context.getString(R.string.object)) == null)
            return false;
        JSONArray array = json.optJSONArray(context.getString(R.string.object));
        int clinicId = ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context));
        // Only the most recently changed profile picture is downloaded at once.
        int lastUpdated = UserDatabaseUtil.getLastThumbnailUpdate(array);
        GetUserTask userTask = new GetUserTask(context);
        for (int i = 0; i < array.length(); i++) {
            JSONObject patientJson = array.optJSONObject(i);
            if (patientJson == null)
                continue;
            try {
                int ssid = UserDatabaseUtil.getInteger(patientJson.getString(context.getString(R.string.ssid)));
                Patient patient = patientDB.getPatient(ssid);
                if (patientJson.optBoolean(context.getString(R.string.is_deleted), false)) {
                    if (patient != null) {
                        patient.setIs_deleted(true);
                        patientDB.editPatient(patient);
                        if (context instanceof PatientListActivity)
                            ((PatientListActivity) context).removeItem(patient);
                    }
                    continue;
                }
                if (patient == null)
                    patient = new Patient();
                userTask.getUserInfo(patient, patientJson);
                userTask.getPatientInfo(patient, patientJson);
                patient.setAccount_id(clinicId);
                patientDB.addPatient(patient);
                PermissionsDatabaseHandler.getInstance(context).addPermission(patient, SyncEntity.Type.PATIENT);
                if (patient.getProfile_picture_url() != null && patient.getProfile_picture_url().length() > 0)
                    UserDatabaseUtil.setThumbnail(context, patientDB, patient, i == lastUpdated);
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "caught JSONException at setPatientList in PatientListTask: " + e.getMessage(),
                        -1, "", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
            }
        }
        return true;
    }

    /**
     * Adds the found patients that are not stored here to the patient list screen.
     */
    private boolean searchPatients(String url) {
        JSONObject json = HttpRequest.get(context, url);
        if (json == null || json.optJSONArray(context.getString(R.string.object)) == null)
            return false;
        JSONArray array = json.optJSONArray(context.getString(R.string.object));
        GetUserTask userTask = new GetUserTask(context);
        for (int i = 0; i < array.length(); i++) {
            JSONObject patientJson = array.optJSONObject(i);
            if (patientJson == null || patientJson.optBoolean(context.getString(R.string.is_deleted), false))
                continue;
            try {
                Patient patient = new Patient();
                userTask.getUserInfo(patient, patientJson);
                if (patientDB.getPatient(patient.getSsid()) != null || !(context instanceof PatientListActivity))
                    continue;
                userTask.getPatientInfo(patient, patientJson);
                PatientListActivity activity = (PatientListActivity) context;
                activity.addItem(new PatientListSearchItem(activity, patient));
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "caught JSONException at searchPatients in PatientListTask: " + e.getMessage(),
                        -1, "", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (context instanceof PatientListActivity && search == null) {
            PatientListActivity activity = (PatientListActivity) context;
            HttpRequest.showProgress(activity.findViewById(R.id.swipeRefreshLayout), false);
            // Archives patients above the local limit, then shows the updated list.
            if (!activity.isFinishing())
                activity.new CheckPatientLimitTask().execute();
        } else if (Boolean.TRUE.equals(ok) && search == null) {
            context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
        }
        context = null;
    }
}
