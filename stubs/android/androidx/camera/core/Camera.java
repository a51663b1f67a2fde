/*
 * Plain stand-in for CameraX's androidx.camera.core.Camera (camera-core). A camera is a device that
 * cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3) lacks the
 * pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries. The
 * stand-in camera's sensor sees a frame generated in code; what the app does with it runs for real.
 */
package androidx.camera.core;

/**
 * A camera bound to a lifecycle, with its controls and its current state.
 */
public interface Camera {

    /** Zoom, torch and focus of the camera. */
    CameraControl getCameraControl();

    /** The camera's current state (zoom). */
    CameraInfo getCameraInfo();
}
