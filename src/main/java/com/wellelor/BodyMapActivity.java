/*
 * Lets the user pick a spot on a body map, or place a new or moved spot on it, and then saves it
 * or opens the next screen for it. The mode comes from the "task" extra (SELECT, ADD or REPLACE)
 * and is held in task, which next(), setSelected, the options menu and BodyMapTask all branch on.
 * A selection arrives through setSelected, which turns the spot's 3D position into 2D map
 * coordinates and names its body site by sampling gender-specific color-map bitmaps. In ADD and
 * REPLACE, next() starts BodyMapTask. That task builds the spot's JSON on the UI thread, queues it
 * for sync in the background, then stores the spot locally and routes to the caller or the next
 * screen.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Screen state lives in fields shared by the lifecycle callbacks and BodyMapTask. The body map
 * view is only created once the window is attached, so members that use bodyMapView rely on
 * onAttachedToWindow having run.
 */
public class BodyMapActivity extends BaseActivity {

    public final static int CANCEL = -1;
    /**
     * Values for task: SELECT picks an existing spot, ADD places a new one, REPLACE moves the spot
     * held as the current wound.
     */
    public static int SELECT = 0, ADD = 1, REPLACE = 2;
    public static final String IS_DERMTECH_SUBMISSION = "dermtech submission";

    /**
     * Compared against the "requestCode" intent extra to decide where a saved spot's result goes.
     */
    public static int SERIAL_IMAGING_REQUEST = 3;
    public static int SMART_SNAP_REQUEST = 4;
    public static int DERM_TECH_REQUEST = 5;

    private BodyMapView bodyMapView;

    /**
     * Color-map bitmaps for the front and back views, used only by setBody_site. They are freed in
     * onPause and reloaded on demand when null or recycled.
     */
    private Bitmap front, back;

    /**
     * Current mode. It switches from ADD back to SELECT after BodyMapTask unless this is a
     * dermtech submission. It drops from REPLACE to SELECT on restart when the current wound has
     * vanished.
     */
    private int task;

    private Patient patient;
    /**
     * The spot currently chosen on the map, or null. The next action is offered only while it is
     * non-null.
     */
    private Wound selected;

    private ImageView selectedImageView;
    private TextView bodySiteLabel2;
    private ViewGroup generalButtonLayout, hairButtonLayout, moleButtonLayout;
    private LinearLayout zoomLayout, spotTypeSelection;
    private ToggleButton generalButton, hairButton, moleButton;
    private ImageView generalButtonIcon, hairButtonIcon, moleButtonIcon;
    /**
     * Spot type, following setSpotType: 0 mole, 1 hair, 2 general. It is copied into the spot on
     * selection in ADD and REPLACE.
     */
    private int spotType;
    private PatientDatabaseHandler patientDB;

    private boolean isDermtechSubmission;
    private String conditionKey, conditionValue;
    private SerialImagingFragment serialImagingFragment;
    /**
     * Taken from the "requestCode" extra, or -1 when absent. It is checked by isSerialImaging and
     * by the routing in BodyMapTask.onPostExecute.
     */
    int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_map);
        // The progress indicator stays up until showMoles hides it. Refresh is disabled so a pull
        // gesture cannot start another load.
        HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), true);
        findViewById(R.id.swipeRefreshLayout).setEnabled(false);

        menuDrawer = NavigationMenu.setup(this);

        Intent intent = getIntent();
        task = intent.getIntExtra("task", SELECT);
        isDermtechSubmission = intent.getBooleanExtra(IS_DERMTECH_SUBMISSION, false);
        if (isDermtechSubmission) {
            Utils.setToolbarLight(this);
        }

        conditionKey = intent.getStringExtra(getString(R.string.selectedConditionKey));
        conditionValue = intent.getStringExtra(getString(R.string.selectedConditionValue));

        zoomLayout = (LinearLayout) findViewById(R.id.zoomLayout);
        spotTypeSelection = (LinearLayout) findViewById(R.id.spotTypeSelection);
        moleButtonLayout = (ViewGroup) findViewById(R.id.layoutMole);
        hairButtonLayout = (ViewGroup) findViewById(R.id.layoutHair);
        generalButtonLayout = (ViewGroup) findViewById(R.id.layoutGeneral);
        moleButton = (ToggleButton) findViewById(R.id.spotTypeMole);
        hairButton = (ToggleButton) findViewById(R.id.spotTypeHair);
        generalButton = (ToggleButton) findViewById(R.id.spotTypeGeneral);

        moleButtonIcon = (ImageView) findViewById(R.id.iconMole);
        hairButtonIcon = (ImageView) findViewById(R.id.iconHair);
        generalButtonIcon = (ImageView) findViewById(R.id.iconGeneral);

        // fetch the wounds of the patient
        HttpRequest.connectServer(this, new WoundListTask(this, (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout), false));

        patientDB = new PatientDatabaseHandler(this);
        patient = PageChangeClickListener.Current.getPatient(this, patientDB);
        // Closes the screen when there is no current patient or the patient is marked deleted.
        if (patient == null || patient.getIs_deleted()) {
            finish();
        }
        requestCode = intent.getIntExtra("requestCode", -1);
        // For serial imaging the fragment is attached here. Its non-null reference later makes
        // BodyMapTask return the saved spot's ids to the caller instead of opening a new screen.
        if (requestCode == SERIAL_IMAGING_REQUEST) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            serialImagingFragment = SerialImagingFragment.newInstance();
            fragmentTransaction.replace(R.id.layout_serial_imaging, serialImagingFragment);
            fragmentTransaction.commit();
        }

        // Only the skin app reads a preset spot type from the intent. Otherwise it stays at the
        // default of 0 (mole).
        if (WelleLorApplication.isSkin_app()) {
            spotType = intent.getIntExtra(getString(R.string.intent_spot_type), 0);
        }

        // A new spot starts with the mole toggle checked and the icons tinted to match.
        if (task == ADD) {
            moleButton.setChecked(true);
            toggle(moleButton, hairButton, generalButton);
        }

        if (PageChangeClickListener.Current.isGuest(this)) {
            findViewById(R.id.layout_gender_selection).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        findViewById(R.id.spinner).setVisibility(View.GONE);
    }

    private int notchHeight = 0;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Window insets are only available once the view is attached, which is why this setup
        // lives here and not in onCreate. A device without a display cutout makes getDisplayCutout
        // return null. The caught NullPointerException then leaves the offset at 0.
        notchHeight = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                notchHeight = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout().getSafeInsetTop();
            }
        } catch (NullPointerException ne) {
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        if (!WelleLorApplication.isSubmissionApp() && !WelleLorApplication.isWelleLorApp()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(patient.getName());
        }
        // The map view is created with the cutout offset. toggleGender reuses the same notchHeight
        // when it rebuilds the view.
        bodyMapView = new BodyMapView(this, notchHeight);
        layout.addView(bodyMapView);

        selectedImageView = (ImageView) findViewById(R.id.selectedImageView);
        bodySiteLabel2 = (TextView) findViewById(R.id.bodySiteLabel2);

        // The label depends on the mode: empty when selecting, the existing site when moving (and
        // that spot's type is kept), or the spot-type panel when adding.
        if (task == SELECT) {
            bodySiteLabel2.setText("");
        } else if (task == REPLACE) {
            Wound wound = PageChangeClickListener.Current.getWound(this);
            bodySiteLabel2.setText(wound.getBody_site(this));
            spotType = wound.getType();
        } else if (task == ADD) {
            showSpotTypeSelection();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        patientDB.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The bitmaps are freed while the screen is hidden. setBody_site checks for null or
        // recycled bitmaps and loads them again.
        if (front != null && !front.isRecycled()) {
            front.recycle();
        }
        front = null;
        if (back != null && !back.isRecycled()) {
            back.recycle();
        }
        back = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-reads the patient from the local database, since another screen may have changed or
        // deleted it in the meantime.
        Patient patient = patientDB.getPatient(this.patient);
        if (patient != null && patient.getIs_deleted()) {
            finish();
        } else if (patient != null) {
            PageChangeClickListener.Current.setPatient(this, patient);
            this.patient = patient;
        }

        // When selecting, the map is redrawn and any selection is cleared, so the next button
        // hides after invalidateOptionsMenu. When moving a spot that has since been deleted, the
        // mode falls back to SELECT.
        if (task == SELECT) {
            bodyMapView.update(this);
            unselect();
            invalidateOptionsMenu();
        } else if (task == REPLACE) {
            Wound wound = PageChangeClickListener.Current.getWound(this);
            if (wound == null || wound.getIs_deleted()) {
                this.task = SELECT;
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The dermtech build has no toolbar menu. It shows an in-layout next button while a spot
        // is selected.
        if (!WelleLorApplication.isDermTech()) {
            getMenuInflater().inflate(R.menu.body_map, menu);

            MenuItem item = menu.findItem(R.id.action_add);
            // Adding is offered only in SELECT mode and never in the submission app. Next appears
            // only while a spot is selected.
            item.setVisible(task == SELECT && !WelleLorApplication.isSubmissionApp());

            item = menu.findItem(R.id.action_next);
            item.setVisible(selected != null);

            NavigationMenu.tint(menu, R.id.action_add, this);
            // Tinting is posted to run after the toolbar has laid out the freshly inflated items.
            findViewById(R.id.toolbar).postDelayed(this::setAppColor, 1);
        } else {
            findViewById(R.id.button_next).setVisibility(selected != null && WelleLorApplication.isDermTech() ? View.VISIBLE : View.GONE);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle menuDrawer clicks
        if (menuDrawer.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();
        // Add first clears the selection and restores all spots if the quick-snap profile hid
        // them. It then switches to ADD and prompts the user to tap a location.
        if (id == R.id.action_add) {
            // unselect the current selected mole
            unselect();
            if (task == SELECT && QuickSnapProfileView.isShowing()) {
                bodyMapView.showAllMoles(this);
            }
            task = ADD;

            bodySiteLabel2.setText(R.string.tap_anywhere_to_place_spot);
            invalidateOptionsMenu();
            showSpotTypeSelection();
            return true;
        } else if (id == R.id.action_next) {
            next(null);
            // When next() starts background work, the menu item becomes a grey spinner and the map
            // is disabled. BodyMapTask.onPostExecute or setBodymapEnabled turns the map back on.
            if (task != SELECT || QuickSnapProfileView.isShowing()) {
                ProgressBar progressBar = new ProgressBar(this);
                if (progressBar.getIndeterminateDrawable() != null) {
                    progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN);
                }
                item.setActionView(progressBar);
                MenuItemCompat.expandActionView(item);

                bodyMapView.setEnabled(false);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public Patient getPatient() {
        return PageChangeClickListener.Current.getPatient(this, patientDB);
    }

    /**
     * Names the selected spot's main body site by sampling the color-map pixel under it. It relies
     * on setSelected having already set the spot's 2D x, y and facing.
     */
    private void setBody_site() {
        int bodymap_width = getResources().getDisplayMetrics().widthPixels;
        int bodymap_width_actual = getResources().getInteger(R.integer.bodymap_width_actual);
        if (front == null || back == null || front.isRecycled() || back.isRecycled()) {
            // A gender of 0 or below loads the female maps; any positive value loads the male
            // ones.
            if (PageChangeClickListener.Current.getPatient(this, patientDB).getGender() <= 0) {
                // female
                front = getResourceBitmap(R.drawable.bodymap_female_front_colormap, bodymap_width);
                back = getResourceBitmap(R.drawable.bodymap_female_back_colormap, bodymap_width);
            } else {
                // male
                front = getResourceBitmap(R.drawable.bodymap_male_front_colormap, bodymap_width);
                back = getResourceBitmap(R.drawable.bodymap_male_back_colormap, bodymap_width);
            }
        }

        int facing = selected.getFacing();
        // Stored coordinates are scaled from the bodymap_width_actual space to the bitmap's pixel
        // width, and y uses the width factor as well. Example: with an actual width of 1000 and a
        // 500 px bitmap, a spot at (400, 900) samples pixel (200, 450).
        int x = (int) (selected.getX() * 1.0f / bodymap_width_actual * front.getWidth());
        int y = (int) (selected.getY() * 1.0f / bodymap_width_actual * front.getWidth());
        String body_site = "";
        // When x is 0 or less or y is negative, nothing is sampled and the main site is set to the
        // empty string.
        if (x > 0 && y >= 0) {
            int color;
            // facing 0 is the front of the body
            if (facing == 0) {
                color = front.getPixel(x, y);
            } else {
                color = back.getPixel(x, y);
            }

            // an already set main body site is kept, otherwise it is looked up from the color map
            if (selected.getBody_site_main() != null)
                body_site = selected.getBody_site_main();
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.footColor)))
                body_site = getString(R.string.foot);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.legColor)))
                body_site = getString(R.string.leg);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.thighColor)))
                body_site = getString(R.string.thigh);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.backColor)))
                body_site = getString(R.string.back);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.abdomenColor)))
                body_site = getString(R.string.abdomen);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.chestColor)))
                body_site = getString(R.string.chest);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.neckColor)))
                body_site = getString(R.string.neck);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.handColor)))
                body_site = getString(R.string.hand);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.forearmColor)))
                body_site = getString(R.string.forearm);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.armColor)))
                body_site = getString(R.string.arm);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.faceColor)))
                body_site = getString(R.string.face);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.scalpColor)))
                body_site = getString(R.string.scalp);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.eyelidColor)))
                body_site = getString(R.string.eyelid);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.noseColor)))
                body_site = getString(R.string.nose);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.earColor)))
                body_site = getString(R.string.ear);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.lipColor)))
                body_site = getString(R.string.lip);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.fingerColor)))
                body_site = getString(R.string.finger);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.toeColor)))
                body_site = getString(R.string.toe);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.buttockColor)))
                body_site = getString(R.string.buttock);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.genitaliaColor)))
                body_site = getString(R.string.genitalia);
            else if (colorEquals(color, ContextCompat.getColor(this, R.color.shoulderColor)))
                body_site = getString(R.string.shoulder);
        }

        selected.setBody_site_main(body_site);
        selected.getBody_site(this);
    }

    /**
     * Every selection is reset to the default spot color and the normal label, with the
     * custom-color flag cleared.
     */
    private void setColorCoding() {
        selected.setColor(getString(R.string.color_spot_default));
        selected.setIs_custom_color(false);
        selected.setColor_label(getString(R.string.spot_label_normal));
    }

    /**
     * Colors match when they are identical, or when each RGB channel differs by less than 8; alpha
     * is ignored. Example: a red channel of 0x10 against 0x17 (difference 7) matches, while 0x10
     * against 0x18 (difference 8) does not.
     */
    private boolean colorEquals(int c1, int c2) {
        return c1 == c2 || (Math.abs(Color.red(c1) - Color.red(c2)) < 8 && Math.abs(Color.green(c1) - Color.green(c2)) < 8 && Math.abs(Color.blue(c1) - Color.blue(c2)) < 8);
    }

    /**
     * Set the spot as target to open, or go to submission.
     * Set up threaded flow to upload.
     *
     * @param view the clicked view, may be null
     */
    public void next(View view) {
        if (selected == null) {
            return;
        }

        // In SELECT, a dermtech submission goes straight to the camera. Otherwise the spot becomes
        // the current wound, and either the quick-snap camera flow or the spot's detail screen
        // opens.
        if (task == SELECT) {
            if (isDermtechSubmission) {
                findViewById(R.id.spinner).setVisibility(View.VISIBLE);
                continueSubmission();
            } else {
                PageChangeClickListener.Current.setWound(this, selected);
                if (QuickSnapProfileView.isShowing()) {
                    HttpRequest.connectServer(this, new CameraTask(this));
                } else {
                    Intent intent = new Intent(this, WoundActivity.class);
                    startActivity(intent);
                }
            }
        } else if (task == REPLACE) {
            Wound wound = PageChangeClickListener.Current.getWound(this);
            // keep the identity of the current wound at the new location
            if (wound != null && selected != null) {
                selected.setSsid(wound.getSsid());
                selected.setPatient_id(wound.getPatient_id());
                selected.setTag(wound.getTag());
                selected.setUuid(wound.getUuid());
                selected.setSpot_order(wound.getSpot_order());
                HttpRequest.connectServer(this, new BodyMapTask());
            }
        } else {
            // ADD runs the save on the thread pool executor, while REPLACE uses connectServer's
            // default executor.
            HttpRequest.connectServer(this, new BodyMapTask(), AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void switchFrontBack(View view) {
        bodyMapView.switchFrontBack();
    }

    public void reset(View view) {
        bodyMapView.reset();
    }

    public void zoomHead(View view) {
        // Chooses the right-hand head zoom only when the tapped view is that button. Calls from
        // setSpotType pass the hair toggle, so they get the other variant.
        bodyMapView.zoomHead(view.getId() == R.id.zoomHeadRight);
    }

    public void zoomHand(View view) {
        bodyMapView.zoomHand();
    }

    public void zoomFoot(View view) {
        bodyMapView.zoomFoot();
    }

    public void info_body_map(View view) {
        showHelp();
    }

    public Wound getSelected() {
        return selected;
    }

    /**
     * Applies a new selection, or clears it when given null. It refreshes the thumbnail, the
     * body-site label and the menu.
     */
    public void setSelected(Wound wound) {
        this.selected = wound;
        selectedImageView.setImageBitmap(null);
        // In ADD and REPLACE the prompt stays up until the new spot's site is filled in below.
        if (task != SELECT) {
            bodySiteLabel2.setText(R.string.tap_anywhere_to_place_spot);
        }
        if (selected != null) {
            ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(this);
            // Shows the spot's latest micro image. The circle background is used only when one
            // exists.
            Bitmap bitmap = imageDB.getLastImageBitmap(SyncEntity.Type.MOLE, wound.getSsid(), GalleryImage.Type.MICROIMAGE.ordinal());
            selectedImageView.setImageBitmap(bitmap);
            if (bitmap == null) {
                selectedImageView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                selectedImageView.setBackgroundResource(R.drawable.circle_empty);
            }

            // get2d returns x, y and facing in that order. These must be set before setBody_site,
            // which reads all three.
            int[] xyz = BodyMapUtils.get2d(wound.getX3d(), wound.getY3d(), wound.getZn());
            wound.setX(xyz[0]);
            wound.setY(xyz[1]);
            wound.setFacing(xyz[2]);
            setBody_site();
            setColorCoding();
            bodySiteLabel2.setText(wound.getBody_site(this));

            // A placed spot takes the chosen type, and its thumbnail cannot be tapped. For an
            // existing spot in SELECT the thumbnail is enabled.
            if (task == ADD || task == REPLACE) {
                wound.setType(spotType);
                selectedImageView.setEnabled(false);
            } else {
                selectedImageView.setEnabled(true);
            }

            // In the skin app, the condition passed in the intent is stamped on the spot whenever
            // a non-empty key was given.
            if (WelleLorApplication.isSkin_app() && !(conditionKey == null || conditionKey.isEmpty())) {
                selected.setSkin_condition(this, conditionKey, conditionValue);
            }


        } else {
            selectedImageView.setEnabled(false);
            selectedImageView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Rebuilds the menu so the next action follows whether a spot is selected.
        invalidateOptionsMenu();
    }

    /**
     * Sends a synthetic down-and-up tap at the map view's top-left corner, the point given to both
     * events.
     */
    private void unselect() {
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        bodyMapView.dispatchTouchEvent(motionEvent);
        motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        bodyMapView.dispatchTouchEvent(motionEvent);
        motionEvent.recycle();
    }

    public int getTask() {
        return task;
    }

    public void setTask(int task) {
        this.task = task;
    }

    public boolean getIsDermtech() {
        return isDermtechSubmission;
    }

    public boolean isSerialImaging() {
        return requestCode == SERIAL_IMAGING_REQUEST;
    }

    /**
     * Handles the three type toggles: any view other than the hair or general toggle counts as
     * mole. Choosing hair also zooms to the head, and the type is applied at once to a spot
     * already placed.
     */
    public void setSpotType(View view) {
        if (view.getId() == R.id.spotTypeHair) {
            spotType = 1; // hair
            super.setToggled(0, hairButton, generalButton, moleButton);
            zoomHead(view);
        } else if (view.getId() == R.id.spotTypeGeneral) {
            spotType = 2; // general
            super.setToggled(0, generalButton, moleButton, hairButton);
        } else {
            spotType = 0; // mole
            super.setToggled(0, moleButton, hairButton, generalButton);
        }

        showZoomLayout(spotType);

        if (selected != null) {
            selected.setType(spotType);
        }
    }

    /**
     * For hair, the body, foot and hand zoom buttons are hidden and the right-hand head zoom is
     * shown. For any other type it is the reverse, and other zoom children keep their visibility.
     */
    private void showZoomLayout(int spotType) {
        int hair = (spotType == 1) ? View.GONE : View.VISIBLE;
        int hairRight = (spotType == 1) ? View.VISIBLE : View.GONE;
        List<Integer> hairIds = Arrays.asList(R.id.zoomBody, R.id.zoomFoot, R.id.zoomHand);

        for (int i = 0; i < zoomLayout.getChildCount(); i++) {
            View child = zoomLayout.getChildAt(i);
            if (hairIds.contains(child.getId())) {
                child.setVisibility(hair);
            } else if (child.getId() == R.id.zoomHeadRight) {
                child.setVisibility(hairRight);
            }
        }
    }

    /**
     * Decides whether the spot-type panel is shown and which type a new spot starts with, based on
     * the app variant and the kind of signed-in user.
     */
    public void showSpotTypeSelection() {
        User user = PageChangeClickListener.Current.getUser(this);

        // The submission app never offers a choice; spots are always moles.
        if (WelleLorApplication.isSubmissionApp()) {
            spotTypeSelection.setVisibility(View.GONE);
            spotType = 0;
        } else if (user instanceof Patient) {
            if (task == ADD) {
                spotTypeSelection.setVisibility(View.VISIBLE);

                spotType = 0;
                moleButton.setChecked(true);
                moleButtonIcon.setColorFilter(moleButton.getCurrentTextColor());
                hairButtonIcon.setColorFilter(hairButton.getCurrentTextColor());
                generalButtonIcon.setColorFilter(generalButton.getCurrentTextColor());
            } else {
                spotTypeSelection.setVisibility(View.GONE);
            }
        } else if (user instanceof Doctor) {
            Doctor doctor = (Doctor) user;

            // the selection is only shown when the doctor has more than one spot type
            if (!((doctor.getIs_skin_cancer() && !doctor.getIs_hair() && !doctor.getIs_general_dermatology())
                    || (!doctor.getIs_skin_cancer() && doctor.getIs_hair() && !doctor.getIs_general_dermatology())
                    || (!doctor.getIs_skin_cancer() && !doctor.getIs_hair() && doctor.getIs_general_dermatology()))) {
                spotTypeSelection.setVisibility(View.VISIBLE);
                if (!doctor.getIs_skin_cancer()) {
                    moleButtonLayout.setVisibility(View.GONE);
                }
                if (!doctor.getIs_hair()) {
                    hairButtonLayout.setVisibility(View.GONE);
                }
                if (!doctor.getIs_general_dermatology()) {
                    generalButtonLayout.setVisibility(View.GONE);
                }
            } else {
                spotTypeSelection.setVisibility(View.GONE);
            }

            // A new spot defaults to the first type the doctor handles, checked in the order skin
            // cancer, hair, general. With no flag set, spotType keeps its earlier value.
            if (task == ADD) {
                if (doctor.getIs_skin_cancer()) {
                    spotType = 0;
                    moleButton.setChecked(true);
                } else if (doctor.getIs_hair()) {
                    spotType = 1;
                    hairButton.setChecked(true);
                } else if (doctor.getIs_general_dermatology()) {
                    spotType = 2;
                    generalButton.setChecked(true);
                }

                // Icons are tinted with their button's current text color so they follow the
                // checked state.
                moleButtonIcon.setColorFilter(moleButton.getCurrentTextColor());
                hairButtonIcon.setColorFilter(hairButton.getCurrentTextColor());
                generalButtonIcon.setColorFilter(generalButton.getCurrentTextColor());
            }
        }

        showZoomLayout(spotType);
    }

    @Override
    protected void toggle(ToggleButton one, ToggleButton two, ToggleButton three) {
        one.setChecked(true);
        two.setChecked(false);
        three.setChecked(false);

        moleButtonIcon.setColorFilter(moleButton.getCurrentTextColor());
        hairButtonIcon.setColorFilter(hairButton.getCurrentTextColor());
        generalButtonIcon.setColorFilter(generalButton.getCurrentTextColor());
    }


    public void setBodymapEnabled() {
        bodyMapView.setEnabled(true);
    }

    @Override
    protected void updateContent() {
        // In SELECT, the selected spot is re-read from the wound database and selected again,
        // which refreshes its label and thumbnail before the map is redrawn.
        if (task == SELECT && selected != null) {
            Wound wound = WoundDatabaseHandler.getInstance(this).getMole(selected);
            setSelected(wound);
            bodyMapView.update(this);
        }
    }

    @Override
    protected void showHelp() {
        new NavigateCustomDialogBodyMapActivity(this).show();
    }

    /**
     * Shows all moles on the body map again.
     */
    public void closeQuickSnapProfileView() {
        bodyMapView.showAllMoles(this);
    }

    /**
     * Gets the camera start position passed in the intent.
     *
     * @return float array stored under the "PositionCamera" extra, or null
     */
    public float[] getCameraStartPosition() {
        return this.getIntent().getFloatArrayExtra("PositionCamera");
    }


    /**
     * Gets the target start position passed in the intent.
     *
     * @return float array stored under the "PositionTarget" extra, or null
     */
    public float[] getTargetStartPosition() {
        return this.getIntent().getFloatArrayExtra("PositionTarget");
    }

    public void showMoles() {
        // Ends the loading indicator started in onCreate. runOnUiThread lets this be called from a
        // background thread. While a spot is being moved, the other spots are not redrawn.
        HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), false);
        if (task != REPLACE) {
            runOnUiThread(() -> {
                if (bodyMapView != null) {
                    bodyMapView.showAllMoles(BodyMapActivity.this);
                }
            });
        }
    }

    // sets the gender of the current patient and rebuilds the body map
    public void toggleGender(View view) {
        Patient thisPatient = PageChangeClickListener.Current.getPatient(this);

        if (view.getId() == R.id.fButton) {
            thisPatient.setGender(0);
        } else {
            thisPatient.setGender(1);
        }

        PageChangeClickListener.Current.setPatient(this, thisPatient);
        // Dropping the cached bitmaps makes the next body-site lookup load the new gender's maps.
        // The view is then rebuilt with the same cutout offset.
        front = back = null;
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        layout.removeView(bodyMapView);

        setTitle(thisPatient.getName());

        bodyMapView = new BodyMapView(this, notchHeight);
        layout.addView(bodyMapView);

        findViewById(R.id.layout_gender_selection).setVisibility(View.GONE);
    }

    /**
     * Opens the camera for the selected spot, passing the condition, the spot's ids and the spot
     * type. Callers check that a spot is selected first.
     */
    private void continueSubmission() {
        Intent intent = new Intent(this, CameraXActivity.class);
        intent.putExtra(getString(R.string.selectedConditionKey), conditionKey);
        intent.putExtra(getString(R.string.selectedConditionValue), conditionValue);
        intent.putExtra(getString(R.string.mole_id), selected.getSsid());
        intent.putExtra(getString(R.string.mole_uuid), selected.getUuid());
        intent.putExtra(getString(R.string.wellelor_submission_image), WelleLorApplication.isWelleLorApp());
        intent.putExtra(getString(R.string.intent_spot_type), spotType);

        if (WelleLorApplication.isDermTech()) {
            intent.putExtra(getString(R.string.show_instructions), true);
        }

        startActivity(intent);
    }

    /**
     * Outside the skin app every spot matches. Otherwise a spot matches when its condition equals
     * conditionKey and is not the "other" option, or when its custom condition text equals
     * conditionValue.
     */
    public boolean skinConditionMatches(Wound wound) {
        if (!WelleLorApplication.isSkin_app()) {
            return true;
        }

        boolean conditionSet = !UserDatabaseUtil.isMissing(wound.getSkin_condition()) &&
                wound.getSkin_condition().equals(conditionKey) &&
                !wound.getSkin_condition().equals(getString(R.string.field_option_other));
        boolean customSet = !UserDatabaseUtil.isMissing(wound.getSkin_condition_other()) &&
                wound.getSkin_condition_other().equals(conditionValue);

        return conditionSet || customSet;
    }

    /**
     * Saves the selected spot. JSON is built on the UI thread, the request is queued for deferred
     * sync in the background, and then the spot is stored locally and the user is routed on.
     */
    public class BodyMapTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The request body and target endpoint. Both are prepared in onPreExecute so
         * doInBackground can use them.
         */
        private String json, url;
        private Activity context;

        @Override
        protected void onPreExecute() {
            context = BodyMapActivity.this;

            url = WelleLorApplication.BASE_URL + context.getString(R.string.url_mole);

            if (WelleLorApplication.isSubmissionApp()) {
                findViewById(R.id.spinner).setVisibility(View.GONE);
            }

            // With nothing selected, the screen closes and the task is cancelled before any JSON
            // is built.
            if (selected == null) {
                context.finish();
                cancel(true);
                return;
            }

            // A patient id of 0 or below is filled in from the current patient, so the request is
            // tied to a patient.
            if (selected.getPatient_id() <= 0) {
                // patient id not set yet
                Patient patient = PageChangeClickListener.Current.getPatient(context, patientDB);
                selected.setPatient_id(patient.getSsid());
            }
            selected.setLast_modified(DateUtil.getDate(0));
            try {
                // The JSON depends on task, so the mode at the moment of saving decides what kind
                // of request is sent.
                json = selected.toJson(context, task);
                ParseUtils.log(context, "in BodyMapTask", json, url, ParseUtils.ActionType.create, SyncEntity.Type.MOLE, ParseUtils.Level.information, "success", false);
            } catch (JSONException je) {
                ParseUtils.log(context, je, BodyMapTask.class,
                        "caught JSONException at onPreExecute of BodyMapTask. Exception is: " + je.getMessage(),
                        patient.getSsid(), patient.getUuid(), ParseUtils.ActionType.create, SyncEntity.Type.PATIENT, json, url);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The request is not sent here. It is wrapped as an unsynced object, written to
                // the sync database, and the sync scheduler is rescheduled.
                NotSyncedObject notSyncedObject = new NotSyncedObject(url, json, null, SyncEntity.Type.MOLE);

                // A new spot takes its ssid from the queued object and gets the next display order
                // for the patient, so local records and the queued request share the same id.
                if (task == ADD) {
                    selected.setSsid(notSyncedObject.getSsid());
                    selected.setSpot_order(WoundDatabaseHandler.getInstance(context).getOrder(patient));
                    selected.setCan_edit(true);
                }

                SyncDatabaseHandler db = SyncDatabaseHandler.getInstance(context);
                db.addObject(notSyncedObject);
                SyncScheduler.reschedule(false);
            } catch (JSONException je) {
                ParseUtils.log(context, je, BodyMapTask.class,
                        "caught JSONException at doInBackground of BodyMapTask. Exception is: " + je.getMessage(),
                        patient.getSsid(), patient.getUuid(), ParseUtils.ActionType.create, SyncEntity.Type.PATIENT, json, url);
            }
            // Returns true whenever this method completes, including after a caught JSONException,
            // so onPostExecute always takes the success branch.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (WelleLorApplication.isDermTech()) {
                findViewById(R.id.button_next).setVisibility(View.VISIBLE);
            }
            // The saved spot becomes the current wound before routing, so the screens opened below
            // see it.
            PageChangeClickListener.Current.setWound(context, selected);

            if (success) {
                WoundDatabaseHandler moleDB = WoundDatabaseHandler.getInstance(context);
                // Writes the spot to the local wound database. The flag marks it as new only in
                // ADD.
                moleDB.addMole(selected, task == ADD);

                // Routing order: a dermtech submission continues to the camera; otherwise
                // quick-snap, serial imaging, smart-snap result, opening a new spot's screen, or
                // closing after a move.
                if (isDermtechSubmission) {
                    Patient patient = PageChangeClickListener.Current.getPatient(BodyMapActivity.this, patientDB);
                    selected.setPatient_id(patient.getSsid());
                    MixpanelUtil.spotAdded(BodyMapActivity.this.spotType);
                    MarketoUtil.selectSpotLocation();
                    continueSubmission();
                } else {
                    if (QuickSnapProfileView.isShowing()) {
                        HttpRequest.connectServer(context, new CameraTask(context));
                    } else if (serialImagingFragment != null) {
                        Intent intent = new Intent();

                        intent.putExtra(getString(R.string.mole_id), selected.getSsid());
                        intent.putExtra(getString(R.string.uuid), selected.getUuid());

                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (requestCode == SMART_SNAP_REQUEST) {
                        Intent intent = new Intent();
                        intent.putExtra(getString(R.string.mole_ssid), selected.getSsid());
                        intent.putExtra(getString(R.string.mole_uuid), selected.getUuid());
                        intent.putExtra(getString(R.string.id), selected.getId());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (task == ADD) {
                        Intent intent = new Intent(context, WoundActivity.class);
                        intent.putExtra(getString(R.string.mole_id), selected.getSsid());
                        intent.putExtra(getString(R.string.uuid), selected.getUuid());
                        startActivity(intent);
                        MixpanelUtil.spotAdded(spotType);
                    } else if (task == REPLACE) {
                        MarketoUtil.adjustSpotLocation(selected.getSsid());
                        finish();
                    }
                }
            }

            // Once a new spot is saved, the screen goes back to selecting, except during a
            // dermtech submission. The map disabled by the next action is re-enabled.
            if (task == ADD && !isDermtechSubmission) {
                task = SELECT;
            }

            bodyMapView.setEnabled(true);
        }
    }
}
