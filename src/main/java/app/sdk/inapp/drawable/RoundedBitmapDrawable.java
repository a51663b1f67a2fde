package app.sdk.inapp.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Draws a bitmap into its bounds with rounded corners and an optional border. The bitmap is
 * placed by scaleType: CENTER_CROP fills the bounds, FIT_XY stretches, any other type fits the
 * whole bitmap centred. Callers that change scaleType or borderWidth directly call refresh.
 */
public class RoundedBitmapDrawable extends Drawable {

    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    public float borderWidth;

    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Bitmap bitmap;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final BitmapShader shader;

    private final RectF drawRect = new RectF();

    private float cornerRadius;

    public RoundedBitmapDrawable(final Bitmap bitmap) {
        this.bitmap = bitmap;
        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.bitmapPaint.setShader(this.shader);
        this.borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(final int color) {
        this.borderPaint.setColor(color);
        invalidateSelf();
    }

    public void setCornerRadius(final float radius) {
        this.cornerRadius = radius;
        invalidateSelf();
    }

    /**
     * Recomputes where the bitmap is drawn within the bounds.
     */
    public void refresh() {
        final Rect bounds = getBounds();
        final float width = bitmap.getWidth();
        final float height = bitmap.getHeight();
        float scaleX = bounds.width() / width;
        float scaleY = bounds.height() / height;
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        } else if (scaleType != ImageView.ScaleType.FIT_XY) {
            scaleX = scaleY = Math.min(scaleX, scaleY);
        }
        // The bitmap is centred. When it is fitted, the drawn area shrinks to the bitmap, so the
        // corners round the image and not the empty space around it.
        final float left = bounds.exactCenterX() - width * scaleX / 2f;
        final float top = bounds.exactCenterY() - height * scaleY / 2f;
        drawRect.set(bounds);
        drawRect.intersect(left, top, left + width * scaleX, top + height * scaleY);
        final Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(left, top);
        shader.setLocalMatrix(matrix);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        refresh();
    }

    @Override
    public void draw(final Canvas canvas) {
        canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, bitmapPaint);
        if (borderWidth > 0) {
            // The stroke is centred on its path, so the path is inset by half the width.
            final float inset = borderWidth / 2f;
            final RectF borderRect = new RectF(drawRect);
            borderRect.inset(inset, inset);
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(final int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
