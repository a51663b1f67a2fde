/*
 * Plain stand-in for Guava's com.google.common.util.concurrent.ListenableFuture, which the
 * CameraX stand-in (androidx.camera.*) hands back. Guava is only on the test class path here (it
 * comes with Robolectric), not on the app's, so main code gets this interface. It has the same
 * shape as Guava's (a Future plus addListener), so either one can be loaded at test time.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} that runs listeners once its result is ready.
 */
public interface ListenableFuture<V> extends Future<V> {

    /**
     * Runs the listener on the executor once the future is done (at once if it already is).
     */
    void addListener(Runnable listener, Executor executor);
}
