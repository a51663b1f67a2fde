package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Syncs a patient's full-body (body-part) images with the server: the images changed since the
 * patient's last full-body sync are stored with their thumbnails, deleted ones are flagged, and
 * the patient's full-body sync date moves on. For a serial imaging push, the lesions of the
 * images named by the push are fetched as well. The calling screen is refreshed afterwards.
 */
public class FullBodyImagingTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private Patient patient;
    private View progressView;
    private boolean force;
    private List<BodyPartMole> lesions;

    /**
     * Syncs in the background, when the last sync is old enough.
     */
    public FullBodyImagingTask(Context context, Patient patient) {
        this.context = context;
        this.patient = patient;
    }

    /**
     * Syncs for the image list of FullBodyImagingActivity.
     *
     * @param swipeRefreshLayout shows the progress
     * @param adapter            the list, refilled by the activity afterwards
     * @param force              true to sync even when the last sync is recent (pull to refresh)
     */
    public FullBodyImagingTask(Activity activity, SwipeRefreshLayout swipeRefreshLayout, Patient patient, ListViewAdapter adapter,
                               boolean force) {
        this.context = activity;
        this.patient = patient;
        this.progressView = swipeRefreshLayout;
        this.force = force;
    }

    /**
     * Syncs for a serial imaging push, with the lesions of the push.
     */
    public FullBodyImagingTask(BaseActivity activity, Patient patient, List<BodyPartMole> lesions, View progressBar) {
        this.context = activity;
        this.patient = patient;
        this.lesions = lesions;
        this.progressView = progressBar;
        this.force = true;
    }

    @Override
    protected void onPreExecute() {
        if (progressView != null)
            HttpRequest.showProgress(progressView, true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (patient == null)
            return false;
        PatientDatabaseHandler patientDB = new PatientDatabaseHandler(context);
        Patient stored = patientDB.getPatient(patient);
        if (stored != null)
            patient = stored;
        if (!force && lesions == null && !DateUtil.updateAuto(patient.getLast_date_fbi())) {
            patientDB.close();
            return true;
        }

        String curDate = DateUtil.getDate(0);
        int userId = PageChangeClickListener.Current.getUserId(context);
        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_image)
                + "?last_date=" + patient.getLast_date_fbi()
                + "&patient_id=" + patient.getSsid()
                + "&user_id=" + userId
                + "&image_type=" + GalleryImage.Type.BODY_PART_IMAGE.ordinal();
        if (LoginActivity.getRole() != User.Role.PATIENT)
            url += "&account_id=" + ClinicSelectionFragment.getCurrentClinicId(context, userId);

        boolean ok = syncImages(HttpRequest.get(context, url), url);
        if (ok) {
            patient.setLast_date_fbi(curDate);
            patientDB.editPatient(patient);
        }
        patientDB.close();

        // the lesions of a serial imaging push, so that the camera finds them
        if (ok && lesions != null) {
            Set<Integer> imageIds = new HashSet<>();
            for (BodyPartMole lesion : lesions)
                imageIds.add(lesion.getImage_id());
            for (int imageId : imageIds)
                ok &= new TotalBodyGetLesionsTask(context, imageId).doInBackground();
        }
        return ok;
    }

    private boolean syncImages(JSONObject json, String url) {
        if (json == null)
            return false;
        BodyPartDatabaseHandler db = BodyPartDatabaseHandler.getInstance(context);
        try {
            JSONArray images = json.getJSONArray(context.getString(R.string.object));
            for (int i = 0; i < images.length(); i++) {
                JSONObject imageJson = images.getJSONObject(i);
                BodyPartImage image = new BodyPartImage();
                db.setSyncEntity(imageJson, image);
                BodyPartImage stored = db.getImage(image);
                if (image.getIs_deleted()) {
                    if (stored != null) {
                        stored.setIs_deleted(true);
                        db.addImage(stored);
                    }
                    continue;
                }
                image.setPatient_id(patient.getSsid());
                image.setImage_type(GalleryImage.Type.BODY_PART_IMAGE);
                image.setImage(imageJson.isNull(context.getString(R.string.image)) ? null : imageJson.optString(context.getString(R.string.image)));
                image.setDate(imageJson.optString(context.getString(R.string.date)));
                image.setSpecs(imageJson.isNull(context.getString(R.string.specs)) ? null : imageJson.optString(context.getString(R.string.specs)));
                image.setBody_site(imageJson.optInt(context.getString(R.string.body_site), -1));
                image.setFacing(imageJson.optInt(context.getString(R.string.facing), -1));
                image.setBody_side(imageJson.optInt(context.getString(R.string.body_side), -1));
                // a changed image gets a new thumbnail; the full size is fetched when it is viewed
                boolean changed = stored == null || stored.getImage() == null || !stored.getImage().equals(image.getImage());
                if (changed || stored.getThumbnail() == null || stored.getThumbnail().length == 0)
                    image.setThumbnail(downloadThumbnail(image));
                db.addImage(image);
            }
        } catch (JSONException e) {
            ParseUtils.log(context, e, getClass(), "JSONException at syncImages in FullBodyImagingTask: " + e.getMessage(),
                    patient.getSsid(), patient.getUuid() == null ? "" : patient.getUuid(), ParseUtils.ActionType.read,
                    SyncEntity.Type.BODY_PART_IMAGE, json.toString(), url);
            return false;
        }
        return true;
    }

    private byte[] downloadThumbnail(BodyPartImage image) {
        if (image.getImage() == null || image.getImage().isEmpty() || image.getImage().equals("null"))
            return null;
        int size = context.getResources().getInteger(R.integer.sync_width_thumbnail);
        Bitmap bitmap = HttpRequest.getImage(context, WelleLorApplication.BASE_URL + image.getImage(), size);
        if (bitmap == null)
            return null;
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, size, size);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        bitmap.recycle();
        return bytes.toByteArray();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (progressView != null)
            HttpRequest.showProgress(progressView, false);
        if (context instanceof PushNotificationActivity) {
            PushNotificationActivity activity = (PushNotificationActivity) context;
            if (success) {
                // exactly one of them acts: the first when the dialog is shown, the second when not
                activity.setButtonEnabled();
                activity.setButtonClicked();
            } else {
                activity.dismissDialog();
            }
        } else if (context instanceof BaseActivity) {
            ((BaseActivity) context).updateContent();
        } else if (success) {
            context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
        }
        context = null;
        progressView = null;
    }
}
