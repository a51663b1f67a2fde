/*
 * Plain stand-in for the device's set of cameras as CameraX sees it (androidx.camera.*): a camera
 * is a device that cannot run under Robolectric on the JVM, and the only CameraX served here
 * (1.5.3) lacks the pre-1.0 CameraX statics the app calls and needs Kotlin and newer lifecycle
 * libraries. The cameras are SensorCameras whose sensors see a frame generated in code.
 */
package androidx.camera.core.impl;

import androidx.camera.core.CameraXConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process's open cameras, one per lens facing the config names.
 */
public final class CameraRepository {

    private static final Map<Integer, SensorCamera> cameras = new LinkedHashMap<>();
    private static boolean open;

    private CameraRepository() {
    }

    public static synchronized boolean isOpen() {
        return open;
    }

    /** Opens a camera for each lens in the config; cameras already open are kept as they are. */
    public static synchronized void open(CameraXConfig config) {
        if (open) {
            return;
        }
        for (int lensFacing : config.getLensFacings()) {
            cameras.put(lensFacing, new SensorCamera(lensFacing));
        }
        open = true;
    }

    /** Unbinds every use case and closes the cameras. */
    public static synchronized void close() {
        for (SensorCamera camera : cameras.values()) {
            camera.detachAll();
        }
        cameras.clear();
        open = false;
    }

    /**
     * The camera with the given lens facing, or the first camera when lensFacing is null.
     * @throws IllegalStateException    if the cameras are not open
     * @throws IllegalArgumentException if the device has no such camera
     */
    public static synchronized SensorCamera getCamera(Integer lensFacing) {
        if (!open) {
            throw new IllegalStateException("CameraX is not initialized");
        }
        SensorCamera camera = lensFacing == null
                ? (cameras.isEmpty() ? null : cameras.values().iterator().next())
                : cameras.get(lensFacing);
        if (camera == null) {
            throw new IllegalArgumentException("No available camera can be found for lens facing " + lensFacing);
        }
        return camera;
    }
}
