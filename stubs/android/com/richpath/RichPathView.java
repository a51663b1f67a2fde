/*
 * Stand-in for RichPath's com.richpath.RichPathView, which no registry here serves. A small
 * working replacement: a view that draws the RichPaths added to it, scaled to fit, and tells a
 * listener which one the user tapped.
 */
package com.richpath;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows outlines. The viewport (the coordinate space of the paths) is the one of the vector the
 * view shows (android:viewportWidth / android:viewportHeight in the layout), else it runs from
 * (0, 0) to the right and bottom edges of the paths added so far; it is scaled uniformly to fit
 * the view and centred.
 */
public class RichPathView extends View {

    private final List<RichPath> paths = new ArrayList<>();
    private RichPath.OnPathClickListener onPathClickListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF viewport = new RectF();
    /** Viewport to view coordinates, as last drawn or laid out. */
    private final Matrix toView = new Matrix();

    public RichPathView(Context context) {
        this(context, null);
    }

    public RichPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RichPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.viewportWidth, android.R.attr.viewportHeight});
        viewport.set(0, 0, a.getFloat(0, 0), a.getFloat(1, 0));
        a.recycle();
    }

    /**
     * Adds a path on top of the ones already shown.
     */
    public void addPath(RichPath path) {
        paths.add(path);
        path.setView(this);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        viewport.union(0, 0, bounds.right, bounds.bottom);
        requestLayout();
        invalidate();
    }

    /**
     * @param listener told of the topmost path under each tap
     */
    public void setOnPathClickListener(RichPath.OnPathClickListener listener) {
        onPathClickListener = listener;
    }

    /**
     * Without an exact height, the view is as high as the viewport fitted to its width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int wanted = getSuggestedMinimumHeight();
        if (viewport.width() > 0) {
            wanted = Math.max(wanted, (int) Math.ceil(width * viewport.height() / viewport.width()));
        }
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!updateMatrix()) {
            return;
        }
        canvas.save();
        canvas.concat(toView);
        for (RichPath path : paths) {
            paint.setColor(path.getStrokeColor());
            paint.setStrokeWidth(path.getStrokeWidth());
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onPathClickListener == null || !updateMatrix()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                RichPath path = pathAt(event.getX(), event.getY());
                if (path != null) {
                    onPathClickListener.onClick(path);
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * @return the last-added path whose area holds the view point, or null
     */
    private RichPath pathAt(float x, float y) {
        Matrix toViewport = new Matrix();
        if (!toView.invert(toViewport)) {
            return null;
        }
        float[] point = {x, y};
        toViewport.mapPoints(point);
        Region clip = new Region((int) Math.floor(viewport.left), (int) Math.floor(viewport.top),
                (int) Math.ceil(viewport.right), (int) Math.ceil(viewport.bottom));
        for (int i = paths.size() - 1; i >= 0; i--) {
            Region region = new Region();
            region.setPath(paths.get(i), clip);
            if (region.contains((int) point[0], (int) point[1])) {
                return paths.get(i);
            }
        }
        return null;
    }

    /**
     * @return false when there is nothing to show or no room to show it
     */
    private boolean updateMatrix() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (viewport.width() <= 0 || viewport.height() <= 0 || width <= 0 || height <= 0) {
            return false;
        }
        float scale = Math.min(width / viewport.width(), height / viewport.height());
        toView.reset();
        toView.postTranslate(-viewport.left, -viewport.top);
        toView.postScale(scale, scale);
        toView.postTranslate(getPaddingLeft() + (width - viewport.width() * scale) / 2,
                getPaddingTop() + (height - viewport.height() * scale) / 2);
        return true;
    }
}
