/*
 * Stand-in for SimpleCropView's com.isseiaoki.simplecropview.CropImageView, which no registry
 * here serves. A small working replacement: an ImageView that shows a bitmap fitted inside a
 * margin of one handle size, with a crop frame the user drags (inside to move it, a corner to
 * resize it) in a free or square mode.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view with a crop frame.
 */
public class CropImageView extends ImageView {

    /**
     * Shape of the crop frame.
     */
    public enum CropMode {
        /** any width and height */
        FREE,
        /** width equals height */
        SQUARE
    }

    /** Handle size, which is also the margin around the image, in dp. */
    private static final float HANDLE_SIZE_DP = 24;
    /** Default smallest frame side, in dp. */
    private static final float MIN_FRAME_SIZE_DP = 50;

    private static final int TOUCH_NONE = -1;
    private static final int TOUCH_MOVE = 4;
    // corners 0..3: left-top, right-top, left-bottom, right-bottom

    private final float handleSize;
    private float minFrameSize;
    private CropMode cropMode = CropMode.FREE;
    private boolean cropEnabled = true;

    private Bitmap bitmap;
    /** Where the image is drawn, in view pixels. */
    private final RectF imageRect = new RectF();
    /** The crop frame, in view pixels, always inside imageRect. */
    private final RectF frameRect = new RectF();

    private int touchMode = TOUCH_NONE;
    private float lastX;
    private float lastY;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint overlayPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        handleSize = HANDLE_SIZE_DP * density;
        minFrameSize = MIN_FRAME_SIZE_DP * density;
        overlayPaint.setColor(0xAA000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(density);
        handlePaint.setColor(Color.WHITE);
    }

    /**
     * Shows the bitmap (or nothing, for null) and puts the crop frame back over the whole image.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        layoutImage();
        resetFrame();
        invalidate();
    }

    /**
     * Sets the frame's shape and puts the frame back over the largest such area of the image.
     */
    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
        invalidate();
    }

    /**
     * Shows or hides the frame. While it is hidden the frame can't be moved.
     */
    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
        touchMode = TOUCH_NONE;
        invalidate();
    }

    /**
     * Sets the smallest side the user can shrink the frame to (never more than the image's).
     */
    public void setMinFrameSizeInPx(int minSize) {
        minFrameSize = minSize;
    }

    /**
     * @return the crop frame relative to the top-left corner of the image as shown, in view
     * pixels. The image is shown fitted inside the view less a margin of one handle size (24dp) on
     * each side, so for an image that fills that width, bitmap pixels are these values times
     * bitmap width / (view width - 2 handle sizes). Empty before the view is laid out.
     */
    public RectF getActualCropRect() {
        if (imageRect.isEmpty()) {
            return new RectF();
        }
        return new RectF(frameRect.left - imageRect.left, frameRect.top - imageRect.top,
                frameRect.right - imageRect.left, frameRect.bottom - imageRect.top);
    }

    /**
     * Without an exact height, the view is as high as the image fitted to its width, plus the
     * margins.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int wanted = getSuggestedMinimumHeight();
        if (bitmap != null && bitmap.getWidth() > 0) {
            float shownWidth = Math.max(0, width - 2 * handleSize);
            wanted = Math.max(wanted, (int) Math.ceil(shownWidth * bitmap.getHeight() / bitmap.getWidth() + 2 * handleSize));
        }
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
        resetFrame();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled() || imageRect.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        if (!cropEnabled) {
            return;
        }
        // dim the image outside the frame
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frameRect.top, overlayPaint);
        canvas.drawRect(imageRect.left, frameRect.bottom, imageRect.right, imageRect.bottom, overlayPaint);
        canvas.drawRect(imageRect.left, frameRect.top, frameRect.left, frameRect.bottom, overlayPaint);
        canvas.drawRect(frameRect.right, frameRect.top, imageRect.right, frameRect.bottom, overlayPaint);
        canvas.drawRect(frameRect, framePaint);
        float radius = handleSize / 2;
        canvas.drawCircle(frameRect.left, frameRect.top, radius, handlePaint);
        canvas.drawCircle(frameRect.right, frameRect.top, radius, handlePaint);
        canvas.drawCircle(frameRect.left, frameRect.bottom, radius, handlePaint);
        canvas.drawCircle(frameRect.right, frameRect.bottom, radius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled || bitmap == null || imageRect.isEmpty()) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = touchedPart(x, y);
                lastX = x;
                lastY = y;
                if (touchMode == TOUCH_NONE) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH_MOVE) {
                    moveFrame(x - lastX, y - lastY);
                } else if (touchMode != TOUCH_NONE) {
                    dragCorner(touchMode, x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return touchMode != TOUCH_NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = touchMode != TOUCH_NONE;
                touchMode = TOUCH_NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return handled;
            default:
                return touchMode != TOUCH_NONE;
        }
    }

    /**
     * @return the corner (0..3) within one handle size of the point, else TOUCH_MOVE inside the
     * frame, else TOUCH_NONE
     */
    private int touchedPart(float x, float y) {
        float[][] corners = {
                {frameRect.left, frameRect.top}, {frameRect.right, frameRect.top},
                {frameRect.left, frameRect.bottom}, {frameRect.right, frameRect.bottom}};
        for (int c = 0; c < corners.length; c++) {
            if (Math.hypot(x - corners[c][0], y - corners[c][1]) <= handleSize) {
                return c;
            }
        }
        return frameRect.contains(x, y) ? TOUCH_MOVE : TOUCH_NONE;
    }

    private void moveFrame(float dx, float dy) {
        dx = Math.max(imageRect.left - frameRect.left, Math.min(imageRect.right - frameRect.right, dx));
        dy = Math.max(imageRect.top - frameRect.top, Math.min(imageRect.bottom - frameRect.bottom, dy));
        frameRect.offset(dx, dy);
    }

    /**
     * Moves one corner to the point, keeping the opposite corner where it is, the frame inside
     * the image, no side below the minimum and, in square mode, both sides equal.
     */
    private void dragCorner(int corner, float x, float y) {
        boolean left = corner == 0 || corner == 2;
        boolean top = corner == 0 || corner == 1;
        float oppositeX = left ? frameRect.right : frameRect.left;
        float oppositeY = top ? frameRect.bottom : frameRect.top;
        float maxWidth = left ? oppositeX - imageRect.left : imageRect.right - oppositeX;
        float maxHeight = top ? oppositeY - imageRect.top : imageRect.bottom - oppositeY;
        float min = minimumSide();

        float width = left ? oppositeX - x : x - oppositeX;
        float height = top ? oppositeY - y : y - oppositeY;
        if (cropMode == CropMode.SQUARE) {
            float side = (width + height) / 2;
            side = Math.max(min, Math.min(Math.min(maxWidth, maxHeight), side));
            width = side;
            height = side;
        } else {
            width = Math.max(min, Math.min(maxWidth, width));
            height = Math.max(min, Math.min(maxHeight, height));
        }
        if (left) {
            frameRect.left = oppositeX - width;
        } else {
            frameRect.right = oppositeX + width;
        }
        if (top) {
            frameRect.top = oppositeY - height;
        } else {
            frameRect.bottom = oppositeY + height;
        }
    }

    private float minimumSide() {
        return Math.min(minFrameSize, Math.min(imageRect.width(), imageRect.height()));
    }

    /**
     * Fits the bitmap, keeping its aspect ratio, centred inside the view less the margins.
     */
    private void layoutImage() {
        float availableWidth = getWidth() - 2 * handleSize;
        float availableHeight = getHeight() - 2 * handleSize;
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0
                || availableWidth <= 0 || availableHeight <= 0) {
            imageRect.setEmpty();
            return;
        }
        float scale = Math.min(availableWidth / bitmap.getWidth(), availableHeight / bitmap.getHeight());
        float shownWidth = bitmap.getWidth() * scale;
        float shownHeight = bitmap.getHeight() * scale;
        float left = (getWidth() - shownWidth) / 2;
        float top = (getHeight() - shownHeight) / 2;
        imageRect.set(left, top, left + shownWidth, top + shownHeight);
    }

    /**
     * Frame over the whole image (free) or the largest centred square of it.
     */
    private void resetFrame() {
        if (imageRect.isEmpty()) {
            frameRect.setEmpty();
            return;
        }
        if (cropMode == CropMode.SQUARE) {
            float side = Math.min(imageRect.width(), imageRect.height());
            float left = imageRect.centerX() - side / 2;
            float top = imageRect.centerY() - side / 2;
            frameRect.set(left, top, left + side, top + side);
        } else {
            frameRect.set(imageRect);
        }
    }
}
