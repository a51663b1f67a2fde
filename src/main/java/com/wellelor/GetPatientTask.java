package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one patient from the server and stores it in the local database.
 * <p>
 * Started from a push notification screen it goes on with what the push is about: for a consent
 * form push the consent signature is asked for; otherwise the patient's records are synced
 * (WoundListTask), plus the serial imaging data when the push carries its URL. If the patient
 * cannot be had, the push screen closes.
 * </p>
 */
class GetPatientTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final int patientSsid;
    private final PatientDatabaseHandler patientDB;
    private boolean setCurrent;
    private boolean pushRecords;
    private View progressBar;
    private String lesionDataUrl;
    private Patient patient;

    /**
     * Downloads and stores the patient.
     */
    GetPatientTask(Context context, int patientSsid, PatientDatabaseHandler patientDB) {
        this.context = context;
        this.patientSsid = patientSsid;
        this.patientDB = patientDB;
    }

    /**
     * @param setCurrent also make the patient the current one
     */
    GetPatientTask(Context context, int patientSsid, PatientDatabaseHandler patientDB, boolean setCurrent) {
        this(context, patientSsid, patientDB);
        this.setCurrent = setCurrent;
    }

    /**
     * @param setCurrent also make the patient the current one
     */
    GetPatientTask(Context context, PatientDatabaseHandler patientDB, int patientSsid, boolean setCurrent) {
        this(context, patientSsid, patientDB, setCurrent);
    }

    /**
     * For a push notification about the patient's records: the patient becomes the current one
     * and the records are synced next.
     * @param progressBar   shown while the records load
     * @param lesionDataUrl serial imaging data to load as well, or null
     */
    GetPatientTask(Context context, int patientSsid, PatientDatabaseHandler patientDB, View progressBar, String lesionDataUrl) {
        this(context, patientSsid, patientDB, true);
        this.pushRecords = true;
        this.progressBar = progressBar;
        this.lesionDataUrl = lesionDataUrl;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(progressBar, true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int userId = PageChangeClickListener.Current.getUserId(context);
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_patient)
                + "?last_date=" + DateUtil.getDate(1) + "&user_id=" + userId + "&ssid=" + patientSsid;
        JSONObject result = HttpRequest.get(context, url);
        if (result == null) {
            // offline: a patient stored before still does
            patient = patientDB.getPatient(patientSsid);
            return patient != null;
        }
        try {
            JSONArray array = result.getJSONArray(context.getString(R.string.object));
            for (int i = 0; i < array.length(); i++) {
                JSONObject patientJson = array.getJSONObject(i);
                if (UserDatabaseUtil.getInteger(patientJson.getString(context.getString(R.string.ssid))) != patientSsid) {
                    continue;
                }
                Patient stored = patientDB.getPatient(patientSsid);
                Patient downloaded = new Patient();
                GetUserTask userTask = new GetUserTask(context);
                userTask.getUserInfo(downloaded, patientJson);
                userTask.getPatientInfo(downloaded, patientJson);
                if (stored != null) {
                    // the dates of the last syncs belong to this device
                    downloaded.setLast_date(stored.getLast_date());
                    downloaded.setLast_checked_date(stored.getLast_checked_date());
                }
                patientDB.addPatient(downloaded);
                if (LoginActivity.getRole() == User.Role.DOCTOR) {
                    PermissionsDatabaseHandler.getInstance(context).addPermission(downloaded, SyncEntity.Type.PATIENT);
                }
                if (downloaded.getProfile_picture_url() != null && downloaded.getProfile_picture_url().length() > 0) {
                    UserDatabaseUtil.setThumbnail(context, patientDB, downloaded, true);
                }
                patient = patientDB.getPatient(patientSsid);
                if (patient == null) {
                    patient = downloaded;
                }
            }
        } catch (JSONException e) {
            ParseUtils.log(context, e, getClass(), "caught JSONException while reading patient " + patientSsid + ": " + e.getMessage(),
                    patientSsid, "", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
        }
        if (patient == null) {
            patient = patientDB.getPatient(patientSsid);
        }
        return patient != null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success && setCurrent) {
            PageChangeClickListener.Current.setPatient(context, patient);
        }
        if (!(context instanceof PushNotificationActivity)) {
            HttpRequest.showProgress(progressBar, false);
            return;
        }
        PushNotificationActivity activity = (PushNotificationActivity) context;
        if (!success) {
            HttpRequest.showProgress(progressBar, false);
            if (pushRecords) {
                activity.dismissDialog();
            } else {
                activity.finish();
            }
        } else if (pushRecords) {
            // WoundListTask enables the push dialog's buttons when the records are in; with
            // serial imaging data the full body imaging that follows it does
            HttpRequest.connectServer(activity, new WoundListTask(activity, patientDB, patient));
            if (lesionDataUrl != null) {
                HttpRequest.connectServer(activity, activity.new GetSerialImagingData(activity, progressBar, lesionDataUrl,
                        patientSsid, patientDB));
            }
        } else {
            activity.getConsentSignature();
        }
    }
}
