/*
 * Fetches one user's account record from the server by username on a background thread, builds a
 * Patient or Doctor from the JSON reply, stores it in the local databases and then picks the next
 * screen or action on the main thread. onPreExecute shows progress, and for
 * UserInformationActivity hosts with no username it cancels the run. doInBackground chooses the
 * endpoint from the host's type and LoginActivity's role, posts the username, and parses the reply
 * through getUserInfo plus getPatientInfo or getDoctorInfo. onPostExecute acts on the fields
 * doInBackground leaves behind (user, has_temp_pw, error), together with the constructor flags.
 * Those flags decide whether the run refreshes a displayed user or signs a user in, and signing in
 * also changes the local database encryption key and may clear data left by a previous user.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an asynchronous task used to retrieve user account
 * information from the remote server.
 */
public class GetUserTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Host the task was started from; its runtime type chooses the endpoint, the database branch
     * and the follow-up work, and several paths cast it to Activity, LoginActivity or
     * ClinicSelectionListener, so it must really be that type.
     */
    private Context context;

    /**
     * Set only in onPreExecute for non-guest UserInformationActivity runs; onPostExecute hides its
     * spinner when it is non-null and passes it on to GetTbpTemplatesTask.
     */
    private View swipeRefreshLayout;

    /**
     * String resource id for the failure message; it stays 0 unless the POST returned null, and
     * onPostExecute shows a toast only when it is above zero and the host is LoginActivity.
     */
    private int error;

    /**
     * Sent as the only field of the request body; null or empty makes doInBackground return false
     * before any network call.
     */
    private String username;

    // whether the returned user has a temporary password
    private boolean has_temp_pw;
    public final static String TEMP_PASSWORD = "temp_password";
    /**
     * Intent extra key set to true when UserInformationActivity is opened because the signed-in
     * user still has a temporary password and no token task was created.
     */
    public final static String CHANGE_TEMP_PASSWORD = "change_temp_password";

    // True when the task was created for a new login
    private boolean isNewLoginTask;

    /**
     * Set only by the three-argument constructor; it routes the request by LoginActivity's role,
     * takes the sign-in branch, and on failure clears the encryption key and logs the user out.
     */
    private boolean getCurrent;

    // Response object handed over by the caller
    private JSONObject object;
    /**
     * Created only by the constructors that take isGuestRegistration; onPostExecute executes it
     * after a successful login, first passing it the temporary-password flag when that flag is
     * set.
     */
    private RequestTokenTask requestTokenTask;

    /**
     * Patient or Doctor built in doInBackground and read in onPostExecute for clinic data, form
     * filling and templates; it stays null when the request fails before the reply is parsed.
     */
    private User user;

    private boolean isGuestRegistration = false;
    /**
     * When true, a successful run opens PatientInformationActivity; guest runs also copy the host
     * intent's extras across and finish the host.
     */
    private boolean registrationRequired;
    /**
     * Makes a non-LoginActivity host act like a login: it takes the sign-in branch, replaces the
     * encryption key and runs the post-login steps in onPostExecute.
     */
    private boolean isLogin;

    /**
     * Leaves username null, so doInBackground returns false unless a username is supplied some
     * other way.
     */
    public GetUserTask(Context context) {
        this.context = context;
        this.has_temp_pw = false;
    }

    public GetUserTask(Context context, String username) {
        this.context = context;
        this.username = username;
        this.has_temp_pw = false;
    }

    public GetUserTask(Context context, String username, JSONObject object) {
        this.context = context;
        this.username = username;
        this.object = object;
        this.has_temp_pw = false;
    }

    /**
     * This constructor and the two longer ones mark the run as a new login and create the
     * RequestTokenTask that onPostExecute executes after success.
     */
    public GetUserTask(Context context, String username, JSONObject object, boolean isGuestRegistration) {
        this.context = context;
        this.username = username;
        this.object = object;
        this.has_temp_pw = false;
        this.requestTokenTask = new RequestTokenTask(context);
        this.isNewLoginTask = true;
        this.isGuestRegistration = isGuestRegistration;
    }

    public GetUserTask(Context context, String username, JSONObject object, boolean isGuestRegistration, boolean registrationRequired) {
        this.context = context;
        this.username = username;
        this.object = object;
        this.has_temp_pw = false;
        this.requestTokenTask = new RequestTokenTask(context);
        this.isNewLoginTask = true;
        this.isGuestRegistration = isGuestRegistration;
        this.registrationRequired = registrationRequired;
    }

    public GetUserTask(Context context, String username, JSONObject object, boolean isGuestRegistration, boolean registrationRequired, boolean isLogin) {
        this.context = context;
        this.username = username;
        this.object = object;
        this.has_temp_pw = false;
        this.requestTokenTask = new RequestTokenTask(context);
        this.isNewLoginTask = true;
        this.isGuestRegistration = isGuestRegistration;
        this.registrationRequired = registrationRequired;
        this.isLogin = isLogin;
    }

    /**
     * Builds a task that signs in the current user again; getCurrent makes a failed fetch log the
     * user out.
     */
    public GetUserTask(Context context, String username, boolean getCurrent) {
        this.context = context;
        this.getCurrent = getCurrent;
        this.username = username;
        this.has_temp_pw = false;
    }

    /**
     * Runs on the main thread and changes the UI only for UserInformationActivity hosts. A guest
     * registration shows the full-screen progress view with a setup message; otherwise the swipe
     * layout spinner is shown, or hidden again when there is no username. Cancelling here means
     * AsyncTask calls onCancelled instead of onPostExecute.
     */
    @Override
    protected void onPreExecute() {
        // display progress spinner
        if (context instanceof UserInformationActivity) {
            if (isGuestRegistration) {
                View progressView = ((UserInformationActivity) context).findViewById(R.id.progress_view);
                progressView.setVisibility(View.VISIBLE);
                HttpRequest.showProgress(((UserInformationActivity) context).findViewById(R.id.progressBar), true, context.getString(R.string.setting_up_submission));
            } else {
                swipeRefreshLayout = ((UserInformationActivity) context).findViewById(R.id.swipeRefreshLayout);
                if (username != null && !username.equals("")) {
                    HttpRequest.showProgress(swipeRefreshLayout, true);
                } else {
                    HttpRequest.showProgress(swipeRefreshLayout, false);
                    cancel(true);
                }
            }
        }
    }

    /**
     * Returns whether the account was fetched, is not deleted and was stored. It also updates
     * encryption keys, resets per-user tables, records analytics and logs out a failed getCurrent
     * run. It must stay off the main thread because it posts to the server and getPatientInfo
     * downloads images.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean is_successful = false;
        try {
            // Waits one second before the request; an interruption is logged and the run carries
            // on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            ParseUtils.log(context, e, getClass(), "InterruptedException caught while executing Thread.sleep(1000) in GetUserTask: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }

        // Endpoint selection: login-like hosts and getCurrent runs use LoginActivity's static
        // role, so a SyncPushService run with role DOCTOR posts to BASE_URL plus url_get_doctor.
        // Information activities use a fixed path, and any other host or role leaves the bare
        // BASE_URL.
        String url = WelleLorApplication.BASE_URL;
        if (context instanceof LoginActivity || context instanceof SyncPushService || getCurrent) {
            if (LoginActivity.getRole() == User.Role.PATIENT) {
                url += context.getString(R.string.url_get_patient);
            } else if (LoginActivity.getRole() == User.Role.DOCTOR) {
                url += context.getString(R.string.url_get_doctor);
            }
        } else if (context instanceof PatientInformationActivity) {
            url += context.getString(R.string.url_get_patient);
        } else if (context instanceof DoctorInformationActivity) {
            url += context.getString(R.string.url_get_doctor);
        }

        // This early return also skips the getCurrent logout below, so a current-user run with no
        // username changes no key.
        if (username == null || username.isEmpty()) {
            return false;
        }

        // Json object to send information to server
        JSONObject user = new JSONObject();
        try {
            // The local JSONObject named user hides the field of the same name, which is why the
            // code below writes this.user whenever it means the parsed account.
            user.accumulate(context.getString(R.string.username), username);
            String json = user.toString();
            // A null result means the connection failed: error is set and is_successful stays
            // false, so nothing is stored.
            String result = HttpRequest.post(context, url, json, null, true);

            if (result == null) {
                error = R.string.error_connection;
            } else {
                JSONObject object = new JSONObject(result);
                // Success needs response.result to equal the success string; a missing response or
                // result key throws a JSONException, which the catch below turns into failure.
                is_successful = object.getJSONObject(context.getString(R.string.response)).getString(context.getString(R.string.result))
                        .equals(context.getString(R.string.success));
                if (is_successful) {
                    JSONObject user_info = object.getJSONObject(context.getString(R.string.object));
                    // Read before the deleted check and with getBoolean, so a reply without
                    // has_temp_pw throws and fails the whole run.
                    has_temp_pw = user_info.getBoolean(context.getString(R.string.has_temp_pw));
                    // is_deleted key exists and the value of it isn't 'false', then this user is deleted
                    if (user_info.has(context.getString(R.string.is_deleted))
                            && !user_info.getString(context.getString(R.string.is_deleted)).equals("false")){
                        // Any is_deleted value other than the text "false", such as "true" or "1",
                        // rejects the account and nothing is written locally.
                        is_successful = false;
                    } else {
                        // The log gets the request body and URL and runs only for accounts that
                        // passed the deleted check.
                        ParseUtils.log(context, "getUserTask, got result from server", json, url, ParseUtils.ActionType.read, SyncEntity.Type.OTHER, ParseUtils.Level.information, "success", true);

                        PatientDatabaseHandler patientDatabaseHandler;
                        DoctorDatabaseHandler doctorDatabaseHandler;
                        // Refresh branch: the host only displays a user, so the session and
                        // encryption key are left alone. Patient or doctor is decided by whether
                        // the chosen URL contains the patient path.
                        if (!(context instanceof LoginActivity) && !getCurrent && !isGuestRegistration && !isLogin) {
                            // Refreshing a user shown in an information screen
                            if (url.contains(context.getString(R.string.url_get_patient))) {
                                if (context instanceof PatientInformationActivity) {
                                    // Reuses the activity's open patient database handler when it
                                    // has one and creates one only when it does not.
                                    patientDatabaseHandler = ((PatientInformationActivity) context).getPatientDB();
                                } else {
                                    patientDatabaseHandler = null;
                                }
                                if (patientDatabaseHandler == null) {
                                    patientDatabaseHandler = new PatientDatabaseHandler(context);
                                }
                                this.user = new Patient();
                                getUserInfo(this.user, user_info);
                                getPatientInfo((Patient) this.user, user_info);
                                patientDatabaseHandler.addPatient((Patient) this.user);
                                // The thumbnail is stored only for a non-empty picture URL; this
                                // branch passes true to setThumbnail and the sign-in branch passes
                                // false.
                                if (this.user.getProfile_picture_url() != null && this.user.getProfile_picture_url().length() > 0) {
                                    UserDatabaseUtil.setThumbnail(context, patientDatabaseHandler, this.user, true);
                                }
                            } else {
                                // Doctor refresh: a fresh handler stores the parsed Doctor;
                                // patientDatabaseHandler is nulled so the later login-only code
                                // skips patient keys.
                                doctorDatabaseHandler = new DoctorDatabaseHandler(context);
                                this.user = new Doctor();
                                getUserInfo(this.user, user_info);
                                getDoctorInfo((Doctor) this.user, user_info);
                                doctorDatabaseHandler.addDoctor((Doctor) this.user);
                                if (this.user.getProfile_picture_url() != null && this.user.getProfile_picture_url().length() > 0) {
                                    UserDatabaseUtil.setThumbnail(context, doctorDatabaseHandler, this.user, true);
                                }
                                patientDatabaseHandler = null;
                            }
                        } else {
                            // Sign-in branch: the object type follows LoginActivity's role, so any
                            // role other than PATIENT builds a Doctor, while the role checks
                            // further down read this.user.getRole().
                            if (LoginActivity.getRole() != User.Role.PATIENT) {
                                this.user = new Doctor();
                            } else {
                                this.user = new Patient();
                            }

                            getUserInfo(this.user, user_info);

                            // Guest registrations and isLogin runs clear the key and then change
                            // it to the user's uuid.
                            if (isGuestRegistration || isLogin) {
                                // Re-key the database with the user's uuid
                                UserDatabaseUtil.setEncryptionKey(context, null);
                                UserDatabaseUtil.changeEncryptionKey(context, this.user.getUuid());
                            } else {
                                // Other sign-ins use the uuid, or the sync placeholder when the
                                // reply had none. LoginActivity keeps the key itself; any other
                                // host sets it globally and broadcasts ACTION_SYNC.
                                if ((this.user.getUuid() != null)) {
                                    if ((context instanceof LoginActivity)) {
                                        ((LoginActivity) context).setEncryptionKey(this.user.getUuid());
                                    } else {
                                        UserDatabaseUtil.setEncryptionKey(context, this.user.getUuid());
                                        context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                                    }
                                } else {
                                    if ((context instanceof LoginActivity)) {
                                        ((LoginActivity) context).setEncryptionKey(SyncEntity.getUuidPlaceholder());
                                    } else {
                                        UserDatabaseUtil.setEncryptionKey(context, SyncEntity.getUuidPlaceholder());
                                        context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                                    }
                                }
                            }

                            // Compared before setUser below stores the new account. When the ssid
                            // differs from the stored user id, the clinic, news and reminder
                            // tables are emptied so the new user does not see the previous user's
                            // rows.
                            if (this.user.getSsid() != PageChangeClickListener.Current.getUserId(context)) {
                                // new user is different from the old user. Clear database.
                                DoctorDatabaseHandler.reset(context); //Clear clinic list from previous users
                                NewsItemDatabaseHandler.reset(context); // Clear news from previous user
                                ReminderDatabaseHandler.reset(context);
                            }

                            PageChangeClickListener.Current.setUser(context, this.user);
                            // Logged in as patient
                            if (this.user.getRole() == User.Role.PATIENT) {
                                // Patient sign-in: the patient fields are parsed, and then the
                                // stored last_date and last_checked_date are copied in so that
                                // addPatient does not overwrite them with the server's values.
                                patientDatabaseHandler = new PatientDatabaseHandler(context);

                                Patient currentPatient = (Patient) this.user;
                                getPatientInfo(currentPatient, user_info);

                                Patient dbPatient = patientDatabaseHandler.getPatient(this.user.getSsid());
                                if (dbPatient != null){
                                    // Keep the dates stored in the local database
                                    currentPatient.setLast_date(dbPatient.getLast_date());
                                    currentPatient.setLast_checked_date(dbPatient.getLast_checked_date());
                                }

                                PageChangeClickListener.Current.setPatient(context, currentPatient);
                                patientDatabaseHandler.addPatient(currentPatient);

                                if (currentPatient.getProfile_picture_url() != null && currentPatient.getProfile_picture_url().length() > 0) {
                                    UserDatabaseUtil.setThumbnail(context, patientDatabaseHandler, currentPatient, false);
                                }

                                // Nulling the doctor handler keeps the login-only code below in
                                // its patient path.
                                doctorDatabaseHandler = null;
                            } else if (this.user.getRole() == User.Role.DOCTOR) {
                                doctorDatabaseHandler = new DoctorDatabaseHandler(context);
                                Doctor currentDoctor = (Doctor) this.user;
                                getDoctorInfo(currentDoctor, user_info);
                                doctorDatabaseHandler.addDoctor(currentDoctor);

                                if (currentDoctor.getProfile_picture_url() != null &&
                                    currentDoctor.getProfile_picture_url().length() > 0) {
                                    UserDatabaseUtil.setThumbnail(context, doctorDatabaseHandler, currentDoctor, false);
                                }

                                patientDatabaseHandler = null;
                            } else {
                                doctorDatabaseHandler = null;
                                patientDatabaseHandler = null;
                            }

                            // Overrides the earlier result: a sign-in counts as successful only if
                            // LoginActivity has a user database open, or when this is a guest
                            // registration.
                            is_successful = LoginActivity.getUserDB() != null || isGuestRegistration;
                        }

                        // only at Login
                        if (context instanceof LoginActivity && this.object != null) {
                            // Only LoginActivity runs given the caller's response object reach
                            // this point, so the reads below use that object and not the reply
                            // parsed above. Skin builds also store the patient's clinic from it.
                            if (WelleLorApplication.isSkin_app()) {
                                getPatientClinic();
                            }

                            if (this.user.getRole() == User.Role.DOCTOR) {
                                doctorDatabaseHandler = new DoctorDatabaseHandler(context);
                                // optBoolean gives false when the caller's object has no
                                // total_body_2 entry.
                                doctorDatabaseHandler.setTotal_body_2(this.user, this.object.optBoolean(context.getString(R.string.total_body_2)));
                            } else {
                                // patientDatabaseHandler is non-null here only after a patient
                                // sign-in; has_valid_password is stored only when the object holds
                                // a non-null value for it.
                                if (patientDatabaseHandler != null) {
                                    if (!this.object.isNull(context.getString(R.string.has_valid_password))) {
                                        boolean has_valid_password = this.object.getBoolean(context.getString(R.string.has_valid_password));
                                        patientDatabaseHandler.setKey(this.user, context.getString(R.string.has_valid_password), has_valid_password);
                                    }
                                }
                            }

                            // check if user can add new moles
                            JSONObject planUsageJson = this.object.optJSONObject(context.getString(R.string.plan_usage));
                            if (planUsageJson != null) {
                                // Quota defaults are 200 allowed, 0 used and soft. For example,
                                // 210 used against 200 allowed adds the plan_usage extra to
                                // LoginActivity's intent, and a hard quota also fails the run. 200
                                // used against 200 allowed triggers neither.
                                int total_allowed = planUsageJson.optInt(context.getString(R.string.total_allowed_images), 200);
                                int total_current_usage = planUsageJson.optInt(context.getString(R.string.total_current_usage));
                                boolean is_soft_quota = planUsageJson.optBoolean(context.getString(R.string.is_soft_quota), true);

                                if (total_current_usage > total_allowed) {
                                    ((LoginActivity) context).getIntent().putExtra(context.getString(R.string.plan_usage), true);

                                    if (!is_soft_quota) {
                                        is_successful = false;
                                    }
                                }
                            }

                            // The analytics identity takes its plan from the caller's object and
                            // its user type from shared preferences; with no plan entry nothing is
                            // sent.
                            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                            String mixpanelUserType = sharedPref.getString(context.getString(R.string.mixpanel_user_type), null);
                            JSONObject planJson = this.object.optJSONObject(context.getString(R.string.plan));
                            if (planJson != null) {
                                String planName = planJson.optString(context.getString(R.string.plan_name), "");
                                int planId = planJson.optInt(context.getString(R.string.plan_id), -1);
                                MixpanelUtil.authenticated(username, planName, planId, this.user.getName(), this.user.getFirst_name(), this.user.getLast_name(), mixpanelUserType);
                            }
                        } else if (context instanceof LoginActivity) {
                            // Without a caller object the plan name and id come from shared
                            // preferences, defaulting to an empty name and -1.
                            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                            String planName = sharedPref.getString(context.getString(R.string.plan_name), "");
                            int planId = sharedPref.getInt(context.getString(R.string.plan_id), -1);
                            String mixpanelUserType = sharedPref.getString(context.getString(R.string.mixpanel_user_type), null);
                            MixpanelUtil.authenticated(username, planName, planId, this.user.getName(), this.user.getFirst_name(), this.user.getLast_name(), mixpanelUserType);

                            // social login replacing auto-generated password by the user
                            Intent extras = ((LoginActivity) context).getIntent();
                            // A social sign-in marks the patient's password as not valid; doctors
                            // are skipped because patientDatabaseHandler is null for them.
                            if (extras != null) {
                                if (extras.getBooleanExtra(context.getString(R.string.intent_social), false)
                                        && patientDatabaseHandler != null) {
                                    patientDatabaseHandler.setKey(this.user, context.getString(R.string.has_valid_password), false);
                                }
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Logs the request body and URL; the result is then false, which a getCurrent run
            // turns into a logout below.
            ParseUtils.log(context, e, getClass(), "Exception caught while in background thread of getUserTask: " + e.getMessage(), -1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER, user.toString(), url);
            is_successful = false;
        }

        // Runs for every failure that reaches this point, including a connection failure, so a
        // current-user run that cannot be confirmed drops its key and session.
        if (!is_successful && getCurrent){
            //clear encryption key for uncertain login status
            UserDatabaseUtil.setEncryptionKey(context, null);
            ParseUtils.log(context, "logout while trying to get current user.", user.toString(), url, ParseUtils.ActionType.authentication, SyncEntity.Type.OTHER, ParseUtils.Level.error, "failure", false);
            HttpRequest.logout(context);
        }

        if(is_successful && context instanceof LoginActivity) {
            // After a successful login, any authentication task the LoginActivity still has
            // running is cancelled.
            if (((LoginActivity) context).mAuthTask != null){
                ((LoginActivity) context).mAuthTask.cancel(true);
            }
        }

        // Sync runs always tell listeners to hide their spinner, whatever the outcome.
        if (context instanceof SyncPushService) {
            Intent i = new Intent("com.wellelor.SHOW_SPINNER");
            i.putExtra("com.wellelor.SHOULD_SHOW_SPINNER", false);
            context.sendBroadcast(i);
        }

        return is_successful;
    }

    /**
     * Runs on the main thread with doInBackground's result. Guest runs end the host activity;
     * login runs start token, clinic, template and sync work; UserInformationActivity refreshes
     * fill the form. Failures are handled only for LoginActivity hosts.
     */
    @Override
    protected void onPostExecute(final Boolean success) {
        // The swipe spinner is hidden on success and on failure.
        if (swipeRefreshLayout != null)
            HttpRequest.showProgress(swipeRefreshLayout , false);

        if (success) {
            if (isGuestRegistration){
                // The follow-up registration screen gets the host intent's gender (default -1) and
                // the insurance and payment flags (default false). FLAG_ACTIVITY_FORWARD_RESULT
                // passes this activity's pending result on to the new screen before the host
                // finishes.
                if (registrationRequired) {
                    Intent fromLoginAct = new Intent(context, PatientInformationActivity.class);
                    fromLoginAct.putExtra(context.getString(R.string.intent_social), true);
                    fromLoginAct.putExtra("guest_register_extra", true);
                    fromLoginAct.putExtra(context.getString(R.string.gender), ((Activity)context).getIntent().getIntExtra(context.getString(R.string.gender), -1));
                    fromLoginAct.putExtra("insurance_required_extra", ((Activity)context).getIntent().getBooleanExtra("insurance_required_extra", false));
                    fromLoginAct.putExtra("payment_card_required_extra", ((Activity)context).getIntent().getBooleanExtra("payment_card_required_extra", false));
                    fromLoginAct.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    context.startActivity(fromLoginAct);
                    ((Activity)context).finish();
                } else {
                    // A guest without further registration is recorded for push and crash reports,
                    // and the host then finishes with result code 2.
                    ParseUtils.saveInstallationUser((Activity) context);
                    try {
                        FirebaseCrashlytics.getInstance().setUserId(username);
                    } catch (Exception e){
                        ParseUtils.log(context, e, getClass(), "caught exception while setting username in crashlytics", -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                    }
                    Intent data = new Intent();
                    ((Activity)context).setResult(2, data);
                    ((Activity)context).finish();
                }
            } else {
                if (context instanceof LoginActivity || isLogin) {
                    ParseUtils.saveInstallationUser((Activity) context);
                    try {
                        FirebaseCrashlytics.getInstance().setUserId(username);
                    } catch (Exception e){
                        ParseUtils.log(context, e, getClass(), "caught exception while setting username in crashlytics", -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                    }

                    // Four cases: a token task with a temporary password is told about it and run;
                    // a temporary password without a token task opens the change-password screen;
                    // a token task alone is run; with neither, nothing starts.
                    if (requestTokenTask != null && has_temp_pw) {
                        requestTokenTask.setHasTempPw(has_temp_pw);
                        requestTokenTask.execute();
                    } else if (has_temp_pw) { // In the case when requestTokenTask is already run but has_temp_pw is true
                        Intent tempIntent = new Intent(context, UserInformationActivity.class);
                        tempIntent.putExtra(CHANGE_TEMP_PASSWORD, true);
                        context.startActivity(tempIntent);
                    } else if (requestTokenTask != null) {
                        requestTokenTask.execute();
                    }

                    // After getting user information, open Patient Information Activity
                    if (registrationRequired) {
                        Intent fromLoginAct = new Intent(context, PatientInformationActivity.class);
                        fromLoginAct.putExtra(context.getString(R.string.intent_social), true);
                        context.startActivity(fromLoginAct);
                    }

                    // peform check to see if a clinic is available and present tutorial image
                    if (LoginActivity.getRole() == User.Role.DOCTOR){
                        new GetUserPreferenceTask(context, context.getString(R.string.key_show_smart_snap_popup)).execute();
                        HttpRequest.connectServer(context, new GetClinicData(context, user.getSsid(), (ClinicSelectionListener) context));
                    } else if (context instanceof LoginActivity) {
                        ((LoginActivity) context).checkForMigrations();
                    }
                } else if (context instanceof UserInformationActivity) {
                    ((UserInformationActivity) context).fillForm(user);
                }
                SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                // total_body_2 defaults to true when the preference was never stored; templates
                // are fetched only for new LoginActivity logins with a parsed user.
                boolean total_body_2 = sharedPref.getBoolean(context.getString(R.string.total_body_2), true);

                if (context instanceof LoginActivity && isNewLoginTask && total_body_2 && user != null){
                    new GetTbpTemplatesTask(context, swipeRefreshLayout, user.getSsid()).execute();
                }

                // Loads the not-yet-synced rows from the sync database on a separate thread after
                // every non-guest success; nothing here uses the returned list.
                new Thread(() -> {
                    SyncDatabaseHandler syncDB = SyncDatabaseHandler.getInstance(context);
                    syncDB.getNotSyncedListFromDB();
                }).start();
            }
        } else if (context instanceof LoginActivity) {
            // error is non-zero only after a connection failure, so rejected or deleted accounts
            // fail without a toast; Facebook and Google sessions are signed out and the progress
            // view hidden.
            if (this.error > 0) {
                Toast.makeText(context, this.error, Toast.LENGTH_SHORT).show();
            }
            // logout social since login failure
            LoginFacebookFragment.logout(context, false);
            LoginGoogleFragment.logout(context);
            ((LoginActivity)context).showProgress(false);
        }
    }

    public void getUserInfo(User user, JSONObject user_info) throws JSONException {
        // Delegates to the static overload with this task's context.
        getUserInfo(context, user, user_info);
    }

    /**
     * Copies the common account fields. Integer fields are tested with has() and converted by
     * UserDatabaseUtil.getInteger; string fields use isNull(), so both an absent key and a JSON
     * null leave the value untouched. Public and static, so other code can use it without a task.
     */
    public static void getUserInfo(Context context, User user, JSONObject user_info) throws JSONException {
        if (user_info.has(context.getString(R.string.ssid))) {
            user.setSsid(UserDatabaseUtil.getInteger(user_info.getString(context.getString(R.string.ssid))));
        }

        if (!user_info.isNull(context.getString(R.string.dob))) {
            user.setDob(user_info.getString(context.getString(R.string.dob)));
        }

        if (!user_info.isNull(context.getString(R.string.email))) {
            user.setEmail(user_info.getString(context.getString(R.string.email)));
        }

        if (!user_info.isNull(context.getString(R.string.first_name))) {
            user.setFirst_name(user_info.getString(context.getString(R.string.first_name)));
        }

        if (user_info.has(context.getString(R.string.gender)) ) {
            user.setGender(UserDatabaseUtil.getInteger(user_info.getString(context.getString(R.string.gender))));
        }

        if (!user_info.isNull(context.getString(R.string.last_modified))) {
            user.setLast_modified(user_info.getString(context.getString(R.string.last_modified)));
        }

        if (!user_info.isNull(context.getString(R.string.last_name))) {
            user.setLast_name(user_info.getString(context.getString(R.string.last_name)));
        }

        if (!user_info.isNull(context.getString(R.string.username))) {
            user.setUsername(user_info.getString(context.getString(R.string.username)));
        }

        if (!user_info.isNull(context.getString(R.string.address))) {
            user.setAddress(user_info.getString(context.getString(R.string.address)));
        }

        if (!user_info.isNull(context.getString(R.string.country))) {
            user.setCountry(user_info.getString(context.getString(R.string.country)));
        }

        if (!user_info.isNull(context.getString(R.string.province))) {
            user.setProvince(user_info.getString(context.getString(R.string.province)));
        }

        // Runs after the province step, so a non-null state entry replaces the province with the
        // value read under the policy_state key.
        if (!user_info.isNull("state")) {
            user.setProvince(user_info.getString(context.getString(R.string.policy_state)));
        }

        if (!user_info.isNull(context.getString(R.string.city))) {
            user.setCity(user_info.getString(context.getString(R.string.city)));
        }

        if (!user_info.isNull(context.getString(R.string.postal_code))) {
            user.setPostal_code(user_info.getString(context.getString(R.string.postal_code)));
        }

        if (!user_info.isNull(context.getString(R.string.personal_phone))) {
            user.setPersonal_phone(user_info.getString(context.getString(R.string.personal_phone)));
        }

        if (!user_info.isNull(context.getString(R.string.work_phone))) {
            user.setWork_phone(user_info.getString(context.getString(R.string.work_phone)));
        }

        if (!user_info.isNull(context.getString(R.string.serial_number))) {
            user.setSerial_number(user_info.getString(context.getString(R.string.serial_number)));
        }

        if (user_info.has(context.getString(R.string.is_activated))) {
            user.setIs_activated(UserDatabaseUtil.getInteger(user_info.getString(context.getString(R.string.is_activated))));
        }

        if (!user_info.isNull(context.getString(R.string.profile_picture))) {
            String profile_picture = user_info.getString(context.getString(R.string.profile_picture));

            // An empty picture value or the text "null" leaves the URL unset, which the callers
            // treat as "no thumbnail".
            if (profile_picture != null && !profile_picture.equals("") && !profile_picture.equals("null")) {
                user.setProfile_picture_url(profile_picture);
            }
        }

        if (user_info.has(context.getString(R.string.total_body))) {
            // Patients always get total_body true; for doctors the server flag decides, and a
            // value that is not a boolean throws.
            user.setTotal_body(user_info.getBoolean(context.getString(R.string.total_body)) || LoginActivity.getRole() == User.Role.PATIENT);
        }

        if (!user_info.isNull(context.getString(R.string.uuid))) {
            String uuid = user_info.getString(context.getString(R.string.uuid));
            // An empty uuid or the text "null" leaves it unset, and the sign-in branch then uses
            // the sync placeholder key.
            if (uuid != null && !uuid.equals("") && !uuid.equals("null")) {
                user.setUuid(uuid);
            }
        }

        // A missing or non-boolean has_temp_pw counts as false here, unlike the strict read in
        // doInBackground.
        user.setHas_temp_pw(user_info.optBoolean(context.getString(R.string.has_temp_pw), false));
    }

    /**
     * Fills the patient-only fields and downloads the consent signature and up to four insurance
     * card images, so it must run off the main thread.
     */
    public void getPatientInfo(Patient patient, JSONObject user_info) throws JSONException {
        if (!user_info.isNull(context.getString(R.string.health_no))) {
            patient.setHealth_no(user_info.getString(context.getString(R.string.health_no)));
        }

        if (user_info.has(context.getString(R.string.ethnicity)) ) {
            patient.setEthnicity(UserDatabaseUtil.getInteger(user_info.getString(context.getString(R.string.ethnicity))));
        }

        if (!user_info.isNull(context.getString(R.string.ethnicity_other))) {
            patient.setEthnicity_other(user_info.getString(context.getString(R.string.ethnicity_other)));
        }

        if (user_info.has(context.getString(R.string.skin_type))) {
            patient.setSkin_type(UserDatabaseUtil.getInteger(user_info.getString(context.getString(R.string.skin_type))));
        }

        if (user_info.has(context.getString(R.string.cancer_history))) {
            patient.setCancer_history(UserDatabaseUtil.getInteger(user_info.getString(context.getString(R.string.cancer_history))));
        }

        if (user_info.has(context.getString(R.string.family_cancer_history))) {
            patient.setFamily_cancer_history(UserDatabaseUtil.getInteger(user_info.getString(context.getString(R.string.family_cancer_history))));
        }

        if (user_info.has(context.getString(R.string.non_melanoma_cancer_history))) {
            patient.setNon_melanoma_cancer_history(UserDatabaseUtil.getInteger(user_info.getString(context.getString(R.string.non_melanoma_cancer_history))));
        }

        if (!user_info.isNull(context.getString(R.string.consent_signature))) {
            patient.setConsent_signature_url(user_info.getString(context.getString(R.string.consent_signature)));
            // The signature URL is relative and is prefixed with BASE_URL. The image is scaled to
            // the text-field height and stored as JPEG at quality 75; a failed download stores an
            // empty byte array.
            if (patient.getConsent_signature_url() != null && (!patient.getConsent_signature_url().equals("") && !patient.getConsent_signature_url().equals("null"))) {
                float maxHeight = context.getResources().getDimension(R.dimen.height_text_edit);
                String url = WelleLorApplication.BASE_URL + patient.getConsent_signature_url();
                Bitmap signature = HttpRequest.getImage(context, url, maxHeight);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (signature != null) {
                    signature.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                    signature.recycle();
                }
                patient.setConsent_signature(baos.toByteArray());
            }
        }

        if (!user_info.isNull(context.getString(R.string.last_visited_date))) {
            patient.setLast_visited_date(user_info.getString(context.getString(R.string.last_visited_date)));
        }

        if (!user_info.isNull(context.getString(R.string.is_invited))) {
            patient.setIs_invited(user_info.getBoolean(context.getString(R.string.is_invited)));
        }

        if (!user_info.isNull(context.getString(R.string.is_user_active))) {
            patient.setIs_user_active(user_info.getBoolean(context.getString(R.string.is_user_active)));
        }

        if (LoginActivity.getRole() == User.Role.DOCTOR){
            // When a doctor is signed in, the patient is tied to that doctor's currently selected
            // clinic.
            patient.setAccount_id(ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context)));
        }

        // [main, secondary][front, back]
        String[][] cardUrls = new String[2][2];
        if (!user_info.isNull(context.getString(R.string.insurance_card_front))) {
            cardUrls[0][0] = user_info.getString(context.getString(R.string.insurance_card_front));
        }

        if (!user_info.isNull(context.getString(R.string.insurance_card_back))) {
            cardUrls[0][1] = user_info.getString(context.getString(R.string.insurance_card_back));
        }

        if (!user_info.isNull(context.getString(R.string.secondary_card_front))) {
            cardUrls[1][0] = user_info.getString(context.getString(R.string.secondary_card_front));
        }

        if (!user_info.isNull(context.getString(R.string.secondary_card_back))) {
            cardUrls[1][1] = user_info.getString(context.getString(R.string.secondary_card_back));
        }
        // Card URLs are used as given, with no BASE_URL prefix, unlike the signature.
        patient.setCard_urls(cardUrls);

        // Each card gets a two-slot byte array for front and back. A side without a URL stays
        // null, and a failed download gives an empty array; with only a main-card front, the main
        // card holds {bytes, null} and the secondary card {null, null}.
        for (int cardIndex: new int[]{0, 1}) {
            byte[][] cardBytes = new byte[2][];
            for (int cardSide: new int[]{0, 1}) {
                if (cardUrls[cardIndex][cardSide] != null) {
                    float maxHeight = context.getResources().getDimension(R.dimen.height_text_edit);
                    Bitmap cardImage = HttpRequest.getImage(context, cardUrls[cardIndex][cardSide], maxHeight);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (cardImage != null) {
                        cardImage.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                        cardImage.recycle();
                    }
                    cardBytes[cardSide] = baos.toByteArray();
                }
            }
            if (cardIndex == 0) {
                patient.setInsurance_card(new Card(cardBytes));
            } else {
                patient.setSecondary_card(new Card(cardBytes));
            }
        }

        if (!user_info.isNull(context.getString(R.string.mobile_phone))) {
            patient.setMobile_phone(user_info.getString(context.getString(R.string.mobile_phone)));
        }

        if (!user_info.isNull(context.getString(R.string.allergies))) {
            patient.setDrugAllergy(user_info.getString(context.getString(R.string.allergies)));
        }

        if (!user_info.isNull(context.getString(R.string.medications))) {
            patient.setCurrentMedication(user_info.getString(context.getString(R.string.medications)));
        }

        if (!user_info.isNull(context.getString(R.string.pharmacy))) {
            patient.setPharmacy(user_info.getString(context.getString(R.string.pharmacy)));
        }

        // Falls back to the no-permission level when the reply has no integer permission.
        patient.setPermission(user_info.optInt(context.getString(R.string.permission), PermissionsDatabaseHandler.no_permission));
        
        if (!user_info.isNull(context.getString(R.string.communication_preference))) {
            patient.setCommunication_preference(user_info.getString(context.getString(R.string.communication_preference)));
        }
    }

    /**
     * Copies doctor fields, using has() only; a JSON null is therefore still read through
     * getString.
     */
    public void getDoctorInfo(Doctor doctor, JSONObject user_info) throws JSONException {
        if (user_info.has(context.getString(R.string.license_id))) {
            doctor.setLicense_id(user_info.getString(context.getString(R.string.license_id)));
        }

        if (user_info.has(context.getString(R.string.billing_no))) {
            doctor.setBilling_no(user_info.getString(context.getString(R.string.billing_no)));
        }

        if (user_info.has(context.getString(R.string.specialty))) {
            doctor.setSpecialty(user_info.getString(context.getString(R.string.specialty)));
        }

        if (user_info.has(context.getString(R.string.doctor_consent))) {
            doctor.setConsent_signature_url(user_info.getString(context.getString(R.string.doctor_consent)));
        }

        if (user_info.has(context.getString(R.string.total_patients))) {
            doctor.setTotal_patients(UserDatabaseUtil.getInteger(user_info.getString(context.getString(R.string.total_patients))));
        }

        // missing user_settings are treated as an empty object
        JSONObject user_settings = user_info.optJSONObject(context.getString(R.string.user_settings));
        // An absent or non-object user_settings becomes an empty object, so the defaults below
        // apply.
        if (user_settings == null) user_settings = new JSONObject();

        // Defaults are skin cancer on, hair off and general dermatology off.
        doctor.setIs_skin_cancer(user_settings.optBoolean(context.getString(R.string.is_skin_cancer), true));
        doctor.setIs_hair(user_settings.optBoolean(context.getString(R.string.is_hair), false));
        doctor.setIs_general_dermatology(user_settings.optBoolean(context.getString(R.string.is_general_dermatology), false));

        // Logged only when a non-default specialty flag (hair or general dermatology) is on.
        if (doctor.getIs_hair() || doctor.getIs_general_dermatology()) {
            ParseUtils.log(context, "in getDoctorInfo. is_skin_cancer: " + doctor.getIs_skin_cancer() + " is_hair: " +
                            doctor.getIs_hair() + " is_general_dermatology" + doctor.getIs_general_dermatology(),
                    ParseUtils.ActionType.read, SyncEntity.Type.DOCTOR, doctor.getSsid(), doctor.getUuid());
        }
    }

    /**
     * Saves the patient's clinic from the caller's response object under the stored user id, which
     * the sign-in branch has already set to the new user. Clinic id defaults to 0 and name to
     * empty; a JSON error is logged and nothing is saved.
     */
    private void getPatientClinic(){
        if (object != null && object.has(context.getString(R.string.clinic))){
            try {
                JSONObject clinic_result = object.getJSONObject(context.getString(R.string.clinic));
                ClinicDatabaseHandler clinicDB = new ClinicDatabaseHandler(context);

                int user_ssid = PageChangeClickListener.Current.getUserId(context);
                Clinic clinic = new Clinic();
                clinic.setUser_ssid(user_ssid);
                clinic.setClinicId(clinic_result.optInt(context.getString(R.string.clinic_id)));
                clinic.setName(clinic_result.optString(context.getString(R.string.name)));
                clinic.setLogoUrl(clinic_result.optString(context.getString(R.string.logo), ""));
                if (WelleLorApplication.isSkin_app()) {
                    JSONObject profile_field_result = object.optJSONObject(context.getString(R.string.profile_field_requirements));
                    // Stores the profile field requirements as JSON text, or an empty string when
                    // none were sent.
                    clinic.setProfile_field_requirements(profile_field_result == null ? "" : profile_field_result.toString());
                }

                if(!clinic_result.isNull(context.getString(R.string.color))) {
                    String clinic_color_hex = clinic_result.optString(context.getString(R.string.color), "");
                    // The clinic colour is applied only when the entry is non-null; an empty
                    // colour string is passed on as is.
                    Utils.setClinicColor(context, clinic_color_hex);
                }

                // The logo thumbnail is fetched only for a non-empty URL and a FragmentActivity
                // host, before the clinic row is added.
                if (!clinic.getLogoUrl().isEmpty() && context instanceof FragmentActivity) {
                    clinicDB.setLogoThumbnail((FragmentActivity) context, clinic);
                }
                clinicDB.addClinic(clinic, user_ssid);
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "JSONException in GetPatientClinicTask", "", ParseUtils.ActionType.none, "", "");
            }
        }
    }
}
