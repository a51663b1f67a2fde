/*
 * Builds the settings screen from an XML preference resource, then removes or configures each
 * category according to the build-variant flags on the application class. onCreate loads the
 * resource and runs one setup method per category. Each setup method reads current values from the
 * preference manager's SharedPreferences into fields, shows the chosen entry as a title or
 * summary, and attaches click or change listeners. List-style settings open a list dialog whose
 * choice returns through setListPreferenceChanged, which saves the value and sends it to a per-key
 * setter. Reminder settings also drive a stored Reminder record, calendar events, a notification
 * receiver and the calendar permission request.
 */
package com.wellelor;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * This {@link SettingsFragment} class displays the MM settings.
 *
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Host activity, captured in onCreate; dialogs, tasks, database handlers and intents all use
     * it as their Context.
     */
    private Activity context;
    /**
     * View returned by onCreateView, kept after the list styling is applied.
     */
    private View pageView;
    /**
     * Selected security level index (0, 1 or 2 pick an icon); read by the list click listener so
     * the dialog opens on the current choice.
     */
    private int loginValue;
    /**
     * Archive schedule index, set only by setArchiveFrequency; 0 means archiving is reset rather
     * than dated.
     */
    private int archiveFrequency;
    /**
     * Reminder frequency index, read from preferences with a default of "3"; 0 deactivates the
     * stored reminder in setFrequency.
     */
    private int frequency;
    /**
     * Preferred-day index passed to Reminder.getFireDate and updateFireDates; values above 0
     * trigger a fire-date update on change.
     */
    private int preferredDay;
    /**
     * Reminder delivery method: 0 notification only, 1 calendar only, 2 both, as tested in
     * turnOnReminders, turnOffReminders and setMethod.
     */
    private int method;
    /**
     * Selected language index, also used to look up the locale code array in setLanguage.
     */
    private int languageValue;
    /**
     * The three communication flags are always saved together, so each change listener updates one
     * flag and then writes all three to the patient.
     */
    private boolean communicationSmsValue;
    private boolean communicationEmailValue;
    private boolean communicationPhoneValue;
    /**
     * Cached result of the WRITE_CALENDAR check; the notification listener branches on it and
     * onRequestPermissionsResult sets it to true once the permission is granted.
     */
    private boolean hasCalendarPermission = false;
    /**
     * Mirrors whether reminders are active, so the notification listener can ignore a toggle that
     * matches the current state.
     */
    private boolean reminderOn;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CALENDAR = 1;
    // pref
    private ReminderDatabaseHandler reminderDB;
    /**
     * Preference store behind this fragment's PreferenceManager; every setup method reads its
     * initial values from here.
     */
    private SharedPreferences sharedPreferences;
    // mm
    private boolean dermtech;
    /**
     * The three reminder child preferences are held in fields because showReminderSettings removes
     * them from their group, and findPreference would no longer find them to add them back.
     */
    private Preference reminderFrequencyPreference;
    private Preference reminderDayPreference;
    private Preference reminderTypePreference;


    /**
     * Order matters: context, the reminder handler and sharedPreferences must be set, and the XML
     * must be inflated, before any setup method calls findPreference or reads values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        reminderDB = new ReminderDatabaseHandler(context);

        sharedPreferences = getPreferenceManager().getSharedPreferences();
        // Set from isSubmissionApp(); when true, the backup, app-info, device, language and
        // template sections are stripped.
        dermtech = WelleLorApplication.isSubmissionApp();
        addPreferencesFromResource(R.xml.preferences);

        // Each setup call either removes its category from the screen or fills it and installs
        // listeners; none depends on another's result except through the shared fields.
        setupBackupPreferences();
        setupSecurityPreferences();
        setupCommunicationPreferences();
        setupReminderPreferences();
        setupAppPreferences();
        setupDevicePreferences();
        setupLanguagePreferences();
        setupTbpPreferences();
        setupCreditCardPreferences();
        setupInsuranceCardPreferences();
        setupArchivePreferences();
        setupBodyMapImagePreferences();
        setupDeveloperPreferences();
    }

    /**
     * Removes the backup category in the submission variant; otherwise logs every change to the
     * backup switch.
     */
    private void setupBackupPreferences() {
        if (dermtech) {
            // remove backup settings in submission app
            PreferenceGroup backup = (PreferenceGroup) findPreference(getString(R.string.key_category_backup));
            getPreferenceScreen().removePreference(backup);
        } else {
            Preference backupSwitchPreference = findPreference(getString(R.string.key_preference_backup));
            // Returning true accepts the change, so the switch keeps persisting its own value; the
            // listener only adds a log entry.
            backupSwitchPreference.setOnPreferenceChangeListener((preference, stringObjectMap) -> {
                ParseUtils.log(getActivity(), "settings preference changed: {key: " + preference.getKey() + ", val: " + stringObjectMap.toString() + "}",
                        ParseUtils.ActionType.update, SyncEntity.Type.OTHER, -1, "", "success", ParseUtils.Level.information);
                return true;
            });
        }
    }

    /**
     * Reads the stored security level, picks the matching icon, then hands display and the click
     * listener to setListPreference.
     */
    private void setupSecurityPreferences() {
        Preference loginSecurityPreference = findPreference(getString(R.string.key_preference_security));

        // The level is stored as a numeric string; Integer.parseInt throws NumberFormatException
        // if the stored or default string is not a number.
        int level = Integer.parseInt(sharedPreferences.getString(getString(R.string.key_preference_security), getString(R.string.default_value)));
        loginValue = level;
        // Levels other than 0, 1 and 2 keep whatever icon the XML declared.
        if (level == 0) {
            loginSecurityPreference.setIcon(R.drawable.settings_login);
        } else if (level == 1) {
            loginSecurityPreference.setIcon(R.drawable.settings_login_credentials);
        } else if (level == 2) {
            loginSecurityPreference.setIcon(R.drawable.settings_login_24h);
        }

        // Passing loginValue as the selected index makes setListPreference show entry loginValue
        // of the security array as the title.
        setListPreference(R.string.key_preference_security, R.string.title_preference_security, R.array.preference_security,
                R.array.preference_security_values, String.valueOf(loginValue));
    }

    /**
     * Shows the SMS, email and phone checkboxes only in the variant where isDermTech() is true,
     * prefilled from the current patient, and saves all three on any change.
     */
    private void setupCommunicationPreferences() {
        if (!WelleLorApplication.isDermTech()) {
            // remove communication settings unless in the DermTech app
            PreferenceGroup communication = (PreferenceGroup) findPreference(getString(R.string.key_category_communication));
            getPreferenceScreen().removePreference(communication);
        } else {
            // With no current patient the method returns before the listeners are attached, so the
            // checkboxes show their XML defaults and changes are not saved to any patient.
            Patient patient = PageChangeClickListener.Current.getPatient(context);
            if (patient == null) {
                return; // seems like no patients have been created yet, bail
            }
            CheckBoxPreference communicationSms = (CheckBoxPreference) findPreference(getString(R.string.key_preference_communication_sms));
            CheckBoxPreference communicationEmail = (CheckBoxPreference) findPreference(getString(R.string.key_preference_communication_email));
            CheckBoxPreference communicationPhone = (CheckBoxPreference) findPreference(getString(R.string.key_preference_communication_phone));

            // prefill communication preferences
            communicationSms.setChecked(patient.getCommunication_preference(context, R.string.sms));
            communicationEmail.setChecked(patient.getCommunication_preference(context, R.string.email));
            communicationPhone.setChecked(patient.getCommunication_preference(context, R.string.phone));

            // save communication preferences on click
            communicationSmsValue = communicationSms.isChecked();
            communicationEmailValue = communicationEmail.isChecked();
            communicationPhoneValue = communicationPhone.isChecked();

            communicationSms.setOnPreferenceChangeListener((preference, newVal) -> {
                // Boolean.parseBoolean returns true only for the text "true", ignoring case; any
                // other value clears the flag.
                communicationSmsValue = Boolean.parseBoolean(newVal.toString());
                return saveCommunicationPreference(patient);
            });
            communicationEmail.setOnPreferenceChangeListener((preference, newVal) -> {
                communicationEmailValue = Boolean.parseBoolean(newVal.toString());
                return saveCommunicationPreference(patient);
            });
            communicationPhone.setOnPreferenceChangeListener((preference, newVal) -> {
                communicationPhoneValue = Boolean.parseBoolean(newVal.toString());
                return saveCommunicationPreference(patient);
            });
        }
    }

    /**
     * Writes the three flags to the patient, starts the save task with the activity's progress
     * bar, then calls updateProfile; returns true so the checkbox keeps the new state.
     */
    private boolean saveCommunicationPreference(Patient patient) {
        patient.setCommunication_preference(context, communicationSmsValue, communicationEmailValue, communicationPhoneValue);
        ProgressBar progressBar = (ProgressBar) context.findViewById(R.id.progressBar);
        new SavePatientInfoTask(context, patient, null, progressBar).execute();
        MarketoUtil.updateProfile(context, patient, null);
        return true;
    }

    /**
     * Removes the reminder category in one variant; otherwise prefills the three list settings and
     * hides them whenever reminders are off or calendar permission is missing.
     */
    private void setupReminderPreferences() {

        PreferenceGroup reminder = (PreferenceGroup) findPreference(getString(R.string.key_preference_reminder_category));
        if (WelleLorApplication.app == WelleLorApplication.App.DERMENGINE) {
            getPreferenceScreen().removePreference(reminder);
        } else {
            TwoStatePreference notification = (TwoStatePreference) findPreference(getString(R.string.key_preference_notification));
            reminderFrequencyPreference = findPreference(getString(R.string.key_preference_frequency_period));
            reminderDayPreference = findPreference(getString(R.string.key_preference_preferred_days));
            reminderTypePreference = findPreference(getString(R.string.key_preference_reminder_type));

            // prefill settings
            frequency = Integer.parseInt(sharedPreferences.getString(getString(R.string.key_preference_frequency_period), "3"));
            preferredDay = Integer.parseInt(sharedPreferences.getString(getString(R.string.key_preference_preferred_days), getString(R.string.default_value)));
            method = Integer.parseInt(sharedPreferences.getString(getString(R.string.key_preference_reminder_type), getString(R.string.default_value)));
            reminderOn = notification.isChecked();

            setListPreference(R.string.key_preference_frequency_period, R.string.preference_frequency_period,
                    R.array.preference_frequency_period, R.array.preference_frequency_values, String.valueOf(frequency));
            setListPreference(R.string.key_preference_preferred_days, R.string.preference_preferred_days,
                    R.array.preference_preferred_days, R.array.preference_preferred_days_values, String.valueOf(preferredDay));
            setListPreference(R.string.key_preference_reminder_type, R.string.preference_reminder_type,
                    R.array.preference_reminder_type, R.array.preference_reminder_type_values, String.valueOf(method));

            // Without WRITE_CALENDAR the switch is forced off on every screen load, whatever value
            // it last stored.
            hasCalendarPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
            if (!hasCalendarPermission) {
                notification.setChecked(false);
                reminderOn = false;
            }
            if (!reminderOn) {
                showReminderSettings(false);
            }

            // Returning false rejects the switch change, so the switch only moves when
            // turnOnReminders returns true here, when turnOffReminders unchecks it, or when
            // onRequestPermissionsResult checks it.
            notification.setOnPreferenceChangeListener((Preference preference, Object newVal) -> {
                boolean boolVal = Boolean.parseBoolean(newVal.toString());
                ParseUtils.log(getActivity(), "reminder preference changed: {key: " + preference.getKey() + ", val: " + newVal.toString() + "}",
                        ParseUtils.ActionType.update, SyncEntity.Type.OTHER, -1, "", "success", ParseUtils.Level.information);
                // A toggle matching reminderOn falls through and returns false, leaving state
                // unchanged.
                if (hasCalendarPermission && reminderOn != boolVal) {
                    // user has calendar permission and has turned on reminders or turned off reminders
                    if (boolVal) {
                        // show reminder settings and save initial date
                        turnOnReminders();
                        // Accepting here lets the switch persist true; turning off instead waits
                        // for the dialog, whose positive button writes false itself.
                        return true;
                    } else {
                        // show confirmation pop up settings and delete events
                        showRemoveReminderConfirmation();
                    }
                } else if (!hasCalendarPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // request calendar write permission
                    String[] permissions = {Manifest.permission.WRITE_CALENDAR};
                    // The switch stays off until the permission result arrives; below API 23 no
                    // request is made and the toggle is simply rejected.
                    requestPermissions(permissions, PERMISSION_REQUEST_CALENDAR);
                }
                return false;
            });
        }
    }

    /**
     * Adds or removes all three reminder child preferences together, so frequency, type and day
     * always appear or disappear as a set.
     */
    private void showReminderSettings(boolean show) {
        PreferenceGroup reminder = (PreferenceGroup) findPreference(getString(R.string.key_preference_reminder_category));
        // Uses the stored field references, because removed preferences can't be found by key
        // again.
        Preference[] preferences = {reminderFrequencyPreference, reminderTypePreference, reminderDayPreference};
        for (Preference preference : preferences) {
            if (show) {
                reminder.addPreference(preference);
            } else {
                reminder.removePreference(preference);
            }
        }
    }

    /**
     * Creates or updates the current patient's Reminder, then enables delivery for the chosen
     * method; for example method 2 both adds a calendar entry and enables the notification
     * receiver.
     */
    private void turnOnReminders() {
        ReminderCalendar reminderCalendar = new ReminderCalendar(context);
        ComponentName receiver = new ComponentName(context, ReminderNotification.class);
        PackageManager pm = context.getPackageManager();

        // Sets state and shows the sub-settings before touching storage, so the UI reflects "on"
        // even while the reminder is being built.
        reminderOn = true;
        showReminderSettings(true);
        Reminder.setDeleted(false);

        Patient patient = PageChangeClickListener.Current.getPatient(context);
        Reminder reminder = reminderDB.getReminder(patient);
        // If the patient has no stored reminder, one is created through Reminder.addReminder and
        // read back, so the setters below operate on the stored record.
        if (reminder == null) {
            Reminder.addReminder(context, patient);
            reminder = reminderDB.getReminder(patient);
        }
        // The start date is reset to getDate(0) on every turn-on, and the fire date is derived
        // from the current frequency and preferredDay before saving.
        reminder.setStartDate(DateUtil.getDate(0));
        reminder.setActive(true);
        reminder.setFrequency(frequency);
        reminder.setFireDate(Reminder.getFireDate(context, reminder, preferredDay));
        reminderDB.addReminder(reminder);

        // Methods 1 and 2 include a calendar entry; methods 0 and 2 include a notification, whose
        // receiver component is also enabled.
        if (method == 1 || method == 2) {
            reminderCalendar.addCalendar();
        }
        if (method == 0 || method == 2) {
            ReminderNotification.addNotification(context);
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        MarketoUtil.enableMoleReminder(true);
    }

    /**
     * Asks before turning reminders off; only the positive button calls turnOffReminders, while
     * cancel or touching outside leaves the switch checked.
     */
    private void showRemoveReminderConfirmation() {
        final TwoStatePreference notification = (TwoStatePreference) findPreference(getString(R.string.key_preference_notification));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setTitle(context.getString(R.string.warning));
        builder.setMessage(context.getString(R.string.preference_summary_notification));
        builder.setPositiveButton(context.getString(R.string.dialog_turnOffReminder), (dialog, which) -> turnOffReminders(notification));
        builder.setNeutralButton(context.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            // Looks up the platform's title divider by name and hides it; the null check covers
            // layouts that have no such view.
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = ((AlertDialog) dialog1).findViewById(dividerId);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Reverses turnOnReminders for the current method, hides the sub-settings, unchecks the switch
     * and writes false to the default preferences.
     */
    private void turnOffReminders(TwoStatePreference notification) {
        ReminderCalendar reminderCalendar = new ReminderCalendar(context);
        ComponentName receiver = new ComponentName(context, ReminderNotification.class);
        PackageManager pm = context.getPackageManager();

        reminderOn = false;
        showReminderSettings(false);
        Reminder.setDeleted(true);
        // Uses the same method tests as turnOnReminders: 1 or 2 deletes the calendar entry, 0 or 2
        // deletes the notification and disables its receiver.
        if (method == 1 || method == 2) {
            reminderCalendar.deleteCalendar();
        }
        if (method == 0 || method == 2) {
            ReminderNotification.deleteNotification(context);
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        notification.setChecked(false);
        // Writes false directly because the change listener rejected the toggle, so the preference
        // would not otherwise persist the off state.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPreferences.edit().putBoolean(notification.getKey(), false).apply();
        MarketoUtil.enableMoleReminder(false);
    }

    /**
     * In the submission variant removes the licenses, app-details and version rows; otherwise
     * wires licenses and app details. Terms and privacy links are wired in every variant.
     */
    private void setupAppPreferences() {
        Preference licenses = findPreference(getString(R.string.key_preference_licenses));
        Preference appPreference = findPreference(getString(R.string.key_preference_other));
        if (dermtech) {
            // remove licenses, app settings and version from dermtech
            PreferenceGroup appCategory = (PreferenceGroup) findPreference(getString(R.string.key_category_app));
            appCategory.removePreference(licenses);
            appCategory.removePreference(appPreference);
            Preference version = findPreference(getString(R.string.key_preference_version));
            appCategory.removePreference(version);
        } else {
            licenses.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(context, SettingsLicensesActivity.class));
                return true;
            });

            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.menu_settings);
            // mutate() gives this drawable its own state, so the black color filter doesn't tint
            // other uses of the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            appPreference.setIcon(drawable);
            appPreference.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent();
                // Opens the system app-details page, addressed by a package: URI built from this
                // app's package name.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
                return true;
            });

            licenses.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(context, SettingsLicensesActivity.class));
                return true;
            });
        }

        // Terms and privacy open their URLs in whichever app handles ACTION_VIEW, through
        // openBrowser.
        Preference termsPreference = findPreference(getString(R.string.key_preference_terms));
        termsPreference.setOnPreferenceClickListener(preference -> {
            openBrowser(getString(R.string.url_terms));
            return true;
        });

        Preference privacyPreference = findPreference(getString(R.string.key_preference_privacy));
        privacyPreference.setOnPreferenceClickListener(preference -> {
            openBrowser(getString(R.string.url_privacy));
            return true;
        });
    }

    /**
     * Removes the device category in the submission variant; otherwise shows the user's serial as
     * the row title and opens the activation dialog on click.
     */
    private void setupDevicePreferences() {
        // if this is a submission app: remove devices tab
        if (dermtech) {
            // hide serial number settings in submission app
            PreferenceGroup device = (PreferenceGroup) findPreference(getString(R.string.key_category_device));
            getPreferenceScreen().removePreference(device);
        } else {
            Preference serialNumber = findPreference(getString(R.string.key_preference_serial_number));

            User user = PageChangeClickListener.Current.getUser(context);
            if (user != null) {
                String serial = user.getSerial_number();
                // An empty serial or the literal text "null" keeps the XML title instead of
                // showing the serial.
                if (serial != null && !serial.equals("") && !serial.equals("null")) {
                    serialNumber.setTitle(serial);
                }
            }
            serialNumber.setOnPreferenceClickListener(preference -> {
                // The activation dialog is shown only when isActivated returns true; otherwise the
                // click is consumed and nothing happens.
                if (ActivateSerialFragment.isActivated(context)) {
                    ActivateSerialFragment.newInstance().show(getFragmentManager(), "dialog");
                }
                return true;
            });
        }
    }

    /**
     * Removes the language category in the submission variant; otherwise shows the stored language
     * as the row title via setListPreference.
     */
    private void setupLanguagePreferences() {
        // if this is a submission app: remove language tab
        if (dermtech) {
            // hide language tab for submission app
            PreferenceGroup language = (PreferenceGroup) findPreference(getString(R.string.key_category_language));
            getPreferenceScreen().removePreference(language);
        } else {
            // setup language selection tab
            Preference languagePreference = findPreference(getString(R.string.key_preference_language));

            // The local variable shadows the field; the next line copies it into the field that
            // the list click listener reads.
            int languageValue = Integer.parseInt(sharedPreferences.getString(getString(R.string.key_preference_language), getString(R.string.default_value)));
            this.languageValue = languageValue;
            languagePreference.setIcon(R.drawable.settings_language);

            setListPreference(R.string.key_preference_language, R.string.title_preference_language,
                    R.array.preference_languages_list, R.array.preference_language_values, String.valueOf(this.languageValue));
        }
    }

    /**
     * Removes the template group in the submission variant; otherwise keeps it only while the
     * total_body_2 flag in the named private preferences file is true, which is the default.
     */
    private void setupTbpPreferences() {
        // if this is a submission app: remove tbp template refresh tab
        if (dermtech) {
            // hide tbp template tab for submission app
            PreferenceGroup language = (PreferenceGroup) findPreference(getString(R.string.key_preference_tbp_template));
            getPreferenceScreen().removePreference(language);
        } else {
            PreferenceGroup tbp = (PreferenceGroup) findPreference(context.getString(R.string.key_preference_tbp_template));
            if (context.getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE).getBoolean(getString(R.string.total_body_2), true)) {
                Preference tbpTemplates = findPreference(getString(R.string.key_active_tbp_template_refresh));
                tbpTemplates.setOnPreferenceClickListener(preference -> {
                    // The refresh task runs with the current user's ssid; a click with no current
                    // user would dereference null here.
                    GetTbpTemplatesTask templatesTask = new GetTbpTemplatesTask(context, null, PageChangeClickListener.Current.getUser(context).getSsid());
                    templatesTask.execute();
                    return true;
                });
            } else {
                getPreferenceScreen().removePreference(tbp);
            }
        }
    }

    /**
     * Keeps the archive category only in the variant where app is DERMENGINE; its archive-now row
     * asks for confirmation before archiving.
     */
    private void setupArchivePreferences() {
        if (WelleLorApplication.app != WelleLorApplication.App.DERMENGINE) {
            // remove archive tab unless this is DermEngine app
            PreferenceGroup archive = (PreferenceGroup) findPreference(getString(R.string.key_preference_archive_category));
            getPreferenceScreen().removePreference(archive);
        } else {
            // archive now
            Preference archiveNow = findPreference(getString(R.string.key_preference_archive_now));
            archiveNow.setOnPreferenceClickListener(preference -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                builder.setMessage(R.string.preference_archive_now_message);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // OK starts the handler's inner archive task, then closes the handler.
                    PatientDatabaseHandler patientDatabaseHandler = new PatientDatabaseHandler(context);
                    patientDatabaseHandler.new ArchivePatientListTask().execute();
                    patientDatabaseHandler.close();
                });
                builder.setNeutralButton(android.R.string.cancel, null);

                AlertDialog dialog = builder.create();
                // remove title dividing lines (from holo)
                dialog.setOnShowListener(dialog1 -> {
                    int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                    View divider = ((AlertDialog) dialog1).findViewById(dividerId);
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                });
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                return true;
            });
        }
    }

    /**
     * Keeps the card category only where isWelleLorApp() or isDermTech() is true, showing the
     * stored masked card as the title and opening the payment dialog on click.
     */
    private void setupCreditCardPreferences() {
        if (!WelleLorApplication.isWelleLorApp() && !WelleLorApplication.isDermTech()) {
            // remove credit card settings unless in WelleLor app or DermTech
            PreferenceGroup creditCard = (PreferenceGroup) findPreference(getString(R.string.key_preference_credit_card_category));
            getPreferenceScreen().removePreference(creditCard);
        } else {
            Preference creditCard = findPreference(getString(R.string.key_preference_credit_card));
            setCreditCard(sharedPreferences.getString(getString(R.string.key_preference_credit_card), null));
            PaymentCardFragment.getPaymentCard(context);
            creditCard.setOnPreferenceClickListener(preference -> {
                // The cast requires the host activity to be a FragmentActivity, since the payment
                // dialog needs its support fragment manager.
                final FragmentActivity c = (FragmentActivity) getActivity();
                PaymentCardFragment.newInstance(getActivity(), false).show(c.getSupportFragmentManager(), "dialog");
                return true;
            });
        }
    }

    /**
     * Shows the stored card text as the title, or the generic credit card label when the value is
     * null, empty or the literal "null".
     */
    public void setCreditCard(String creditCard) {
        Preference pref = findPreference(getString(R.string.key_preference_credit_card));
        if (creditCard != null && !creditCard.equals("") && !creditCard.equals("null")) {
            pref.setTitle(creditCard);
        } else {
            pref.setTitle(getString(R.string.credit_card));
        }
    }

    /**
     * Only isWelleLorApp() keeps the insurance row; its click opens the card screen with two
     * boolean extras set to true and records an analytics event first.
     */
    private void setupInsuranceCardPreferences() {
        Preference insuranceCard = findPreference(getString(R.string.key_preference_insurance_card));
        if (WelleLorApplication.isWelleLorApp()) {
            insuranceCard.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), InsuranceCardLayoutActivity.class);
                intent.putExtra(getString(R.string.intent_parent_class_patient), true);
                intent.putExtra(getString(R.string.insurance_card_info_only), true);
                MixpanelUtil.medicalInsuranceViewTapped();
                startActivity(intent);
                return true;
            });
        } else {
            // remove insurance card outside the WelleLor app
            if (insuranceCard != null) {
                PreferenceGroup creditCard = (PreferenceGroup) findPreference(getString(R.string.key_preference_credit_card_category));
                creditCard.removePreference(insuranceCard);
            }
        }
    }

    /**
     * Builds the body map title from two strings joined by a space; for example "A" and "B" give
     * "A B".
     */
    private void setupBodyMapImagePreferences() {
        Preference bodyMap = findPreference(getString(R.string.key_preference_bodymap));
        bodyMap.setTitle(getString(R.string.preference_bodymap3d) + " " + getString(R.string.preference_bodymap_model));

        Preference imageEnhancement = findPreference(getString(R.string.key_preference_image_enhancement));
        // Outside the submission variant the enhancement row is retitled; inside it the row is
        // removed from its category.
        if (!WelleLorApplication.isSubmissionApp()) {
            // in MM change "Image Enhancements" to "Enable Image Enhancements"
            imageEnhancement.setTitle(getString(R.string.preference_image_enhancement));
        } else {
            // remove in production submission apps
            if (imageEnhancement != null) {
                PreferenceGroup bodyMapImage = (PreferenceGroup) findPreference(getString(R.string.key_preference_bodymap_image_category));
                bodyMapImage.removePreference(imageEnhancement);
            }
        }
    }

    /**
     * Removes the developer category whenever it is present, in every variant.
     */
    private void setupDeveloperPreferences() {
        PreferenceGroup developer = (PreferenceGroup) findPreference(getString(R.string.key_preference_developer_category));
        if (developer != null) {
            getPreferenceScreen().removePreference(developer);
        }
    }

    /**
     * Opens the base-URL editor and returns false, so the click is not reported as handled.
     */
    private boolean onDeveloperUrlClick(String url, Preference preference) {
        createURLDialog(url);
        return false;
    }

    /**
     * Drops the list's padding and draws the selector on top; both checks guard against a view
     * with no android.R.id.list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null && view.findViewById(android.R.id.list) != null) {
            ListView lv = ((ListView) view.findViewById(android.R.id.list));
            lv.setDrawSelectorOnTop(true);
            lv.setPadding(0, 0, 0, 0);
        }
        pageView = view;
        return view;
    }

    /**
     * Only the first result is checked because the request carries one permission; on a grant the
     * switch is checked and reminders are turned on as if the user had toggled them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CALENDAR) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasCalendarPermission = true;
                TwoStatePreference notification = (TwoStatePreference) findPreference(getString(R.string.key_preference_notification));
                notification.setChecked(true);
                turnOnReminders();
            }
        }
    }

    /*****************************************************************/
    /***************************** LISTS *****************************/
    /*****************************************************************/

    private void setListPreference(final int key, final int title, final int arr, final int values, final String val) {
        // Shows the entry at index val of arr, then installs a click listener that opens the list
        // dialog on the current selection.
        Preference list = findPreference(getString(key));
        // val must be a numeric index: for example "2" selects the third entry of arr; a
        // non-numeric or out-of-range value throws.
        String text = getResources().getStringArray(arr)[Integer.valueOf(val)];

        // prettified names
        if (key == R.string.key_preference_security) {
            list.setTitle(text);
        } else if (key == R.string.key_preference_language) {
            list.setTitle(text);
        } else {
            // non-prettified names
            list.setSummary(text);
        }

        // The listener reads the live field for its key rather than the captured val, so after a
        // change the dialog opens on the newest choice; unmatched keys fall back to val.
        list.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference mPreference) {
                String value = val;
                if (key == R.string.key_preference_security) {
                    value = String.valueOf(loginValue);
                } else if (key == R.string.key_preference_archive_schedule) {
                    value = String.valueOf(archiveFrequency);
                } else if (key == R.string.key_preference_frequency_period) {
                    value = String.valueOf(frequency);
                } else if (key == R.string.key_preference_preferred_days) {
                    value = String.valueOf(preferredDay);
                } else if (key == R.string.key_preference_reminder_type) {
                    value = String.valueOf(method);
                } else if (key == R.string.key_preference_language) {
                    value = String.valueOf(languageValue);
                }
                // The dialog receives the key, title, display array, value array and current
                // value; its choice comes back through setListPreferenceChanged.
                SettingsListFragment.newInstance(key, title, arr, values, value).show(getFragmentManager(), "dialog");
                return true;
            }
        });
    }

    /**
     * Saves the chosen value under key first, so setupSecurityPreferences, reached from
     * setLoginSecurity, rereads the new level; then it sends the choice to the setter for that
     * key.
     */
    public void setListPreferenceChanged(final int key, final String text, final String val) {
        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
        editor.putString(getString(key), val);
        editor.apply();
        // Keys outside the six handled ones are still saved, but their display is not updated.
        Preference mPreference = getPreferenceManager().findPreference(getString(key));

        if (key == R.string.key_preference_security) {
            setLoginSecurity(mPreference, text, val);
        } else if (key == R.string.key_preference_archive_schedule) {
            setArchiveFrequency(mPreference, text, val);
        } else if (key == R.string.key_preference_frequency_period) {
            setFrequency(mPreference, text, val);
        } else if (key == R.string.key_preference_reminder_type) {
            setMethod(mPreference, text, val);
        } else if (key == R.string.key_preference_preferred_days) {
            setPreferredDay(mPreference, text, val);
        } else if (key == R.string.key_preference_language) {
            setLanguage(mPreference, text, val);
        }
    }

    /**
     * Updates the field and title, then reruns the security setup so the icon and click listener
     * match the new level.
     */
    private void setLoginSecurity(Preference mPreference, String text, String val) {
        loginValue = Integer.parseInt(val);
        mPreference.setTitle(text);
        setupSecurityPreferences();
    }

    /**
     * The summary is the chosen text, a blank line, then the archive explanation; 0 resets the
     * last archive date, any other value records one.
     */
    private void setArchiveFrequency(Preference mPreference, String text, String val) {
        archiveFrequency = Integer.parseInt(val);
        mPreference.setSummary(text + "\n\n" + getString(R.string.preference_summary_archive));
        if (archiveFrequency == 0) {
            DateUtil.resetLastDateArchive(context);
        } else {
            DateUtil.setLastDate(context, R.string.key_last_date_archive);
        }
    }

    /**
     * Assumes a stored reminder exists for the current user, since it is dereferenced without a
     * check. 0 deactivates it and clears its start date; other values reactivate it, keeping an
     * existing start date.
     */
    private void setFrequency(Preference mPreference, String text, String val) {
        frequency = Integer.parseInt(val);
        mPreference.setSummary(text);
        Reminder reminder = reminderDB.getReminder(PageChangeClickListener.Current.getUser(context));
        if (frequency == 0) {
            reminder.setActive(false);
            reminder.setStartDate("");
        } else {
            if (reminder.getStartDate().equals("")) {
                reminder.setStartDate(DateUtil.getDate(0));
            }
            reminder.setActive(true);
            reminder.setFrequency(frequency);
            // The fire date is recomputed from the new frequency and the current preferredDay
            // before the record is saved.
            reminder.setFireDate(Reminder.getFireDate(context, reminder, preferredDay));
        }
        reminderDB.addReminder(reminder);
    }

    /**
     * Compares the old and new method to add what the new one needs and remove what it drops; for
     * example 0 to 1 adds the calendar entry, then deletes the notification.
     */
    private void setMethod(Preference mPreference, String text, String val) {
        int oldMethod = method;
        method = Integer.parseInt(val);
        mPreference.setSummary(text);
        ReminderCalendar reminderCalendar = new ReminderCalendar(context);

        // add calendar event when changing away from notification only reminders
        if (oldMethod == 0 && method != 0) {
            reminderCalendar.addCalendar();
        // add notification when changing away from calendar only reminders
        } else if (oldMethod == 1 && method != 1) {
            ReminderNotification.addNotification(context);
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ReminderNotification.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }

        // delete calendar event when changing to notification only reminders
        if (method == 0) {
            reminderCalendar.deleteCalendar();
        // delete notification when changing to calendar only reminders
        } else if (method == 1) {
            ReminderNotification.deleteNotification(context);
        }
    }

    /**
     * Day 0 only updates the field and summary; any positive day recomputes fire dates with -1 as
     * the first argument, the new day and the current method.
     */
    private void setPreferredDay(Preference mPreference, String text, String val) {
        preferredDay = Integer.parseInt(val);
        mPreference.setSummary(text);
        if (preferredDay > 0) {
            reminderDB.updateFireDates(-1, preferredDay, method);
        }
    }

    /**
     * Saves the masked card text (hidden prefix plus alias) and brand in the default preferences;
     * a null alias or type removes that key instead.
     */
    public static String saveCardNumber(Context context, String alias, String type) {
        String key=context.getString(R.string.key_preference_credit_card);
        // Built before the null check, so with a null alias the returned string is the prefix
        // followed by "null", even though nothing is stored.
        String storeValue = context.getString(R.string.credit_card_hidden) + alias;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (alias!=null) {
            editor.putString(key,storeValue);
        } else {
            editor.remove(key);
        }
        if (type!=null) {
            editor.putString(context.getString(R.string.key_preference_credit_card_brand),type);
        } else {
            editor.remove(context.getString(R.string.key_preference_credit_card_brand));
        }
        editor.apply();
        return storeValue;
    }


    /**
     * Lets callers refresh the serial row title directly, for example after activation.
     */
    public void showSerialNumber(String serialNumber) {
        Preference serial = findPreference(getString(R.string.key_preference_serial_number));
        serial.setTitle(serialNumber);
    }

    /*****************************************************************/
    /************ sets ***********************************************/
    /*****************************************************************/

    private void setLanguage(Preference mPreference, String language, String val) {
        // The index selects a locale code from preference_language_codes, applied through
        // setLocale before the title changes and the change is logged.
        languageValue = Integer.parseInt(val);
        String localeName = getResources().getStringArray(R.array.preference_language_codes)[languageValue];
        SettingsActivity.setLocale(context, localeName);
        mPreference.setTitle(language);

        ParseUtils.log(context, "language changed to: " + language, ParseUtils.ActionType.update,
                SyncEntity.Type.OTHER, ParseUtils.Level.information, "success");
    }

    /*****************************************************************/
    /******************* developer dialog*****************************/
    /*****************************************************************/
    private void createURLDialog(String text) {
        // The editor is prefilled with the given URL; OK hides the keyboard, then passes the
        // edited text to changeBaseURL.
        final EditText editText = new EditText(context);
        editText.setText(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.preference_base_url))
                .setView(editText);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newURL = editText.getText().toString();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                WelleLorApplication.changeBaseURL(context, newURL);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog first opens, until the user taps the
        // field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
    }

    /**
     * Launches ACTION_VIEW for the parsed URL, and does nothing when no activity is attached.
     */
    private void openBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (context != null) {
            context.startActivity(browserIntent);
        }
    }

}
