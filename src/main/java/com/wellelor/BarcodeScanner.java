package com.wellelor;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Activity that scans barcodes with the rear facing camera. Detected barcodes are tracked
 * through {@link BarcodeTrackerFactory} and drawn on an overlay; tapping one returns it
 * to the caller.
 */
public class BarcodeScanner extends AppCompatActivity implements BarcodeGraphicTracker.BarcodeUpdateListener {
    private static final String TAG = "Barcode-reader";
    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;
    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    // Constants used to pass extra data in the intent
    public static final String BarcodeObject = "Barcode";
    private CameraSource mCameraSource;
    private BarcodeGraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private GestureDetector gestureDetector;
    private FrameLayout mPreview;
    private SurfaceView mSurfaceView;
    /**
     * Both flags must be true before the camera starts. The start happens from whichever of
     * startCameraSource or surfaceCreated runs second.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_barcode_scanner);

        mPreview = (FrameLayout) findViewById(R.id.barcodeScannerPreview);

        mGraphicOverlay = (BarcodeGraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);

        // The callback is added before the view joins the layout, so surfaceCreated cannot be
        // missed.
        mSurfaceView = new SurfaceView(this);
        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceCallback());
        mPreview.addView(mSurfaceView);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without permission no camera source exists yet, so the onResume start does nothing until
        // the permission result arrives.
        if (rc != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    RC_HANDLE_CAMERA_PERM);
        } else {
            createCameraSource();
        }

        gestureDetector = new GestureDetector(this, new CaptureGestureListener());
    }

    /**
     * Touch event for the screen
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return gestureDetector.onTouchEvent(e) || super.onTouchEvent(e);
    }

    /**
     * Creates the camera source.  Note that this uses a higher resolution in comparison
     * to other detection examples to enable the barcode detector to detect small barcodes
     * at long distances.
     */
    private void createCameraSource() {
        Context context = getApplicationContext();
        // The builder is not given a format list, so the detector reports all formats.
        // MultiProcessor gives each detected barcode its own tracker from the factory.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());
        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Queries the sticky low storage broadcast; the result is not used.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            registerReceiver(null, lowstorageFilter);
        }
        // The requested size and rate are hints. The camera picks a supported size, which
        // startIfReady reads back with getPreviewSize.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            stop();
        }
    }
    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty results array means the request was interrupted and is treated like a denial,
        // which finishes the activity. On grant, recreate() destroys this instance (its onDestroy
        // releases the source just built) and the new onCreate builds one again.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            createCameraSource();
            recreate();
            return;
        }

        finish();
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        // check that services are available
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The Play services error dialog is shown, but starting is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // After an IOException the source is released and nulled, so later resumes cannot start
        // it.
        if (mCameraSource != null) {
            try {
                // Set before trying. If the surface is not ready yet, surfaceCreated does the
                // start.
                mStartRequested = true;
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Starts the camera source if the underlying surface has been created and the start
     * was previously requested.
     */
    private void startIfReady() throws IOException, SecurityException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            if (mGraphicOverlay != null) {
                Size size = mCameraSource.getPreviewSize();
                // The shorter and longer sides are passed in a fixed order, whatever order the
                // preview reports them in.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());

                mGraphicOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                mGraphicOverlay.clear();
                int previewHeight = size.getHeight();
                int previewWidth = size.getWidth();
                int containerWidth = mPreview.getWidth();
                int containerHeight = mPreview.getHeight();
                // Fit the overlay into the preview container keeping the camera aspect ratio
                int newHeight = (int) ((float)containerWidth / previewHeight * previewWidth);
                if (newHeight > containerHeight) {
                    containerWidth = (int) ((float)containerHeight / (float)previewWidth * (float)previewHeight);
                } else {
                    containerHeight = newHeight;
                }
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) mGraphicOverlay.getLayoutParams();
                layoutParams.height = containerHeight;
                layoutParams.width = containerWidth;
                mGraphicOverlay.setLayoutParams(layoutParams);
                // Every preview child, including the SurfaceView, is laid out to the same box at
                // the origin.
                for (int ic = 0; ic < mPreview.getChildCount(); ++ic) {
                    mPreview.getChildAt(ic).layout(0, 0, containerWidth, containerHeight);
                }
            }
            // Cleared so a later surfaceCreated does not start the camera without a new request.
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (SecurityException se) {
                Log.e(TAG, "Do not have permission to start the camera", se);
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            mSurfaceAvailable = false;
        }

        /**
         * A size or format change leaves the surface available. Only surfaceDestroyed marks it
         * unavailable until the next surfaceCreated.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Stops the camera.
     */
    public void stop() {
        // Stop keeps the source so onResume can start it again. Release nulls it, which makes
        // later start calls do nothing.
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /**
     * onTap is called to capture the barcode under the tap, or else the nearest one, and
     * return it to the caller.
     *
     * @param rawX - the raw position of the tap
     * @param rawY - the raw position of the tap.
     * @return true if the activity is ending.
     */
    private boolean onTap(float rawX, float rawY) {
        int[] location = new int[2];
        mGraphicOverlay.getLocationOnScreen(location);
        // Screen coordinates are made local to the overlay, then divided by its scale factors to
        // reach camera image coordinates.
        float x = (rawX - location[0]) / mGraphicOverlay.getWidthScaleFactor();
        float y = (rawY - location[1]) / mGraphicOverlay.getHeightScaleFactor();
        Barcode best = null;
        float bestDistance = Float.MAX_VALUE;
        for (BarcodeGraphic graphic : mGraphicOverlay.getGraphics()) {
            Barcode barcode = graphic.getBarcode();
            if (barcode.getBoundingBox().contains((int) x, (int) y)) {
                // Exact hit, no need to keep looking.
                best = barcode;
                break;
            }
            float dx = x - barcode.getBoundingBox().centerX();
            float dy = y - barcode.getBoundingBox().centerY();
            float distance = (dx * dx) + (dy * dy);  // actually squared distance
            if (distance < bestDistance) {
                best = barcode;
                bestDistance = distance;
            }
        }

        // Null only when the overlay has no graphics. Otherwise the nearest barcode is returned
        // even when the tap hits no box.
        if (best != null) {
            Intent data = new Intent();
            data.putExtra(BarcodeObject, best);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Gets invoked when a barcode has been detected in the image.
     *
     * @param barcode the barcode corresponding to the barcode that was detected.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
    }

    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            // A tap that returns no barcode falls through to the default handling.
            return onTap(event.getRawX(), event.getRawY()) ||
                    super.onSingleTapConfirmed(event);
        }
    }
}
