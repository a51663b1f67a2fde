/*
 * Plain stand-in for CameraX's androidx.camera.core.CameraSelector (camera-core). A camera is a
 * device that cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3)
 * lacks the pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries.
 * The stand-in camera's sensor sees a frame generated in code.
 */
package androidx.camera.core;

import androidx.annotation.Nullable;

/**
 * Picks one of the device's cameras by the way its lens faces.
 */
public final class CameraSelector {

    /** The camera on the screen side. */
    public static final int LENS_FACING_FRONT = 0;
    /** The camera on the back of the device. */
    public static final int LENS_FACING_BACK = 1;

    private final Integer lensFacing;

    private CameraSelector(Integer lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** The lens facing required, or null when any camera will do. */
    @Nullable
    public Integer getLensFacing() {
        return lensFacing;
    }

    public static final class Builder {
        private Integer lensFacing;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
