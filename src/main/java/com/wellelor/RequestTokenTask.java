/*
 * Requests a single sign-in token from the server on a background thread and stores it with its
 * expiration date in private shared preferences. doInBackground returns true only when the
 * response message equals the success string. onPostExecute then runs on the UI thread, so
 * setHasTempPw must be called before execute to take effect.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

class RequestTokenTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    /**
     * False unless set; when true, a successful request opens the change-password screen instead
     * of notifying a fragment.
     */
    private boolean hasTempPw;

    RequestTokenTask(Context context) {
        this.context = context;
    }

    void setHasTempPw(boolean hasTempPw) {
        this.hasTempPw = hasTempPw;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(Void... unused){


        String urlString = WelleLorApplication.BASE_URL + context.getString(R.string.url_request_token);
        // A GET to BASE_URL plus the token path resource.
        JSONObject response = HttpRequest.get(context, urlString);
        boolean success = false;
        ParseUtils.log(context, "Requesting single sign in token from server");

        // A null response is logged as a warning, and the task returns false.
        if (response == null) {
            ParseUtils.log(context, "Failure getting sign on token.", ParseUtils.ActionType.none, SyncEntity.Type.OTHER, -1, "", "failure", ParseUtils.Level.warning, "");
        } else {
            try {
                // Every JSON key comes from string resources; a missing key throws JSONException,
                // which is logged rather than rethrown.
                String result = response.getJSONObject(context.getString(R.string.response)).getString(context.getString(R.string.message));
                success = result.equals(context.getString(R.string.success));
                if (success) {
                    JSONObject object = response.getJSONObject(context.getString(R.string.object));
                    String token = object.getString(context.getString(R.string.token));
                    String expirationDate = object.getString(context.getString(R.string.expiration_date));

                    SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_preferences),
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString(context.getString(R.string.key_single_sign_in_token), token);
                    editor.putString(context.getString(R.string.key_single_sign_in_token_expiration_date), expirationDate);

                    // apply updates the in-memory preferences at once and writes to disk
                    // asynchronously.
                    editor.apply();
                }

            } catch (JSONException e) {
                ParseUtils.log(context, e, this.getClass(), "Caught JSONException while getting the single sign in token from the server.", -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            }
        }
        return success;
    }


    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // A temporary password takes precedence and opens the change-password screen. Otherwise
        // the password or appointment fragment of the activity that runs the task is notified,
        // found by tag.
        if (success && hasTempPw) {
            Intent intent = new Intent(context, UserInformationActivity.class);
            intent.putExtra("change_temp_password", true);
            context.startActivity(intent);
        } else if(success && context instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(context.getString(R.string.password));
            if (fragment == null) {
                fragment = fragmentManager.findFragmentByTag(context.getString(R.string.appointment));
            }
            // The fragment found by either tag is notified only if it is a PasswordPolicyFragment.
            if (fragment instanceof PasswordPolicyFragment) {
                ((PasswordPolicyFragment) fragment).tokenUpdated();
            }
        }
    }

}
