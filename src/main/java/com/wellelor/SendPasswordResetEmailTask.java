/*
 * Asks the server to email a password-reset link to one address and then tells the user the
 * outcome in a toast. doInBackground posts the address as JSON and reads a result and a message
 * from the reply's response object. onPostExecute then runs on the UI thread and shows that
 * message. The message field carries the text from the background step to the UI step. If the
 * request succeeded but the server sent no text, a default text naming the address is shown
 * instead.
 */
package com.wellelor;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to email the user a link for setting a new password, and tells the user how
 * that went.
 */
class SendPasswordResetEmailTask extends AsyncTask<Void, Void, Boolean> {

    private final Activity context;
    private final String email;
    /**
     * Set on each return path of doInBackground and read in onPostExecute. An empty value means
     * the server sent no text.
     */
    private String message;

    /**
     * @param email address of the account; the email goes there
     */
    SendPasswordResetEmailTask(Activity context, String email) {
        this.context = context;
        this.email = email;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_password_reset);
        try {
            JSONObject json = new JSONObject();
            json.put(context.getString(R.string.email), email);
            // A null result is treated as a failed connection, so the user sees the connection
            // error instead of a server message.
            String result = HttpRequest.post(context, url, json.toString(), null, true);
            if (result == null) {
                message = context.getString(R.string.error_connection);
                return false;
            }
            JSONObject response = new JSONObject(result).getJSONObject(context.getString(R.string.response));
            message = response.optString(context.getString(R.string.message), "");
            // Success only when the result string equals the success string. A missing result
            // becomes "" through optString and therefore counts as failure.
            boolean success = response.optString(context.getString(R.string.result)).equals(context.getString(R.string.success));
            ParseUtils.log(context, "password reset email requested", ParseUtils.ActionType.none, SyncEntity.Type.OTHER,
                    success ? ParseUtils.Level.information : ParseUtils.Level.warning, success ? "success" : "failure");
            return success;
        } catch (JSONException e) {
            // Malformed JSON is logged and then reported to the user as a connection error, not as
            // a server message.
            ParseUtils.log(context, e, getClass(), "caught JSONException while requesting a password reset email: " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            message = context.getString(R.string.error_connection);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Only a success with an empty or missing text falls back to the default text. A failure
        // with no text shows no toast at all.
        if (success && (message == null || message.isEmpty())) {
            message = context.getString(R.string.password_reset_email_sent, email);
        }
        if (message != null && !message.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
