/*
 * Shows a patient's body map for the current user's active template as six views (anterior,
 * posterior, right, left, top, bottom), each with a gender- and pose-specific image, clickable
 * outlines for the template's groups, and circles giving each group's image count. setup parses
 * the stored template JSON, sorts groups into views by their first body part number, loads the
 * path strings and anchor arrays, and draws the outlines. showImageCounts then places count
 * circles from anchors scaled by the laid-out image width, so it only gives results after layout.
 * Tapping an outline opens FullBodyImagingActivity for that group, and the menu and
 * startSerialImaging open the all-images screen or the camera. The static tables turn body part
 * numbers 1 to 32 into {facing, side, site} triples and weights, and package-level static methods
 * expose them.
 */
package com.wellelor;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.richpath.RichPath;
import com.richpath.RichPathView;
import com.richpath.pathparser.PathParser;

import java.util.ArrayList;

/**
 * Holds the parsed template, its groups split per view, and the view references that setup fills.
 * showImageCounts and the click handlers rely on these fields, so setup must have returned true
 * before they run.
 */
public class TbpActivity extends BaseActivity {
    /**
     * Intent extra keys. Both the group and the template travel as JSON strings, not as objects.
     */
    public static final String TBP_TEMPLATE_GROUP_EXTRA = "TbpTemplateGroupExtra";
    public static final String TBP_TEMPLATE_EXTRA = "TbpTemplateExtra";
    /**
     * Request code used only by showImagesForAllGroups, so onActivityResult reacts only to results
     * from the all-images screen.
     */
    public static final int FULL_BODY_IMAGING_REQUEST = 101;

    /**
     * Path strings and anchor fractions use a 600 by 1186 coordinate space. Outline regions are
     * clipped to it, and anchors are multiplied by it before scaling to screen pixels.
     */
    private static final float VIEWPORT_WIDTH = 600;
    private static final float VIEWPORT_HEIGHT = 1186;
    /**
     * Height used instead of VIEWPORT_HEIGHT when the anchored body part is 31 or 32 (the top and
     * bottom views), so their anchor y fractions are scaled against 593 units.
     */
    private static final int VIEWPORT_HEIGHT_TOP_BOTTOM = 593;

    /**
     * Raw template JSON, kept unparsed so it can be forwarded unchanged in the extras of every
     * activity this screen starts.
     */
    private String activeTemplateString;
    private TbpTemplate activeTemplate;
    /**
     * Per-view group lists, rebuilt by assignGroupsToFacing and used only to draw outlines. Count
     * circles iterate the template's full group list instead.
     */
    private ArrayList<TbpTemplateGroup> anteriorGroups;
    private ArrayList<TbpTemplateGroup> leftViewGroups;
    private ArrayList<TbpTemplateGroup> bottomViewGroups;
    private ArrayList<TbpTemplateGroup> topViewGroups;
    private ArrayList<TbpTemplateGroup> rightViewGroups;
    private ArrayList<TbpTemplateGroup> posteriorGroups;

    private Patient patient;

    private RichPathView richPathView_anterior;
    private RichPathView richPathView_posterior;
    private RichPathView richPathView_left_facing;
    private RichPathView richPathView_right_facing;
    private RichPathView richPathView_top;
    private RichPathView richPathView_bottom;

    /**
     * Image view ids indexed by facing: 0 anterior, 1 posterior, 2 right view, 3 left view, 4 top,
     * 5 bottom, the same order as the first column of bodyPartMappings.
     */
    private int[] pngImageResourceId = {R.id.image_anterior, R.id.image_posterior, R.id.image_facing_right, R.id.image_facing_left
            , R.id.image_top, R.id.image_bottom};

    /**
     * Count overlay containers in the same facing order as pngImageResourceId, so one
     * group.getFacing() value indexes both arrays.
     */
    private int[] countsContainersId = {R.id.counts_anterior_container, R.id.counts_posterior_container, R.id.counts_facing_right_container
            , R.id.counts_facing_left_container, R.id.counts_facing_top_container, R.id.counts_facing_bottom_container};

    /**
     * 32 string resource ids of path data, indexed by body part number minus 1. Set by
     * setPathsAndAnchors before the outlines are built.
     */
    private int[] current_pose_paths; // for the selected pose

    private float ratio; // displayed anterior container width / viewport width
    /**
     * Per-body-part anchor fractions (index = body part minus 1) for the current gender and pose.
     * They are multiplied by the viewport size to place count circles.
     */
    TypedArray anchors_x;
    TypedArray anchors_y;

    private RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup stops early when there is no current patient, because every later step reads
        // patient fields.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tbp);
        layout = (RelativeLayout) findViewById(R.id.layout);
        menuDrawer = NavigationMenu.setup(this);
        patient = PageChangeClickListener.Current.getPatient(this);
        if (patient == null) {
            finish();
            return;
        }

        // When setup returns false it has already called finish(), so nothing more is initialised
        // here.
        if (setup()) {
            if (activeTemplate != null) {
                HttpRequest.connectServer(this, new FullBodyImagingTask(this, patient));
                // Posting defers counting until after the first layout pass. Before that, the
                // image widths are 0, ratio would be 0, and showImageCountForGroup would skip
                // every circle.
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        showImageCounts();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FULL_BODY_IMAGING_REQUEST:
                    // The all-images screen can ask for this dialog by returning the show_message
                    // extra set to true with RESULT_OK. Other result codes and requests are
                    // ignored.
                    if (data.getBooleanExtra(getString(R.string.show_message), false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.error_select_bodypart));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.create().show();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the circles and the all-images badge on return from imaging screens, where
        // counts may have changed. This call may run before layout; the post in onCreate covers
        // the first display.
        showImageCounts();
        invalidateOptionsMenu(); // refresh the options menu count (all images item)
    }

    @Override
    protected void updateContent() {
        // Called through BaseActivity when content changes, and refreshes counts the same way as
        // onResume.
        showImageCounts();
        invalidateOptionsMenu(); // refresh the options menu count (all images item)
    }

    private boolean setup() {
        // The template is stored per user id. The handler is closed right after the single read.
        TbpTemplateDatabaseHandler tbpTemplateDatabaseHandler = new TbpTemplateDatabaseHandler(this);
        activeTemplateString = tbpTemplateDatabaseHandler.getTbpTemplate(PageChangeClickListener.Current.getUserId(this));
        tbpTemplateDatabaseHandler.close();
        // With no stored template, a background fetch is started for the next visit. This screen
        // logs an error and closes instead of waiting for the fetch.
        if (activeTemplateString == null || activeTemplateString.isEmpty()) {
            GetTbpTemplatesTask getTbpTemplatesTask = new GetTbpTemplatesTask(this, null, PageChangeClickListener.Current.getUserId(this));
            getTbpTemplatesTask.execute();
            ParseUtils.log(this, "Got empty template string from tbpTemplateDB. string: " + activeTemplateString,
                    ParseUtils.ActionType.read, SyncEntity.Type.DOCTOR, Integer.valueOf(PageChangeClickListener.Current.getUserId(this)), "", "failure", ParseUtils.Level.error);
            finish();
            return false;
        }

        Gson gson = new Gson();
        activeTemplate = gson.fromJson(activeTemplateString, TbpTemplate.class);
        // The pose chooses which path strings, anchors and side images are loaded; the patient's
        // gender is the other selector.
        int active_pose = activeTemplate.getActive_pose();

        // Order matters: groups must be split per view and current_pose_paths loaded before
        // setVectorPathsOnImages reads both.
        assignGroupsToFacing();

        richPathView_anterior = (RichPathView) findViewById(R.id.anterior_rich_path_view);
        richPathView_posterior = (RichPathView) findViewById(R.id.posterior_rich_path_view);
        richPathView_left_facing = (RichPathView) findViewById(R.id.left_view_rich_path_view);
        richPathView_right_facing = (RichPathView) findViewById(R.id.right_view_rich_path_view);
        richPathView_top = (RichPathView) findViewById(R.id.top_rich_path_view);
        richPathView_bottom = (RichPathView) findViewById(R.id.bottom_rich_path_view);
        setPathsAndAnchors(patient.getGender(), active_pose);
        setPngImages(patient.getGender(), active_pose);
        setVectorPathsOnImages();
        return true;
    }

    /**
     * Sorts groups into views using only the first body part number: 1 to 9 anterior, 10 to 18
     * posterior, 19 to 24 right, 25 to 30 left, 31 top, 32 bottom. Each group must hold at least
     * one part, and a group whose first part is outside 1 to 32 gets no outline.
     */
    private void assignGroupsToFacing() {
        ArrayList<TbpTemplateGroup> activeTemplateGroups = activeTemplate.getGroups();
        anteriorGroups = new ArrayList<>();
        posteriorGroups = new ArrayList<>();
        leftViewGroups = new ArrayList<>();
        rightViewGroups = new ArrayList<>();
        topViewGroups = new ArrayList<>();
        bottomViewGroups = new ArrayList<>();

        for (TbpTemplateGroup group : activeTemplateGroups) {
            int i = group.getBody_parts()[0];
            if (i >= 1 && i <= 9) {
                anteriorGroups.add(group);
            } else if (i >= 10 && i <= 18) {
                posteriorGroups.add(group);
            } else if (i >= 19 && i <= 24) {
                rightViewGroups.add(group);
            } else if (i >= 25 && i <= 30) {
                leftViewGroups.add(group);
            } else if (i == 31) {
                topViewGroups.add(group);
            } else if (i == 32) {
                bottomViewGroups.add(group);
            }
        }
    }

    /**
     * Gender 1 selects the male resources and any other value the female ones. The STOOL pose
     * selects the stool anchors, and every other pose the walking anchors.
     */
    private void setPathsAndAnchors(int gender, int active_pose) {
        current_pose_paths = getPathsForPoseAndGender(gender, active_pose);
        if (gender == 1) {
            if (active_pose == TbpTemplate.pose.STOOL.ordinal()) {
                anchors_x = getResources().obtainTypedArray(R.array.male_stool_anchors_x);
                anchors_y = getResources().obtainTypedArray(R.array.male_stool_anchors_y);
            } else {
                anchors_x = getResources().obtainTypedArray(R.array.male_walking_anchors_x);
                anchors_y = getResources().obtainTypedArray(R.array.male_walking_anchors_y);
            }
        } else {
            if (active_pose == TbpTemplate.pose.STOOL.ordinal()) {
                anchors_x = getResources().obtainTypedArray(R.array.female_stool_anchors_x);
                anchors_y = getResources().obtainTypedArray(R.array.female_stool_anchors_y);
            } else {
                anchors_x = getResources().obtainTypedArray(R.array.female_walking_anchors_x);
                anchors_y = getResources().obtainTypedArray(R.array.female_walking_anchors_y);
            }
        }
    }

    private void setPngImages(int gender, int active_pose) {
        ImageView anterior_imageView = (ImageView) findViewById(R.id.image_anterior);
        ImageView posterior_imageView = (ImageView) findViewById(R.id.image_posterior);
        ImageView left_view_imageView = (ImageView) findViewById(R.id.image_facing_left);
        ImageView right_view_imageView = (ImageView) findViewById(R.id.image_facing_right);
        ImageView top_imageView = (ImageView) findViewById(R.id.image_top);
        ImageView bottom_imageView = (ImageView) findViewById(R.id.image_bottom);

        // The second argument is the facing index, so right uses 2 and left uses 3, matching
        // bodyPartMappings rather than the order of the view lookups above.
        anterior_imageView.setImageResource(getPngResource(active_pose, 0, gender));
        posterior_imageView.setImageResource(getPngResource(active_pose, 1, gender));
        right_view_imageView.setImageResource(getPngResource(active_pose, 2, gender));
        left_view_imageView.setImageResource(getPngResource(active_pose, 3, gender));
        top_imageView.setImageResource(getPngResource(active_pose, 4, gender));
        bottom_imageView.setImageResource(getPngResource(active_pose, 5, gender));
    }

    private void setVectorPathsOnImages() {
        Gson gson = new Gson();
        setVectorPathsOnImagesForGroup(anteriorGroups, richPathView_anterior, gson);
        setVectorPathsOnImagesForGroup(posteriorGroups, richPathView_posterior, gson);
        setVectorPathsOnImagesForGroup(leftViewGroups, richPathView_left_facing, gson);
        setVectorPathsOnImagesForGroup(rightViewGroups, richPathView_right_facing, gson);
        setVectorPathsOnImagesForGroup(bottomViewGroups, richPathView_bottom, gson);
        setVectorPathsOnImagesForGroup(topViewGroups, richPathView_top, gson);
    }

    /**
     * Builds one outline per group, in the same colour and width for all, and keeps the group's
     * JSON as the path name so the shared click listener can tell which group was tapped.
     */
    private void setVectorPathsOnImagesForGroup (ArrayList<TbpTemplateGroup> groups, RichPathView richPathView, Gson gs) {
        int color = ContextCompat.getColor(this, R.color.tbpVectorOutlines);
        for (TbpTemplateGroup group : groups) {
            int[] bodyParts = group.getBody_parts();
            RichPath rp;
            // A single-part group uses its path string as is.
            if (bodyParts.length == 1) {
                String p = getString(current_pose_paths[bodyParts[0] - 1]);
                rp = new RichPath(p);
            } else {
                // For multi-part groups, each part's path is rasterised into a Region clipped to
                // the viewport and all regions are unioned. The boundary of the union becomes one
                // outline with no borders between adjoining parts, following the region's integer
                // grid.
                Region re = new Region(0, 0, (int)VIEWPORT_WIDTH, (int)VIEWPORT_HEIGHT);
                ArrayList<Region> arr = new ArrayList<>();
                for (int bodyPart : bodyParts) {
                    Path p2 = PathParser.createPathFromPathData(getString(current_pose_paths[bodyPart - 1]));
                    Region r = new Region();
                    r.setPath(p2, re);
                    arr.add(r);
                }
                Region total = new Region();
                for (Region r : arr) {
                    total.op(r, Region.Op.UNION);
                }
                Path boundary = total.getBoundaryPath();

                rp = new RichPath(boundary);
            }

            rp.setStrokeColor(color);
            rp.setStrokeWidth(3);
            richPathView.addPath(rp);
            // The name is the only link from a drawn path back to its group. The listener parses
            // it again, so it must stay valid TbpTemplateGroup JSON.
            rp.setName(gs.toJson(group));
        }

        richPathView.setOnPathClickListener(new RichPath.OnPathClickListener() {
            @Override
            public void onClick(RichPath richPath) {
                // Paths without a name carry no group and are ignored.
                if (richPath.getName() != null) {
                    Gson gson = new Gson();
                    TbpTemplateGroup group = gson.fromJson(richPath.getName(), TbpTemplateGroup.class);
                    // Facing, side and site come from the group's highest-weight body part. The
                    // full group JSON is also sent so the next screen can see all its parts.
                    int[] fsb = groupToFacingSideSite(group.getBody_parts());
                    Intent intent = new Intent(TbpActivity.this, FullBodyImagingActivity.class);
                    intent.putExtra(getString((R.string.facing)), fsb[0]);
                    intent.putExtra(getString((R.string.body_side)), fsb[1]);
                    intent.putExtra(getString((R.string.body_site)), fsb[2]);
                    intent.putExtra(TBP_TEMPLATE_GROUP_EXTRA, richPath.getName());
                    intent.putExtra(TBP_TEMPLATE_EXTRA, activeTemplateString);
                    startActivity(intent);
                }
            }
        });
    }

    private long getAllImagesCount() {
        // Uses -1 for each of the three filters, the same values showImagesForAllGroups sends for
        // the all-images screen.
        return BodyPartDatabaseHandler.getInstance(this).getCount(patient.getSsid(), -1, -1, -1);
    }

    private void showImageCounts() {
        // the ratio between anterior view and the png size
        View imageView = findViewById(R.id.image_anterior_container);
        // One ratio from the anterior container scales anchors on every view. It is 0 until layout
        // has given the container a width.
        ratio = (float) imageView.getWidth() / VIEWPORT_WIDTH;

        BodyPartDatabaseHandler bodyPartDatabaseHandler = BodyPartDatabaseHandler.getInstance(this);
        // Clears all six overlays first, so repeated calls from onResume, updateContent and the
        // posted runnable replace the circles instead of stacking them.
        for (int imagesCountContainerId : countsContainersId) {
            FrameLayout countsContainer = (FrameLayout) findViewById(imagesCountContainerId);
            countsContainer.removeAllViews();
        }
        for (TbpTemplateGroup group : activeTemplate.getGroups()) {
            showImageCountForGroup(group, bodyPartDatabaseHandler);
        }
    }

    private void showImageCountForGroup(TbpTemplateGroup group, BodyPartDatabaseHandler bodyPartsDB) {
        // Counts images over every part of the group: each body part becomes its {facing, side,
        // site} triple in the list.
        long count = bodyPartsDB.getCountTBP(patient.getSsid(), groupToAllFacingSideSite(group.getBody_parts()));
        // group.getFacing() indexes both id arrays directly, so it must be 0 to 5.
        ImageView imageView = (ImageView) findViewById(pngImageResourceId[group.getFacing()]);
        FrameLayout countsContainer = (FrameLayout) findViewById(countsContainersId[group.getFacing()]);
        // Empty groups get no circle, and so does any view not yet laid out, since its position
        // would be meaningless.
        if(count > 0 && imageView.getWidth() > 0 && imageView.getHeight() > 0) {
            // calculate the position and add the count circle
            int highest_weight_bodypart = getBodyPartWithHighestWeight(group.getBody_parts());
            float view_port_height = VIEWPORT_HEIGHT;
            if (highest_weight_bodypart == 31 || highest_weight_bodypart == 32) { // top or bottom view
                view_port_height = VIEWPORT_HEIGHT_TOP_BOTTOM;
            }
            float x = anchors_x.getFloat(highest_weight_bodypart - 1, 0) * VIEWPORT_WIDTH;
            float y = anchors_y.getFloat(highest_weight_bodypart - 1, 0) * view_port_height;
            // The circle_icon_small dimension is used as the circle's full width and height.
            // Subtracting half of it below centres the circle on the anchor.
            float radius = getResources().getDimension(R.dimen.circle_icon_small);
            ImageView circle = new ImageView(this);
            circle.setImageDrawable(getTBPCountDrawable(count));
            // Example: anchor fraction 0.5 gives x = 300 viewport units. With a 300 px container,
            // ratio is 0.5, giving 150 px. With image x 20 and size 24, the circle goes at 150 +
            // 20 - 12 = 158.
            x = x * ratio;
            x += imageView.getX() - (radius / 2.0f);
            y = y * ratio;
            y += imageView.getY() - (radius / 2.0f);
            circle.setX(x);
            circle.setY(y);
            circle.setLayoutParams(new RelativeLayout.LayoutParams((int) radius, (int) radius));
            countsContainer.addView(circle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tbp_activity, menu);
        // The all-images item uses a custom action view with a badge and a text label, filled here
        // from the current count. invalidateOptionsMenu re-runs this method to refresh the badge.
        final MenuItem actionAllItem = menu.findItem(R.id.action_all);
        View actionAllView = actionAllItem.getActionView();
        TextView countTextView = (TextView) actionAllView.findViewById(R.id.action_item_badge);
        TextView textView = (TextView) actionAllView.findViewById(R.id.action_item_text);
        textView.setText(getString(R.string.all_images));
        long count = getAllImagesCount();
        if (count > 0) {
            countTextView.setText(String.valueOf(count));
            textView.setTextColor(0xFFFFFFFF);
            // Clicks on a custom action view do not reach onOptionsItemSelected by themselves, so
            // the view forwards them with its own item.
            actionAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(actionAllItem);
                }
            });
        } else {
            // With no images, the badge is hidden and no click listener is attached to the view.
            countTextView.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation drawer gets the first chance at every item, such as the home toggle.
        if (menuDrawer.onOptionsItemSelected(item)) {
            return true;
        }

        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.action_all) {
            showImagesForAllGroups();
        }

        // Returns true for every item, handled or not.
        return true;
    }

    /**
     * Refuses to start when every group is excluded. An empty group list also counts as all
     * excluded, since 0 equals 0. Otherwise it opens the camera in serial mode with the template
     * JSON.
     */
    public void startSerialImaging(View v) {
        int count = 0;
        for (TbpTemplateGroup g: activeTemplate.getGroups()) {
            count += (g.isIs_excluded() ? 1 : 0);
        }
        if (count == activeTemplate.getGroups().size()) { // all groups are excluded
            Toast.makeText(this, R.string.all_groups_excluded_error_message, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra(getString(R.string.image_type), GalleryImage.Type.BODY_PART_IMAGE.ordinal());
            intent.putExtra(getString(R.string.is_tbp_serial_imaging), true);
            intent.putExtra(TBP_TEMPLATE_EXTRA, activeTemplateString);
            startActivity(intent);
        }
    }

    public void showImagesForAllGroups() {
        Intent intent = new Intent(this, FullBodyImagingActivity.class);
        // -1 for site, facing and side asks for every group. The result comes back to
        // onActivityResult, which may show the select-body-part dialog.
        intent.putExtra(getString((R.string.body_site)), -1);
        intent.putExtra(getString((R.string.facing)), -1);
        intent.putExtra(getString((R.string.body_side)), -1);
        intent.putExtra(TBP_TEMPLATE_EXTRA, activeTemplateString);
        startActivityForResult(intent, FULL_BODY_IMAGING_REQUEST);
    }

    /**
     * Builds a size-by-size drawable: a grey filled circle, an outline in the vector colour, and
     * the count in bold centred text at half the size.
     */
    private Drawable getTBPCountDrawable(final long count) {
        final int size = (int)getResources().getDimension(R.dimen.circle_icon_small);
        final Drawable tbpCountDrawable = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Paint circle = new Paint();
                circle.setStyle(Paint.Style.FILL);
                circle.setColor(ContextCompat.getColor(TbpActivity.this.getApplicationContext(), R.color.grey));
                canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, circle);

                Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
                outline.setStyle(Paint.Style.STROKE);
                outline.setStrokeWidth(2);
                outline.setStrokeCap(Paint.Cap.ROUND);
                outline.setColor(ContextCompat.getColor(TbpActivity.this.getApplicationContext(), R.color.tbpVectorOutlines));
                // Radius (size - 2) / 2 with a 2 px stroke keeps the outline inside the bounds
                // instead of clipping at the edges.
                canvas.drawCircle(size / 2.0f, size / 2.0f, (size - 2) / 2.0f, outline);

                Paint text = new Paint();
                int textColor = ContextCompat.getColor(TbpActivity.this.getApplicationContext(), R.color.tbpVectorOutlines);
                text.setColor(textColor);
                text.setTextSize(size / 2.0f);
                text.setTextAlign(Paint.Align.CENTER);
                text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                // vertical offset that centers the text around the middle of the bounds
                float height = (text.descent() + text.ascent()) / 2.0f;
                float x = (float)(this.getBounds().width() / 2.0);
                float y = (float)((this.getBounds().height() / 2.0) - height);

                canvas.drawText(String.valueOf(count), x, y, text);
            }

            // Alpha and colour filters are ignored. The paints are created inside draw with fixed
            // colours.
            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                // TRANSLUCENT because the corners outside the circle stay transparent.
                return PixelFormat.TRANSLUCENT;
            }
        };
        // The bounds must match size, because draw places the circle at size / 2 but centres the
        // text from getBounds().
        tbpCountDrawable.setBounds(0, 0, size, size);
        return tbpCountDrawable;
    }

    // {facing, side, site} for each body part number (index + 1)
    // facing: 0: anterior, 1: posterior, 2: right view, 3: left view, 4: top, 5: bottom
    //                    ####################################################################
    //                    ##                     Anterior view                              ##
    //                    ####################################################################
    private static final int[][] bodyPartMappings = {

            {0,-1,11},{0,-1,12},{0,-1,14},
            {0,1,9},{0,0,9},
            {0,1,2},{0,0,2},
            {0,1,1},{0,0,1},

            //                    ####################################################################
            //                    ##                     Posterior view                             ##
            //                    ####################################################################
            {1,-1,11},{1,-1,12},{1,-1,14},
            {1,1,9},{1,0,9},
            {1,1,2},{1,0,2},
            {1,1,1},{1,0,1},

            //                    ##################################
            //                    ##           Right view         ##
            //                    ##################################
            {2,-1,11},{2,-1,12},
            {2,1,2},{2,0,2},
            {2,1,1},{2,0,1},

            //                    ##################################
            //                    ##           Left view          ##
            //                    ##################################
            {3,-1,11},{3,-1,12},
            {3,1,2},{3,0,2},
            {3,1,1},{3,0,1},

            //                    ##################################
            //                    ##           Top view           ##
            //                    ##################################
            {4,-1,11},
            //                    ##################################
            //                    ##           Bottom view        ##
            //                    ##################################
            {5,-1,15}
    };

    /**
     * Reverse lookup: finds the first body part number whose {facing, side, site} row matches,
     * then returns the first group listing that number. Example: (0, 1, 9) matches row 4, so the
     * result is the group containing part 4. It returns null when no group lists the number, and
     * the number stays -1 when no row matches.
     */
    static TbpTemplateGroup getGroup(TbpTemplate tbpTemplate, int facing, int lr, int bodySite) {
        int bodyPartNumber = -1;
        for (int i = 0; i < bodyPartMappings.length; i++) {
            if(bodyPartMappings[i][0] == facing && bodyPartMappings[i][1] == lr && bodyPartMappings[i][2] == bodySite) {
                bodyPartNumber = i + 1;
                break; // we just find here which bodyPartNumber it is
            }
        }
        // Now we have the bodyPartNumber
        ArrayList<TbpTemplateGroup> groups = tbpTemplate.getGroups();
        for (TbpTemplateGroup g : groups) {
            int[] arr = g.getBody_parts();
            for (int g_b : arr) {
                if (bodyPartNumber == g_b) {
                    return g; // we just return the group
                }
            }
        }
        return null;
    }

    /**
     * Picks the group's highest-weight part and returns its row. The array must be non-empty,
     * because an empty array gives -1, which is outside the table.
     */
    static int[] groupToFacingSideSite(int[] groupBodyParts) {
        int bp = getBodyPartWithHighestWeight(groupBodyParts);
        return bodyPartToFacingSideSite(bp);
    }

    /**
     * A null array gives an empty list. The list holds the table's own rows, not copies, so
     * callers must not modify them.
     */
    static ArrayList<int[]> groupToAllFacingSideSite(int[] groupBodyParts) {
        ArrayList<int[]> facingSideSites = new ArrayList<>();
        if (groupBodyParts != null) {
            for (int i : groupBodyParts) {
                facingSideSites.add(bodyPartToFacingSideSite(i));
            }
        }
        return facingSideSites;
    }

    /**
     * Valid for body parts 1 to 32. The returned row is the shared static array itself.
     */
    static int[] bodyPartToFacingSideSite(int bodyPart) {
        return bodyPartMappings[bodyPart - 1];
    }

    /**
     * Scans the parts for the largest weight in body_part_weights. Ties keep the earlier part
     * because the comparison is strict, so {1, 10}, both weight 10, gives 1. An empty array gives
     * -1.
     */
    private static int getBodyPartWithHighestWeight(int[] bp) {
        if (bp.length > 0) {
            int bpWithHighWeight = bp[0];
            int highWeight = body_part_weights[bp[0] - 1];
            for (int i : bp) {
                if (body_part_weights[i - 1] > highWeight) {
                    highWeight = body_part_weights[i - 1];
                    bpWithHighWeight = i;
                }
            }
            return bpWithHighWeight;
        } else {
            return -1;
        }
    }

    // string resources of the body part paths for the given gender and pose
    static int[] getPathsForPoseAndGender(int gender, int pose) {
        // Entries 1 to 18, 31 and 32 use the same ids for both poses of a gender. Only entries 19
        // to 30, the side views, change with the pose.
        if (gender == 1) {
            if (pose == TbpTemplate.pose.STOOL.ordinal()) {
                return new int[]{R.string.path_1_1,R.string.path_1_2,R.string.path_1_3,R.string.path_1_4,R.string.path_1_5,R.string.path_1_6,R.string.path_1_7,R.string.path_1_8,R.string.path_1_9,R.string.path_1_10,
                        R.string.path_1_11,R.string.path_1_12,R.string.path_1_13,R.string.path_1_14,R.string.path_1_15,R.string.path_1_16,R.string.path_1_17,R.string.path_1_18,R.string.path_1_0_19,R.string.path_1_0_20,R.string.path_1_0_21,R.string.path_1_0_22,R.string.path_1_0_23,R.string.path_1_0_24,
                        R.string.path_1_0_25,R.string.path_1_0_26,R.string.path_1_0_27,R.string.path_1_0_28,R.string.path_1_0_29,R.string.path_1_0_30,R.string.path_1_31,R.string.path_1_32
                };
            } else {
                return new int[]{R.string.path_1_1,R.string.path_1_2,R.string.path_1_3,R.string.path_1_4,R.string.path_1_5,R.string.path_1_6,R.string.path_1_7,R.string.path_1_8,R.string.path_1_9,R.string.path_1_10,
                        R.string.path_1_11,R.string.path_1_12,R.string.path_1_13,R.string.path_1_14,R.string.path_1_15,R.string.path_1_16,R.string.path_1_17,R.string.path_1_18,R.string.path_1_1_19,R.string.path_1_1_20,R.string.path_1_1_21,R.string.path_1_1_22,R.string.path_1_1_23,R.string.path_1_1_24,
                        R.string.path_1_1_25,R.string.path_1_1_26,R.string.path_1_1_27,R.string.path_1_1_28,R.string.path_1_1_29,R.string.path_1_1_30,R.string.path_1_31,R.string.path_1_32
                };
            }

        } else {
            if (pose == TbpTemplate.pose.STOOL.ordinal()) {
                return new int[]{R.string.path_0_1,R.string.path_0_2,R.string.path_0_3,R.string.path_0_4,R.string.path_0_5,R.string.path_0_6,R.string.path_0_7,R.string.path_0_8,R.string.path_0_9,R.string.path_0_10,
                        R.string.path_0_11,R.string.path_0_12,R.string.path_0_13,R.string.path_0_14,R.string.path_0_15,R.string.path_0_16,R.string.path_0_17,R.string.path_0_18,R.string.path_0_0_19,R.string.path_0_0_20,R.string.path_0_0_21,R.string.path_0_0_22,R.string.path_0_0_23,R.string.path_0_0_24,
                        R.string.path_0_0_25,R.string.path_0_0_26,R.string.path_0_0_27,R.string.path_0_0_28,R.string.path_0_0_29,R.string.path_0_0_30,R.string.path_0_31,R.string.path_0_32
                };
            } else {
                return new int[]{R.string.path_0_1, R.string.path_0_2, R.string.path_0_3, R.string.path_0_4, R.string.path_0_5, R.string.path_0_6, R.string.path_0_7, R.string.path_0_8, R.string.path_0_9, R.string.path_0_10,
                        R.string.path_0_11, R.string.path_0_12, R.string.path_0_13, R.string.path_0_14, R.string.path_0_15, R.string.path_0_16, R.string.path_0_17, R.string.path_0_18, R.string.path_0_1_19, R.string.path_0_1_20, R.string.path_0_1_21, R.string.path_0_1_22, R.string.path_0_1_23, R.string.path_0_1_24,
                        R.string.path_0_1_25, R.string.path_0_1_26, R.string.path_0_1_27, R.string.path_0_1_28, R.string.path_0_1_29, R.string.path_0_1_30, R.string.path_0_31, R.string.path_0_32
                };
            }
        }
    }

    /**
     * Anterior, posterior, top and bottom images depend only on gender. Only facings 2 and 3 also
     * depend on the pose. A facing outside 0 to 5 returns -1.
     */
    static int getPngResource(int pose_id, int facing, int gender) {
        if(gender == 1) {
            if (facing == 0) {
                return R.drawable.male_facing_anterior;
            } else if (facing == 1) {
                return R.drawable.male_facing_posterior;
            } else if (facing == 2) {
                if(pose_id == TbpTemplate.pose.STOOL.ordinal())
                    return R.drawable.male_facing_right_stool;
                else
                    return R.drawable.male_facing_right_walking;
            } else if (facing == 3){
                if(pose_id == TbpTemplate.pose.STOOL.ordinal())
                    return R.drawable.male_facing_left_stool;
                else
                    return R.drawable.male_facing_left_walking;
            } else if (facing == 4){
                return R.drawable.male_facing_top;
            } else if (facing == 5) {
                return R.drawable.male_facing_bottom;
            }
        } else {
            if (facing == 0) {
                return R.drawable.female_facing_anterior;
            } else if (facing == 1) {
                return R.drawable.female_facing_posterior;
            } else if (facing == 2) {
                if(pose_id == TbpTemplate.pose.STOOL.ordinal())
                    return R.drawable.female_facing_right_stool;
                else
                    return R.drawable.female_facing_right_walking;
            } else if (facing == 3){
                if(pose_id == TbpTemplate.pose.STOOL.ordinal())
                    return R.drawable.female_facing_left_stool;
                else
                    return R.drawable.female_facing_left_waking;
            } else if (facing == 4){
                return R.drawable.female_facing_top;
            } else if (facing == 5) {
                return R.drawable.female_facing_bottom;
            }
        }
        return -1;
    }

    /**
     * Index is the body part number minus 1, with 32 entries matching bodyPartMappings. Higher
     * values win in getBodyPartWithHighestWeight, which also picks the facing, side and site sent
     * when an outline is tapped.
     */
    private static final int[] body_part_weights = { // body part weights for choosing where a group's count circle is anchored
            10, 80, 90, 70, 60, 50, 40, 30, 20, 10,
            80, 90, 70, 60, 50, 40, 30, 20, 10,
            60, 50, 40, 30, 20, 10,
            60, 40, 50, 20, 30, 10,
            10
    };
}
