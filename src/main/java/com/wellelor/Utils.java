/*
 * Animates views open and shut, keeps and resolves the app's accent color, recolors whole view
 * trees with it, gives the toolbar a light style and copies bundled assets into internal storage.
 * setClinicColor stores a color string in shared preferences, getAppColor turns it into a color
 * int, and the tint and border helpers build on that result. The two-argument setAppColor decides
 * whether recoloring is needed and hands off to the four-argument form, which walks every
 * descendant found by getAllViews and swaps colors by widget type. setToolbarLight tags the
 * toolbar so that isToolbarLight, and through it setAppColor, can recognise it later.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {
    /**
     * Measures the view at its parent's exact width with unbounded height to learn its natural
     * height, then grows it linearly from one pixel; the parent must already be laid out, since a
     * parent width of 0 gives a wrong target height.
     */
    static void expandView(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(),
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Shrinking to one pixel before making the view visible keeps it from appearing at full
        // height before the first animation frame.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height becomes WRAP_CONTENT rather than the measured
                // number, so content added later can still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Starts from the current measured height, so the view should have been laid out; on the last
     * frame only the visibility changes to GONE, and the height keeps its last shrunk value until
     * expandView resets it.
     */
    static void collapseView(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Returns descendants depth-first in pre-order, each child followed by its own subtree; a
     * ViewGroup root is not included, a non-group root is returned alone, and null gives an empty
     * list.
     */
    private static List<View> getAllViews(View view) {
        List<View> result = new ArrayList<>();
        if (view == null) {
            return result;
        }
        if (!(view instanceof ViewGroup)) {
            return Collections.singletonList(view);
        }
        ViewGroup vg = (ViewGroup) view;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View innerView = vg.getChildAt(i);
            result.add(innerView);
            result.addAll(getAllViews(innerView));
        }
        return result;
    }

    /**
     * Removing the key on null or empty input makes getAppColor fall back to the R.color.app_color
     * resource.
     */
    public static void setClinicColor(Context context, String color) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences),
                Context.MODE_PRIVATE);
        if (color == null || color.isEmpty()) {
            sharedPrefs.edit().remove(context.getString(R.string.key_app_color)).apply();
        } else {
            sharedPrefs.edit().putString(context.getString(R.string.key_app_color), color).apply();
        }
    }

    /**
     * Compares against the resource default, not the color stored by setClinicColor.
     */
    public static boolean isAppColor(Context context, @ColorInt int color) {
        return color == ContextCompat.getColor(context, R.color.app_color);
    }

    /**
     * Precedence: DermTech blue, then teal for any non-skin app, then the stored string, then the
     * resource default; a value like "1A2B3C" gets "#" prepended, and a string that fails to parse
     * is logged and falls through to the default.
     */
    public static @ColorInt int getAppColor(Context context) {
        if (WelleLorApplication.isDermTech()) {
            return ContextCompat.getColor(context, R.color.dermtech_blue);
        }
        if (!WelleLorApplication.isSkin_app()) {
            return ContextCompat.getColor(context, R.color.teal);
        }
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences),
                Context.MODE_PRIVATE);
        String appColor = sharedPrefs.getString(context.getString(R.string.key_app_color), null);
        if (appColor != null && !appColor.isEmpty()) {
            try {
                if (!appColor.startsWith("#")) {
                    appColor = "#" + appColor;
                }
                return Color.parseColor(appColor);
            } catch (Exception e) {
                ParseUtils.log(context, e, Utils.class, "Exception setting app color " + appColor, "",
                        ParseUtils.ActionType.none, "", "");
            }
        }
        return ContextCompat.getColor(context, R.color.app_color);
    }

    /**
     * For the skin app the enabled color is reused with alpha 80 of 255, about 31% opacity,
     * instead of a separate resource.
     */
    private static @ColorInt int getAppColorDisabled(Context context) {
        if (!WelleLorApplication.isSkin_app()) {
            return ContextCompat.getColor(context, R.color.app_color_disabled);
        } else {
            return ColorUtils.setAlphaComponent(getAppColor(context), 80);
        }
    }

    /**
     * ColorStateList picks the first state set that matches, so checked views get the app color
     * and all others the grey listed under the negated state.
     */
    public static ColorStateList getAppColorStateListChecked(Context context) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}
        };
        @ColorInt int[] colors = new int[]{
                getAppColor(context),
                ContextCompat.getColor(context, R.color.dermtech_grey)
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Replaces any existing background with a white fill and a rounded stroke in the app color,
     * using dimension resources for width and radius.
     */
    public static void setAppColorBorder(Context context, View view) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFFFFFFFF); // Changes this drawable to use a single color instead of a gradient
        int borderSize = context.getResources().getDimensionPixelOffset(R.dimen.border_size);
        gd.setStroke(borderSize, getAppColor(context));
        int borderRadius = context.getResources().getDimensionPixelOffset(R.dimen.border_size_round);
        gd.setCornerRadius(borderRadius);
        view.setBackground(gd);
    }

    /**
     * Two independent steps: a toolbar tagged as light has its icon color swapped for the app
     * color, then, for the skin app only, the given view tree is recolored from the default to the
     * stored color.
     */
    public static void setAppColor(Context context, View view) {
        if (WelleLorApplication.isWelleLorApp() && context instanceof Activity) {
            Toolbar toolbar = ((Activity) context).findViewById(R.id.toolbar);
            if (isToolbarLight(toolbar)) {
                setAppColor(context, toolbar, ContextCompat.getColor(context, R.color.iconColor), getAppColor(context));
            }
        }

        if (WelleLorApplication.isSkin_app() && (context != null)) {
            @ColorInt int newColor = getAppColor(context);
            @ColorInt int defaultColor = ContextCompat.getColor(context, R.color.app_color);
            // Returning here skips the whole walk, including the compound-button and
            // clickable-text tints that the four-argument form applies whatever colorToReplace is.
            if (newColor == ContextCompat.getColor(context, R.color.app_color)) {
                // Do nothing
                return;
            }
            setAppColor(context, view, defaultColor, newColor);
        }
    }

    public static void setAppColor(Context context, View view, @ColorInt int colorToReplace, @ColorInt int newColor) {
        List<View> allViews = getAllViews(view);
        for (View v : allViews) {
            // By De Morgan, this block takes every view except a TextView or ProgressBar with a
            // StateListDrawable background that is not a ToggleButton; those excepted views skip
            // to the end, where their whole background is filtered.
            if (!(v instanceof TextView) && !(v instanceof ProgressBar)
                    || !(v.getBackground() instanceof StateListDrawable) || (v instanceof ToggleButton)) {

                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    // Text using the clickable color list gets an enabled/disabled pair built from
                    // the app color; other text is changed only when its current color exactly
                    // equals colorToReplace.
                    if (tv.getTextColors().equals(ContextCompat.getColorStateList(context, R.color.clickable_text_color))) {
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_enabled},
                                new int[]{-android.R.attr.state_enabled}
                        };
                        @ColorInt int[] colors = new int[]{
                                getAppColor(context),
                                getAppColorDisabled(context)
                        };
                        tv.setTextColor(new ColorStateList(states, colors));
                        continue;
                    } else if (colorToReplace == tv.getCurrentTextColor()) {
                        tv.setTextColor(newColor);
                        continue;
                    }
                }

                if (v instanceof ImageView) {
                    ImageView iv = (ImageView) v;
                    // Only images with a tint list are compared, using its default color; a match
                    // is replaced by a color filter rather than a new tint list.
                    ColorStateList imageTintList = ImageViewCompat.getImageTintList(iv);
                    if (imageTintList != null) {
                        int tintColor = imageTintList.getDefaultColor();
                        if (colorToReplace == tintColor) {
                            iv.setColorFilter(newColor);
                            continue;
                        }
                    }
                }

                // Every CompoundButton is tinted with the checked list regardless of
                // colorToReplace; a SwitchCompat's checked track uses the translucent disabled
                // color composited over white, giving an opaque lighter shade of the app color.
                if (v instanceof CompoundButton) {
                    ColorStateList csl = getAppColorStateListChecked(context);
                    CompoundButton cb = (CompoundButton) v;
                    CompoundButtonCompat.setButtonTintList(cb, csl); // For checkbox
                    if (v instanceof SwitchCompat) {
                        SwitchCompat sc = (SwitchCompat) v;
                        sc.setThumbTintList(csl);
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{-android.R.attr.state_checked}
                        };
                        @ColorInt int[] colors = new int[]{
                                ColorUtils.compositeColors(getAppColorDisabled(context), 0xFFFFFFFF),
                                ContextCompat.getColor(context, R.color.grey),
                        };
                        sc.setTrackTintList(new ColorStateList(states, colors));
                    }
                    continue;
                }

                if (v instanceof CheckedTextView) {
                    CheckedTextView ctv = ((CheckedTextView) v);
                    for (Drawable d : ctv.getCompoundDrawablesRelative()) {
                        if (d != null) {
                            // The color is fixed from the checked state at the moment of the call,
                            // so a later toggle needs another call to update it.
                            @ColorInt int color = ctv.isChecked() ? getAppColor(context)
                                    : ContextCompat.getColor(context, R.color.dermtech_grey);
                            d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                        }
                    }
                    continue;
                }

                Drawable d = v.getBackground();
                if (d instanceof ColorDrawable) {
                    ColorDrawable cd = (ColorDrawable) v.getBackground();
                    int bgColor = cd.getColor();
                    if (colorToReplace == bgColor) {
                        // mutate keeps the filter off drawable state that other views loaded from
                        // the same resource may share; SRC mode paints every pixel with the new
                        // color.
                        v.getBackground().mutate().setColorFilter(
                                new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC));
                        continue;
                    }
                }
                continue;
            }

            // Disabled views get the disabled color composited over white, so the filter color
            // stays opaque.
            int actualColor = newColor;
            if (!v.isEnabled()) {
                actualColor = ColorUtils.compositeColors(getAppColorDisabled(context), 0xFFFFFFFF);
            }

            // The condition above only lets views with a StateListDrawable background reach here,
            // so the background is non-null.
            Drawable drawable = v.getBackground();
            drawable.mutate().setColorFilter(
                    new PorterDuffColorFilter(actualColor, PorterDuff.Mode.SRC));
        }
    }

    /**
     * Does nothing outside the WelleLor app or without a toolbar; otherwise whitens the toolbar,
     * hides the drawer indicator so an up arrow shows instead, and finally recolors the toolbar
     * through setAppColor, whose toolbar step relies on the tag set here.
     */
    public static void setToolbarLight(BaseActivity context) {
        if (!WelleLorApplication.isWelleLorApp()) {
            return;
        }

        Toolbar toolbar = context.findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        // The tag is the id resource value itself; isToolbarLight later compares the boxed Integer
        // with equals.
        toolbar.setTag(R.id.customToolbar);
        toolbar.setBackgroundColor(0xFFFFFFFF);
        toolbar.setTitleTextAppearance(context, R.style.TextAppearance_AppCompat_Title);
        toolbar.setElevation(context.getResources().getDimension(R.dimen.elevation));

        if (context.menuDrawer != null) {
            context.menuDrawer.setDrawerIndicatorEnabled(false);
        }
        // The toolbar must be installed as the support action bar before getSupportActionBar can
        // return it for the up-arrow setting.
        context.setSupportActionBar(toolbar);
        if (context.getSupportActionBar() != null) {
            context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The navigation icon is read after the up arrow is enabled, so the newly shown icon gets
        // the text color.
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(ContextCompat.getColor(context, R.color.text_color));
        }
        setAppColor(context, toolbar);
    }

    public static boolean isToolbarLight(Toolbar toolbar) {
        return toolbar != null && (toolbar.getTag() != null) && (toolbar.getTag().equals(R.id.customToolbar));
    }

    /**
     * Copies the named asset into the app's files directory once and returns its absolute path; an
     * existing non-empty copy is reused, and any IOException is logged and yields null.
     */
    @Nullable
    public static String assetFilePath(Context context, String assetName) {
        try {
            File file = new File(context.getFilesDir(), assetName);
            if (file.exists() && (file.length() > 0)) {
                return file.getAbsolutePath();
            }

            try (InputStream is = context.getAssets().open(assetName)) {
                try (OutputStream os = new FileOutputStream(file)) {
                    // Streams through a 4096-byte buffer, writing only the bytes each read
                    // returned, until read reports end of stream with -1.
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                    os.flush();
                } catch (IOException e) {
                    // Deleting the partial file means the next call does not find a non-empty file
                    // and retries the copy; rethrowing lets the outer catch log the error.
                    file.delete();
                    throw e;
                }
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            ParseUtils.log(context, e, context.getClass(), "Error processing asset " + assetName + " to file path",
                    -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }

        return null;
    }
}
