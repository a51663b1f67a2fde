/*
 * Reads the stored image for an ssid, fetches the lesions marked on it from the server and saves
 * each one in the body-part database, and downloads the full-size picture when the stored record
 * has none. The result is true only if the lesion fetch and any needed download both succeed. In a
 * FullBodyImagingViewActivity, onPostExecute reloads the image from the database and refreshes the
 * screen whatever the result. In any other context, it broadcasts com.wellelor.ACTION_SYNC, and
 * only on success.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * Fetches the lesions marked on one body-part image (R.string.url_lesion) and, when only its
 * thumbnail is stored, the image in full size. FullBodyImagingViewActivity then shows the image
 * with its lesions.
 */
public class TotalBodyGetLesionsTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private final int imageSsid;
    private BodyPartImage image;

    public TotalBodyGetLesionsTask(Context context, int imageSsid) {
        this.context = context;
        this.imageSsid = imageSsid;
    }

    @Override
    protected void onPreExecute() {
        if (context instanceof FullBodyImagingViewActivity)
            HttpRequest.showProgress(((FullBodyImagingViewActivity) context).findViewById(R.id.progressBar), true,
                    context.getString(R.string.progress_image_server));
    }

    @Override
    public Boolean doInBackground(Void... params) {
        BodyPartDatabaseHandler db = BodyPartDatabaseHandler.getInstance(context);
        // May be null when the image is not stored, in which case only the lesions are fetched.
        image = db.getImage(imageSsid);
        boolean ok = true;

        // For example, image 42 and user 7 give the query "?image_id=42&user_id=7".
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_lesion)
                + "?image_id=" + imageSsid + "&user_id=" + PageChangeClickListener.Current.getUserId(context);
        JSONObject json = HttpRequest.get(context, url);
        // A missing reply marks failure, but the full-size download below is still tried.
        if (json == null) {
            ok = false;
        } else {
            try {
                // A reply without this array throws, which ends the loop and marks failure.
                JSONArray lesions = json.getJSONArray(context.getString(R.string.object));
                for (int i = 0; i < lesions.length(); i++) {
                    JSONObject lesionJson = lesions.getJSONObject(i);
                    BodyPartMole lesion = new BodyPartMole();
                    db.setSyncEntity(lesionJson, lesion);
                    // Falls back to the requested image ssid when the lesion carries no image_id.
                    lesion.setImage_id(lesionJson.optInt(context.getString(R.string.image_id), imageSsid));
                    lesion.setMole_id(lesionJson.optInt(context.getString(R.string.mole_id)));
                    // The coordinates are read as text and converted by getFloat, so both numbers
                    // and numeric strings pass through.
                    lesion.setX(db.getFloat(lesionJson.optString(context.getString(R.string.x))));
                    lesion.setY(db.getFloat(lesionJson.optString(context.getString(R.string.y))));
                    lesion.setDate(lesionJson.optString(context.getString(R.string.date)));
                    // deleted lesions stay flagged in the table, where the lists leave them out
                    db.addMole(lesion);
                }
            } catch (JSONException e) {
                // Lesions saved before the parse error stay stored.
                ok = false;
                ParseUtils.log(context, e, getClass(), "JSONException at doInBackground in TotalBodyGetLesionsTask: " + e.getMessage(),
                        imageSsid, "", ParseUtils.ActionType.read, SyncEntity.Type.BODY_PART_MOLE, json.toString(), url);
            }
        }

        // the full-size image, for mapping
        if (image != null && (image.getFullsize() == null || image.getFullsize().length == 0)
                && image.getImage() != null && !image.getImage().isEmpty() && !image.getImage().equals("null")) {
            // Reached only when the stored record has no full-size bytes but does have a usable
            // server path.
            float width = context.getResources().getDimension(R.dimen.max_width_image);
            Bitmap bitmap = HttpRequest.getImage(context, WelleLorApplication.BASE_URL + image.getImage(), width);
            if (bitmap != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageUtils.compressImage(bitmap, 1000 * 1000, Bitmap.CompressFormat.JPEG, bytes);
                bitmap.recycle();
                image.setFullsize(bytes.toByteArray());
                db.addImage(image);
            } else {
                // A failed download makes the result false even when the lesions were saved.
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (context instanceof FullBodyImagingViewActivity) {
            FullBodyImagingViewActivity activity = (FullBodyImagingViewActivity) context;
            HttpRequest.showProgress(activity.findViewById(R.id.progressBar), false);
            if (!activity.isFinishing()) {
                // Reads the record back from the database rather than using the field, so the
                // screen shows the saved copy, including any lesions and full-size bytes stored
                // before a failure.
                BodyPartImage stored = BodyPartDatabaseHandler.getInstance(activity).getImage(imageSsid);
                if (stored != null) {
                    activity.setImage(stored);
                    activity.updateContent();
                }
            }
        } else if (success) {
            context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
        }
        // Cleared so the finished task no longer holds the context.
        context = null;
    }
}
