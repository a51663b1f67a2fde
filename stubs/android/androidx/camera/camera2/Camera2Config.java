/*
 * Plain stand-in for CameraX's androidx.camera.camera2.Camera2Config (camera-camera2). A camera is
 * a device that cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3)
 * lacks the pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries.
 * The stand-in device has a back and a front camera whose sensors see a frame generated in code.
 */
package androidx.camera.camera2;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;

/**
 * The configuration of the device's camera system.
 */
public final class Camera2Config {

    private Camera2Config() {
    }

    /** The device's cameras: the back camera first, then the front one. */
    public static CameraXConfig defaultConfig() {
        return new CameraXConfig(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT);
    }
}
