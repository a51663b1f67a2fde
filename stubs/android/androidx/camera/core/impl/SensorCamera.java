/*
 * Plain stand-in for a camera device and CameraX's camera object (androidx.camera.*): a camera is
 * a device that cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3)
 * lacks the pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries.
 * Its sensor sees a frame generated in code (FrameGenerator), or a picture held in front of it;
 * zoom, torch and focus keep their state and shape that frame.
 */
package androidx.camera.core.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.view.Surface;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One of the device's cameras: its lens, its zoom, torch and focus state, the use cases bound to
 * it, and its sensor, which renders what the lens sees at the moment of a capture.
 */
public final class SensorCamera implements Camera, CameraControl, CameraInfo {

    private static final float MIN_ZOOM_RATIO = 1f;
    private static final float MAX_ZOOM_RATIO_BACK = 8f;
    private static final float MAX_ZOOM_RATIO_FRONT = 4f;
    /** Extra light on the scene from the torch and from the flash. */
    private static final float TORCH_LIGHT = 0.1f;
    private static final float FLASH_LIGHT = 0.2f;

    /**
     * What the lenses look at instead of the patch of skin: a picture held upright in front of the
     * device (a test's input, e.g. a health card), or null.
     */
    private static volatile Bitmap scene;

    private final int lensFacing;
    /** How far the sensor is turned (clockwise) from the device's natural orientation. */
    private final int sensorOrientation;
    private final float maxZoomRatio;
    private final List<UseCase> useCases = new ArrayList<>();
    private final MutableLiveData<ZoomState> zoomState;
    private final Random sensorNoise = new Random();

    private float zoomRatio = MIN_ZOOM_RATIO;
    private boolean torchOn;
    /** Where the camera focuses and meters (0..1 of the frame); null for the whole frame. */
    private MeteringPoint meteringPoint;

    public SensorCamera(int lensFacing) {
        this.lensFacing = lensFacing;
        boolean front = lensFacing == CameraSelector.LENS_FACING_FRONT;
        this.sensorOrientation = front ? 270 : 90;
        this.maxZoomRatio = front ? MAX_ZOOM_RATIO_FRONT : MAX_ZOOM_RATIO_BACK;
        this.zoomState = new MutableLiveData<>(new Zoom(zoomRatio, MIN_ZOOM_RATIO, maxZoomRatio));
    }

    public int getLensFacing() {
        return lensFacing;
    }

    /** Holds a picture in front of the device's cameras, or takes it away (null). */
    public static void setScene(Bitmap picture) {
        scene = picture;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    @ Binding
    * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * Binds a use case to this camera.
     * @throws IllegalStateException if it is bound to another camera
     */
    public synchronized void attach(UseCase useCase) {
        if (useCase.getCamera() == this) {
            return;
        }
        if (useCase.getCamera() != null) {
            throw new IllegalStateException("Use case " + useCase + " is already bound to another camera");
        }
        useCases.add(useCase);
        useCase.setCamera(this);
    }

    public synchronized void detach(UseCase useCase) {
        if (useCases.remove(useCase)) {
            useCase.setCamera(null);
        }
    }

    public synchronized void detachAll() {
        for (UseCase useCase : new ArrayList<>(useCases)) {
            detach(useCase);
        }
    }

    private void notifyStateChanged() {
        List<UseCase> bound;
        synchronized (this) {
            bound = new ArrayList<>(useCases);
        }
        for (UseCase useCase : bound) {
            useCase.onCameraStateChanged();
        }
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    @ Camera
    * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    @ CameraControl
    * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        synchronized (this) {
            torchOn = torch;
        }
        notifyStateChanged();
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        if (!(ratio >= MIN_ZOOM_RATIO && ratio <= maxZoomRatio)) {
            return Futures.immediateFailedFuture(new IllegalArgumentException(
                    "Requested zoomRatio " + ratio + " is not within valid range ["
                            + MIN_ZOOM_RATIO + " , " + maxZoomRatio + "]"));
        }
        synchronized (this) {
            zoomRatio = ratio;
        }
        ZoomState state = new Zoom(ratio, MIN_ZOOM_RATIO, maxZoomRatio);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            zoomState.setValue(state);
        } else {
            zoomState.postValue(state);
        }
        notifyStateChanged();
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
        MeteringPoint point = action.getMeteringPointsAf().get(0);
        if (!(point.getX() >= 0f && point.getX() <= 1f && point.getY() >= 0f && point.getY() <= 1f)) {
            return Futures.immediateFailedFuture(new IllegalArgumentException(
                    "Metering point (" + point.getX() + ", " + point.getY() + ") is outside the frame"));
        }
        synchronized (this) {
            meteringPoint = point;
        }
        notifyStateChanged();
        return Futures.immediateFuture(null);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    @ CameraInfo
    * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    @ Sensor
    * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * Exposes the sensor once: a width x height frame (landscape, as the sensor is mounted) of what
     * the lens sees at the current zoom, exposed for the metering point, lit by the torch and, when
     * flash is true, by the flash.
     */
    public Bitmap captureFrame(int width, int height, boolean flash) {
        float zoom;
        float meterX;
        float meterY;
        float light;
        synchronized (this) {
            zoom = zoomRatio;
            meterX = meteringPoint != null ? meteringPoint.getX() : Float.NaN;
            meterY = meteringPoint != null ? meteringPoint.getY() : Float.NaN;
            light = 1f + (torchOn ? TORCH_LIGHT : 0f) + (flash ? FLASH_LIGHT : 0f);
        }
        Bitmap picture = scene;
        if (picture != null) {
            return pictureFrame(picture, width, height, zoom, light);
        }
        int[] pixels = FrameGenerator.render(width, height, lensFacing, zoom, meterX, meterY, light, sensorNoise);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The scene picture as the sensor sees it: turned by the sensor's orientation, seen whole at 1x
     * (upright, the frame is height wide and width high) against a grey background, brightened by
     * the light.
     */
    private Bitmap pictureFrame(Bitmap picture, int width, int height, float zoom, float light) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-picture.getWidth() / 2f, -picture.getHeight() / 2f);
        float scale = zoom * Math.min((float) height / picture.getWidth(), (float) width / picture.getHeight());
        matrix.postScale(scale, scale);
        matrix.postRotate(-sensorOrientation);
        matrix.postTranslate(width / 2f, height / 2f);
        ColorMatrix exposure = new ColorMatrix();
        exposure.setScale(light, light, light, 1f);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(exposure));
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int background = Math.min(255, Math.round(0x60 * light));
        frame.eraseColor(0xFF000000 | background << 16 | background << 8 | background);
        new Canvas(frame).drawBitmap(picture, matrix, paint);
        return frame;
    }

    /**
     * Degrees (clockwise) to turn a sensor frame so that it is upright for a target whose rotation
     * is the given Surface.ROTATION_* value.
     */
    public int getRelativeRotationDegrees(int surfaceRotation) {
        int degrees;
        switch (surfaceRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        return lensFacing == CameraSelector.LENS_FACING_FRONT
                ? (sensorOrientation + degrees) % 360
                : (sensorOrientation - degrees + 360) % 360;
    }

    private static final class Zoom implements ZoomState {
        private final float ratio;
        private final float min;
        private final float max;

        Zoom(float ratio, float min, float max) {
            this.ratio = ratio;
            this.min = min;
            this.max = max;
        }

        @Override
        public float getZoomRatio() {
            return ratio;
        }

        @Override
        public float getMaxZoomRatio() {
            return max;
        }

        @Override
        public float getMinZoomRatio() {
            return min;
        }
    }
}
