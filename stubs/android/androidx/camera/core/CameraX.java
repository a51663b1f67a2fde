/*
 * Plain stand-in for CameraX's androidx.camera.core.CameraX (camera-core, pre-1.0 static form). A
 * camera is a device that cannot run under Robolectric on the JVM, and the only CameraX served
 * here (1.5.3) lacks these statics and needs Kotlin and newer lifecycle libraries. The stand-in
 * camera's sensor sees a frame generated in code; everything after a capture runs for real.
 */
package androidx.camera.core;

import android.content.Context;

import androidx.camera.core.impl.CameraRepository;
import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Process-wide start and stop of the camera system.
 */
public final class CameraX {

    private CameraX() {
    }

    /** True once initialize has opened the cameras and shutdown has not closed them since. */
    public static boolean isInitialized() {
        return CameraRepository.isOpen();
    }

    /**
     * Opens the device's cameras that the config names. Opening an already open camera system
     * keeps the cameras as they are. The cameras here need nothing from the context.
     */
    public static ListenableFuture<Void> initialize(Context context, CameraXConfig config) {
        CameraRepository.open(config);
        return Futures.immediateFuture(null);
    }

    /** Unbinds every use case and closes the cameras; their zoom, torch and focus are forgotten. */
    public static ListenableFuture<Void> shutdown() {
        CameraRepository.close();
        return Futures.immediateFuture(null);
    }
}
