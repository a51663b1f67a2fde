/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo.inapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.marketo.inapp.models.InAppImage;

/**
 * The image view of an in-app message, which takes the message's own scale type.
 */
public class ScalableImageView extends ImageView {

    public ScalableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScale(final InAppImage.b_2 scale) {
        switch (scale) {
            case FIT:
                setScaleType(ScaleType.FIT_CENTER);
                break;
            case STRETCH:
                setScaleType(ScaleType.FIT_XY);
                break;
            case CENTER:
                setScaleType(ScaleType.CENTER);
                break;
            default:
                setScaleType(ScaleType.CENTER_CROP);
                break;
        }
    }
}
