/*
 * Fetches one doctor's policy in the background and, on a success result, writes the first policy
 * into the locally stored doctor record. A progress bar is shown before the request, and the
 * result flag and doctor ssid go to DiagnosisActivity afterwards.
 */
package com.wellelor;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetDoctorPolicyTask extends AsyncTask<Void, Void, Boolean> {
    private Activity context;
    private int doctor_ssid;
    private ProgressBar progressBar;

    GetDoctorPolicyTask(Activity context, ProgressBar progressBar, int doctor_ssid) {
        this.context = context;
        this.progressBar = progressBar;
        this.doctor_ssid = doctor_ssid;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(progressBar, true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        JSONObject object = null;
        boolean isPolicy = false;
        DoctorDatabaseHandler dbHandler = new DoctorDatabaseHandler(context);
        // Local record loaded before the request; it is the one updated and saved again on
        // success.
        Doctor doctor = dbHandler.getDoctor(doctor_ssid);

        String url = WelleLorApplication.BASE_URL
                + context.getString(R.string.url_doctor_policy);
        url += "?user_id=" + PageChangeClickListener.Current.getUserId(context);
        // The ssids parameter is a JSON array holding one object with a last_modified date and the
        // doctor ssid.
        url += "&ssids=" + "[{\"last_modified\":\"" + DateUtil.getDate(1) + "\",\"ssid\":" + doctor_ssid + "}]";

        JSONObject response = HttpRequest.get(context, url);
        if (response != null) {
            try {
                // Read before the result field, so a response without an object throws first and
                // the result stays false.
                object = response.getJSONObject(context.getString(R.string.object));

                isPolicy = response.getJSONObject(context.getString(R.string.response))
                        .getString(context.getString(R.string.result))
                        .equals(context.getString(R.string.success));

                if (isPolicy) {
                    try {
                        JSONArray policies = object
                                .getJSONArray(context.getString(R.string.policies));
                        // Only the first policy entry is stored, as its string form; a missing
                        // array is caught below while the result stays true.
                        doctor.setPolicy(policies.get(0).toString());
                        dbHandler.addDoctor(doctor);
                    } catch (JSONException ignored) {
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return isPolicy;
    }

    @Override
    protected void onPostExecute(Boolean isPolicy) {
        HttpRequest.showProgress(progressBar, false);
        // Only DiagnosisActivity is notified, with the result and the doctor ssid.
        if (context instanceof DiagnosisActivity) {
            ((DiagnosisActivity) context).setReferralDoctorPolicy(isPolicy, doctor_ssid);
        }
    }

}
