/*
 * Plain stand-in for CameraX's androidx.camera.core.SurfaceOrientedMeteringPointFactory (camera-core). A camera is a device that
 * cannot run under Robolectric on the JVM, and the only CameraX served here (1.5.3) lacks the
 * pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle libraries. The
 * stand-in camera's sensor sees a frame generated in code; what the app does with it runs for real.
 */
package androidx.camera.core;

/**
 * Makes metering points from positions on a surface of the given size (e.g. a view's pixels).
 */
public class SurfaceOrientedMeteringPointFactory {

    private final float width;
    private final float height;

    public SurfaceOrientedMeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** The point at (x, y) of the surface, normalised by the surface size. */
    public final MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x / width, y / height);
    }
}
