/*
 * Stand-in for PyTorch Mobile's org.pytorch.IValue (pytorch_android_lite is Android-only native
 * code that can't load under Robolectric on the JVM). Holds the tensors passed into and out of a
 * Module.
 */
package org.pytorch;

/**
 * A value passed to or returned by a module's method; here always a tensor.
 */
public class IValue {

    private final Tensor tensor;

    private IValue(Tensor tensor) {
        this.tensor = tensor;
    }

    public static IValue from(Tensor tensor) {
        return new IValue(tensor);
    }

    /**
     * @throws IllegalStateException if the value holds no tensor
     */
    public Tensor toTensor() {
        if (tensor == null) {
            throw new IllegalStateException("IValue is not a tensor");
        }
        return tensor;
    }
}
