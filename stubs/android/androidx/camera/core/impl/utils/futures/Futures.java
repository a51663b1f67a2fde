/*
 * Plain stand-in for CameraX's future helpers (camera-core). A camera is a device that cannot run
 * under Robolectric on the JVM, and the only CameraX served here (1.5.3) lacks the pre-1.0 CameraX
 * statics the app calls and needs Kotlin and newer lifecycle libraries, so androidx.camera.* is
 * replaced by a stand-in whose sensor sees a frame generated in code. The stand-in camera answers
 * at once, so its futures are already done when handed back.
 */
package androidx.camera.core.impl.utils.futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Futures that are complete when made.
 */
public final class Futures {

    private Futures() {
    }

    /** A future that has the given value. */
    public static <V> ListenableFuture<V> immediateFuture(V value) {
        return new DoneFuture<>(value, null);
    }

    /** A future that failed with the given cause; get() throws it wrapped in an ExecutionException. */
    public static <V> ListenableFuture<V> immediateFailedFuture(Throwable cause) {
        return new DoneFuture<>(null, cause);
    }

    private static final class DoneFuture<V> implements ListenableFuture<V> {
        private final V value;
        private final Throwable cause;

        DoneFuture(V value, Throwable cause) {
            this.value = value;
            this.cause = cause;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            // Listeners still go through the executor, as for any future.
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() throws ExecutionException {
            if (cause != null) {
                throw new ExecutionException(cause);
            }
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws ExecutionException {
            return get();
        }
    }
}
