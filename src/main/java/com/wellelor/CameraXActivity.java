/*
 * Runs a camera screen that captures photos, crops each one to a centered square, enhances and
 * blur-checks some of them, and then either uploads them or, for card capture, returns or sends a
 * front and a back path. Camera permission leads to startCameraFragment, which places a
 * CameraXFragment. Its ImagesCaptured callback starts ProcessImageTask, whose result reaches
 * showConfirmationView. Confirmation runs ConfirmImagesTask, which waits on the shared
 * doneProcessing flag before handing each image to CameraTask through HttpRequest. The task,
 * taskMode, torchMode, lensMode and imageCount fields and the capturedImages list carry state
 * between these steps and across the two-capture WelleLor and card flows.
 */
package com.wellelor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.ImageProxy;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capture screen for WelleLor and DermTech images. It swaps CameraXFragment for
 * DermTechConfirmationFragment after each capture and uploads confirmed images through CameraTask.
 * Card capture instead takes a front and a back and returns or uploads both.
 */
public class CameraXActivity extends BaseActivity implements CameraXFragment.OnCameraInteractionListener,
        DermTechConfirmationFragment.ConfirmationInteractionListener
{
    static final String MOLE_EXTRA = "mole extra";
    private static final int FIRST_IMAGE = 1;
    public static final String CARD_TYPE_EXTRA = "card type extra";
    public static final String SEND_IMAGES = "send images";
    private static final int PERMISSION_REQUEST_CAMERA = 1;
    private static final int PERMISSION_REQUEST_STORAGE = 2;
    private static final int LIBRARY_REQUEST_CODE = 3;
    private static final int SUBMISSION_REQUEST_CODE = 4;

    /**
     * Input size passed to the BlurClassifier built in createBlurClassifier.
     */
    public static final int INPUT_IMAGE_SIZE = 512;
    /**
     * Decision threshold handed to the BlurClassifier constructor together with the model path and
     * input size.
     */
    public static final float THRESHOLD = 0.88065f;

    /**
     * Asset name of the blur model, resolved to an absolute file path through Utils.assetFilePath
     * before the classifier loads it.
     */
    public final static String MODEL_PATH = "QAT_MobilenetV2_512.ptl";

    /**
     * Images of the current capture round. ProcessImageTask replaces this list with its result,
     * retakeImage trims it, and ConfirmImagesTask uploads every entry.
     */
    private ArrayList<CapturedImage> capturedImages;
    private ImageView frontPreview;
    private ImageView backPreview;
    private TextView frontPreviewLabel;
    private TextView backPreviewLabel;
    /**
     * Card side being captured. onCreate sets it to a front type and ProcessImageTask switches it
     * to the matching back type after the first card photo.
     */
    private GalleryImage.Type cardImageType;
    private TASK_MODE taskMode;
    private TASK task;
    private TORCH_MODE torchMode;
    private LENS_MODE lensMode;
    private Wound mole;
    private int spotType;
    private String conditionKey;
    private String conditionValue;
    /**
     * When true, the imaging tips overlay is shown on start even if the one-time help flag was
     * already consumed.
     */
    private boolean show_instructions;

    /**
     * Written by analyzeImage for the latest frame and read by showConfirmationView. It is reset
     * to false on every analysis and on every retake.
     */
    boolean isImageBlurry;

    /**
     * Cleared by ProcessImageTask before it starts and set again when it finishes, so
     * ConfirmImagesTask can wait until the image list is final.
     */
    private boolean doneProcessing = true;
    public boolean isDoneProcessing()
    {
        return doneProcessing;
    }

    /**
     * Ordinal of a GalleryImage.Type that selects the WelleLor image kind, the menu items shown
     * and the type recorded on upload.
     */
    private int imageTypeCamera;
    private MolePacs molePacs;

    /**
     * Counts confirmed WelleLor captures in the two-step flow, and card photos in the card flow,
     * where 1 means the front is done.
     */
    private int imageCount = 0;
    private CameraXFragment cameraXFragment;
    private DermTechConfirmationFragment dermTechConfirmationFragment;
    /**
     * Last value given to enableButtonClicks. startCameraFragment and the menu reuse it so that
     * new views and menu items match the current lock state.
     */
    private boolean enabled;
    /**
     * Collects the card front and back paths across the two card captures, and is returned as the
     * activity result when images are not sent.
     */
    Intent intent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Buttons start enabled. The help overlay in setupView may disable them again.
        enabled = true;

        // An explicit task type in the intent wins. Otherwise the submission flag selects
        // WELLELOR_IMAGE, then any card type selects card capture, and everything else falls back
        // to the two-image flow.
        int cardType = getIntent().getIntExtra(CARD_TYPE_EXTRA, -1);
        // A submission image that has no explicit type becomes WELLELOR_IMAGE ahead of any card
        // type. For example, a card type of 0 together with this flag still gives WELLELOR_IMAGE.
        boolean isSubmissionImage = getIntent().getBooleanExtra(getString(R.string.wellelor_submission_image), false);
        if (getIntent().getSerializableExtra(getString(R.string.type)) != null)
            task = (TASK) getIntent().getSerializableExtra(getString(R.string.type));
        else
            task = isSubmissionImage ? TASK.WELLELOR_IMAGE :  (cardType != -1) ? TASK.DERMTECH_CARD_IMAGES : TASK.DERMTECH_2_IMAGES;
        // Defaults to the clinical ordinal when the intent gives no image type.
        // startCameraFragment may override it in the WelleLor app.
        imageTypeCamera = getIntent().getIntExtra(getString(R.string.intent_image_type), GalleryImage.Type.CLINICAL.ordinal()); // determines type of WelleLor image to query

        if (task == TASK.DERMTECH_CARD_IMAGES)
        {
            setContentView(R.layout.activity_card_camera);
            torchMode = TORCH_MODE.OFF;
            // A card type of 0 maps to the insurance card. Any other non-negative value maps to
            // the secondary card.
            cardImageType = (cardType == 0) ? GalleryImage.Type.INSURANCE_CARD_FRONT : GalleryImage.Type.SECONDARY_CARD_FRONT;
            frontPreview = findViewById(R.id.image_front_preview);
            backPreview = findViewById(R.id.image_back_preview);
            frontPreviewLabel = findViewById(R.id.front_preview_label);
            backPreviewLabel = findViewById(R.id.back_preview_label);

            // Both previews start with a placeholder and a border. Only the front is marked
            // active, so the user sees which side is expected first.
            for (ImageView preview : new ImageView[]{frontPreview, backPreview})
            {
                preview.setImageResource(R.drawable.no_image_checkup_image);
                preview.setPadding(40, 40, 40, 40);
                Utils.setAppColorBorder(this, preview);
            }
            frontPreview.setActivated(true);
            frontPreviewLabel.setTextColor(Utils.getAppColor(this));
        }
        else
        {
            setContentView(R.layout.activity_camera_x);

            // Outside the WelleLor app the torch starts on for every non-card capture. Card
            // capture always starts with it off.
            if (!WelleLorApplication.isWelleLorApp())
                torchMode = TORCH_MODE.ON;
            else
                torchMode = TORCH_MODE.OFF;
            WoundDatabaseHandler handler = WoundDatabaseHandler.getInstance(this);
            int moleId = getIntent().getIntExtra(getString(R.string.mole_id), -1);
            String moleUUID = getIntent().getStringExtra(getString(R.string.mole_uuid));
            conditionKey = getIntent().getStringExtra(getString(R.string.selectedConditionKey));
            conditionValue = getIntent().getStringExtra(getString(R.string.selectedConditionValue));
            spotType = getIntent().getIntExtra(getString(R.string.intent_spot_type), -1);
            show_instructions = getIntent().getBooleanExtra(getString(R.string.show_instructions), false);
            // The mole is looked up by numeric id first. If that fails, it is looked up by UUID,
            // because some callers pass only one of the two.
            mole = handler.getMole(moleId);
            if (mole == null)
                mole = handler.getMole(getString(R.string.uuid), moleUUID);
        }
        lensMode = LENS_MODE.REAR;

        // The camera fragment starts only once camera permission is held. Otherwise the permission
        // result callback starts it or closes the screen.
        checkPermissions();

        setTitle("");
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        // The list is created after checkPermissions. When permission is already granted, the
        // camera fragment is therefore committed before this list exists, but no capture can
        // arrive before onCreate returns.
        capturedImages = new ArrayList<>();

        setupView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (cameraXFragment != null)
        {
            // The torch state is reapplied on every resume, so the torch comes back after the
            // screen returns from the background.
            cameraXFragment.setTorch(torchMode);
        }
    }

    @Override
    protected void updateContent()
    {
        // Reloads the mole from the database so later uploads use its current ssid and UUID.
        mole = WoundDatabaseHandler.getInstance(this).getMole(mole);
    }

    private void checkPermissions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
        else
        {
            startCameraFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CAMERA:
                // A denied or cancelled camera request, which has an empty grantResults array,
                // shows an error and closes the screen, since nothing works without the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCameraFragment();
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cameraPermissionError), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case PERMISSION_REQUEST_STORAGE:
                // A storage denial does nothing, and the user stays on the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startLibraryIntent();
                break;
        }
    }

    private void setupView()
    {
        // Card layouts have only this capture button. The draggable button, the info button and
        // the tips overlay below exist only in the other layout.
        findViewById(R.id.button_capture).setOnClickListener(view -> captureImage());
        if (task != TASK.DERMTECH_CARD_IMAGES)
        {
            findViewById(R.id.draggable_capture_button).setOnClickListener(view -> captureImage());
            findViewById(R.id.message_info_button).setOnClickListener(view -> {
                findViewById(R.id.imaging_tips_layout).setVisibility(View.VISIBLE);
                enableButtonClicks(false);
            });
            findViewById(R.id.got_it_imaging_tips).setOnClickListener(view -> {
                findViewById(R.id.imaging_tips_layout).setVisibility(View.GONE);
                enableButtonClicks(true);
            });
            findViewById(R.id.top_message_layout).setVisibility(View.GONE);

            SharedPreferences helpPrefs = getSharedPreferences(getString(R.string.shared_preferences_help), MODE_PRIVATE);
            // The help flag is keyed by this activity's local class name. It is cleared the first
            // time it is shown, so the tips appear automatically once per install.
            boolean showHelpDialog = helpPrefs.getBoolean(this.getLocalClassName(), true);
            if (showHelpDialog)
            {
                findViewById(R.id.imaging_tips_layout).setVisibility(View.VISIBLE);
                enableButtonClicks(false);

                helpPrefs.edit().putBoolean(this.getLocalClassName(), false).apply();
            }

            // Forces the tips when the caller asks for instructions, unless the one-time help
            // above already made them visible.
            if (show_instructions && findViewById(R.id.imaging_tips_layout).getVisibility() != View.VISIBLE)
            {
                findViewById(R.id.imaging_tips_layout).setVisibility(View.VISIBLE);
                enableButtonClicks(false);
            }

            // Lets the user drag the floating capture button over the camera preview.
            ImageUtils.allowCameraDrag(this, findViewById(R.id.fragment_container), (ImageButton) findViewById(R.id.draggable_capture_button));
        }

        // The submission app hides the draggable button. Capture then goes through the regular
        // button or the long-press message.
        if (WelleLorApplication.isSubmissionApp() && findViewById(R.id.draggable_capture_button) != null)
        {
            findViewById(R.id.draggable_capture_button).setVisibility(View.GONE);
        }
    }

    private void setupImageType(int type)
    {
        // The enhancement object exists only for WelleLor microimages. For every other type null
        // is passed to useImageEnhancement.
        molePacs = WelleLorApplication.isWelleLorApp() && type == GalleryImage.Type.MICROIMAGE.ordinal()
                ? new MolePacs() : null;
        imageTypeCamera = type;
        // The title view is shown for both image kinds. Its text changes only for microimage and
        // clinical types.
        TextView title = findViewById(R.id.dermoscopic_camera_title);
        title.setVisibility(View.VISIBLE);
        if(type == GalleryImage.Type.MICROIMAGE.ordinal())
        {
            title.setText(getString(R.string.camera_dermoscopic_guide));
        }
        else if (type == GalleryImage.Type.CLINICAL.ordinal())
        {
            title.setText(getString(R.string.overview_image_title));
        }
        // Restores button clicks that the tips overlay may have disabled in setupView. Without
        // this the first WelleLor capture could remain locked.
        enableButtonClicks(true); // need to call this to enable buttons which has been disabled when opening the instruction view
        // Rebuilds the menu so showCameraOptions can apply the flash and delayed-snap rules for
        // the new image type.
        invalidateOptionsMenu();
    }

    private void startCameraFragment()
    {
        // WelleLor images come in a fixed order. While imageCount is 0 the camera is set for the
        // microimage, and after that for the clinical image. DERMTECH_SINGLE_IMAGE keeps whatever
        // type the intent requested.
        if (WelleLorApplication.isWelleLorApp())
        {
            if (task == TASK.WELLELOR_IMAGE && imageCount == 0)
                setupImageType(GalleryImage.Type.MICROIMAGE.ordinal());
            else if (task == TASK.WELLELOR_IMAGE)
                setupImageType(GalleryImage.Type.CLINICAL.ordinal());
            else if (task == TASK.DERMTECH_SINGLE_IMAGE)
                setupImageType(imageTypeCamera);
        }
        taskMode = TASK_MODE.CAMERA;
        findViewById(R.id.capture_container).setVisibility(View.VISIBLE);
        // DermTech non-card captures replace the capture button with a long-press on the message
        // view, so a single tap cannot fire the camera.
        boolean showCaptureLongPressInstructions = WelleLorApplication.isDermTech() && task != TASK.DERMTECH_CARD_IMAGES;
        findViewById(R.id.button_capture).setVisibility(showCaptureLongPressInstructions ? View.GONE : View.VISIBLE);
        if (showCaptureLongPressInstructions)
        {
            View captureView = findViewById(R.id.message_capture);
            captureView.setVisibility(View.VISIBLE);
            captureView.setOnLongClickListener(view -> {
                captureImage();
                return true;
            });
        }
        if (task != TASK.DERMTECH_CARD_IMAGES)
        {
            findViewById(R.id.message_view).setVisibility(View.VISIBLE);
        }
        // Applies the stored enabled state to the views just made visible.
        enableButtonClicks(enabled);
        invalidateOptionsMenu();

        // WELLELOR_IMAGE and DERMTECH_SINGLE_IMAGE both use the single-image camera task.
        CameraXFragment.Task cameraTask;
        switch (task)
        {
            case DERMTECH_CARD_IMAGES:
                cameraTask = CameraXFragment.Task.DERMTECH_TASK_CARD;
                break;
            case DERMTECH_2_IMAGES:
                cameraTask = CameraXFragment.Task.DERMTECH_TASK;
                break;
            default:
                cameraTask = CameraXFragment.Task.DERMTECH_TASK_SINGLE;
        }

        // The classifier is rebuilt every time the camera starts. It stays null outside the
        // WelleLor app.
        createBlurClassifier(this);

        // The new fragment receives the current torch mode, so a torch the user turned on survives
        // a retake.
        cameraXFragment = CameraXFragment.newInstance(cameraTask, torchMode);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.fragment_container, cameraXFragment)
                .runOnCommit(() -> dermTechConfirmationFragment = null).commitAllowingStateLoss();
    }

    private void showCaptureInstructions()
    {
        // Explains the press-and-hold capture gesture in a dialog with a single dismiss button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(R.string.press_and_hold_until_photos_taken);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        AlertDialog diag = builder.create();
        diag.show();
    }

    private void showConfirmationView(ArrayList<CapturedImage> capturedImages)
    {
        // Set before the early return, so onBackPressed treats the auto-confirmed case as
        // confirmation too.
        taskMode = TASK_MODE.CONFIRMATION;

        // In the WelleLor app, a sharp image skips the confirmation screen and is confirmed at
        // once. When the classifier failed to load, the confirmation screen is always shown.
        if (WelleLorApplication.isWelleLorApp() && classifier != null && !isImageBlurry)
        {
            // Records that the quality check passed, with "Continue" as the user action.
            MixpanelUtil.imageQualityChecked(isImageBlurry, imageTypeCamera, "Continue");
            imagesConfirmed(null);
            return;
        }

        // Creates the confirmation fragment only once per camera round. A second call while it is
        // showing leaves the screen unchanged.
        if (dermTechConfirmationFragment == null)
        {
            dermTechConfirmationFragment = DermTechConfirmationFragment.newInstance(capturedImages, isImageBlurry, imageTypeCamera);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, dermTechConfirmationFragment)
                    .runOnCommit(() ->
            {
                // Once committed, the camera fragment reference is cleared, so captureImage and
                // onResume no longer reach a fragment that has been replaced.
                cameraXFragment = null;
            }).commitAllowingStateLoss();
            // Hides the capture controls so only the confirmation screen takes input.
            findViewById(R.id.capture_container).setVisibility(View.GONE);
            findViewById(R.id.message_view).setVisibility(View.GONE);
            findViewById(R.id.draggable_capture_button).setVisibility(View.GONE);
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SUBMISSION_REQUEST_CODE)
        {
            // A result code of 9 from the submission screen reopens the camera in single-image
            // mode. A cancel for a non-guest user restarts the submission instead.
            if (resultCode == 9)
            {
                task = TASK.DERMTECH_SINGLE_IMAGE;
                startCameraFragment();
            }
            else if (resultCode == RESULT_CANCELED && !PageChangeClickListener.Current.isGuest(this))
            {
                SubmissionUtils.restartSubmission(this, false);
            }
        }
        else if (requestCode == LIBRARY_REQUEST_CODE && resultCode == RESULT_OK)
        {
            // Re-enables the buttons that startLibraryIntent disabled. Every library result,
            // including a cancel, passes through here or through the final else.
            enableButtonClicks(true);
            try
            {
                // Get image from uri and resize it if larger than screen
                Uri uri = data.getData();
                InputStream inputStream = getContentResolver().openInputStream(uri);
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len;
                // Reads the whole picked image into memory, so it can be decoded twice: once for
                // bounds and once for pixels.
                while ((len = inputStream.read(buffer)) != -1)
                    byteStream.write(buffer, 0, len);
                inputStream.close();
                byte[] bytes = byteStream.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // The sample size is chosen from the shorter image side against half the
                // max_width_image dimension, so very large library photos are decoded smaller.
                int maxWidth = (int) (getResources().getDimension(R.dimen.max_width_image) / 2);
                options.inSampleSize = getSampleSize(Math.min(options.outWidth, options.outHeight), maxWidth);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Center-crops to a square on the shorter side. For example, 4000x3000 gives a
                // 3000-pixel side with offsets (500, 0).
                int len_s = (w < h) ? w : h;
                bitmap = Bitmap.createBitmap(bitmap, (w - len_s) / 2, (h - len_s) / 2, len_s, len_s);

                File imageFile = ImageUtils.createImageFile(this, GalleryImage.Type.CLINICAL.ordinal(), false);
                // Dropping the first character removes the leading slash of the absolute path. The
                // same path is used below to write the JPEG.
                CapturedImage ci = new CapturedImage(imageFile.getAbsolutePath().substring(1), CapturedImage.IMAGE_TYPE.ONE_X_IMAGE, LENS_MODE.REAR, 1);

                // Check whether Mole Scope image enhancement is enabled
                bitmap = ImageUtils.useImageEnhancement(this, molePacs, bitmap);

                // Set specs on Mole Scope image based on the dateTaken field in the library album
                String dateImage = null;
                ContentResolver resolver = getContentResolver();
                // Only column 0, the date taken, is read. It becomes the date in the specs JSON,
                // and an empty cursor leaves it null.
                Cursor cursor = MediaStore.Images.Media.query(resolver, uri,
                        new String[]{MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION});
                if (cursor.moveToFirst())
                    dateImage = DateUtil.getDate(cursor.getLong(0));
                cursor.close();
                setSpecs(ci, true, dateImage);
                // Quality comes from ImageUtils.compressImage for this bitmap and is then used for
                // the JPEG written over ci.path.
                int compressVal = compressImage(bitmap);

                FileOutputStream fos = new FileOutputStream(ci.path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressVal, fos);
                fos.close();

                File thumbnailFile = ImageUtils.createImageFile(this, ci.imageType.ordinal(), true);
                if (thumbnailFile != null)
                {
                    ci.pathThumbnail = thumbnailFile.getAbsolutePath().substring(1);
                    FileOutputStream fos_thumbnail = new FileOutputStream(ci.pathThumbnail);
                    int width = getResources().getInteger(R.integer.sync_width_thumbnail);
                    BitmapFactory.Options options_bmp = new BitmapFactory.Options();
                    options_bmp.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(ci.path, options_bmp);
                    options_bmp.inJustDecodeBounds = false;
                    // The sample size is the larger side divided by the thumbnail width. For 3000
                    // pixels and a width of 200 that gives 15, which BitmapFactory rounds down to
                    // a power of two, 8.
                    options_bmp.inSampleSize = (int) ((float) Math.max(options_bmp.outWidth, options_bmp.outHeight) * 1.0f / width);
                    bitmap = BitmapFactory.decodeFile(ci.path, options_bmp);
                    // The image is already square, so scaling to width by width keeps its
                    // proportions.
                    Bitmap.createScaledBitmap(bitmap, width, width, true).compress(Bitmap.CompressFormat.JPEG, 80, fos_thumbnail);
                    fos_thumbnail.close();
                }

                if (capturedImages == null)
                    capturedImages = new ArrayList<>();
                capturedImages.add(ci);
                ProcessImageTask task = new ProcessImageTask(capturedImages);
                // Calls onPostExecute directly on the UI thread. The library image was already
                // cropped and written above, so only the card or confirmation step runs.
                // doneProcessing is left untouched.
                task.onPostExecute(true);
            }
            catch (Exception e)
            {
                String err = e.getMessage();
                // Any failure in reading, decoding or writing is logged and reported with a toast.
                // Nothing is added to capturedImages.
                ParseUtils.log(this, e, CameraXActivity.class, "Error getting image from library: " + err, "", ParseUtils.ActionType.none, "", "");
                Toast.makeText(this, getString(R.string.error_library_image), Toast.LENGTH_LONG).show();
            }
        }
        else
            enableButtonClicks(true);
    }

    public void captureImage()
    {
        if (cameraXFragment != null)
        {
            // Card captures use the current card side, WelleLor captures use the camera's image
            // type, and every other capture is clinical.
            int imageType;
            if(task == TASK.DERMTECH_CARD_IMAGES)
                imageType = cardImageType.ordinal();
            else if(WelleLorApplication.isWelleLorApp())
                imageType = imageTypeCamera;
            else
                imageType = GalleryImage.Type.CLINICAL.ordinal();
            cameraXFragment.capture(this, imageType);
            // Buttons stay locked until processing ends, a retake happens, or the card flow
            // re-enables them for the back side.
            enableButtonClicks(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.camerax, menu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title is hidden while the camera is shown and revealed only on the
        // confirmation screen.
        View titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setVisibility(View.GONE);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(WelleLorApplication.isSubmissionApp()
                    && taskMode != TASK_MODE.CONFIRMATION);

        if (taskMode == TASK_MODE.CAMERA)
        {
            toolbar.setTitle(null);
            showCameraOptions(menu, true);
            // Front-lens selfies in the submission app cannot use flash, so the flash item is
            // disabled whatever the enabled state.
            if (lensMode == LENS_MODE.FRONT && WelleLorApplication.isSubmissionApp())
            {
                // Can't use FlashMode.ON when taking selfies so set flash button to disabled
                menu.findItem(R.id.action_flash).setEnabled(false);
            }
            else
            {
                menu.findItem(R.id.action_flash).setEnabled(enabled);
            }

            Drawable flashIcon;
            // The WelleLor app shows flash icons and the others show torch icons. Both reflect
            // torchMode.
            if (WelleLorApplication.isWelleLorApp())
                flashIcon = getDrawable(torchMode == TORCH_MODE.ON ? R.drawable.ic_camera_flash_on : R.drawable.ic_camera_flash_off);
            else
                flashIcon = getDrawable(torchMode == TORCH_MODE.ON ? R.drawable.ic_icon_torch_on : R.drawable.ic_icon_torch_off);
            menu.findItem(R.id.action_flash).setIcon(flashIcon);
        }
        else if (taskMode == TASK_MODE.CONFIRMATION)
        {
            titleView.setVisibility(View.VISIBLE);
            showCameraOptions(menu, false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows or hides the four camera actions together. When shown, they follow the shared enabled
     * state, and the WelleLor app narrows them by image type.
     */
    private void showCameraOptions(Menu menu, boolean show)
    {
        menu.findItem(R.id.action_library).setVisible(show);
        menu.findItem(R.id.action_flash).setVisible(show);
        menu.findItem(R.id.action_delay_snap).setVisible(show);
        menu.findItem(R.id.action_flip_camera).setVisible(show);

        if (show)
        {
            menu.findItem(R.id.action_library).setEnabled(enabled);
            menu.findItem(R.id.action_flash).setEnabled(enabled);
            menu.findItem(R.id.action_delay_snap).setEnabled(enabled);
            menu.findItem(R.id.action_flip_camera).setEnabled(enabled);

            if (WelleLorApplication.isWelleLorApp())
            {
                // In the WelleLor app, flash is offered only for clinical images and the delayed
                // snap only for microimages.
                menu.findItem(R.id.action_flash).setVisible(imageTypeCamera == GalleryImage.Type.CLINICAL.ordinal());
                // Delayed snap is offered for microimages, where the countdown lets the phone be
                // held steady before capture.
                menu.findItem(R.id.action_delay_snap).setVisible(imageTypeCamera == GalleryImage.Type.MICROIMAGE.ordinal());
                // Flipping the camera is disabled in the WelleLor app
                menu.findItem(R.id.action_flip_camera).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_library:
                pickFromLibrary();
                break;
            case R.id.action_flash:
                // Passes no view. toggleTorch ignores its argument.
                toggleTorch(null);
                break;
            case R.id.action_delay_snap:
                captureDelayedSnap();
                break;
            case R.id.action_flip_camera:
                // Flip camera lens
                if (cameraXFragment != null)
                {
                    // flipCamera returns the lens now in use, which decides whether the torch may
                    // stay on.
                    lensMode = cameraXFragment.flipCamera(this);

                    if (WelleLorApplication.isSubmissionApp())
                    {
                        // If front lens, then turn torch off. If back lens, then can turn torch back on
                        TORCH_MODE torchMode = (lensMode == LENS_MODE.FRONT) ? TORCH_MODE.OFF : this.torchMode;
                        cameraXFragment.setTorch(torchMode);
                    }
                    else
                    {
                        // If front lens, torch should be OFF, otherwise torch should be turned on if it was previously on
                        boolean turnTorchOn = (lensMode == LENS_MODE.REAR) && (torchMode == TORCH_MODE.ON);
                        // Outside the submission app the flash, not the torch, is driven. It goes
                        // on only on the rear lens when the user had it on.
                        cameraXFragment.setFlash(turnTorchOn);
                    }

                    invalidateOptionsMenu();
                }
                break;
            default:
                // Every other item, including home/up, behaves like back, which in confirmation
                // mode means retake.
                onBackPressed();
                break;
        }
        return true;
    }

    public void toggleTorch(View view)
    {
        // The opposite mode is computed first and stored only when the fragment reports success,
        // so torchMode never drifts from the hardware state.
        TORCH_MODE mode = (torchMode == TORCH_MODE.ON) ? TORCH_MODE.OFF : TORCH_MODE.ON;
        if (task == TASK.DERMTECH_CARD_IMAGES)
        {
            if (cameraXFragment.setFlash(mode == TORCH_MODE.ON))
            {
                torchMode = mode;
                int flashIcon = (torchMode == TORCH_MODE.ON) ? R.drawable.ic_camera_flash_on : R.drawable.ic_camera_flash_off;
                // Card layouts carry the flash control as an ImageButton rather than a menu item,
                // so its icon is set directly.
                ImageButton torchButton = findViewById(R.id.action_flash);
                torchButton.setImageDrawable(ContextCompat.getDrawable(CameraXActivity.this, flashIcon));
            }
        }
        else if (task == TASK.WELLELOR_IMAGE)
        {
            // WelleLor captures switch the flash, and DermTech captures below switch the torch.
            if (cameraXFragment.setFlash(mode == TORCH_MODE.ON))
            {
                torchMode = mode;
            }
            invalidateOptionsMenu();
        }
        else
        {
            if (cameraXFragment.setTorch(mode))
            {
                torchMode = mode;
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Checks if permissions are granted for storage and launches the library
     */
    private void pickFromLibrary()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // On Android M and later, missing storage permission is requested first.
            // onRequestPermissionsResult then opens the library on a grant.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
            }
            else
                startLibraryIntent();
        }
        else
            startLibraryIntent();
    }

    /**
     * Creates an intent for the user to choose an image from the library, then passes that on to activity result
     */
    private void startLibraryIntent()
    {
        // Opens the library to get an image
        enableButtonClicks(false);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try
        {
            startActivityForResult(intent, LIBRARY_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(getApplicationContext(), R.string.error_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Delays capturing an image by a specified length of time.
     */
    private void captureDelayedSnap()
    {
        final TextView timer = findViewById(R.id.timer);
        findViewById(R.id.button_capture).setVisibility(View.GONE);
        enableButtonClicks(false);

        // Counts down six seconds with 100-millisecond ticks and captures when finished.
        CountDownTimer countDownTimer = new CountDownTimer(6000, 100)
        {
            public void onTick(long millisUntilFinished)
            {
                if (Math.ceil(millisUntilFinished) / 1000 != 0)
                {
                    // Integer division of the milliseconds left. 5900 gives 5, and the first tick
                    // near 6000 gives 6, which is capped to 5.
                    int secondsLeft = (int) Math.ceil(millisUntilFinished) / 1000;
                    if (secondsLeft > 5)
                        secondsLeft = 5; // it should never display 6
                    timer.setText(String.valueOf(secondsLeft));
                }
            }

            public void onFinish()
            {
                // Clears the countdown text before capturing, so it does not linger over the
                // confirmation screen.
                timer.setText("");
                captureImage();
            }
        };
        countDownTimer.start();
    }

    /**
     * Stores the state for later menu and fragment setups, then applies it to every control that
     * exists in the current layout.
     */
    private void enableButtonClicks(boolean enable)
    {
        enabled = enable;
        View[] views = new View[]{findViewById(R.id.button_capture), findViewById(R.id.action_flash),
                findViewById(R.id.button_capture_draggable), findViewById(R.id.message_info_button),
                findViewById(R.id.action_library), findViewById(R.id.action_delay_snap), findViewById(R.id.action_flip_camera),
                findViewById(R.id.message_capture)};
        // Null checks are needed because card and non-card layouts contain different subsets of
        // these views.
        for(View view : views)
            if(view != null)
                view.setEnabled(enable);
        // Menu items are not views here, so the menu is rebuilt to pick up the new enabled state.
        invalidateOptionsMenu();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void ImagesCaptured(final ArrayList<CapturedImage> capturedImages)
    {
        // Capture tracking is skipped for card photos.
        if (task != TASK.DERMTECH_CARD_IMAGES)
            MarketoUtil.captureImage();
        if (capturedImages.size() > 0)
            new ProcessImageTask(new ArrayList<>(capturedImages)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void analyzeImage(ImageProxy imageProxy, int rotation)
    {
        // Reset first, so an image with no classifier or a failed prediction counts as sharp.
        isImageBlurry = false;
        if(classifier == null) return;
        try
        {
            // The rotation argument is only logged. The classifier always receives 0.
            BlurClassifier.AnalysisResult result = classifier.predict(imageProxy, 0);
            if (result != null)
            {
                ParseUtils.log(this, String.format("Blur classifier result for image %s: %s %s %s", rotation, result.className, result.topNScores, result.analysisDuration));
                // Only the exact class name "blurry" marks the image blurry.
                isImageBlurry = result.className.equals("blurry");
            }
        }
        catch (Exception e)
        {
            ParseUtils.log(this, e, getClass(), "Error analyzing BlurClassifier: "+e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }

    @Override
    public void retakeImage()
    {
        enableButtonClicks(true);
        isImageBlurry = false;
        // In the WelleLor app a retake drops only the newest image, which keeps an already
        // confirmed microimage. Every other flow discards everything captured.
        if (WelleLorApplication.isWelleLorApp() && capturedImages.size() > 0)
            capturedImages.remove(capturedImages.size() - 1);
        else
            capturedImages.clear();

        startCameraFragment();
    }

    /**
     * Counts uploads started by ConfirmImagesTask. imagesSaved decrements it as each save
     * completes.
     */
    private int savingImages;

    @Override
    public void imagesConfirmed(Bitmap annotationMap)
    {
        // The pre-increment runs only for WELLELOR_IMAGE, because && short-circuits. The first
        // confirmation only restarts the camera for the clinical image and uploads nothing, and
        // its annotation map is dropped. The second confirmation uploads both images.
        if (task == TASK.WELLELOR_IMAGE && ++imageCount == 1)
        {
            // after MoleImage capture, show pop-up to tell tech to start capturing Mole Context images
            startCameraFragment();
            // The camera restarts before the dialog is shown, so the dialog appears over the
            // clinical camera view.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setMessage(getString(R.string.overview_image_instructions));
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
        }
        else
            new ConfirmImagesTask(this, annotationMap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Waits for image processing to finish, then starts one CameraTask upload per captured image.
     * Image types and the annotation bitmap are chosen by app and position.
     */
    class ConfirmImagesTask extends AsyncTask<Void, Void, Boolean>
    {
        private CameraXActivity context;
        private Bitmap annotationBitmap;

        ConfirmImagesTask(CameraXActivity activity, Bitmap annotationMap)
        {
            context = activity;
            annotationBitmap = annotationMap;
        }

        @Override
        protected void onPreExecute()
        {
            // Shows the progress bar. When the camera is still on screen, as with WelleLor
            // auto-confirm, the fragment's processing overlay is shown as well.
            HttpRequest.showProgress(findViewById(R.id.progressBar), true);
            if (dermTechConfirmationFragment == null && cameraXFragment != null)
                cameraXFragment.showProgressView(true, getString(R.string.processing));
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // Polls the shared flag until ProcessImageTask.onPostExecute sets it. This keeps
            // uploads from reading capturedImages before it is replaced.
            while (!context.isDoneProcessing()) {}
            return true;
        }

        @Override
        protected void onPostExecute(Boolean passed)
        {
            // The counter restarts at 0, so isLast is true only for the final element of this
            // list.
            savingImages = 0;
            for (CapturedImage image : capturedImages)
            {
                // With more than one image, CameraTask.delayForCheckup runs before each upload.
                if (capturedImages.size() > 1)
                    CameraTask.delayForCheckup();

                String imagePath = image.path;
                String pathThumbnail = image.pathThumbnail;
                String specs = image.specs;

                savingImages++;
                // For two images, the first sees 1 of 2 and is not last, and the second sees 2 of
                // 2 and is last.
                boolean isLast = savingImages == capturedImages.size();
                if (WelleLorApplication.isWelleLorApp())
                {
                    int imageType = imageTypeCamera;
                    // The WelleLor two-step flow always produces the microimage first and the
                    // clinical image last. The last image is therefore sent as CLINICAL and
                    // carries the annotation bitmap, and the earlier ones are sent as MICROIMAGE.
                    if (task == TASK.WELLELOR_IMAGE)
                        imageType = isLast ? GalleryImage.Type.CLINICAL.ordinal() : GalleryImage.Type.MICROIMAGE.ordinal();
                    // Only the final upload carries the annotation bitmap. The others send null.
                    Bitmap bitmap = isLast ? annotationBitmap : null;
                    HttpRequest.connectServer(CameraXActivity.this, new CameraTask(CameraXActivity.this, imageType,
                            imagePath, pathThumbnail, specs, mole.getSsid(), mole.getUuid(), bitmap, isLast), AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (image.imageType == CapturedImage.IMAGE_TYPE.TWO_X_IMAGE)
                {
                    HttpRequest.connectServer(context, new CameraTask(context, GalleryImage.Type.CLINICAL.ordinal(),
                            imagePath, pathThumbnail, specs, mole.getSsid(), mole.getUuid(), annotationBitmap, isLast),
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    HttpRequest.connectServer(context, new CameraTask(context, GalleryImage.Type.CLINICAL.ordinal(),
                                    imagePath, pathThumbnail, specs, mole.getSsid(), mole.getUuid(), null, isLast),
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Called once images have been saved; opens the submission screen.
     */
    void imagesSaved()
    {
        // Reverses one increment made in ConfirmImagesTask.
        savingImages--;
        if (dermTechConfirmationFragment != null)
            dermTechConfirmationFragment.showSpinner(false);

        // The last-modified value is forwarded unchanged from the launching intent.
        String lastModified = getIntent().getStringExtra(getString(R.string.last_modified));
        Intent intent = new Intent(this, DermTechSubmissionActivity.class);
        intent.putExtra(getString(R.string.selectedConditionKey), conditionKey);
        intent.putExtra(getString(R.string.selectedConditionValue), conditionValue);
        intent.putExtra(getString(R.string.mole_id), mole.getSsid());
        intent.putExtra(getString(R.string.mole_uuid), mole.getUuid());
        intent.putExtra(getString(R.string.last_modified), lastModified);
        // Tells the submission screen whether the images came from the two-image DermTech flow.
        intent.putExtra(getString(R.string.intent_from_camera), task == TASK.DERMTECH_2_IMAGES);

        // Uses SUBMISSION_REQUEST_CODE, so onActivityResult can restart the camera or the
        // submission based on the result code.
        startActivityForResult(intent, SUBMISSION_REQUEST_CODE);
    }

    /**
     * A background task for processing an ArrayList of CapturedImage objects.
     */
    class ProcessImageTask extends AsyncTask<Void, Void, Boolean>
    {
        private ArrayList<CapturedImage> images;

        ProcessImageTask(ArrayList<CapturedImage> imagesToProcess)
        {
            images = imagesToProcess;
        }

        @Override
        protected void onPreExecute()
        {
            // Lowering the flag makes any ConfirmImagesTask that is already running wait for this
            // task.
            doneProcessing = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            for (CapturedImage image : images)
            {
                processImage(image);
            }

            // for WelleLor images, keep the previously captured images ahead of the newly processed ones
            if (task == TASK.WELLELOR_IMAGE && capturedImages != null)
            {
                ArrayList<CapturedImage> newList = new ArrayList<>();
                newList.addAll(capturedImages);
                newList.addAll(images);
                images = newList;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            doneProcessing = true;
            // Copies the result, so later retakes change the activity list and not the task's own
            // list.
            capturedImages = new ArrayList<>(images);
            if (cameraXFragment != null)
                cameraXFragment.showProgressView(false);

            if (task == TASK.DERMTECH_CARD_IMAGES)
            {
                // Card captures produce one image each, so only the first entry is used.
                String image = images.get(0).path;
                imageCount++;
                // After the front, the card type moves to the matching back side and the front
                // path is stored. The buttons unlock for the second shot.
                if (imageCount == 1)
                {
                    cardImageType = (cardImageType == GalleryImage.Type.INSURANCE_CARD_FRONT)
                            ? GalleryImage.Type.INSURANCE_CARD_BACK : GalleryImage.Type.SECONDARY_CARD_BACK;
                    intent.putExtra(getString(R.string.card_front), image);
                    enableButtonClicks(true);
                    TextView instructions = findViewById(R.id.instructions);
                    instructions.setText(getString(R.string.position_back));


                    // Loads the front as a header-sized image and sets it as the preview
                    // background, replacing the placeholder.
                    int size = (int) getResources().getDimension(R.dimen.header_image_size);
                    byte[] front = ImageUtils.getImageBytes(CameraXActivity.this, image, size);
                    Bitmap bmp = BitmapFactory.decodeByteArray(front, 0, front.length);
                    frontPreview.setBackground(new BitmapDrawable(getResources(), bmp));
                    frontPreview.setImageResource(0);
                    frontPreviewLabel.setTextColor(getResources().getColor(R.color.white));
                    backPreviewLabel.setTextColor(Utils.getAppColor(CameraXActivity.this));
                    backPreview.setActivated(true);
                }
                else
                {
                    intent.putExtra(getString(R.string.card_back), image);
                    if (getIntent().getBooleanExtra(SEND_IMAGES, false))
                    {
                        // Only row 0 is filled, with the front path in column 0 and the back path
                        // in column 1.
                        String[][] images = new String[2][2];
                        images[0][0] = intent.getStringExtra(getString(R.string.card_front));
                        images[0][1] = intent.getStringExtra(getString(R.string.card_back));
                        Patient patient = PageChangeClickListener.Current.getPatient(CameraXActivity.this);
                        // When SEND_IMAGES is set, the patient record and both card paths are
                        // handed to SavePatientInfoTask instead of being returned.
                        HttpRequest.connectServer(CameraXActivity.this, new SavePatientInfoTask(CameraXActivity.this, patient, images, cameraXFragment));
                    }
                    else
                    {
                        // Otherwise both paths are returned to the caller in the collected intent.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
            else
            {
                // Every non-card flow goes on to confirmation, which may auto-confirm sharp
                // WelleLor images.
                showConfirmationView(capturedImages);
            }
        }
    }

    /**
     * Manipulate the image, applying image enhancements, cropping, and compressing.
     * A thumbnail is also created from the new image.
     * @param image The CapturedImage object to process.
     */
    private void processImage(CapturedImage image)
    {
        try
        {
            Bitmap bm = BitmapFactory.decodeFile(image.path);
            int w = bm.getWidth();
            int h = bm.getHeight();
            // Crops to a centered square on the shorter side, the same way as the library path in
            // onActivityResult.
            int len = (w < h) ? w : h;

            int maxLength = len;
            Bitmap croppedBitmap = Bitmap.createBitmap(bm, (w - len) / 2, (h - len) / 2, maxLength, maxLength);
            croppedBitmap = ImageUtils.useImageEnhancement(this, molePacs, croppedBitmap);

            // Specs are taken before the file is overwritten, and only when the image has none
            // yet.
            setSpecs(image, false, null);
            int compressVal = compressImage(croppedBitmap);
            // The processed JPEG replaces the original file at the same path.
            FileOutputStream fos = new FileOutputStream(image.path);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, compressVal, fos);
            fos.close();

            File thumbnailFile = ImageUtils.createImageFile(this, image.imageType.ordinal(), true);
            if (thumbnailFile != null)
            {
                image.pathThumbnail = thumbnailFile.getAbsolutePath().substring(1);
                FileOutputStream fos_thumbnail = new FileOutputStream(image.pathThumbnail);
                int width = getResources().getInteger(R.integer.sync_width_thumbnail);
                BitmapFactory.Options options_bmp = new BitmapFactory.Options();
                options_bmp.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(image.path, options_bmp);
                options_bmp.inJustDecodeBounds = false;
                // The same power-of-two sample-size rule as the library path, based on the larger
                // side divided by the thumbnail width.
                options_bmp.inSampleSize = (int) ((float) Math.max(options_bmp.outWidth, options_bmp.outHeight) * 1.0f / width);
                bm = BitmapFactory.decodeFile(image.path, options_bmp);
                // extractThumbnail center-crops and scales to a width-by-width square.
                ThumbnailUtils.extractThumbnail(bm, width, width).compress(Bitmap.CompressFormat.JPEG, 80, fos_thumbnail);
                fos_thumbnail.close();
            }
        }
        catch (OutOfMemoryError err)
        {
            // On running out of memory the failure is logged and a collection is requested. The
            // file may stay uncropped and without a thumbnail.
            ParseUtils.log(this, err, getClass(), "caught OutOfMemoryError at cropImage. Error is: " + err.getLocalizedMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER, "", "", "failure", ParseUtils.Level.warning);
            System.gc();
        }
        catch (Exception e)
        {
            ParseUtils.log(this, e, getClass(), "caught Exception at processImage. Error is: " + e.getLocalizedMessage(), -1, "", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE);
        }
    }

    /**
     * Set the header for the image, containing additional metadata, in JSONString format.
     * @param image The CapturedImage object to set the header for.
     * @param isLibraryImage True if the image was retrieved from the library, false if it was captured using the app
     * @param dateTaken String with the taken date, based on the library image
     */
    public void setSpecs(CapturedImage image, boolean isLibraryImage, String dateTaken)
    {
        // Existing specs are kept, so specs are set only once per image.
        if (image.specs == null)
            image.specs = createSpecs(this, image.path, image.zoom, isLibraryImage, dateTaken);
    }

    public static String createSpecs(Context context, String path, float zoom, boolean isLibraryImage, String dateTaken)
    {
        // Stays empty when the EXIF read or the JSON building fails.
        String specs = "";
        try
        {
            ExifInterface exif = new ExifInterface(path);
            JSONObject obj = new JSONObject();
            obj.accumulate(context.getString(R.string.specsApp), context.getString(R.string.app_name));
            obj.accumulate(context.getString(R.string.specsAppVersion), context.getString(R.string.app_version));
            obj.accumulate(context.getString(R.string.specsLibrary), String.valueOf(isLibraryImage));
            obj.accumulate(context.getString(R.string.date), dateTaken);
            obj.accumulate(ExifInterface.TAG_F_NUMBER, exif.getAttribute(ExifInterface.TAG_F_NUMBER));
            obj.accumulate(ExifInterface.TAG_DATETIME, exif.getAttribute(ExifInterface.TAG_DATETIME));
            obj.accumulate(ExifInterface.TAG_EXPOSURE_TIME, exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            obj.accumulate(ExifInterface.TAG_FLASH, exif.getAttribute(ExifInterface.TAG_FLASH));
            obj.accumulate(ExifInterface.TAG_FOCAL_LENGTH, exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            obj.accumulate(ExifInterface.TAG_IMAGE_LENGTH, exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
            obj.accumulate(ExifInterface.TAG_IMAGE_WIDTH, exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            obj.accumulate(ExifInterface.TAG_ISO, exif.getAttribute(ExifInterface.TAG_ISO));
            obj.accumulate(ExifInterface.TAG_MAKE, exif.getAttribute(ExifInterface.TAG_MAKE));
            obj.accumulate(ExifInterface.TAG_MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
            obj.accumulate(ExifInterface.TAG_ORIENTATION, exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            obj.accumulate(ExifInterface.TAG_WHITE_BALANCE, exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
            if (WelleLorApplication.isSubmissionApp())
                obj.accumulate(context.getString(R.string.zoom), zoom); // zoom is only recorded in the submission app
            specs = obj.toString();
        }
        catch (JSONException | IOException e)
        {
            String err = e.getMessage();
            ParseUtils.log(context, e, CameraXActivity.class, "JSONException while setting exif data at setSpecs in CameraXActivity: " + err, -1, "", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE, "", "");
        }

        return specs;
    }

    private int compressImage(Bitmap bm)
    {
        // Delegates the JPEG quality choice to ImageUtils, so both the capture path and the
        // library path use the same rule.
        return ImageUtils.compressImage(bm);
    }

    @Override
    public void onBackPressed()
    {
        // In confirmation, back discards the capture and reopens the camera instead of leaving the
        // screen.
        if (taskMode == TASK_MODE.CONFIRMATION)
            retakeImage();
        else
            super.onBackPressed();
    }

    /**
     * Tells whether the camera or the confirmation screen is active. The menu and the back
     * handling read it.
     */
    enum TASK_MODE
    {
        CAMERA,
        CONFIRMATION,
    }

    enum TORCH_MODE
    {
        ON,
        OFF,
    }

    enum LENS_MODE
    {
        REAR,
        FRONT,
    }

    /**
     * Chosen in onCreate from the intent. onActivityResult can switch it to DERMTECH_SINGLE_IMAGE.
     */
    enum TASK
    {
        DERMTECH_2_IMAGES,
        DERMTECH_SINGLE_IMAGE,
        DERMTECH_CARD_IMAGES,
        WELLELOR_IMAGE
    }

    /**
     * This is null outside the WelleLor app or when the model fails to load. In that case every
     * image is treated as sharp and the confirmation screen is always shown.
     */
    BlurClassifier classifier;

    /**
     * Rebuilt on each camera start in the WelleLor app. If loading throws, the error is logged and
     * the field keeps its previous value, which is null on the first start.
     */
    private void createBlurClassifier(Context context)
    {
        if(context == null) return;
        if(!WelleLorApplication.isWelleLorApp()) return;
        try
        {
            String moduleFileAbsoluteFilePath = new File(
                    Utils.assetFilePath(context, CameraXActivity.MODEL_PATH)).getAbsolutePath();
            classifier = new BlurClassifier(moduleFileAbsoluteFilePath, INPUT_IMAGE_SIZE, THRESHOLD);
        }
        catch (Exception e)
        {
            ParseUtils.log(context, e, getClass(), "Error creating BlurClassifier: "+e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }
}
