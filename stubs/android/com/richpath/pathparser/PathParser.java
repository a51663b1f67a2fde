/*
 * Stand-in for RichPath's com.richpath.pathparser.PathParser, which no registry here serves.
 * It hands on to androidx.core.graphics.PathParser (androidx.core 1.3.2), which parses the same
 * SVG/vector-drawable path data.
 */
package com.richpath.pathparser;

import android.graphics.Path;

/**
 * Turns SVG path data ("M10,10 L20,20 Z" ...) into a Path.
 */
public class PathParser {

    /**
     * @param pathData path data as in a vector drawable's android:pathData
     * @return the path
     * @throws RuntimeException if the data can't be parsed
     */
    public static Path createPathFromPathData(String pathData) {
        return androidx.core.graphics.PathParser.createPathFromPathData(pathData);
    }
}
