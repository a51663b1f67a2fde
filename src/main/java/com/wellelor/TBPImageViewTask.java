/*
 * Downloads the full-size picture of one body-part image in the background, compresses it to JPEG,
 * saves it on the image's database record, and then, on the main thread, runs the activity's ghost
 * click listener as if the image's thumbnail had been tapped. The progress bar is shown in
 * onPreExecute and hidden in onPostExecute, and the activity reference is dropped once the task
 * ends.
 */
package com.wellelor;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * Downloads the full size of an earlier body-part image that is to be shown as the ghost over the
 * camera preview, stores it, and then shows the ghost through CameraActivity's thumbnail click.
 */
public class TBPImageViewTask extends AsyncTask<Void, Void, Boolean> {
    private CameraActivity activity;
    private BodyPartImage image;

    public TBPImageViewTask(CameraActivity activity, BodyPartImage image) {
        this.activity = activity;
        this.image = image;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(activity.findViewById(R.id.progressBar), true, activity.getString(R.string.progress_image_server));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // An image path that is missing, empty or the literal text "null" cannot be fetched, so
        // the task reports failure and a toast is shown.
        if (image.getImage() == null || image.getImage().isEmpty() || image.getImage().equals("null"))
            return false;
        float width = activity.getResources().getDimension(R.dimen.max_width_image);
        Bitmap bitmap = HttpRequest.getImage(activity, WelleLorApplication.BASE_URL + image.getImage(), width);
        if (bitmap == null)
            return false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bitmap is recycled only after compression has copied its pixels into the byte
        // stream.
        ImageUtils.compressImage(bitmap, 1000 * 1000, Bitmap.CompressFormat.JPEG, bytes);
        bitmap.recycle();
        image.setFullsize(bytes.toByteArray());
        // Saves the record now carrying the full-size bytes.
        BodyPartDatabaseHandler.getInstance(activity).addImage(image);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        HttpRequest.showProgress(activity.findViewById(R.id.progressBar), false);
        // A finishing activity gets no UI work.
        if (activity.isFinishing()) {
            activity = null;
            return;
        }
        if (success) {
            // the thumbnail that was tapped carries the image's ssid as its tag
            View thumbnail = null;
            View list = activity.findViewById(R.id.imagesLayout);
            if (list instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) list;
                // Scans every child, so when several thumbnails share the ssid tag, the last one
                // is used.
                for (int i = 0; i < group.getChildCount(); i++) {
                    Object tag = group.getChildAt(i).getTag();
                    if (tag instanceof Integer && (Integer) tag == image.getSsid())
                        thumbnail = group.getChildAt(i);
                }
            }
            // With no matching thumbnail, a new unattached View tagged with the ssid is passed
            // instead, so the listener still reads the same tag.
            if (thumbnail == null) {
                thumbnail = new View(activity);
                thumbnail.setTag(image.getSsid());
            }
            activity.createGhostClickListener(image).onClick(thumbnail);
        } else {
            Toast.makeText(activity, R.string.error_image_fullsize_download, Toast.LENGTH_SHORT).show();
        }
        // Cleared so the finished task no longer holds the activity.
        activity = null;
    }
}
