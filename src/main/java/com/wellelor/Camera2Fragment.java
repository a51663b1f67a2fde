/*
 * Shows a live back-camera preview and turns one shutter press into a saved JPEG, a square
 * thumbnail and a routed result. onResume starts a background HandlerThread and opens the camera
 * once the TextureView surface exists. The device callback then builds a session feeding both the
 * preview surface and a one-image ImageReader. takePicture sends a still request into that reader.
 * Its listener writes both files on the background thread and hands off to assignImage on the UI
 * thread. cameraDevice, session and imageReader are set from background callbacks, read on the UI
 * thread, and cleared by closeCamera in onPause before the thread is quit.
 */
package com.wellelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Full-screen capture with the camera2 API, used by CameraActivity instead of the legacy camera
 * on devices whose back camera supports the highest hardware level. It shows the preview, takes
 * one JPEG when the shutter is pressed, saves it with a thumbnail and its specs, and hands it on
 * the way CameraActivity does: profile and pathology photos go back to the caller as a path, spot
 * and body-part photos are stored and uploaded through CameraTask.
 */
@SuppressWarnings("deprecation")
public class Camera2Fragment extends Fragment {

    /**
     * Preview target; startPreview sizes its buffer to the view's current pixel width and height.
     */
    private TextureView textureView;
    /**
     * Disabled while a capture is in flight and re-enabled only on the failure paths; after a
     * successful save this fragment leaves it disabled.
     */
    private ImageButton shutter;
    /**
     * Set in onOpened and cleared on disconnect, error or closeCamera; takePicture does nothing
     * while it is null.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    /**
     * Created per open with room for one image; the device callback compares against it to detect
     * a reopen or close.
     */
    private ImageReader imageReader;
    /**
     * A new thread is created on every resume and quit on every pause; all camera callbacks and
     * the image listener run on it.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private String cameraId;
    /**
     * Largest JPEG output size by pixel area; it also drives the thumbnail sample size.
     */
    private Size pictureSize;
    /**
     * Falls back to 90 when the camera does not report it; passed unchanged as JPEG_ORIENTATION,
     * so device rotation is not added.
     */
    private int sensorOrientation;

    public static Camera2Fragment newInstance() {
        return new Camera2Fragment();
    }

    /**
     * @return true when a back camera reports hardware level 3, the level this capture needs
     */
    public static boolean supportedHardwareLevel(Context context) {
        return findBackCamera(context) != null;
    }

    /**
     * Returns the id of the first camera, in list order, that faces back and reports level 3;
     * returns null when there is no manager, no camera matches, or reading throws (logged).
     */
    private static String findBackCamera(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null)
            return null;
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Both values are boxed and may be null, so they are checked before unboxing.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK && level != null
                        && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3)
                    return id;
            }
        } catch (CameraAccessException | RuntimeException e) {
            ParseUtils.log(context, "Camera2 hardware level could not be read: " + e.getMessage());
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built in code: a black frame with a full-size preview and a shutter
        // anchored bottom-centre.
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setBackgroundColor(0xFF000000);
        textureView = new TextureView(getActivity());
        layout.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        shutter = new ImageButton(getActivity());
        shutter.setImageResource(android.R.drawable.ic_menu_camera);
        shutter.setOnClickListener(v -> takePicture());
        // getDimension returns pixels as a float; the cast truncates.
        int size = (int) getResources().getDimension(R.dimen.camera_buttons_size);
        FrameLayout.LayoutParams shutterParams = new FrameLayout.LayoutParams(size, size,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layout.addView(shutter, shutterParams);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundThread = new HandlerThread("Camera2");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // If the surface already exists the camera opens now; otherwise opening waits for
        // onSurfaceTextureAvailable.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Camera resources are released before their callback thread stops; quitSafely still runs
        // messages already due.
        closeCamera();
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
        super.onPause();
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        Activity activity = getActivity();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Re-resolved on each open with the same rule supportedHardwareLevel uses; no match leaves
        // the preview blank.
        cameraId = findBackCamera(activity);
        if (manager == null || cameraId == null)
            return;
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 90;
            Size[] sizes = map != null ? map.getOutputSizes(ImageFormat.JPEG) : new Size[0];
            // Starts from the first size, or 1920x1080 when none are reported, in which case the
            // loop is skipped and the reader uses 1920x1080.
            pictureSize = sizes.length > 0 ? sizes[0] : new Size(1920, 1080);
            for (Size size : sizes) {
                // Long products avoid int overflow; the strict comparison keeps the earlier size
                // on ties. Example: 4032x3024 (12,192,768) beats 4000x3000 (12,000,000).
                if ((long) size.getWidth() * size.getHeight() > (long) pictureSize.getWidth() * pictureSize.getHeight())
                    pictureSize = size;
            }
            if (activity instanceof CameraActivity)
                ((CameraActivity) activity).setPictureSize(Math.min(pictureSize.getWidth(), pictureSize.getHeight()));
            // maxImages 1: the next capture needs the previous Image closed, which the
            // try-with-resources in onImageAvailable does.
            imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(this::onImageAvailable, backgroundHandler);
            // Captured so onOpened can tell whether closeCamera or a newer open replaced the
            // reader; a stale device is closed instead of used.
            final ImageReader reader = imageReader;
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    if (reader != imageReader) {
                        camera.close();
                        return;
                    }
                    cameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The device is closed and the field cleared so takePicture returns early;
                    // session is left as it was.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                }
            }, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            ParseUtils.log(activity, "Camera2 could not be opened: " + e.getMessage());
        }
    }

    private void startPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(textureView.getWidth(), textureView.getHeight());
            final Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            // Both surfaces must be configured here, because capture requests may target only
            // surfaces that belong to the session.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession captureSession) {
                            session = captureSession;
                            // Autofocus is set on the shared builder before the first repeating
                            // request is built from it.
                            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            try {
                                // The repeating request targets only the preview surface, so the
                                // reader receives frames only from takePicture.
                                session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            } catch (CameraAccessException | RuntimeException e) {
                                ParseUtils.log(getActivity(), "Camera2 preview failed: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession captureSession) {
                            ParseUtils.log(getActivity(), "Camera2 session could not be configured");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            ParseUtils.log(getActivity(), "Camera2 preview could not start: " + e.getMessage());
        }
    }

    private void takePicture() {
        // A press before the session is configured, or after the device is lost, does nothing.
        if (cameraDevice == null || session == null)
            return;
        // Blocks a second request while the single reader slot may still be in use.
        shutter.setEnabled(false);
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            // No capture callback is given; the result arrives through the reader's image
            // listener.
            session.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            ParseUtils.log(getActivity(), "Camera2 capture failed: " + e.getMessage());
            shutter.setEnabled(true);
        }
    }

    /**
     * Saves the JPEG and a square thumbnail, then hands the photo on, on the UI thread.
     */
    private void onImageAvailable(ImageReader reader) {
        // Runs on the background thread; when the fragment is not attached to a CameraActivity it
        // returns at once.
        final Activity activity = getActivity();
        if (!(activity instanceof CameraActivity))
            return;
        final CameraActivity cameraActivity = (CameraActivity) activity;
        int imageType = cameraActivity.getImageType();
        try (Image image = reader.acquireLatestImage()) {
            if (image == null) {
                activity.runOnUiThread(() -> shutter.setEnabled(true));
                return;
            }
            // A JPEG Image has one plane holding the compressed bytes, copied out before the Image
            // is closed.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            // false asks for the full-size file and true for the thumbnail file; if either is
            // null, nothing is written and the shutter is re-enabled.
            File file = CameraActivity.createImageFile(cameraActivity, imageType, false);
            File thumbnailFile = CameraActivity.createImageFile(cameraActivity, imageType, true);
            if (file == null || thumbnailFile == null) {
                activity.runOnUiThread(() -> shutter.setEnabled(true));
                return;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            int thumbnailSize = getResources().getInteger(R.integer.sync_width_thumbnail);
            // Integer division picks the decode step. Example: a 4032-pixel longer side with a
            // thumbnail size of 400 gives 10; a thumbnail size larger than the picture gives 0,
            // raised to 1.
            options.inSampleSize = Math.max(1, Math.max(pictureSize.getWidth(), pictureSize.getHeight()) / thumbnailSize);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // If decoding fails, no thumbnail is written, but the full file and both paths are
            // still passed on.
            if (bitmap != null) {
                try (FileOutputStream out = new FileOutputStream(thumbnailFile)) {
                    // extractThumbnail centre-crops and scales to a square of the configured size,
                    // then saves it as JPEG at quality 80.
                    ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize, thumbnailSize)
                            .compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
            }
            final String path = file.getAbsolutePath();
            final String pathThumbnail = thumbnailFile.getAbsolutePath();
            final String specs = CameraXActivity.createSpecs(cameraActivity, path, 0, false, null);
            // Routing touches activity results, finish and tasks, so it is posted to the UI
            // thread.
            cameraActivity.runOnUiThread(() -> assignImage(cameraActivity, imageType, path, pathThumbnail, specs));
        } catch (IOException | RuntimeException e) {
            ParseUtils.log(activity, "Camera2 photo could not be saved: " + e.getMessage());
            // Any write or decode error shows a storage message and lets the user press the
            // shutter again.
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, R.string.error_storage, Toast.LENGTH_SHORT).show();
                shutter.setEnabled(true);
            });
        }
    }

    /**
     * Same destinations as CameraActivity.assignImage for a photo taken without a helper fragment.
     */
    private void assignImage(CameraActivity activity, int imageType, String path, String pathThumbnail, String specs) {
        Intent intent = activity.getIntent();
        // Profile and pathology photos return only the full path to the caller and finish; no
        // thumbnail or specs are sent.
        if (imageType == GalleryImage.Type.PROFILE_DOCTOR.ordinal() || imageType == GalleryImage.Type.PROFILE_PATIENT.ordinal()) {
            Intent data = new Intent();
            data.putExtra(getString(R.string.profile_picture), path);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else if (imageType == GalleryImage.Type.PATHOLOGY.ordinal()) {
            Intent data = new Intent();
            data.putExtra(getString(R.string.diagnosis_attachment), path);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else if (!intent.getBooleanExtra(getString(R.string.has_parent), true)) {
            HttpRequest.connectServer(activity, new CameraTask(activity, imageType, path, pathThumbnail, specs, false));
        } else if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
            // Uses the current patient's ssid, or -1 with no patient; site, facing and side extras
            // default to -1, the value BodyPartImage uses for unset.
            Patient patient = PageChangeClickListener.Current.getPatient(activity);
            int patientId = patient != null ? patient.getSsid() : -1;
            HttpRequest.connectServer(activity, new CameraTask(activity, path, pathThumbnail, specs, patientId,
                    intent.getIntExtra(getString(R.string.body_site), -1), intent.getIntExtra(getString(R.string.facing), -1),
                    intent.getIntExtra(getString(R.string.body_side), -1), null, false), AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // An ssid or uuid extra attaches the photo to that entry; with neither, the null
            // overload is chosen, and the cast selects it among the constructors.
            int ssid = intent.getIntExtra(getString(R.string.ssid), -1);
            String uuid = intent.getStringExtra(getString(R.string.uuid));
            if (ssid != -1 || uuid != null)
                HttpRequest.connectServer(activity, new CameraTask(activity, imageType, path, pathThumbnail, specs, true, ssid, uuid),
                        AsyncTask.THREAD_POOL_EXECUTOR);
            else
                HttpRequest.connectServer(activity, new CameraTask(activity, imageType, path, pathThumbnail, specs, true, (GalleryImage) null),
                        AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Closes session, device and reader in that order and nulls each, so repeated calls do nothing
     * and a pending onOpened sees the reader change.
     */
    private void closeCamera() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }
}
