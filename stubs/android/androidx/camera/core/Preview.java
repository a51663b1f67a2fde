/*
 * Plain stand-in for CameraX's androidx.camera.core.Preview (camera-core). A camera is a device that
 * cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3) lacks the
 * pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries. The
 * stand-in camera's sensor sees a frame generated in code; the preview shows it.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.camera.core.impl.SensorCamera;

/**
 * Streams what the bound camera sees to a surface provider (e.g. a PreviewView): a new frame when
 * the provider is set and whenever the camera's zoom, torch or focus changes.
 */
public final class Preview extends UseCase {

    /** Size of the preview stream, landscape as the sensor is mounted. */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    /** Sets where the frames go; they are handed over on the main thread. */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        onCameraStateChanged();
    }

    @Override
    public void onCameraStateChanged() {
        SensorCamera camera = getCamera();
        SurfaceProvider provider = surfaceProvider;
        if (camera == null || provider == null) {
            return;
        }
        Bitmap frame = camera.captureFrame(FRAME_WIDTH, FRAME_HEIGHT, false);
        // Shown upright for the display in its natural orientation, and mirrored for the front
        // lens, as a camera preview is.
        Matrix matrix = new Matrix();
        matrix.postRotate(camera.getRelativeRotationDegrees(Surface.ROTATION_0));
        if (camera.getLensFacing() == CameraSelector.LENS_FACING_FRONT) {
            matrix.postScale(-1f, 1f);
        }
        Bitmap shown = Bitmap.createBitmap(frame, 0, 0, FRAME_WIDTH, FRAME_HEIGHT, matrix, false);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            provider.onFrameAvailable(shown);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> provider.onFrameAvailable(shown));
        }
    }

    /**
     * Receives the preview's frames.
     */
    public interface SurfaceProvider {
        /** A new frame, turned upright for the display. */
        void onFrameAvailable(Bitmap frame);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
