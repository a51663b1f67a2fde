/*
 * Runs the login screen and decides where the user goes after it. onCreate applies the language
 * preference and records the stored and installed version codes. It then starts a version-check
 * task, and setupLogin runs whenever that task finishes or is cancelled; setupLogin picks a
 * fragment from intent extras, the saved username, session expiry and auth source. An update
 * dialog can download a package through DownloadManager, and closing the dialog also leads to
 * setupLogin. After sign-in, the clinic-selection callbacks choose a clinic automatically or ask
 * for one. finalizeClinicSelection then runs checkForMigrations, which usually ends in redirect;
 * the version codes read in onCreate drive the migrations, the first-run guide and the automatic
 * clinic choice.
 */
package com.wellelor;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.tasks.OnSuccessListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;

public class LoginActivity extends BaseActivity implements ClinicSelectionListener {

    /**
     * Request code checked in onActivityResult; an OK result carrying it starts a password login
     * with the returned email and server URL.
     */
    private static final int SEARCH_COUNTRY_REQUEST = 1;

    /**
     * Set by onActivityResult and never cleared in this class, so once it is non-null, later
     * country-search results start no further login.
     */
    protected LoginFragment.UserLoginTask mAuthTask = null;

    private SharedPreferences sharedPreferences;
    private long startTime;
    /**
     * Version code saved by the last redirect, or -1 when none is stored; it stays 0 if the
     * package lookup in onCreate throws before the read.
     */
    private int lastVersionCode;
    /**
     * Installed version code; redirect stores it so that the next launch compares against it.
     */
    private int currentVersionCode;

    public final LoginFragment loginFragment = new LoginFragment();
    /**
     * Refers to the same instance as loginFragment, so both fields reach one fragment.
     */
    public final LoginFragment dermtechLandingFragment = loginFragment;
    public final DermtechRegisterFragment dermtechRegisterFragment = new DermtechRegisterFragment();

    private Fragment fragment;

    /**
     * Static, so every instance shares one role; getRole maps 2 to doctor and any other value to
     * patient.
     */
    protected static int role;
    public static final String PAYMENT_CARD_REQUIRED_EXTRA = "payment_card_required_extra";

    public static final String INSURANCE_REQUIRED_EXTRA = "insurance_required_extra";

    public static final String GUEST_REGISTER_EXTRA = "guest_register_extra";

    /**
     * Static, so the database handle set here is visible to all callers of getUserDB without an
     * activity instance.
     */
    private static SQLiteDatabase userDB;
    private CallbackManager callbackManager;



    public static int PREFERENCE_LOGIN_ALWAYS_ASK_CREDENTIALS = 1;
    /**
     * Never assigned here, so it holds 0; setupLogin therefore keeps the saved session for a
     * stored security preference of 0 or 2, but not for 1.
     */
    public static int PREFERENCE_LOGIN_48_HOURS;
    public static int PREFERENCE_LOGIN_1_DAY = 2;

    /**
     * When true, CheckVersionTask cancels itself in onPreExecute, which sends control straight to
     * setupLogin.
     */
    private static boolean checkedLogin;
    private String username;
    /**
     * True only for an upgrade across version 2035; checkSelectedClinic then auto-picks the clinic
     * joined earliest.
     */
    private boolean multiclinicInitialLogin;

    /**
     * commitAllowingStateLoss does not throw when a transaction is committed after state is saved,
     * so this can be called from task callbacks.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_fragment_container, this.fragment)
                .commitAllowingStateLoss();
    }

    public void showLoginFragment(View view) {
        setFragment(loginFragment);
    }

    public Fragment getFragment() {
        return fragment;
    }

    public static void setRole(int userRole) {
        role = userRole;
    }

    public static User.Role getRole() {
        if (role == 2)
            return User.Role.DOCTOR;

        return User.Role.PATIENT;
    }

    public static SQLiteDatabase getUserDB() {
        return userDB;
    }

    public static void setUserDB(SQLiteDatabase userDB) {
        LoginActivity.userDB = userDB;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView below, so the language choice is handled before the layout is
        // set.
        setLocale();

        callbackManager = CallbackManager.Factory.create();
        sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            // -1 is the "no stored version" marker; redirect sends such users to the guide.
            lastVersionCode = sharedPreferences.getInt(getString(R.string.key_version), -1);
            currentVersionCode = packageInfo.versionCode;
            // Example: stored 2030 and installed 2040 gives true; stored -1 gives false because of
            // the > 0 check, so fresh installs are excluded.
            multiclinicInitialLogin = lastVersionCode > 0 && lastVersionCode <= 2035 && currentVersionCode > 2035;

        } catch (PackageManager.NameNotFoundException ex) {
        }

        // setupLogin is not called directly here; it runs from this task's onPostExecute or
        // onCancelled, so the login fragment appears only after the task completes.
        new CheckVersionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        if (!WelleLorApplication.isSubmissionApp())
            getWindow().setBackgroundDrawableResource(R.drawable.bg_doc_blur);

        setContentView(R.layout.activity_login);
    }

    private void setupLogin() {
        // With readAgain false, defaults are written only if they were never applied, so existing
        // user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences sharedPreferencesDefault = PreferenceManager.getDefaultSharedPreferences(this);
        int securityPreference = Integer.parseInt(sharedPreferencesDefault.getString(getString(R.string.key_preference_security),
                getString(R.string.default_value)));
        String uuid = null;
        long uuidExpiration = -1;
        // The session id is read only for preference 0 or 2; with 1 (always ask), uuid stays null,
        // validSessionId is false and the plain login form is shown.
        if (securityPreference == PREFERENCE_LOGIN_48_HOURS || securityPreference == PREFERENCE_LOGIN_1_DAY) {
            uuid = sharedPreferences.getString(getString(R.string.key_sessionid), null);
            uuidExpiration = sharedPreferences.getLong(getString(R.string.key_sessionid_expiry), -1);
        }

        // Only the first matching extra produces a message: activation toast, registration toast,
        // or a non-cancelable dialog with the supplied text.
        if (getIntent().getBooleanExtra(getString(R.string.intent_new_doctor), false)) {
            Toast.makeText(this, R.string.message_activation, Toast.LENGTH_LONG).show();
        } else if (getIntent().getStringExtra(getString(R.string.intent_new_patient)) != null) {
            Toast.makeText(this, R.string.registered, Toast.LENGTH_SHORT).show();
        } else if (getIntent().getStringExtra(getString(R.string.intent_login_mesage)) != null) {
            String message = getIntent().getStringExtra(getString(R.string.intent_login_mesage));
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .create()
                    .show();
        }

        username = sharedPreferences.getString(getString(R.string.username), "");
        boolean hasUsername = username != null && !username.isEmpty();
        // A stored id counts only while DateUtil reports its expiry as not passed; an expiry of -1
        // is passed to DateUtil unchanged.
        boolean validSessionId = uuid != null && !DateUtil.isExpired(uuidExpiration);
        // Example: a patient upgrading from 3900 to 3906 gets true here, so a still-valid session
        // is ignored and credentials are asked again.
        boolean patientMigration = getRole() == User.Role.PATIENT
                && lastVersionCode > 0 && lastVersionCode < 3906 && currentVersionCode >= 3906;

        // Routing order: guest registration, return from registration, auto-login with a saved
        // session, then a social or plain login form.
        if (getIntent().getBooleanExtra(GUEST_REGISTER_EXTRA, false)) {
            setFragment(dermtechRegisterFragment);
        } else if (getIntent().hasExtra(getString(R.string.login_from_register))) {
            setFragment(loginFragment);
        } else if (hasUsername && validSessionId && !patientMigration) {
            setFragment(loginFragment);
            // Auto-login runs only when a connection is allowed; otherwise the login fragment
            // stays with its normal form visible.
            if (HttpRequest.shouldConnect(this, false)) {
                ParseUtils.log(LoginActivity.this, "User already logged in", username, ParseUtils.ActionType.login, SyncEntity.Type.OTHER, ParseUtils.Level.information);
                // Hides the login form while GetUserTask fetches the user for the saved username.
                loginFragment.setShowLogin(false);
                HttpRequest.connectServer(LoginActivity.this, new GetUserTask(LoginActivity.this, username));
            }
        } else {
            // Missing AuthSource defaults to "Password", so only an explicit Google or Facebook
            // value selects the social fragment.
            String authSource = sharedPreferences.getString("AuthSource", "Password");
            boolean isSocial = (authSource != null) && (authSource.equals("Google") || authSource.equals("Facebook"));
            if (WelleLorApplication.isDermTech() && hasUsername && isSocial) {
                setFragment(new LoginSocialFragment(username, authSource));
            } else {
                setFragment(loginFragment);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void setLogin(String login) {
        // Fragments other than LoginFragment ignore the login value.
        if (fragment instanceof LoginFragment) {
            ((LoginFragment) fragment).setLogin(login);
        }
    }

    public void showProgress(final boolean show) {
        showProgress(null, show);
    }

    /**
     * A LoginFragment toggles its own form instead of a progress view; with no fragment set,
     * nothing happens.
     */
    public void showProgress(String title, final boolean show) {
        if (fragment instanceof LoginFragment) {
            ((LoginFragment) fragment).showLogin(!show);
        } else if (fragment != null) {
                showProgress(fragment, title, show);
        }
    }

    /**
     * Returns silently when the fragment's view is not created yet or has no progress_view.
     */
    public void showProgress(Fragment currentFragment, String title, final boolean show) {
        View fragmentView = currentFragment.getView();
        if (fragmentView == null) return;

        View progressView = fragmentView.findViewById(R.id.progress_view);
        if (progressView == null) return;

        if (show) {
            progressView.setVisibility(View.VISIBLE);
            HttpRequest.showProgress(progressView.findViewById(R.id.progressBar), true, title);
        } else if (!show) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * doInBackground always returns false, so onPostExecute always takes the setupLogin branch,
     * and showUpdateDialog is not reached from this task.
     */
    private class CheckVersionTask extends android.os.AsyncTask<Void, Void, Boolean> {

        private String urlVersion;
        private String urlDownload;
        private String filename;

        @Override
        protected void onPreExecute() {
            // Both checks below may call cancel; a second call is harmless, and any package other
            // than the one named by app_sundoctors is cancelled as well.
            if (checkedLogin || !HttpRequest.shouldConnect(LoginActivity.this)) {
                cancel(true);
            }

            // The same URL resource is used for the version check and for the download.
            if (getPackageName().equals(getString((R.string.app_sundoctors)))) {
                urlVersion = getString(R.string.url_sundoctors);
                urlDownload = getString(R.string.url_sundoctors);
                filename = getString(R.string.apk_sundoctors);
            } else {
                cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                showUpdateDialog(urlDownload, filename);
            } else {
                setupLogin();
            }
        }

        @Override
        public void onCancelled() {
            setupLogin();
        }

    }

    /**
     * Always returns true; its main effect is the dialog, whose dismissal, by any route, runs
     * setupLogin.
     */
    private boolean showUpdateDialog(final String url, final String filename) {
        final ProgressBar progressBar = new ProgressBar(this);
        if (progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN);
        }
        // The spinner is embedded in the dialog but stays hidden until Download is pressed.
        progressBar.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setView(progressBar);
        builder.setTitle(R.string.notification_update_title);
        builder.setMessage(R.string.notification_update_description);

        ParseUtils.log(this,
                "update dialog shown in login activity: '" + getString(R.string.notification_update_description) + "'",
                ParseUtils.ActionType.none,
                SyncEntity.Type.OTHER, -1, "-1", "none", ParseUtils.Level.information);

        // A null listener still dismisses the dialog, which triggers onDismiss and the login
        // setup.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.download, null);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setupLogin();
            }

        });

        // The positive button gets its listener only after show, because AlertDialog dismisses on
        // builder buttons; setting it on the button directly keeps the dialog open while the
        // download runs.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabling the button and making the dialog non-cancelable block a second
                        // enqueue and stop the user closing the dialog mid-download.
                        view.setEnabled(false);
                        progressBar.setVisibility(View.VISIBLE);
                        downloadApk(url, filename, dialog);
                        dialog.setCancelable(false);
                    }
                });
            }
        });


        dialog.show();
        return true;
    }

    /**
     * Shares startTime with its receiver: 0 means no download is being timed, and any other value
     * is the enqueue time in milliseconds.
     */
    private void downloadApk(String url, final String filename, final Dialog dialog) {
        ParseUtils.log(this,
                "downloading newer app version with filename: " + filename,
                "", url, ParseUtils.ActionType.update,
                SyncEntity.Type.OTHER, ParseUtils.Level.information, "none", false);

        // Built from the same directory and filename as the request destination, so the install
        // intent points at the downloaded file.
        final File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);

        final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself on the first completion broadcast it receives.
                context.unregisterReceiver(this);

                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Queries by the id from the broadcast, so the status belongs to the download that
                // finished.
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        // Resetting startTime marks that no download is timed any more.
                        startTime = 0;
                        Intent installIntent = new Intent();
                        installIntent.setAction(Intent.ACTION_VIEW);
                        installIntent.setDataAndType(Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                        startActivity(installIntent);

                        // Making the dialog cancelable again before dismissing; the dismissal also
                        // runs setupLogin through the dismiss listener.
                        dialog.setCancelable(true);
                        dialog.dismiss();
                    } else {
                        long currentTime = System.currentTimeMillis();
                        long timeout = 30; // in seconds
                        // Example: enqueued at time t, a non-successful broadcast at t+45 s gives
                        // 45000 > 30000, so the download is removed, the dialog closes and a toast
                        // appears; at t+10 s nothing is done.
                        if (startTime > 0 && currentTime - startTime > timeout * 1000) {
                            startTime = 0;
                            // Cancel the timed out download.
                            downloadManager.remove(downloadId);

                            dialog.setCancelable(true);
                            dialog.dismiss();

                            String message = getString(R.string.error_connection);

                            ParseUtils.log(context,
                                    "while downloading new apk got error: " + message, ParseUtils.ActionType.update, SyncEntity.Type.OTHER, -1, "-1", "failure", ParseUtils.Level.error);

                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                c.close();
            }

        };

        // The receiver is registered before enqueue so the completion broadcast cannot arrive
        // unobserved; startTime is set right after.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadManager.enqueue(request);
        startTime = System.currentTimeMillis();
    }

    /**
     * Each step fires only when the upgrade crosses a version boundary: the stored code is above 0
     * and below the bound, and the installed code is at least the bound.
     */
    public void checkForMigrations() {
        boolean redirectRequired = true;
        // Example: a patient upgrading from 22 to 26 gets the news date set, matches neither
        // migration branch and is redirected.
        if (lastVersionCode > 0 && lastVersionCode < 25 && currentVersionCode >= 25) {
            sharedPreferences.edit().putString(getString(R.string.key_last_date_news), DateUtil.getDate(1)).apply();
        }

        // check if first login for update from SQLite DB
        if (getRole() == User.Role.DOCTOR) {
            // Doctors crossing version 20 start both migration tasks and skip the redirect in this
            // method.
            if (lastVersionCode > 0 && lastVersionCode < 20 && currentVersionCode >= 20) {
                PermissionsDatabaseHandler.getInstance(this).new MigrationForPatientPermissionsTask(this).execute();
                GalleryDatabaseHandler.getInstance(this).new MigrationForImagesTask(this).execute();
                redirectRequired = false;
            }
        }

        // Crossing version 27 starts the image migration and skips the redirect, even when
        // redirectRequired is still true.
        if (lastVersionCode > 0 && lastVersionCode < 27 && currentVersionCode >= 27) {
            GalleryDatabaseHandler.getInstance(this).new MigrationForImagesTask(this).execute();
        } else if (redirectRequired) {
            redirect();
        }
    }

    public void redirect() {
        try {
            // The temp-password check only logs; any exception while fetching the user is logged
            // and the redirect continues.
            if (PageChangeClickListener.Current.getUser(this).getHas_temp_pw()) {
                ParseUtils.log(this, "redirecting using temp password", ParseUtils.ActionType.connect, SyncEntity.Type.OTHER, -1, "-1", "none", ParseUtils.Level.information);
            }
        } catch (Exception ex) {
            ParseUtils.log(this, ex, getClass(), "caught exception at redirect function in LoginActivity: " + ex.getMessage(),
                    -1, "",
                    ParseUtils.ActionType.login, SyncEntity.Type.OTHER);
        }

        Class activityClass = null;

        // getRole returns only PATIENT or DOCTOR, so activityClass is always set by this chain.
        if (WelleLorApplication.isSubmissionApp()) {
            activityClass = PatientDashboardActivity.class;
        } else if (lastVersionCode == -1) {
            activityClass = GuideActivity.class;
        } else if (getRole() == User.Role.PATIENT) {
            activityClass = WoundListActivity.class;
        } else if (getRole() == User.Role.DOCTOR) {
            activityClass = PatientListActivity.class;
        }

        Intent intent = new Intent(this, activityClass);

        intent.putExtra(getString(R.string.from_activity), LoginActivity.class.getSimpleName());
        // When the app is opened from a URI, the incoming extras are not forwarded; only the URI
        // is logged.
        if (getIntent().getData() != null) {
            // app opened from web
            try {
                ParseUtils.log(this, "app opened from web using URI: " + getIntent().getData().toString(), ParseUtils.ActionType.none, SyncEntity.Type.OTHER, -1, "-1");
            } catch (Exception ex) {
                // ignore failure
            }
        } else if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        } else {
            intent.putExtra("appLaunched", true);
        }

        intent.putExtra(getString(R.string.intent_root_activity), true);
        // Storing the installed version here means later launches no longer match the first-run or
        // upgrade checks.
        sharedPreferences.edit().putInt(getString(R.string.key_version), currentVersionCode).apply();
        startActivity(intent);
        // finish removes the login screen, so Back from the next screen does not return here.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the Facebook callback manager before the request-code check.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == SEARCH_COUNTRY_REQUEST) {
                String email = intent.getStringExtra(getString(R.string.email));
                String serverUrl = intent.getStringExtra(getString(R.string.url));
                if (mAuthTask == null) {
                    // Password login with the email and server URL returned by the country search;
                    // null is passed in the fourth argument position.
                    mAuthTask = loginFragment.new UserLoginTask(this, serverUrl, null, email, "Password");
                    HttpRequest.connectServer(this, mAuthTask);
                }
            }
        }
    }

    /**
     * A LoginFragment handles the key itself; with any other fragment, UserDatabaseUtil receives
     * it directly.
     */
    public void setEncryptionKey(String encryptionKey) {
        if (fragment instanceof LoginFragment) {
            ((LoginFragment) fragment).setEncryptionKey(this, encryptionKey);
        } else {
            UserDatabaseUtil.setEncryptionKey(this, encryptionKey);
        }
    }

    /**
     * The language preference is stored as a string index into preference_language_codes; -1 means
     * not chosen yet.
     */
    private void setLocale() {
        String defaultLocale = Locale.getDefault().getLanguage();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int preferenceLanguage = Integer.parseInt(sharedPref.getString(getString(R.string.key_preference_language),
                "-1"));

        // First run: the index of the first code equal to the device language is stored, e.g. "2"
        // for a match at index 2; the locale itself is applied only on a later launch.
        if (preferenceLanguage < 0) {
            String[] allLocales = getResources().getStringArray(R.array.preference_language_codes);
            for (int i = 0; i < allLocales.length; i++) {
                if (defaultLocale.equals(allLocales[i])) {
                    sharedPref.edit()
                            .putString(getString(R.string.key_preference_language), String.valueOf(i))
                            .apply();
                    return;
                }
            }

            // With no matching code, index "0" is stored.
            sharedPref.edit().putString(getString(R.string.key_preference_language), "0")
                    .apply();
        } else {
            String[] locales = getResources().getStringArray(R.array.preference_language_codes);
            // The stored index is used directly to pick the locale code from the array.
            SettingsActivity.setLocale(this, locales[preferenceLanguage]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checks on every resume whether an update has already been downloaded.
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        // Only a DOWNLOADED status triggers the install; other statuses are
                        // ignored.
                        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            appUpdateManager.completeUpdate();
                            String message = getString(R.string.update_intalling);
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            ParseUtils.log(LoginActivity.this, "Installing downloaded update after app restarted");
                        }
                    }
                });
    }

    @Override
    public void checkSelectedClinic(int userId) {
        // Reads clinics and the doctor record for this user from the local database.
        ClinicDatabaseHandler clinicDatabaseHandler = new ClinicDatabaseHandler(this);
        ArrayList<Clinic> clinics = clinicDatabaseHandler.getClinicList(userId);
        DoctorDatabaseHandler doctorDatabaseHandler = new DoctorDatabaseHandler(this);
        Doctor doctor = doctorDatabaseHandler.getDoctor(userId);

        // With no clinics or no doctor record, the user is logged out of the server, Google and
        // Facebook, and no clinic is chosen.
        if (clinics.size() <= 0 || doctor == null) {
            HttpRequest.logout(this);
            LoginGoogleFragment.logout(this);
            LoginFacebookFragment.logout(this, true);
            return;
        }

        // One clinic is taken as is; otherwise the doctor's saved choice is used, and it can be
        // replaced below.
        int selectedClinicId = clinics.size() == 1 ? clinics.get(0).getClinicId() : doctor.getSelectedClinicId();
        boolean alwaysSameClinic = doctor.isAlwaysUseSameClinic();

        // Upgrade case: the clinic with the earliest join date wins, sync records are moved to it,
        // it is saved as the selected clinic, and the patient list is archived and marked invalid.
        if (multiclinicInitialLogin && clinics.size() > 1) {
            Date earliestDate = null;

            for (Clinic clinic : clinics) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date date = null;
                try {
                    // "+00:00" becomes "Z" so offset timestamps match the literal 'Z' in the
                    // pattern; a clinic whose date fails to parse is skipped.
                    date = simpleDateFormat.parse(clinic.getJoinDate().replace("+00:00", "Z"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (date == null) {
                    continue;
                }
                // Only a strictly earlier date replaces the current pick, so of two equal dates
                // the first in the list wins; if no date parses, the doctor's saved choice stays.
                if (earliestDate == null || earliestDate.compareTo(date) > 0) {
                    earliestDate = date;
                    selectedClinicId = clinic.getClinicId();
                }
            }

            SyncDatabaseHandler syncDatabaseHandler = SyncDatabaseHandler.getInstance(this);
            syncDatabaseHandler.updateClinicIds(this, userId, selectedClinicId);

            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt(getString(R.string.selected_clinic_id), selectedClinicId).apply();
            PatientDatabaseHandler handler = new PatientDatabaseHandler(this);
            HttpRequest.connectServer(this, handler.new ArchivePatientListTask());
            sharedPreferences.edit().putBoolean(getString(R.string.key_patient_list_invalid), true).apply();
        }

        ParseUtils.log(this, "Checking clinic selection. SelectedClinicId: " + selectedClinicId + ", alwaysUseSame: " + alwaysSameClinic + ", userSsid: " + userId);

        // Automatic selection happens for a saved "always use" choice, a single clinic, or the
        // upgrade case; it proceeds only if the clinic exists locally.
        if (((selectedClinicId > 0 && alwaysSameClinic) || clinics.size() == 1 || multiclinicInitialLogin)) {
            ClinicDatabaseHandler clinicDatabaseHandler2 = new ClinicDatabaseHandler(this);
            Clinic clinic = clinicDatabaseHandler2.getClinic(userId, selectedClinicId);
            if (clinic != null && clinic.getClinicId() == selectedClinicId) {
                // The last flag is true for the single-clinic and upgrade cases.
                SaveSelectedClinic saveSelectedClinic = new SaveSelectedClinic(this, this, clinic, userId,
                        true, clinics.size() == 1 || multiclinicInitialLogin);

                HttpRequest.connectServer(this, saveSelectedClinic);
                return;
            }
        }

        // In any other case the user is asked to pick a clinic.
        showClinicSelectionFragment(userId);
    }

    @Override
    public void cancelClinicSelection() {
        closeClinicSelection();

        // Brings back the login form that showProgress hid.
        if (fragment instanceof LoginFragment) {
            ((LoginFragment) fragment).showLogin(true);
        }
    }

    @Override
    public void showClinicSpinner(boolean show, Clinic clinic) {
        if (show) {
            // Hides the activity's own progress bar while the clinic spinner is shown.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
        super.showClinicSpinner(show, clinic);
    }

    @Override
    public void finalizeClinicSelection() {
        // The preference fetch is queued only when a connection is allowed; migrations and
        // redirect run either way.
        if (HttpRequest.shouldConnect(this)) {
            HttpRequest.connectServer(this, new GetUserPreferenceTask(this, getString(R.string.key_show_smart_snap_popup)));
        }

        MixpanelUtil.clinicSelected(true, ClinicSelectionFragment.getCurrentClinicId(this, PageChangeClickListener.Current.getUserId(this)));

        // Usually ends in redirect, unless checkForMigrations starts a migration task instead.
        checkForMigrations();
    }

    @Override
    public void closeClinicSelection() {
        // Found by tag; if no fragment with that tag is attached, nothing happens.
        ClinicSelectionFragment clinicSelectionFragment = (ClinicSelectionFragment) getSupportFragmentManager()
                .findFragmentByTag("Clinic Selection Fragment");
        if (clinicSelectionFragment != null) {
            clinicSelectionFragment.dismiss();
        }
    }

    @Override
    protected void updateContent() {
        super.updateContent();
    }
}
