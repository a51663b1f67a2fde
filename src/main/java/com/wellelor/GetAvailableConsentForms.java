/*
 * Fetches a patient's consent forms off the UI thread and keeps only those not yet obtained. A
 * progress bar is shown before the request and hidden after it. doInBackground fills
 * availableForms and flags a failed connection; onPostExecute then tells
 * PatientInformationActivity to skip or remove the consent step on a connection error, or
 * otherwise passes it the list.
 */
package com.wellelor;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetAvailableConsentForms extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set only when the HTTP call returns null; JSON errors leave it false.
     */
    private boolean errorConnecting;
    private Context context;
    private int patientSsid;
    private View progressBar;
    /**
     * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground finishes.
     */
    private ArrayList<ConsentForm> availableForms;

    private boolean isNewPatient;

    GetAvailableConsentForms(Context context, int patientSsid, View progressBar, boolean isNewPatient) {
        this.context = context;
        this.patientSsid = patientSsid;
        this.progressBar = progressBar;
        this.availableForms = new ArrayList<>();
        this.isNewPatient = isNewPatient;
        this.errorConnecting = false;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(progressBar, true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url = WelleLorApplication.BASE_URL
                + context.getString(R.string.url_available_consents, patientSsid, 0);
        JSONObject response = HttpRequest.get(context, url);
        boolean success = false;
        if (response != null) {
            try {
                success = response.getJSONObject(context.getString(R.string.response))
                        .getString(context.getString(R.string.result))
                        .equals(context.getString(R.string.success));

                JSONArray consentFormArray = response.getJSONObject(context.getString(R.string.object))
                        .getJSONArray("available_consent_forms");
                for (int i = 0; i < consentFormArray.length(); i++) {
                    JSONObject consentFormJSON = consentFormArray.getJSONObject(i);
                    // Keeps a form only when its obtained field reads as the string "false"; any
                    // other text, such as "true", skips it.
                    if (consentFormJSON.getString(context.getString(R.string.obtained)).equals(String.valueOf(false))) {
                        ConsentForm c = ConsentForm.getConsentForm(context, consentFormJSON);
                        availableForms.add(c);
                    }
                }
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "Caught Exception at doInBackground of "
                                + "GetAvailableConsentForms. Exception is: " + e.getMessage(), patientSsid,
                        "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            }
        } else {
            errorConnecting = true;
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        HttpRequest.showProgress(progressBar, false);
        if (errorConnecting) {
            Toast.makeText(context, com.wellelor.R.string.error_connection, Toast.LENGTH_SHORT).show();
        }

        // On a connection error a new patient skips signing and an existing one loses the consent
        // fragment; the return prevents showing a list.
        if (errorConnecting && context instanceof PatientInformationActivity) {
            if (isNewPatient) {
                ((PatientInformationActivity) context).skipConsentSignature();
            } else {
                ((PatientInformationActivity) context).removeConsentFragment();
            }
            return;
        }

        // Reached when the connection worked, even if parsing failed or the list is empty.
        if (context instanceof PatientInformationActivity) {
            ((PatientInformationActivity) context).showAvailableConsentForms(availableForms);
        }
    }
}
