package com.wellelor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * While quick snaps are being assigned to a patient ("create profile" in QuickSnapActivity), a bar
 * at the bottom of every screen shows the chosen photos, until the user picks the spot they belong
 * to (CameraTask then stores them) or cancels with the bar's close button. BaseActivity shows the
 * bar when a screen resumes and closes it when the screen pauses.
 */
public class QuickSnapProfileView {

    private static final List<SyncEntity> selection = new ArrayList<>();
    private static boolean showing;
    /**
     * The bar now on screen, and the activity it was added to.
     */
    private static View bar;
    private static Activity barActivity;

    private QuickSnapProfileView() {
    }

    /**
     * Starts the assignment of the given photos.
     */
    public static void setShowing(List<? extends SyncEntity> images) {
        selection.clear();
        if (images != null)
            selection.addAll(images);
        showing = !selection.isEmpty();
    }

    /**
     * Ends the assignment and removes the bar.
     */
    public static void stopShowing() {
        showing = false;
        selection.clear();
        close();
    }

    public static boolean isShowing() {
        return showing;
    }

    /**
     * @return the photos being assigned
     */
    public static List<SyncEntity> getSelection() {
        return selection;
    }

    /**
     * Adds the bar to the activity when an assignment is going on. QuickSnapActivity shows the
     * selection itself and gets no bar.
     */
    public static void show(final Activity activity) {
        close();
        if (!showing || activity == null || activity instanceof QuickSnapActivity)
            return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null)
            return;

        int margin = (int) activity.getResources().getDimension(R.dimen.text_margin);
        int size = (int) activity.getResources().getDimension(R.dimen.thumbnail_size);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(margin, margin, margin, margin);
        layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.black_transparent));
        layout.setClickable(true);

        TextView text = new TextView(activity);
        text.setText(R.string.help_profile);
        text.setTextColor(ContextCompat.getColor(activity, android.R.color.white));
        layout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout thumbnails = new LinearLayout(activity);
        thumbnails.setTag("thumbnails");
        for (SyncEntity entity : selection) {
            if (!(entity instanceof GalleryImage))
                continue;
            byte[] bytes = ((GalleryImage) entity).getThumbnail();
            if (bytes == null || bytes.length == 0)
                continue;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            ImageView imageView = new ImageView(activity);
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin / 2, 0, margin / 2, 0);
            thumbnails.addView(imageView, params);
        }
        layout.addView(thumbnails);

        ImageButton closeButton = new ImageButton(activity);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(0);
        closeButton.setContentDescription(activity.getString(R.string.cancel));
        closeButton.setOnClickListener(v -> {
            stopShowing();
            // the body map shows every spot again, and the photos stay in the gallery
            if (activity instanceof BodyMapActivity)
                ((BodyMapActivity) activity).closeQuickSnapProfileView();
            else if (!(activity instanceof QuickSnapActivity))
                NavigationMenu.startActivityAsRoot(activity, new Intent(activity, QuickSnapActivity.class));
        });
        layout.addView(closeButton);

        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(layout, barParams);
        bar = layout;
        barActivity = activity;
    }

    /**
     * Removes the bar from its screen; the assignment goes on.
     */
    public static void close() {
        if (bar != null && bar.getParent() instanceof ViewGroup)
            ((ViewGroup) bar.getParent()).removeView(bar);
        bar = null;
        barActivity = null;
    }

    /**
     * Moves the bar's photos onto the chosen row, to show where they go.
     *
     * @param activity the screen of the row
     * @param view     the chosen row
     */
    public static void setViewAnimation(Activity activity, View view) {
        if (bar == null || barActivity != activity || view == null)
            return;
        View thumbnails = bar.findViewWithTag("thumbnails");
        if (thumbnails == null)
            return;
        int[] from = new int[2];
        int[] to = new int[2];
        thumbnails.getLocationInWindow(from);
        view.getLocationInWindow(to);
        float dx = to[0] + view.getWidth() / 2f - (from[0] + thumbnails.getWidth() / 2f);
        float dy = to[1] + view.getHeight() / 2f - (from[1] + thumbnails.getHeight() / 2f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(thumbnails, View.TRANSLATION_X, 0f, dx),
                ObjectAnimator.ofFloat(thumbnails, View.TRANSLATION_Y, 0f, dy),
                ObjectAnimator.ofFloat(thumbnails, View.SCALE_X, 1f, 0.3f),
                ObjectAnimator.ofFloat(thumbnails, View.SCALE_Y, 1f, 0.3f),
                ObjectAnimator.ofFloat(thumbnails, View.ALPHA, 1f, 0f));
        set.setDuration(activity.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                thumbnails.setVisibility(View.INVISIBLE);
            }
        });
        set.start();
    }
}
