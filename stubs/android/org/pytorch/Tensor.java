/*
 * Stand-in for PyTorch Mobile's org.pytorch.Tensor (pytorch_android_lite is Android-only native
 * code that can't load under Robolectric on the JVM). A plain Java holder of float data and shape.
 */
package org.pytorch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * A float tensor: the data in row-major order plus its shape.
 */
public final class Tensor {

    private final FloatBuffer data;
    private final long[] shape;

    private Tensor(FloatBuffer data, long[] shape) {
        this.data = data;
        this.shape = shape.clone();
    }

    /**
     * @return a direct buffer in native byte order for numElements floats
     */
    public static FloatBuffer allocateFloatBuffer(int numElements) {
        return ByteBuffer.allocateDirect(numElements * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Wraps the buffer without copying, so later writes into it change the tensor.
     * @throws IllegalArgumentException if the buffer's capacity does not match the shape
     */
    public static Tensor fromBlob(FloatBuffer data, long[] shape) {
        checkShape(data.capacity(), shape);
        return new Tensor(data, shape);
    }

    /**
     * Copies the array into a new tensor.
     * @throws IllegalArgumentException if the array's length does not match the shape
     */
    public static Tensor fromBlob(float[] data, long[] shape) {
        checkShape(data.length, shape);
        FloatBuffer buffer = allocateFloatBuffer(data.length);
        buffer.put(data);
        buffer.rewind();
        return new Tensor(buffer, shape);
    }

    public long[] shape() {
        return shape.clone();
    }

    /**
     * @return a copy of all elements, in row-major order
     */
    public float[] getDataAsFloatArray() {
        float[] result = new float[data.capacity()];
        for (int i = 0; i < result.length; i++) {
            result[i] = data.get(i);
        }
        return result;
    }

    private static void checkShape(int numElements, long[] shape) {
        long n = 1;
        for (long d : shape) {
            if (d < 0) {
                throw new IllegalArgumentException("negative dimension in shape " + Arrays.toString(shape));
            }
            n *= d;
        }
        if (n != numElements) {
            throw new IllegalArgumentException("shape " + Arrays.toString(shape) + " needs " + n
                    + " elements, data has " + numElements);
        }
    }
}
