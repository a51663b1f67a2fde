package core.util;

import android.content.res.Resources;

/**
 * Unit conversion for the in-app message layouts.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Converts density-independent pixels to pixels of the device screen.
     */
    public static float dpToPx(final float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
