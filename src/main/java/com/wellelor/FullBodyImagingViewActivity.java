/*
 * Shows one stored body-part image and lets the user mark lesions on it and open the records of
 * lesions already mapped. onCreate loads the image by id, falling back to a uuid lookup. setImage
 * then draws either an AnnotationView over the full-size image or a square thumbnail, and a lesion
 * fetch is requested while the full-size bytes are missing. The map action starts an action mode,
 * and the MappingInterface callbacks grow and shrink selectedLesions, which "next" sends to
 * CameraActivity as JSON. The fields mapping, selectMenu, moleMaps and selectedLesions are shared
 * by the menus, the callbacks and updateContent, which redraw markers from them.
 */
package com.wellelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class FullBodyImagingViewActivity extends BaseActivity implements MappingInterface {

    /**
     * Record being shown; onRestart and updateContent reload it from the database and finish the
     * activity if it is gone or flagged deleted.
     */
    private BodyPartImage image;
    /**
     * Only created once full-size bytes exist, and set to null in onStop, so every use checks it
     * for null first.
     */
    private AnnotationView imageView;
    private ImageView selectedImageView;
    /**
     * Set only by the map action, so that action requests lesions from the server at most once per
     * activity instance.
     */
    private boolean imageDownloaded = false;
    /**
     * Lesions already stored for this image, reloaded from the database by setImage, onRestart and
     * updateContent.
     */
    private List<BodyPartMole> moleMaps;
    /**
     * Lesions picked in the current mapping session; emptied when the action mode ends and before
     * CameraActivity starts.
     */
    private List<BodyPartMole> selectedLesions;
    private BodyPartDatabaseHandler fullBodyDB;
    /**
     * Non-null only while the mapping action mode is open; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode selectMenu;
    /**
     * True from the map action until the action mode is destroyed; decides whether unselected or
     * mapped markers are drawn.
     */
    private boolean mapping;
    /**
     * Mapped lesion last tapped; a second tap on the same object clears it, and a positive mole id
     * makes the mole profile item visible.
     */
    private BodyPartMole selectedMappedLesion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbi_view);
        menuDrawer = NavigationMenu.setup(this);
        selectedImageView = findViewById(R.id.selectedImageView);

        fullBodyDB = BodyPartDatabaseHandler.getInstance(this);
        // -1 is the default when the extra is absent, and it ends the activity at once.
        int image_id = getIntent().getIntExtra(getString(R.string.bodypart_image_id), -1);
        String uuid = getIntent().getStringExtra(getString(R.string.uuid));

        if (image_id == -1) {
            finish();
        } else {
            image = fullBodyDB.getImage(image_id);
            if (image == null) {
                // Second lookup using the uuid extra, for when the id lookup returns nothing.
                image = fullBodyDB.getImage(getString(R.string.uuid), uuid);

                if (image == null) {
                    finish();
                    // Returning here skips setImage, which would need a non-null image.
                    return;
                }
            }
            setImage(image);
            // Without full-size bytes setImage shows only the thumbnail, so lesion data is
            // requested from the server.
            if (image.getFullsize() == null || image.getFullsize().length == 0) {
                HttpRequest.connectServer(FullBodyImagingViewActivity.this,
                        new TotalBodyGetLesionsTask(this, image.getSsid()));
            }
        }

        selectedLesions = new ArrayList<>();
        MixpanelUtil.tbpImageViewed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Finishing the action mode first runs onDestroyActionMode, which clears mapping and the
        // selection before the image is redrawn.
        if (selectMenu != null) {
            selectMenu.finish();
        }
        image = fullBodyDB.getImage(image);

        if (image == null || image.getIs_deleted()) {
            finish();
        } else {
            moleMaps = fullBodyDB.getMoleList(image);
            setImage(image);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (imageView != null) {
            // Lets the view release what it holds; setImage builds a new view on the next
            // onRestart.
            imageView.finish();
        }
        imageView = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fbi_view, menu);

        int color = R.color.iconColor;
        // && binds tighter than ||, so icons are greyed while the progress bar is visible, or for
        // a patient when body_site is -1; only the enabled case builds the delete submenu.
        if (findViewById(R.id.progressBar).getVisibility() == View.VISIBLE ||
                LoginActivity.getRole() == User.Role.PATIENT &&
                        image.getBody_site() == -1) {
            color = R.color.iconColorDisabled;
        } else {
            SubMenu subMenu = menu.findItem(R.id.action_delete).getSubMenu();
            subMenu.add(0, R.id.action_delete_cancel, 0, android.R.string.cancel);
            subMenu.add(0, R.id.action_delete_1, 0, getString(R.string.delete));


            MenuItem moleProfile = menu.findItem(R.id.action_mole_profile);
            // Visible only for a tapped lesion linked to a mole (positive mole id); a new lesion
            // from createNewLesion has id 0.
            moleProfile.setVisible(selectedMappedLesion != null
                    && selectedMappedLesion.getMole_id() > 0);
        }
        NavigationMenu.tint(menu, R.id.action_crop, color);
        NavigationMenu.tint(menu, R.id.action_map, color);
        NavigationMenu.tint(menu, R.id.action_delete, color);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        View progressbar = findViewById(R.id.progressBar);
        int id = item.getItemId();
        // Every item is swallowed while the full image is still loading, and for any non-doctor
        // role when body_site is -1.
        if (progressbar.getVisibility() != View.GONE) {
            return true;
        } else if (image.getBody_site() == -1 &&
                LoginActivity.getRole() != User.Role.DOCTOR) {
            return true;
        }

        if (menuDrawer.onOptionsItemSelected(item)) {
            return true;
        } else if (id == R.id.action_crop) {
            Intent intent = new Intent(FullBodyImagingViewActivity.this, ImageCropActivity.class);
            // Opens the cropper with retaking disabled, naming the image by ssid and uuid plus its
            // gallery type ordinal.
            intent.putExtra(getResources().getString(R.string.intent_allow_retake), false);
            intent.putExtra(getString(R.string.ssid), image.getSsid());
            intent.putExtra(getString(R.string.uuid), image.getUuid());
            intent.putExtra(getString(R.string.type), GalleryImage.Type.BODY_PART_IMAGE.ordinal());
            startActivity(intent);
        } else if (id == R.id.action_map) {
            // Set before the action mode starts so later redraws in setImage and updateContent use
            // unselected markers.
            mapping = true;
            selectMenu = startSupportActionMode(selectMenuCallback);
            if (!imageDownloaded) {
                HttpRequest.connectServer(FullBodyImagingViewActivity.this,
                        new TotalBodyGetLesionsTask(this, image.getSsid()));
                imageDownloaded = true;
            }
            if (imageView != null && moleMaps != null) {
                imageView.drawAllUnselectedMarkers(moleMaps);
            }
            // Entering mapping drops any tapped mapped lesion and hides its preview.
            removeSelectedMappedLesion();

            checkToShowMappingTip();
        } else if (id == R.id.action_delete_1) {
            // Only the "delete" entry of the submenu deletes; the cancel entry falls through to
            // the superclass.
            HttpRequest.connectServer(this, new DeleteListener(this, image).new DeleteTask());
        } else if (item.getItemId() == R.id.action_mole_profile &&
                selectedMappedLesion.getMole_id() > 0) {
            // Opens the mole's record with the TBP request marker, then clears the tapped
            // selection.
            Intent intent = new Intent(FullBodyImagingViewActivity.this, WoundActivity.class);
            intent.putExtra(getString(R.string.mole_id), selectedMappedLesion.getMole_id());
            intent.putExtra("REQUEST_ID", "TBP_REQUEST");
            startActivity(intent);
            removeSelectedMappedLesion();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void setImage(BodyPartImage image) {
        Bitmap bm;
        ImageView thumbnailView = findViewById(R.id.thumbnailView);
        byte[] thumb = image.getThumbnail();
        // Full-size path: hiding the progress bar and invalidating the menu lets
        // onCreateOptionsMenu enable the icons.
        if (image.getFullsize() != null && image.getFullsize().length > 0) {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            invalidateOptionsMenu();
            thumbnailView.setVisibility(View.GONE);
            RelativeLayout image_layout = findViewById(R.id.imageView);
            // The old AnnotationView is removed first, so repeated calls do not stack views.
            image_layout.removeAllViews();
            imageView = new AnnotationView(this, image);
            image_layout.addView(imageView);

            List<BodyPartMole> moleList = fullBodyDB.getMoleList(image);
            moleMaps = moleList;

            // In mapping mode the stored lesions are drawn as unselected, tappable markers;
            // otherwise as mapped markers.
            if (imageView != null && moleList != null && mapping) {
                imageView.drawAllUnselectedMarkers(moleList);
            } else if (imageView != null && moleMaps != null) {
                imageView.drawMappedMarkers(moleMaps);
            }

        } else {
            bm = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            // Copying the width into the height makes the thumbnail square, e.g. 300 wide gives
            // 300 high.
            thumbnailView.getLayoutParams().height =
                    thumbnailView.getLayoutParams().width;
            thumbnailView.setImageBitmap(bm);
            thumbnailView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the mapping session started from the map action; item clicks and teardown update the
     * activity's fields.
     */
    private ActionMode.Callback selectMenuCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is rebuilt on each prepare because addToSelectedLesions and
            // removeFromSelectedLesions call invalidate() after every change.
            menu.clear();
            mode.getMenuInflater().inflate(R.menu.fbi_view_context_menu, menu);

            // With at least one lesion selected "next" is shown; with none the mapping tip item is
            // shown instead.
            boolean visible = selectedLesions != null && selectedLesions.size() > 0;

            MenuItem next = menu.findItem(R.id.action_next);
            next.setVisible(visible);

            MenuItem mappingTip = menu.findItem(R.id.action_mapping_tip);
            mappingTip.setVisible(!visible);
            if (!visible)
                NavigationMenu.tint(menu, R.id.action_mapping_tip, R.color.iconColor);

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_next) {
                // Needs a positive image ssid, the value createNewLesion copies into each lesion's
                // image id.
                if (image.getSsid() > 0) {
                    Intent intent = new Intent(FullBodyImagingViewActivity.this, CameraActivity.class);
                    Gson gson = new Gson();
                    String serializedLesions = gson.toJson(selectedLesions);
                    intent.putExtra(getString(R.string.serialized_lesions), serializedLesions);
                    intent.putExtra(getString(R.string.is_local_serial_spot_imaging), true);

                    // The selection is emptied before the camera starts, so returning leaves
                    // nothing selected.
                    selectedLesions.clear();
                    startActivity(intent);
                } else {
                    Toast.makeText(FullBodyImagingViewActivity.this,R.string.tbp_image_not_synced_error, Toast.LENGTH_SHORT).show();
                    ParseUtils.log(FullBodyImagingViewActivity.this, getString(R.string.tbp_image_not_synced_error));
                }
                // The tip panel is hidden after "next" whether the image was synced or not.
                showMappingTip(false);
            } else if (item.getItemId() == R.id.action_mapping_tip) {
                showMappingTip(true);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Teardown restores normal mode: mapped markers drawn again, selection emptied, and
            // the options menu rebuilt to show its icons.
            selectMenu = null;
            mapping = false;
            if (imageView != null) {
                imageView.drawMappedMarkers(moleMaps);
            }
            selectedLesions.clear();
            invalidateOptionsMenu();
        }
    };


    /**
     * Crops to a circle: a 200x200 input gives a circle centred at (100,100) with radius 100;
     * pixels outside stay transparent in the new ARGB_8888 bitmap.
     */
    private Bitmap createCircularBitmap(Bitmap input) {
        Bitmap output = Bitmap
                .createBitmap(input.getWidth(), input.getHeight(),
                        Bitmap.Config.ARGB_8888);

        // create a BitmapShader with the input bitmap
        BitmapShader shader = new BitmapShader(input, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);

        // create a new Paint and set the BitmapShader
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // create the new Canvas and draw the circle on it
        Canvas canvas = new Canvas(output);
        // The radius comes from the width alone, so for 200x100 input the circle of radius 100 is
        // cut off at the top and bottom edges.
        canvas.drawCircle(input.getWidth() / 2, input.getHeight() / 2,
                input.getWidth() / 2, paint);

        return output;
    }

    public boolean isMapping() {
        return mapping;
    }

    private void checkToShowMappingTip() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        // The tip opens by itself only until the user has once dismissed it, which stores the seen
        // flag.
        if (!prefs.getBoolean(getString(R.string.have_seen_tbp_mapping_tip), false)) {
            showMappingTip(true);
        }
    }

    private void showMappingTip(boolean isShown) {
        ViewGroup tbpMappingTipView = findViewById(R.id.tbp_mapping_tip_view);
        // Hiding returns at once; showing also attaches the dismiss handlers below.
        findViewById(R.id.tbp_mapping_tip_view).setVisibility(isShown ? View.VISIBLE: View.GONE);
        if (tbpMappingTipView.getVisibility() == View.GONE) {
            return;
        }

        // Both the "got it" and close buttons hide the panel and store the seen flag, so
        // checkToShowMappingTip stops opening it.
        View.OnClickListener gotItListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tbpMappingTipView.setVisibility(View.GONE);
                getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE)
                        .edit()
                        .putBoolean(getString(R.string.have_seen_tbp_mapping_tip), true)
                        .apply();
            }
        };

        Button button = findViewById(R.id.tbp_mapping_tip_got_it);
        ImageButton closeButton = findViewById(R.id.tbp_mapping_tip_close);
        button.setOnClickListener(gotItListener);
        closeButton.setOnClickListener(gotItListener);
    }

    @Override
    protected void showHelp() {
        // Outside mapping the prompt always appears; during mapping only while "next" is visible,
        // meaning at least one lesion is selected.
        if (selectMenu == null) {
            GuideActivity.getHelpPromptForMenu(this, getString(R.string.help_fbi_link_mole),
                    findViewById(R.id.action_map), GuideActivity.ArrowPosition.right);
        } else {
            MenuItem item = selectMenu.getMenu().findItem(R.id.action_next);
            if (item != null && item.isVisible()) {
                GuideActivity.getHelpPromptForMenu(this, getString(R.string.help_fbi_link_mole),
                        findViewById(R.id.action_map), GuideActivity.ArrowPosition.right);
            }
        }
    }

    @Override
    protected void updateContent() {
        // Reloads the image and its lesions, but redraws only in mapping mode.
        image = fullBodyDB.getImage(image);

        if (image == null || image.getIs_deleted()) {
            finish();
        } else {
            moleMaps = fullBodyDB.getMoleList(image);

            if (mapping && imageView != null) {
                imageView.drawAllUnselectedMarkers(moleMaps);
                if (selectedLesions != null) {
                    for (BodyPartMole bodyPartMole : selectedLesions) {
                        // Lesions created while the image ssid was still negative take the current
                        // ssid, so their image ids match the image.
                        if (bodyPartMole.getImage_id() < 0) {
                            bodyPartMole.setImage_id(image.getSsid());
                        }
                    }
                    // Selected markers are drawn after the unselected ones, so the selection is
                    // repainted on top of them.
                    imageView.drawSelectedMarkers(selectedLesions);
                }
                imageView.requestLayout();
            }
        }
    }

    @Override
    public BodyPartMole createNewLesion(float xPos, float yPos, int width, int height) {
        BodyPartMole bodyPartMole = new BodyPartMole();
        bodyPartMole.setX(xPos / width);
        bodyPartMole.setY(yPos / height);
        bodyPartMole.setImage_id(image.getSsid());
        bodyPartMole.setMole_id(0);
        bodyPartMole.setSsid(-1);
        bodyPartMole.setUuid(bodyPartMole.newUuid());
        bodyPartMole.setDate(DateUtil.getDate(0));
        return bodyPartMole;
    }

    @Override
    public void addToSelectedLesions(BodyPartMole bodyPartMole) {
        // Callable only while mapping, since selectMenu is null otherwise; the invalidate triggers
        // onPrepareActionMode to toggle "next" and the tip.
        selectedLesions.add(bodyPartMole);
        imageView.drawSelectedMarkers(selectedLesions);
        selectMenu.invalidate();
    }

    @Override
    public void removeFromSelectedLesions(BodyPartMole bodyPartMole) {
        // List.remove(Object) drops the first element equal to the argument, or changes nothing if
        // there is none.
        selectedLesions.remove(bodyPartMole);
        imageView.drawSelectedMarkers(selectedLesions);
        selectMenu.invalidate();
    }

    @Override
    public boolean mappedLesionTapped(BodyPartMole bodyPartMole) {
        // Identity comparison: tapping the same object again clears the selection and returns
        // false; any other lesion becomes selected and true is returned.
        if (selectedMappedLesion != null && selectedMappedLesion == bodyPartMole) {
            removeSelectedMappedLesion();
            invalidateOptionsMenu();
            return false;
        } else {
            setSelectedMappedLesion(bodyPartMole);
            invalidateOptionsMenu();
            return true;
        }
    }

    @Override
    public void showErrorMappedLesionSelected() {
        // Single-button dialog shown when an already mapped lesion is picked during mapping.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.terror_already_mapped_lesion);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void removeSelectedMappedLesion() {
        selectedMappedLesion = null;
        // Clearing the field also hides the circular preview, and the mole profile item on the
        // next menu rebuild.
        selectedImageView.setVisibility(View.GONE);
    }

    private void setSelectedMappedLesion(BodyPartMole bodyPartMole) {
        selectedMappedLesion = bodyPartMole;
        invalidateOptionsMenu();
        // If a mole exists for the id it becomes the current wound, and its latest micro image is
        // shown as a circle; otherwise the preview is hidden.
        Wound wound = WoundDatabaseHandler.getInstance(this).getMole(selectedMappedLesion.getMole_id());
        if (wound != null) {
            PageChangeClickListener.Current.setWound(this, wound);

            Bitmap bitmap = ImageDatabaseHandler.getInstance(this).getLastImageBitmap(SyncEntity.Type.MOLE, selectedMappedLesion.getMole_id(), GalleryImage.Type.MICROIMAGE.ordinal());
            if (bitmap != null) {
                selectedImageView.setVisibility(View.VISIBLE);
                selectedImageView.setImageBitmap(createCircularBitmap(bitmap));
            } else {
                selectedImageView.setVisibility(View.GONE);
            }
        } else {
            selectedImageView.setVisibility(View.GONE);
        }
    }
}
