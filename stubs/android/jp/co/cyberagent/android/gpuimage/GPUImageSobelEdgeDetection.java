/*
 * Stand-in for GPUImage's Sobel edge detection filter (jp.co.cyberagent.android:gpuimage 1.x; see
 * GPUImage.java for why): the Sobel gradient magnitude of the luminance, computed on the CPU, with
 * neighbours taken lineSize pixels apart as the GPU filter's texel step does.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GPUImageSobelEdgeDetection {

    private float lineSize = 1.0f;

    public void setLineSize(float size) {
        lineSize = size;
    }

    Bitmap apply(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] luminance = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            luminance[i] = (0.2125f * Color.red(c) + 0.7154f * Color.green(c) + 0.0721f * Color.blue(c)) / 255f;
        }
        // The step is rounded to whole pixels and kept at 1 or more, so a line size of 0.5 or 0
        // samples neighbours 1 pixel away; the GPU filter instead steps by the fractional offset,
        // blending between pixels, and a size of 0 gives it no edges.
        int step = Math.max(1, Math.round(lineSize));
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float topLeft = at(luminance, width, height, x - step, y - step);
                float top = at(luminance, width, height, x, y - step);
                float topRight = at(luminance, width, height, x + step, y - step);
                float left = at(luminance, width, height, x - step, y);
                float right = at(luminance, width, height, x + step, y);
                float bottomLeft = at(luminance, width, height, x - step, y + step);
                float bottom = at(luminance, width, height, x, y + step);
                float bottomRight = at(luminance, width, height, x + step, y + step);
                float h = -topLeft - 2 * top - topRight + bottomLeft + 2 * bottom + bottomRight;
                float v = -bottomLeft - 2 * left - topLeft + bottomRight + 2 * right + topRight;
                int magnitude = Math.min(255, Math.round((float) Math.sqrt(h * h + v * v) * 255));
                out[y * width + x] = Color.rgb(magnitude, magnitude, magnitude);
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, width, 0, 0, width, height);
        return result;
    }

    private static float at(float[] luminance, int width, int height, int x, int y) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        return luminance[y * width + x];
    }
}
