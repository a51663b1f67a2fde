/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (tensorflow-lite is Android-only
 * native code that can't load under Robolectric on the JVM, and the app's trained model is not
 * here). The model buffer is kept but not executed: run computes an image feature vector from the
 * input pixels with fixed, hand-made features (pooled colour, texture, gradient-orientation and
 * histogram statistics), so that similar images give nearby vectors.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an image-embedding model: one square RGB image in, one feature vector per output row out.
 */
public class Interpreter {

    /**
     * Settings for an interpreter. The stand-in computes the same result whatever they are.
     */
    public static class Options {

        private int numThreads = -1;
        private boolean useNNAPI;
        private final List<Delegate> delegates = new ArrayList<>();

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            this.useNNAPI = useNNAPI;
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }

    /** Cells per side of the grid for colour, gradient and texture means. */
    private static final int GRID = 8;
    /** Cells per side of the grid for orientation histograms. */
    private static final int ORIENTATION_GRID = 4;
    private static final int ORIENTATION_BINS = 8;
    private static final int HISTOGRAM_BINS = 16;

    private final ByteBuffer model;
    private final Options options;

    /**
     * @param model the model file's bytes (kept, not executed)
     * @param options interpreter settings
     */
    public Interpreter(ByteBuffer model, Options options) {
        if (model == null) {
            throw new IllegalArgumentException("model must not be null");
        }
        this.model = model;
        this.options = options;
    }

    /**
     * Computes the feature vector of one image.
     * @param input a ByteBuffer of floats (in the buffer's byte order) holding one square image,
     *              height x width x 3 (R, G, B), values in 0..1
     * @param output a float[rows][n]: every row gets the image's feature vector (the first n of
     *               its 512 values, repeated if n is larger)
     * @throws IllegalArgumentException if the input or output is not of that form
     */
    public void run(Object input, Object output) {
        if (!(input instanceof ByteBuffer)) {
            throw new IllegalArgumentException("input must be a ByteBuffer of floats");
        }
        if (!(output instanceof float[][])) {
            throw new IllegalArgumentException("output must be a float[][]");
        }
        ByteBuffer bytes = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order());
        int values = bytes.capacity() / 4;
        int side = (int) Math.round(Math.sqrt(values / 3.0));
        if (side * side * 3 != values || side < GRID) {
            throw new IllegalArgumentException("input must hold a square RGB image, got " + values + " floats");
        }
        float[] pixels = new float[values];
        for (int i = 0; i < values; i++) {
            pixels[i] = bytes.getFloat(i * 4);
        }

        float[] features = features(pixels, side);
        for (float[] row : (float[][]) output) {
            for (int i = 0; i < row.length; i++) {
                row[i] = features[i % features.length];
            }
        }
    }

    /**
     * 512 features of a side x side RGB image:
     * 192 per-cell colour means (8x8 cells x R, G, B), 64 per-cell gradient magnitude means,
     * 64 per-cell brightness standard deviations, 128 gradient-orientation histograms
     * (4x4 cells x 8 directions, weighted by magnitude), 48 colour histograms (3 channels x 16
     * bins, fractions of pixels) and 16 whole-image statistics.
     */
    private static float[] features(float[] rgb, int side) {
        int n = side * side;
        float[] grey = new float[n];
        for (int i = 0; i < n; i++) {
            grey[i] = (rgb[i * 3] + rgb[i * 3 + 1] + rgb[i * 3 + 2]) / 3f;
        }
        float[] gx = new float[n];
        float[] gy = new float[n];
        float[] magnitude = new float[n];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int i = y * side + x;
                gx[i] = (grey[y * side + Math.min(x + 1, side - 1)] - grey[y * side + Math.max(x - 1, 0)]) / 2f;
                gy[i] = (grey[Math.min(y + 1, side - 1) * side + x] - grey[Math.max(y - 1, 0) * side + x]) / 2f;
                magnitude[i] = (float) Math.hypot(gx[i], gy[i]);
            }
        }

        float[] f = new float[GRID * GRID * 5 + ORIENTATION_GRID * ORIENTATION_GRID * ORIENTATION_BINS
                + 3 * HISTOGRAM_BINS + 16];
        int k = 0;

        // colour, gradient and texture per cell
        int colourStart = k;
        int gradientStart = colourStart + GRID * GRID * 3;
        int textureStart = gradientStart + GRID * GRID;
        for (int cy = 0; cy < GRID; cy++) {
            for (int cx = 0; cx < GRID; cx++) {
                int cell = cy * GRID + cx;
                double r = 0, g = 0, b = 0, m = 0, s = 0, ss = 0;
                int count = 0;
                for (int y = cy * side / GRID; y < (cy + 1) * side / GRID; y++) {
                    for (int x = cx * side / GRID; x < (cx + 1) * side / GRID; x++) {
                        int i = y * side + x;
                        r += rgb[i * 3];
                        g += rgb[i * 3 + 1];
                        b += rgb[i * 3 + 2];
                        m += magnitude[i];
                        s += grey[i];
                        ss += grey[i] * grey[i];
                        count++;
                    }
                }
                f[colourStart + cell * 3] = (float) (r / count);
                f[colourStart + cell * 3 + 1] = (float) (g / count);
                f[colourStart + cell * 3 + 2] = (float) (b / count);
                f[gradientStart + cell] = (float) (m / count);
                double mean = s / count;
                f[textureStart + cell] = (float) Math.sqrt(Math.max(0, ss / count - mean * mean));
            }
        }
        k = textureStart + GRID * GRID;

        // gradient orientation per cell: mean gradient magnitude per direction
        for (int cy = 0; cy < ORIENTATION_GRID; cy++) {
            for (int cx = 0; cx < ORIENTATION_GRID; cx++) {
                int base = k + (cy * ORIENTATION_GRID + cx) * ORIENTATION_BINS;
                int count = 0;
                for (int y = cy * side / ORIENTATION_GRID; y < (cy + 1) * side / ORIENTATION_GRID; y++) {
                    for (int x = cx * side / ORIENTATION_GRID; x < (cx + 1) * side / ORIENTATION_GRID; x++) {
                        int i = y * side + x;
                        double angle = Math.atan2(gy[i], gx[i]) + Math.PI;
                        int bin = Math.min(ORIENTATION_BINS - 1, (int) (angle / (2 * Math.PI) * ORIENTATION_BINS));
                        f[base + bin] += magnitude[i];
                        count++;
                    }
                }
                for (int bin = 0; bin < ORIENTATION_BINS; bin++) {
                    f[base + bin] /= count;
                }
            }
        }
        k += ORIENTATION_GRID * ORIENTATION_GRID * ORIENTATION_BINS;

        // colour histograms
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                int bin = Math.max(0, Math.min(HISTOGRAM_BINS - 1, (int) (rgb[i * 3 + c] * HISTOGRAM_BINS)));
                f[k + c * HISTOGRAM_BINS + bin] += 1f / n;
            }
        }
        k += 3 * HISTOGRAM_BINS;

        // whole-image statistics
        double[] sum = new double[3];
        double[] sumSquares = new double[3];
        double greySum = 0, greySquares = 0, magnitudeSum = 0, magnitudeSquares = 0;
        double absGx = 0, absGy = 0, dark = 0, bright = 0, redGreen = 0, yellowBlue = 0;
        for (int i = 0; i < n; i++) {
            float r = rgb[i * 3], g = rgb[i * 3 + 1], b = rgb[i * 3 + 2];
            for (int c = 0; c < 3; c++) {
                sum[c] += rgb[i * 3 + c];
                sumSquares[c] += rgb[i * 3 + c] * rgb[i * 3 + c];
            }
            greySum += grey[i];
            greySquares += grey[i] * grey[i];
            magnitudeSum += magnitude[i];
            magnitudeSquares += magnitude[i] * magnitude[i];
            absGx += Math.abs(gx[i]);
            absGy += Math.abs(gy[i]);
            dark += grey[i] < 0.25f ? 1 : 0;
            bright += grey[i] > 0.75f ? 1 : 0;
            redGreen += Math.abs(r - g);
            yellowBlue += Math.abs((r + g) / 2 - b);
        }
        for (int c = 0; c < 3; c++) {
            f[k + c] = (float) (sum[c] / n);
            f[k + 3 + c] = (float) Math.sqrt(Math.max(0, sumSquares[c] / n - (sum[c] / n) * (sum[c] / n)));
        }
        f[k + 6] = (float) (greySum / n);
        f[k + 7] = (float) Math.sqrt(Math.max(0, greySquares / n - (greySum / n) * (greySum / n)));
        f[k + 8] = (float) (magnitudeSum / n);
        f[k + 9] = (float) Math.sqrt(Math.max(0, magnitudeSquares / n - (magnitudeSum / n) * (magnitudeSum / n)));
        f[k + 10] = (float) (absGx / n);
        f[k + 11] = (float) (absGy / n);
        f[k + 12] = (float) (dark / n);
        f[k + 13] = (float) (bright / n);
        f[k + 14] = (float) (redGreen / n);
        f[k + 15] = (float) (yellowBlue / n);
        return f;
    }
}
