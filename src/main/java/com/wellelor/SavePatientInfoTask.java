/*
 * Sends a patient's record to the server and stores it in the local patient database.
 * onPreExecute, on the UI thread, shows progress, stamps the last-modified date and builds the
 * JSON body and URL through setJson. doInBackground posts the JSON with an optional file path and
 * card image paths. If there is no response, it queues the request in the sync database; if there
 * is one, it reads the result, message, ssid and email from it. When the result is true,
 * onPostExecute fixes the account id or current patient, saves the patient and then navigates or
 * finishes according to the host activity's type.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SavePatientInfoTask extends AsyncTask<Void, Void, Boolean> {

    private final boolean overview_update;
    /**
     * Read only in onPostExecute: when true in the skin app on EPrescriptionActivity, the
     * dashboard is opened after saving.
     */
    private final boolean close_fragment;
    /**
     * Non-null only through the third constructor; setJson passes both lists to setJsonErx in the
     * skin app.
     */
    private final List<DrugAllergyItems> drugAllergyList;
    private final List<CurrentMedicationItems> currentMedicationList;
    private Activity context;
    private String url;
    private String json;
    private Patient patient;
    private String path;
    /**
     * The second constructor leaves this null.
     */
    View progressBar;
    /**
     * Set to true in onPreExecute before invalidateOptionsMenu is called.
     */
    boolean submitting;
    /**
     * Compared with Task.newPatient to decide whether an ssid is copied into the patient and
     * whether addPatient treats the record as new.
     */
    private UserInformationActivity.Task task;
    /**
     * Holds the message field of a parsed server response.
     */
    String message;
    private boolean update;
    /**
     * Set only by the second constructor; onPostExecute reads row 0 as front and back image paths
     * when the host is CameraXActivity.
     */
    private String[][] cardPaths;
    private CameraXFragment cameraXFragment;

    public SavePatientInfoTask(Activity inContext, Patient inUser, String input_path, ProgressBar progress) {
        context = inContext;
        patient = inUser;
        path = input_path;
        progressBar = progress;
        submitting = false;
        this.update = false;
        this.drugAllergyList = null;
        this.currentMedicationList = null;
        this.overview_update = false;
        this.close_fragment = false;
    }

    /**
     * Card-image variant: leaves path and progressBar null and reports progress through the
     * CameraX fragment.
     */
    public SavePatientInfoTask(Activity inContext, Patient inUser, String[][] inCardPaths, CameraXFragment fragment) {
        context = inContext;
        patient = inUser;
        cardPaths = inCardPaths;
        submitting = false;
        this.update = true;
        this.drugAllergyList = null;
        this.currentMedicationList = null;
        this.overview_update = false;
        this.close_fragment = false;
        cameraXFragment = fragment;
    }

    /**
     * Full-update variant that carries the drug allergy and medication lists into the eRx part of
     * the JSON.
     */
    public SavePatientInfoTask(Activity inContext, Patient inUser, String input_path, ProgressBar
            inProgressBar, List<DrugAllergyItems> drugAllergyList, List<CurrentMedicationItems> currentMedicationList, boolean overview_update, boolean close_fragment) {
        context = inContext;
        patient = inUser;
        path = input_path;
        progressBar = inProgressBar;
        submitting = false;
        this.drugAllergyList = drugAllergyList;
        this.currentMedicationList = currentMedicationList;
        this.update = true;
        this.overview_update = overview_update;
        this.close_fragment = close_fragment;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(progressBar, true);
        if (cameraXFragment != null)
            cameraXFragment.showProgressView(true, context.getString(R.string.uploading_images));
        // If setJson throws, the exception is swallowed and url is never assigned, so
        // doInBackground returns false without posting.
        try {
            submitting = true;
            context.invalidateOptionsMenu();
            json = "";
            JSONObject jsonObj = new JSONObject();
            // The last-modified date is stamped before serialization so the sent JSON and the
            // locally saved patient share it.
            patient.setLast_modified(DateUtil.getDate(0));
            setJson(jsonObj, patient);
            json = jsonObj.toString();
            url = WelleLorApplication.BASE_URL + context.getString(R.string.url_patient);
        } catch (JSONException e) {
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ok = true;
        // A null url means the JSON could not be built in onPreExecute.
        if (url == null)
            return false;
        ParseUtils.log(context, json + " file " + path);
        String response = HttpRequest.post(context, url, json, path, cardPaths);
        // A null response is treated as offline: the request is stored as a NotSyncedObject for
        // later sync and the save still counts as success. A new patient takes the ssid of the
        // queued object.
        if (response == null) {
            ok = true;
            NotSyncedObject object = new NotSyncedObject(url, json, path, SyncEntity.Type.PATIENT);
            if (task == UserInformationActivity.Task.newPatient) {
                // update ssid
                patient.setSsid(object.getSsid());
            }
            SyncDatabaseHandler.getInstance(context).addObject(object);
        } else {
            JSONObject json;
            JSONObject jsonResponse = null;
            try {
                // ok is true only when response.result equals the success string; a body that is
                // not JSON or lacks response, message or result returns false without queuing.
                json = new JSONObject(response);
                jsonResponse = json.getJSONObject(context.getString(R.string.response));
                message = jsonResponse.getString(context.getString(R.string.message));
                ok = jsonResponse.getString(context.getString(R.string.result)).equals
                        (context.getString(R.string.success));
            } catch (JSONException e) {
                ok = false;
                path = null;
                return ok;
            }
            // Failures in these optional lookups are ignored and leave ok as parsed.
            try {
                if (ok && task == UserInformationActivity.Task.newPatient) {
                    // update ssid
                    patient.setSsid(jsonResponse.getInt(context.getString(R.string.ssid)));
                }
                // The email is replaced only when the response has an object with a username.
                if (json.has(context.getString(R.string.object)))
                    if (json.getJSONObject(context.getString(R.string.object)).has(context.getString(R.string.username)))
                        patient.setEmail(json.getJSONObject(context.getString(R.string.object)).getString(context.getString(R.string.username)));
            } catch (JSONException e) {
            }
        }
        // path is cleared after every post that reaches this point.
        path = null;
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Progress is hidden in every case; a false result leaves the screen as it is, with no
        // message.
        HttpRequest.showProgress(progressBar, false);
        if (cameraXFragment != null)
            cameraXFragment.showProgressView(false, context.getString(R.string.uploading_images));
        if (result) {
            // A doctor's patient whose account id is -1 takes the current clinic's id for the
            // current user, while in the patient role the record becomes the current patient.
            if (LoginActivity.getRole() == User.Role.DOCTOR && patient.getAccount_id() == -1) {
                patient.setAccount_id(ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context)));
            } else if (LoginActivity.getRole() == User.Role.PATIENT) {
                PageChangeClickListener.Current.setPatient(context, patient);
            }
            PatientDatabaseHandler databaseHandler = new PatientDatabaseHandler(context);
            // The second argument is true only for the newPatient task.
            databaseHandler.addPatient(patient, task == UserInformationActivity.Task.newPatient);
            databaseHandler.close();
            // Because this is an if-else chain, an EPrescriptionActivity host in the skin app
            // never reaches the CameraXActivity branch.
            if (WelleLorApplication.isSkin_app() && context instanceof EPrescriptionActivity) {
                if (close_fragment) {
                    Intent intent = new Intent(context, PatientDashboardActivity.class);
                    context.startActivity(intent);
                }
            } else if (context instanceof CameraXActivity) {
                // Send the card image paths back to the activity
                Intent intent = new Intent();
                // Only the second constructor sets cardPaths; under the other constructors it is
                // null.
                intent.putExtra(context.getString(R.string.card_front), cardPaths[0][0]);
                intent.putExtra(context.getString(R.string.card_back), cardPaths[0][1]);
                context.setResult(Activity.RESULT_OK, intent);
                context.finish();
            }
            // Checked separately from the chain above, so it applies regardless of which branch
            // ran.
            if (context instanceof PushNotificationActivity) {
                context.finish();
            }
        }
    }

    /**
     * accumulate adds a value under a key; if the key already exists, org.json turns it into an
     * array holding both, so keys written by the UserDatabaseUtil helpers and again here would
     * become arrays.
     */
    protected void setJson(JSONObject jsonObj, User user) throws JSONException {
        UserDatabaseUtil.setJsonUser(context, jsonObj, user);
        UserDatabaseUtil.setJsonPatient(context, jsonObj, patient);
        UserDatabaseUtil.setJsonLocation(context, jsonObj, patient);

        jsonObj.accumulate(context.getString(R.string.ssid), user.getSsid());
        jsonObj.accumulate(context.getString(R.string.uuid), user.getUuid());

        jsonObj.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
        jsonObj.accumulate(context.getString(R.string.account_id), user.getAccount_id(context));
        if (WelleLorApplication.isSkin_app()) {
            UserDatabaseUtil.setJsonErx(context, jsonObj, patient, drugAllergyList, currentMedicationList);
            // The pharmacy string is parsed only when it is not null and not "null" or empty in
            // any letter case; otherwise the raw value is accumulated as is.
            if (patient.getPharmacyString() != null && !patient.getPharmacyString().equalsIgnoreCase("null") && !patient.getPharmacyString().equalsIgnoreCase("")) {
                JSONObject pharmacyObj = new JSONObject(patient.getPharmacyString());
                // Each key is written back with its getString value, which turns numbers into
                // text, so a latitude of 40.5 becomes "40.5". A missing key throws JSONException,
                // which leaves url null and makes the save return false.
                pharmacyObj.put(context.getString(R.string.address1), pharmacyObj.getString(context.getString(R.string.address1)));
                pharmacyObj.put(context.getString(R.string.city_name), pharmacyObj.getString(context.getString(R.string.city_name)));
                pharmacyObj.put(context.getString(R.string.pharmacy_latitude), pharmacyObj.getString(context.getString(R.string.pharmacy_latitude)));
                pharmacyObj.put(context.getString(R.string.pharmacy_longitude), pharmacyObj.getString(context.getString(R.string.pharmacy_longitude)));
                pharmacyObj.put(context.getString(R.string.pharmacyID), pharmacyObj.getString(context.getString(R.string.pharmacyID)));
                pharmacyObj.put(context.getString(R.string.pharmacyPrimaryPhone), pharmacyObj.getString(context.getString(R.string.pharmacyPrimaryPhone)));
                pharmacyObj.put(context.getString(R.string.state_name), pharmacyObj.getString(context.getString(R.string.state_name)));
                pharmacyObj.put(context.getString(R.string.store_name), pharmacyObj.getString(context.getString(R.string.store_name)));
                pharmacyObj.put(context.getString(R.string.zip_code), pharmacyObj.getString(context.getString(R.string.zip_code)));
                // The pharmacy is sent as JSON text inside a string, not as a nested object.
                jsonObj.accumulate(context.getString(R.string.pharmacy), pharmacyObj.toString());
            } else {
                jsonObj.accumulate(context.getString(R.string.pharmacy), patient.getPharmacyString());
            }
        }
    }
}
