/*
 * Plain stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (camera-lifecycle).
 * A camera is a device that cannot run under Robolectric on the JVM, and the only CameraX served
 * here (1.5.3) lacks the pre-1.0 CameraX statics the app calls and needs Kotlin and newer
 * lifecycle libraries. The stand-in cameras' sensors see a frame generated in code.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.CameraRepository;
import androidx.camera.core.impl.SensorCamera;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds use cases to a camera for as long as a lifecycle owner lives: they are unbound when it is
 * destroyed, or by unbindAll.
 */
public final class ProcessCameraProvider {

    private static ProcessCameraProvider instance;

    private final List<Binding> bindings = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /** The process's provider; opens the device's cameras first if CameraX is not initialized. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (!CameraX.isInitialized()) {
            CameraX.initialize(context, Camera2Config.defaultConfig());
        }
        synchronized (ProcessCameraProvider.class) {
            if (instance == null) {
                instance = new ProcessCameraProvider();
            }
            return Futures.immediateFuture(instance);
        }
    }

    /**
     * Binds the use cases to the camera the selector picks, until the owner is destroyed.
     * @throws IllegalArgumentException if the owner is already destroyed or no camera matches
     * @throws IllegalStateException    if a use case is bound to another camera
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
                                  UseCase... useCases) {
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind use cases to a destroyed lifecycle");
        }
        SensorCamera camera = CameraRepository.getCamera(cameraSelector.getLensFacing());
        for (UseCase useCase : useCases) {
            if (useCase.getCamera() != null && useCase.getCamera() != camera) {
                throw new IllegalStateException("Use case " + useCase + " is already bound to another camera");
            }
        }
        Binding binding = new Binding(lifecycle, camera);
        for (UseCase useCase : useCases) {
            camera.attach(useCase);
            binding.useCases.add(useCase);
        }
        synchronized (this) {
            bindings.add(binding);
        }
        lifecycle.addObserver(binding);
        return camera;
    }

    /** Unbinds every use case bound through this provider. */
    public void unbindAll() {
        List<Binding> all;
        synchronized (this) {
            all = new ArrayList<>(bindings);
            bindings.clear();
        }
        for (Binding binding : all) {
            binding.release();
        }
    }

    /**
     * Use cases bound to one camera for one lifecycle.
     */
    private final class Binding implements LifecycleEventObserver {
        private final Lifecycle lifecycle;
        private final SensorCamera camera;
        private final List<UseCase> useCases = new ArrayList<>();

        Binding(Lifecycle lifecycle, SensorCamera camera) {
            this.lifecycle = lifecycle;
            this.camera = camera;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                synchronized (ProcessCameraProvider.this) {
                    bindings.remove(this);
                }
                release();
            }
        }

        void release() {
            lifecycle.removeObserver(this);
            for (UseCase useCase : useCases) {
                camera.detach(useCase);
            }
        }
    }
}
