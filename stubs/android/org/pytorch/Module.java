/*
 * Stand-in for PyTorch Mobile's org.pytorch.Module (pytorch_android_lite is Android-only native
 * code that can't load under Robolectric on the JVM, and the app's trained model is not here).
 * The module file is only checked to exist; forward computes its answer from the input tensor
 * with a fixed image-sharpness measure in place of the trained network.
 */
package org.pytorch;

/**
 * A loaded module. Its forward method takes one image tensor of shape [1, C, H, W] and returns
 * two logits [clear, blurry] of shape [1, 2], computed from the variance of the Laplacian of the
 * channel-averaged image: sharp images have strong local second derivatives, blurred ones have
 * few. With v that variance (in the input's units), the logits are ±½·ln(v / SHARPNESS_SCALE),
 * so a softmax gives P(blurry) = SHARPNESS_SCALE / (SHARPNESS_SCALE + v).
 */
public class Module {

    /**
     * Laplacian variance at which the two classes are equally likely. For an image normalised
     * with the torchvision mean/std (one unit is about 57 grey levels), this is roughly a
     * Laplacian variance of 650 on the 0..255 scale.
     */
    private static final double SHARPNESS_SCALE = 0.2;

    Module() {
    }

    /**
     * Runs the module's forward method.
     * @param inputs one tensor of shape [1, C, H, W]
     * @return a tensor of shape [1, 2] holding the logits [clear, blurry]
     * @throws IllegalArgumentException if the input is not one 4-dimensional tensor
     */
    public IValue forward(IValue... inputs) {
        if (inputs.length != 1) {
            throw new IllegalArgumentException("forward expects 1 input, got " + inputs.length);
        }
        Tensor input = inputs[0].toTensor();
        long[] shape = input.shape();
        if (shape.length != 4) {
            throw new IllegalArgumentException("forward expects a [1, C, H, W] tensor");
        }
        int channels = (int) shape[1];
        int height = (int) shape[2];
        int width = (int) shape[3];
        float[] data = input.getDataAsFloatArray();

        // average the channels of the first image in the batch
        float[] grey = new float[height * width];
        for (int c = 0; c < channels; c++) {
            int offset = c * height * width;
            for (int i = 0; i < grey.length; i++) {
                grey[i] += data[offset + i] / channels;
            }
        }

        double v = laplacianVariance(grey, width, height);
        float logit = (float) (0.5 * Math.log((v + 1e-12) / SHARPNESS_SCALE));
        return IValue.from(Tensor.fromBlob(new float[]{logit, -logit}, new long[]{1, 2}));
    }

    /**
     * Variance of the 4-neighbour Laplacian over the inner pixels.
     */
    private static double laplacianVariance(float[] grey, int width, int height) {
        if (width < 3 || height < 3) {
            return 0;
        }
        double sum = 0;
        double sumSquares = 0;
        int n = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                double lap = grey[i - 1] + grey[i + 1] + grey[i - width] + grey[i + width] - 4 * grey[i];
                sum += lap;
                sumSquares += lap * lap;
                n++;
            }
        }
        double mean = sum / n;
        return Math.max(0, sumSquares / n - mean * mean);
    }
}
