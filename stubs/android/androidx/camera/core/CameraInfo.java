/*
 * Plain stand-in for CameraX's androidx.camera.core.CameraInfo (camera-core). A camera is a device that
 * cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3) lacks the
 * pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries. The
 * stand-in camera's sensor sees a frame generated in code; what the app does with it runs for real.
 */
package androidx.camera.core;

import androidx.lifecycle.LiveData;

/**
 * The camera's current state.
 */
public interface CameraInfo {

    /** The zoom ratio and its range, updated whenever the zoom changes. */
    LiveData<ZoomState> getZoomState();
}
