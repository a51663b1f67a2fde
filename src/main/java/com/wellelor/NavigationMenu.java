package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

/**
 * <h1>The side menu (navigation drawer)</h1>
 * Screens with a drawer (R.id.drawer_layout) hold an empty menu panel (R.id.menuLayout), which
 * this class fills: a header with the user's name and current clinic (a tap lets a user with
 * several clinics switch), then the app's main sections for the user's role, the profile,
 * settings, the guide and log out. The home entry carries the number of unseen notifications.
 * <p>
 * A screen started as the root of the app (R.string.intent_root_activity) shows the menu button
 * in its toolbar; any other screen shows the up arrow, which goes back.
 * </p>
 * <p>
 * It also tints toolbar menu icons; the colour resources are resolved with the screen last set up
 * (setup or setContext).
 * </p>
 */
public class NavigationMenu {

    /**
     * The screen whose menu was set up last; it resolves the colours for tint.
     */
    private static Activity context;

    /**
     * Tag of the home entry, which shows the notification count.
     */
    private static final String HOME_TAG = "menu_home";

    private NavigationMenu() {
    }

    public static void setContext(Activity activity) {
        context = activity;
    }

    /**
     * Sets up the toolbar and the drawer of a screen. Call after setContentView.
     * @return the drawer toggle, null when the screen has no drawer
     */
    public static ActionBarDrawerToggle setup(final BaseActivity activity) {
        setContext(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null && activity.getSupportActionBar() == null) {
            activity.setSupportActionBar(toolbar);
        }
        View drawerView = activity.findViewById(R.id.drawer_layout);
        if (!(drawerView instanceof DrawerLayout)) {
            return null;
        }
        DrawerLayout drawer = (DrawerLayout) drawerView;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(activity);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // the menu button on the app's root screens, the up arrow on the others
        toggle.setDrawerIndicatorEnabled(isRoot(activity));
        toggle.setToolbarNavigationClickListener(v -> activity.onBackPressed());
        if (toolbar != null) {
            // BaseActivity.onStart makes the toolbar the action bar again, which drops the menu
            // button and the up arrow: they are put back once the screen is shown.
            toolbar.post(() -> {
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                toggle.syncState();
            });
        }
        fill(activity);
        return toggle;
    }

    private static boolean isRoot(Activity activity) {
        return activity.getIntent() != null
                && activity.getIntent().getBooleanExtra(activity.getString(R.string.intent_root_activity), false);
    }

    /**
     * Rebuilds the menu of a screen, e.g. after the clinic, its logo or the user changed.
     */
    public static void reset(BaseActivity activity) {
        if (activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout) {
            fill(activity);
        }
    }

    /**
     * Home button of the toolbar: opens the menu on a root screen, goes back on any other.
     */
    public static void navigateUp(Activity activity) {
        View drawer = activity.findViewById(R.id.drawer_layout);
        if (isRoot(activity) && drawer instanceof DrawerLayout) {
            ((DrawerLayout) drawer).openDrawer(GravityCompat.START);
        } else {
            activity.onBackPressed();
        }
    }

    /**
     * Starts a screen as the new root of the app, closing the screens open before.
     */
    public static void startActivityAsRoot(Activity activity, Intent intent) {
        intent.putExtra(activity.getString(R.string.intent_root_activity), true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Shows the number of unseen notifications next to the home entry. May be called from any
     * thread.
     */
    public static void showNotificationCount(final BaseActivity activity) {
        activity.runOnUiThread(() -> {
            View panel = activity.findViewById(R.id.menuLayout);
            View home = panel == null ? null : panel.findViewWithTag(HOME_TAG);
            if (home == null) {
                return;
            }
            int count = activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                    .getInt(activity.getString(R.string.key_notification_count), 0);
            ImageView badge = home.findViewById(R.id.menu_item_count);
            if (count > 0) {
                badge.setImageDrawable(activity.getCountDrawable(count, false));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        });
    }

    /* ---------------------------------- tint ---------------------------------- */

    /**
     * Tints a toolbar menu icon in the icon colour.
     */
    public static void tint(Menu menu, int itemId) {
        tint(menu, itemId, R.color.iconColor);
    }

    /**
     * @param color colour resource
     */
    public static void tint(Menu menu, int itemId, int color) {
        if (context != null) {
            setIconColor(menu, itemId, ContextCompat.getColor(context, color));
        }
    }

    /**
     * Tints a toolbar menu icon to suit the screen's toolbar: the app colour on a light toolbar,
     * the icon colour otherwise.
     */
    public static void tint(Menu menu, int itemId, Context screen) {
        Toolbar toolbar = screen instanceof Activity ? ((Activity) screen).findViewById(R.id.toolbar) : null;
        setIconColor(menu, itemId, Utils.isToolbarLight(toolbar) ? Utils.getAppColor(screen)
                : ContextCompat.getColor(screen, R.color.iconColor));
    }

    private static void setIconColor(Menu menu, int itemId, int color) {
        MenuItem item = menu.findItem(itemId);
        if (item == null || item.getIcon() == null) {
            return;
        }
        Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(icon, color);
        item.setIcon(icon);
    }

    /* -------------------------------- contents -------------------------------- */

    /**
     * One entry of the menu.
     */
    private static class Entry {
        final String tag;
        final int label;
        final Intent intent;
        final boolean asRoot;

        Entry(String tag, int label, Intent intent, boolean asRoot) {
            this.tag = tag;
            this.label = label;
            this.intent = intent;
            this.asRoot = asRoot;
        }
    }

    private static ArrayList<Entry> getEntries(Activity activity) {
        ArrayList<Entry> entries = new ArrayList<>();
        boolean doctor = LoginActivity.getRole() == User.Role.DOCTOR;
        entries.add(new Entry(HOME_TAG, R.string.menu_home, new Intent(activity, HomePageActivity.class), true));
        if (doctor) {
            entries.add(new Entry(null, R.string.menu_patients, new Intent(activity, PatientListActivity.class), true));
            // the total-body photos of the patient the doctor has open
            if (PageChangeClickListener.Current.getPatient(activity) != null)
                entries.add(new Entry(null, R.string.menu_total_body, new Intent(activity, totalBody2(activity)
                        ? TbpActivity.class : FullBodyImagingActivity.class), false));
            entries.add(new Entry(null, R.string.menu_quick_snap, new Intent(activity, QuickSnapActivity.class), true));
            entries.add(new Entry(null, R.string.menu_profile, new Intent(activity, DoctorInformationActivity.class), false));
        } else {
            entries.add(new Entry(null, R.string.dashboard_records, new Intent(activity, WoundListActivity.class), true));
            // the patient's spots on the body map (BodyMapActivity's default task: select one)
            entries.add(new Entry(null, R.string.menu_body_map, new Intent(activity, BodyMapActivity.class), false));
            entries.add(new Entry(null, R.string.menu_total_body,
                    new Intent(activity, totalBody2(activity) ? TbpActivity.class : FullBodyImagingActivity.class), true));
            entries.add(new Entry(null, R.string.menu_quick_snap, new Intent(activity, QuickSnapActivity.class), true));
            Intent profile = new Intent(activity, PatientInformationActivity.class);
            profile.putExtra(activity.getString(R.string.intent_parent_class_patient), true);
            entries.add(new Entry(null, R.string.menu_profile, profile, false));
        }
        entries.add(new Entry(null, R.string.menu_settings, new Intent(activity, SettingsActivity.class), false));
        entries.add(new Entry(null, R.string.menu_guide, new Intent(activity, GuideActivity.class), false));
        // no intent: log out
        entries.add(new Entry(null, R.string.menu_logout, null, false));
        return entries;
    }

    /** Whether total-body photos go by the template's groups (TBP 2) or by the legacy body sites. */
    private static boolean totalBody2(Activity activity) {
        return activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .getBoolean(activity.getString(R.string.total_body_2), true);
    }

    private static void fill(final BaseActivity activity) {
        View panel = activity.findViewById(R.id.menuLayout);
        if (!(panel instanceof ViewGroup) || panel instanceof AdapterView) {
            return;
        }
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ViewGroup menuLayout = (ViewGroup) panel;
        menuLayout.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        View menu = inflater.inflate(R.layout.navigation_menu, menuLayout, false);
        menuLayout.addView(menu);

        // header: user and current clinic
        final int userId = PageChangeClickListener.Current.getUserId(activity);
        User user = PageChangeClickListener.Current.getUser(activity);
        ((TextView) menu.findViewById(R.id.menu_user_name)).setText(user != null ? user.getName() : "");
        View clinicView = menu.findViewById(R.id.menu_clinic);
        Clinic clinic = userId > 0 ? ClinicSelectionFragment.getCurrentClinic(activity, userId) : null;
        if (clinic == null) {
            clinicView.setVisibility(View.GONE);
        } else {
            ((TextView) menu.findViewById(R.id.menu_clinic_name)).setText(clinic.getName());
            byte[] logo = clinic.getLogoThumbnail();
            ((ImageView) menu.findViewById(R.id.menu_clinic_logo)).setImageBitmap(logo != null && logo.length > 0
                    ? BitmapFactory.decodeByteArray(logo, 0, logo.length) : null);
            if (new ClinicDatabaseHandler(activity).getClinicList(userId).size() > 1) {
                clinicView.setOnClickListener(v -> {
                    drawer.closeDrawer(GravityCompat.START);
                    activity.checkSelectedClinic(userId);
                });
            }
        }

        // entries
        ViewGroup items = menu.findViewById(R.id.menu_items);
        for (final Entry entry : getEntries(activity)) {
            View item = inflater.inflate(R.layout.navigation_menu_item, items, false);
            item.setTag(entry.tag);
            ((TextView) item.findViewById(R.id.menu_item_text)).setText(entry.label);
            item.setOnClickListener(v -> {
                drawer.closeDrawer(GravityCompat.START);
                if (entry.intent == null) {
                    logout(activity);
                } else if (entry.intent.getComponent() != null
                        && entry.intent.getComponent().getClassName().equals(activity.getClass().getName())) {
                    // already there
                } else if (entry.asRoot) {
                    startActivityAsRoot(activity, new Intent(entry.intent));
                } else {
                    activity.startActivity(new Intent(entry.intent));
                }
            });
            items.addView(item);
        }
        showNotificationCount(activity);
    }

    private static void logout(Activity activity) {
        LoginFacebookFragment.logout(activity, true);
        LoginGoogleFragment.logout(activity);
        HttpRequest.logout(activity);
    }
}
