/*
 * Plain stand-in for CameraX's androidx.camera.core.CameraControl (camera-core). A camera is a device that
 * cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3) lacks the
 * pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries. The
 * stand-in camera's sensor sees a frame generated in code; what the app does with it runs for real.
 */
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Changes to the camera that apply to every use case bound to it.
 */
public interface CameraControl {

    /** Turns the torch on or off; it lights every following frame. */
    ListenableFuture<Void> enableTorch(boolean torch);

    /**
     * Sets the zoom ratio. A ratio outside the camera's range gives a failed future and leaves the
     * zoom as it was.
     */
    ListenableFuture<Void> setZoomRatio(float ratio);

    /** Focuses and meters at the action's point. */
    ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action);
}
