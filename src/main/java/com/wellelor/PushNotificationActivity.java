/*
 * Turns a push payload into an in-app prompt and then into navigation. The static showNotification
 * relays a payload that carries push_data to this activity and sets the static open flag. onCreate
 * parses the payload JSON and picks a kind of prompt: diagnosis, camera request, serial imaging,
 * consent form or plain alert. It builds a dialog whose buttons stay disabled until
 * setButtonEnabled runs, and starts a GetPatientTask. onClick opens the screen that matches the
 * chosen type under a synthetic back stack. The inner GetSerialImagingData task fetches lesion
 * pairs, keeps the newer lesion of each pair and hands the list to FullBodyImagingTask.
 */
package com.wellelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own dialog click listener, so the positive, negative and neutral buttons all arrive
 * in onClick.
 */
public class PushNotificationActivity extends BaseActivity implements DialogInterface.OnClickListener {

    /**
     * True shows the dialog to the user; false shows only a spinner, and setButtonClicked then
     * acts as an automatic positive press.
     */
    private boolean show;
    /**
     * Static and shared by all instances: showNotification sets it after starting the activity,
     * and onCreate clears it on every path that parses a payload, so any other launch goes to the
     * login screen.
     */
    private static boolean open;
    private PatientDatabaseHandler patientDB;
    /**
     * Taken from the payload in onCreate, or set to BODY_PART_IMAGE by GetSerialImagingData;
     * onClick uses it to pick the screen to open, and a null value opens nothing.
     */
    private SyncEntity.Type type;
    private ArrayList<Integer> listSsidsMole;
    /**
     * Stays null until the serial imaging task fills it; once it is non-null, setButtonEnabled
     * also requires the user's total_body_2 permission.
     */
    private ArrayList<BodyPartMole> listLesions;
    /**
     * ssid holds the diagnosis id or the mole id, depending on type.
     */
    private int ssid, patientSsid;
    private AlertDialog dialog;
    private ProgressDialog progressDialog;
    ProgressBar progressBar;
    /**
     * Path relative to BASE_URL; stays null when the payload lacks it or the serial imaging branch
     * is not taken.
     */
    private String lesion_data_url;
    ConsentSignatureFragment consentFragment;

    public static void showNotification(Context context, Intent intent) {
        // A payload with no push_data string never opens the activity; only the plan_usage case is
        // logged, and at warning level.
        if (intent.getExtras() == null || intent.getExtras().getString(context.getString(R.string.push_data)) == null) {
            if (intent.getBooleanExtra(context.getString(R.string.plan_usage), false)) {
                String message = "in func showNotification. notification: plan usage over";
                ParseUtils.log(context, message, ParseUtils.ActionType.none, SyncEntity.Type.OTHER, Integer.valueOf(PageChangeClickListener.Current.getUserId(context)), "", "none", ParseUtils.Level.warning);
            }
        } else {
            Intent intent1 = new Intent(context, PushNotificationActivity.class);
            // Defaults to true when the caller did not set the preference extra, so the dialog is
            // visible unless told otherwise.
            boolean show = intent.getBooleanExtra(context.getString(R.string.key_preference_notification), true);
            intent1.putExtra(context.getString(R.string.key_preference_notification), show);
            intent1.putExtras(intent.getExtras());
            // A non-Activity context such as a service or receiver must use FLAG_ACTIVITY_NEW_TASK
            // to start an activity; CLEAR_TOP reuses an existing instance on the task.
            if (!(context instanceof Activity)) {
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            context.startActivity(intent1);
            // Set right after startActivity; the new activity's onCreate runs later on the main
            // thread, so it still sees true.
            open = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!open) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            String positive = "";
            String negative = "";
            String title = "";
            String message = "";
            progressBar = new ProgressBar(this);
            if (progressBar.getIndeterminateDrawable() != null)
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN);
            show = getIntent().getBooleanExtra(getString(R.string.key_preference_notification), true);
            // This branch is reached only after showNotification found push_data, so the string is
            // expected to be non-null.
            String pushData = getIntent().getExtras().getString(getString(R.string.push_data));
            try {
                JSONObject json = new JSONObject(pushData);
                patientSsid = json.optInt(getString(R.string.patient_id));
                // optInt returns 0 when the key is missing or not numeric, which triggers the
                // fallback. For example, {"patient_ssid":57} gives 0 for patient_id and then 57.
                if (patientSsid <= 0)
                    patientSsid = json.optInt(getString(R.string.patient_ssid));
                // Whether the notification is addressed to the logged-in user
                boolean for_user = (LoginActivity.getRole() == User.Role.DOCTOR &&
                        json.optInt(getString(R.string.doctor_ssid)) ==
                                PageChangeClickListener.Current.getUserId(this)) ||
                        (LoginActivity.getRole() == User.Role.PATIENT &&
                                json.optInt(getString(R.string.patient_ssid)) ==
                                        PageChangeClickListener.Current.getUserId(this)) ||
                        (LoginActivity.getRole() == User.Role.PATIENT &&
                                json.optInt(getString(R.string.patient_id)) ==
                                        PageChangeClickListener.Current.getUserId(this));
                // The branches are tested in order and the first match wins; the diagnosis branch
                // is the only one that does not require for_user.
                if (json.has(getString(R.string.diagnosis_id))) {
                    type = SyncEntity.Type.DIAGNOSIS;
                    ssid = json.getInt(getString(R.string.diagnosis_id));
                    title = getString(R.string.notification_diagnosis_title);
                    // Without an alert, show becomes false, so only the spinner appears and the
                    // diagnosis screen opens through setButtonClicked.
                    if (json.has(getString(R.string.alert))) {
                        message = json.getString(getString(R.string.alert)) + "\n" + json.getString(getString(R.string.message));
                        positive = getString(R.string.dialog_show);
                    } else {
                        show = false;
                    }
                } else if (for_user && json.has(getString(R.string.action)) &&
                        json.getString(getString(R.string.action)).equals(getString(R.string.push_camera))) {
                    type = SyncEntity.Type.IMAGE;
                    // getInt throws when mole_ssid is missing; the outer catch then logs the
                    // error, finishes the activity and clears open.
                    ssid = json.getInt(getString(R.string.mole_ssid));
                    // A patient sees the server's alert text, while a doctor sees a local message
                    // formatted with the patient's full name.
                    if (LoginActivity.getRole() == User.Role.PATIENT) {
                        message = json.optString(getString(R.string.alert));
                    } else {
                        String name = json.optString(getString(R.string.patient_fullname));
                        message = String.format(getString(R.string.push_camera_message), name);
                    }
                    title = getString(R.string.push_camera_title);
                    // Dermoscopic is the positive button and overview the negative; in onClick
                    // only the negative press adds the CLINICAL image type extra.
                    positive = getString(R.string.image_type_dermoscopic);
                    negative = getString(R.string.image_type_overview);
                } else if (for_user && json.has(getString(R.string.action)) && json.getString(getString(R.string.action)).equals(getString(R.string.serial_imaging))) {
                    try {
                        // A missing URL is only logged, and the dialog is still built, with
                        // lesion_data_url left null.
                        lesion_data_url = json.getString(getString(R.string.lesion_data_url));
                    } catch (JSONException e) {
                        String message1 = "caught exception in serial imaging push notification. message: " + e.getMessage();
                        ParseUtils.log(this, message1, json.toString(), "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER, ParseUtils.Level.error, "failure", true);
                    }
                    // type stays null on this branch, so onClick navigates only if
                    // GetSerialImagingData has meanwhile set BODY_PART_IMAGE.
                    message = json.optString(getString(R.string.alert));
                    title = getString(R.string.push_camera_title);
                    positive = getString(R.string.continue_notification);
                } else if (for_user && json.has(getString(R.string.action)) && json.getString(getString(R.string.action)).equals(getString(R.string.consent_form))) {
                    title = "";
                    message = "";
                    positive = getString(R.string.consent_form);
                    // The handler is created before the task so that getConsentSignature can read
                    // the patient from it.
                    patientDB = new PatientDatabaseHandler(this);
                    try {
                        // The consent form path shows no dialog. It resets open and returns
                        // before the dialog is built.
                        HttpRequest.connectServer(this, new GetPatientTask(this, patientSsid, patientDB, true));
                    } catch (Exception e) {
                        ParseUtils.log(this, e, getClass(), e.getMessage(), patientSsid, "", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
                    }
                    open = false;
                    return;
                } else if (for_user && json.has(getString(R.string.alert))) {
                    message = json.getString(getString(R.string.alert));
                    if (json.has(getString(R.string.message))) {
                        message += "\n" + json.getString(getString(R.string.message));
                    }
                }
            } catch (JSONException e) {
                String message1 = "caught JSONException in PushNotificationActivity onCreate. Exception is: " + e.getMessage();
                ParseUtils.log(this, e, getClass(), message1, -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER, pushData, "");
                finish();
                open = false;
                return;
            }
            // This handler is closed either by the dismiss listener or by onClick before it
            // navigates.
            patientDB = new PatientDatabaseHandler(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            // The spinner is the dialog's content view while GetPatientTask loads data.
            builder.setView(progressBar);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(positive, this);
            // Cancel also reaches onClick, but there it skips navigation and only dismisses.
            builder.setNeutralButton(android.R.string.cancel, this);
            if (!negative.isEmpty())
                builder.setNegativeButton(negative, this);
            dialog = builder.create();
            if (!negative.isEmpty())
                dialog.setContentView(getLayoutInflater().inflate(R.layout.alert_dialog_vertical, null));
            // Touching outside dismisses the dialog, and the dismiss listener then finishes the
            // activity.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    patientDB.close();
                    finish();
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    AlertDialog dialog = (AlertDialog) dialogInterface;
                    // The buttons start disabled so that no choice can be made before the patient
                    // data has loaded and setButtonEnabled enables them.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    // Looks up the platform title divider by name; getIdentifier returns 0 when
                    // there is no such id, findViewById then yields null, and the check skips it.
                    View v = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
            });
            if (show) {
                dialog.show();
            } else {
                // In hidden mode the progress dialog cannot be cancelled, and its transparent
                // window leaves only the spinner visible.
                progressDialog = ProgressDialog.show(this, null, null);
                progressDialog.setCancelable(false);
                progressDialog.setContentView(progressBar);
                if (progressDialog.getWindow() != null)
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // This task receives the spinner and the lesion URL, unlike the consent path's call;
            // lesion_data_url may be null here.
            HttpRequest.connectServer(this, new GetPatientTask(this, patientSsid, patientDB, progressBar, lesion_data_url));
            // Cleared once per handled payload, so only the next showNotification call can open
            // this activity again.
            open = false;
        }
    }

    @Override
    public void onStop() {
        // Dismissing fires the dismiss listener, which finishes the activity, so leaving the
        // screen ends it.
        super.onStop();
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null)
            dialog.dismiss();
        // The progress dialog has no dismiss listener, so it is dismissed here to avoid leaking
        // its window.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Assumes onCreate built the dialog; on the login redirect, the consent path and the
     * parse-failure path, dialog is null.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Only acts when the dialog is visible; a hidden dialog is driven by setButtonClicked instead.
     */
    public void setButtonEnabled() {
        if (show && dialog != null) {
            // When no lesions were loaded, the buttons are enabled directly; when lesions exist,
            // the user also needs total_body_2, otherwise the dialog is dismissed and the activity
            // finishes.
            if (listLesions == null || PageChangeClickListener.Current.getUser(this).getTotal_body_2()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            } else {
                ParseUtils.log(this, "in func setButtonEnabled in PushNotificationActivity: no permission for total_body_2", ParseUtils.ActionType.none, SyncEntity.Type.OTHER, ParseUtils.Level.warning, "failure");
                dialog.dismiss();
            }
        }
    }

    /**
     * In hidden mode, simulates a positive press, which runs the same navigation as a user tap.
     */
    public void setButtonClicked() {
        if (!show && dialog != null)
            onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The neutral cancel button skips this block and falls through to dismiss and finish.
        if (which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_POSITIVE) {
            // The submission build always opens the dashboard with fragment_extra 2, whatever the
            // type, and leaves patientDB open.
            if (WelleLorApplication.isSubmissionApp()) {
                Intent intent = new Intent(this, PatientDashboardActivity.class);
                intent.putExtra("fragment_extra", 2);
                startActivity(intent);
            } else {
                // Closed here because finish follows; the dismiss listener may close it again
                // afterwards.
                patientDB.close();
                Intent intent = null;
                if(type == SyncEntity.Type.DIAGNOSIS) {
                    Diagnosis diagnosis = DiagnosisDatabaseHandler.getInstance(this).getDiagnosis(ssid);
                    if(diagnosis != null) {
                        Checkup checkup = CheckupDatabaseHandler.getInstance(this).getCheckup(diagnosis.getCheckup_id());
                        if(checkup != null) {
                            ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(this);
                            List<Image> images = imageDB.getImageListAll(checkup);
                            // Clears the thumbnail flag on every image of the diagnosis's checkup
                            // before that diagnosis is shown.
                            for(Image image : images) {
                                imageDB.setThumbnail(image, false);
                            }
                        } else
                            ParseUtils.log(this, "Checkup could not be retrieved from database");
                        // The checkup is stored even when it is null; only the failed lookup was
                        // logged above.
                        PageChangeClickListener.Current.setCheckup(this, checkup);
                        PageChangeClickListener.Current.setDiagnosis(this, diagnosis);
                        // Doctors open the diagnosis screen, and patients open their list of
                        // previous diagnoses.
                        intent = LoginActivity.getRole() == User.Role.DOCTOR ? new Intent(this, DiagnosisActivity.class) : new Intent(this, PreviousDiagnosesActivity.class);
                    } else
                        ParseUtils.log(this, "Diagnosis could not be retrieved from database");
                } else if(type == SyncEntity.Type.IMAGE) {
                    WoundDatabaseHandler moleDB = WoundDatabaseHandler.getInstance(this);
                    Wound mole = moleDB.getMole(ssid);
                    if(mole != null) {
                        PageChangeClickListener.Current.setWound(this, mole);
                        intent = new Intent(this, CameraActivity.class);
                        // The negative button is the overview choice; a positive press leaves the
                        // image type extra unset.
                        if (which == DialogInterface.BUTTON_NEGATIVE)
                            intent.putExtra(getString(R.string.image_type), GalleryImage.Type.CLINICAL.ordinal());
                        intent.putExtra(getString(R.string.push_camera), true);
                    }
                } else if (type == SyncEntity.Type.BODY_PART_IMAGE) {
                    intent = new Intent(this, CameraActivity.class);
                    intent.putIntegerArrayListExtra(getString(R.string.mole_ssids), listSsidsMole);
                    ArrayList<Integer> lesions = new ArrayList<>();
                    // Here listLesions is non-null, because GetSerialImagingData sets type to
                    // BODY_PART_IMAGE only after creating the list.
                    for (BodyPartMole bodyPartMole : listLesions) {
                        lesions.add(bodyPartMole.getSsid());
                    }
                    intent.putIntegerArrayListExtra(getString(R.string.lesions), lesions);
                }
                // The extra defaults to true. The back stack is Login, then WoundList for doctors
                // only, then Wound, then the target, so pressing back moves through those screens.
                if (intent != null && getIntent().getBooleanExtra(getString(R.string.intent_root_activity), true)) {
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    Intent intentHome = new Intent(this, LoginActivity.class);
                    intentHome.putExtra(getString(R.string.intent_root_activity), true);
                    stackBuilder.addNextIntent(intentHome);
                    if (LoginActivity.getRole() == User.Role.DOCTOR)
                        stackBuilder.addNextIntent(new Intent(this, WoundListActivity.class));
                    stackBuilder.addNextIntent(new Intent(this, WoundActivity.class));
                    stackBuilder.addNextIntent(intent);
                    stackBuilder.startActivities();
                } else if (intent != null)
                    startActivity(intent);
            }
        }
        // The dismiss listener also calls finish; both run on every button, including cancel.
        dialog.dismiss();
        finish();
    }

    /**
     * Inner class that writes the outer fields listLesions and type from its background thread;
     * onPostExecute passes the trimmed list on to FullBodyImagingTask.
     */
    class GetSerialImagingData extends AsyncTask<Void, Void, Boolean> {

        Context context;
        View progressBar;
        String url;
        int patient_id;
        PatientDatabaseHandler patientDB;

        public GetSerialImagingData(Context context, View progressBar, String url, int patient_id, PatientDatabaseHandler patientDB) {
            this.context = context;
            this.progressBar = progressBar;
            this.url = url;
            this.patient_id = patient_id;
            this.patientDB = patientDB;
        }

        @Override
        protected void onPreExecute() {
            HttpRequest.showProgress(progressBar, true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Prefixes BASE_URL each time doInBackground runs; an AsyncTask runs it at most once,
            // so the path is only prefixed once.
            url = WelleLorApplication.BASE_URL + url;
            JSONObject json = HttpRequest.get(context, url);
            boolean success = false;
            try {
                // Success requires response.message to equal the success string; any missing key
                // throws and leads to the catch below.
                success = json.getJSONObject(context.getString(R.string.response)).getString(context.getString(R.string.message)).equals(context.getString(R.string.success));
                if (success) {
                    JSONObject jsonObject = json.getJSONObject(context.getString(R.string.object));
                    // The pairs array is read only when a lesions object is present; otherwise
                    // success stays true with listLesions unchanged.
                    if (jsonObject.has(context.getString(R.string.lesions))) {
                        List<LesionPair> lesionPairList = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray(context.getString(R.string.pairs));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonLesionPair = jsonArray.getJSONObject(i);
                            LesionPair pair = new LesionPair();
                            pair.setPair_id(jsonLesionPair.getInt(context.getString(R.string.pair_id)));
                            pair.setAfter_lesion_id(jsonLesionPair.getInt(context.getString(R.string.after_lesion_id)));
                            pair.setBefore_lesion_id(jsonLesionPair.getInt(context.getString(R.string.before_lesion_id)));
                            lesionPairList.add(pair);
                        }

                        // type is set before the lesion map is parsed, so a later parse error
                        // still leaves it as BODY_PART_IMAGE.
                        listLesions = new ArrayList<>();
                        type = SyncEntity.Type.BODY_PART_IMAGE;
                        jsonObject = jsonObject.getJSONObject(context.getString(R.string.lesions));
                        // lesions is an object keyed by lesion ssid; names() lists the keys and
                        // getInt parses each numeric string. For example, {"12":{...},"15":{...}}
                        // gives the ssids 12 and 15.
                        for (int i = 0; i < jsonObject.length(); i++) {
                            BodyPartMole mole = new BodyPartMole();
                            int ssid = jsonObject.names().getInt(i);
                            mole.setSsid(ssid);
                            JSONObject jsonMole = jsonObject.getJSONObject(String.valueOf(ssid));
                            mole.setImage_id(jsonMole.optInt(context.getString(R.string.image_id)));
                            mole.setMole_id(jsonMole.optInt(context.getString(R.string.mole_id)));
                            // optString gives an empty string when there is no image date, and
                            // that value reaches the last fallback comparison.
                            String date = jsonMole.optString(context.getString(R.string.image_date));
                            mole.setDate(date);
                            listLesions.add(mole);
                        }

                        // For each pair keep only the lesion with the more recent image
                        for (LesionPair pair : lesionPairList) {
                            // Each pair has its own try block, so one failing pair is logged and
                            // the remaining pairs are still trimmed.
                            try {
                                WoundDatabaseHandler woundDB = WoundDatabaseHandler.getInstance(context);
                                ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(context);
                                String dateAfter = null, dateBefore = null;
                                Mole moleAfter = null, moleBefore = null;
                                BodyPartMole bodyPartMoleAfter = null, bodyPartMoleBefore = null;
                                for (BodyPartMole mole : listLesions) {
                                    // Linear scan; when several lesions share the ssid, the last
                                    // match wins.
                                    if (mole.getSsid() == pair.getAfter_lesion_id()) {
                                        String message = "In PushNotificationActivity onCreate. Serial imaging: after lesion";
                                        ParseUtils.log(context, message, ParseUtils.ActionType.none, SyncEntity.Type.BODY_PART_MOLE, mole.getSsid(), mole.getUuid(), "none", ParseUtils.Level.information);
                                        bodyPartMoleAfter = mole;
                                        // The mole and its last image date come from the local
                                        // databases by mole id, so a mole that is not stored
                                        // locally yields null.
                                        moleAfter = woundDB.getMole(mole.getMole_id());
                                        if (moleAfter != null)
                                            dateAfter = imageDB.getLastImageDate(moleAfter.getSsid());
                                    }
                                }
                                for (BodyPartMole mole : listLesions) {
                                    if (mole.getSsid() == pair.getBefore_lesion_id()) {
                                        String message = "In PushNotificationActivity onCreate. Serial imaging: before lesion ";
                                        ParseUtils.log(context, message, ParseUtils.ActionType.none, SyncEntity.Type.BODY_PART_MOLE, mole.getSsid(), mole.getUuid(), "none", ParseUtils.Level.information);
                                        bodyPartMoleBefore = mole;
                                        moleBefore = woundDB.getMole(mole.getMole_id());
                                        if (moleBefore != null)
                                            dateBefore = imageDB.getLastImageDate(moleBefore.getSsid());
                                    }
                                }
                                // Compare last image dates, then mole creation dates, then lesion dates
                                boolean isAfterMoreRecent;
                                // Falls back from image dates to mole creation dates to lesion
                                // dates. For example, if dateAfter is null and dateBefore is set,
                                // the result is false and the after lesion is removed.
                                if (dateAfter != null && dateBefore != null)
                                    isAfterMoreRecent = DateUtil.isDateAfter(dateAfter, dateBefore);
                                else if (dateAfter != null)
                                    isAfterMoreRecent = true;
                                else if (dateBefore != null)
                                    isAfterMoreRecent = false;
                                else if (moleAfter != null && moleBefore != null)
                                    isAfterMoreRecent = DateUtil.isDateAfter(moleAfter.getCreation_date(), moleBefore.getCreation_date());
                                else if (moleAfter != null)
                                    isAfterMoreRecent = true;
                                else if (moleBefore != null)
                                    isAfterMoreRecent = false;
                                else if (bodyPartMoleAfter != null && bodyPartMoleBefore != null)
                                    isAfterMoreRecent = DateUtil.isDateAfter(bodyPartMoleAfter.getDate(), bodyPartMoleBefore.getDate());
                                else if (bodyPartMoleAfter != null)
                                    isAfterMoreRecent = true;
                                else
                                    isAfterMoreRecent = false;

                                String message = "while serial imaging in PushNotificationActivity onCreate. after lesion image newer than before lesion image: " + isAfterMoreRecent;
                                ParseUtils.log(context, message, ParseUtils.ActionType.none, SyncEntity.Type.BODY_PART_MOLE, bodyPartMoleAfter.getSsid(), bodyPartMoleAfter.getUuid(), "none", ParseUtils.Level.information);
                                // Removes the older lesion of the pair by equality, so each
                                // successfully processed pair leaves one of its two lesions in the
                                // list.
                                if (isAfterMoreRecent)
                                    listLesions.remove(bodyPartMoleBefore);
                                else
                                    listLesions.remove(bodyPartMoleAfter);
                            } catch (Exception e) {
                                String message = "caught exception while getting the lesion pair data for searial imaging in" +
                                        "PushNotificationActivity onCreate. Exception is: " + e.getMessage();
                                ParseUtils.log(context, e, getClass(), message, pair.getPair_id(), "", ParseUtils.ActionType.read, SyncEntity.Type.BODY_PART_MOLE_PAIR);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                String message = "caught exception while parsing jsonObject. Exception is: " + e.getMessage();
                // The raw response and the URL are logged together to help trace the parse
                // failure.
                ParseUtils.log(context, e, getClass(), message, -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER, json.toString(), url);
                success = false;
            }
            // A parse error clears the success flag, so full-body imaging does not start.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            HttpRequest.showProgress(progressBar, false);
            if (success) {
                // Casts the context to BaseActivity, so the task must be created with an activity
                // context; the patient is read from the handler passed in.
                HttpRequest.connectServer(context, new FullBodyImagingTask((BaseActivity) context, patientDB.getPatient(patient_id), listLesions, progressBar));
            } else {
                ParseUtils.log(context, "GetSerialImagingData failed.", ParseUtils.ActionType.read, SyncEntity.Type.OTHER, ParseUtils.Level.error, "failure");
            }
        }
    }

    /**
     * Widens the window to the full screen width and parent height, then adds the consent fragment
     * over the content; it needs patientDB, which the consent branch creates.
     */
    protected void getConsentSignature() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        getWindow().setLayout(dm.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT);
        Patient patient = patientDB.getPatient(patientSsid);
        this.consentFragment = new ConsentSignatureFragment(patient, "", true, null);
        getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, consentFragment)
                .commit();
    }
}
