/*
 * Lets the logged-in user activate a device by serial number. isActivated is the gate: it returns
 * true for a stored user whose is_activated is 1, and otherwise, given an Activity and a user,
 * shows this dialog. The dialog prefills any stored serial, and OK hands a trimmed non-empty
 * value, wrapped in an ActivateTask, to HttpRequest.connectServer. The task posts user id and
 * serial and, only on a success result, marks the user activated, rewrites the Doctor or Patient
 * record and sets the current user. Back on the UI thread it updates a shown SettingsFragment and
 * toasts the server's message or a fallback.
 */
package com.wellelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activates the user's dermatoscope by its serial number. Dermoscopic photos and the self exam
 * need an activated device. The dialog asks for the serial number and sends it to the server; on
 * success the user is stored as activated with that serial number, and the settings screen shows
 * it.
 */
public class ActivateSerialFragment extends DialogFragment {

    /**
     * The public no-argument constructor lets the framework recreate the dialog after a
     * configuration change.
     */
    public ActivateSerialFragment() {
    }

    public static ActivateSerialFragment newInstance() {
        return new ActivateSerialFragment();
    }

    /**
     * @return whether the logged-in user's device is activated. If not and context is a screen,
     * the activation dialog is shown.
     */
    public static boolean isActivated(Context context) {
        User user = PageChangeClickListener.Current.getUser(context);
        // Only the value 1 counts as activated; 0 or any other value falls through.
        if (user != null && user.getIs_activated() == 1) {
            return true;
        }
        // With a non-Activity context or no logged-in user, false is returned and no dialog is
        // shown.
        if (context instanceof Activity && user != null) {
            newInstance().show(((Activity) context).getFragmentManager(), "dialog");
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final EditText serialField = new EditText(activity);
        // The keyboard is asked for capitals, since serial numbers are typed in upper case.
        serialField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        serialField.setHint(R.string.activate_serial_hint);
        User user = PageChangeClickListener.Current.getUser(activity);
        // A stored serial that UserDatabaseUtil.isMissing does not reject is prefilled, so
        // re-activation starts from the current value.
        if (user != null && !UserDatabaseUtil.isMissing(user.getSerial_number())) {
            serialField.setText(user.getSerial_number());
        }
        // The field is the dialog's whole view, so its side padding is set to the activity margin.
        int margin = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        serialField.setPadding(margin, serialField.getPaddingTop(), margin, serialField.getPaddingBottom());

        return new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(R.string.activate_serial_title)
                .setView(serialField)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Trimmed first; blank input just closes the dialog with no request and no
                    // message.
                    String serial = serialField.getText().toString().trim();
                    if (!serial.isEmpty()) {
                        HttpRequest.connectServer(activity, new ActivateTask(activity, serial));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Sends the serial number and stores the activation.
     */
    private static class ActivateTask extends AsyncTask<Void, Void, Boolean> {

        private final Activity context;
        private final String serial;
        /**
         * Set in the background and read in onPostExecute; it holds the server's text or an error
         * text.
         */
        private String message;

        ActivateTask(Activity context, String serial) {
            this.context = context;
            this.serial = serial;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_activate_serial);
            try {
                JSONObject json = new JSONObject();
                json.put(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
                json.put(context.getString(R.string.serial_number), serial);
                // A null result is treated as no connection.
                String result = HttpRequest.post(context, url, json.toString(), null, true);
                if (result == null) {
                    message = context.getString(R.string.error_connection);
                    return false;
                }
                // The answer must hold an object under the key named by R.string.response; without
                // it JSONException leads to the connection error.
                JSONObject response = new JSONObject(result).getJSONObject(context.getString(R.string.response));
                message = response.optString(context.getString(R.string.message), "");
                // The result must equal the success string exactly. A missing result (optString
                // gives "") is a failure that toasts only the server's message.
                if (!response.optString(context.getString(R.string.result)).equals(context.getString(R.string.success))) {
                    return false;
                }
            } catch (JSONException e) {
                // Any JSON failure, whether building the request or reading the answer, is logged
                // and shown as a connection error.
                ParseUtils.log(context, e, getClass(), "caught JSONException while activating serial number: " + e.getMessage(),
                        -1, "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
                message = context.getString(R.string.error_connection);
                return false;
            }

            // The local user changes only after the server's success. With no stored user, success
            // is still reported.
            User user = PageChangeClickListener.Current.getUser(context);
            if (user != null) {
                user.setSerial_number(serial);
                user.setIs_activated(1);
                // Doctor and Patient records live in separate tables; another User type is only
                // passed to setUser.
                if (user instanceof Doctor) {
                    new DoctorDatabaseHandler(context).addDoctor((Doctor) user);
                } else if (user instanceof Patient) {
                    PatientDatabaseHandler patientDB = new PatientDatabaseHandler(context);
                    patientDB.addPatient((Patient) user);
                    patientDB.close();
                }
                PageChangeClickListener.Current.setUser(context, user);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // The serial is shown only when the settings screen is the fragment in
                // R.id.content.
                Fragment settings = context.getFragmentManager().findFragmentById(R.id.content);
                if (settings instanceof SettingsFragment) {
                    ((SettingsFragment) settings).showSerialNumber(serial);
                }
                // When the server gave no text, the generic success text is shown.
                if (message == null || message.isEmpty()) {
                    message = context.getString(R.string.activate_serial_success);
                }
            }
            // A failure without a server message shows no toast.
            if (message != null && !message.isEmpty()) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
