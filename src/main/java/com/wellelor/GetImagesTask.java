package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the quick-snap gallery: the photos taken by the current user that are not assigned to a
 * patient yet (patient id -1). New and changed photos are stored with their thumbnail, deleted
 * ones are flagged; the gallery screen then shows the stored list again.
 */
class GetImagesTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;

    GetImagesTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (context instanceof QuickSnapActivity)
            HttpRequest.showProgress(((Activity) context).findViewById(R.id.swipeRefreshLayout), true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Taken before the request, so photos changed meanwhile come again with the next sync.
        String curDate = DateUtil.getDate(0);
        int userId = PageChangeClickListener.Current.getUserId(context);
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_image)
                + "?last_date=" + DateUtil.getLastDate(context, R.string.key_last_date_gallery)
                + "&patient_id=-1&user_id=" + userId
                + "&account_id=" + ClinicSelectionFragment.getCurrentClinicId(context, userId);
        JSONObject json = HttpRequest.get(context, url);
        if (json == null)
            return false;

        ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(context);
        GalleryDatabaseHandler galleryDB = GalleryDatabaseHandler.getInstance(context);
        try {
            JSONArray images = json.getJSONArray(context.getString(R.string.object));
            for (int i = 0; i < images.length(); i++) {
                JSONObject imageJson = images.getJSONObject(i);
                // Gallery photos come in the same form as spot photos, so they are read the same
                // way and then kept in the gallery table.
                Image image = new Image();
                image.setPatient_id(-1);
                image.setImage_type(imageJson.optInt(context.getString(R.string.image_type)));
                imageDB.setSyncEntity(imageJson, image);
                if (!image.getIs_deleted()) {
                    // The gallery grid shows stored thumbnails only, so each one is fetched now.
                    imageDB.setImage(imageJson, image, true);
                    galleryDB.addImage(image);
                } else {
                    GalleryImage stored = galleryDB.getImage(image);
                    if (stored != null) {
                        stored.setIs_deleted(true);
                        galleryDB.addImage(stored);
                    }
                }
            }
        } catch (JSONException e) {
            ParseUtils.log(context, e, getClass(), "caught JSONException in GetImagesTask: " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.read, SyncEntity.Type.GALLERY_IMAGE);
            return false;
        }
        context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.key_last_date_gallery), curDate).apply();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (context instanceof QuickSnapActivity) {
            HttpRequest.showProgress(((Activity) context).findViewById(R.id.swipeRefreshLayout), false);
            ((QuickSnapActivity) context).showImageList();
        } else if (Boolean.TRUE.equals(ok)) {
            context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
        }
        context = null;
    }
}
