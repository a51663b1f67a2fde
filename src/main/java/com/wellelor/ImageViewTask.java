/*
 * Background task that makes sure one image has its full-size bytes stored on the device. It
 * reloads the latest record and succeeds at once if full-size data is already there; otherwise it
 * downloads the image, scales it to the screen width, compresses it under 1 MB and saves it to the
 * matching database. onPreExecute shows progress and works out the width, doInBackground fetches,
 * and onPostExecute hides progress and hands the result to the calling activity by its type, or
 * reports failure. The static error and cancel flags are shared by every instance.
 */
package com.wellelor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class ImageViewTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Shared by all tasks: set after the first failure toast so later failures stay quiet until
     * reset() or a failure branch clears it.
     */
    private static boolean error;
    private static boolean cancel;
    private ImageView imageView;
    private ImageDatabaseHandler imageDB;
    private int width;
    private BaseActivity context;
    private View progressView;
    private GalleryImage image;

    public ImageViewTask(BaseActivity context, View progressView, GalleryImage image) {
        this.context = context;
        this.progressView = progressView;
        this.image = image;
        // Only these screens clear an earlier cancel(); on any other screen a pending cancel still
        // makes this task end early.
        if (context instanceof ABCDActivity || context instanceof ImageViewActivity
                || context instanceof QuickSnapActivity || context instanceof DermTechSubmissionActivity)
            cancel = false;
    }

    public ImageViewTask(BaseActivity context, View progressView, Image image, ImageView imageView) {
        this.context = context;
        this.progressView = progressView;
        this.image = image;
        this.imageView = imageView;
        // This constructor always clears the shared cancel flag.
        cancel = false;
    }

    public static void reset() {
        error = false;
        cancel = false;
    }

    public static void cancel() {
        cancel = true;
    }

    @Override
    protected void onPreExecute() {
        int margin = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
        // The target width is the screen width minus the vertical margin on both sides, e.g. 1080
        // - 2 * 16 = 1048.
        width = context.getResources().getDisplayMetrics().widthPixels - (margin * 2);
        String message = context instanceof WoundActivity ? "" : context.getString(R.string.progress_image_server);
        if (!(context instanceof ImageViewActivity))
            HttpRequest.showProgress(progressView, true, message);

        imageDB = ImageDatabaseHandler.getInstance(context);
        if (context instanceof DiagnosisActivity && imageView != null)
            ((DiagnosisActivity) context).setImageView(imageView, (Image) image, false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The flag is checked only here, so cancel() does not stop a task that is already past
        // this point.
        if (cancel)
            return false;

        // Get the most recent version of image
        if (image instanceof Image)
            image = imageDB.getImage((Image) image);
        else
            image = GalleryDatabaseHandler.getInstance(context).getImage(image);

        if (image == null) {
            return false;
        }

        String picUrl = WelleLorApplication.BASE_URL + image.getImage();
        // Full-size bytes already exist, so this succeeds without using the network.
        if (image.getFullsize() != null && image.getFullsize().length > 0) {
            return true;
        }
        Bitmap bitmap = null;
        if (HttpRequest.shouldConnect(context, true)) {
            bitmap = HttpRequest.getImage(context, picUrl, width);
        }
        // Only a download wider than the thumbnail sync width is kept; a narrower or missing
        // bitmap goes to the failure path.
        if (bitmap != null && bitmap.getWidth() > context.getResources().getInteger(R.integer.sync_width_thumbnail)) {
            float ratio = 1.0f * bitmap.getHeight() / bitmap.getWidth();
            // Scaled to the screen width with the aspect kept: 2000x1500 at width 1048 gives ratio
            // 0.75 and 1048x786.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, (int) (ratio * width), true);
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The bytes are kept under 1 MB, as PNG when the URL ends in .png and as JPEG
                // otherwise.
                if (picUrl.endsWith(".png"))
                    ImageUtils.compressImage(bitmap, 1000 * 1000, Bitmap.CompressFormat.PNG, bos);
                else
                    ImageUtils.compressImage(bitmap, 1000 * 1000, Bitmap.CompressFormat.JPEG, bos);
                image.setFullsize(bos.toByteArray());
                if (image instanceof Image)
                    imageDB.addImage((Image) image);
                else
                    GalleryDatabaseHandler.getInstance(context).addImage(image);
            }
            // The diagnosis screen's pager also fetches the pages beside the one shown: there the
            // current image follows the page on screen, not the download that ends last.
            if (image instanceof Image && !(context instanceof DiagnosisActivity)) {
                PageChangeClickListener.Current.setImage(context, (Image) image);
            }
            // The bytes are already stored, so the bitmap can be freed at once.
            if (bitmap != null)
                bitmap.recycle();
            return true;
        } else if (bitmap != null)
            bitmap.recycle();
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (!(context instanceof ImageViewActivity) && !(context instanceof QuickSnapActivity))
            HttpRequest.showProgress(progressView, false);
        // On success each screen type gets its own refresh call; screens not listed fall back to
        // updateContent.
        if (success) {
            if (context instanceof ImageViewActivity || context instanceof ABCDActivity
                    || (context instanceof QuickSnapActivity && !QuickSnapProfileView.isShowing()))
                context.updateContent();
            else if (context instanceof DiagnosisActivity && imageView != null)
                ((DiagnosisActivity) context).setImageView(imageView, (Image) image);
            else if (context instanceof PreviousDiagnosesActivity)
                ((PreviousDiagnosesActivity) context).addDiagnosisImage(imageView, image.getFullsize(),
                        image.getSsid());
            else if (context instanceof ImageCompareActivity)
                ((ImageCompareActivity) context).setImage((Image) image);
            else if (context instanceof SmartSnapImageViewActivity)
                ((SmartSnapImageViewActivity) context).setImageView((Image) image);
            else
                context.updateContent();
        } else if (image == null || image.getFullsize() == null || image.getFullsize().length == 0) {
            // Only the first failure since the flag was last cleared can show this toast, and only
            // when auto backup is off (it defaults to on).
            if (!error) {
                error = true;
                // Only show error message if auto backup is off
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (!preferences.getBoolean(context.getString(R.string.key_preference_backup), true))
                    Toast.makeText(context, R.string.error_image_fullsize_download, Toast.LENGTH_LONG).show();
            }
            // QuickSnap cancels when its profile view is hidden and otherwise restarts itself as
            // the root activity.
            if (context instanceof QuickSnapActivity) {
                if (!QuickSnapProfileView.isShowing()) {
                    error = false;
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                    ((QuickSnapActivity) context).cancel();
                } else
                    NavigationMenu.startActivityAsRoot((QuickSnapActivity) context, new Intent(context, QuickSnapActivity.class));
            } else if (!(context instanceof WoundActivity) && !(context instanceof PreviousDiagnosesActivity)
                    && !(context instanceof DermTechSubmissionActivity))
            {
                // Clearing the flag lets the next failure toast again; this screen then closes.
                error = false;
                Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                context.finish();
            }
        }
        // Dropping these references keeps a finished task from holding on to the activity and its
        // views.
        progressView = null;
        imageView = null;
        context = null;
    }

}
