/*
 * Drives the password sign-in screen. It fills and validates the email and password form, toggles
 * the social sign-in buttons and a powered-by banner as focus, layout and progress change, and
 * offers registration routes chosen by role. A valid form becomes a JSON body handed to
 * UserLoginTask, whose instance is kept in the host LoginActivity's mAuthTask so only one request
 * runs at a time. The task parses the reply off the main thread and stores account details in
 * shared preferences. Its onPostExecute then loads the user, retries against a new subdomain,
 * opens registration, or falls back to setEncryptionKey for an offline login against a locally
 * stored password hash and encrypted database key. onResume separately installs an app update that
 * has already been downloaded.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.InstallStatus;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most paths assume LoginActivity as host: several methods cast getActivity() or the task's
 * context to LoginActivity and read or write its static role and its mAuthTask.
 */
public class LoginFragment extends Fragment {

    /**
     * Request code for the new-user form started with startActivityForResult in
     * UserLoginTask.onPostExecute; because the activity starts it, the result goes to the
     * activity, not to this fragment.
     */
    private static final int SEARCH_COUNTRY_REQUEST = 1;
    /**
     * Static, so it is shared by every UserLoginTask: doInBackground sets it when the server
     * reports a wrong subdomain, and onPostExecute reads it to retry and then clears it.
     */
    private static boolean is_wrong_subdomain;
    /**
     * Writes straight into LoginActivity's static role, which getRole and the login JSON both
     * read.
     */
    public static void setRole(int role) {
        LoginActivity.role = role;
    }

    /**
     * Role being used to log in (PATIENT vs. DOCTOR)
     * @return Doctor or Patient
     */
    public static User.Role getRole() {
        // Only the value 2 maps to DOCTOR; any other stored value counts as PATIENT.
        return LoginActivity.role == 2 ? User.Role.DOCTOR : User.Role.PATIENT;
    }

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View layout;

    /**
     * Copy of the trimmed password from the latest attemptLogin; set back to null at the end of
     * every UserLoginTask.onPostExecute.
     */
    private String userPassword;

    /**
     * Username to prefill, taken in onCreateView from the registration intent or from shared
     * preferences. setEncryptionKey and onPostExecute later compare it with the email field to
     * tell a returning user from a different one.
     */
    private String username;
    private SharedPreferences sharedPreferences;
    /**
     * Whether the form starts visible; setShowLogin has to run before onCreateView, which applies
     * this value through showLogin at its end.
     */
    private boolean showLogin = true;

    public void setShowLogin(boolean showLogin) {
        this.showLogin = showLogin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the activity check so a view is returned even when detached; in that
        // case no listeners are wired and the view fields stay null.
        layout = inflater.inflate(R.layout.fragment_login, container, false);

        final Activity activity = getActivity();
        if (activity == null) {
            return layout;
        }
        sharedPreferences = activity.getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        // A login launched from registration prefills the username that screen passed; otherwise
        // the last saved username is used, or an empty string when none was saved.
        if (activity.getIntent().hasExtra(getString(R.string.login_from_register))) {
            username = activity.getIntent().getStringExtra(getString(R.string.username));
        }
        else
            username = sharedPreferences.getString(getString(R.string.username), "");
// Set up the login form.

        final View.OnFocusChangeListener focusChangeListener = (view, hasFocus) -> {
            // While either field has focus, the social buttons and the powered-by banner are
            // hidden, and losing focus brings them back. The divider is only toggled when
            // isDermTech() is false.
            int visibility = hasFocus ? View.GONE : View.VISIBLE;
            layout.findViewById(R.id.login_google).setVisibility(visibility);
            layout.findViewById(R.id.login_fb).setVisibility(visibility);
            showPoweredByView(visibility);
            if (!WelleLorApplication.isDermTech())
                layout.findViewById(R.id.login_or).setVisibility(visibility);
        };
        // Screen height in pixels, the reference for where the marker view sits in the layout
        // listener below.
        int height = getResources().getDisplayMetrics().heightPixels;
        final ScrollView scrollView = layout.findViewById(R.id.scrollView);
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener () {
            // Scroll offset saved just before the buttons are toggled and restored on every layout
            // pass, so showing or hiding them does not move the form.
            int scroll;
            @Override
            public void onGlobalLayout() {
                if (getActivity() instanceof LoginActivity) {
                    View v = getActivity().findViewById(R.id.test_view);
                    // Buttons hide when the marker view's Y lies strictly between 0 and three
                    // quarters of the screen height, or while the progress bar is visible. For a
                    // 2000-pixel screen the limit is 1500, so Y = 900 hides them and Y = 1700
                    // shows them.
                    int visibility = (v.getY() < (float) height * 3 / 4 && v.getY() > 0) || (layout.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
                    // Only a change of state saves the offset and toggles views, so repeated
                    // layout passes in the same state do nothing but restore the scroll.
                    if (layout.findViewById(R.id.login_google).getVisibility() != visibility) {
                        scroll = scrollView.getScrollY();
                        layout.findViewById(R.id.login_google).setVisibility(visibility);
                        layout.findViewById(R.id.login_fb).setVisibility(visibility);
                        layout.findViewById(R.id.login_or).setVisibility(visibility);
                        showPoweredByView(visibility);
                    }
                    // Runs on every pass, restoring the offset saved at the most recent toggle (0
                    // before the first one).
                    scrollView.scrollTo(0, scroll);
                }
            }
        };
        mEmailView = layout.findViewById(R.id.email);
        mEmailView.setOnFocusChangeListener(focusChangeListener);
        // The tree observer is shared by views in the same window, so this listener fires for any
        // layout change on the screen, not just the email field.
        mEmailView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        mPasswordView = layout.findViewById(R.id.password);
        mPasswordView.setOnFocusChangeListener(focusChangeListener);
        mPasswordView.setTypeface(Typeface.DEFAULT);
        mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            // Only IME_NULL, which an Enter key press reports, submits the form; other editor
            // actions return false so their default handling still runs.
            if (id == EditorInfo.IME_NULL) {
                attemptLogin(textView);
                return true;
            }
            return false;
        });

        TextView registerLink = layout.findViewById(R.id.register_link);
        // The submission app gets a colored link that goes straight to the new-patient form; other
        // builds get an underlined link that opens the role-based registration dialog.
        if (WelleLorApplication.isSubmissionApp()) {
            registerLink.setTextColor(activity.getResources().getColor(R.color.app_color_secondary_border));
            registerLink.setOnClickListener(this::registerDermApp);
        } else {
            registerLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            registerLink.setOnClickListener(this::register);
        }
        showPoweredByView(View.VISIBLE);
        layout.findViewById(R.id.forgot_password_button).setOnClickListener(this::forgotPassword);
        layout.findViewById(R.id.sign_in_button).setOnClickListener(this::attemptLogin);
        // Also clears any leftover field errors and empties the password field.
        setLogin(username);

        // The two social sign-in fragments go into their button containers in separate
        // transactions. commit throws IllegalStateException once the activity's state has been
        // saved; that case is only logged and the containers stay empty.
        try {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_fb, LoginFacebookFragment.newInstance(getString(R.string.action_sign_in_short))).commit();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_google, LoginGoogleFragment.newInstance(getString(R.string.action_sign_in_short))).commit();
        } catch (IllegalStateException e) {
            ParseUtils.log(getActivity(), e, getClass(), "caught IllegalStateException while replacing google login fragment and facebook login fragment: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }

        // Applied last, after the fragments are placed, so a hidden start also hides the social
        // containers.
        showLogin(showLogin);

        return layout;
    }


    /**
     * Hides or shows every sign-in control together, disables the password field while hidden and
     * swaps in the progress bar. Does nothing until onCreateView has inflated the layout.
     */
    public void showLogin(boolean show) {
        if (layout != null) {
            ProgressBar mProgressView = layout.findViewById(R.id.progressBar);
            mPasswordView.setEnabled(show);
            int visibility = show ? View.VISIBLE : View.GONE;
            layout.findViewById(R.id.sign_in_button).setVisibility(visibility);
            layout.findViewById(R.id.login_fb).setVisibility(visibility);
            layout.findViewById(R.id.login_google).setVisibility(visibility);
            layout.findViewById(R.id.login_or).setVisibility(visibility);
            layout.findViewById(R.id.register_link).setVisibility(visibility);
            showPoweredByView(visibility);
            layout.findViewById(R.id.forgot_password_button).setVisibility(visibility);
            // The progress bar is toggled only when it currently matches the controls' target
            // visibility: visible while the form is being shown, or gone while it is being hidden.
            // Otherwise it is already in the opposite state and is left alone.
            if (mProgressView.getVisibility() == visibility) {
                HttpRequest.showProgress(mProgressView, !show);
            }
        }
    }

    /**
     * Needs both views from onCreateView; it resets errors and the password but sets the email to
     * the given text as is, including null.
     */
    public void setLogin(String email) {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mEmailView.setText(email);
        mPasswordView.setText("");
    }

    /**
     * Opens the forgot-password flow as a fragment added without a container and pushed on the
     * back stack under the password tag, so Back removes it.
     */
    public void forgotPassword(View v) {
        PasswordPolicyFragment fragment = new PasswordPolicyFragment(getActivity(), PasswordPolicyFragment.Type.FORGOT, false);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        ft.add(fragment, getString(R.string.password));
        ft.addToBackStack(getString(R.string.password));
        ft.commit();
    }
    /**
     * Hands any URL string to ACTION_VIEW; nothing starts when the fragment has no context.
     */
    public void openBrowser(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        Context context = getContext();
        if (context != null)
            context.startActivity(launchBrowser);
    }

    /**
     * Shows a three-button dialog whose labels and actions depend on getRole. The positive button
     * proceeds with this app's own registration, the negative button opens the store link for the
     * app of the other role, and the neutral button cancels.
     */
    public void register(View v) {
        final Dialog registrationDialog = new Dialog(getActivity());
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = getActivity();
                Intent intent = null;
                // For patients, positive starts the new-patient form; for doctors it opens the
                // trial-request page through openBrowser and leaves intent null, so nothing more
                // is started below.
                if (getRole() == User.Role.PATIENT && view.getId() == R.id.buttonPositive) {
                    intent = new Intent(activity, PatientInformationActivity.class);
                    intent.putExtra(getString(R.string.intent_new_patient), true);
                } else if (getRole() == User.Role.DOCTOR && view.getId() == R.id.buttonPositive) {
                    openBrowser(getString(R.string.url_request_trial));
                } else if (getRole() == User.Role.PATIENT && view.getId() == R.id.buttonNegative) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_download_doctor)));
                } else if (getRole() == User.Role.DOCTOR && view.getId() == R.id.buttonNegative) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_download_patient)));
                } else
                    registrationDialog.dismiss();
                if (intent != null) {
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        // If no app handles the store link, the matching browser link is tried and
                        // started only when some activity resolves it; otherwise the tap does
                        // nothing.
                        if (getRole() == User.Role.PATIENT) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_download_doctor_browser)));
                        } else if (getRole() == User.Role.DOCTOR) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_download_patient_browser)));
                        }
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        };
        // The no-title feature has to be requested before setContentView, or the window throws.
        registrationDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        registrationDialog.setContentView(getLayoutInflater().inflate(R.layout.alert_dialog_vertical, null));

        TextView message = registrationDialog.findViewById(R.id.message);
        Button doctorButton = registrationDialog.findViewById(R.id.buttonPositive);
        Button patientButton = registrationDialog.findViewById(R.id.buttonNegative);
        Button cancelButton = registrationDialog.findViewById(R.id.buttonNeutral);

        String download = getString(R.string.download);
        // The buttons are named for doctor and patient, but their labels follow the current role:
        // the positive one always means proceed here, and the negative one names the other role's
        // app.
        if (getRole() == User.Role.DOCTOR) {
            message.setText(R.string.message_registration_dr);
            doctorButton.setText(R.string.message_registration_proceed_doctor);
            patientButton.setText(download + " " + getString(R.string.app_name_patient));
        } else {
            message.setText(R.string.message_registration_patient);
            doctorButton.setText(R.string.message_registration_proceed_patient);
            patientButton.setText(download + " " + getString(R.string.app_name_doctor));
        }
        cancelButton.setText(android.R.string.cancel);

        doctorButton.setOnClickListener(clickListener);
        patientButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        registrationDialog.show();
    }

    /**
     * Starts patient registration from a clean session: the server session and both social
     * sign-ins are logged out and the current user id is set to -1 before the form opens. The
     * guest, gender, insurance and payment-card extras of the incoming intent are copied over with
     * defaults of false or -1. Does nothing unless hosted by LoginActivity.
     */
    public void registerDermApp(View view) {
        Activity activity = getActivity();
        if (activity instanceof LoginActivity) {
            LoginActivity loginActivity = (LoginActivity) activity;
            final SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            HttpRequest.logout(activity);
            LoginGoogleFragment.logout(activity);
            LoginFacebookFragment.logout(activity, true);
            sharedPreferences.edit().putInt(activity.getString(R.string.key_current_user), -1).apply();
            boolean guest_register = activity.getIntent().getBooleanExtra("guest_register_extra", false);
            Intent intent = new Intent(activity, PatientInformationActivity.class);
            intent.putExtra(getString(R.string.intent_new_patient), true);
            intent.putExtra("guest_register_extra", guest_register);
            int gender = loginActivity.getIntent().getIntExtra(getString(R.string.gender), -1);
            intent.putExtra(getString(R.string.gender), gender);
            boolean insurance_required = loginActivity.getIntent().getBooleanExtra("insurance_required_extra", false);
            intent.putExtra("insurance_required_extra", insurance_required);
            boolean payment_card_required = loginActivity.getIntent().getBooleanExtra("payment_card_required_extra", false);
            intent.putExtra("payment_card_required_extra", payment_card_required);
            // FLAG_ACTIVITY_FORWARD_RESULT passes the new activity's result to whoever started
            // LoginActivity rather than to LoginActivity itself.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            loginActivity.startActivity(intent);
        }
    }

    /**
     * The banner can only appear when isDermTech() is true; otherwise any requested visibility
     * becomes GONE. It lives in the activity's layout, so it is only touched when hosted by
     * LoginActivity.
     */
    public void showPoweredByView(int visibility) {
        visibility = WelleLorApplication.isDermTech() ? visibility : View.GONE;
        if (getActivity() instanceof LoginActivity) {
            getActivity().findViewById(R.id.powered_by_layout).setVisibility(visibility);
        }
    }



    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     *
     */
    public void attemptLogin(View view) {
        // The email is trimmed and lowercased and the password trimmed before both validation and
        // sending, so ' AbC ' is sent as 'abc'.
        String email = mEmailView.getText().toString().trim().toLowerCase();
        String password = mPasswordView.getText().toString().trim();
        userPassword = password;

        // The keyboard is hidden before the in-flight check, so a tap during a running request
        // only dismisses the keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        // A non-null mAuthTask means a request is still running; onPostExecute and onCancelled set
        // it back to null, which lets this method proceed again.
        if (((LoginActivity)getActivity()).mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_login_empty_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_login_empty_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The base URL is read on each attempt, so a subdomain switch made by an earlier reply
            // applies to this request.
            String url_login = WelleLorApplication.BASE_URL + getString(R.string.url_login);
            try {
                //Get Timezone offset
                TimeZone tz = TimeZone.getDefault();
                String tzid = tz.getID();
                // The offset is sent in minutes with its sign flipped: the raw offset, plus the
                // DST saving when daylight time applies right now. For a zone one hour east of UTC
                // in summer, 3600000 ms gives 60, plus 60 for DST makes 120, sent as -120.
                int offsetFromUtc = tz.getRawOffset() / 60000;
                if (tz.inDaylightTime(new Date()))
                    offsetFromUtc = offsetFromUtc + tz.getDSTSavings() / 60000;
                offsetFromUtc = offsetFromUtc * -1;
                JSONObject json = new JSONObject();
                // Each key is added once, so accumulate behaves like put; the role goes out as the
                // raw integer, not the enum from getRole.
                json.accumulate(getString(R.string.username), email);
                json.accumulate(getString(R.string.password), password);
                json.accumulate(getString(R.string.timezone), offsetFromUtc);
                json.accumulate(getString(R.string.timezone_name), tzid);
                json.accumulate(getString(R.string.role), LoginActivity.role);
                String jsonString = json.toString();

                // The task is only created and started when hosted by LoginActivity, because its
                // handle is kept in that activity's mAuthTask.
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).mAuthTask = new UserLoginTask(url_login, jsonString, email, "Password");
                    HttpRequest.connectServer(getActivity(), ((LoginActivity) getActivity()).mAuthTask);
                }
            } catch (JSONException e) {
                // Logged with the saved username field, not the typed email.
                ParseUtils.log(getActivity(), e, getClass(), "caught JSONException at attemptLogin: " + e.getMessage(), username, ParseUtils.ActionType.login, "", url_login);
            }
        }
    }

    /**
     * Applies or re-keys the local database key after a login, or attempts an offline login when
     * encryptionKey is null. With an empty password field, the outcome depends on whether the
     * email field still holds the saved username. A typed password is first checked against the
     * hash kept in shared preferences, and only for that same username.
     */
    public void setEncryptionKey(Context context, @Nullable String encryptionKey) {
        String password = mPasswordView.getText().toString();
        if (password.isEmpty()) {
            try {
                // For the same saved username the key is simply applied; for a different account
                // the database is re-keyed and the stored encrypted key is removed.
                if (username.equals(mEmailView.getText().toString())) {
                    UserDatabaseUtil.setEncryptionKey(context, encryptionKey);
                } else {
                    UserDatabaseUtil.changeEncryptionKey(context, encryptionKey);
                    sharedPreferences.edit().remove(context.getString(R.string.key_encryption)).apply();
                }
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "caught exception while setting encryptionKey in LoginActivity: " + e.getMessage(), -1, "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
                // On any failure the key is still applied, without re-keying.
                UserDatabaseUtil.setEncryptionKey(context, encryptionKey);
            }
        } else {
            // Without a stored hash valid stays false, so only the branches that do not need a
            // local match can run.
            String hash = sharedPreferences.getString(context.getString(R.string.key_password), null);
            boolean valid = false;
            if (hash != null) {
                try {
                    // The comparison uses the raw field text, while attemptLogin sent a trimmed,
                    // lowercased copy, so a difference in case or spaces counts as a different
                    // user.
                    valid = username.equals(mEmailView.getText().toString()) && UserDatabaseUtil.PasswordHash.validatePassword(password, hash);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    ParseUtils.log(context, e, getClass(), "caught NoSuchAlgorithmException or InvalidKeySpecException at setEncryptionKey: " + e.getMessage(), -1, "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
                }
            }

            // Password successfully authenticated via password hash
            if (valid && encryptionKey != null) {
                // Set encryption key with the given database key
                UserDatabaseUtil.setEncryptionKey(context, encryptionKey);

                // Encrypt current database key with password and save for future attempts to login offline
                final String encryptedKey = UserDatabaseUtil.encrypt(password, encryptionKey);
                // apply writes to disk asynchronously; later reads of these preferences in this
                // process already see the new value.
                sharedPreferences.edit().putString(context.getString(R.string.key_encryption), encryptedKey).apply();
            }

            // Log in with encrypted database key from shared preferences
            else if (valid) {
                // Decrypt the database key from shared preferences with the password
                String databaseKey = UserDatabaseUtil.decrypt(password, sharedPreferences.getString(context.getString(R.string.key_encryption), null));
                // Only a non-null, non-empty decrypted key opens the database; anything else drops
                // the stored key and shows the form again.
                if (databaseKey != null && !databaseKey.isEmpty()) {
                    // Open database with the decrypted key to allow logging in while offline
                    UserDatabaseUtil.setEncryptionKey(context, databaseKey);
                    if (context instanceof LoginActivity) {
                        if (LoginActivity.getRole() == User.Role.DOCTOR) {
                            // Doctors continue through the clinic check with the current user id;
                            // everyone else goes through the migration check, and only when the
                            // context is LoginActivity.
                            int userID = PageChangeClickListener.Current.getUserId(getActivity());
                            ((LoginActivity) context).checkSelectedClinic(userID);
                        }
                        else
                            ((LoginActivity) context).checkForMigrations();
                    }
                    ParseUtils.log(context, "logged in offline", username, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, ParseUtils.Level.information);
                }
                else {
                    // Key could not be decrypted: drop the stored key
                    sharedPreferences.edit().remove(context.getString(R.string.key_encryption)).apply();
                    showLogin(true);
                }
            }

            // Password not validated locally: store the new key and password hash
            else if (encryptionKey != null) {
                // Reached with a key but no local match, such as no stored hash or a different
                // password. The database is re-keyed, a fresh hash is stored, and the key is saved
                // encrypted under this password.
                UserDatabaseUtil.changeEncryptionKey(context, encryptionKey);
                UserDatabaseUtil.PasswordHash.createHash(context, password);
                final String encryptedKey = UserDatabaseUtil.encrypt(password, encryptionKey);
                sharedPreferences.edit().putString(context.getString(R.string.key_encryption), encryptedKey).apply();
            }
            else {
                // No key and no local match: the form returns, and the error toast only appears
                // when a hash existed to compare against, so an attempt without one fails
                // silently.
                showLogin(true);
                if (hash != null) {
                    Toast.makeText(context, R.string.error_login, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Posts the login body, interprets the reply and routes the UI. doInBackground runs off the
     * main thread and passes UI work to runOnUiThread. onPostExecute then takes exactly one
     * outcome: success, password update, subdomain retry, offline fallback, registration, or plain
     * failure.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        private Activity context;
        private String url_login;
        private String json;
        private String loginUsername;
        /**
         * Optional object part of the reply; may stay null and is read again in onPostExecute and
         * showRegistrationDialog.
         */
        private JSONObject object;
        private String authSource;
        /**
         * Set from the reply in doInBackground; onPostExecute checks it before the subdomain flag,
         * so it wins when both apply.
         */
        private boolean passwordUpdateRequired;
        /**
         * Passed on to GetUserTask after success; only the six-argument constructor sets it, the
         * others leave it false.
         */
        private boolean registrationRequired;
        /**
         * Stays null when the request returned nothing or failed to parse, which onPostExecute
         * uses as one condition for the offline login path.
         */
        private String responseMessage;

        public UserLoginTask(String url_login, String json, String loginUsername, String authSource) {
            // Uses the enclosing fragment's activity, so this constructor has to run while the
            // fragment is attached.
            this.context = getActivity();
            this.url_login = url_login;
            this.json = json;
            this.loginUsername = loginUsername;
            this.authSource = authSource;
        }

        public UserLoginTask(Activity context, String url_login, String json, String loginUsername, String authSource) {
            this.context = context;
            this.url_login = url_login;
            this.json = json;
            this.loginUsername = loginUsername;
            this.authSource = authSource;
        }

        public UserLoginTask(Activity context, String url_login, String json, String loginUsername, String authSource, boolean registrationRequired) {
            this.context = context;
            this.url_login = url_login;
            this.json = json;
            this.loginUsername = loginUsername;
            this.authSource = authSource;
            this.registrationRequired = registrationRequired;
        }

        // Request body for logging, without the password
        private String loggableJson() {
            // A null body logs as null and an unparsable one as an empty string; otherwise the
            // same JSON is returned minus the password entry.
            if (json == null) {
                return null;
            }
            try {
                JSONObject copy = new JSONObject(json);
                copy.remove(context.getString(R.string.password));
                return copy.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        @Override
        protected void onPreExecute() {
            // Only a LoginActivity host switches to the progress state.
            if (context instanceof LoginActivity) {
                ((LoginActivity) context).showProgress(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                if (json != null) {
                    ParseUtils.log(context, "UserLoginTask started", loggableJson(), url_login, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, ParseUtils.Level.information, "none", true);
                }
                JSONObject result = HttpRequest.login(context, url_login, json);
                if (result != null) {
                    // optJSONObject gives null when the reply has no object part. The response
                    // part and its message and result are required and throw JSONException when
                    // absent, which ends in the catch with success false.
                    this.object = result.optJSONObject(context.getString(R.string.object));
                    JSONObject response = result.getJSONObject(context.getString(R.string.response));
                    responseMessage = response.getString(context.getString(R.string.message));
                    String resultmsg = response.getString(context.getString(R.string.result));
                    // Success only when the result text equals the success string exactly.
                    success = resultmsg.equals(context.getString(R.string.success));
                    passwordUpdateRequired = false;

                    if (success) {
                        ParseUtils.log(context, responseMessage, "", url_login, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, ParseUtils.Level.information, resultmsg, false);
                    } else if (responseMessage.equals(context.getString(R.string.password_update_required))) {
                        passwordUpdateRequired = true;
                        String error_code = response.optString(context.getString(R.string.error_code));
                        //Show dialog to reset password or password is expired.
                        PasswordPolicyFragment fragment = null;
                        // Prefers the username this task was built with and falls back to the
                        // fragment's saved username when that is empty.
                        String username = !this.loginUsername.isEmpty() ? this.loginUsername : LoginFragment.this.username;
                        if (error_code.equals(context.getString(R.string.stronger_password_required))) {
                            fragment = new PasswordPolicyFragment(context, PasswordPolicyFragment.Type.WEAK_PASSWORD, false, username);
                        } else if (error_code.equals(context.getString(R.string.password_expired))) {
                            fragment = new PasswordPolicyFragment(context, PasswordPolicyFragment.Type.PASSWORD_EXPIRED, false, username);
                        }
                        if (fragment != null && context instanceof FragmentActivity) {
                            FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
                            FragmentTransaction ft = manager.beginTransaction();
                            ft.add(fragment, context.getString(R.string.password));
                            ft.addToBackStack(context.getString(R.string.password));
                            ft.commit();
                        }
                    } else if (response.has("error_code") && response.getString("error_code").equals(context.getString(R.string.wrong_subdomain))
                            && this.object.has(context.getString(R.string.url))) {
                        // Reached only when error_code is the wrong-subdomain code and the object
                        // part carries a url.
                        String url = this.object.getString(context.getString(R.string.url));
                        // A single trailing slash is dropped, so 'a/b/' becomes 'a/b' before it
                        // replaces the base URL that request paths are appended to.
                        if (url.lastIndexOf("/") == (url.length() - 1)) {
                            url = url.substring(0, url.length() - 1);
                        }
                        ParseUtils.log(context, String.format("Changed subdomain from %s to %s", WelleLorApplication.BASE_URL, url), loginUsername, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, ParseUtils.Level.information);
                        WelleLorApplication.changeSubDomain(context, url);
                        // Set on the background thread and read in onPostExecute, which then
                        // retries against the new base URL.
                        is_wrong_subdomain = true;
                    } else {
                        ParseUtils.log(context, responseMessage, "", url_login, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, ParseUtils.Level.warning, resultmsg, false);
                    }
                    if (!success) {
                        // Registration-required and wrong-subdomain replies show no error here
                        // because onPostExecute handles them.
                        if ((object == null || !object.optBoolean(context.getString(R.string.registration_required))) && !is_wrong_subdomain) {
                            // Without the form's email view, the message is shown as a toast and
                            // progress is hidden; with it, the message goes to the field or to a
                            // dialog.
                            if (mEmailView == null) {
                                context.runOnUiThread(() -> {
                                    Toast.makeText(context, responseMessage, Toast.LENGTH_LONG).show();
                                    ((LoginActivity) context).showProgress(false);
                                });
                            } else {
                                context.runOnUiThread(() -> {
                                    // A message containing 'incorrect', in any case, becomes an
                                    // error on the email field; any message other than the
                                    // password-update one gets a non-cancelable dialog.
                                    if (responseMessage.toLowerCase().contains("incorrect"))
                                        mEmailView.setError(responseMessage);
                                    else if (!responseMessage.equals(context.getString(R.string.password_update_required))) {
                                        new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                                                .setMessage(responseMessage)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .setCancelable(false)
                                                .create()
                                                .show();
                                    }
                                    mEmailView.requestFocus();
                                    // The saved username is removed after each such failure, so
                                    // the next onCreateView prefills an empty field.
                                    context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                                            .edit().remove(context.getString(R.string.username)).apply();
                                });
                            }
                        }
                    }
                    // These values are stored whenever the reply carries an object part, whether
                    // or not the login succeeded.
                    if (object != null) {
                        //Mixpanel User Type
                        if (object.has(context.getString(R.string.mixpanel_user_type)) && !object.isNull(context.getString(R.string.mixpanel_user_type))) {
                            String mixpanelUserType = object.optString(context.getString(R.string.mixpanel_user_type), "");
                            // commit writes synchronously; this code runs on the background
                            // thread.
                            context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                                    .putString(context.getString(R.string.mixpanel_user_type), mixpanelUserType).commit();
                        }
                        //Get the real ip.
                        if (object.has(context.getString(R.string.ip))) {
                            String ip = object.getString(context.getString(R.string.ip));
                            context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                                    .putString(context.getString(R.string.real_ip), ip).apply();
                        }
                        // Get Subscription Plan
                        if (!object.isNull(context.getString(R.string.plan))) {
                            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                            JSONObject plan = object.getJSONObject(context.getString(R.string.plan));
                            String planName = plan.optString(context.getString(R.string.plan_name), "");
                            // Missing fields are stored as an empty name and id -1.
                            int planId = plan.optInt(context.getString(R.string.plan_id), -1);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString(context.getString(R.string.plan_name), planName);
                            editor.putInt(context.getString(R.string.plan_id), planId);
                            editor.commit();
                        }

                        //featureFlag
                        if (object.has(context.getString(R.string.total_body_2))) {
                            // Stored only when the key is present; the flag is forced true for the
                            // patient role whatever the server sends.
                            boolean flag = object.optBoolean(context.getString(R.string.total_body_2), false) || LoginActivity.getRole() == User.Role.PATIENT;
                            context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                                    .edit().putBoolean(context.getString(R.string.total_body_2), flag).apply();
                        }
                    }
                } else {
                    // A null reply counts as a connection failure; responseMessage stays null,
                    // which sends onPostExecute to the offline path when the username still
                    // matches.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Log login attempt failure.
                            String rMsg = context.getString(R.string.error_connection);
                            ParseUtils.log(context, rMsg, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, -1, "-1", "failure", ParseUtils.Level.warning, "");
                            Toast.makeText(context, rMsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException e) {
                // Any parse error leaves success false and logs the body without its password.
                ParseUtils.log(context, e, getClass(), "caught JSONException at UserLoginTask in LoginActivity: " + e.getMessage(), -1, "", ParseUtils.ActionType.login, SyncEntity.Type.OTHER, loggableJson(), url_login);
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            ((LoginActivity) context).mAuthTask = null;

            if (!success) {
                MixpanelUtil.loginFailed();
                MarketoUtil.loginFailed(authSource);
            }
            if (success) {
                //Mixpanel
                MixpanelUtil.loggedIn(authSource, loginUsername);
                MarketoUtil.login(authSource);
                //Save the authentication source
                context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                        .edit().putString("AuthSource", authSource).apply();
                boolean guest_register = context.getIntent().getBooleanExtra("guest_register_extra", false);
                // A guest login started from registration returns OK to its caller instead of
                // loading the user.
                if (context.getIntent().hasExtra(context.getString(R.string.login_from_register))
                        && context.getIntent().getSerializableExtra(context.getString(R.string.login_from_register)) == PatientInformationActivity.LoginRequest.GUEST) {
                    // Return to LoginActivity with Result OK
                    context.setResult(Activity.RESULT_OK);
                    context.finish();
                } else {
                    // Otherwise GetUserTask continues with the reply object, the guest flag and
                    // registrationRequired.
                    HttpRequest.connectServer(context, new GetUserTask(context, loginUsername, object, guest_register, registrationRequired));
                }
            } else if (passwordUpdateRequired) {
                showLogin(true);
                // The social sessions are ended, so the user has to sign in again after updating
                // the password.
                LoginGoogleFragment.logout(context);
                LoginFacebookFragment.logout(context, true);
                ParseUtils.log(context, "password update required", username, ParseUtils.ActionType.login, SyncEntity.Type.DOCTOR, ParseUtils.Level.information);
            } else if (is_wrong_subdomain) {
                // Reset before the retry, which reuses the same body against BASE_URL, now the
                // changed subdomain. The new task always labels its source as Password, whatever
                // the first attempt used.
                is_wrong_subdomain = false;
                url_login = WelleLorApplication.BASE_URL + context.getString(R.string.url_login);
                ((LoginActivity) context).mAuthTask = new UserLoginTask(url_login, json, loginUsername, "Password");
                HttpRequest.connectServer(context, ((LoginActivity) context).mAuthTask);
            } else {
                // Offline fallback: a body was sent, no message came back, and the email field
                // still holds the saved username, so setEncryptionKey with null checks the
                // password locally.
                if (json != null && responseMessage == null && username.equals(mEmailView.getText().toString())) {
                    setEncryptionKey(context, null);
                }
                else if (object != null && object.optBoolean(context.getString(R.string.registration_required))) {
                    // Doctors are sent to the registration_url from the reply, or to the trial
                    // page when reading it fails, and the form is shown again.
                    if (getRole() == User.Role.DOCTOR) {
                        String registrationURL;
                        registrationURL = context.getString(R.string.url_request_trial);
                        try {
                            registrationURL = object.getString(context.getString(R.string.registration_url));
                        } catch (Exception e) {
                            ParseUtils.log(context, e, getClass(), "caught Exception while getting registration_url from json object: " + e.getMessage(), -1, "", ParseUtils.ActionType.login, SyncEntity.Type.OTHER);
                        }
                        openBrowser(registrationURL);
                        showLogin(true);
                    } else if (WelleLorApplication.isSubmissionApp()) {
                        // The confirmation dialog is used only for isDermTech() builds while this
                        // fragment is the host's current fragment; otherwise the patient form
                        // opens directly and the login screen finishes.
                        if (WelleLorApplication.isDermTech() && (context instanceof LoginActivity) && (((LoginActivity) context).getFragment() instanceof LoginFragment)) {
                            showRegistrationDialog();
                        }
                        else {
                            Intent intent = new Intent(context, PatientInformationActivity.class);
                            intent.putExtra(context.getString(R.string.intent_social), true);
                            intent.putExtra(context.getString(R.string.email), loginUsername);
                            intent.putExtra(context.getString(R.string.url), url_login);

                            intent.putExtra(context.getString(R.string.registration_url), object.optString(context.getString(R.string.registration_url)));
                            // Guest extras and FLAG_ACTIVITY_FORWARD_RESULT are added only when
                            // this login was itself part of a guest registration.
                            if (context.getIntent().getBooleanExtra("guest_register_extra", false)) {
                                intent.putExtra("guest_register_extra", context.getIntent().getBooleanExtra("guest_register_extra", false));
                                int gender = context.getIntent().getIntExtra(context.getString(R.string.gender), -1);
                                intent.putExtra(context.getString(R.string.gender), gender);
                                boolean insurance_required = context.getIntent().getBooleanExtra("insurance_required_extra", false);
                                intent.putExtra("insurance_required_extra", insurance_required);
                                boolean payment_card_required = context.getIntent().getBooleanExtra("payment_card_required_extra", false);
                                intent.putExtra("payment_card_required_extra", payment_card_required);
                                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            }
                            context.startActivity(intent);
                            context.finish();
                        }
                    } else {
                        //Show register form for new patient user login in
                        Intent intent = new Intent(context, UserInformationActivity.class);
                        intent.putExtra(context.getString(R.string.intent_social), true);
                        intent.putExtra(context.getString(R.string.email), loginUsername);
                        intent.putExtra(context.getString(R.string.url), url_login);
                        // Other builds open the new-user form for a result under
                        // SEARCH_COUNTRY_REQUEST, which is delivered to the activity.
                        context.startActivityForResult(intent, SEARCH_COUNTRY_REQUEST);
                    }
                } else {

                    // Plain failure: the form returns and the social sessions end; a login started
                    // from registration finishes with RESULT_CANCELED and the server message.
                    showLogin(true);
                    //Log out of social logins
                    LoginGoogleFragment.logout(context);
                    LoginFacebookFragment.logout(context, true);
                    if (context.getIntent().hasExtra(context.getString(R.string.login_from_register))) {
                        Intent intent = new Intent();
                        intent.putExtra(context.getString(R.string.message), responseMessage);
                        context.setResult(Activity.RESULT_CANCELED, intent);
                        context.finish();
                    }
                }
            }
            // Runs after every branch, so the password copy does not outlive the request.
            userPassword = null;
        }

        /**
         * Asks whether to register. Yes opens the patient form prefilled with the email and URL,
         * adding registration_url only when a reply object exists. No logs out of the server and
         * both social sign-ins and shows the form again.
         */
        private void showRegistrationDialog() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
            alertDialog.setMessage(R.string.register_dialog_body);

            alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
                Intent intent = new Intent(context, PatientInformationActivity.class);
                intent.putExtra(context.getString(R.string.intent_social), true);
                intent.putExtra(context.getString(R.string.email), loginUsername);
                intent.putExtra(context.getString(R.string.url), url_login);

                if (object != null)
                    intent.putExtra(context.getString(R.string.registration_url), object.optString(context.getString(R.string.registration_url)));
                context.startActivity(intent);
                dialog.dismiss();
            });
            alertDialog.setNeutralButton(R.string.no, (dialog, which) -> {
                HttpRequest.logout(context);
                LoginGoogleFragment.logout(context);
                LoginFacebookFragment.logout(context, true);
                showLogin(true);
                dialog.dismiss();
            });

            AlertDialog dialog = alertDialog.create();
            // Tapping outside closes the dialog without running either button's action.
            dialog.setCanceledOnTouchOutside(true);

            dialog.setOnShowListener(dialog1 -> {
                // Looks up the platform's titleDivider id by name and hides that view when the
                // dialog has one.
                int id = getResources().getIdentifier("titleDivider", "id", "android");
                View divider = ((AlertDialog) dialog1).findViewById(id);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            });

            dialog.show();
        }

        @Override
        protected void onCancelled() {
            // Logs only the part of the URL before '?', so 'a/login?x=1' is logged as 'a/login',
            // then clears mAuthTask so a new attempt can start.
            ParseUtils.log(context, "Login cancelled fo url: " + url_login.split("[?]")[0], ParseUtils.ActionType.login, SyncEntity.Type.OTHER, -1, "-1", "failure", ParseUtils.Level.warning);
            ((LoginActivity) context).mAuthTask = null;
        }
    }

    @Override
    public void onResume() {
        // On every resume the update manager is asked for the current update state; if an update
        // is already downloaded, it is installed with completeUpdate and a toast is shown.
        super.onResume();
        // Checks that the update is not stalled during 'onResume()'.
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getActivity());
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    if (info.installStatus() == InstallStatus.DOWNLOADED) {
                        // An update was already downloaded: install it.
                        appUpdateManager.completeUpdate();
                        Toast.makeText(getActivity(), getString(R.string.update_intalling), Toast.LENGTH_SHORT).show();
                        ParseUtils.log(getActivity(), "Installing downloaded update after app restarted");
                    }
                });
    }
}
