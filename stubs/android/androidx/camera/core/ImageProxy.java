/*
 * Plain stand-in for CameraX's androidx.camera.core.ImageProxy (camera-core). A camera is a device that
 * cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3) lacks the
 * pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries. The
 * stand-in camera's sensor sees a frame generated in code; what the app does with it runs for real.
 */
package androidx.camera.core;

import android.media.Image;

/**
 * A captured frame held in memory. It must be closed once used.
 */
public interface ImageProxy extends AutoCloseable {

    /** The frame as an Image (its planes hold the pixels in the capture's buffer format). */
    Image getImage();

    /** Frees the frame; its Image is no longer valid afterwards. */
    @Override
    void close();
}
