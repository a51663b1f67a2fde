/*
 * Plain stand-in for CameraX's androidx.camera.core.ImageCapture (camera-core). A camera is a
 * device that cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3)
 * lacks the pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries.
 * The stand-in camera's sensor sees a frame generated in code; a capture saves that frame as a
 * real JPEG file or hands it over in memory, and everything after it runs for real.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.Surface;

import androidx.camera.core.impl.FrameImageProxy;
import androidx.camera.core.impl.SensorCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Takes pictures with the bound camera. The sensor is exposed at once on the calling thread; the
 * result (or error) is handed to the callback through the given executor.
 */
public final class ImageCapture extends UseCase {

    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    /** Size of a full sensor frame, landscape as the sensor is mounted. */
    private static final int FRAME_WIDTH = 1280;
    private static final int FRAME_HEIGHT = 960;

    private final int captureMode;
    private final int bufferFormat;
    private int flashMode = FLASH_MODE_OFF;
    private int targetRotation = Surface.ROTATION_0;

    private ImageCapture(int captureMode, int bufferFormat) {
        this.captureMode = captureMode;
        this.bufferFormat = bufferFormat;
    }

    /** The device rotation (Surface.ROTATION_*) the pictures are oriented for. */
    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    /** FLASH_MODE_ON fires the flash on every following capture. */
    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    /**
     * Saves a frame as a JPEG at the options' file, with its orientation for the target rotation,
     * its date and whether the flash fired in the EXIF data.
     */
    public void takePicture(OutputFileOptions outputFileOptions, Executor executor,
                            OnImageSavedCallback callback) {
        SensorCamera camera = getCamera();
        if (camera == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to a valid Camera", null)));
            return;
        }
        boolean flash = flashMode == FLASH_MODE_ON;
        Bitmap frame = camera.captureFrame(FRAME_WIDTH, FRAME_HEIGHT, flash);
        File file = outputFileOptions.file;
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality(), out)) {
                    throw new IOException("JPEG encoding failed");
                }
            }
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    String.valueOf(exifOrientation(camera.getRelativeRotationDegrees(targetRotation))));
            exif.setAttribute(ExifInterface.TAG_DATETIME,
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
            exif.setAttribute(ExifInterface.TAG_FLASH, flash ? "1" : "0");
            exif.saveAttributes();
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (IOException e) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException("Failed to write the captured image to " + file, e)));
        } finally {
            frame.recycle();
        }
    }

    /** Hands over a frame in memory, in the buffer format set on the builder (JPEG by default). */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        SensorCamera camera = getCamera();
        if (camera == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to a valid Camera", null)));
            return;
        }
        Bitmap frame = camera.captureFrame(FRAME_WIDTH, FRAME_HEIGHT, flashMode == FLASH_MODE_ON);
        long timestamp = SystemClock.elapsedRealtimeNanos();
        ImageProxy image = bufferFormat == ImageFormat.YUV_420_888
                ? FrameImageProxy.yuv420(frame, timestamp)
                : FrameImageProxy.jpeg(frame, jpegQuality(), timestamp);
        frame.recycle();
        executor.execute(() -> callback.onCaptureSuccess(image));
    }

    /** Lower for the faster capture mode, as a camera's JPEG encoder is set. */
    private int jpegQuality() {
        return captureMode == CAPTURE_MODE_MINIMIZE_LATENCY ? 95 : 100;
    }

    private static int exifOrientation(int degrees) {
        switch (degrees) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public static final class Builder {
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;
        private int bufferFormat = ImageFormat.JPEG;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        /** ImageFormat.YUV_420_888 or ImageFormat.JPEG, for in-memory captures. */
        public Builder setBufferFormat(int bufferFormat) {
            this.bufferFormat = bufferFormat;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode, bufferFormat);
        }
    }

    /**
     * Where a picture is saved.
     */
    public static final class OutputFileOptions {
        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /**
     * The outcome of a saved picture.
     */
    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    /**
     * Told when a picture was saved to its file, or why it could not be.
     */
    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    /**
     * Told when a picture was captured in memory, or why it could not be.
     */
    public abstract static class OnImageCapturedCallback {
        /** Receives the frame; this default just closes it, so overrides close it themselves or call up. */
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }
}
