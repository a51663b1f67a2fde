/*
 * Plain stand-in for CameraX's androidx.camera.core.CameraXConfig (camera-core). A camera is a
 * device that cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3)
 * lacks the pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries.
 * The stand-in camera's sensor sees a frame generated in code.
 */
package androidx.camera.core;

/**
 * Configuration of the camera system: which cameras (lens facings) the device has.
 */
public final class CameraXConfig {

    private final int[] lensFacings;

    /** A config for a device with cameras of the given lens facings (CameraSelector.LENS_FACING_*). */
    public CameraXConfig(int... lensFacings) {
        this.lensFacings = lensFacings.clone();
    }

    /** The lens facings of the device's cameras, in order of preference. */
    public int[] getLensFacings() {
        return lensFacings.clone();
    }
}
