/*
 * Fetches the annotation drawing of a spot image in the background and saves it as PNG bytes, both
 * on the image's database record and on the Image passed in, then has DiagnosisActivity draw it.
 * onPreExecute shows the progress bar and onPostExecute hides it again. A false result, from a
 * missing annotation path or a failed download, shows a connection error instead.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * Downloads the annotation drawn over a spot image, keeps it with the image and shows it over the
 * image in DiagnosisActivity.
 */
public class ShowAnnotationTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private final Image image;

    public ShowAnnotationTask(Activity activity, Image image) {
        this.activity = activity;
        this.image = image;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(activity.findViewById(R.id.progressBar), true, activity.getString(R.string.progress_image_server));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String annotationImage = image.getAnnotation_image();
        // An empty path or the literal string "null" from the server counts as no annotation, so
        // nothing is downloaded.
        if (annotationImage == null || annotationImage.isEmpty() || annotationImage.equals("null"))
            return false;
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        Bitmap bitmap = HttpRequest.getImage(activity, WelleLorApplication.BASE_URL + annotationImage, width);
        if (bitmap == null)
            return false;
        // PNG keeps the transparent background of the drawing
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        bitmap.recycle();

        ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(activity);
        Image stored = imageDB.getImage(image);
        // The database record is updated when one exists, so the saved row keeps the values it
        // already has; without one, the passed image is saved instead.
        Image target = stored != null ? stored : image;
        target.setAnnotation(bytes.toByteArray());
        imageDB.addImage(target);
        // The caller's Image gets the same bytes, so show() can draw them without reading the
        // database again.
        image.setAnnotation(target.getAnnotation());
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        HttpRequest.showProgress(activity.findViewById(R.id.progressBar), false);
        if (success) {
            if (activity instanceof DiagnosisActivity && !activity.isFinishing())
                ((DiagnosisActivity) activity).show();
        } else {
            Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_SHORT).show();
        }
        activity = null;
    }
}
