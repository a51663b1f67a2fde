package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the TBP (total body photography) templates of the user's clinic and keeps the active
 * one for the user, as the JSON that TbpActivity reads back into a TbpTemplate.
 */
public class GetTbpTemplatesTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private View progressView;
    private final int userSsid;

    /**
     * @param progressView shows the progress, or null
     * @param userSsid     the user whose template is kept
     */
    public GetTbpTemplatesTask(Context context, View progressView, int userSsid) {
        this.context = context;
        this.progressView = progressView;
        this.userSsid = userSsid;
    }

    @Override
    protected void onPreExecute() {
        if (progressView != null)
            HttpRequest.showProgress(progressView, true);
    }

    @Override
    public Boolean doInBackground(Void... params) {
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_tbp_template)
                + "?user_id=" + userSsid
                + "&account_id=" + ClinicSelectionFragment.getCurrentClinicId(context, userSsid);
        JSONObject json = HttpRequest.get(context, url, true);
        if (json == null)
            return false;
        try {
            JSONObject response = json.getJSONObject(context.getString(R.string.response));
            if (!response.getString(context.getString(R.string.result)).equals(context.getString(R.string.success)))
                return false;
            // the reply holds one template or a list of them, of which one is active
            JSONObject active = json.optJSONObject(context.getString(R.string.object));
            JSONArray templates = json.optJSONArray(context.getString(R.string.object));
            if (templates != null) {
                active = null;
                for (int i = 0; i < templates.length(); i++) {
                    JSONObject template = templates.getJSONObject(i);
                    if (active == null || template.optBoolean(context.getString(R.string.template_is_active)))
                        active = template;
                    if (template.optBoolean(context.getString(R.string.template_is_active)))
                        break;
                }
            }
            if (active == null)
                return false;
            TbpTemplateDatabaseHandler templateDB = new TbpTemplateDatabaseHandler(context);
            templateDB.addTbpTemplate(userSsid, active.toString());
            templateDB.close();
            return true;
        } catch (JSONException e) {
            ParseUtils.log(context, e, getClass(), "JSONException at doInBackground in GetTbpTemplatesTask: " + e.getMessage(),
                    userSsid, "", ParseUtils.ActionType.read, SyncEntity.Type.DOCTOR, json.toString(), url);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (progressView != null)
            HttpRequest.showProgress(progressView, false);
        // a refresh asked for in the settings is confirmed; the login fetch stays silent
        if (context instanceof Activity && !(context instanceof LoginActivity) && !((Activity) context).isFinishing())
            Toast.makeText(context, success ? R.string.done : R.string.error_connection, Toast.LENGTH_SHORT).show();
        context = null;
        progressView = null;
    }
}
