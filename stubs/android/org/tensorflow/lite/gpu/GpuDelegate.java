/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.gpu.GpuDelegate (tensorflow-lite-gpu is
 * Android-only native code that can't load under Robolectric on the JVM). There is no GPU here:
 * an interpreter given this delegate computes exactly as without it.
 */
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

/**
 * Asks the interpreter to run the model on the GPU.
 */
public class GpuDelegate implements Delegate {

    public GpuDelegate() {
    }
}
