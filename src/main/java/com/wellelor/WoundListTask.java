/*
 * Pulls one patient's records from the server in the background and merges them into the local
 * databases. onPreExecute picks the patient and decides whether to show progress. doInBackground
 * builds the request URLs from the patient's last_date and ids, then fetches moles, microscope
 * images, clinical images, checkups, diagnoses and self-exams in that order. Each parse helper
 * adds or removes every entry according to its deleted flag and ORs the shared updated flag. The
 * patient's dates advance only when the whole chain succeeds. onPostExecute hides progress, reacts
 * to the host activity's type, starts any follow-up task and drops its held references.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Boolean result is true when the sync was not due or when every fetched list parsed. It is
 * false after a patient/user mismatch, a null response or a JSON error.
 */
public class WoundListTask extends AsyncTask<Void, Void, Boolean>
{
    /**
     * May stay null for the constructors that take no view, so each use of it is checked or tied
     * to an activity type.
     */
    private View progressView;
    /**
     * Only some constructors supply this handler. When it is absent, doInBackground takes it from
     * WoundListActivity or creates a new one, and closes it before returning.
     */
    private PatientDatabaseHandler patientDB;
    /**
     * Re-read from the patient database in doInBackground, so the last_date used in the query is
     * the stored one rather than the one passed in.
     */
    private Patient patient;
    private Context context;
    /**
     * When true the sync runs even if DateUtil.updateAuto says the automatic update is not yet
     * due. Several constructors force it to true.
     */
    private boolean updateManual;
    /**
     * Only when this adapter is set does setMoleList mirror added and removed moles into the list,
     * and it does so on the UI thread.
     */
    private ListViewAdapter adapter;
    /**
     * A task handed to HttpRequest.connectServer at the end of onPostExecute, whether or not this
     * sync succeeded.
     */
    private AsyncTask<Void, Void, Boolean> task;
    /**
     * Started only from onPostExecute, and only for a doctor on HomePageActivity after a
     * successful sync.
     */
    private Intent intent;
    /**
     * ORed by every parse helper, so once any list returns entries it stays true for the rest of
     * this task.
     */
    private boolean updated;

    /**
     * Syncs the current patient's data and adds received moles to the given adapter
     * @param activity = calling activity
     * @param view = progressView
     * @param updateForce = whether to update even if the automatic update is not due
     * @param newAdapter = adapter that receives the synced moles
     */
    public WoundListTask(Activity activity, SwipeRefreshLayout view, boolean updateForce,
                             ListViewAdapter newAdapter)
    {
        // The context is kept as the Activity, because setMoleList casts it back to post adapter
        // changes with runOnUiThread.
        context = activity;
        progressView = view;
        updateManual = updateForce;
        adapter = newAdapter;
    }

    /**
     * Syncs the current patient's data
     * @param activity = calling activity
     * @param view = progressView
     * @param updateForce = whether to update even if the automatic update is not due
     */
    public WoundListTask(Activity activity, SwipeRefreshLayout view, boolean updateForce)
    {
        // No patient is given here, so onPreExecute resolves it from the current page when the
        // task starts.
        context = activity;
        progressView = view;
        updateManual = updateForce;
    }

    /**
     * Connect to server and get moles list according to last_date
     * @param activity = calling activity
     * @param view = progressView
     * @param updateForce = whether to update even if the automatic update is not due
     * @param connectTask = followup server task to be run afterwards
     */
    public WoundListTask(Activity activity, SwipeRefreshLayout view, boolean updateForce,
                             AsyncTask<Void, Void, Boolean> connectTask)
    {
        context = activity;
        progressView = view;
        updateManual = updateForce;
        // The follow-up task is kept only for onPostExecute. This sync itself runs exactly as in
        // the other constructors.
        task = connectTask;
    }

    /**
     * Connect to server and get moles list according to last_date
     * @param activity = calling activity
     * @param newIntent = intent started after a successful sync
     * @param view = progressView
     * @param newPatientDB = Patient Database Handler
     * @param newPatient = Patient object
     */
    public WoundListTask(Activity activity, Intent newIntent, View view, PatientDatabaseHandler
            newPatientDB, Patient newPatient)
    {
        context = activity;
        intent = newIntent;
        progressView = view;
        patientDB = newPatientDB;
        // Forced to true, so the sync never waits for the automatic update interval.
        updateManual = true;
        patient = newPatient;
    }

    /**
     * Sync background with server
     * @param newContext = context
     * @param newPatientDB = Patient Database Handler
     * @param newPatient = Patient object
     */
    public WoundListTask(Context newContext, PatientDatabaseHandler newPatientDB, Patient
            newPatient)
    {
        // No progress view is kept, so onPostExecute's hide call is skipped for this task.
        context = newContext;
        patientDB = newPatientDB;
        patient = newPatient;
        updateManual = true;
    }

    /**
     * Sync background with server for the patient of the current page
     * @param newContext = context
     * @param newPatientDB = Patient Database Handler
     */
    public WoundListTask(Context newContext, PatientDatabaseHandler newPatientDB)
    {
        context = newContext;
        patientDB = newPatientDB;
        // The current page's patient is read now, at construction, not when the task executes.
        patient = PageChangeClickListener.Current.getPatient(newContext);
        updateManual = true;
    }

    @Override
    protected void onPreExecute()
    {
        // fall back to the patient of the current page
        if (patient == null)
            patient = PageChangeClickListener.Current.getPatient(context);
        // With no patient the task cancels itself before doInBackground. A cancelled AsyncTask
        // gets onCancelled instead of onPostExecute, so no progress, broadcast or follow-up task
        // follows.
        if (patient == null)
        {
            cancel(true);
            return;
        }

        // only show progressbar if an update will be made
        if(DateUtil.updateAuto(patient.getLast_date()) || updateManual)
        {
            if(context instanceof WoundListActivity || context instanceof WoundActivity)
                HttpRequest.showProgress(progressView, true);
            else if(progressView != null)
                HttpRequest.showProgress(progressView, true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean ok = true;
        // Captured before any request, so the stored last_date marks the time this sync started.
        String curDate = DateUtil.getDate(0);

        // WoundListActivity's own handler takes priority even over one passed to a constructor. A
        // new handler is built only when none was given.
        if(context instanceof WoundListActivity)
            patientDB = ((WoundListActivity) context).getPatientDB();
        else if(patientDB == null)
            patientDB = new PatientDatabaseHandler(context);

        // Returns the stored row for this patient. The null check below covers the case where no
        // row comes back.
        patient = patientDB.getPatient(patient);

        if(patient != null && (DateUtil.updateAuto(patient.getLast_date()) || updateManual))
        {
            // For example, last_date D, patient ssid 42 and user 7 give
            // "?last_date=D&patient_id=42&user_id=7". Non-patient roles then get "&account_id="
            // plus the current clinic id appended.
            String lastDateStr = "?last_date=" + patient.getLast_date(),
                    patientStr = "&patient_id=" + patient.getSsid(),
                    curUserId = "&user_id=" + PageChangeClickListener.Current.getUserId(context),
                    query = lastDateStr + patientStr + curUserId,
                    account = "",
                    url, imageUrl, diagnosisUrl, dailyUrl, selfExamUrl, microUrl,
                    templateUrl;

            // prevent user from accessing anyone but his data
            if(LoginActivity.getRole() == User.Role.PATIENT &&
                    patient.getSsid() != PageChangeClickListener.Current.getUserId(context))
            {
                // This return happens before any request is sent, so nothing is written for a
                // patient that differs from the logged-in user.
                ParseUtils.log(context, "User not matching " + patientStr + curUserId);
                return false;
            }

            // Only non-patient roles scope their requests to the clinic chosen for the current
            // user.
            if(LoginActivity.getRole() != User.Role.PATIENT)
                account = "&account_id=" + ClinicSelectionFragment.getCurrentClinicId(context,
                        PageChangeClickListener.Current.getUserId(context));

            // Moles, images and diagnoses carry the account part. Checkups and self-exams use the
            // plain query.
            url = WelleLorApplication.BASE_URL + context.getString(R.string.url_mole) +
                    query + account;
            // Clinical and microscope images come from the same endpoint and differ only in
            // image_type, 1 here and 0 for microUrl.
            imageUrl = WelleLorApplication.BASE_URL + context.getString(R.string.url_image) +
                    query + account + "&image_type=1";
            diagnosisUrl = WelleLorApplication.BASE_URL + context.getString(R.string.url_diagnosis) +
                    query + account;
            dailyUrl = WelleLorApplication.BASE_URL + context.getString(R.string.url_checkup) + query;
            selfExamUrl = WelleLorApplication.BASE_URL + context.getString(R.string.url_self_exam) + query;
            microUrl = WelleLorApplication.BASE_URL + context.getString(R.string.url_image) +
                    query + account + "&image_type=0";
            // The template URL has no query string. The fetches below run in a fixed order, and &&
            // makes the first failure skip every later request. Image loading is bracketed by
            // disabling mole list clicks. The template is fetched only for doctors, and its result
            // never affects synced.
            templateUrl = WelleLorApplication.BASE_URL + context.getString(R.string.url_diagnosis_template);

            // get moles and save to db
            boolean synced = setMoleList(HttpRequest.get(context, url));

            // show imported moles in bodymap
            if(context instanceof BodyMapActivity)
                ((BodyMapActivity) context).showMoles();

            // disable mole list clicks until mole images get loaded
            MoleListItem.setClickable(false);

            // get microscope images, then clinical images
            synced = synced && setImageList(HttpRequest.get(context, microUrl), GalleryImage.Type.MICROIMAGE)
                    && setImageList(HttpRequest.get(context, imageUrl), GalleryImage.Type.CLINICAL);

            // enable clicks since mole images are loaded
            MoleListItem.setClickable(true);

            // get daily checkups, diagnoses and self-exam list
            synced = synced && setCheckupList(HttpRequest.get(context, dailyUrl))
                    && setDiagnosisList(HttpRequest.get(context, diagnosisUrl))
                    && setSelfExamList(HttpRequest.get(context, selfExamUrl));

            // get doctor specific diagnosis template
            if(LoginActivity.getRole() == User.Role.DOCTOR)
                setDiagnosisTemplate(HttpRequest.get(context, templateUrl));

            // update patient's last date only if all syncs were successful
            if (synced)
            {
                // The stored row is reloaded so only the two dates change relative to what the
                // database holds now.
                patient = patientDB.getPatient(patient);
                // Both dates take the pre-sync timestamp. The next query then asks for changes
                // since this run began.
                patient.setLast_date(curDate);
                patient.setLast_checked_date(curDate);

                patientDB.editPatient(patient);
            }

            // When the sync was not due, this is skipped and the task reports true without
            // contacting the server.
            ok = synced;
        }

        // This also closes a handler obtained from WoundListActivity, not only one created here.
        if(patientDB != null)
            patientDB.close();

        // do not keep a reference to the service
        if(context instanceof SyncPushService)
            context = null;

        // A false result also comes from the patient/user mismatch return above, which leaves
        // before this close.
        return ok;
    }

    /**
     * Parses the "object" array into Wound entries, stores or removes each in the wound database,
     * and optionally updates the adapter. It returns false for a null response or a JSON error.
     */
    private boolean setMoleList(JSONObject json)
    {
        WoundDatabaseHandler db = WoundDatabaseHandler.getInstance(context);
        boolean ok = true;

        if(json != null)
        {
            try
            {
                // A missing array key, or an element that is not an object, throws and makes the
                // method return false. Entries handled before the bad index stay written.
                JSONArray arr = json.getJSONArray(context.getString(R.string.object));
                for(int i = 0; i < arr.length(); i++)
                {
                    // Each element gets a fresh Wound, so no values carry over from the previous
                    // entry.
                    Wound mole = new Wound();
                    final JSONObject moleJson = arr.getJSONObject(i);

                    // add or remove to db
                    db.setSyncEntity(moleJson, mole);

                    // Entries marked deleted take the removal branch. Only the others are filled
                    // from the JSON fields and stored.
                    if(!mole.getIs_deleted())
                    {
                        // The patient id comes from the synced patient, not from the JSON.
                        mole.setPatient_id(patient.getSsid());
                        // optInt and optString fall back to 0 and the empty string when a key is
                        // missing, so absent fields are stored as those defaults.
                        mole.setX(moleJson.optInt(context.getString(R.string.x)));
                        mole.setY(moleJson.optInt(context.getString(R.string.y)));
                        mole.setFacing(moleJson.optInt(context.getString(R.string.facing)));
                        mole.setBody_site(moleJson.optString(context.getString(R.string.body_site)));
                        mole.setBody_site_main(moleJson.optString(context.getString(R.string.body_site_main)));
                        mole.setTag(moleJson.optString(context.getString(R.string.tag)));
                        // The 3D position and normal arrive as strings and are converted by the
                        // handler's getFloat.
                        mole.setX3d(db.getFloat(moleJson.optString(context.getString(R.string.x3d))));
                        mole.setY3d(db.getFloat(moleJson.optString(context.getString(R.string.y3d))));
                        mole.setZ3d(db.getFloat(moleJson.optString(context.getString(R.string.z3d))));
                        mole.setXn(db.getFloat(moleJson.optString(context.getString(R.string.xn))));
                        mole.setYn(db.getFloat(moleJson.optString(context.getString(R.string.yn))));
                        mole.setZn(db.getFloat(moleJson.optString(context.getString(R.string.zn))));
                        mole.setType(moleJson.optInt(context.getString(R.string.mole_type)));
                        mole.setSpot_order(moleJson.optInt(context.getString(R.string.spot_order_json)));
                        mole.setCreation_date(moleJson.optString(context.getString(R.string.creation_date)));
                        mole.setColor(moleJson.optString(context.getString(R.string.color)));
                        mole.setColor_label(moleJson.optString(context.getString(R.string.color_label)));
                        mole.setIs_custom_color(moleJson.optBoolean(context.getString(R.string.is_custom_color)));
                        mole.setIs_custom_color(moleJson.optBoolean(context.getString(R.string.is_custom_color)));
                        // The icon falls back explicitly to the empty string when the key is
                        // missing.
                        mole.setIcon(moleJson.optString(context.getString(R.string.icon), ""));
                        mole.setSkin_condition(moleJson.optString(context.getString(R.string.mole_skin_condition)));
                        mole.setSkin_condition_other(moleJson.optString(context.getString(R.string.mole_skin_condition_other)));
                        mole.setCan_edit(moleJson.optBoolean(context.getString(R.string.can_edit)));

                        // The list is touched only when addMole reports true, so a false result
                        // leaves the adapter as it was.
                        if(db.addMole(mole))
                        {
                            if(adapter != null)
                            {
                                // The item is built on the worker thread. Only the adapter changes
                                // are posted to the UI thread.
                                final MoleListItem item = new MoleListItem((Activity) context, mole);
                                ((Activity) context).runOnUiThread(new Runnable() { public void run() {
                                        // If the adapter holds a single placeholder, that
                                        // placeholder is replaced by the first real mole rather
                                        // than shown alongside it.
                                        if (adapter.getCount() == 1 &&
                                                adapter.getItem(0) instanceof PlaceholderListItem)
                                            adapter.remove(adapter.getItem(0));
                                        adapter.add(item);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Only a removal that the database reports as done is mirrored in the
                        // list.
                        if(db.removeMole(mole))
                            if(adapter != null)
                            {
                                // The mole is copied into a final local for the anonymous Runnable
                                // below.
                                final Wound removed = mole;
                                ((Activity) context).runOnUiThread(new Runnable() { public void run() {
                                        // Matches list items by ssid and removes only the first
                                        // match, then stops scanning.
                                        for(int j = 0; j < adapter.getCount(); j++)
                                        {
                                            final Item item = adapter.getItem(j);
                                            if (item instanceof MoleListItem &&
                                                    ((MoleListItem) item).getMole().getSsid() == removed.getSsid())
                                            {
                                                adapter.remove(item);
                                                adapter.notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                    }
                                });
                            }
                    }
                }

                // The flag is set even if every entry was a deletion.
                updated = updated || arr.length() > 0;
                // The broadcast is sent after every successful parse, including an empty array, so
                // listeners refresh even with no changes.
                context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
            }
            catch(JSONException e)
            {
                // The raw response is attached to the log entry for diagnosis.
                ok = false;
                ParseUtils.log(context, e, getClass(), "caught JSONException while creating moles list from jsonArray at setMoleList in WoundListTask. Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.MOLE, json.toString(), "");
            }
        }
        else
            ok = false;

        // A null response, such as a failed request, counts as failure and stops the rest of the
        // chain.
        return ok;
    }

    /**
     * Stores or removes each image of the given type for the current patient. It returns false on
     * a null response or a JSON error.
     */
    private boolean setImageList(JSONObject json, GalleryImage.Type type)
    {
        ImageDatabaseHandler db = ImageDatabaseHandler.getInstance(context);
        boolean ok = true;
        if(json != null)
        {
            try
            {
                JSONArray imgs = json.getJSONArray(context.getString(R.string.object));
                // get position of first time most recent img is downloaded
                int recentIndex = db.getLastThumbnailUpdate(imgs);

                // Only the entry whose index equals recentIndex is passed true to setImage.
                for(int i = 0; i < imgs.length(); i++)
                {
                    Image img = new Image();
                    JSONObject imgJson = imgs.getJSONObject(i);

                    // The type and patient id are set before setSyncEntity, so both are in place
                    // whichever branch follows.
                    img.setImage_type(type);
                    img.setPatient_id(patient.getSsid());
                    db.setSyncEntity(imgJson, img);

                    if(!img.getIs_deleted())
                    {
                        db.setImage(imgJson, img, i == recentIndex);
                        // setImage fills the image from its JSON before addImage writes it.
                        db.addImage(img);
                    }
                    else
                        db.removeImage(img);
                }

                // The flag is raised for either image type, so the microscope and clinical passes
                // both feed it.
                updated = updated || imgs.length() > 0;
            }
            catch(JSONException e)
            {
                ok = false;
                ParseUtils.log(context, e, getClass(), "caught JSONException while creating images list from jsonArray at setImageList in WoundListTask. Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.IMAGE, json.toString(), "");
            }
        }
        else ok = false;

        return ok;
    }

    /**
     * Stores checkups together with their nested question answers. A malformed question is logged
     * and skipped without failing the checkup or the method.
     */
    private boolean setCheckupList(JSONObject json)
    {
        CheckupDatabaseHandler db = CheckupDatabaseHandler.getInstance(context);
        boolean ok = true;
        if(json != null)
        {
            try
            {
                JSONArray arr = json.getJSONArray(context.getString(R.string.object));
                for(int i = 0; i < arr.length(); i++)
                {
                    Checkup checkup = new Checkup();
                    JSONObject checkupJson = arr.getJSONObject(i);

                    // add or remove to db
                    db.setSyncEntity(checkupJson, checkup);

                    if(!checkup.getIs_deleted())
                    {
                        // Each checkup is linked to a mole and a clinical image by the ids in the
                        // JSON. Missing ids become 0.
                        checkup.setMole_id(checkupJson.optInt(context.getString(R.string.mole_id)));
                        checkup.setClinical_image_id(checkupJson.optInt(context.getString(R.string.clinical_image_id)));
                        checkup.setDate(checkupJson.optString(context.getString(R.string.date)));
                        checkup.setPatient_id(patient.getSsid());

                        // The checkup is stored before its questions, which reference its ssid.
                        db.addCheckup(checkup);

                        // optJSONArray returns null when the key is absent, so a checkup without
                        // answers stores no questions.
                        JSONArray arr2 = checkupJson.optJSONArray(context.getString(R.string.question_answers));
                        if(arr2 != null)
                            for(int j = 0; j < arr2.length(); j++)
                            {
                                try
                                {
                                    Question question = new Question();
                                    JSONObject questionJson = arr2.getJSONObject(j);

                                    // add question to db
                                    question.setSsid(questionJson.optInt(context.getString(R.string.ssid)));
                                    question.setDescription(questionJson.optString(context.getString(R.string.question_text)));
                                    question.setAnswer(questionJson.optString(context.getString(R.string.answer_text)));
                                    question.setDate(questionJson.optString(context.getString(R.string.date)));
                                    // This uses the checkup's ssid as filled by setSyncEntity, not
                                    // a value from the question JSON.
                                    question.setCheckup_id(checkup.getSsid());

                                    db.addQuestionAnswer(question);
                                }
                                catch(JSONException e)
                                {
                                    // A failed question is logged with the checkup's ssid and
                                    // uuid. The loop then continues with the next question.
                                    ParseUtils.log(context, e, getClass(), "caught JSONException while creating questions list for checkup from jsonArray at setCheckupList in WoundListTask. Exception is: " + e.getMessage(), checkup.getSsid(), checkup.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP, checkupJson.toString(), "");
                                }
                            }
                    }
                    else
                        db.removeCheckup(checkup);
                }
                // Only the outer array's length counts here. Question answers do not affect the
                // flag.
                updated = updated || arr.length() > 0;
            }
            catch(JSONException e)
            {
                ok = false;
                // An error in the outer array or a checkup element fails the whole method.
                // Questions have their own catch above.
                ParseUtils.log(context, e, getClass(), "caught JSONException at setCheckupList in WoundListTask. Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP, json.toString(), "");
            }
        }
        else ok = false;

        return ok;
    }

    /**
     * Stores or removes diagnoses, then triggers the handler's news lookup and notifies the UI.
     * Unlike the other parsers it is public.
     */
    public boolean setDiagnosisList(JSONObject json)
    {
        DiagnosisDatabaseHandler db = DiagnosisDatabaseHandler.getInstance(context);
        boolean ok = true;
        if(json != null)
        {
            try
            {
                JSONArray arr = json.getJSONArray(context.getString(R.string.object));
                for(int i = 0; i < arr.length(); i++)
                {
                    // Declared final like the adapter items, although no inner class here captures
                    // it.
                    final Diagnosis diagnosis = new Diagnosis();
                    JSONObject diagnosisJson = arr.getJSONObject(i);

                    // add or remove to db
                    db.setSyncEntity(diagnosisJson, diagnosis);

                    // Deleted diagnoses are removed. All others are rebuilt field by field from
                    // the JSON.
                    if(!diagnosis.getIs_deleted())
                    {
                        diagnosis.setPatient_id(patient.getSsid());
                        diagnosis.setCheckup_id(diagnosisJson.optInt(context.getString(R.string.checkup_id)));
                        diagnosis.setParent_diagnosis_id(diagnosisJson.optInt(context.getString(R.string.parent_diagnosis_id)));
                        diagnosis.setDoctor_id(diagnosisJson.optInt(context.getString(R.string.doctor_id)));
                        diagnosis.setReferred_doctor_id(diagnosisJson.optInt(context.getString(R.string.referred_doctor_id)));
                        // Numeric fields such as status, interval and doctor ids default to 0 when
                        // missing.
                        diagnosis.setStatus_id(diagnosisJson.optInt(context.getString(R.string.status_id)));
                        diagnosis.setInterval(diagnosisJson.optInt(context.getString(R.string.interval)));
                        diagnosis.setIs_on_site(diagnosisJson.optBoolean(context.getString(R.string.is_on_site)));
                        diagnosis.setDoctor(diagnosisJson.optString(context.getString(R.string.doctor)));
                        diagnosis.setNotes(diagnosisJson.optString(context.getString(R.string.notes)));
                        diagnosis.setDate(diagnosisJson.optString(context.getString(R.string.date)));
                        diagnosis.setIs_office_visit(diagnosisJson.optBoolean(context.getString(R.string.is_office_visit)));
                        diagnosis.setDiagnosis_type(diagnosisJson.optInt(context.getString(R.string.diagnosis_visit_type)));
                        diagnosis.setBiopsy_type(diagnosisJson.optString(context.getString(R.string.biopsy_type)));
                        diagnosis.setAccess_token(diagnosisJson.optString(context.getString(R.string.access_token)));
                        diagnosis.setCustomFollowupDate(diagnosisJson.optString(context.getString(R.string.custom_date_key)));
                        diagnosis.setAmended_diagnosis_id(diagnosisJson.optInt(context.getString(R.string.amendment_tag)));

                        // Primary, secondary and tertiary types are each built from a name/id
                        // pair. Missing keys give name "" and id 0.
                        DiagnosisType primary = new DiagnosisType();
                        primary.setName(diagnosisJson.optString(context.getString(R.string.primary_diagnosis_name)));
                        primary.setId(diagnosisJson.optInt(context.getString(R.string.primary_diagnosis_id)));
                        diagnosis.setPrimary_diagnosis(primary);

                        DiagnosisType secondary = new DiagnosisType();
                        secondary.setName(diagnosisJson.optString(context.getString(R.string.secondary_diagnosis_name)));
                        secondary.setId(diagnosisJson.optInt(context.getString(R.string.secondary_diagnosis_id)));
                        diagnosis.setSecondary_diagnosis(secondary);

                        DiagnosisType tertiary = new DiagnosisType();
                        tertiary.setName(diagnosisJson.optString(context.getString(R.string.tertiary_diagnosis_name)));
                        tertiary.setId(diagnosisJson.optInt(context.getString(R.string.tertiary_diagnosis_id)));
                        diagnosis.setTertiary_diagnosis(tertiary);

                        // Prescriptions
                        List<String> items = new ArrayList<>();
                        // The prescriptions array is flattened into one newline-separated string.
                        // For example, ["A","B"] becomes "A\nB", and a missing or empty array
                        // becomes "".
                        JSONArray prescriptions = diagnosisJson.optJSONArray(context.getString(R.string.diagnosis_prescriptions));
                        if (prescriptions != null && prescriptions.length() > 0)
                            for (int j = 0; j < prescriptions.length(); j++)
                                items.add(prescriptions.optString(j));
                        diagnosis.setPrescriptions(TextUtils.join("\n", items));

                        diagnosis.setLab_report_url(diagnosisJson.optString(context.getString(R.string.lab_report_url)));
                        // The creation date is read the same way as for moles, defaulting to the
                        // empty string.
                        diagnosis.setCreation_date(diagnosisJson.optString(context.getString(R.string.creation_date)));

                        // Create entry in db
                        db.addDiagnosis(diagnosis);
                    }
                    else
                        db.removeDiagnosis(diagnosis);

                    // The notification count is refreshed once per processed entry, for both added
                    // and removed diagnoses.
                    if(context instanceof BaseActivity)
                        NavigationMenu.showNotificationCount((BaseActivity) context);
                }

                // This still uses the previous last_date, since the patient's dates advance only
                // after the whole chain succeeds.
                db.getNews(patient.getLast_date());

                updated = updated || arr.length() > 0;

                // On PushNotificationActivity the button is set on the UI thread instead of
                // sending the sync broadcast.
                if (context instanceof PushNotificationActivity)
                {
                    final PushNotificationActivity activityContext = (PushNotificationActivity) context;
                    activityContext.runOnUiThread(new Runnable() { public void run() {
                            activityContext.setButtonClicked();
                        }
                    });
                }
                else
                    context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));

            }
            catch(JSONException e)
            {
                ok = false;
                // Any JSON error here fails the method, and with it the self-exam fetch that
                // follows in the chain.
                ParseUtils.log(context, e, getClass(), "caught JSONException at setDiagnosisList in WoundListTask. Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP, json.toString(), "");
            }
        }
        else ok = false;

        return ok;
    }

    /**
     * Stores the raw template JSON as a string in the app's private shared preferences. A null
     * response leaves any previously stored template untouched.
     */
    public void setDiagnosisTemplate(JSONObject json)
    {
        if(json != null)
            context.getSharedPreferences(context.getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE).edit().putString(context.getString(R.string.key_diagnosis_template),
                    json.toString()).apply();
    }

    /**
     * Follows the same add-or-remove pattern as the other parsers, for self-exam records.
     */
    private boolean setSelfExamList(JSONObject json)
    {
        SelfExamDatabaseHandler db = SelfExamDatabaseHandler.getInstance(context);
        boolean ok = true;
        if(json != null)
        {
            try
            {
                JSONArray arr = json.getJSONArray(context.getString(R.string.object));
                for(int i = 0; i < arr.length(); i++)
                {
                    SelfExam selfExam = new SelfExam();
                    JSONObject selfExamJson = arr.getJSONObject(i);

                    // add or remove to db
                    db.setSyncEntity(selfExamJson, selfExam);

                    if(!selfExam.getIs_deleted())
                    {
                        selfExam.setPatient_id(patient.getSsid());
                        selfExam.setCheckup_id(selfExamJson.optInt(context.getString(R.string.checkup_id)));
                        selfExam.setDate(selfExamJson.optString(context.getString(R.string.date)));
                        // The four step values default to 0 when absent.
                        selfExam.setStep1(selfExamJson.optInt(context.getString(R.string.step1)));
                        selfExam.setStep2(selfExamJson.optInt(context.getString(R.string.step2)));
                        selfExam.setStep3(selfExamJson.optInt(context.getString(R.string.step3)));
                        selfExam.setStep4(selfExamJson.optInt(context.getString(R.string.step4)));

                        db.addSelfExam(selfExam);
                    }
                    else
                        db.removeSelfExam(selfExam);
                }
                // The flag is raised for any non-empty self-exam array.
                updated = updated || arr.length() > 0;
            }
            catch(JSONException e)
            {
                ok = false;
                ParseUtils.log(context, e, getClass(), "caught JSONException at setSelfExamList in WoundListTask. Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP, json.toString(), "");
            }
        }
        else ok = false;

        // Self-exams are the last list in the chain, so this result decides the final value of
        // synced.
        return ok;
    }

    @Override
    protected void onPostExecute(final Boolean ok)
    {
        // re-enable mole list items
        MoleListItem.setClickable(true);

        // Views passed through constructors without one stay null, so hiding is skipped for them.
        if(progressView != null)
            HttpRequest.showProgress(progressView, false);

        if(context instanceof PushNotificationActivity)
        {
            // This is true when the push payload in the activity's intent has a lesion_data_url
            // key. Missing extras or unparsable JSON are logged and leave it false.
            boolean loadTBP = false;

            // keep the progress shown if the push data carries a lesion data url
            try
            {
                loadTBP = (new JSONObject(((PushNotificationActivity) context)
                        .getIntent().getExtras().getString(context.getString(R.string.push_data))))
                        .has(context.getString(R.string.lesion_data_url));
            }
            catch(Exception e)
            {
                ParseUtils.log(context, e, getClass(), "caught exception while checking if needed to wait for TBP at onPostExecute in WoundListTask. Exception is: " + e.getLocalizedMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            }

            // When the payload has no such URL, the sync result decides whether the button is
            // enabled or the dialog is dismissed.
            if (!loadTBP)
            {
                // enable notification button or dismiss dialog after update
                if (ok)
                    ((PushNotificationActivity) context).setButtonEnabled();
                else
                    ((PushNotificationActivity) context).dismissDialog();
            }
            else
                HttpRequest.showProgress(progressView, true);
        }
        else if (context instanceof HomePageActivity &&
                LoginActivity.getRole() == User.Role.DOCTOR)
        {
            // The handler may already be closed by doInBackground. The null check only guards a
            // handler that was never assigned.
            if(patientDB != null)
                patientDB.close();

            // open the pending intent after a successful sync
            if(ok && intent != null)
                context.startActivity(intent);
            else if(!ok)
                Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
            else
                context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
        }
        else if(ok)
            context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));


        // The follow-up task runs after both success and failure.
        if(task != null)
            HttpRequest.connectServer(context, task);

        // The view, adapter and context are cleared so the finished task no longer holds them.
        progressView = null;
        adapter = null;
        context = null;
    }
}
