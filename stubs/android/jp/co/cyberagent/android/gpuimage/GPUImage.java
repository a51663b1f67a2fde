/*
 * Stand-in for GPUImage's GPUImage (jp.co.cyberagent.android:gpuimage 1.x). The served 2.1.0 renames
 * its filters and renders through OpenGL ES, which does not run on the JVM under Robolectric, so
 * this applies the filter to the bitmap's pixels on the CPU. Only the members the app calls.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private GPUImageSobelEdgeDetection filter;
    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageSobelEdgeDetection filter) {
        this.filter = filter;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    /**
     * @return a new bitmap: the image with the filter applied, or a copy of it without a filter
     */
    public Bitmap getBitmapWithFilterApplied() {
        if (filter == null) {
            return image.copy(Bitmap.Config.ARGB_8888, true);
        }
        return filter.apply(image);
    }
}
