/*
 * Changes a gallery image's type in the background. The stored copy, or the given image when none
 * is stored, gets the new type and a fresh last_modified, is posted to the server as JSON, and is
 * saved locally once the server accepts it or the request is queued. onPreExecute shows the
 * progress bar and doInBackground does the work, leaving any server error text in message.
 * onPostExecute hides the bar, updates the shown image or shows a toast, then refreshes the
 * screen.
 */
package com.wellelor;

import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the type of a quick snap (dermoscopic, overview or body part) on the server and in the
 * gallery, then refreshes the quick snap screen. Without a connection the change is queued.
 */
public class ChangeImageTypeTask extends AsyncTask<Void, Void, Boolean> {
    private QuickSnapActivity activity;
    private final GalleryImage image;
    private final int imageType;
    private String message;

    /**
     * @param imageType the new type, an ordinal of GalleryImage.Type
     */
    public ChangeImageTypeTask(QuickSnapActivity activity, GalleryImage image, int imageType) {
        this.activity = activity;
        this.image = image;
        this.imageType = imageType;
    }

    @Override
    protected void onPreExecute() {
        HttpRequest.showProgress(activity.findViewById(R.id.progressBar), true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        GalleryDatabaseHandler galleryDB = GalleryDatabaseHandler.getInstance(activity);
        GalleryImage stored = galleryDB.getImage(image);
        // Changing the stored row means the row that addImage writes back keeps its other stored
        // fields, with only the type and date replaced.
        GalleryImage target = stored != null ? stored : image;
        target.setImage_type(imageType);
        target.setLast_modified(DateUtil.getDate(0));

        String url = WelleLorApplication.BASE_URL + activity.getString(R.string.url_image);
        String json;
        try {
            JSONObject object = new JSONObject();
            object.put(activity.getString(R.string.ssid), target.getSsid());
            object.put(activity.getString(R.string.uuid), target.getUuid());
            object.put(activity.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(activity));
            object.put(activity.getString(R.string.patient_id), -1);
            object.put(activity.getString(R.string.image_type), imageType);
            object.put(activity.getString(R.string.last_modified), target.getLast_modified());
            json = object.toString();
        } catch (JSONException e) {
            return false;
        }

        String response = HttpRequest.post(activity, url, json, null);
        // A null response is treated as offline: the same url and json are queued for a later
        // sync, and the image is still saved locally and the task reports success.
        if (response == null) {
            SyncDatabaseHandler.getInstance(activity).addObject(new NotSyncedObject(url, json, null, SyncEntity.Type.GALLERY_IMAGE));
        } else {
            try {
                JSONObject reply = new JSONObject(response).getJSONObject(activity.getString(R.string.response));
                // Any result other than success fails the task with the server's message, or the
                // retry text when there is none, and the local row is left as it was.
                if (!reply.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success))) {
                    message = reply.optString(activity.getString(R.string.message), activity.getString(R.string.error_try_again));
                    return false;
                }
            } catch (JSONException e) {
                ParseUtils.log(activity, e, getClass(), "JSONException at doInBackground in ChangeImageTypeTask: " + e.getMessage(),
                        target.getSsid(), target.getUuid() == null ? "" : target.getUuid(), ParseUtils.ActionType.update,
                        SyncEntity.Type.GALLERY_IMAGE, response, url);
                return false;
            }
        }
        galleryDB.addImage(target);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        HttpRequest.showProgress(activity.findViewById(R.id.progressBar), false);
        if (success) {
            // the shown copy follows, so the type spinner does not ask again
            image.setImage_type(imageType);
        } else if (message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_SHORT).show();
        }
        if (!activity.isFinishing())
            activity.updateContent();
        // Releasing the activity keeps the finished task from holding the screen.
        activity = null;
    }
}
