/*
 * Plain stand-in for CameraX's androidx.camera.core.UseCase (camera-core). A camera is a device that
 * cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3) lacks the
 * pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries. The
 * stand-in camera's sensor sees a frame generated in code; what the app does with it runs for real.
 */
package androidx.camera.core;

import androidx.camera.core.impl.SensorCamera;

/**
 * Something done with a camera's frames (preview, capture). It is bound to at most one camera.
 */
public abstract class UseCase {

    private SensorCamera camera;

    /** The camera this use case is bound to, or null. Used by the camera library itself. */
    public final SensorCamera getCamera() {
        return camera;
    }

    /** Called by the camera when it binds (camera) or unbinds (null) this use case. */
    public final void setCamera(SensorCamera camera) {
        this.camera = camera;
        onCameraStateChanged();
    }

    /**
     * Called by the camera library when this use case was bound or unbound, or when the bound
     * camera's zoom, torch or focus changed.
     */
    public void onCameraStateChanged() {
    }
}
