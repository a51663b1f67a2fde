/*
 * Stand-in for OpenCV's Android-only org.opencv.android.Utils. The rest of OpenCV comes from the
 * served org.openpnp:opencv jar, which has no org.opencv.android package, so the bitmap/Mat copies
 * are done here in Java through Bitmap.getPixels/setPixels and Mat.get/put.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Copies pixels between Android bitmaps and OpenCV matrices.
 */
public class Utils {

    /**
     * Copies an ARGB_8888 or RGB_565 bitmap into a Mat, which is (re)allocated as
     * height x width CV_8UC4 with the channels in R, G, B, A order.
     * @param bitmap source image
     * @param mat destination
     * @param unPremultiplyAlpha if true, colour channels are divided by alpha; if false they are
     *                           copied as they are
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat, boolean unPremultiplyAlpha) {
        if (bitmap == null || mat == null) {
            throw new IllegalArgumentException("bitmap and mat must not be null");
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 && bitmap.getConfig() != Bitmap.Config.RGB_565) {
            throw new CvException("bitmapToMat: bitmap must be ARGB_8888 or RGB_565");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = (p >>> 24) & 0xFF;
            int r = (p >> 16) & 0xFF;
            int g = (p >> 8) & 0xFF;
            int b = p & 0xFF;
            // getPixels gives unpremultiplied colour, so "unpremultiplying" keeps it as it is and
            // copying "as is" stores the premultiplied values the bitmap holds internally.
            if (!unPremultiplyAlpha && a < 255) {
                r = r * a / 255;
                g = g * a / 255;
                b = b * a / 255;
            }
            rgba[i * 4] = (byte) r;
            rgba[i * 4 + 1] = (byte) g;
            rgba[i * 4 + 2] = (byte) b;
            rgba[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Copies a CV_8UC1 (grey), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat into an ARGB_8888 bitmap of the
     * same size.
     * @param mat source, as many rows as the bitmap is high and as many columns as it is wide
     * @param bitmap destination, mutable
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (mat == null || bitmap == null) {
            throw new IllegalArgumentException("mat and bitmap must not be null");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mat.rows() != height || mat.cols() != width) {
            throw new CvException("matToBitmap: Mat is " + mat.cols() + "x" + mat.rows()
                    + " but the bitmap is " + width + "x" + height);
        }
        int type = mat.type();
        int channels;
        if (type == CvType.CV_8UC1) {
            channels = 1;
        } else if (type == CvType.CV_8UC3) {
            channels = 3;
        } else if (type == CvType.CV_8UC4) {
            channels = 4;
        } else {
            throw new CvException("matToBitmap: Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4");
        }
        byte[] data = new byte[width * height * channels];
        Mat source = mat.isContinuous() ? mat : mat.clone();
        source.get(0, 0, data);

        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * channels;
            int r = data[o] & 0xFF;
            int g = channels == 1 ? r : data[o + 1] & 0xFF;
            int b = channels == 1 ? r : data[o + 2] & 0xFF;
            int a = channels == 4 ? data[o + 3] & 0xFF : 255;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
