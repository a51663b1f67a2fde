/*
 * Stand-in for PyTorch Mobile's org.pytorch.torchvision.TensorImageUtils (pytorch_android_torchvision
 * is Android-only native code that can't load under Robolectric on the JVM). The conversion is
 * done here in Java from the image's real pixels.
 */
package org.pytorch.torchvision;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Turns camera images into normalised float tensors.
 */
public final class TensorImageUtils {

    /**
     * Per-channel mean and standard deviation (R, G, B) that torchvision's ImageNet models use.
     */
    public static float[] TORCHVISION_NORM_MEAN_RGB = new float[]{0.485f, 0.456f, 0.406f};
    public static float[] TORCHVISION_NORM_STD_RGB = new float[]{0.229f, 0.224f, 0.225f};

    private TensorImageUtils() {
    }

    /**
     * Rotates a YUV_420_888 image clockwise by rotateCWDegrees, takes the largest centred region
     * with the tensor's aspect ratio, scales it to tensorWidth x tensorHeight (nearest pixel) and
     * writes it as normalised floats, channel by channel (all R, then all G, then all B), at
     * outBufferOffset: value = (channel / 255 - mean) / std.
     * @throws IllegalArgumentException if the image is not YUV_420_888, the rotation is not a
     *                                  multiple of 90, or the buffer is too small
     */
    public static void imageYUV420CenterCropToFloatBuffer(Image image, int rotateCWDegrees,
                                                          int tensorWidth, int tensorHeight,
                                                          float[] normMeanRGB, float[] normStdRGB,
                                                          FloatBuffer outBuffer, int outBufferOffset) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Image format must be YUV_420_888, was " + image.getFormat());
        }
        int rotation = ((rotateCWDegrees % 360) + 360) % 360;
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("rotateCWDegrees must be a multiple of 90");
        }
        int planeSize = tensorWidth * tensorHeight;
        if (outBuffer.capacity() < outBufferOffset + 3 * planeSize) {
            throw new IllegalArgumentException("outBuffer is too small for a 3x" + tensorHeight + "x" + tensorWidth + " tensor");
        }

        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();

        // size of the image after rotation, and the centred crop in it
        boolean swap = rotation == 90 || rotation == 270;
        int rotatedWidth = swap ? height : width;
        int rotatedHeight = swap ? width : height;
        double cropWidth;
        double cropHeight;
        if ((long) rotatedWidth * tensorHeight > (long) rotatedHeight * tensorWidth) {
            cropHeight = rotatedHeight;
            cropWidth = (double) rotatedHeight * tensorWidth / tensorHeight;
        } else {
            cropWidth = rotatedWidth;
            cropHeight = (double) rotatedWidth * tensorHeight / tensorWidth;
        }
        double cropLeft = (rotatedWidth - cropWidth) / 2;
        double cropTop = (rotatedHeight - cropHeight) / 2;

        for (int ty = 0; ty < tensorHeight; ty++) {
            int ry = clamp((int) (cropTop + (ty + 0.5) * cropHeight / tensorHeight), rotatedHeight);
            for (int tx = 0; tx < tensorWidth; tx++) {
                int rx = clamp((int) (cropLeft + (tx + 0.5) * cropWidth / tensorWidth), rotatedWidth);

                // point of the source image that lands at (rx, ry) after the rotation
                int sx;
                int sy;
                switch (rotation) {
                    case 90:
                        sx = ry;
                        sy = height - 1 - rx;
                        break;
                    case 180:
                        sx = width - 1 - rx;
                        sy = height - 1 - ry;
                        break;
                    case 270:
                        sx = width - 1 - ry;
                        sy = rx;
                        break;
                    default:
                        sx = rx;
                        sy = ry;
                        break;
                }

                int yValue = yBuffer.get(sy * yRowStride + sx * yPixelStride) & 0xFF;
                int uvIndex = (sy / 2) * uvRowStride + (sx / 2) * uvPixelStride;
                int u = (uBuffer.get(uvIndex) & 0xFF) - 128;
                int v = (vBuffer.get(uvIndex) & 0xFF) - 128;

                // full-range BT.601, as camera JPEGs use
                float r = clampColour(yValue + 1.402f * v);
                float g = clampColour(yValue - 0.344136f * u - 0.714136f * v);
                float b = clampColour(yValue + 1.772f * u);

                int index = outBufferOffset + ty * tensorWidth + tx;
                outBuffer.put(index, (r / 255f - normMeanRGB[0]) / normStdRGB[0]);
                outBuffer.put(index + planeSize, (g / 255f - normMeanRGB[1]) / normStdRGB[1]);
                outBuffer.put(index + 2 * planeSize, (b / 255f - normMeanRGB[2]) / normStdRGB[2]);
            }
        }
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }

    private static float clampColour(float value) {
        return Math.max(0f, Math.min(255f, value));
    }
}
