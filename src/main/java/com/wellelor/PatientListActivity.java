/*
 * Shows the signed-in doctor's patients from the local database, split into a clinic tab and a
 * referral tab, and lets the user search, add and delete patients. setup loads the local list and
 * showPatientList reloads it, while PatientListTask instances started through HttpRequest fetch
 * from the server and feed rows back through addItem and removeItem. Typing three or more
 * characters also starts a server search, and updateSearchList merges local and fetched patients
 * into a fresh adapter. The fields list, items, adapter, permissionType and previousSearch are
 * shared by all these paths, so tab changes, searches and refreshes must keep them in step. It
 * also runs a flexible in-app update flow after login and shows snackbars for a downloaded update
 * or for archived patients.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PatientListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code passed to startUpdateFlowForResult so the result of the update dialog can be
     * told apart from other activity results.
     */
    public final static int APP_UPDATE_REQUEST_CODE = 109;

    /**
     * Local patients for the current permissionType; replaced on every showPatientList call and
     * used by updateSearchList to tell local patients from fetched ones.
     */
    private List<Patient> list;
    /**
     * Rows built from list; refilled in place by showPatientList and emptied in onStop, so an
     * adapter created over this same list sees changes after notifyDataSetChanged.
     */
    private List<Item> items;
    /**
     * Replaced by a new adapter whenever the search text changes, so code that reads the visible
     * rows must go through this field rather than items.
     */
    private ListViewAdapter adapter;

    private ListView listView;
    private EditText searchField;
    private ImageView searchCancel;
    private PatientDatabaseHandler patientDB;
    /**
     * Last search of at least three characters, or null; a new server search starts only when the
     * current text no longer contains it, and updateContent uses null to choose the plain list
     * over search results.
     */
    private String previousSearch;
    /**
     * Selected tab's permission, set by the toggle buttons; its value when setup runs decides
     * which list is loaded first.
     */
    protected int permissionType;
    /**
     * Listener for flexible update progress, kept so onDestroy and the restart action can
     * unregister it; nulled once unregistered there.
     */
    InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * Set only after a flexible update flow has started, so onDestroy unregisters only when a
     * listener was actually registered.
     */
    private AppUpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list);
        // setup builds list, items and adapter, which the fetch decisions below read.
        setup();

        // Update patient list
        Doctor doctor = (Doctor) PageChangeClickListener.Current.getUser(this);
        // True when the stored last fetch date equals DateUtil.getDate(1); together with a doctor
        // this triggers a fetch capped by the server limit resource.
        boolean isUpdated = DateUtil.getLastDate(this, R.string.key_last_date_patient).equals(DateUtil.getDate(1));
        if (doctor != null && isUpdated) {
            final int LIMIT = getResources().getInteger(R.integer.limit_patient_list_server);
            HttpRequest.connectServer(this, new PatientListTask(this, patientDB, LIMIT));
        } else if (list.size() > 0) {
            // Otherwise a plain fetch runs only if the local list already has patients; with no
            // doctor or a different date and an empty list, nothing is fetched here and onResume
            // decides.
            HttpRequest.connectServer(this, new PatientListTask(this, patientDB));
        }

        PushNotificationActivity.showNotification(this, getIntent());
        // The update check runs only when this screen was opened from the login screen, not on
        // every launch.
        String activity = getIntent().getStringExtra(getString(R.string.from_activity));
        if (activity != null && activity.equals(LoginActivity.class.getSimpleName())) {
            checkForAppUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is opened in setup and shared by every PatientListTask and the archive task,
        // so it is closed only here.
        patientDB.close();
        // updateManager is set only once a flexible update flow started, so this unregisters only
        // in that case.
        if (updateManager != null && installStateUpdatedListener != null) {
            updateManager.unregisterListener(installStateUpdatedListener);
            installStateUpdatedListener = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get the doctor's total number of patients
        int total = -1;
        // Any failure, such as a null user or a user that is not a Doctor, is logged and leaves
        // total at -1, which sends control to the local database path below.
        try {
            total = ((Doctor) PageChangeClickListener.Current.getUser(this)).getTotal_patients();
        } catch (Exception e) {
            ParseUtils.log(PatientListActivity.this, e, getClass(),
                    "caught exception while get the doctor from Current in onResume in PatientListActivity: " + e.getMessage(), -1, "",
                    ParseUtils.ActionType.read, SyncEntity.Type.DOCTOR);
        }

        // If the total is within the limit, get the list from the server; otherwise use the local db
        if (total >= 0 && total <= getResources().getInteger(R.integer.limit_patient_list)) {
            // Example: with a limit of 200, a doctor with 150 patients, or with 0, gets a server
            // fetch, while 250 or the -1 fallback only reloads the local list for the current tab.
            HttpRequest.connectServer(this, new PatientListTask(this, patientDB));
        } else {
            showPatientList(permissionType);
        }

        // Resets the adapter's delete state on each resume.
        adapter.resetDelete();
        // Runs on every resume, so a flexible update downloaded in the background is offered for
        // install when the user returns.
        checkForUpdatesReadyToInstall();

        // Reload the patient list when it has been marked invalid
        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        // changeClinic clears this flag after starting the refetch, so the reload runs once per
        // time the flag is set.
        if (preferences.getBoolean(getString(R.string.key_patient_list_invalid), false)) {
            changeClinic();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each row is finished and the rows dropped on stop, so onResume must rebuild them, which
        // showPatientList does.
        for (Item item : items) {
            ((ListItem) item).finish();
        }
        items.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patient_list, menu);

        // Add is shown by default and hidden below only while delete mode is on.
        menu.findItem(R.id.action_add).setVisible(true);
        MenuItem delete = menu.findItem(R.id.action_delete);

        // Set the delete item properly
        if (list.size() == 0) {
            NavigationMenu.tint(menu, R.id.action_delete, R.color.iconColorDisabled);
            delete.setEnabled(false);
        } else if (ListViewAdapter.showDelete) {
            delete.setTitle(getString(R.string.done));
            delete.setIcon(null);
            menu.findItem(R.id.action_add).setVisible(false);
        } else {
            delete.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.delete, null));
            delete.setTitle(getResources().getString(R.string.delete));
            NavigationMenu.tint(menu, R.id.action_delete);
        }
        NavigationMenu.tint(menu, R.id.action_add);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle gets the first chance to handle the item.
        if (menuDrawer.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();

        if (id == R.id.action_add) {
            addPatient();
            return true;
        } else if (id == R.id.action_delete) {
            // Delete switches delete mode rather than removing anything itself.
            deletePatient();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setup() {

        // Clear the current patient
        PageChangeClickListener.Current.setPatient(this, null);

        // Set up the menu
        menuDrawer = NavigationMenu.setup(this);

        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        // The archived-patients snackbar turns this preference off when shown, so here it appears
        // only until its first display.
        if (preferences.getBoolean(getString(R.string.key_show_patient_list_toast), true)) popupSnackBarForArchivedPatients();

        // Get the patient list from the database
        patientDB = new PatientDatabaseHandler(this);
        // Uses permissionType as it stands at this point.
        list = patientDB.getPatientList(permissionType);

        // Get the list items
        items = new ArrayList<>();
        for (Patient patient : list) {
            items.add(new PatientListItem(this, patient));
        }

        // Set up the listView
        adapter = new ListViewAdapter(this, R.layout.list_item, items);
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Scrolled-off rows lose their delete button so a recycled view does not show it for
        // another patient.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View item) {
                // Remove the delete button of the item when it is remove from screen and continue scrolling
                ListViewAdapter.ViewHolder.removeDeleteButton(item);
            }
        });

        // Set up swipe view
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh always runs a plain fetch, without the limit or a search term.
                HttpRequest.connectServer(PatientListActivity.this, new PatientListTask(PatientListActivity.this, patientDB));
            }
        });

        // Set up the search field
        searchField = findViewById(R.id.searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing while delete mode is on switches it off through deletePatient.
                if (ListViewAdapter.showDelete) deletePatient();

                String search = searchField.getText().toString();

                // Search patients for a new search of at least three characters
                if ((previousSearch == null || !search.contains(previousSearch)) && search.length() >= 3) {
                    // The thread pool executor lets several searches run in parallel instead of
                    // queuing behind other AsyncTasks.
                    new PatientListTask(PatientListActivity.this, patientDB, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                final View toggleView = findViewById(R.id.toggle);

                // Empty text restores a fresh adapter over items, shows the tabs, switches back to
                // the clinic tab and makes the cancel icon non-clickable so back leaves the screen
                // again.
                if (search.isEmpty()) {
                    previousSearch = null;
                    adapter = new ListViewAdapter(PatientListActivity.this, R.layout.list_item, items);
                    listView.setAdapter(adapter);
                    findViewById(R.id.toggle).setVisibility(View.VISIBLE);
                    findViewById(R.id.toggleClinic).performClick();
                    searchCancel.setImageResource(android.R.drawable.ic_menu_search);
                    searchCancel.setClickable(false);
                } else {
                    updateSearchList(search);
                    // The first non-empty text hides the tabs and registers this activity as the
                    // cancel icon's click listener, which also makes the icon clickable for
                    // onBackPressed.
                    if (toggleView.getVisibility() == View.VISIBLE) {
                        toggleView.setVisibility(View.GONE);
                        searchCancel.setImageResource(android.R.drawable.ic_menu_search);
                        searchCancel.setOnClickListener(PatientListActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Selects the clinic tab at startup.
        findViewById(R.id.toggleClinic).performClick();

        // Assigned after the watcher is attached; the watcher reads it only when the text changes,
        // which is after this point.
        searchCancel = findViewById(R.id.searchCancel);
    }

    @Override
    public void onClick(View v) {

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden for any click routed here.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        int id = v.getId();

        // Clearing the text fires the watcher's empty-text branch, which restores the full list.
        if (id == R.id.searchCancel && !searchField.getText().toString().isEmpty()) {
            searchField.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // While a search is active the cancel icon is clickable, so back clears the search first
        // instead of leaving the screen.
        if (searchCancel.isClickable()) {
            searchCancel.performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Change clinic by updating the patient list as well
     */
    public void changeClinic() {

        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        // Records the fetch date before refetching; onCreate compares it with DateUtil.getDate(1)
        // on later launches.
        preferences.edit().putString(getString(R.string.key_last_date_patient), DateUtil.getDate(1)).apply();

        // Update the list from the new clinic
        final int LIMIT = getResources().getInteger(R.integer.limit_patient_list_server);
        // Fetch capped by the server limit resource, the same as the dated fetch in onCreate.
        HttpRequest.connectServer(this, new PatientListTask(this, patientDB, LIMIT));

        // Clears the invalid flag that onResume checks, so the reload is not repeated on the next
        // resume.
        preferences.edit().putBoolean(getString(R.string.key_patient_list_invalid), false).apply();
    }

    /**
     * Update the patient list view for the given search input.
     * If the search input <code>search</code> is too short, only the current patient list is searched.
     *
     * @param search String for searching patients in a list or database
     */
    public void updateSearchList(final String search) {

        // Copy of the local list, extended below with patients from the current adapter's rows,
        // which can include results fetched by earlier searches.
        List<Patient> list = new ArrayList<>(this.list);

        // Only searches of three or more characters pull in fetched patients and set
        // previousSearch; shorter ones match the local list alone and clear it.
        if (search.length() >= 3) {
            // Get patients from list view
            for (int i = 0; i < adapter.getCount(); i++) {
                Item item = adapter.getItem(i);
                if (item instanceof PatientListItem) {
                    Patient patient = ((PatientListItem) item).getPatient();
                    // contains skips patients already in the copy, so each appears once as far as
                    // equals tells them apart.
                    if (!list.contains(patient)) list.add(patient);
                }
            }
            previousSearch = search;
        } else {
            previousSearch = null;
        }

        final List<Item> items = new ArrayList<>();

        for (Patient patient : list) {
            // Matches case-insensitively on name, email or health number; a null email or health
            // number just fails that test.
            if ((search.length() <= patient.getName().length() && patient.getName().toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US)))
                    || (patient.getEmail() != null && patient.getEmail().toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US)))
                    || (patient.getHealth_no() != null && patient.getHealth_no().toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US)))) {
                // Local patients go to the front and fetched ones are appended as search rows.
                // Example: local A and B and fetched C, all matching, give rows B, A, C, since
                // each local match is inserted at index 0.
                if (this.list.contains(patient)) {
                    items.add(0, new PatientListItem(this, patient));
                } else {
                    items.add(new PatientListSearchItem(this, patient));
                }
            }
        }

        // An empty result shows one placeholder row, which addItem removes when a fetched row
        // arrives.
        if (items.size() == 0) {
            items.add(0, new PlaceholderListItem(this, getString(R.string.placeholder_patient_search)));
        }

        // Adapt the view
        adapter = new ListViewAdapter(PatientListActivity.this, R.layout.list_item, items);
        listView.setAdapter(adapter);
    }

    /**
     * Add item to the list
     *
     * @param item ListItem to be added to the list
     */
    public void addItem(final ListItem item) {
        if (item != null) {
            // Posted to the UI thread since callers may run in the background, and the adapter is
            // only changed there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A lone placeholder row is dropped before the first real row is added.
                    if (adapter.getCount() == 1 && adapter.getItem(0) instanceof PlaceholderListItem) {
                        adapter.remove(adapter.getItem(0));
                    }
                    adapter.add(item);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Removes the given patient from the patient list view.
     *
     * @param patient Patient to remove from the list
     */
    public void removeItem(final Patient patient) {

        // Callers may run on the CheckPatientLimitTask background thread, so the scan and the
        // removal are both posted to the UI thread. An IndexOutOfBoundsException just ends the
        // scan. Only the first matching row is removed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Item item;
                for (int i = 0; i < adapter.getCount(); i++) {
                    try {
                        item = adapter.getItem(i);
                    } catch (IndexOutOfBoundsException e) {
                        break;
                    }
                    if (item instanceof PatientListItem && ((PatientListItem) item).getPatient().getSsid() == patient.getSsid()) {
                        adapter.remove(item);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Show clicked button only and show the list with the selected view permission.
     *
     * @param view View with the clicked state change
     */
    public void showPatientList(View view) {

        ToggleButton clinic = findViewById(R.id.toggleClinic);
        ToggleButton referral = findViewById(R.id.toggleReferral);

        switch (view.getId()) {
            case R.id.toggleClinic:
                // Clinic maps to change permission and referral to view permission; the field is
                // set first so later reloads, such as in onResume, keep the chosen tab.
                permissionType = PermissionsDatabaseHandler.change_permission;
                toggle(clinic, referral);
                showPatientList(PermissionsDatabaseHandler.change_permission);
                break;
            case R.id.toggleReferral:
                permissionType = PermissionsDatabaseHandler.view_permission;
                toggle(referral, clinic);
                showPatientList(PermissionsDatabaseHandler.view_permission);
                break;
            // Ids other than the two toggles are ignored.
            default:
                break;
        }
    }

    /**
     * Show the list with the given permission type.
     *
     * @param permissionType Integer representing permission type
     */
    public void showPatientList(int permissionType) {

        // Update the list view
        list = patientDB.getPatientList(permissionType);
        // items is refilled in place rather than replaced, so an adapter built over it updates on
        // notifyDataSetChanged.
        items.clear();
        for (Patient patient : list) {
            items.add(new PatientListItem(this, patient));
        }

        // Inform if the clinic side is empty
        if (list.size() == 0 && permissionType == PermissionsDatabaseHandler.change_permission) {
            items.add(new PlaceholderPatientListItem(this));
        }

        // Rebuilds the menu so the delete item matches the new list size.
        invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
    }

    /**
     * Open the patient information page to add a new patient.
     */
    public void addPatient() {
        Intent intent = new Intent(this, PatientInformationActivity.class);
        // The extra marks the request as a new patient for PatientInformationActivity.
        intent.putExtra(getString(R.string.intent_new_patient), true);
        startActivity(intent);
    }

    /**
     * Toggles the {@link ListViewAdapter#showDelete} mode of the list and refreshes the menu.
     */
    public void deletePatient() {
        // The menu is rebuilt after the mode change so onCreateOptionsMenu shows either Done or
        // the delete icon.
        if (adapter != null) {
            adapter.delete();
            adapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        }
    }

    /**
     * Exposes the handler this activity opens in setup and closes in onDestroy.
     */
    public PatientDatabaseHandler getPatientDB() {
        return patientDB;
    }

    @Override
    protected void showHelp() {

        // Explain the add patient button
        GuideActivity.getHelpPromptForMenu(this, getString(R.string.help_add_patient), findViewById(R.id.action_add),
                GuideActivity.ArrowPosition.right);

        // The row prompts need a row on screen to point at.
        if (list.size() > 0 && findViewById(R.id.list_item) != null) {
            // Find the y position of the list item
            View view = findViewById(R.id.list_item);
            // Starts from the row's height and adds the Y offset of each ancestor reached while
            // the current view sits at Y 0. Example: a 120 px row at Y 0 inside a list at Y 300
            // gives 120 + 300 = 420, and the loop stops at the list because its Y is not 0.
            int yPosition = view.getHeight();
            while (view.getParent() != null && view.getParent() instanceof View && view.getY() == 0) {
                view = (View) view.getParent();
                yPosition += view.getY();
            }
            // Explain liste item
            GuideActivity.getHelpPrompt(this, getString(R.string.help_patient_list), getResources().getDisplayMetrics().widthPixels, yPosition,
                    GuideActivity.ArrowPosition.right);

            // Explain profile picture
            GuideActivity.getHelpPrompt(this, getString(R.string.help_profile), 0, yPosition, GuideActivity.ArrowPosition.left);
        }
    }

    @Override
    protected void updateContent() {
        // Refresh the patient list or the search results
        if (previousSearch == null) {
            showPatientList(permissionType);
        } else {
            updateSearchList(searchField.getText().toString());
        }
    }

    private void checkForAppUpdates() {
        // Creates instance of the manager.
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        // Returns a task that checks for an update.
        @SuppressWarnings("unchecked")
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // The flow starts only for an update that is available and allowed as flexible.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        ParseUtils.log(PatientListActivity.this, "Update available");
                        // The listener is created and registered after the flow starts; if
                        // starting throws, no listener is registered and updateManager stays null.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, PatientListActivity.this, APP_UPDATE_REQUEST_CODE);
                        installStateUpdatedListener = new InstallStateUpdatedListener() {

                            @Override
                            public void onStateUpdate(InstallState state) {
                                // A finished download offers the restart snackbar; once installed,
                                // the listener removes itself.
                                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                                    popupSnackBarForCompleteUpdate(PatientListActivity.this, appUpdateManager);
                                } else if (state.installStatus() == InstallStatus.INSTALLED && installStateUpdatedListener != null) {
                                    appUpdateManager.unregisterListener(installStateUpdatedListener);
                                }
                            }
                        };
                        appUpdateManager.registerListener(installStateUpdatedListener);
                        // Kept so onDestroy can unregister the listener.
                        updateManager = appUpdateManager;
                    } catch (IntentSender.SendIntentException e) {
                        ParseUtils.log(PatientListActivity.this, e, getClass(),
                                "Caught exception while sending intent to start app update. Exception is: " + e.getMessage(), -1, "",
                                ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                    }
                }
            }
        });
    }

    private void checkForUpdatesReadyToInstall() {
        // Creates instance of the manager.
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        // Returns a task that checks for an update.
        @SuppressWarnings("unchecked")
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Matches a flexible update already downloaded, so the restart snackbar is offered
                // again after the user returns.
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED &&
                        appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    popupSnackBarForCompleteUpdate(PatientListActivity.this, appUpdateManager);
                }
            }
        });
    }

    private void popupSnackBarForCompleteUpdate(final Context context, final AppUpdateManager appUpdateManager) {
        View view = findViewById(R.id.swipeRefreshLayout);
        ParseUtils.log(context, "Update downloaded and ready to install");
        // LENGTH_LONG means the prompt goes away if ignored; checkForUpdatesReadyToInstall offers
        // it again on the next resume.
        Snackbar snackbar = Snackbar.make(view, getString(R.string.update_install_ready), Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.update_restart), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUtils.log(context, "Update downloaded and restart button pressed");
                // completeUpdate installs and restarts the app; the listener field is unregistered
                // and nulled so the check in onDestroy skips it.
                appUpdateManager.completeUpdate();
                if (installStateUpdatedListener != null) {
                    appUpdateManager.unregisterListener(installStateUpdatedListener);
                    installStateUpdatedListener = null;
                }
            }
        });
        snackbar.setActionTextColor(context.getResources().getColor(R.color.teal));
        snackbar.show();
    }

    private void popupSnackBarForArchivedPatients() {
        View view = findViewById(R.id.swipeRefreshLayout);
        String header = getString(R.string.placeholder_title_patient_list_archived);
        String body = getString(R.string.placeholder_patient_list_archived);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(header + "\n" + body);
        // Bolds only the header; the newline and body keep normal weight. Example: an 8-character
        // header bolds indices 0 to 7, and the newline sits at index 8.
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, header.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView snackBarTextView = new TextView(PatientListActivity.this);
        snackBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.font_size_sp));
        snackBarTextView.setText(spannableStringBuilder);
        snackBarTextView.setPadding(48, 48, 48, 48);
        snackBarTextView.setTextColor(Color.WHITE);
        snackBarTextView.setBackgroundColor(ContextCompat.getColor(PatientListActivity.this, R.color.smart_snap_notification));
        // The text passed here never shows, since the layout's own children are removed below and
        // replaced with the styled view.
        Snackbar snackbar = Snackbar.make(view, getString(R.string.placeholder_patient_list_archived), Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        // Removing the default views and padding lets the custom TextView fill the bar edge to
        // edge.
        layout.removeAllViews();
        layout.setPadding(0, 0, 0, 0);

        layout.addView(snackBarTextView);
        snackbar.show();

        SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        // Switched off after showing, so setup shows it only until its first display;
        // CheckPatientLimitTask calls this directly and ignores the flag.
        sharedPrefs.edit().putBoolean(getString(R.string.key_show_patient_list_toast), false).apply();
    }

    /**
     * Archives patients over the database's limit in the background, then reloads the list and
     * reports the result; it uses the activity's patientDB and permissionType.
     */
    class CheckPatientLimitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // checkPatientLimit returns the patients it removed; an empty list means nothing
            // changed.
            List<Patient> removedPatients = patientDB.checkPatientLimit();

            for (Patient patient : removedPatients) {
                // Each removal is queued on the UI thread, so rows leave the view while this loop
                // keeps going.
                removeItem(patient);
            }

            if (removedPatients.size() > 0) {
                ParseUtils.log(PatientListActivity.this, "Archived " + removedPatients.size() + " patients",
                        ParseUtils.ActionType.update, SyncEntity.Type.PATIENT, -1, "", "none", ParseUtils.Level.information);
            }

            // True tells onPostExecute to show the archived snackbar.
            return removedPatients.size() > 0;
        }

        @Override
        protected void onPostExecute(Boolean patientsArchived) {
            HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), false);
            // Reloads the current tab from the database, which also covers rows that removeItem
            // did not find.
            showPatientList(permissionType);

            if (patientsArchived) {
                popupSnackBarForArchivedPatients();
            }
        }
    }
}
