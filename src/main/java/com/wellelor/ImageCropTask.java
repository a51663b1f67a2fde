/*
 * Cuts a saved photo down to a frame chosen on screen, off the UI thread, and then passes the
 * photo on to CameraTask for storing and upload. onPreExecute shows progress and records the crop
 * view's size and the handle size, which doInBackground needs to map the frame from view pixels to
 * photo pixels. doInBackground decodes the photo, crops it, saves the cut back to the same
 * resolved path and rewrites the thumbnail from it. onPostExecute picks the CameraTask constructor
 * by whether a template group was set, starts it through HttpRequest.connectServer, and drops the
 * activity reference on both outcomes.
 */
package com.wellelor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cuts a body-part photo taken in CameraActivity to the frame the user chose, writes the cut photo
 * and a new thumbnail over the files, then stores and uploads it through CameraTask.
 */
public class ImageCropTask extends AsyncTask<Void, Void, Boolean> {
    private CameraActivity activity;
    private final String path;
    private final String pathThumbnail;
    private final int patientId;
    /**
     * Set only by the template-group constructor; a non-null group makes onPostExecute start the
     * template form of CameraTask.
     */
    private TbpTemplateGroup group;
    private TbpTemplate template;
    /**
     * These stay at -1 unless the body-site constructor sets them.
     */
    private int bodySite = -1;
    private int facing = -1;
    private int bodySide = -1;
    private final RectF cropRect;
    private final String specs;
    private final GalleryImage galleryImage;
    private final ProgressBar progressBar;
    private final boolean serialImaging;
    /**
     * These stay 0 if the crop view is not found, which keeps the scale at 1 so the frame is read
     * as photo pixels.
     */
    private float viewWidth;
    private float viewHeight;
    private float handleSize;

    /**
     * For a TBP template group.
     *
     * @param cropRect the frame as CropImageView.getActualCropRect gives it
     */
    public ImageCropTask(CameraActivity activity, String path, String pathThumbnail, int patientId, TbpTemplateGroup group,
                         TbpTemplate template, RectF cropRect, String specs, GalleryImage galleryImage, ProgressBar progressBar,
                         boolean serialImaging) {
        this(activity, path, pathThumbnail, patientId, cropRect, specs, galleryImage, progressBar, serialImaging);
        this.group = group;
        this.template = template;
    }

    /**
     * For a body site.
     *
     * @param cropRect the frame as CropImageView.getActualCropRect gives it
     */
    public ImageCropTask(CameraActivity activity, String path, String pathThumbnail, int patientId, int bodySite, int facing,
                         int bodySide, RectF cropRect, String specs, GalleryImage galleryImage, ProgressBar progressBar,
                         boolean serialImaging) {
        this(activity, path, pathThumbnail, patientId, cropRect, specs, galleryImage, progressBar, serialImaging);
        this.bodySite = bodySite;
        this.facing = facing;
        this.bodySide = bodySide;
    }

    private ImageCropTask(CameraActivity activity, String path, String pathThumbnail, int patientId, RectF cropRect, String specs,
                          GalleryImage galleryImage, ProgressBar progressBar, boolean serialImaging) {
        this.activity = activity;
        this.path = path;
        this.pathThumbnail = pathThumbnail;
        this.patientId = patientId;
        this.cropRect = cropRect;
        this.specs = specs;
        this.galleryImage = galleryImage;
        this.progressBar = progressBar;
        this.serialImaging = serialImaging;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(progressBar, true, activity.getString(R.string.uploading_images));
        // the frame is given in the crop view's pixels; its size is read here, on the UI thread
        View cropView = activity.findViewById(R.id.crop_image_view);
        if (cropView != null) {
            viewWidth = cropView.getWidth();
            viewHeight = cropView.getHeight();
        }
        handleSize = activity.getResources().getDimension(R.dimen.crop_handle_size);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String file = AnnotationView.resolve(path);
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file);
            // A photo that fails to decode gives false and the error toast; a missing or empty
            // frame gives true, so the uncropped photo is still uploaded.
            if (bitmap == null || cropRect == null || cropRect.isEmpty())
                return bitmap != null;
            // The photo is shown fitted inside the view less one handle on each side.
            float scale = 1f;
            if (viewWidth > 2 * handleSize && viewHeight > 2 * handleSize) {
                // Example: a 1000x800 view with 50-pixel handles showing a 3000x2000 photo gives
                // min(900/3000, 700/2000) = 0.3, so scale is about 3.33 and a frame left of 60
                // maps to photo column 200.
                float shown = Math.min((viewWidth - 2 * handleSize) / bitmap.getWidth(), (viewHeight - 2 * handleSize) / bitmap.getHeight());
                if (shown > 0)
                    scale = 1f / shown;
            }
            // Offsets are clamped at 0 and sizes to what remains of the photo; a left of 200 on a
            // 3000-wide photo caps the width at 2800.
            int left = Math.max(0, (int) (cropRect.left * scale));
            int top = Math.max(0, (int) (cropRect.top * scale));
            int width = Math.min(bitmap.getWidth() - left, (int) (cropRect.width() * scale));
            int height = Math.min(bitmap.getHeight() - top, (int) (cropRect.height() * scale));
            // A frame lying past the photo's edge gives a size of zero or less; the photo is then
            // left uncropped and the task still counts as a success.
            if (width <= 0 || height <= 0)
                return true;
            Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
            ImageUtils.saveBitmap(file, cropped);

            int size = activity.getResources().getInteger(R.integer.sync_width_thumbnail);
            try (FileOutputStream out = new FileOutputStream(AnnotationView.resolve(pathThumbnail))) {
                // extractThumbnail centre-crops the cut to a size-by-size square, which is written
                // as JPEG at quality 80 over the old thumbnail.
                ThumbnailUtils.extractThumbnail(cropped, size, size).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            // createBitmap can hand back the source itself when the region covers the whole photo,
            // so the source is recycled only when it is a different object.
            if (cropped != bitmap)
                bitmap.recycle();
            cropped.recycle();
            return true;
        } catch (IOException | OutOfMemoryError e) {
            // OutOfMemoryError is not an Exception, so it is wrapped before logging.
            ParseUtils.log(activity, e instanceof Exception ? (Exception) e : new Exception(e), getClass(),
                    "Exception at doInBackground in ImageCropTask: " + e.getMessage(), -1, "",
                    ParseUtils.ActionType.update, SyncEntity.Type.BODY_PART_IMAGE);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        HttpRequest.showProgress(progressBar, false);
        if (!success) {
            Toast.makeText(activity, R.string.error_image_crop, Toast.LENGTH_SHORT).show();
            // The activity reference is cleared once the task is done with it, on failure as on
            // success.
            activity = null;
            return;
        }
        CameraTask task;
        if (group != null)
            task = new CameraTask(activity, path, pathThumbnail, specs, patientId, group, template, galleryImage, serialImaging);
        else
            task = new CameraTask(activity, path, pathThumbnail, specs, patientId, bodySite, facing, bodySide, galleryImage, serialImaging);
        HttpRequest.connectServer(activity, task, AsyncTask.THREAD_POOL_EXECUTOR);
        activity = null;
    }
}
