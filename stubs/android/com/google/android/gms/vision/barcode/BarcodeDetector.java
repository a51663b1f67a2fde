/*
 * Stand-in for Mobile Vision's com.google.android.gms.vision.barcode.BarcodeDetector (the rest of
 * play-services-vision is the served 19.0.0). The served detector hands each frame to a native
 * barcode module that Google Play services downloads onto the device, which can't run under
 * Robolectric on the JVM. This one reads the frame's pixels with ZXing (com.google.zxing:core) and
 * reports what it finds as Mobile Vision does: value, format and corners in the upright frame.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the barcode in a frame. Its id in the result is a hash of its value, so the same barcode
 * keeps its tracker from frame to frame.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    private static final BarcodeFormat[] ZXING = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};
    /** Mobile Vision's format of each ZXING entry. */
    private static final int[] FORMATS = {Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR,
            Barcode.DATA_MATRIX, Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A,
            Barcode.UPC_E, Barcode.PDF417, Barcode.AZTEC};

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> possible = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if (formats == Barcode.ALL_FORMATS || (formats & FORMATS[i]) != 0) {
                possible.add(ZXING[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** The barcode in the frame, turned upright by the frame's rotation; empty when there is none. */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer grey = frame.getGrayscaleImageData();
        byte[] luma = new byte[width * height];
        grey.rewind();
        grey.get(luma, 0, Math.min(luma.length, grey.remaining()));
        int turns = frame.getMetadata().getRotation();
        for (int turn = 0; turn < turns; turn++) {
            luma = turnClockwise(luma, width, height);
            int swap = width;
            width = height;
            height = swap;
        }
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            return found;
        } finally {
            reader.reset();
        }
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        barcode.valueFormat = Barcode.TEXT;
        barcode.rawBytes = result.getRawBytes();
        for (int i = 0; i < ZXING.length; i++) {
            if (ZXING[i] == result.getBarcodeFormat()) {
                barcode.format = FORMATS[i];
            }
        }
        barcode.cornerPoints = corners(result.getResultPoints(), height);
        found.append(result.getText().hashCode(), barcode);
        return found;
    }

    @Override
    public boolean isOperational() {
        return true;
    }

    /**
     * The corners of the box around the points ZXing found (two ends of a scan line for linear
     * barcodes, which are given the frame's height / 8 above and below).
     */
    private static Point[] corners(ResultPoint[] points, int height) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (ResultPoint point : points) {
            if (point == null) continue;
            left = Math.min(left, point.getX());
            right = Math.max(right, point.getX());
            top = Math.min(top, point.getY());
            bottom = Math.max(bottom, point.getY());
        }
        if (points.length <= 2) {
            top -= height / 8f;
            bottom += height / 8f;
        }
        return new Point[]{new Point((int) left, (int) top), new Point((int) right, (int) top),
                new Point((int) right, (int) bottom), new Point((int) left, (int) bottom)};
    }

    private static byte[] turnClockwise(byte[] luma, int width, int height) {
        byte[] turned = new byte[luma.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + (height - 1 - y)] = luma[y * width + x];
            }
        }
        return turned;
    }

    /**
     * Builds a detector for the given formats (Barcode.ALL_FORMATS by default).
     */
    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
