/*
 * Captures or imports one photo for a patient record, processes it off the UI thread, then hands
 * it to an upload task, a serial-imaging or smart-snap fragment, or back to the calling activity
 * as a result. setupPreview picks the preview backend: a Camera2Fragment, a CameraXFragment, or
 * the legacy Camera opened by createCamera, whose handle is guarded by cameraLock. Each source
 * (legacy JPEG callback, CameraX ImagesCaptured, photo library, quick snap) leaves a file named by
 * path and then starts CheckImageTask. That task runs cropImage in the background and afterwards
 * shows a confirmation step or calls assignImage directly. For body-part images,
 * setTbpCameraButtons drives a camera, confirmation and cropping state with its own buttons, and a
 * ghost overlay of a body outline or an earlier image helps line up the shot. Fields such as
 * photo, path, pathThumbnail, imageType and flashMode are read and rewritten by many of these
 * steps, so their order matters.
 */
package com.wellelor;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.ImageProxy;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.isseiaoki.simplecropview.CropImageView;
import com.richpath.pathparser.PathParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends BaseActivity
		implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, SerialImagingFragment.OnImageConfirmedListener,
		CameraXFragment.OnCameraInteractionListener, DermTechConfirmationFragment.ConfirmationInteractionListener {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult switches on it and on
     * PERMISSION_REQUEST_CAMERA to either start the library picker or open the camera.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 2;
	/**
	 * Intent extra keys that pickFromQuickSnap passes to QuickSnapActivity, together with the
	 * current image type.
	 */
	public static final String IMAGE_TYPE = "com.wellelor.cameraActivity.imageType";
	public static final String IS_CAMERA_ASSIGNMENT = "com.wellelor.cameraActivity.isFBIAssignment";
	/**
	 * Request code for QuickSnapActivity; the photo library picker uses request code 0, and
	 * onActivityResult tells the two apart by these values.
	 */
	private static final int QUICK_SNAP_REQ_CODE = 101;
	private static final int PERMISSION_REQUEST_CAMERA = 1;
	/**
	 * Read from the intent, default true; when false, assignImage uploads through a CameraTask
	 * built without a parent link, and the library popup that offers quick snap is not shown.
	 */
	private boolean hasParent;
	/**
	 * Record where the current photo came from. cropImage applies its rotation only when neither
	 * flag is set, getImageView reloads the bitmap from path for quick snap images, and
	 * setupPreview clears both.
	 */
	private boolean imageFromQuickSnap;
	private boolean imageFromLibrary;
	private int patient_id;
	private int body_site;
	private int facing;
	private int body_side;
	/**
	 * Latest image check task; kept so onBackPressed and cropImage can cancel it.
	 */
	private CheckImageTask checkImageTask;
	/**
	 * Either "on" or "off". setFlashMode toggles it, changeImageType forces "off" for dermoscopic
	 * shots, and onCreate and changeImageType restore it from preferences in serial modes.
	 */
	private String flashMode = "off";
	private boolean toggleEnabled;
	/**
	 * True while a capture, library pick or image check is in progress; onTouch, onKeyDown and the
	 * options menu ignore input while it is set.
	 */
	protected boolean buttonsDisabled;
	/**
	 * Legacy camera handle, non-null only between createCamera and stopCamera; code that reads or
	 * releases it holds cameraLock.
	 */
	private Camera camera;
	/**
	 * Degrees by which the captured image is rotated in cropImage and onActivityResult.
	 * createCamera recomputes it from the sensor and display rotation, and a library import
	 * overwrites it with the media store ORIENTATION value.
	 */
	private int orientation = 90;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Side length in pixels of the square crop or of the shorter image side, updated by cropImage,
	 * the library import and setPictureSize.
	 */
	private int pictureSize;
	private String dateFromLibrary;
	/**
	 * Locations of the working full-size image and its thumbnail, assigned by createImageFile or
	 * by ImagesCaptured; reset clears both.
	 */
	private String pathThumbnail;
	private String path;
	/**
	 * JPEG quality that ImageUtils.compressImage picks for the current photo and that each later
	 * compress call on it uses.
	 */
	private int quality;
	private ScaleGestureDetector scaleGestureDetector;
	private MolePacs molePacs;
	private ImageButton captureButton;
	private ImageButton draggableButton;
	private CropImageView cropImageView;
	/**
	 * When false, setupPreview no longer inflates the profile overlay; the camera permission
	 * result for profile images and every library result clear it.
	 */
	private boolean redrawProfileImageOverlay = true;
	/**
	 * Whether the body outline ghost is shown; tapping the ghost container flips it, and a retake
	 * reads it to show the overlay view again.
	 */
	private boolean showTBPGhost = true;
	/**
	 * Bitmap of the current image, shared by the import, crop, thumbnail and preview steps. A null
	 * value means no image is pending, which onResume uses to choose between restarting the
	 * preview and showing the photo.
	 */
	private Bitmap photo;
	/**
	 * JSON text describing the image, built by setSpecs or taken from a quick snap image, and
	 * passed on with each upload task.
	 */
	private String specs;
	private ProgressBar progressBar;
	private ImageButton confirmationButton;

	private TextView deviceMessage;
	private ViewGroup imageTypeView;
	private ToggleButton dermoscopicTypeButton;
	private ToggleButton overviewTypeButton;
	/**
	 * Holds an ordinal of GalleryImage.Type rather than the enum, and is compared against
	 * ordinal() throughout; the image type buttons can switch it between MICROIMAGE and CLINICAL
	 * at run time.
	 */
	private int imageType;
	/**
	 * Fragments placed in layout_serial_imaging. Many branches test serialImagingFragment before
	 * smartSnapFragment, so a non-null serialImagingFragment takes precedence.
	 */
	SerialImagingFragment serialImagingFragment;
	SmartSnapFragment smartSnapFragment;
	/**
	 * Preference flag read in onCreate. When set, body part images are described by selectedGroup
	 * and tbpTemplate; otherwise they are described by body_site, facing and body_side.
	 */
	private boolean is_total_body_2;
	private boolean isTBPSerialImaging;
	private boolean isSmartSnap;
    /**
     * Parsed from JSON extras; setTbpBodySiteImages and the total body 2 upload and crop tasks
     * need both.
     */
    private TbpTemplate tbpTemplate;
    TbpTemplateGroup selectedGroup;
	CameraXFragment cameraXFragment;
	private CameraPreview cameraPreview;
	/**
	 * Static, so every instance of this activity shares one lock; stopCamera, createCamera,
	 * captureImage and the ghost click listener hold it while touching camera.
	 */
	public static final Object cameraLock = new Object();
	/**
	 * Current step of the body part button flow. Only setTbpCameraButtons sets it, and
	 * onCreateOptionsMenu reads it to hide flash and library outside the CAMERA step.
	 */
	private TbpCameraState tbpCameraState;
	/**
	 * Number of images already stored for the selected group, counted in onCreate;
	 * setTbpBodySiteImages reads it.
	 */
	private int countTbpImages = 0;

	/**
	 * Steps of the body part capture flow: live camera, reviewing a taken photo, and adjusting a
	 * manual crop.
	 */
	enum TbpCameraState {
		CAMERA, CONFIRMATION, CROPPING
	}

	/**
	 * Receives the JPEG bytes from the legacy camera's takePicture. createImageFile points path at
	 * a new file before the bytes are written, the camera is released, and CheckImageTask then
	 * processes the file off the UI thread. A write failure goes to showError with restartCamera
	 * false, which closes the activity.
	 */
	private Camera.PictureCallback pictureCallbackJPG = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				File pictureFile = createImageFile();
				if (pictureFile != null) {
					FileOutputStream fos = new FileOutputStream(pictureFile);
					fos.write(data);
					fos.close();
					stopCamera();
					checkImageTask = new CheckImageTask(null);
					checkImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} catch (IOException e) {
				showError(e, false);
			}
		}
	};

	/**
	 * A null photo means nothing is awaiting confirmation, so the preview is rebuilt. Otherwise,
	 * for a legacy camera or library image, the preview frame is replaced by a static ImageView of
	 * the photo, and the ghost overlay and image list are hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (photo == null) {
			setupPreview();
		} else if (camera != null || imageFromLibrary) {
			FrameLayout fl = findViewById(R.id.camera_preview);
			fl.removeAllViews();
			ImageView iv = getImageView();
			fl.addView(iv);
			findViewById(R.id.selection).setVisibility(View.GONE);
			findViewById(R.id.scrollView).setVisibility(View.GONE);
		}
	}

	/**
	 * The camera is released on every pause, and the draggable shutter position is stored for the
	 * current user; onResume reopens the camera through setupPreview when no photo is pending.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopCamera();
		saveDraggableButtonLocation();
	}

	/**
	 * A running image check is cancelled first, so its onCancelled runs instead of onPostExecute.
	 * The smart snap fragment may consume the press: when its onBackPressed returns false, the
	 * activity stays open.
	 */
	@Override
	public void onBackPressed() {
		ParseUtils.log(CameraActivity.this, "back button pressed in CameraActivity");
		if (checkImageTask != null && !checkImageTask.isCancelled()) {
			checkImageTask.cancel(true);
		}
		if (smartSnapFragment != null) {
			invalidateOptionsMenu();
			if (!smartSnapFragment.onBackPressed()) {
				return;
			}
		}
        super.onBackPressed();
	}

	/*
	 * Stops the preview and releases the camera.
	 */
	private void stopCamera() {
		try {
			// The surface callback is removed first, so surface changes no longer reach the
			// preview once the camera below has been released.
			if (cameraPreview != null) {
				cameraPreview.getHolder().removeCallback(cameraPreview);
				cameraPreview.stop();
			}
			synchronized (cameraLock) {
				if (camera != null) {
					// Preview callbacks are cleared before release, and the field is nulled so
					// createCamera opens a new camera and other code sees none. Because of the
					// null check, repeated calls do nothing further.
					camera.setPreviewCallback(null);
					camera.setOneShotPreviewCallback(null);
					camera.release();
					camera = null;
				}
			}
		} catch (Exception e) {
			// Failures while stopping are only logged, so lifecycle callbacks that call this keep
			// running.
			ParseUtils.log(this, e, getClass(), "Exception at stopCamera in CameraActivity: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
		}
	}

	/**
	 * Recycling frees the bitmap's pixel memory at once; photo is then nulled so nothing draws the
	 * recycled bitmap.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopCamera();
		if (photo != null) {
			photo.recycle();
		}
		photo = null;
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopCamera();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Full brightness, low-profile system bars and full screen are set before any view setup.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 1;
        getWindow().setAttributes(params);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle("");

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// Screen size is cached for the preview height, the profile crop area and the ghost
		// overlay width.
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		scaleGestureDetector = new ScaleGestureDetector(this, this);
		molePacs = new MolePacs();
		progressBar = findViewById(R.id.progressBar);
		captureButton = findViewById(R.id.button_capture);
		draggableButton = findViewById(R.id.button_capture_draggable);
		cropImageView = findViewById(R.id.crop_image_view);
		confirmationButton = findViewById(R.id.button_confirm);
		deviceMessage = findViewById(R.id.device_message);
		imageTypeView = findViewById(R.id.camera_image_type_view);
		dermoscopicTypeButton = findViewById(R.id.button_type_dermoscopic);
		overviewTypeButton = findViewById(R.id.button_type_overview);

		ImageUtils.allowCameraDrag(this, findViewById(R.id.camera_preview), draggableButton);

		// The intent selects the mode. A body part image with a parent and no serial imaging uses
		// the single site flow with the TBP buttons. The same with serial imaging hands control to
		// a SerialImagingFragment built from the template. Smart snap adds a SmartSnapFragment and
		// enables the type toggle.
		isTBPSerialImaging = false;
		Intent intent = getIntent();
		// imageType defaults to MICROIMAGE and hasParent to true when the extras are absent.
		imageType = intent.getIntExtra(getString(R.string.image_type), GalleryImage.Type.MICROIMAGE.ordinal());
		hasParent = intent.getBooleanExtra(getString(R.string.has_parent), true);
		isTBPSerialImaging = intent.getBooleanExtra(getString(R.string.is_tbp_serial_imaging), false);
		isSmartSnap = intent.getBooleanExtra(getString(R.string.smart_snap), false);
		cropImageView.setVisibility(View.GONE);

		SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
		is_total_body_2 = sharedPreferences.getBoolean(getString(R.string.total_body_2), false);
		if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal() && hasParent && !isTBPSerialImaging) {
			patient_id = PageChangeClickListener.Current.getPatient(this).getSsid();
			// Total body 2 sites arrive as JSON extras. When the group is present, its label gives
			// the title and its body parts are expanded into a template list to count the images
			// already stored. setTbpBodySiteImages dereferences both selectedGroup and
			// tbpTemplate, so both extras must be present in this mode.
			if (is_total_body_2) {
				Gson gson = new Gson();
				String body_site_string = "";
				selectedGroup = gson.fromJson(getIntent().getStringExtra("TbpTemplateGroupExtra"), TbpTemplateGroup.class);
				tbpTemplate = gson.fromJson(getIntent().getStringExtra("TbpTemplateExtra"), TbpTemplate.class);
				if (selectedGroup != null) {
					body_site_string = FullBodyImagingActivity.getBody_site_TBP(this, selectedGroup.getLabel());
					ArrayList templateList = TbpActivity.groupToAllFacingSideSite(selectedGroup.getBody_parts());
					BodyPartDatabaseHandler db = BodyPartDatabaseHandler.getInstance(this);
					countTbpImages = (int) db.getCountTBP(patient_id, templateList);
				}
				findViewById(R.id.tbpImageHolder).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.text_tbp_group_name)).setText(body_site_string);
				setTbpBodySiteImages();
			} else {
				// Without total body 2, the site is three integers, each -1 when its extra is
				// missing.
				body_site = getIntent().getIntExtra(getString(R.string.body_site), -1);
				facing = getIntent().getIntExtra(getString(R.string.facing), -1);
				body_side = getIntent().getIntExtra(getString(R.string.body_side), -1);
				setFbiBodySiteImages();
			}
			findViewById(R.id.tbp_camera_button_view).setVisibility(View.VISIBLE);
			setTbpCameraButtons(TbpCameraState.CAMERA, null);
		} else if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal() && hasParent && isTBPSerialImaging) {
			String tbpTemplateString = getIntent().getStringExtra("TbpTemplateExtra");
			Gson gson = new Gson();
			tbpTemplate = gson.fromJson(tbpTemplateString, TbpTemplate.class);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			serialImagingFragment = SerialImagingFragment.newInstance(tbpTemplate, is_total_body_2);
			fragmentTransaction.replace(R.id.layout_serial_imaging, serialImagingFragment);
			fragmentTransaction.commit();
			overviewTypeButton.setVisibility(View.GONE);
			dermoscopicTypeButton.setVisibility(View.GONE);
			deviceMessage.setVisibility(View.GONE);
			imageTypeView.setVisibility(View.GONE);
			findViewById(R.id.tbp_camera_button_view).setVisibility(View.VISIBLE);
			setTbpCameraButtons(TbpCameraState.CAMERA, null);
		} else if (isSmartSnap) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			smartSnapFragment = new SmartSnapFragment();
			fragmentTransaction.replace(R.id.layout_serial_imaging, smartSnapFragment);
			fragmentTransaction.commit();
			toggleEnabled = true;
			imageTypeView.setVisibility(View.VISIBLE);
			deviceMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			ImageView dermoscopicView = findViewById(R.id.image_type_dermoscopic);
			Drawable drawable = dermoscopicView.getDrawable();
			// mutate gives this view its own drawable state, so the black colour filter does not
			// change other users of the same drawable resource.
			drawable = drawable.mutate();
			drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
		}
		// Any of the three lesion extras puts a plain SerialImagingFragment into
		// layout_serial_imaging; this also runs after the smart snap branch and replaces its
		// fragment in that container. Transaction errors are logged and setup continues.
		Bundle extras = intent.getExtras();
        if (extras != null && (extras.containsKey(getString(R.string.mole_ssids)) || extras.containsKey(getString(R.string.lesions))
                || extras.containsKey(getString(R.string.serialized_lesions)))) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                serialImagingFragment = SerialImagingFragment.newInstance();
                fragmentTransaction.replace(R.id.layout_serial_imaging, serialImagingFragment);
                fragmentTransaction.commit();
                imageTypeView.setVisibility(View.VISIBLE);
                deviceMessage.setVisibility(View.GONE);
                ImageView dermoscopicView = findViewById(R.id.image_type_dermoscopic);
				Drawable drawable = dermoscopicView.getDrawable();
				drawable = drawable.mutate();
				drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            } catch (Exception e) {
                ParseUtils.log(this, e, getClass(), "Exception while fragmentTransaction at onCreate in CameraActivity: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            }
        }
        // Flash mode is remembered separately for serial TBP and serial spot imaging; other modes
        // start with "off".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (isTBPSerialImaging) {
        	flashMode = prefs.getString(getString(R.string.key_flash_mode_serial_tbp), "off");
		} else if (serialImagingFragment != null) {
			flashMode = prefs.getString(getString(R.string.key_flash_mode_serial_spot), "off");
		}
		// Rebuilds the menu now that imageType, flashMode and the fragments are known.
		invalidateOptionsMenu();
	}

	/**
	 * Runs again after each invalidateOptionsMenu, so it recomputes every item from current state.
	 * Items are enabled only while buttonsDisabled is false and the progress bar is hidden. The
	 * device message text is also set here according to the image type.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.camera, menu);
		boolean enabled = !buttonsDisabled && (progressBar == null || progressBar.getVisibility() == View.GONE);
		MenuItem flashAction = menu.findItem(R.id.action_flash);
		if (flashMode.equals("on")) {
			flashAction.setIcon(R.drawable.ic_camera_flash_on);
		} else {
			flashAction.setIcon(R.drawable.ic_camera_flash_off);
		}
		menu.findItem(R.id.action_library).setEnabled(enabled);
		menu.findItem(R.id.action_delay_snap).setEnabled(enabled);
		flashAction.setEnabled(enabled);
		menu.findItem(R.id.action_library).setVisible(true);
        if (imageType == GalleryImage.Type.MICROIMAGE.ordinal()) {
			menu.findItem(R.id.action_delay_snap).setVisible(true);
			flashAction.setVisible(false);
			deviceMessage.setText(getString(R.string.camera_dermoscopic_guide));
		} else if (imageType == GalleryImage.Type.CLINICAL.ordinal()) {
			menu.findItem(R.id.action_delay_snap).setVisible(false);
			flashAction.setVisible(true);
			deviceMessage.setText(getString(R.string.camera_detach_device));
		} else if (imageType == GalleryImage.Type.PROFILE_DOCTOR.ordinal() || imageType == GalleryImage.Type.PROFILE_PATIENT.ordinal()) {
			menu.findItem(R.id.action_delay_snap).setVisible(false);
			flashAction.setVisible(false);
			menu.findItem(R.id.action_library).setVisible(true);
		}
		// A visible confirm button marks a taken photo awaiting confirmation, which shows retake
		// in place of the capture actions.
		boolean isConfirmationMode = confirmationButton.getVisibility() == View.VISIBLE;
		// Body part images are handled before the confirmation case, so the retake and crop menu
		// items never show for them; that flow uses the TBP buttons instead. Flash and library
		// show only in the CAMERA state.
		if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
			if (tbpCameraState != TbpCameraState.CAMERA) {
				flashAction.setVisible(false);
				menu.findItem(R.id.action_library).setVisible(false);
			} else {
				flashAction.setVisible(true);
				menu.findItem(R.id.action_library).setVisible(true);
			}
			menu.findItem(R.id.action_delay_snap).setVisible(false);
			menu.findItem(R.id.action_crop).setVisible(false);
			menu.findItem(R.id.action_retake).setVisible(false);
		} else if (isConfirmationMode) {
			menu.findItem(R.id.action_delay_snap).setVisible(false);
			menu.findItem(R.id.action_library).setVisible(false);
			menu.findItem(R.id.action_flash).setVisible(false);
			menu.findItem(R.id.action_retake).setVisible(true);
			if (isTBPSerialImaging || imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
				menu.findItem(R.id.action_crop).setVisible(true);
			} else {
				menu.findItem(R.id.action_crop).setVisible(false);
			}
		} else {
			menu.findItem(R.id.action_retake).setVisible(false);
			menu.findItem(R.id.action_crop).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int actionId = item.getItemId();
		if (actionId == R.id.action_delay_snap) {
			setTimer();
		} else if (actionId == R.id.action_library) {
			// Users whose role is not PATIENT, picking for a non-profile image with a parent, get
			// a popup that offers quick snap as well as the library; everyone else goes straight
			// to the library.
			if (LoginActivity.getRole() != User.Role.PATIENT && imageType != GalleryImage.Type.PROFILE_DOCTOR.ordinal() && imageType != GalleryImage.Type.PROFILE_PATIENT.ordinal() && hasParent) {
				pickFromLibraryOrQuickSnap(findViewById(R.id.action_library));
			} else {
				pickFromLibrary();
			}
		} else if (actionId == R.id.action_flash) {
			setFlashMode();
		} else if (actionId == R.id.action_retake) {
			reset(false);
		} else if (actionId == R.id.action_crop) {
			// The crop action toggles manual crop: it closes the crop view when it is visible and
			// opens it otherwise.
			if (cropImageView.getVisibility() == View.VISIBLE) {
				cropImageManual(path, false);
			} else {
				cropImageManual(path, true);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the screen to capture mode: hides the confirm button, syncs the type toggle with
	 * imageType, picks a preview backend, then re-enables input and clears the library and quick
	 * snap flags. reset and showError call it after stopCamera.
	 */
	private void setupPreview() {
		confirmationButton.setVisibility(View.GONE);
		if (imageType == GalleryImage.Type.MICROIMAGE.ordinal()) {
			changeImageType(dermoscopicTypeButton);
		} else if (imageType == GalleryImage.Type.CLINICAL.ordinal()) {
			changeImageType(overviewTypeButton);
		}
		// Backend order: without camera permission, the request is made and the result handler
		// opens the legacy camera. Otherwise Camera2Fragment is used on API 21 or later when the
		// hardware level check passes, then CameraXFragment for serial imaging of a non-body-part
		// type, and the legacy Camera in every other case.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Camera2Fragment.supportedHardwareLevel(this)) {
            android.app.FragmentManager fragmentManager = getFragmentManager();
            android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Camera2Fragment replaces drawer_layout through the framework fragment manager, not
            // the support manager used for CameraXFragment.
            fragmentTransaction.replace(R.id.drawer_layout, Camera2Fragment.newInstance()).commit();
        } else if (serialImagingFragment != null && imageType != GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
            ParseUtils.log(this, "CameraXFragment newInstance");
			cameraXFragment = CameraXFragment.newInstance(CameraXFragment.Task.DERMTECH_TASK_SINGLE, CameraXActivity.TORCH_MODE.OFF);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// commitAllowingStateLoss lets the transaction run even after the activity state has
			// been saved, at the cost of it not being restored with that state.
			fragmentTransaction.replace(R.id.camera_preview, cameraXFragment).commitAllowingStateLoss();
		} else {
            createCamera((FrameLayout) findViewById(R.id.camera_preview));
        }
		// Profile images get an overlay inflated into the preview frame, with its crop area set to
		// the screen width in height; the draggable button and device message are hidden.
		if ((imageType == GalleryImage.Type.PROFILE_DOCTOR.ordinal() || imageType == GalleryImage.Type.PROFILE_PATIENT.ordinal()) && redrawProfileImageOverlay) {
			ViewGroup container = findViewById(R.id.camera_preview);
			View view = getLayoutInflater().inflate(R.layout.activity_camera_profile, container);
			View crop = view.findViewById(R.id.camera_crop);
			crop.getLayoutParams().height = screenWidth;
			draggableButton.setVisibility(View.GONE);
			deviceMessage.setVisibility(View.GONE);
		}
		HttpRequest.showProgress(progressBar, false);
		// Serial fragments get their menu buttons back, and the image type selector reappears
		// except in serial TBP mode.
		if (serialImagingFragment != null) {
			serialImagingFragment.enableOptionsMenuButtons(true, false);
		}
		if (serialImagingFragment != null && !isTBPSerialImaging) {
			imageTypeView.setVisibility(View.VISIBLE);
		}
		disableButtonClicks(false);
		imageFromLibrary = false;
		imageFromQuickSnap = false;
	}

	/**
	 * A denied camera permission closes the activity. After a camera result for a profile image,
	 * the overlay flag is cleared so later setupPreview calls skip inflating it. A storage grant
	 * resumes the library pick that pickFromLibrary stopped to request it; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CAMERA:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					createCamera((FrameLayout) findViewById(R.id.camera_preview));
				} else {
					finish();
				}
				if (imageType == GalleryImage.Type.PROFILE_PATIENT.ordinal() || imageType == GalleryImage.Type.PROFILE_DOCTOR.ordinal()) {
					redrawProfileImageOverlay = false;
				}
				break;
            case PERMISSION_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLibraryIntent();
                }
                break;
        }
	}

	public void setPictureSize(int pictureSize) {
		this.pictureSize = pictureSize;
	}

	/**
	 * Opens the legacy camera once and attaches a CameraPreview to the given frame. Doctor profile
	 * photos use the front camera, as do patient profile photos taken by a patient on a device
	 * with more than one camera; all others use the back camera. The loop opens the first camera
	 * with that facing; if none matches, camera stays null and no preview is added.
	 */
	private void createCamera(FrameLayout previewFrame) {
		int cameraId = 0;
		if (camera == null) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int cameraFacing;
			if (imageType == GalleryImage.Type.PROFILE_DOCTOR.ordinal() ||
					(imageType == GalleryImage.Type.PROFILE_PATIENT.ordinal() && LoginActivity.getRole() == User.Role.PATIENT && Camera.getNumberOfCameras() > 1)) {
				cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			} else {
				cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == cameraFacing) {
					cameraId = i;
					camera = Camera.open(cameraId);
					break;
				}
			}
			// The output rotation combines the sensor mounting angle with the display rotation.
			// Back camera with sensor 90 and display 0: (90 - 0 + 360) % 360 = 90. Front camera
			// with sensor 270 and display 0: 270, then (360 - 270) % 360 = 90, the second step
			// compensating for the front camera's mirroring.
			int degrees = 0;
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				orientation = (cameraInfo.orientation + degrees) % 360;
				orientation = (360 - orientation) % 360;
			} else {
				orientation = (cameraInfo.orientation - degrees + 360) % 360;
			}
		}
		// This block also runs when a camera already exists, so a second call rebuilds the preview
		// view on the open camera. The frame's touch listener is installed only once a camera is
		// open.
		synchronized (cameraLock) {
			if (camera != null) {
				cameraPreview = new CameraPreview(this, camera, screenHeight, orientation);
				previewFrame.removeAllViews();
				previewFrame.addView(cameraPreview);
				previewFrame.setOnTouchListener(this);
			}
		}
	}

	/**
	 * Returns true for every event so the frame keeps receiving the whole gesture, which the scale
	 * detector needs to track pinches. Lifting any finger requests autofocus at that point in
	 * frame coordinates; cameraPreview is set here because createCamera installs this listener
	 * only after creating it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!buttonsDisabled) {
			if (scaleGestureDetector != null) {
				scaleGestureDetector.onTouchEvent(event);
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				cameraPreview.setAutoFocus(x, y);
			}
		}
		return true;
	}

	/**
	 * Passes the current finger span and the scale factor to the preview for zoom. Returning true
	 * marks the event handled, so the detector measures the next factor from this span.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		cameraPreview.setZoom(detector.getCurrentSpan(), detector.getScaleFactor());
		return true;
	}

	/**
	 * Returning true accepts the pinch; returning false would make the detector ignore the rest of
	 * it.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	/**
	 * Both wrappers pass this activity, so the static method also stores the new file's location
	 * in path or pathThumbnail.
	 */
	public File createImageFile() {
		return createImageFile(this, imageType, false);
	}

	public File createImageFileThumbnail() {
		return createImageFile(this, imageType, true);
	}

	/**
	 * Builds a prefix from the current date, an optional thumbnail tag and a label for the image
	 * type; types not listed get no label. File.createTempFile then adds a unique part in the
	 * app's private files directory, so each call gets a new file. Annotation and signature images
	 * get .png and the rest .jpg. On IOException it logs, shows a storage error toast and returns
	 * null, which callers check.
	 */
	public static File createImageFile(Activity activity, int imageType, boolean thumbnail) {
		File image = null;
		try {
			String imageFileName = DateUtil.getDate(0) + "_";
			String suffix = ".jpg";
			if (thumbnail) {
				imageFileName += activity.getString(R.string.thumbnail) + "_";
			}
			if (imageType == GalleryImage.Type.PROFILE_DOCTOR.ordinal() || imageType == GalleryImage.Type.PROFILE_PATIENT.ordinal()) {
				imageFileName += activity.getString(R.string.profile_picture);
			} else if (imageType == GalleryImage.Type.ANNOTATION.ordinal()) {
				imageFileName += activity.getString(R.string.annotation_image);
				suffix = ".png";
			} else if (imageType == GalleryImage.Type.SIGNATURE.ordinal()) {
				imageFileName += activity.getString(R.string.consent_signature);
				suffix = ".png";
			} else if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
				imageFileName += activity.getString(R.string.body_part_image);
			} else if (imageType == GalleryImage.Type.PATHOLOGY.ordinal()) {
				imageFileName += activity.getString(R.string.diagnosis_attachment);
			}
			image = File.createTempFile(imageFileName, suffix, activity.getFilesDir());
			if (activity instanceof CameraActivity && !thumbnail) {
				((CameraActivity) activity).path = image.getAbsolutePath().substring(1);
			} else if (activity instanceof CameraActivity) {
				((CameraActivity) activity).pathThumbnail = image.getAbsolutePath().substring(1);
			}
		} catch (IOException e) {
			ParseUtils.log(activity, e, activity.getClass(), "IOException at createImageFile in CameraActivity: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
			Toast.makeText(activity, R.string.error_storage, Toast.LENGTH_SHORT).show();
		}
		return image;
	}

	/**
	 * Disables input before either capture path, so volume keys and repeat taps are ignored until
	 * the image check finishes or the screen is reset. With a CameraXFragment, the flash setting
	 * is passed along and results come back through ImagesCaptured. With the legacy camera, the
	 * flash mode goes to the preview and the JPEG arrives in pictureCallbackJPG. The timer calls
	 * this with a null view.
	 */
	public void captureImage(View v) {
		disableButtonClicks(true);
		if (cameraXFragment != null) {
			cameraXFragment.setFlash(flashMode.equals("on"));
			cameraXFragment.capture(this, imageType);
		}
		if (serialImagingFragment != null) {
			serialImagingFragment.enableOptionsMenuButtons(false, true);
		}
		synchronized (cameraLock) {
			if (camera != null) {
				cameraPreview.setFlashMode(flashMode);
				camera.takePicture(null, null, pictureCallbackJPG);
			}
		}
	}


	/**
	 * Hides the capture button and disables input, then counts down six seconds in 100 ms ticks
	 * and captures when it ends. The number shown is the whole seconds left, truncated and capped
	 * at 5: it shows 5 at 5900 ms, 3 at 3500 ms and 0 in the last second.
	 */
	public void setTimer() {
		final TextView timer = findViewById(R.id.timer);
		captureButton.setVisibility(View.INVISIBLE);
		disableButtonClicks(true);
        new CountDownTimer(6000, 100) {
            public void onTick(long millisUntilFinished) {
                if (Math.ceil(millisUntilFinished) / 1000 != 0) {
                    int seconds = (int) Math.ceil(millisUntilFinished) / 1000;
                    if (seconds > 5) {
                        seconds = 5;
                    }
                    timer.setText(String.valueOf(seconds));
                }
            }

            public void onFinish() {
                timer.setText("");
                captureImage(null);
            }
        }.start();
	}

	/**
	 * Any value other than "off", including null, becomes "off", so the mode alternates between
	 * the two. The new value is saved only for serial TBP or serial spot imaging, and the menu is
	 * rebuilt to swap the flash icon.
	 */
	public void setFlashMode() {
		if (flashMode != null && flashMode.equals("off")) {
			flashMode = "on";
		} else {
			flashMode = "off";
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (isTBPSerialImaging) {
			prefs.edit().putString(getString(R.string.key_flash_mode_serial_tbp), flashMode).apply();
		} else if (serialImagingFragment != null) {
			prefs.edit().putString(getString(R.string.key_flash_mode_serial_spot), flashMode).apply();
		}
		invalidateOptionsMenu();
	}

	/**
	 * Offers a choice between the device photo library and QuickSnapActivity; both choices lead to
	 * onActivityResult.
	 */
	public void pickFromLibraryOrQuickSnap(View view) {
		PopupMenu popup = new PopupMenu(this, view);
		popup.inflate(R.menu.fullbody_quicksnap_or_gallery);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == R.id.action_photo_library) {
					pickFromLibrary();
				} else if (itemId == R.id.action_quick_snap) {
					pickFromQuickSnap();
				}
				return false;
			}
		});
		popup.show();
	}

	/**
	 * Asks QuickSnapActivity for an image of the current type; its result carries the chosen
	 * image's ssid.
	 */
	public void pickFromQuickSnap() {
		Intent intent = new Intent(this, QuickSnapActivity.class);
		intent.putExtra(IS_CAMERA_ASSIGNMENT, true);
		intent.putExtra(CameraActivity.IMAGE_TYPE, imageType);
		startActivityForResult(intent, QUICK_SNAP_REQ_CODE);
	}

	/**
	 * From Android M on, the storage permission is requested first, and the pick resumes in
	 * onRequestPermissionsResult when it is granted.
	 */
	public void pickFromLibrary() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
				return;
			}
		}
		startLibraryIntent();
	}

	/**
	 * Input stays disabled until onActivityResult handles the pick. When no activity can handle
	 * ACTION_PICK, showError restarts the preview.
	 */
	private void startLibraryIntent() {
		disableButtonClicks(true);
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(photoPickerIntent, 0);
		} catch (ActivityNotFoundException e) {
			showError(e, true);
		}
	}

	/**
	 * Volume keys act as a shutter by clicking the capture button, and the key event is consumed.
	 * While input is disabled, they fall through to normal volume handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!buttonsDisabled) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				captureButton.performClick();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * Disable actions while taking a photo or after taking a photo while it isn't yet confirmed.
	 */
	public void disableButtonClicks(boolean disable) {
		buttonsDisabled = disable;
		captureButton.setEnabled(!disable);
		draggableButton.setEnabled(!disable);
		deviceMessage.setEnabled(!disable);
		// The progress bar state also feeds the menu's enabled check, which invalidateOptionsMenu
		// then reapplies.
		HttpRequest.showProgress(progressBar, disable);
		invalidateOptionsMenu();
	}

	public void enableConfirmationButton(boolean enable) {
		confirmationButton.setEnabled(enable);
	}

	/**
	 * createImageFile runs first for every result, so path names a fresh file that the imports
	 * below write into.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		createImageFile();
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				try {
					Uri selectedImage = imageReturnedIntent.getData();
					final InputStream imageStream = getContentResolver().openInputStream(selectedImage);
					// DATE_TAKEN supplies the date recorded in the specs and ORIENTATION the
					// rotation applied below; when the cursor is empty, the earlier orientation is
					// kept.
					Cursor cur = MediaStore.Images.Media.query(getContentResolver(), selectedImage, new String[]{MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION});
					if (cur.moveToFirst()) {
						long offset = cur.getLong(0);
						dateFromLibrary = DateUtil.getDate(offset);
						orientation = cur.getInt(1);
					}
					cur.close();
					try {
						// The stream is copied into memory so the bytes can be decoded twice, once
						// for bounds only and once for pixels.
						ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
						int bufferSize = 1024;
						byte[] buffer = new byte[bufferSize];
						int len;
						while ((len = imageStream.read(buffer)) != -1) {
							byteBuffer.write(buffer, 0, len);
						}
						imageStream.close();
						byte[] imageArray = byteBuffer.toByteArray();
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						options.inPurgeable = true;
						options.inTempStorage = new byte[32 * 1024];
						options.inMutable = true;
						// With inJustDecodeBounds set, the decode returns null and fills only
						// outWidth and outHeight, which then size the real decode.
						options.inJustDecodeBounds = true;
						photo = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length, options);
						// Microimage and body part imports are limited to the max_width_image
						// dimension, other types to half of it. getSampleSize receives the shorter
						// side and that limit, and the decoder shrinks the image by the factor it
						// returns.
						float maxDimension = getResources().getDimension(R.dimen.max_width_image);
						if (imageType != GalleryImage.Type.MICROIMAGE.ordinal() && imageType != GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
							maxDimension /= 2;
						}
						int width_tmp = options.outWidth;
						int height_tmp = options.outHeight;
						options.inSampleSize = getSampleSize(Math.min(width_tmp, height_tmp), (int) maxDimension);
						options.inJustDecodeBounds = false;
						photo = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length, options);
						// pictureSize becomes the decoded shorter side, and compressImage picks
						// the JPEG quality before the rotation.
						pictureSize = Math.min(options.outHeight, options.outWidth);
						imageFromLibrary = true;
						compressImage();
						// Rotation by the media store orientation happens here, which is why
						// cropImage skips its own rotation for library images.
						Matrix matrix = new Matrix();
						matrix.postRotate(orientation);
						photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
						FileOutputStream outputStream = new FileOutputStream(path);
						photo.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
						outputStream.close();
					} catch (OutOfMemoryError e) {
						ParseUtils.log(this, e, getClass(), "caught OutOfMemoryError. Error is: " + e.getLocalizedMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER, "", "", "failure", ParseUtils.Level.warning);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CameraActivity.this, getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
								finish();
							}
						});
						System.gc();
						return;
					}
					// As with a camera capture, the camera is released before the check task
					// starts.
					stopCamera();
					checkImageTask = new CheckImageTask(null);
					checkImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					showError(e, true);
				}
			}
			// Cleared after any library result, so the profile overlay is not inflated again when
			// the preview restarts.
			redrawProfileImageOverlay = false;
		} else if (requestCode == QUICK_SNAP_REQ_CODE) {
			if (resultCode == RESULT_OK) {
				try {
					// QuickSnap returns the ssid of an image already in the local gallery
					// database; its full-size bytes, specs and date are reused.
					int image_ssid = imageReturnedIntent.getIntExtra("com.wellelor.QuickSnap.image_ssid", -1);
					GalleryDatabaseHandler db = GalleryDatabaseHandler.getInstance(this);
					GalleryImage image = db.getImage(image_ssid);
					db.close();
					byte[] imageArray = image.getFullsize();
					specs = image.getSpecs();
					dateFromLibrary = image.getDate();
					// Specs saved as the text "null" are rebuilt from the file. Otherwise the
					// image date is added with accumulate, which turns an existing date key into
					// an array holding both values. A JSONException there is ignored and the specs
					// stay as they were.
					if (specs.equals("null")) {
						setSpecs();
					} else {
						JSONObject specsJson = new JSONObject(specs);
						try {
							specsJson.accumulate(getString(R.string.date), image.getDate());
							specs = specsJson.toString();
						} catch (JSONException e) {
						}
					}
					photo = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
					compressImage();
					FileOutputStream outputStream = new FileOutputStream(path);
					photo.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
					outputStream.close();
					imageFromQuickSnap = true;
					stopCamera();
					// The gallery image is passed to the task so the confirmation and assignment
					// steps can link to it.
					checkImageTask = new CheckImageTask(image);
					checkImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					showError(e, true);
				}
			}
		}
	}

	/**
	 * Builds a full-width ImageView that shows a taken photo in place of the preview, sized to the
	 * screen height minus the button bar and scaled to fit. Drawing errors are logged rather than
	 * thrown. For quick snap images, the bitmap is decoded again from path; a null or recycled
	 * photo leaves the view empty.
	 */
	private ImageView getImageView() {
		ImageView imageView = new AppCompatImageView(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				try {
					super.onDraw(canvas);
				} catch (Exception e) {
					ParseUtils.log(CameraActivity.this, e, getClass(), "Exception while onDraw at getImageView in CameraActivity: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
				}
			}
		};
		int imageViewHeight = screenHeight - (int) getResources().getDimension(R.dimen.camera_buttons_size);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(screenWidth, imageViewHeight);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (imageFromQuickSnap) {
			photo = BitmapFactory.decodeFile(path);
		}
		if (photo != null && !photo.isRecycled()) {
			imageView.setImageBitmap(photo);
		}
		return imageView;
	}

	/**
	 * Stores the quality ImageUtils.compressImage picks for photo; callers use it for the next
	 * JPEG they write.
	 */
	public void compressImage() {
		quality = ImageUtils.compressImage(photo);
	}

	/**
	 * Runs on a background thread from CheckImageTask.doInBackground. It reloads the saved file,
	 * enhances it, crops it to a square where required, rotates camera captures, and writes the
	 * result back over the same file. It returns the molePacs error for microimages and null
	 * otherwise; null counts as success. On failure it cancels checkImageTask, so onCancelled runs
	 * instead of onPostExecute.
	 */
	private String cropImage() {
		String errorMessage = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = true;
			options.inTempStorage = new byte[32 * 1024];
			options.inMutable = true;
			// Only these four types go through enhancement and specs; profile images skip ahead to
			// the square crop below.
			if (imageType == GalleryImage.Type.MICROIMAGE.ordinal() || imageType == GalleryImage.Type.CLINICAL.ordinal() || imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal() || imageType == GalleryImage.Type.PATHOLOGY.ordinal()) {
				photo = BitmapFactory.decodeFile(path, options);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Automatic enhancement defaults to on but applies only to microimages; the flag
				// is logged for each image.
				boolean useAutoImageEnhancement = prefs.getBoolean(getString(R.string.key_preference_image_enhancement), true) && imageType == GalleryImage.Type.MICROIMAGE.ordinal();
				photo = molePacs.enhance(photo, imageType, useAutoImageEnhancement);
				ParseUtils.log(this, "in function crop image. Auto image enhancement used: " + useAutoImageEnhancement, ParseUtils.ActionType.create, SyncEntity.Type.IMAGE, ParseUtils.Level.information, "");
				// For microimages, pictureSize is lowered to the enhanced width when that width is
				// smaller.
				if (imageType == GalleryImage.Type.MICROIMAGE.ordinal()) {
					if (photo.getWidth() < pictureSize) {
						pictureSize = photo.getWidth();
					}
					errorMessage = molePacs.getError(this);
				}
				// Smart snap clinical captures from the camera are cut to their centred square,
				// taken from the file as saved: a 4000 by 3000 image gives a 3000 side and an x
				// offset of 500.
				if (imageType == GalleryImage.Type.CLINICAL.ordinal() && smartSnapFragment != null && !imageFromQuickSnap && !imageFromQuickSnap) {
					Bitmap originalBitmap = BitmapFactory.decodeFile(path);
					int imageWidth = originalBitmap.getWidth();
					int imageHeight = originalBitmap.getHeight();
					int squareSize = imageWidth < imageHeight ? imageWidth : imageHeight;
					int xOffset = (imageWidth - squareSize) / 2;
					int yOffset = (imageHeight - squareSize) / 2;
					photo = Bitmap.createBitmap(originalBitmap, xOffset, yOffset, squareSize, squareSize);
				}
				setSpecs();
			}
			// The file-based square crop covers non-square serial images that are neither
			// microimages nor serial TBP images, and also every profile image. A region decoder
			// reads only the square from the file rather than loading the whole image.
			if ((serialImagingFragment != null && photo.getWidth() != photo.getHeight() &&
					(!isTBPSerialImaging && imageType != GalleryImage.Type.MICROIMAGE.ordinal()))
					|| imageType == GalleryImage.Type.PROFILE_DOCTOR.ordinal() || imageType == GalleryImage.Type.PROFILE_PATIENT.ordinal()) {
				ParseUtils.log(this, "image cropped to square", ParseUtils.ActionType.none, SyncEntity.Type.IMAGE, -1, "-1");
				BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(path, true);
				// This decode only fills the bounds in options; decodeRegion below produces the
				// pixels.
				options.inJustDecodeBounds = true;
				photo = BitmapFactory.decodeFile(path, options);
				// The square's side is the file's shorter side, centred on the long axis. A file 3000
				// wide and 4000 high gives startY 500, and takes rows 500 to 3500.
				int startX = 0;
				int startY = 0;
				if (options.outWidth > options.outHeight) {
					startX = (int) ((options.outWidth - options.outHeight) / 2f);
				} else {
					startY = (int) ((options.outHeight - options.outWidth) / 2f);
				}
				pictureSize = Math.min(options.outWidth, options.outHeight);
				options.inJustDecodeBounds = false;
				photo = regionDecoder.decodeRegion(new Rect(startX, startY, startX + pictureSize, startY + pictureSize), options);
			}
			compressImage();
			Matrix matrix;
			// Rotation is applied here only to legacy camera captures; library images were rotated
			// on import, and quick snap and CameraX images skip this step. Doctor profile photos,
			// and patient profile photos taken by a patient, are mirrored first: a scale of -1 on
			// x flips the image, and translating by its width moves it back into view.
			if (!imageFromLibrary && !imageFromQuickSnap && cameraXFragment == null) {
				matrix = new Matrix();
				if (imageType == GalleryImage.Type.PROFILE_DOCTOR.ordinal() || (imageType == GalleryImage.Type.PROFILE_PATIENT.ordinal() && LoginActivity.getRole() == User.Role.PATIENT)) {
					matrix.setScale(-1, 1);
					matrix.postTranslate(photo.getWidth(), 0);
				}
				matrix.postRotate(orientation);
				photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
			}
			// The processed bitmap overwrites the original file at the quality chosen above.
			FileOutputStream outputStream = new FileOutputStream(path);
			photo.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
			outputStream.close();
		} catch (OutOfMemoryError e) {
			ParseUtils.log(this, e, getClass(), "caught OutOfMemoryError at cropImage. Error is: " + e.getLocalizedMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER, "", "", "failure", ParseUtils.Level.warning);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(CameraActivity.this, getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			System.gc();
			checkImageTask.cancel(false);
		} catch (Exception e) {
			checkImageTask.cancel(false);
			showError(e, true);
		}
		return errorMessage;
	}

	/**
	 * Builds the specs JSON from the file at path, passing whether the image came from the library
	 * and the library date.
	 */
	private void setSpecs() {
		specs = CameraXActivity.createSpecs(this, path, 0, imageFromLibrary, dateFromLibrary);
	}

	/**
	 * Body part images hide the image list and switch the TBP buttons to CONFIRMATION, which keeps
	 * the confirm button hidden until the CROPPING step shows it; other types show the button at
	 * once. In both cases the listener set here, holding this galleryImage and error, is the one
	 * the confirm button uses.
	 */
	private void showConfirmationView(final GalleryImage galleryImage, final String errorMessage) {
		if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
			View scrollView = findViewById(R.id.scrollView);
			scrollView.setVisibility(View.INVISIBLE);
		}
		if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
			setTbpCameraButtons(TbpCameraState.CONFIRMATION, galleryImage);
		} else {
			confirmationButton.setVisibility(View.VISIBLE);
		}
		confirmationButton.setEnabled(true);
		confirmationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A crop error does not block confirmation; it is only logged.
				if (errorMessage != null) {
					ParseUtils.log(CameraActivity.this, "got error cropping image in CheckImageTask.", "", "", ParseUtils.ActionType.none, SyncEntity.Type.IMAGE, ParseUtils.Level.warning, "failure", false);
				}
				assignImage(galleryImage);
				// Disabled after the first click so one photo is not assigned twice.
				confirmationButton.setEnabled(false);
				if (serialImagingFragment != null) {
					serialImagingFragment.enableOptionsMenuButtons(false, true);
				}
				hideGhostView();
			}
		});
	}

	/**
	 * Drops the current photo and returns to live capture. Input is disabled, the crop and ghost
	 * views are hidden, and the camera is released before setupPreview opens a backend again and
	 * re-enables input. With skipFBIImage true, a serial body part flow also moves to its next
	 * site.
	 */
	public void reset(boolean skipFBIImage) {
		photo = null;
		path = null;
		pathThumbnail = null;
		disableButtonClicks(true);
		confirmationButton.setVisibility(View.GONE);
		cropImageView.setVisibility(View.GONE);
		hideGhostView();
		stopCamera();
		setupPreview();
		if (serialImagingFragment != null && imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal() && skipFBIImage) {
			serialImagingFragment.next();
		}
	}

	/**
	 * Hands the confirmed image to its destination. Profile and pathology images return path to
	 * the calling activity and finish. Every other type first gets a thumbnail file, then goes to
	 * the smart snap fragment, the serial fragment, an upload task, or a crop task for body parts,
	 * checked in that order.
	 */
	private void assignImage(GalleryImage galleryImage) {
		if (imageType == GalleryImage.Type.PROFILE_DOCTOR.ordinal() || imageType == GalleryImage.Type.PROFILE_PATIENT.ordinal()) {
			Intent data = new Intent();
			data.putExtra(getString(R.string.profile_picture), path);
			setResult(Activity.RESULT_OK, data);
			finish();
		} else if (imageType == GalleryImage.Type.PATHOLOGY.ordinal()) {
			Intent data = new Intent();
			data.putExtra(getString(R.string.diagnosis_attachment), path);
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			try {
				File thumbnailFile = createImageFileThumbnail();
				if (thumbnailFile != null) {
					FileOutputStream out = new FileOutputStream(pathThumbnail);
					try {
						int thumbnailSize = getResources().getInteger(R.integer.sync_width_thumbnail);
						// When photo was cleared, it is reloaded from path, subsampled by the long
						// side over the thumbnail size: a 4000 pixel side with a thumbnail size of
						// 250 gives 20, which the decoder rounds down to the power of two 16. With
						// neither photo nor path, the activity simply finishes.
						if (photo == null) {
							if (path == null) {
								finish();
								return;
							} else {
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(path, options);
								options.inJustDecodeBounds = false;
								options.inSampleSize = (int) (Math.max(options.outWidth, options.outHeight) * 1f / thumbnailSize);
								photo = BitmapFactory.decodeFile(path, options);
							}
						}
						// The thumbnail is the centred square of the photo, so non-square images are
						// cropped rather than stretched.
						Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(photo, thumbnailSize, thumbnailSize);
						// The thumbnail is written as JPEG at quality 80, independent of the
						// quality chosen for the full image.
						bitmap2.compress(Bitmap.CompressFormat.JPEG, 80, out);
					} finally {
						out.close();
					}
				}
				if (isSmartSnap && smartSnapFragment != null) {
					smartSnapFragment.onImageConfirmed(imageType, path, pathThumbnail, specs, galleryImage, progressBar);
				} else if (serialImagingFragment != null) {
					// In serial imaging, body part images go straight to the fragment and
					// microimages come with a CameraTask for the fragment to run. Clinical images
					// go through onImageConfirmed, which forwards their task to the fragment.
					if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
						serialImagingFragment.onImageConfirmed(pathThumbnail, path, specs, galleryImage, imageType, null, progressBar);
					} else if (imageType == GalleryImage.Type.MICROIMAGE.ordinal()) {
						CameraTask cameraTask = new CameraTask(this, imageType, path, pathThumbnail, specs, galleryImage);
						serialImagingFragment.onImageConfirmed(pathThumbnail, path, specs, galleryImage, imageType, cameraTask, progressBar);
						onImageConfirmed(null);
					} else {
						onImageConfirmed(new CameraTask(this, imageType, path, pathThumbnail, specs, galleryImage));
					}
				} else if (!hasParent) {
					// Without a parent, the image is uploaded by a CameraTask alone.
					HttpRequest.connectServer(this, new CameraTask(this, imageType, path, pathThumbnail, specs, false));
				} else if (imageType == GalleryImage.Type.MICROIMAGE.ordinal() || imageType == GalleryImage.Type.CLINICAL.ordinal()) {
					// A target record named by the intent's ssid or uuid extras takes precedence;
					// otherwise the task is tied to the gallery image, which may be null.
					String uuid = getIntent().getStringExtra(getString(R.string.uuid));
					int ssid = getIntent().getIntExtra(getString(R.string.ssid), -1);
					if (ssid != -1 || uuid != null) {
						HttpRequest.connectServer(this, new CameraTask(this, imageType, path, pathThumbnail, specs, true, ssid, uuid), AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						HttpRequest.connectServer(this, new CameraTask(this, imageType, path, pathThumbnail, specs, true, galleryImage), AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
					// A visible crop view means the user set a crop, so its actual crop rectangle
					// goes to an ImageCropTask. Cropping is switched off first so the rectangle no
					// longer changes.
					if (cropImageView.getVisibility() == View.VISIBLE) {
						cropImageView.setCropEnabled(false);
						if (is_total_body_2) {
							ImageCropTask bodySiteTask = new ImageCropTask(this, path, pathThumbnail, patient_id,
									selectedGroup, tbpTemplate, cropImageView.getActualCropRect(), specs, galleryImage, progressBar, false);
							bodySiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							ImageCropTask bodySiteTask = new ImageCropTask(this, path, pathThumbnail, patient_id, body_site, facing, body_side,
									cropImageView.getActualCropRect(), specs, galleryImage, progressBar, false);
							bodySiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					} else {
						if (is_total_body_2) {
							CameraTask cameraTask = new CameraTask(this, path, pathThumbnail, specs, patient_id, selectedGroup, tbpTemplate, galleryImage, false);
							HttpRequest.connectServer(this, cameraTask, AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							CameraTask cameraTask = new CameraTask(this, path, pathThumbnail, specs, patient_id, body_site, facing, body_side, galleryImage, false);
							HttpRequest.connectServer(this, cameraTask, AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			} catch (IOException e) {
				showError(e, true);
			}
		}
	}

	public int getImageType() {
		return imageType;
	}

	/**
	 * Shows or hides the strip of images already stored for the current site. When shown, it
	 * queries by the selected group's parts in total body 2 mode, or by site, facing and side
	 * otherwise. It adds one thumbnail per image, tagged with its ssid and opening the ghost
	 * overlay on tap. An empty result hides the inner list while the strip itself stays visible.
	 */
	void showImageList(boolean visible) {
		View scrollView = findViewById(R.id.scrollView);
		if (!visible) {
			scrollView.setVisibility(View.GONE);
			findViewById(R.id.layout_tbp_images).setVisibility(View.GONE);
			return;
		} else {
			findViewById(R.id.layout_tbp_images).setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.VISIBLE);
		}
		ViewGroup scrollViewList = findViewById(R.id.imagesLayout);
		scrollViewList.removeAllViews();
		List<BodyPartImage> list;
		if (is_total_body_2) {
			ArrayList templateList = TbpActivity.groupToAllFacingSideSite(selectedGroup.getBody_parts());
			BodyPartDatabaseHandler db = BodyPartDatabaseHandler.getInstance(this);
			list = db.getImageListTBP(patient_id, templateList);
		} else {
			BodyPartDatabaseHandler db = BodyPartDatabaseHandler.getInstance(this);
			list = db.getImageList(patient_id, body_site, facing, body_side);
		}
		if (list == null || list.size() < 1) {
			scrollViewList.setVisibility(View.GONE);
			return;
		}
		int borderSize = (int) getResources().getDimension(R.dimen.border_size);
		scrollViewList.setVisibility(View.VISIBLE);
		for (BodyPartImage image : list) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(image.getThumbnail(), 0, image.getThumbnail().length);
			ImageView imageView = new ImageView(this);
			int size = (int) getResources().getDimension(R.dimen.thumbnail_size);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
			layoutParams.setMargins(borderSize, 0, borderSize, 0);
			imageView.setLayoutParams(layoutParams);
			imageView.setImageBitmap(bitmap);
			imageView.setTag(image.getSsid());
			imageView.setOnClickListener(createGhostClickListener(image));
			scrollViewList.addView(imageView);
		}
	}

	/**
	 * Returns the tap handler for a stored image thumbnail, which acts only while a legacy camera
	 * or CameraX preview is active. Tapping the thumbnail whose overlay is showing hides it. Any
	 * other tap loads that image at full size, fetching it with TBPImageViewTask when only the
	 * thumbnail is stored locally.
	 */
	public View.OnClickListener createGhostClickListener(final BodyPartImage image) {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				synchronized (cameraLock) {
					if (camera != null || cameraXFragment != null) {
						final ImageView selection = findViewById(R.id.selection);
						selection.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// The overlay is stretched to the preview's top and bottom, cropped to
						// fill, and given the screen width.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selection.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.camera_preview);
						params.addRule(RelativeLayout.ALIGN_TOP, R.id.camera_preview);
						selection.setLayoutParams(params);
						if (selection.getVisibility() == View.VISIBLE && selection.getTag() == v.getTag()) {
							selection.setVisibility(View.GONE);
						} else {
							selection.setTag(v.getTag());
							selection.getLayoutParams().width = screenWidth;
							BodyPartDatabaseHandler db = BodyPartDatabaseHandler.getInstance(CameraActivity.this);
							BodyPartImage tbpImage = db.getImage(image);
							if (tbpImage.getFullsize() == null || tbpImage.getFullsize().length == 0) {
								CameraActivity activity = CameraActivity.this;
								TBPImageViewTask task = new TBPImageViewTask(activity, tbpImage);
								HttpRequest.connectServer(activity, task, AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								Bitmap bit = BitmapFactory.decodeByteArray(tbpImage.getFullsize(), 0, tbpImage.getFullsize().length);
								// A Sobel filter turns the earlier image into edge lines. The loop
								// then makes each pixel grey with an alpha equal to its
								// brightness, so flat areas become transparent and only edges show
								// over the live preview. The red channel is tripled and capped: 60
								// becomes 180, and 85 or more becomes 255.
								GPUImage gpuImage = new GPUImage(CameraActivity.this);
								GPUImageSobelEdgeDetection detection = new GPUImageSobelEdgeDetection();
								detection.setLineSize(0.5f);
								gpuImage.setFilter(detection);
								gpuImage.setImage(bit);
								Bitmap output = gpuImage.getBitmapWithFilterApplied();
								int[] pixels = new int[output.getWidth() * output.getHeight()];
								output.getPixels(pixels, 0, output.getWidth(), 0, 0, output.getWidth(), output.getHeight());
								for (int i = 0; i < pixels.length; i++) {
									int color = Math.min(255, Color.red(pixels[i]) * 3);
									pixels[i] = Color.argb(color, color, color, color);
								}
								output.setPixels(pixels, 0, output.getWidth(), 0, 0, output.getWidth(), output.getHeight());
								selection.setImageBitmap(output);
								selection.setPadding(0, 0, 0, 0);
								selection.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Logs the exception, then on the UI thread shows a storage error and releases the camera.
	 * With restartCamera, it discards the photo and returns to live capture; otherwise it closes
	 * the activity. Background callers such as cropImage can use it because the UI work is posted
	 * to the UI thread.
	 */
	private void showError(Exception e, final boolean restartCamera) {
		ParseUtils.log(this, e, getClass(), "Exception in CameraActivity. shouldContinue: " + restartCamera + ", exception message: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.error_storage, Toast.LENGTH_SHORT).show();
				stopCamera();
				if (restartCamera) {
					photo = null;
					setupPreview();
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * The smart snap fragment is told only when imageType is unchanged by the tap.
	 */
	public void onClickImageTypeChange(View button) {
		int imageTypeBeforeChange = imageType;
		changeImageType(button);
		if (smartSnapFragment != null && imageType == imageTypeBeforeChange) {
			smartSnapFragment.onClickImageType(imageType);
		}
	}

	/**
	 * imageType is set even when toggle declines to update the buttons during a smart snap check.
	 * Dermoscopic shots reset the flash to off; overview shots restore the saved spot flash
	 * setting, but only in serial imaging.
	 */
	public void changeImageType(View button) {
		if (button.getId() == R.id.button_type_dermoscopic || button.getId() == R.id.layout_type_dermoscopic) {
			toggle(dermoscopicTypeButton, overviewTypeButton);
			imageType = GalleryImage.Type.MICROIMAGE.ordinal();
			flashMode = "off";
		} else if (button.getId() == R.id.button_type_overview || button.getId() == R.id.layout_type_overview) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (serialImagingFragment != null) {
				flashMode = prefs.getString(getString(R.string.key_flash_mode_serial_spot), "off");
			}
			toggle(overviewTypeButton, dermoscopicTypeButton);
			imageType = GalleryImage.Type.CLINICAL.ordinal();
		}
	}

	/**
	 * Checks and disables the chosen button and re-enables the other, so the selected type cannot
	 * be tapped off. In smart snap mode this happens only while toggleEnabled is set, and
	 * CheckImageTask clears it during processing.
	 */
	@Override
	protected void toggle(ToggleButton enabledButton, ToggleButton disabledButton) {
		if (smartSnapFragment == null || toggleEnabled) {
			enabledButton.setChecked(true);
			enabledButton.setEnabled(false);
			disabledButton.setChecked(false);
			disabledButton.setEnabled(true);
			invalidateOptionsMenu();
		}
	}

	/**
	 * Called from assignImage for serial clinical images; for any other type it does nothing.
	 */
	@Override
	public void onImageConfirmed(CameraTask cameraTask) {
		if (serialImagingFragment != null && imageType == GalleryImage.Type.CLINICAL.ordinal()) {
			serialImagingFragment.onImageConfirmed(cameraTask, GalleryImage.Type.CLINICAL.ordinal());
		}
	}

	/**
	 * Shows the latest photo on the tile of its type, as a background for dermoscopic and as the
	 * image for overview. It then raises that type's count in the serial fragment, or in the smart
	 * snap fragment when there is no serial fragment.
	 */
	public void setImagesOnUi() {
		if (imageType == GalleryImage.Type.MICROIMAGE.ordinal()) {
			ImageView dermoscopicView = findViewById(R.id.image_type_dermoscopic);
			dermoscopicView.setBackground(new BitmapDrawable(getResources(), photo));
		} else if (imageType == GalleryImage.Type.CLINICAL.ordinal()) {
			ImageView overviewView = findViewById(R.id.image_type_overview);
			overviewView.setImageBitmap(photo);
		}
		if (serialImagingFragment != null) {
			serialImagingFragment.increaseImageCount(imageType);
		} else if (smartSnapFragment != null) {
			smartSnapFragment.increaseImageCount(imageType);
		}
	}

	/**
	 * Refreshes the stored image strip, but only in the single site body part flow.
	 */
	@Override
	protected void updateContent() {
		if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal() && !isTBPSerialImaging && hasParent) {
			showTbpImageList(true);
		}
	}

	/**
	 * Help prompts appear only before a photo is taken, and only for the three capture types; the
	 * alignment hint is added for body parts while the image strip is visible.
	 */
	@Override
	protected void showHelp() {
		if (photo == null && (imageType == GalleryImage.Type.MICROIMAGE.ordinal() || imageType == GalleryImage.Type.CLINICAL.ordinal() || imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal())) {
			GuideActivity.getHelpPrompt(this, getString(R.string.help_draggable_button), draggableButton, GuideActivity.ArrowPosition.left);
			GuideActivity.getHelpPromptForMenu(this, getString(R.string.help_timer), findViewById(R.id.action_delay_snap), GuideActivity.ArrowPosition.left);
			View scrollView = findViewById(R.id.scrollView);
			if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal() && scrollView != null)
				if (scrollView.getVisibility() == View.VISIBLE) {
					GuideActivity.getHelpPrompt(this, getString(R.string.help_fbi_image_alignment), screenWidth / 2, scrollView.getHeight(),
							GuideActivity.ArrowPosition.center);
				}
		}
	}

	/**
	 * Runs cropImage off the UI thread between a capture or import and the next step. The gallery
	 * image given to the constructor, non-null only for quick snap imports, is carried through to
	 * confirmation and assignment.
	 */
	public class CheckImageTask extends AsyncTask<Void, Void, Boolean> {

		private String error;
		private GalleryImage galleryImage;

		CheckImageTask(GalleryImage galleryImage) {
			this.galleryImage = galleryImage;
		}

		/**
		 * Shows the image quality progress and blocks input. In smart snap mode, the type toggle
		 * is also locked until onPostExecute or onCancelled unlocks it.
		 */
		@Override
		protected void onPreExecute() {
			HttpRequest.showProgress(progressBar, true, getString(R.string.progress_image_quality));
			invalidateOptionsMenu();
			disableButtonClicks(true);
			if (smartSnapFragment != null) {
				toggleEnabled = false;
				smartSnapFragment.enableOptionsMenuButtons(false, true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			error = cropImage();
			return error == null;
		}

		/**
		 * Chooses what follows the check. In serial imaging, and for smart snap microimages, a
		 * non-square microimage file opens the square manual crop before the confirmation view.
		 * Smart snap clinical images are assigned at once without confirmation. Body part images
		 * go to confirmation, and every other case is assigned directly with no gallery image.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			HttpRequest.showProgress(progressBar, false);
			if (serialImagingFragment != null) {
				imageTypeView.setVisibility(View.GONE);
				captureButton.setVisibility(View.VISIBLE);
				if (serialImagingFragment != null && (imageType == GalleryImage.Type.MICROIMAGE.ordinal())) {
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					// Width over height as floats equals 1 only for a square image; a 3000 by 4000
					// file gives 0.75 and opens the crop.
					if ((float) bitmap.getWidth() / (float) bitmap.getHeight() != 1f) {
						cropImageManual(path, true);
					}
				}
				serialImagingFragment.enableOptionsMenuButtons(true, true);
				showConfirmationView(galleryImage, error);
			} else if (smartSnapFragment != null) {
				toggleEnabled = true;
				imageTypeView.setVisibility(View.GONE);
				captureButton.setVisibility(View.VISIBLE);
				if (imageType == GalleryImage.Type.MICROIMAGE.ordinal()) {
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					if ((float) bitmap.getWidth() / (float) bitmap.getHeight() != 1f) {
						cropImageManual(path, true);
					}
					smartSnapFragment.enableOptionsMenuButtons(true, true);
					showConfirmationView(galleryImage, error);
				} else if (imageType == GalleryImage.Type.CLINICAL.ordinal()) {
					assignImage(galleryImage);
					smartSnapFragment.enableOptionsMenuButtons(true, true);
					if (error != null) {
						ParseUtils.log(CameraActivity.this, "got error cropping image in CheckImageTask.", "", "", ParseUtils.ActionType.none, SyncEntity.Type.IMAGE, ParseUtils.Level.warning, "failure", false);
					}
				}
			} else if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
				showConfirmationView(galleryImage, error);
			} else {
				assignImage(null);
			}
			invalidateOptionsMenu();
		}

		/**
		 * Runs instead of onPostExecute when cropImage or onBackPressed cancelled the task, and
		 * gives the smart snap toggle and menu buttons back.
		 */
		@Override
		protected void onCancelled() {
			if (smartSnapFragment != null) {
				toggleEnabled = true;
				smartSnapFragment.enableOptionsMenuButtons(true, false);
			}
		}
	}

	/**
	 * Opens or closes the manual crop view over the image at photofile. If decoding runs out of
	 * memory, ImageUtils.resizeBitmap resizes the file and it is decoded again. Microimages are
	 * held to a square crop and body part images to a free one; other types keep the view's
	 * current mode. The minimum frame size comes from min_width_image.
	 */
	public void cropImageManual(String photofile, boolean cropModeOn) {
		CropImageView cropImageView = findViewById(R.id.crop_image_view);
		if (cropModeOn) {
			ParseUtils.log(this, "in function startManualCrop in CameraActivity.");
			cropImageView.setVisibility(View.VISIBLE);
			cropImageView.setCropEnabled(true);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeFile(photofile);
			} catch (OutOfMemoryError e) {
				ImageUtils.resizeBitmap(this, photofile);
				bitmap = BitmapFactory.decodeFile(photofile);
			}
			cropImageView.setImageBitmap(bitmap);
			cropImageView.setMinFrameSizeInPx((int) getResources().getDimension(R.dimen.min_width_image));
			if (imageType == GalleryImage.Type.MICROIMAGE.ordinal()) {
				cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
			} else if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
				cropImageView.setCropMode(CropImageView.CropMode.FREE);
			}
		} else {
			cropImageView.setCropEnabled(false);
			cropImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the camera background and the serial imaging layout to the serial_tbp_background_color
	 * resource.
	 */
	void serialTBPBackgroundTransparent() {
		findViewById(R.id.camera_background)
				.setBackgroundColor(ContextCompat.getColor(this, R.color.serial_tbp_background_color));
		findViewById(R.id.layout_serial_imaging)
				.setBackgroundColor(ContextCompat.getColor(this, R.color.serial_tbp_background_color));
	}

	/**
	 * True while a photo waits for the confirm button.
	 */
	public boolean isConfirmationView() {
		return confirmationButton.getVisibility() == View.VISIBLE;
	}

	/**
	 * Stores the draggable shutter's position under keys formatted with the user id, only for a
	 * user id above 0 and a visible button. The Y value is stored minus the device message height:
	 * a button at y 400 under a 60 pixel message saves 340.
	 */
	private void saveDraggableButtonLocation() {
		int userId = PageChangeClickListener.Current.getUserId(this);
		if (draggableButton != null && draggableButton.getVisibility() == View.VISIBLE && userId > 0) {
			String keyX = String.format(getString(R.string.key_draggable_button_X), userId);
			String keyY = String.format(getString(R.string.key_draggable_button_Y), userId);
			SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(keyX, (int) draggableButton.getX()).apply();
			editor.putInt(keyY, (int) (draggableButton.getY() - deviceMessage.getHeight())).apply();
		}
	}

	/**
	 * CameraX frame analysis results are ignored here.
	 */
	@Override
	public void analyzeImage(ImageProxy image, int rotation) {
	}

	/**
	 * Drives the body part button bar through three states, setting visibility, labels and
	 * listeners for each; tbpCameraState records the state for the options menu. CAMERA shows the
	 * shutter and the stored image strip, with the left button as skip or done. CONFIRMATION
	 * offers crop, retake and next or done, the last of which assigns the image. CROPPING offers
	 * cancel and retake and shows the confirm button, whose listener showConfirmationView set.
	 */
	public void setTbpCameraButtons(TbpCameraState state, GalleryImage galleryImage) {
		tbpCameraState = state;
		Button leftButton = findViewById(R.id.tbp_left_camera_button);
		Button centerButton = findViewById(R.id.tbp_center_camera_button);
		Button rightButton = findViewById(R.id.tbp_right_camera_button);
		ImageButton leftCropBtn = findViewById(R.id.tbp_left_crop_button);
		if (state == TbpCameraState.CAMERA) {
			leftButton.setVisibility(View.VISIBLE);
			centerButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			leftCropBtn.setVisibility(View.GONE);
			captureButton.setVisibility(View.VISIBLE);
			draggableButton.setVisibility(View.VISIBLE);
			confirmationButton.setVisibility(View.GONE);
			showTbpImageList(true);
			// The left button reads skip while the serial fragment has another site, or outside
			// serial TBP; on the last serial site it reads done. A tap advances the fragment, or
			// finishes the activity when there is no fragment.
			if ((serialImagingFragment != null && serialImagingFragment.hasNext()) || !isTBPSerialImaging) {
				leftButton.setText(getString(R.string.action_skip));
			} else {
				leftButton.setText(getString(R.string.done));
			}
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (serialImagingFragment != null) {
						serialImagingFragment.next();
					} else {
						finish();
					}
					setTbpCameraButtons(TbpCameraState.CAMERA, galleryImage);
				}
			});
		} else if (state == TbpCameraState.CONFIRMATION) {
			findViewById(R.id.selection).setVisibility(View.GONE);
			leftButton.setVisibility(View.GONE);
			centerButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			leftCropBtn.setVisibility(View.VISIBLE);
			captureButton.setVisibility(View.GONE);
			draggableButton.setVisibility(View.GONE);
			confirmationButton.setVisibility(View.GONE);
			showTbpImageList(false);

			centerButton.setText(getString(R.string.retake));
			rightButton.setTextColor(ContextCompat.getColor(this, R.color.teal));
			if (serialImagingFragment != null && serialImagingFragment.hasNext()) {
				rightButton.setText(getString(R.string.next));
			} else {
				rightButton.setText(getString(R.string.done));
			}
			leftCropBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cropImageManual(path, true);
					setTbpCameraButtons(TbpCameraState.CROPPING, galleryImage);
				}
			});
			centerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retake returns to live capture and makes the overlay view visible again when
					// the ghost is switched on.
					reset(false);
                    if (showTBPGhost) {
                        findViewById(R.id.selection).setVisibility(View.VISIBLE);
                    }
                    setTbpCameraButtons(TbpCameraState.CAMERA, galleryImage);
				}
			});
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					assignImage(galleryImage);
				}
			});
		} else if (state == TbpCameraState.CROPPING) {
			findViewById(R.id.selection).setVisibility(View.GONE);
			leftButton.setVisibility(View.VISIBLE);
			centerButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
			leftCropBtn.setVisibility(View.GONE);
			captureButton.setVisibility(View.VISIBLE);
			confirmationButton.setVisibility(View.VISIBLE);
			showTbpImageList(false);

			leftButton.setText(getString(R.string.cancel));
			rightButton.setText(getString(R.string.retake));
			rightButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel closes the crop view and returns to CONFIRMATION with the same
					// gallery image.
					cropImageManual(path, false);
					setTbpCameraButtons(TbpCameraState.CONFIRMATION, galleryImage);
				}
			});
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reset(false);
					setTbpCameraButtons(TbpCameraState.CAMERA, galleryImage);
				}
			});
		}
	}

	/**
	 * The serial fragment shows its own list when present; otherwise this activity's strip is
	 * used.
	 */
	private void showTbpImageList(boolean visible) {
		if (serialImagingFragment != null) {
			serialImagingFragment.showTbpImagesList(visible);
		} else {
			showImageList(visible);
		}
	}

	/**
	 * Highlights the selected group's body parts over the pose image and crops both to that area
	 * plus a margin. In total body 2 mode it also builds the ghost outline offered for alignment.
	 * The pose image depends on the template's active pose, the group's facing and the patient's
	 * gender.
	 */
	private void setTbpBodySiteImages() {
		deviceMessage.setVisibility(View.GONE);
		serialTBPBackgroundTransparent();
		ImageView bodySiteImage = findViewById(R.id.body_site_image_view);
		ImageView transparentBackground = findViewById(R.id.body_site_svg_path);

		Patient patient = PageChangeClickListener.Current.getPatient(this);

		int bodyPoseResource = TbpActivity.getPngResource(tbpTemplate.getActive_pose(), selectedGroup.getFacing(), patient.getGender());

		Bitmap bodyPosePng = BitmapFactory.decodeResource(this.getResources(), bodyPoseResource);

		int height = bodyPosePng.getHeight();
		int width = bodyPosePng.getWidth();

		Bitmap transparentPng = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int transparent = ContextCompat.getColor(this, R.color.tbpTransparentVectorOutlines);
		Canvas transparentCanvas = new Canvas(transparentPng);
		Region globe = new Region(0, 0, 600, 1186);
		ArrayList<Region> regionArrayList = new ArrayList<>();
		// Part numbers are 1-based indexes into the path array for the gender and pose. Each
		// parsed path becomes a region clipped to a fixed rectangle, and their union gives one
		// boundary path and bounding box.
		for (int partNum : selectedGroup.getBody_parts()) {
			Path path = PathParser.createPathFromPathData(getString(TbpActivity.getPathsForPoseAndGender(patient.getGender(), tbpTemplate.getActive_pose())[partNum - 1]));
			Region bodyPartRegion = new Region();
			bodyPartRegion.setPath(path, globe);
			regionArrayList.add(bodyPartRegion);
		}
		Region regionPath = new Region();
		for (Region region : regionArrayList) {
			regionPath.op(region, Region.Op.UNION);
		}
		Path pathMask = regionPath.getBoundaryPath();
		Rect bounds = regionPath.getBounds();
		Paint maskPaint = new Paint();
		maskPaint.setColor(transparent);
		maskPaint.setStyle(Paint.Style.FILL);
		transparentCanvas.drawPath(pathMask, maskPaint);

		// The view port adds 50 pixels on each side of the bounds, kept inside the image. Bounds
		// at left 120, top 30, 200 wide and 300 high in a 600 wide image give left 70, top 0,
		// width 300 and height 400, the height further limited by the image height.
		int leftEdge = Math.max(0, bounds.left - 50);
		int topEdge = Math.max(0, bounds.top - 50);
		int viewPortWidth = Math.min(bodyPosePng.getWidth() - leftEdge, bounds.width() + 100);
		int viewPortHeight = Math.min(bodyPosePng.getHeight() - topEdge, bounds.height() + 100);

		Bitmap bodyImageCropped = Bitmap.createBitmap(bodyPosePng, leftEdge, topEdge, viewPortWidth, viewPortHeight);
		Bitmap transparentImageCropped = Bitmap.createBitmap(transparentPng, leftEdge, topEdge, viewPortWidth, viewPortHeight);
		bodySiteImage.setImageBitmap(bodyImageCropped);
		transparentBackground.setImageBitmap(transparentImageCropped);

		if (is_total_body_2) {
			final Bitmap svgGhostPng = createTbpGhostBitmap(width, height, pathMask, bounds);
			LinearLayout ghostContainer = findViewById(R.id.ghost_container);
			// The ghost overlay is only offered when no image exists yet for this group
			if (countTbpImages > 0) {
				ghostContainer.setVisibility(View.GONE);
				hideGhostView();
			} else {
				ghostContainer.setVisibility(View.VISIBLE);
				ImageView ghostBodyPngView = findViewById(R.id.ghost_body_site_image_image);
				ImageView ghostOutlineView = findViewById(R.id.ghost_body_site_svg_path);
				final FrameLayout ghostImagesHolder = findViewById(R.id.tbpGhostImageHolder);
				final TextView ghostTextView = findViewById(R.id.tbp_ghost_text_view);

				ghostBodyPngView.setImageBitmap(bodyImageCropped);
				ghostOutlineView.setImageBitmap(transparentImageCropped);

				// The current showTBPGhost setting is applied at once, and each tap on the
				// container flips it and applies it again with the same ghost bitmap.
				showTBPGhost(showTBPGhost, ghostImagesHolder, ghostTextView, svgGhostPng);
				ghostContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTBPGhost = !showTBPGhost;
						showTBPGhost(showTBPGhost, ghostImagesHolder, ghostTextView, svgGhostPng);
					}
				});
			}
		}
	}

	/**
	 * Finds the row of SerialImagingFragment.bodyParts that matches body_site, facing and
	 * body_side. A row holds those three values followed by two drawable ids, the first used when
	 * gender is 1 and the second otherwise. When no row matches, index ends at the array length
	 * and the image is hidden.
	 */
	private void setFbiBodySiteImages() {
		deviceMessage.setVisibility(View.GONE);
		Patient patient = PageChangeClickListener.Current.getPatient(this);
		String body_site_string = BodyPartImage.get_body_site_string(this, body_site, facing, body_side);
		((TextView) findViewById(R.id.text_tbp_group_name)).setText(body_site_string);
		int[][] bodyParts = SerialImagingFragment.bodyParts;
		int index = 0;
		for (int[] bodyPart : SerialImagingFragment.bodyParts) {
			if (bodyPart[0] == this.body_site && bodyPart[1] == this.facing && bodyPart[2] == this.body_side) {
				break;
			}
			index++;
		}
		ImageView bodySiteImage = findViewById(R.id.body_site_image_view);
		if (index < bodyParts.length - 1) {
			if (patient.getGender() == 1) {
				bodySiteImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), bodyParts[index][3], null));
			} else {
				bodySiteImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), bodyParts[index][4], null));
			}
		} else {
			bodySiteImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws the group outline on a transparent bitmap the size of the pose image: a fill at alpha
	 * 25 of 255, about a tenth opaque, then a one pixel anti-aliased stroke. Calling setAlpha
	 * after setColor replaces the colour's own alpha. The result is cut to the exact bounds,
	 * without the 50 pixel margin used for the pose image.
	 */
	Bitmap createTbpGhostBitmap(int width, int height, Path pathMask, Rect bounds) {
		Bitmap svgGhostPng = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int lineColor = ContextCompat.getColor(this, R.color.tbpVectorOutlines);
		int transparent = ContextCompat.getColor(this, R.color.tbpTransparentVectorOutlines);
		Canvas transparentCanvas = new Canvas(svgGhostPng);
		Paint lines = new Paint();
		lines.setColor(lineColor);
		lines.setStrokeWidth(1);
		lines.setStyle(Paint.Style.STROKE);
		lines.setStrokeJoin(Paint.Join.ROUND);
		lines.setStrokeCap(Paint.Cap.ROUND);
		lines.setDither(true);
		lines.setAntiAlias(true);

		Paint maskPaint = new Paint();
		maskPaint.setColor(transparent);
		maskPaint.setAlpha(25);
		maskPaint.setStyle(Paint.Style.FILL);
		transparentCanvas.drawPath(pathMask, maskPaint);
		transparentCanvas.drawPath(pathMask, lines);
		return Bitmap.createBitmap(svgGhostPng, bounds.left, bounds.top, bounds.width(), bounds.height());
	}

	/**
	 * Places the overlay view between the image strip (or the serial layout, when a serial
	 * fragment exists) and the camera background, inset by fixed padding of 100 and 150 pixels.
	 * The label colour and text and the holder border follow the new state. When off, the overlay
	 * is hidden; when on, it is shown, with the ghost bitmap when one is given.
	 */
	void showTBPGhost(boolean showVectorOutline, ViewGroup ghostImagesHolder, TextView ghostTextView, Bitmap svgGhostBitmap) {
		this.showTBPGhost = showVectorOutline;

		ImageView selection = findViewById(R.id.selection);
		selection.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selection.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, this.serialImagingFragment == null ? R.id.layout_tbp_images : R.id.layout_serial_imaging);
		params.addRule(RelativeLayout.ABOVE, R.id.camera_background);
		int margin = 100;
		int tops = 150;
		selection.setPadding(margin, tops, margin, tops);

		int textColor = this.showTBPGhost ? R.color.teal : R.color.grey;
		int text = this.showTBPGhost ? R.string.tbp_ghost_on : R.string.tbp_ghost_off;
		ghostTextView.setTextColor(ContextCompat.getColor(this, textColor));
		ghostTextView.setText(text);

		if (this.showTBPGhost) {
			ghostImagesHolder.setBackground(getDrawable(R.drawable.border_clinical_mole_list));
		} else {
			ghostImagesHolder.setBackground(null);
		}


		if (showVectorOutline) {
			selection.setVisibility(View.VISIBLE);
			if (svgGhostBitmap != null) {
				selection.setImageBitmap(svgGhostBitmap);
			}
		} else {
			selection.setVisibility(View.GONE);
		}
	}

	/**
	 * Clearing the bitmap as well as hiding the view drops the overlay image, so a later show
	 * stays empty until a new bitmap is set.
	 */
	void hideGhostView() {
		ImageView selection = findViewById(R.id.selection);
		selection.setImageBitmap(null);
		selection.setVisibility(View.GONE);
	}

	/**
	 * CameraX capture result. Only the first image is used: its saved file and thumbnail become
	 * path and pathThumbnail, and processing continues through CheckImageTask as for the other
	 * sources.
	 */
	@Override
	public void ImagesCaptured(ArrayList<CapturedImage> images) {
		ParseUtils.log(this, "ImagesCaptured");
		cameraXFragment.showProgressView(false);
		CapturedImage capturedImage = images.get(0);
		this.path = capturedImage.path;
		this.pathThumbnail = capturedImage.pathThumbnail;
		checkImageTask = new CheckImageTask(null);
		checkImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * These CameraX interaction callbacks only log in this activity.
	 */
	@Override
	public void retakeImage() {
		ParseUtils.log(this, "retakeImage");
	}

	@Override
	public void imagesConfirmed(Bitmap flippedBitmap) {
		ParseUtils.log(this, "imagesConfirmed");
	}
}
