/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Delegate (tensorflow-lite is Android-only
 * native code that can't load under Robolectric on the JVM).
 */
package org.tensorflow.lite;

/**
 * Something that can run (part of) a model instead of the interpreter's own CPU kernels.
 */
public interface Delegate {
}
