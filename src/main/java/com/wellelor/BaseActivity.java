/*
 * Base screen for the app's activities: it wires up the toolbar and navigation drawer, tracks
 * across all screens whether the app is in the foreground, and listens for sync and spinner
 * broadcasts while the screen is resumed. It also lets the user toggle a help overlay by shaking
 * the device, and shows help automatically on the first visit to each screen. Resources are
 * registered in onResume and released in onPause, so the accelerometer listener and broadcast
 * receiver are only active on the visible screen. The rest are shared helpers for subclasses:
 * input filtering, bitmap downsampling, toggle-button groups, title layout, count badges and the
 * clinic-switching flow.
 */
package com.wellelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class BaseActivity extends AppCompatActivity implements TextWatcher, DrawerLayout.DrawerListener, ClinicSelectionListener {

    public static final String SPINNER_FRAGMENT_TAG = "Spinner Fragment";
    public static final String CLINIC_SELECTION_FRAGMENT_TAG = "Clinic Selection Fragment";
    protected static final int BACKGROUND = 0;
    protected static final int FOREGROUND = 1;
    protected static final int CLOSED = -1;
    /**
     * Static, so every activity shares one value: it starts at CLOSED, is set to FOREGROUND by
     * onResume (except on the login and new-account screens) and to BACKGROUND by onPause.
     */
    protected static int isRunningInForeground = -1;
    protected static boolean SUBMISSION_CANCEL;
    private final int progressBarId = 1001;
    protected ActionBarDrawerToggle menuDrawer;
    private boolean shouldCloseApp;
    private ActionMode actionMode;
    /**
     * Handshake between onResume and onPrepareOptionsMenu: whichever of the two runs second calls
     * showHelpIfFirstVisit, so help appears only after both the screen and its menu exist.
     */
    private boolean uiLoaded = false, menuLoaded = false;
    private SensorEventListener shakeHelpListener;
    private SensorManager sensorManager;
    private boolean showHelp;
    private boolean disableTouchEvent;
    /**
     * Shake rule: two strong jolts, each less than MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE ms after
     * the previous one, toggle the help overlay.
     */
    private static final int MIN_DIRECTION_CHANGE = 2;
    private static final long MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 400;
    private float mAccel, mAccelCurrent, mAccelLast;
    private int mDirectionChangeCount;
    private long mFirstDirectionChangeTime;
    private long mLastDirectionChangeTime;
    private float lastEvent[] = new float[3];
    private boolean clinicSelectionInProgress = false;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only reach the resumed
     * activity.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.wellelor.ACTION_SYNC")) {
                // An archived clinic sends a signed-out user back to a fresh login task, with
                // every older screen cleared. The navigation menu is rebuilt whether or not the
                // user is still signed in.
                if (intent.getBooleanExtra(getString(R.string.archived), false)) {
                    if (!HttpRequest.isLoggedIn()) {
                        Intent dispatch = new Intent(BaseActivity.this, LoginActivity.class);
                        dispatch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(dispatch);
                        Toast.makeText(BaseActivity.this, R.string.clinic_archive_message, Toast.LENGTH_LONG).show();
                    }
                    NavigationMenu.reset(BaseActivity.this);
                }
                // Runs for every sync broadcast, archived or not, so subclasses can refresh their
                // data.
                updateContent();
            } else if (intent.getAction().equals("com.wellelor.SHOW_SPINNER")) {
                boolean showSpinner = intent.getBooleanExtra("com.wellelor.SHOULD_SHOW_SPINNER", false);
                showSpinner(showSpinner);
            }
        }
    };

    /**
     * The guard in showClinicSelectionFragment is only lowered through this setter, so the
     * selection flow must call it with false once it ends, or no later selection can open.
     */
    public void setClinicSelectionInProgress(boolean clinicSelectionInProgress) {
        this.clinicSelectionInProgress = clinicSelectionInProgress;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Many activities contain a toolbar, so the following code deals with toolbar specifics
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional, so layouts without one keep the theme's default action bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (WelleLorApplication.isSubmissionApp()) {
            // Disable sliding drawer in Submission app
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login and new-account screens do not count as foreground, so isRunningInForeground()
        // stays false while the user is not yet signed in.
        if (!(this instanceof LoginActivity) && !(this instanceof UserInformationActivity && ((UserInformationActivity) this).task == UserInformationActivity.Task.newAccount))
            isRunningInForeground = FOREGROUND;
        // Restarts the two-step exit confirmation in onBackPressed each time the screen returns.
        shouldCloseApp = false;
        final View drawer = findViewById(R.id.drawer_layout);
        // If the drawer is open, re-anchor its last child to the start edge before it is drawn
        if (drawer instanceof DrawerLayout) {
            final DrawerLayout drawerLayout = (DrawerLayout) drawer;
            if(drawerLayout.isDrawerOpen(drawer.findViewById(R.id.menuLayout))){
                final View view = drawerLayout.getChildAt(drawerLayout.getChildCount() - 1);
                // One-shot listener: it replaces the child's layout params with START gravity at
                // its current size and shifts its left edge off-screen by its measured width. It
                // then removes itself, so it runs for only one frame.
                view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(view.getWidth(), view.getHeight());
                        params.gravity = Gravity.START;
                        view.setLayoutParams(params);
                        view.setLeft(-view.getMeasuredWidth());
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
            }
        }
        // Only the screens listed in checkHelpAvailable get first-visit help and the shake
        // listener.
        if (checkHelpAvailable()) {

            if (menuLoaded) {
                showHelpIfFirstVisit();
            } else {
                uiLoaded = true;
            }

            // The sensor manager and listener are built lazily, once per activity, then
            // re-registered on every resume.
            if (sensorManager == null)
                setupShakeHelpListener();
            sensorManager.registerListener(shakeHelpListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wellelor.ACTION_SYNC");
        // The same receiver is registered once for each filter.
        registerReceiver(broadcastReceiver, intentFilter);

        IntentFilter spinnerFilter = new IntentFilter();
        spinnerFilter.addAction("com.wellelor.SHOW_SPINNER");
        registerReceiver(broadcastReceiver, spinnerFilter);

        QuickSnapProfileView.show(this);
        setAppColor();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (uiLoaded) {
            showHelpIfFirstVisit();
        } else {
            menuLoaded = true;
        }

        // Returns the result of onCreateOptionsMenu rather than onPrepareOptionsMenu; the flags
        // above are the only extra work done here.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any help overlay and the profile view are removed before the screen leaves, so they
        // never show on top of the next activity.
        GuideActivity.removeHelpOverlay(this);
        QuickSnapProfileView.close();
        isRunningInForeground = BACKGROUND;
        if (sensorManager != null)
            sensorManager.unregisterListener(shakeHelpListener);

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example after unregisterShakeHelper. That case is ignored.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Hook that does nothing in this class; the shake listener and showHelpIfFirstVisit call it to
     * display the screen's help.
     */
    protected void showHelp(){

    }

    /**
     * Hook that does nothing here; the broadcast receiver calls it after each sync broadcast.
     */
    protected void updateContent(){

    }

    /**
     * Hook that does nothing here; the receiver calls it with the SHOW_SPINNER broadcast's boolean
     * extra (false if absent).
     */
    protected void showSpinner(boolean showSpinner){

    }

    public static boolean isRunningInForeground() {
        return isRunningInForeground == FOREGROUND;
    }

    /**
     * Decides by the runtime class, so a subclass of any listed activity also gets help.
     */
    private boolean checkHelpAvailable() {
        return this instanceof CameraActivity
                || this instanceof PatientListActivity
                || this instanceof WoundListActivity
                || this instanceof WoundActivity
                || this instanceof ImageViewActivity
                || this instanceof BodyMapActivity
                || this instanceof DiagnosisActivity
                || this instanceof HomePageActivity
                || this instanceof QuickSnapActivity
                || this instanceof GuideActivity
                || this instanceof ABCDActivity
                || this instanceof FullBodyImagingActivity
                || this instanceof FullBodyImagingViewActivity
                || this instanceof FullBodyImagingMapActivity;
    }

    private void setupShakeHelpListener() {

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Starts from a zeroed state, so the first reading gives a delta equal to the full
        // magnitude. At rest that is about 9.8, below the threshold, so the first event does not
        // count as a shake.
        resetShake();

        shakeHelpListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                mAccelLast = mAccelCurrent;
                // Magnitude of the acceleration vector, gravity included; about 9.81 m/s² when the
                // device is still.
                mAccelCurrent = (float) Math.sqrt((double) (x * x + y * y + z * z));
                float delta = mAccelCurrent - mAccelLast;
                // Old value decays by 0.8 and the change in magnitude is added. Example: mAccel
                // 9.0 and a jump from 9.8 to 14.0 give |7.2 + 4.2| = 11.4, still under the
                // threshold. A further jump to 18.0 gives |9.12 + 4.0| = 13.12, which counts.
                mAccel = Math.abs(mAccel * 0.8f + delta);

                // Threshold is gravity plus 2, about 11.81 m/s².
                if (mAccel > SensorManager.GRAVITY_EARTH + 2) {
                    long now = System.currentTimeMillis();
                    // The first strong reading sets both timestamps to now, so its gap is zero and
                    // it counts as the first direction change.
                    if (mFirstDirectionChangeTime == 0) {
                        mFirstDirectionChangeTime = now;
                        mLastDirectionChangeTime = now;
                    }
                    // Example: strong readings at t = 0 and t = 250 ms raise the count to 2, and
                    // 250 < 2 × 400, so help toggles. If the second reading came at t = 500 ms,
                    // the 500 ms gap is too long and resetShake runs instead.
                    if (now - mLastDirectionChangeTime < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {
                        mLastDirectionChangeTime = now;
                        mDirectionChangeCount++;

                        lastEvent = event.values;

                        // The equality test means a long shake toggles help only once. Readings
                        // past the second raise the count further without toggling, until a gap of
                        // 400 ms or more resets it.
                        if (mDirectionChangeCount == MIN_DIRECTION_CHANGE
                                && now - mFirstDirectionChangeTime < (MIN_DIRECTION_CHANGE
                                * MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE)) {
                            showHelp = !showHelp;
                            if (showHelp) {

                                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(50);

                                final int OVERLAY_DELAY = 800;
                                // Touches are swallowed for 800 ms so the shake cannot also tap
                                // through the overlay or close it at once; the timer's onFinish
                                // turns touch back on.
                                disableTouchEvent = true;
                                new CountDownTimer(OVERLAY_DELAY, OVERLAY_DELAY) {
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    public void onFinish() {
                                        disableTouchEvent = false;
                                    }
                                }.start();

                                showHelp();

                            } else {
                                // A second shake hides the overlay instead of showing it.
                                GuideActivity.removeHelpOverlay(BaseActivity.this);
                            }
                        }
                    } else
                        resetShake();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * Besides clearing the shake state, this also re-enables touch, cutting short any 800 ms block
     * that is still running.
     */
    protected void resetShake() {
        mFirstDirectionChangeTime = 0;
        mDirectionChangeCount = 0;
        mLastDirectionChangeTime = 0;
        mAccelLast = 0.00f;
        mAccelCurrent = 0.00f;
        mAccel = 0.00f;
        lastEvent[0] = 0.00f;
        lastEvent[1] = 0.00f;
        lastEvent[2] = 0.00f;

        disableTouchEvent = false;
    }

    private void showHelpIfFirstVisit() {

        // One boolean per activity class, keyed by getLocalClassName() and true until the help has
        // been shown once.
        final SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_help),
                Context.MODE_PRIVATE);

        if (!(this instanceof GuideActivity) &&
                sharedPreferences.getBoolean(getLocalClassName(), true)) {

            final View view = findViewById(R.id.drawer_layout);
            if (view != null) {
                // Waits for the first global layout so the overlay can measure views that are
                // already laid out. The flag is then set to false and the listener removed, so
                // help shows once per screen class.
                view.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                showHelp();
                                sharedPreferences.edit().putBoolean(getLocalClassName(), false).apply();
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // While help is being opened after a shake, every touch is consumed without reaching
            // any view.
            if (disableTouchEvent)
                return true;
            // Any touch reaching the screen removes an open help overlay before the touch is
            // dispatched.
            GuideActivity.removeHelpOverlay(BaseActivity.this);
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            ParseUtils.log(this, e, getClass(), "Exception while dispatching touch event: " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.none,
                    SyncEntity.Type.OTHER);
            // A failed dispatch is logged and reported as not handled, rather than crashing the
            // activity.
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        final View drawerLayout = findViewById(R.id.drawer_layout);
        View pdfLayout = findViewById(R.id.pdf_layout_view);
        View webViewLayout = findViewById(R.id.web_view_layout);

        // Back-press priority: close the drawer if open, then hide a visible PDF view, then a
        // visible web view. On a root activity the first back opens the drawer and arms
        // shouldCloseApp, so only the next back leaves. Once armed, the outer else chain skips the
        // drawer check.
        if (!shouldCloseApp && drawerLayout instanceof DrawerLayout) {
            DrawerLayout drawer = (DrawerLayout) drawerLayout;

            if (drawer.isDrawerOpen(findViewById(R.id.menuLayout)))
                drawer.closeDrawers();
            else {
                if (pdfLayout != null && pdfLayout.getVisibility() == View.VISIBLE) {
                    pdfLayout.setVisibility(View.GONE);
                } else if (webViewLayout != null && webViewLayout.getVisibility() == View.VISIBLE) {
                    webViewLayout.setVisibility(View.GONE);
                } else if (getIntent().getBooleanExtra(getString(R.string.intent_root_activity), false)
                        && !shouldCloseApp) {
                    if (drawerLayout instanceof DrawerLayout)
                        ((DrawerLayout) drawerLayout).openDrawer(GravityCompat.START);
                    shouldCloseApp = true;
                } else {
                    // SUBMISSION_CANCEL is static, so it is reported once and cleared on the first
                    // exit that sees it.
                    if (SUBMISSION_CANCEL) {
                        MixpanelUtil.appExited();
                        SUBMISSION_CANCEL = false;
                    }
                    super.onBackPressed();
                }
            }
        } else if (pdfLayout != null && pdfLayout.getVisibility() == View.VISIBLE) {
            pdfLayout.setVisibility(View.GONE);
        } else if (webViewLayout != null && webViewLayout.getVisibility() == View.VISIBLE) {
            webViewLayout.setVisibility(View.GONE);
        } else if (getIntent().getBooleanExtra(getString(R.string.intent_root_activity), false)
                && !shouldCloseApp) {
            if (drawerLayout instanceof DrawerLayout)
                ((DrawerLayout) drawerLayout).openDrawer(GravityCompat.START);
            shouldCloseApp = true;
        } else {
            if (SUBMISSION_CANCEL) {
                MixpanelUtil.appExited();
                SUBMISSION_CANCEL = false;
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        actionMode = mode;
    }

    public void finishActionMode() {
        // Clearing the reference means a second call, or a call with no action mode active, does
        // nothing.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Screen height minus the theme's action bar size. Example: 1920 px and a 168 px action bar
     * give 1752 px. If the theme lacks actionBarSize, the full height is returned.
     */
    public int getHeight() {
        Resources resources = getResources();
        int px = resources.getDisplayMetrics().heightPixels;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionDimen = resources.getDimensionPixelSize(tv.resourceId);
            px -= actionDimen;
        }
        return px;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Deletes characters in place as they appear: digits and letters are kept, except letters
        // of type OTHER_LETTER (scripts without case, such as CJK ideographs), unless
        // characterAllowed accepts them.
        for (int i = 0; i < s.toString().length(); i++) {
            char ch = s.charAt(i);
            /* Remove anything that is not a letter or digit (or is an "other letter"), unless explicitly allowed */
            if ((!Character.isLetterOrDigit(ch) || Character.getType(ch) == Character.OTHER_LETTER)
                    && !characterAllowed(ch)) {
                s.replace(i, i + 1, "");
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Accepts space, hyphen, apostrophe, period and slash. Subclasses can override this to widen
     * or narrow the filter.
     */
    protected boolean characterAllowed(char ch) {
        return " -'./".contains(Character.toString(ch));
    }

    /**
     * Helper function used to get and rescale bitmap to reduce memory overhead
     *
     * @param minSize the minimum target size of the smallest side
     * @return the lower sampled bitmap
     */
    public Bitmap getResourceBitmap(int id, int minSize) {

        // Two-pass decode: the first pass reads only the dimensions, and the second decodes pixels
        // at the chosen sample size, so the full-size image is never loaded.
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), id, options);

        options.inSampleSize = getSampleSize(Math.min(options.outWidth, options.outHeight), minSize);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(getResources(), id, options);
    }

    /**
     * Returns the smallest power of two that is at least size / min, or 1 when size is below min.
     * Example: size 1000 and min 300 give a ratio of 3.33, which falls in (2, 4], so 4. A ratio of
     * exactly 1 gives 1. min must be positive.
     */
    public static int getSampleSize(int size, int min) {
        int sample = 0;

        if (size * 1f / min < 1f)
            sample = 1;

        for (int i = 0; sample == 0; i++) {
            if (size * 1f / min > Math.pow(2, i - 1) && size * 1f / min <= Math.pow(2, i))
                sample = (int) Math.pow(2, i);
        }

        return sample;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (menuDrawer != null) {
            // Brings the hamburger icon in line with a drawer state restored from a saved
            // instance.
            menuDrawer.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles

        if (menuDrawer != null) {
            menuDrawer.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // These four drawer callbacks forward to menuDrawer without a null check, so it must be
        // set before this activity is added as a drawer listener.
        menuDrawer.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        menuDrawer.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        menuDrawer.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        menuDrawer.onDrawerStateChanged(newState);
    }

    /**
     * Styles tb1 as the selected button (filled background, white text) and the other two as
     * unselected (white background, app-color text).
     */
    protected void toggle(ToggleButton tb1, ToggleButton tb2, ToggleButton tb3) {
        int mColor = Utils.getAppColor(this);

        tb1.setChecked(true);
        tb2.setChecked(false);
        tb3.setChecked(false);

        tb1.setBackgroundResource(R.drawable.button);
        tb2.setBackgroundColor(Color.WHITE);
        tb3.setBackgroundColor(Color.WHITE);

        tb1.setTextColor(Color.WHITE);
        tb2.setTextColor(mColor);
        tb3.setTextColor(mColor);
    }

    /**
     * Index 0, 1 or 2 selects left, middle or right. Any other value, such as the -1 from
     * getToggled, clears all three and leaves them unstyled.
     */
    protected void setToggled(int toggle, ToggleButton left, ToggleButton middle, ToggleButton right) {
        int mColor = Utils.getAppColor(this);
        switch (toggle) {
            case 0: {
                left.setChecked(true);
                toggle(left, middle, right);
                break;
            }
            case 1: {
                middle.setChecked(true);
                toggle(middle, left, right);
                break;
            }
            case 2: {
                right.setChecked(true);
                toggle(right, left, middle);
                break;
            }
            default: {
                left.setChecked(false);
                middle.setChecked(false);
                right.setChecked(false);
                left.setBackgroundColor(Color.WHITE);
                middle.setBackgroundColor(Color.WHITE);
                right.setBackgroundColor(Color.WHITE);
                left.setTextColor(mColor);
                middle.setTextColor(mColor);
                right.setTextColor(mColor);
            }
        }
    }

    /**
     * Checks in left, middle, right order, so if several are checked the leftmost wins; -1 means
     * none.
     */
    protected int getToggled(ToggleButton left, ToggleButton middle, ToggleButton right) {

        if (left.isChecked())
            return 0;
        else if (middle.isChecked())
            return 1;
        else if (right.isChecked())
            return 2;

        return -1;
    }

    protected void toggle(ToggleButton tb1, ToggleButton tb2) {

        int mColor = Utils.getAppColor(this);

        // Does nothing unless tb1 is checked. tb1 is then disabled, so tapping it again cannot
        // uncheck it, and tb2 is enabled so it can take over.
        if (tb1.isChecked()) {
            tb2.setChecked(false);
            tb1.setEnabled(false);
            tb2.setEnabled(true);

            if (WelleLorApplication.isSubmissionApp()) {
                tb1.setBackgroundResource(R.drawable.white_toggle_button_background);
                tb1.setTextColor(getResources().getColor(R.color.text_color));
                // mutate() gives this button its own drawable state, so the grey filter set on tb2
                // does not tint other views that share the same background.
                tb1.getBackground().mutate().setColorFilter(null);

                tb2.setBackgroundResource(R.drawable.white_toggle_button_background);
                tb2.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC));
                tb2.setTextColor(getResources().getColor(R.color.text_color));
            } else {
                tb1.setBackgroundResource(R.drawable.button);
                tb1.setTextColor(Color.WHITE);

                tb2.setBackgroundColor(Color.WHITE);
                tb2.setTextColor(mColor);
            }
        }
    }

    protected int getToggled(ToggleButton left, ToggleButton right) {

        if (left.isChecked())
            return 0;
        else if (right.isChecked())
            return 1;

        return -1;
    }

    /**
     * Only indexes 0 and 1 change anything; other values leave both buttons as they are.
     */
    protected void setToggled(int toggle, ToggleButton left, ToggleButton right) {

        switch (toggle) {
            case 0: {
                left.setChecked(true);
                toggle(left, right);
                break;
            }
            case 1: {
                right.setChecked(true);
                toggle(right, left);
                break;
            }
        }
    }

    public void setTitleView(int layoutId, int textId, String title) {
        View view = findViewById(layoutId), textView = findViewById(textId);

        // Missing views are ignored, so screens without this title block can still call it.
        if (view == null || textView == null)
            return;

        // A GONE title text hides the whole block.
        if (textView.getVisibility() == View.GONE)
            view.setVisibility(View.GONE);
        else {
            view.setVisibility(View.VISIBLE);

            ((TextView) textView).setText(title);

            // measure(0, 0) is an UNSPECIFIED measure, giving each view's natural size for the fit
            // test below.
            view.measure(0, 0);
            textView.measure(0, 0);

            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) textView.getLayoutParams(),
                    layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

            int padding = (int) getResources().getDimension(R.dimen.text_margin),
                    horizontalPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);

            // Side-by-side layout is used only when both natural widths fit in the screen width
            // and the title takes at most one line. Otherwise the title is stacked below at full
            // width.
            if (view.getMeasuredWidth() + textView.getMeasuredWidth() < getResources().getDisplayMetrics().widthPixels
                    && ((TextView) textView).getLineCount() <= 1) {

                // The title takes the block's BELOW anchor, so both sit on the same row.
                textParams.addRule(RelativeLayout.BELOW, layoutParams.getRules()[RelativeLayout.BELOW]);
                textParams.addRule(RelativeLayout.RIGHT_OF, view.getId());
                textParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                textParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                textParams.addRule(RelativeLayout.END_OF, view.getId());

                view.setMinimumHeight(textView.getMeasuredHeight());

                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                ((TextView) textView).setGravity(Gravity.END);
                textView.setPadding(horizontalPadding, padding, horizontalPadding, padding);
            } else {
                textParams.addRule(RelativeLayout.BELOW, view.getId());
                textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                textParams.topMargin = 0;

                textView.setPadding(padding, padding, padding, padding);
                ((TextView) textView).setGravity(Gravity.START);

                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.bottomMargin = 0;
            }
        }
    }

    public Drawable getCountDrawable(long count, boolean inButton) {

        final int size = (int) getResources().getDimension(R.dimen.circle_icon_small);

        // Badge circle with the count drawn in the middle; the text is half the circle size.
        Drawable circle = new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Paint paint = new Paint();
                paint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.darkgrey));
                canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

                Paint textPaint = new Paint();
                textPaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.grey));
                textPaint.setTextSize(size / 2f);
                textPaint.setTextAlign(Paint.Align.CENTER);

                // Ascent is negative, so subtracting the midpoint of descent and ascent moves the
                // baseline down by half the text height and centres the digits vertically.
                float yPos = ((textPaint.descent() + textPaint.ascent()) / 2f);

                // Outside a button the text is centred on the current bounds, which a caller may
                // change after setBounds. Inside a button it stays centred on the fixed size.
                if (!inButton) {
                    float xPos = getBounds().width() / 2f;
                    yPos = getBounds().height() / 2f - yPos;
                    canvas.drawText(String.valueOf(count), xPos, yPos, textPaint);
                } else
                    canvas.drawText(String.valueOf(count), size / 2f, size / 2f - yPos, textPaint);
            }

            // Alpha and color filters are ignored; the badge always draws with its fixed colors.
            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };

        // Default bounds make the badge usable at once as a size × size drawable.
        circle.setBounds(0, 0, size, size);

        return circle;
    }

    /**
     * Also unregisters the broadcast receiver, while registerShakeHelpListner only re-registers
     * the sensor listener; the receiver comes back on the next onResume.
     */
    void unregisterShakeHelper() {
        if (sensorManager != null)
            sensorManager.unregisterListener(shakeHelpListener);
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException ignored) {}
    }

    void registerShakeHelpListner() {
        if (sensorManager == null)
            setupShakeHelpListener();
        sensorManager.registerListener(shakeHelpListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);

    }

    void showClinicSelectionFragment(int clinicPosition) {
        // Guard against stacking several selection fragments from repeated taps.
        if(clinicSelectionInProgress)
            return;
        clinicSelectionInProgress = true;
        ClinicSelectionFragment fragment = new ClinicSelectionFragment(clinicPosition);
        // Added with a tag and no container, so closeClinicSelection can find it by
        // CLINIC_SELECTION_FRAGMENT_TAG.
        getSupportFragmentManager().beginTransaction().add(fragment, CLINIC_SELECTION_FRAGMENT_TAG).commit();
    }

    @Override
    public void checkSelectedClinic(int clinicPosition) {
        showClinicSelectionFragment(clinicPosition);
    }

    @Override
    public void cancelClinicSelection() {
        closeClinicSelection();
    }

    @Override
    public void showClinicSpinner(boolean show, Clinic clinic) {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View spinnerLayout = findViewById(R.id.clinic_selection_loader);
        // Hiding removes the loader view from the drawer, so the next show inflates a fresh one.
        if (!show) {
            if (drawerLayout != null && spinnerLayout != null)  drawerLayout.removeView(spinnerLayout);
            return;
        }

        if (spinnerLayout == null) {
            // Inflates with drawerLayout as parent for layout params but without attaching, then
            // adds it by hand. Showing needs the drawer layout to exist.
            spinnerLayout = getLayoutInflater().inflate(R.layout.clinic_selection_loader, drawerLayout, false);
            drawerLayout.addView(spinnerLayout);
        }
        // Closes the drawer without animation so the loader is visible at once.
        if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START, false);
        spinnerLayout.setVisibility(View.VISIBLE);

        ImageView loaderImage = spinnerLayout.findViewById(R.id.loader_clinic_image);
        TextView loaderText = spinnerLayout.findViewById(R.id.loader_clinic_name);
        loaderText.setText(clinic.getName());

        byte[] thumbnailImage = clinic.getLogoThumbnail();
        // The logo is optional; with no thumbnail bytes the image view keeps whatever it already
        // shows.
        if (thumbnailImage != null && thumbnailImage.length > 0) {
            int size = (int) getResources().getDimension(R.dimen.clinic_loader_image_size);
            Bitmap logo = BitmapFactory.decodeByteArray(thumbnailImage, 0, thumbnailImage.length);
            // Scaled to a square of clinic_loader_image_size, ignoring the logo's own aspect
            // ratio.
            logo = Bitmap.createScaledBitmap(logo, size, size, false);
            loaderImage.setImageBitmap(logo);
        }
    }

    @Override
    public void finalizeClinicSelection() {
        // The navigation menu is rebuilt first so it reflects the newly selected clinic.
        NavigationMenu.reset(this);
        // Show Toast message
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.toast_switch_clinic, (ViewGroup) findViewById(R.id.view_toast));
        TextView text = view.findViewById(R.id.text_message);
        // Reads the clinic now stored as current for the signed-in user, so this must run after
        // the selection has been saved.
        Clinic clinic = ClinicSelectionFragment.getCurrentClinic(this, PageChangeClickListener.Current.getUserId(this));
        String clinicName = clinic.getName();
        String toast_message = String.format(getString(R.string.switched_to_clinic), clinicName);
        text.setText(toast_message);

        Toast toast = new Toast(getApplicationContext());
        // Custom toast shown across the full width at the top of the screen.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
        MixpanelUtil.clinicSelected(false, ClinicSelectionFragment.getCurrentClinicId(this, PageChangeClickListener.Current.getUserId(this)));
    }

    @Override
    public void closeClinicSelection() {
        ClinicSelectionFragment fragment = (ClinicSelectionFragment) getSupportFragmentManager().
                findFragmentByTag(CLINIC_SELECTION_FRAGMENT_TAG);
        // Dismisses through the fragment; nothing happens if no selection fragment is showing.
        if (fragment != null) fragment.dismiss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button, drawer and overlay handling
        // included.
        onBackPressed();
        return true;
    }

    public void setAppColor(){

        View layout = findViewById(android.R.id.content);

        // The two app-type checks are independent, so when both hold Utils.setAppColor runs twice.
        if(WelleLorApplication.isWelleLorApp()){
            Utils.setAppColor(this, layout);
        }

        if(WelleLorApplication.isSkin_app() && !(this instanceof LoginActivity)){

            int mColor = Utils.getAppColor(BaseActivity.this);

            // Do not continue if the primary color is the same as the default in colors.xml
            if(mColor == ContextCompat.getColor(this, R.color.app_color))
                return;

            Window window = getWindow();

            window.setStatusBarColor(mColor);

            Toolbar toolbar = findViewById(R.id.toolbar);

            // The toolbar is tinted only when its background is a plain color matching the app
            // color. A toolbar without a color background gets only its navigation icon tinted.
            if(toolbar != null && toolbar.getBackground() instanceof ColorDrawable){
                int color = ((ColorDrawable) toolbar.getBackground()).getColor();
                if(Utils.isAppColor(this, color))
                    toolbar.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC));
            }else if(toolbar != null && toolbar.getNavigationIcon() != null){
                toolbar.getNavigationIcon().setTint(Utils.getAppColor(this));
            }

            Utils.setAppColor(this, layout);
        }
    }

    public void setDisableTouchEvent(boolean disable){
        this.disableTouchEvent = disable;
    }
}
