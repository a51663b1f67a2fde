/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo.inapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.marketo.inapp.models.InAppCloseButton;

/**
 * The cross that closes an in-app message, drawn in the tint colour in one of the
 * InAppCloseButton styles.
 */
public class CloseButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private InAppCloseButton.b_2 style = InAppCloseButton.b_2.STYLE1;

    private int tint = Color.BLACK;

    public CloseButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setStyle(final InAppCloseButton.b_2 style) {
        this.style = style;
        invalidate();
    }

    public void setTint(final int tint) {
        this.tint = tint;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final float size = Math.min(getWidth(), getHeight());
        final float centre = size / 2f;
        final float stroke = size / 12f;
        paint.setStrokeWidth(stroke);
        paint.setColor(tint);
        int crossColour = tint;
        switch (style) {
            case STYLE2:
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centre, centre, centre - stroke, paint);
                break;
            case STYLE3:
            case STYLE5:
                // The cross is cut out of a disc of the tint colour.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centre, centre, centre, paint);
                crossColour = Color.WHITE;
                break;
            case STYLE4:
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(stroke, stroke, size - stroke, size - stroke, paint);
                break;
            default:
                break;
        }
        paint.setColor(crossColour);
        final float inset = size * 0.3f;
        canvas.drawLine(inset, inset, size - inset, size - inset, paint);
        canvas.drawLine(size - inset, inset, inset, size - inset, paint);
    }
}
