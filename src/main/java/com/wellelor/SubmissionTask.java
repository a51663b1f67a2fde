/*
 * Sends a case for one mole in the background. onPreExecute locks the submit controls and shows
 * progress. doInBackground syncs, checks that the mole's last checkup has a server id, builds the
 * JSON request from the chosen SubmissionPolicy and posts it. onPostExecute restores the screen
 * and, on success, clears the stored answers and restarts the submission flow. Errors go through
 * showError, which shows a toast on the UI thread and may close the activity, and the progress and
 * button handling happens only when the context is a SubmissionActivity or a
 * SubmissionWizardActivity.
 */
package com.wellelor;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SubmissionTask extends AsyncTask<Void, Void, Boolean> {


    private Activity context;
    private SubmissionPolicy policy;
    private float totalAmount;
    private int moleId;
    private String moleUuid;
    /**
     * Rebuilt in doInBackground to hold only the last checkup's id, so the list passed to the
     * constructor is never sent.
     */
    private List<Integer> checkupIds;
    private String url;

    /**
     * When true, the total amount is sent as 0.
     */
    private boolean useInsurance;

    /**
     * The request body is kept after it is built, so the later log calls can attach it.
     */
    private String json;

    public SubmissionTask(Activity context, SubmissionPolicy policy, float totalAmount, int moleId, String moleUuid, List<Integer> checkupIds, boolean useInsurance) {
        super();
        this.context = context;
        this.policy = policy;
        this.totalAmount = totalAmount;
        this.moleId = moleId;
        this.moleUuid = moleUuid;
        this.checkupIds = checkupIds;
        this.useInsurance = useInsurance;
        json = "";
        url = "";
    }

    @Override
    protected void onPreExecute() {
        if (context instanceof SubmissionActivity) {
            ((SubmissionActivity) context).setButtonEnabled(false);
            ((TextView) context.findViewById(R.id.progress_text)).setText(R.string.submitting_case);
            context.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
            context.findViewById(R.id.orderButton).setEnabled(false);
        } else if (context instanceof SubmissionWizardActivity) {
            ((SubmissionWizardActivity) context).setButtonEnabled(false);
            ((SubmissionWizardActivity) context).showProgressView(true);
        }
        // The URL is set here on the UI thread, before doInBackground reads it.
        url = WelleLorApplication.BASE_URL + context.getString(R.string.url_submission);
        json = "";
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {

        // Try to sync before submitting
        SyncScheduler.syncNow();

        boolean success = false;
        checkupIds = new ArrayList<>();
        // A moleId of 0 or less is replaced by the ssid that the local database holds for the mole
        // with this uuid.
        if (moleId <= 0) {
            moleId = WoundDatabaseHandler.getInstance(context).getMole(context.getString(R.string.uuid), moleUuid).getSsid();
        }

        // Check if the last checkup was synced
        Checkup checkup = CheckupDatabaseHandler.getInstance(context).getLastCheckup(moleId);
        // A checkup without a positive ssid has not reached the server, so the request cannot
        // reference it and the task stops with a connection error.
        if (checkup != null && checkup.getSsid() > 0) {
            checkupIds.add(checkup.getSsid());
        } else {
            ParseUtils.log(context, "Checkup not synced for mole " + moleId);
            showError(R.string.error_connection);
            return false;
        }


        try {
            JSONArray checkups = new JSONArray(checkupIds);
            JSONObject jObject = new JSONObject();
            jObject.accumulate(context.getString(R.string.checkup_ids), checkups);
            // Doctor, clinic, policy and bundle ids come from the policy; a null doctor or bundle
            // price throws a NullPointerException, which the catch below handles.
            jObject.accumulate(context.getString(R.string.doctor_id), policy.getDoctor().getSsid());
            jObject.accumulate(context.getString(R.string.clinic_id), policy.getDoctor().getAccount_id());
            jObject.accumulate(context.getString(R.string.policy_id), policy.getSsid());
            jObject.accumulate(context.getString(R.string.price_item_id), policy.getBundle_price().getSsid());
            // A missing coupon is sent as id 0.
            if (policy.getCoupon() != null) {
                jObject.accumulate(context.getString(R.string.coupon_id), policy.getCoupon().getSsid());
            } else {
                jObject.accumulate(context.getString(R.string.coupon_id), 0);
            }
            if (!useInsurance) {
                jObject.accumulate(context.getString(R.string.total_amount), totalAmount);
            } else {
                jObject.accumulate(context.getString(R.string.total_amount), 0);
            }

            // getJSONForm gives null for a missing form, so each answers key is added only when
            // its form exists.
            JSONObject questionnaireJSON = getJSONForm(policy.getForm());
            if (questionnaireJSON != null) {
                jObject.accumulate(context.getString(R.string.questionnaire_answers), questionnaireJSON);
            }

            JSONObject patientIntakeJSON = getJSONForm(policy.getIntakeForm());
            if (patientIntakeJSON != null) {
                jObject.accumulate(context.getString(R.string.patient_intake_answers), patientIntakeJSON);
            }

            jObject.accumulate(context.getString(R.string.use_medical_insurance), useInsurance);

            json = jObject.toString();

        } catch (JSONException | NumberFormatException | NullPointerException e) {
            ParseUtils.log(context, e, SubmissionActivity.class, context.getString(R.string.error_submission) + ". Caught exception at SubmissionTask. Exception is: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            // cancel(true) makes AsyncTask skip onPostExecute, so none of its handling runs on
            // this path.
            this.cancel(true);
            showError(R.string.error_submission);
            return false;
        }

        ParseUtils.log(context, "Submitting questionnaire", ParseUtils.ActionType.create, SyncEntity.Type.QUESTION, -1, "", "none", ParseUtils.Level.information, json);
        String response = HttpRequest.post(context, url, json, null);

        // A null response is treated as a connection failure.
        if (response == null) {
            success = false;
            ParseUtils.log(context, "SubmissionTask, connection error", ParseUtils.ActionType.create, SyncEntity.Type.QUESTION, -1, "", "failure", ParseUtils.Level.warning, json);
            showError(R.string.error_connection);
        } else {
            try {

                JSONObject object = new JSONObject(response);
                JSONObject resultObject = object.getJSONObject(context.getString(R.string.response));
                String result = resultObject.getString(context.getString(R.string.result));
                // Only a result equal to the success string counts. The whole response is then
                // passed on, so the returned diagnosis list is stored for the current patient.
                if (result.equals(context.getString(R.string.success))) {
                    success = true;

                    // Retrieve the diagnosis / treatment plan
                    Patient patient = PageChangeClickListener.Current.getPatient(context);
                    new WoundListTask(context, new PatientDatabaseHandler(context), patient).setDiagnosisList(object);

                } else {
                    // When the server sets show_message, this task shows no toast and writes no
                    // log.
                    boolean showMessage = resultObject.optBoolean(context.getString(R.string.show_message));
                    success = false;
                    if (!showMessage) {
                        showError(R.string.error_submission);
                        ParseUtils.log(context, "SubmissionTask, cannot submit the case. message: " + resultObject.optString(context.getString(R.string.message), ""), ParseUtils.ActionType.create, SyncEntity.Type.QUESTION, -1, "", "failure", ParseUtils.Level.error, json);
                    }
                }

            } catch (JSONException e) {
                showError(R.string.error_submission);
                ParseUtils.log(context, e, getClass(), "caught JSONException at doInBackground in SubmissionTask", -1, "", ParseUtils.ActionType.create, SyncEntity.Type.QUESTION, json, url);
            }
        }

        return success;
    }


    /**
     * Builds the answers JSON for a form and adds a meta object with the form id, the current
     * patient's ssid and the mole id. It reads moleId as resolved in doInBackground, so it has to
     * run after that lookup. Returns null when form is null.
     */
    private JSONObject getJSONForm(Form form) throws JSONException {
        JSONObject questionnaireJSON = null;
        if (form != null) {
            questionnaireJSON = QuestionnaireFragment.getJSONForm(context, form, getClass());
            JSONObject meta = new JSONObject();
            meta.accumulate(context.getString(R.string.form_id), form.getId());
            Patient patient = PageChangeClickListener.Current.getPatient(context);
            meta.accumulate(context.getString(R.string.patient_id), patient.getSsid());
            meta.accumulate(context.getString(R.string.mole_id), moleId);
            questionnaireJSON.accumulate(context.getString(R.string.meta), meta);
        }
        return questionnaireJSON;
    }


    @Override
    protected void onPostExecute(Boolean success) {
        if (context instanceof SubmissionActivity) {
            ((SubmissionActivity) context).setButtonEnabled(true);
        } else if (context instanceof SubmissionWizardActivity) {
            ((SubmissionWizardActivity) context).finishOrder();
        }
        // On success, the case is reported through the analytics helpers, the stored policy
        // answers for this mole are deleted, and the submission flow restarts.
        if (success) {
            MarketoUtil.selectDoctor(policy.getDoctor().getSsid());
            MixpanelUtil.teledermCaseSubmitted();
            MarketoUtil.submitLesionCase();
            MarketoUtil.logFacebookEvent(context, MarketoUtil.METADATA_TYPE_SUBMIT_LESION_CASE);
            (CheckupDatabaseHandler.getInstance(context)).deletePolicyAnswer(moleId);
            SubmissionUtils.restartSubmission(context, true);
        }
    }

    /**
     * Posts the toast to the UI thread because it is called from doInBackground. The activity is
     * finished unless the error is error_location or the context is a SubmissionWizardActivity.
     * Always returns false.
     */
    private boolean showError(final int errorId) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(errorId), Toast.LENGTH_SHORT).show();
                if (errorId != R.string.error_location) {
                    if (!(context instanceof SubmissionWizardActivity)) {
                        context.finish();
                    }
                }
            }
        });
        return false;
    }

}
