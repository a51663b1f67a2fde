/*
 * Plain stand-in for CameraX's in-memory captured frame (androidx.camera.core ImageProxy and the
 * android.media.Image behind it): a camera is a device that cannot run under Robolectric on the
 * JVM, and the only CameraX served here (1.5.3) lacks the pre-1.0 CameraX statics the app calls and
 * needs Kotlin and newer lifecycle libraries. The frame is one the stand-in sensor generated.
 */
package androidx.camera.core.impl;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A captured sensor frame held in memory as an Image, either YUV_420_888 (three planes, the
 * chroma planes at half size) or JPEG (one plane with the compressed bytes).
 */
public final class FrameImageProxy implements ImageProxy {

    private final FrameImage image;

    private FrameImageProxy(FrameImage image) {
        this.image = image;
    }

    /** The frame as YUV_420_888 (full-range BT.601), chroma averaged over each 2 x 2 block. */
    public static FrameImageProxy yuv420(Bitmap frame, long timestamp) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);

        byte[] y = new byte[width * height];
        for (int i = 0; i < argb.length; i++) {
            int r = (argb[i] >> 16) & 0xFF;
            int g = (argb[i] >> 8) & 0xFF;
            int b = argb[i] & 0xFF;
            y[i] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
        }

        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] u = new byte[chromaWidth * chromaHeight];
        byte[] v = new byte[chromaWidth * chromaHeight];
        for (int cy = 0; cy < chromaHeight; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                float r = 0f;
                float g = 0f;
                float b = 0f;
                int count = 0;
                for (int py = 2 * cy; py < Math.min(height, 2 * cy + 2); py++) {
                    for (int px = 2 * cx; px < Math.min(width, 2 * cx + 2); px++) {
                        int c = argb[py * width + px];
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        count++;
                    }
                }
                r /= count;
                g /= count;
                b /= count;
                u[cy * chromaWidth + cx] = (byte) clamp(-0.168736f * r - 0.331264f * g + 0.5f * b + 128f);
                v[cy * chromaWidth + cx] = (byte) clamp(0.5f * r - 0.418688f * g - 0.081312f * b + 128f);
            }
        }

        // Every plane here is tightly packed: row stride equals the plane width and pixel stride
        // is 1. Frames from a real camera may report row strides larger than the width and a
        // chroma pixel stride of 2, so code that assumes this packing can pass here and still fail
        // on a device.
        return new FrameImageProxy(new FrameImage(ImageFormat.YUV_420_888, width, height, timestamp,
                new FramePlane(ByteBuffer.wrap(y), width, 1),
                new FramePlane(ByteBuffer.wrap(u), chromaWidth, 1),
                new FramePlane(ByteBuffer.wrap(v), chromaWidth, 1)));
    }

    /** The frame compressed to JPEG at the given quality. */
    public static FrameImageProxy jpeg(Bitmap frame, int quality, long timestamp) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        return new FrameImageProxy(new FrameImage(ImageFormat.JPEG, frame.getWidth(), frame.getHeight(),
                timestamp, new FramePlane(ByteBuffer.wrap(bytes.toByteArray()), 0, 0)));
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public void close() {
        image.close();
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static final class FrameImage extends Image {
        private final int format;
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        FrameImage(int format, int width, int height, long timestamp, Plane... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.planes = planes;
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            throwISEIfImageIsInvalid();
            return format;
        }

        @Override
        public int getWidth() {
            throwISEIfImageIsInvalid();
            return width;
        }

        @Override
        public int getHeight() {
            throwISEIfImageIsInvalid();
            return height;
        }

        @Override
        public long getTimestamp() {
            throwISEIfImageIsInvalid();
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes.clone();
        }

        @Override
        public void close() {
            // Closing only marks the image invalid, so the getters above then throw
            // IllegalStateException; the byte arrays are not released.
            mIsImageValid = false;
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        FramePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        /**
         * This buffer stays readable after the image is closed, unlike a plane of a real camera
         * Image, whose getBuffer throws IllegalStateException once the image is closed.
         */
        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
