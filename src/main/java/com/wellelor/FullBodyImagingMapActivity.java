/*
 * Shows a body map image of a patient, either front and back or both sides, and turns taps on it
 * into a body site, a facing and a side that are passed on to FullBodyImagingActivity. Taps are
 * scaled from screen pixels back to source-image pixels by ratio and tested against fixed border
 * constants; the matching rectangle is drawn as an overlay with the same constants scaled forward
 * again. Count icons from BodyPartDatabaseHandler are laid over each region, and the "all" button
 * shows the total count. The bitmap is freed in onStop and rebuilt in onRestart, so the image and
 * the overlays always follow the activity's visible lifecycle.
 */
package com.wellelor;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

/**
 * Mode is held in frontBack; toggle(View) switches it and reloads the image, and every hit-test,
 * highlight and count placement reads the same constants for that mode.
 */
public class FullBodyImagingMapActivity extends BaseActivity {
    
    /**
     * The map image; its position and the scale in ratio are used to turn source-image coordinates
     * into screen positions for the overlays.
     */
    private ImageView imageView;
    /**
     * Container for the count icons; it is cleared and refilled on every showCount() call, so
     * icons never stack up.
     */
    private RelativeLayout layout;
    /**
     * Current patient, also stored through PageChangeClickListener.Current when it is reloaded;
     * null or deleted means the activity finishes.
     */
    private Patient patient;
    /**
     * Selection from the last tap: -1 in any of them means none chosen, and goToBodySite sends all
     * three as they are, so showAll resets them to -1 before sending.
     */
    private int body_site, facing, body_side;
    /**
     * True for the front/back image, false for the sides image; it picks both the bitmap and which
     * hit-test and count layout apply.
     */
    private boolean frontBack;
    /**
     * Screen pixels per source-image pixel: if the screen is 1080 px wide and the image is 720 px
     * wide, ratio is 1.5, so a border at source x 103 lands at 154.5 px.
     */
    private float ratio;
    /**
     * The highlight view is a single overlay moved and resized over the tapped region.
     */
    private View highlight, serialImagingButton;
    private ToggleButton frontBackButton, sidesButton, allButton;
    
    // front/back image borders, in source image pixels
    private static final int y_border_head = 68, y_border_head_torso = 160,
            x_border_arm_front_1 = 10, x_border_arm_front_2 = 313,
            x_border_arm_back_1 = 327, x_border_arm_back_2 = 631,
            x_border_arm_torso_front_1 = 103, x_border_arm_torso_front_2 = 220,
            x_border_arm_torso_back_1 = 420, x_border_arm_torso_back_2 = 537,
            y_border_torso_thigh = 370, y_border_thigh_calf = 470,
            y_border_calf = 675, x_border_leg_front = 162,
            x_border_leg_back = 479;
            
    // sides image borders, in source image pixels
    private static final int y_border_side_head = 83, y_border_side_head_arm = 178,
            y_border_side_arm_torso = 243, y_border_side_torso_thigh = 351,
            y_border_side_thigh_calf_in = 423, y_border_side_thigh_calf_out = 595,
            y_border_side_calf = 732,
            x_border_side_left_1 = 188, x_border_side_left_2 = 299, x_border_side_left_leg = 18,
            x_border_side_right_1 = 341, x_border_side_right_2 = 453, x_border_side_right_leg = 623,
            x_border_side_left_calf = 164, x_border_side_right_calf = 476;
            
            
    /**
     * Sets up the views, sizes the image from its source bounds and, when a patient exists, draws
     * counts, installs the touch handling and starts a server request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbi_map);
        
        /* ---- Set side navigation menu. ---- */
        this.menuDrawer = NavigationMenu.setup(this);
        
        // add front/back - sides layer
        layout = (RelativeLayout) findViewById(R.id.countLayout);
        frontBackButton = (ToggleButton) findViewById(R.id.frontBackButton);
        sidesButton = (ToggleButton) findViewById(R.id.sidesButton);
        allButton = (ToggleButton) findViewById(R.id.allButton);
        serialImagingButton = findViewById(R.id.serial_imaging_btn);
        
        
        imageView = (ImageView) findViewById(R.id.imageView);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image bounds are read here, so no bitmap memory is used; outWidth and outHeight
        // give the source size the border constants refer to.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.fbi_female_front_back, options);
        int width = getResources().getDisplayMetrics().widthPixels;
        // The 1.0f makes this float division; integer division would round the scale down, often
        // to 0 or 1.
        ratio = width * 1.0f / options.outWidth;
        imageView.getLayoutParams().width = width;
        // Keeps the aspect ratio: a 720 x 900 source on a 1080 px screen gives a height of 900 *
        // 1.5 = 1350 px.
        imageView.getLayoutParams().height = (int) (options.outHeight * ratio);
        highlight = findViewById(R.id.highlight);
        
        // set patient
        Patient p = PageChangeClickListener.Current.getPatient(this);
        patient = p;
        
        // A deleted patient closes the screen at once; a null patient leaves the map without
        // counts or touch handling.
        if (patient != null && patient.getIs_deleted()) {
            // patient is deleted
            finish();
        } else if (patient != null) {
            // show count
            showCountAll();
            // Simulated click on the front/back button; toggle(View) keys on this button's id to
            // set frontBack to true and load the first image before counts are drawn.
            frontBackButton.performClick();
            // showCount returns early while the image view has no size, so it is posted again to
            // run after the first layout pass, when the width and height are known.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    showCount();
                }
            });
            
            // set on touch listener
            imageView.setOnTouchListener(new View.OnTouchListener() {
                // Coordinates of the ACTION_DOWN, in view pixels, kept to measure how far a later
                // move has drifted.
                private float x, y;
                
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    // Selection happens on down, navigation on up, and a cancel or a drift beyond
                    // 50 px in between clears the selection, so a scroll or drag does not open a
                    // body site.
                    switch (ev.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            x = ev.getX();
                            y = ev.getY();
                            // Back to source-image pixels: with ratio 1.5, a tap at (300, 450)
                            // becomes (200, 300), which in front/back mode falls in the front
                            // torso rectangle.
                            int xx = (int) (x / ratio);
                            int yy = (int) (y / ratio);
                            getBody_site(xx, yy);
                            // Returning true on down is what makes the view keep delivering the
                            // move and up events for this gesture.
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (body_site != -1) {
                                // Only a tap whose down found a region and that has not been
                                // cleared by move or cancel leads anywhere.
                                goToBodySite();
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            body_site = -1;
                            highlight(-1, -1, -1, -1);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The 50 px limit is in screen pixels, not source pixels, so its size
                            // on the body map shrinks as ratio grows.
                            if (Math.abs(x - ev.getX()) > 50
                                    || Math.abs(y - ev.getY()) > 50) {
                                body_site = -1;
                                highlight(-1, -1, -1, -1);
                            }
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
            });
            
            // Starts a server task for this patient; updateContent() redraws the counts from the
            // database when it is called.
            HttpRequest.connectServer(this,
                    new FullBodyImagingTask(this, patient));
        }
        
        // This message is shown whenever the intent carries the flag, whether or not a patient was
        // found.
        if (getIntent().getBooleanExtra(this.getString(R.string.show_message),
                false)) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(this.getString(R.string.error_select_bodypart));
            b.setPositiveButton(android.R.string.ok, null);
            b.create().show();
        }
    }
    
    /**
     * Runs after onStop has freed the bitmap and cleared the icons, so the image has to be rebuilt
     * here from a freshly loaded patient.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // reload patient from database
        PatientDatabaseHandler db = new PatientDatabaseHandler(this);
        // If the database returns null, the patient already held is kept; only a non-null result
        // replaces it and is shared through PageChangeClickListener.Current.
        Patient p = db.getPatient(patient);
        db.close();
        if (p != null) {
            patient = p;
            PageChangeClickListener.Current.setPatient(this, patient);
        }
        if (patient != null && !patient.getIs_deleted()) {
            setImageView();
        } else {
            finish();
        }
    }
    
    /**
     * Releases the image memory while the screen is hidden; onRestart reloads it, so the two calls
     * must stay paired.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // free memory
        if (imageView != null && imageView.getDrawable() != null
                && imageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
            ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
            // Clearing the view right after recycle keeps it from drawing a recycled bitmap.
            imageView.setImageBitmap(null);
        }
        layout.removeAllViews();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.menuDrawer.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
    
    /**
     * Chooses the hit-test for the image now shown; both write body_site, facing and body_side and
     * set or hide the highlight.
     */
    private void getBody_site(int x, int y) {
        if (frontBack) {
            getBody_site_front_back(x, y);
        } else {
            getBody_site_side(x, y);
        }
    }
    
    /**
     * Hit-test for the sides image, where facing 3 is the left side and 2 the right side, as in
     * the showCount(int, int, int, int, int) calls for this mode.
     */
    private void getBody_site_side(int x, int y) {
        // All three are reset first so a tap that matches no branch leaves no earlier selection
        // behind.
        body_site = -1;
        facing = -1;
        body_side = -1;
        // All tests are strict, so a tap exactly on a border, or with y between 178 and 243,
        // matches nothing and the highlight is hidden.
        if (y < y_border_side_head_arm && y > y_border_side_head) {
            if (x > x_border_side_left_1 && x < x_border_side_left_2) {
                // left head and arm
                body_site = 11;
                facing = 3;
                highlight(x_border_side_left_1, y_border_side_head, x_border_side_left_2,
                        y_border_side_head_arm);
            } else if (x > x_border_side_right_1 && x < x_border_side_right_2) {
                // right head and arm
                body_site = 11;
                facing = 2;
                highlight(x_border_side_right_1, y_border_side_head, x_border_side_right_2,
                        y_border_side_head_arm);
            }
        } else if (y > y_border_side_arm_torso && y < y_border_side_torso_thigh) {
            if (x > x_border_side_left_1 && x < x_border_side_left_2) {
                // left torso
                body_site = 12;
                facing = 3;
                highlight(x_border_side_left_1, y_border_side_arm_torso, x_border_side_left_2,
                        y_border_side_torso_thigh);
            } else if (x > x_border_side_right_1 && x < x_border_side_right_2) {
                // right torso
                body_site = 12;
                facing = 2;
                highlight(x_border_side_right_1, y_border_side_arm_torso, x_border_side_right_2,
                        y_border_side_torso_thigh);
            }
        } else if (y > y_border_side_torso_thigh && y < y_border_side_thigh_calf_out) {
            if (x > x_border_side_left_1 && x < x_border_side_left_2) {
                // left thigh
                body_site = 2;
                body_side = 0;
                facing = 3;
                highlight(x_border_side_left_1, y_border_side_torso_thigh, x_border_side_left_2,
                        y_border_side_thigh_calf_out);
            } else if (x > x_border_side_left_leg && x < x_border_side_left_1) {
                // left leg
                if (y < y_border_side_thigh_calf_in) {
                    body_site = 2;
                    body_side = 1;
                    facing = 3;
                    highlight(x_border_side_left_leg, y_border_side_torso_thigh,
                            x_border_side_left_1, y_border_side_thigh_calf_in);
                } else {
                    body_site = 1;
                    body_side = 1;
                    facing = 3;
                    highlight(x_border_side_left_leg, y_border_side_thigh_calf_in,
                            x_border_side_left_1, y_border_side_thigh_calf_out);
                }
            }
            
            if (x > x_border_side_right_1 && x < x_border_side_right_2) {
                // right thigh
                body_site = 2;
                body_side = 1;
                facing = 2;
                highlight(x_border_side_right_1, y_border_side_torso_thigh, x_border_side_right_2,
                        y_border_side_thigh_calf_out);
            } else if (x > x_border_side_right_2 && x < x_border_side_right_leg) {
                // right leg
                if (y < y_border_side_thigh_calf_in) {
                    body_site = 2;
                    body_side = 0;
                    facing = 2;
                    highlight(x_border_side_right_2, y_border_side_torso_thigh,
                            x_border_side_right_leg, y_border_side_thigh_calf_in);
                } else {
                    body_site = 1;
                    body_side = 0;
                    facing = 2;
                    highlight(x_border_side_right_2, y_border_side_thigh_calf_in,
                            x_border_side_right_leg, y_border_side_thigh_calf_out);
                }
            }
        } else if (y > y_border_side_thigh_calf_out && y < y_border_side_calf) {
            // The lower calf band has narrower rectangles, starting at x 164 on the left and
            // ending at x 476 on the right.
            if (x > x_border_side_left_calf && x < x_border_side_left_2) {
                // left calf
                body_site = 1;
                body_side = 0;
                facing = 3;
                highlight(x_border_side_left_calf, y_border_side_thigh_calf_out,
                        x_border_side_left_2, y_border_side_calf);
            } else if (x > x_border_side_right_1 && x < x_border_side_right_calf) {
                // right calf
                body_site = 1;
                body_side = 1;
                facing = 2;
                highlight(x_border_side_right_1, y_border_side_thigh_calf_out,
                        x_border_side_right_calf, y_border_side_calf);
            }
        }
        // No match means no highlight, so the overlay from a previous tap disappears.
        if (body_site == -1) {
            highlight(-1, -1, -1, -1);
        }
    }
    
    /**
     * Hit-test for the front/back image: facing 0 is the front figure on the left half and 1 the
     * back figure on the right half, each cut into bands by the y borders.
     */
    private void getBody_site_front_back(int x, int y) {
        body_site = -1;
        facing = -1;
        body_side = -1;
        // Head band: only the central column of each figure counts, between the two torso borders.
        if (y < y_border_head_torso && y > y_border_head) {
            if (x > x_border_arm_torso_front_1
                    && x < x_border_arm_torso_front_2) {
                // front head and arm
                body_site = 11;
                facing = 0;
                
                highlight(x_border_arm_torso_front_1, y_border_head,
                        x_border_arm_torso_front_2, y_border_head_torso);
            } else if (x > x_border_arm_torso_back_1
                    && x < x_border_arm_torso_back_2) {
                // back head and arm
                body_site = 11;
                facing = 1;
                
                highlight(x_border_arm_torso_back_1, y_border_head,
                        x_border_arm_torso_back_2, y_border_head_torso);
            }
        } else if (y > y_border_head_torso && y < y_border_torso_thigh) {
            // Torso band: the whole figure width is split into left arm, torso and right arm, with
            // body_side 1 for the front left arm and 0 for the back left arm.
            if (x < x_border_arm_front_2 && x > x_border_arm_front_1) {
                // front arms
                facing = 0;
                if (x < x_border_arm_torso_front_1 && x > x_border_arm_front_1) {
                    // left arm
                    body_site = 9;
                    body_side = 1;
                    
                    highlight(x_border_arm_front_1, y_border_head_torso,
                            x_border_arm_torso_front_1, y_border_torso_thigh);
                } else if (x > x_border_arm_torso_front_1
                        && x < x_border_arm_torso_front_2) {
                    // torso
                    body_site = 12;
                    highlight(x_border_arm_torso_front_1, y_border_head_torso,
                            x_border_arm_torso_front_2, y_border_torso_thigh);
                } else if (x > x_border_arm_torso_front_2
                        && x < x_border_arm_front_2) {
                    // right arm
                    body_site = 9;
                    body_side = 0;
                    
                    highlight(x_border_arm_torso_front_2, y_border_head_torso,
                            x_border_arm_front_2, y_border_torso_thigh);
                }
            } else if (x > x_border_arm_back_1 && x < x_border_arm_back_2) {
                // back arms
                facing = 1;
                if (x < x_border_arm_torso_back_1 && x > x_border_arm_back_1) {
                    // left arm
                    body_site = 9;
                    body_side = 0;
                    
                    highlight(x_border_arm_back_1, y_border_head_torso,
                            x_border_arm_torso_back_1, y_border_torso_thigh);
                } else if (x > x_border_arm_torso_back_1
                        && x < x_border_arm_torso_back_2) {
                    // torso
                    body_site = 12;
                    highlight(x_border_arm_torso_back_1, y_border_head_torso,
                            x_border_arm_torso_back_2, y_border_torso_thigh);
                } else if (x > x_border_arm_torso_back_2
                        && x < x_border_arm_back_2) {
                    // right arm
                    body_site = 9;
                    body_side = 1;
                    
                    highlight(x_border_arm_torso_back_2, y_border_head_torso,
                            x_border_arm_back_2, y_border_torso_thigh);
                }
            }
        } else if (y > y_border_torso_thigh && y < y_border_thigh_calf) {
            // Leg bands use the torso column again and split it at the leg border: front x 162,
            // back x 479.
            if (x > x_border_arm_torso_front_1
                    && x < x_border_arm_torso_front_2) {
                // front thigh
                body_site = 2;
                facing = 0;
                // On the front figure x below 162 gives side 1, for example x 140 in the thigh
                // band highlights 103 to 162 across 370 to 470.
                if (x < x_border_leg_front) {
                    // left thigh
                    body_side = 1;
                    
                    highlight(x_border_arm_torso_front_1, y_border_torso_thigh,
                            x_border_leg_front, y_border_thigh_calf);
                } else {
                    // right thigh
                    body_side = 0;
                    
                    highlight(x_border_leg_front, y_border_torso_thigh,
                            x_border_arm_torso_front_2, y_border_thigh_calf);
                }
            } else if (x > x_border_arm_torso_back_1
                    && x < x_border_arm_torso_back_2) {
                // back thigh
                body_site = 2;
                facing = 1;
                // On the back figure the side values are reversed: x below 479 gives side 0.
                if (x < x_border_leg_back) {
                    // left thigh
                    body_side = 0;
                    
                    highlight(x_border_arm_torso_back_1, y_border_torso_thigh,
                            x_border_leg_back, y_border_thigh_calf);
                } else {
                    // right thigh
                    body_side = 1;
                    
                    highlight(x_border_leg_back, y_border_torso_thigh,
                            x_border_arm_torso_back_2, y_border_thigh_calf);
                }
            }
        } else if (y > y_border_thigh_calf && y < y_border_calf) {
            if (x > x_border_arm_torso_front_1
                    && x < x_border_arm_torso_front_2) {
                // front calf
                body_site = 1;
                facing = 0;
                if (x < x_border_leg_front) {
                    // left calf
                    body_side = 1;
                    
                    highlight(x_border_arm_torso_front_1, y_border_thigh_calf,
                            x_border_leg_front, y_border_calf);
                } else {
                    // right calf
                    body_side = 0;
                    
                    highlight(x_border_leg_front, y_border_thigh_calf,
                            x_border_arm_torso_front_2, y_border_calf);
                }
            } else if (x > x_border_arm_torso_back_1
                    && x < x_border_arm_torso_back_2) {
                // back calf
                body_site = 1;
                facing = 1;
                if (x < x_border_leg_back) {
                    // left calf
                    body_side = 0;
                    
                    highlight(x_border_arm_torso_back_1, y_border_thigh_calf,
                            x_border_leg_back, y_border_calf);
                } else {
                    // right calf
                    body_side = 1;
                    
                    highlight(x_border_leg_back, y_border_thigh_calf,
                            x_border_arm_torso_back_2, y_border_calf);
                }
            }
        }
        if (body_site == -1) {
            highlight(-1, -1, -1, -1);
        }
    }
    
    /**
     * Takes a rectangle in source-image pixels and draws it over the image scaled by ratio; any x1
     * of 0 or less hides the overlay, which is how -1 clears it.
     */
    private void highlight(int x1, int y1, int x2, int y2) {
        // Hidden first so that a call with no rectangle always leaves the overlay hidden.
        highlight.setVisibility(View.GONE);
        if (x1 > 0) {
            highlight.setX(imageView.getX() + x1 * ratio);
            highlight.setY(imageView.getY() + y1 * ratio);
            // Width and height come from the difference of the borders: the front torso 103 to 220
            // at ratio 1.5 is 175 px wide.
            highlight.getLayoutParams().width = (int) ((x2 - x1) * ratio);
            highlight.getLayoutParams().height = (int) ((y2 - y1) * ratio);
            highlight.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Loads the bitmap for the current mode and gender, clears the highlight and redraws all
     * counts.
     */
    private void setImageView() {
        int width = getResources().getDisplayMetrics().widthPixels;
        Bitmap image;
        // A gender of 0 or below picks the female images, any positive value the male ones.
        if (patient.getGender() <= 0) {
            if (frontBack) {
                image = getResourceBitmap(
                        R.drawable.fbi_female_front_back, width);
            } else {
                image = getResourceBitmap(R.drawable.fbi_female_sides, width);
            }
        } else {
            if (frontBack) {
                image = getResourceBitmap(R.drawable.fbi_male_front_back, width);
            } else {
                image = getResourceBitmap(R.drawable.fbi_male_sides, width);
            }
        }
        imageView.setImageBitmap(image);
        highlight(-1, -1, -1, -1);
        
        // show count
        showCount();
        showCountAll();
    }
    
    /**
     * Handler for the mode buttons: only the front/back button id selects front/back, any other
     * view selects the sides image.
     */
    public void toggle(View v) {
        frontBack = v.getId() == R.id.frontBackButton;
        if (frontBack) {
            toggle(frontBackButton, sidesButton);
        } else {
            toggle(sidesButton, frontBackButton);
        }
        setImageView();
    }
    
    /**
     * Places one count icon per region for the current mode; the x, y passed are the region's
     * lower right corner in source pixels, and the calls use the same site, facing and side values
     * as the hit-tests.
     */
    private void showCount() {
        // Cleared first because this runs after every image change, count update and layout.
        layout.removeAllViews();
        if (frontBack) {
            // front head and arm(11)
            showCount(11, 0, -1, x_border_arm_torso_front_2, y_border_head_torso);
            // front torso(12)
            showCount(12, 0, -1, x_border_arm_torso_front_2, y_border_torso_thigh);
            // front left arm(9)
            showCount(9, 0, 1, x_border_arm_torso_front_1, y_border_torso_thigh);
            // front right arm(9)
            showCount(9, 0, 0, x_border_arm_front_2, y_border_torso_thigh);
            // front left thigh(2)
            showCount(2, 0, 1, x_border_leg_front, y_border_thigh_calf);
            // front right thigh(2)
            showCount(2, 0, 0, x_border_arm_torso_front_2, y_border_thigh_calf);
            // front left calf(1)
            showCount(1, 0, 1, x_border_leg_front, y_border_calf);
            // front right calf(1)
            showCount(1, 0, 0, x_border_arm_torso_front_2, y_border_calf);
            
            // back head and arm(11)
            showCount(11, 1, -1, x_border_arm_torso_back_2, y_border_head_torso);
            // back torso(12)
            showCount(12, 1, -1, x_border_arm_torso_back_2, y_border_torso_thigh);
            // back left arm(9)
            showCount(9, 1, 0, x_border_arm_torso_back_1, y_border_torso_thigh);
            // back right arm(9)
            showCount(9, 1, 1, x_border_arm_back_2, y_border_torso_thigh);
            // back left thigh(2)
            showCount(2, 1, 0, x_border_leg_back, y_border_thigh_calf);
            // back right thigh(2)
            showCount(2, 1, 1, x_border_arm_torso_back_2, y_border_thigh_calf);
            // back left calf(1)
            showCount(1, 1, 0, x_border_leg_back, y_border_calf);
            // back right calf(1)
            showCount(1, 1, 1, x_border_arm_torso_back_2, y_border_calf);
        } else {
            // left side head and arm(11)
            showCount(11, 3, -1, x_border_side_left_2, y_border_side_head_arm);
            // left side torso(12)
            showCount(12, 3, -1, x_border_side_left_2, y_border_side_torso_thigh);
            // left side thigh(2), side 0
            showCount(2, 3, 0, x_border_side_left_2, y_border_side_thigh_calf_out);
            // left side calf(1), side 0
            showCount(1, 3, 0, x_border_side_left_2, y_border_side_calf);
            // left side thigh(2), side 1
            showCount(2, 3, 1, x_border_side_left_1, y_border_side_thigh_calf_in);
            // left side calf(1), side 1
            showCount(1, 3, 1, x_border_side_left_1, y_border_side_thigh_calf_out);
            
            // right side head and arm(11)
            showCount(11, 2, -1, x_border_side_right_2, y_border_side_head_arm);
            // right side torso(12)
            showCount(12, 2, -1, x_border_side_right_2, y_border_side_torso_thigh);
            // right side thigh(2), side 1
            showCount(2, 2, 1, x_border_side_right_2, y_border_side_thigh_calf_out);
            // right side calf(1), side 1
            showCount(1, 2, 1, x_border_side_right_calf, y_border_side_calf);
            // right side thigh(2), side 0
            showCount(2, 2, 0, x_border_side_right_leg, y_border_side_thigh_calf_in);
            // right side calf(1), side 0
            showCount(1, 2, 0, x_border_side_right_leg, y_border_side_thigh_calf_out);
        }
    }
    
    /**
     * Asks the database for the number of images with this site, face and side and, if any, puts a
     * count icon with its bottom right corner at the scaled point.
     */
    private void showCount(int body_site, int face, int side, int x, int y) {
        long count = BodyPartDatabaseHandler.getInstance(this).getCount(
                patient.getSsid(), body_site, face, side);
        // Nothing is drawn for an empty count, or before layout when the image has no size yet,
        // which is why onCreate also posts this call.
        if (count <= 0 || imageView.getWidth() <= 0 || imageView.getHeight() <= 0) {
            return;
        }
        int size = (int) getResources().getDimension(
                R.dimen.circle_icon_small);
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getCountDrawable(count, false));
        // Subtracting the icon size moves it up and left so it sits inside the region's corner:
        // corner x 220 at ratio 1.5 with a 40 px icon gives imageView x + 290.
        icon.setX(imageView.getX() + x * ratio - size);
        icon.setY(imageView.getY() + y * ratio - size);
        
        icon.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        
        layout.addView(icon);
    }
    
    /**
     * Opens the image list for the current selection; it runs only from the up event after a valid
     * region or from showAll().
     */
    private void goToBodySite() {
        Intent intent = new Intent(this,
                FullBodyImagingActivity.class);
        intent.putExtra(this.getString(R.string.body_site), body_site);
        intent.putExtra(this.getString(R.string.facing), facing);
        intent.putExtra(this.getString(R.string.body_side), body_side);
        startActivity(intent);
    }
    
    /**
     * Sends -1 for site, facing and side, the same values showCountAll() passes to the database to
     * count every image.
     */
    public void showAll(View v) {
        body_site = -1;
        facing = -1;
        body_side = -1;
        goToBodySite();
    }
    
    /**
     * Puts the patient's total image count on the "all" button; with no images the button is
     * disabled and shown at half opacity.
     */
    private void showCountAll() {
        long count = BodyPartDatabaseHandler.getInstance(this).getCount(
                patient.getSsid(), -1, -1, -1);
        allButton.setCompoundDrawables(null, null,
                getCountDrawable(count, true), null);
        allButton.setEnabled(count > 0);
        if (count > 0) {
            allButton.setAlpha(1);
        } else {
            allButton.setAlpha(0.5f);
        }
    }
    
    /**
     * Refreshes both the total and the per-region counts, skipped when no patient is loaded since
     * both read its ssid.
     */
    @Override
    protected void updateContent() {
        if (patient != null) {
            showCountAll();
            showCount();
        }
    }
    
    /**
     * Points the help prompt at the centre of the map: half the screen width across and half the
     * image height down.
     */
    @Override
    protected void showHelp() {
        GuideActivity.getHelpPrompt(this,
                getResources().getString(R.string.help_fbi_select_body_part),
                getResources().getDisplayMetrics().widthPixels / 2,
                imageView.getHeight() / 2, GuideActivity.ArrowPosition.center);
    }
    
    // Bring up Camera to do Serial Imaging of TBP
    public void startSerialImaging(View v) {
        
        Intent intent = new Intent(this,
                CameraActivity.class);
        
        // The image type is passed as an enum ordinal, together with a flag marking the capture as
        // serial imaging.
        intent.putExtra(getString(R.string.image_type), GalleryImage.Type.BODY_PART_IMAGE.ordinal());
        intent.putExtra(getString(R.string.is_tbp_serial_imaging), true);
        
        startActivity(intent);
    }
    
}
