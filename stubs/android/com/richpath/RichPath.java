/*
 * Stand-in for RichPath's com.richpath.RichPath, which no registry here serves. Part of a small
 * working replacement: a Path with a name and stroke settings, drawn and hit-tested by
 * RichPathView.
 */
package com.richpath;

import android.graphics.Path;

import com.richpath.pathparser.PathParser;

/**
 * One named outline, in the coordinates of its RichPathView's viewport.
 */
public class RichPath extends Path {

    /**
     * Told which path the user tapped.
     */
    public interface OnPathClickListener {
        void onClick(RichPath richPath);
    }

    private String name;
    private int strokeColor = 0xFF000000;
    private float strokeWidth = 1;
    /** The view showing this path, redrawn when its look changes. */
    private RichPathView view;

    /**
     * @param pathData SVG path data
     */
    public RichPath(String pathData) {
        this(PathParser.createPathFromPathData(pathData));
    }

    /**
     * @param src path whose outline is copied
     */
    public RichPath(Path src) {
        super(src);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        redraw();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * @param strokeWidth line width in viewport units
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        redraw();
    }

    void setView(RichPathView view) {
        this.view = view;
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
