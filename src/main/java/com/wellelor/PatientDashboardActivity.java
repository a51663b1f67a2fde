/*
 * Runs the patient dashboard: a bottom navigation bar switches one container among four tab
 * fragments, kept in a list whose positions are the HOME to ACCOUNT constants. onCreate shows the
 * help page once, loads the current patient, builds the list and bar, then selects the tab named
 * in the launching intent. It then starts a server refresh of the patient's records and shows any
 * notification carried by the intent. Every tab change, whether programmatic through setFragment
 * or a tap, runs navigationListener, which sends analytics, sets the title and logo, and swaps the
 * fragment. updateContent lets callers refresh the home, records and notification tabs in place.
 */
package com.wellelor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

public class PatientDashboardActivity extends BaseActivity implements PatientHomeFragment.HomeFragmentListener, WoundListFragment.WoundListFragmentListner {

    /**
     * Intent extra key holding the tab index to open; when it is absent, onCreate falls back to
     * HOME.
     */
    public final static String FRAGMENT_EXTRA = "fragment_extra";

    /**
     * Tab indices into the fragments list; they must match the order in which setupFragments adds
     * the fragments, because other methods cast list entries by these positions.
     */
    public final static int HOME = 0;
    public final static int RECORDS = 1;
    public final static int NOTIFICATIONS = 2;
    public final static int ACCOUNT = 3;

    /**
     * Built once by setupFragments and reused for every tab switch, so each tab keeps the same
     * fragment instance.
     */
    ArrayList<Fragment> fragments;
    Patient patient;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_dashboard);

        // Do not prompt user if help was already shown
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_help), MODE_PRIVATE);
        // The flag is keyed by this class's local name and defaults to true, so help shows only on
        // the first launch; it is cleared right after showHelp runs.
        if (sharedPreferences.getBoolean(getLocalClassName(), true)) {
            showHelp();
            sharedPreferences.edit().putBoolean(this.getLocalClassName(), false).apply();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        patient = PageChangeClickListener.Current.getPatient(this);
        // Must run before setFragment, because selecting a menu item calls navigationListener,
        // which reads the fragments list.
        setupFragments();
        SubmissionUtils.showSuccessDialog(this);

        //Check to see if a fragment to open was passed in the intent
        int fragment_extra = getIntent().getIntExtra(FRAGMENT_EXTRA, HOME);
        // Selecting the menu item triggers navigationListener, which performs the fragment
        // transaction. A value outside 0 to 3 matches no case and changes nothing.
        setFragment(fragment_extra);

        // This must come after setFragment: selecting the records tab makes the listener reset
        // continueSubmission to false, so the true flag for a resumed submission is set only
        // afterwards.
        if(fragment_extra == RECORDS && fragments.get(RECORDS) instanceof WoundListFragment) {
            WoundListFragment woundListFragment = (WoundListFragment) fragments.get(RECORDS);
            woundListFragment.setContinueSubmission(true);
        }

        // Download records from server to make sure they are up to date
        HttpRequest.connectServer(this, new WoundListTask(this, new PatientDatabaseHandler(this), patient));

        // Both helpers receive the launching intent, so a notification that opened this screen can
        // be shown on arrival.
        PushNotificationActivity.showNotification(this, getIntent());
        ReminderNotification.showNotification(this, getIntent());
    }

    private void setupFragments() {

        // Fragments
        fragments = new ArrayList<>();
        fragments.add(PatientHomeFragment.newInstance());
        fragments.add(WoundListFragment.newInstance());
        fragments.add(new NotificationFragment());
        fragments.add(new AccountFragment());

        BottomNavigationView navigation = findViewById(R.id.navigation_menu);
        // One checked-state colour list tints both icons and labels, so the selected tab stands
        // out in the app colour.
        ColorStateList colorStateList = Utils.getAppColorStateListChecked(this);
        navigation.setItemIconTintList(colorStateList);
        navigation.setItemTextColor(colorStateList);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
    }

    /**
     * Used by PatientHomeFragment.changeSelectedFragment to reuse the dashboard's own tab
     * instances; a position outside 0 to 3 throws IndexOutOfBoundsException.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Refreshes the home, records and notification tabs in place without switching tabs; the
     * account tab is not refreshed. The casts rely on the list order set up in setupFragments.
     */
    protected void updateContent() {
        PatientHomeFragment patientHomeFragment = (PatientHomeFragment) fragments.get(HOME);
        patientHomeFragment.setupView(this);

        WoundListFragment woundListFragment = (WoundListFragment) fragments.get(RECORDS);
        woundListFragment.updateWoundList(this);

        NotificationFragment notificationFragment = (NotificationFragment) fragments.get(NOTIFICATIONS);
        notificationFragment.refreshNotifications();
    }

    public void setFragment(int position) {

        BottomNavigationView navigation = findViewById(R.id.navigation_menu);
        switch (position) {
            case HOME:
                navigation.setSelectedItemId(R.id.navigation_home);
                break;
            case RECORDS:
                navigation.setSelectedItemId(R.id.navigation_records);
                break;
            case NOTIFICATIONS:
                navigation.setSelectedItemId(R.id.navigation_notifications);
                break;
            case ACCOUNT:
                navigation.setSelectedItemId(R.id.navigation_account);
                break;
        }
    }

    /**
     * Each branch sends two analytics events, picks the tab fragment, and sets the toolbar. Home
     * clears the title and shows the logo, while the other tabs show a title and hide the logo.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            Fragment current_fragment = null;
            if (item.getItemId() == R.id.navigation_home) {
                MixpanelUtil.homeTabSelected();
                MarketoUtil.topLevelNavigation(MarketoUtil.METADATA_TYPE_TOP_LEVEL_NAVIGATION_HOME);
                current_fragment = fragments.get(HOME);
                ((TextView) findViewById(R.id.page_title)).setText("");
                findViewById(R.id.page_logo).setVisibility(View.VISIBLE);
            } else if (item.getItemId() == R.id.navigation_records) {
                MixpanelUtil.recordsTabSelected();
                MarketoUtil.topLevelNavigation(MarketoUtil.METADATA_TYPE_TOP_LEVEL_NAVIGATION_RECORDS);
                current_fragment = fragments.get(RECORDS);
                if(current_fragment instanceof WoundListFragment) {
                    WoundListFragment woundListFragment = (WoundListFragment) current_fragment;
                    // A tap on the records tab always clears the continue-submission mode; the
                    // paths that want it turn it back on after the selection.
                    woundListFragment.setContinueSubmission(false);
                }
                ((TextView) findViewById(R.id.page_title)).setText(R.string.dashboard_records);
                findViewById(R.id.page_logo).setVisibility(View.GONE);
            } else if (item.getItemId() == R.id.navigation_notifications) {
                MixpanelUtil.notificationsTabSelected();
                MarketoUtil.topLevelNavigation(MarketoUtil.METADATA_TYPE_TOP_LEVEL_NAVIGATION_NOTIFICATIONS);
                current_fragment = fragments.get(NOTIFICATIONS);
                ((TextView) findViewById(R.id.page_title)).setText(R.string.dashboard_notifications);
                findViewById(R.id.page_logo).setVisibility(View.GONE);
            } else if (item.getItemId() == R.id.navigation_account) {
                MixpanelUtil.accountTabSelected();
                MarketoUtil.topLevelNavigation(MarketoUtil.METADATA_TYPE_TOP_LEVEL_NAVIGATION_ACCOUNT);
                current_fragment = fragments.get(ACCOUNT);
                ((TextView) findViewById(R.id.page_title)).setText(R.string.dashboard_account);
                findViewById(R.id.page_logo).setVisibility(View.GONE);
            }

            // replace is committed without a back stack entry, so switching tabs never piles up
            // history; Back is handled in onBackPressed instead.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, current_fragment).commit();
            // Returning true lets the bar mark the tapped item as selected.
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        BottomNavigationView navigation = findViewById(R.id.navigation_menu);
        View view_pdf = findViewById(R.id.pdf_layout_view);
        View web_view_layout = findViewById(R.id.web_view_layout);
        // Back leaves normally on the Home tab, or when the PDF or web overlay is visible. On any
        // other tab it returns to Home first. The views are null-checked because they may not
        // exist in the current layout.
        if (navigation.getSelectedItemId() == R.id.navigation_home || (view_pdf != null && view_pdf.getVisibility() == View.VISIBLE) || (web_view_layout != null && web_view_layout.getVisibility() == View.VISIBLE)) {
            super.onBackPressed();
        }
        else {
            navigation.setSelectedItemId(R.id.navigation_home);
        }
    }

    @Override
    public void showHelp() {
        // The help page is shown only when this app flag is set; otherwise the call does nothing.
        if(WelleLorApplication.isDermTech()) {
            String url = getString(R.string.url_first_launch);
            try {
                final WebView web_view = findViewById(R.id.web_view);
                ViewGroup webViewParent = (ViewGroup) web_view.getParent();
                Toolbar topToolbar = webViewParent.findViewById(R.id.toolbar);
                Toolbar bottomToolbar = webViewParent.findViewById(R.id.toolbar_bottom);
                bottomToolbar.setVisibility(View.VISIBLE);

                Button button_get_started = topToolbar.findViewById(R.id.button_get_started);
                button_get_started.setVisibility(View.VISIBLE);
                // With the web layout visible, onBackPressed falls through to the default Back
                // handling.
                button_get_started.setOnClickListener(v -> onBackPressed());

                Button button_learn_more = bottomToolbar.findViewById(R.id.button_learn_more);
                button_learn_more.setVisibility(View.VISIBLE);
                // The learn-more link opens in whichever external app handles ACTION_VIEW for that
                // URL.
                button_learn_more.setOnClickListener(v -> {
                    String url_youtube = getString(R.string.url_learn_more);
                    Uri url_uri_youtube = Uri.parse(url_youtube);
                    Intent webIntent_youtube = new Intent(Intent.ACTION_VIEW, url_uri_youtube);
                    startActivity(webIntent_youtube);
                });

                webViewParent.setVisibility(View.VISIBLE);
                web_view.loadUrl(url);
                web_view.setVisibility(View.VISIBLE);
                // Returning false keeps link navigation inside this WebView instead of handing it
                // to another app.
                web_view.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return false;
                    }
                });
                web_view.getSettings().setJavaScriptEnabled(true);
            } catch (Exception e) {
                ParseUtils.log(this, e, this.getClass(), "Exception in onClick WebView " + e.getMessage(), "", ParseUtils.ActionType.none, "", url);
            }
        }
    }

    /**
     * Overrides the callback with no action on this screen.
     */
    @Override
    public void startSmartSnap() {

    }
}
