/*
 * Draws one tracked barcode on the overlay as a stroked rectangle around it, with its raw value
 * written at the rectangle's lower-left corner. The tracker passes each new detection to
 * updateItem, which stores it and asks the overlay to redraw. The overlay's onDraw then calls
 * draw, which maps the box corners from camera-image to view coordinates through the inherited
 * translate helpers.
 */
package com.wellelor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws one detected barcode on the overlay: a frame around it and its value.
 */
public class BarcodeGraphic extends BarcodeGraphicOverlay.Graphic {
    private static final int[] COLORS = {Color.BLUE, Color.CYAN, Color.GREEN};
    /**
     * Shared by every instance and advanced before use, so the first graphic gets index 1 (cyan),
     * the next green, then blue, then cyan again.
     */
    private static int nextColor = 0;

    private final Paint rectPaint;
    private final Paint textPaint;
    /**
     * Written by the detector's thread in updateItem and read by the UI thread in draw, so
     * volatile makes the newest detection visible to draw.
     */
    private volatile Barcode barcode;

    BarcodeGraphic(BarcodeGraphicOverlay overlay) {
        super(overlay);
        // Successive barcodes take turns through the colours, so neighbours differ.
        nextColor = (nextColor + 1) % COLORS.length;
        int color = COLORS[nextColor];

        rectPaint = new Paint();
        rectPaint.setColor(color);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTextSize(36.0f);
    }

    public Barcode getBarcode() {
        return barcode;
    }

    /**
     * Takes the newest detection of this barcode and redraws.
     */
    void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local so that the null check and the drawing use the same detection,
        // even if updateItem replaces it meanwhile.
        Barcode current = barcode;
        if (current == null)
            return;
        RectF rect = new RectF(current.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, rectPaint);
        canvas.drawText(current.rawValue, rect.left, rect.bottom, textPaint);
    }
}
