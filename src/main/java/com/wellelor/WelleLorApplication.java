package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * <h1>WelleLor Application</h1>
 * This class is the derived class of Application class.
 * It contains import startup initialization information.
 * It works also as a utility class.
 * <p>
 *     utility of this class includes changing 
 *     <p>
 *         {@link WelleLorApplication#app}
 *         and {@link WelleLorApplication#BASE_URL}.
 *     </p>
 * </p>
 * <p>
 *     It also provides information on current app and user role.
 *     <p>
 *         For role please use {@link LoginActivity#getRole()}
 *     </p>
 * </p>
 */
public class WelleLorApplication extends MultiDexApplication {

    /*
    * Changes app behavior depending on the variance selected
    * */
    enum App {
        //wellelor app
        WELLELOR,
        //dermengine app
        DERMENGINE,
        DERM_TECH,
        SKIN_APP
    }
    /**
     * variable to check on the current app type
     */
    public static App app;
    /**
     * current base url which is used if api is configurable
     * otherwise base url is same as api url
     */
    public static String BASE_URL;

    /**
     * method to perform initialization operations
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //select the product flavor (wellelor or dermengine) based on the build variance
        if (getResources().getString(R.string.app_name).equals(getResources().getString(R.string.app_name_doctor))) {
            // The flavour is chosen by comparing resource strings. The first match wins, and
            // anything unmatched becomes the skin app with the patient role.
            LoginActivity.setRole(2);
            app = App.DERMENGINE;
        } else if (getResources().getString(R.string.app_name).equals(getResources().getString(R.string.app_name_patient))) {
            LoginActivity.setRole(1);
            app = App.WELLELOR;
        } else if(getString(R.string.flavor_name_dermtech).equals("patient")){
            LoginActivity.setRole(1);
            app = App.DERM_TECH;
        } else {
            LoginActivity.setRole(1);
            app = App.SKIN_APP;
        }

        // Initialize Parse
        ParseUtils.ParseInitializeTask parseInitializeTask = new ParseUtils.ParseInitializeTask(this);
        parseInitializeTask.execute();

        //subscribe Parse
        ParseUtils.subscribe(this);
        ParseUtils.saveInstallation(this);
        // A failure in any step below skips the rest, including setting BASE_URL.
        try {
            //initialise mixpanel
            MixpanelUtil.initialize(getApplicationContext());
            //initialise marketo lead tracking
            MarketoUtil.initialize(getApplicationContext());
            MarketoUtil.launchApp();

            // Facebook auto-logging and advertiser-id collection are on only for DermTech.
            logFacebookEvents(isDermTech());

            //SQL cipher
            SQLiteDatabase.loadLibs(this);
            //reminders are marked deleted when notifications are disabled
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            //get the saved preferences
            Reminder.setDeleted(!prefs.getBoolean(getString(R.string.key_preference_notification), false));
            //reminder calendar
            new ReminderCalendar(this);

            //sync with server for the first time
            new SyncScheduler(this);

            // Falls back to the production URL when none has been saved.
            BASE_URL = prefs.getString(getString(R.string.key_preference_base_url), getString(R.string.url_server_prod));

            //crash logs initialization
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        } catch (Exception e) {
            ParseUtils.log(this, e, getClass(), "Exception initializing application ", "", ParseUtils.ActionType.none, "", "");
        }
    }

    /**
     * change total url of the server
     * this is used if URLs are configurable
     * @param context valid context
     * @param url target URL
     */
    public static void changeSubDomain(Context context, String url){
        // Unlike changeBaseURL(), this saves any value with no check and no logout.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(context.getString(R.string.key_preference_base_url), url)
                .apply();

        BASE_URL = url;
    }

    /**
     * change the base url of the server
     * this is used if URLs are configurable
     * @param context valid context
     * @param url target base url
     */
    public static void changeBaseURL(Context context,String url) {
        // Accepts the production URL, the two known host fragments, or an http IPv4 address with a
        // four-digit port. An unchanged URL is ignored.
        if((url.equals(context.getString(R.string.url_server_prod)) || url.contains(".service.example") || url.contains("portal.example") || Pattern.matches("^http://\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{4}$",url)) && !url.equals(BASE_URL)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(context.getString(R.string.key_preference_base_url), url);
            // The URL is stored under both keys.
            editor.putString(context.getString(R.string.key_encryption), url);
            // The user is logged out before the new URL is committed.
            HttpRequest.logout(context);
            editor.apply();
            BASE_URL = url;
        }
        else if(!url.equals(BASE_URL)) {
            // The warning appears only for an invalid URL that differs from the current one.
            Toast.makeText(context, "Enter a valid url", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * method to perform cleanup of environment
     * if the app moves into background
     * @param level
     */
    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        // Archive patient list
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Log.i("trim memory", level + "");
            PatientDatabaseHandler patientDatabaseHandler = new PatientDatabaseHandler(getBaseContext());
            // A direct call, so the archive runs synchronously on this thread.
            patientDatabaseHandler.new ArchivePatientListTask().doInBackground();
            patientDatabaseHandler.close();
            MixpanelUtil.appExited();
            MarketoUtil.exitApp();
        }
    }

    public static boolean isSubmissionApp(){
        // DermTech and the skin app share the submission flow.
        return app == App.DERM_TECH || app == App.SKIN_APP;
    }

    public static boolean isDermTech(){
        return app == App.DERM_TECH;
    }

    public static boolean isSkin_app(){
        return app == App.SKIN_APP;
    }

    public static boolean isWelleLorApp() {
        return app == App.WELLELOR;
    }

    private void logFacebookEvents(boolean isUserTrackingEnabled){
        // enable or disable Facebook event logging
        FacebookSdk.setAutoLogAppEventsEnabled(isUserTrackingEnabled);
        FacebookSdk.setAdvertiserIDCollectionEnabled(isUserTrackingEnabled);
    }
}
