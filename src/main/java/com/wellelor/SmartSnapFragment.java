/*
 * Runs a camera session that files each overview photo under the patient spot it looks most like,
 * and files the dermoscopic photos that follow under that same spot. On creation, LoadVectorsTask
 * fills SmartSnapCache in the background with one feature vector per spot. CameraActivity then
 * calls onImageConfirmed for each confirmed photo. An overview photo waits in the pending fields
 * while SmartSnapMoleListActivity picks its spot; onActivityResult then uploads it through
 * CameraTask, makes that spot current and adds its vector to the cache. The counters and the label
 * show how many photos of each type went to the current spot, and they restart when the spot
 * changes or back is pressed.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Smart snap in CameraActivity: the spot of an overview photo is recognised instead of being
 * chosen first. Each overview photo is compared with the patient's spots in
 * SmartSnapMoleListActivity (nearest spot first), where the user confirms a spot or places a new
 * one; the photo is then stored for that spot, and the dermoscopic photos that follow go to the
 * same spot. The feature vectors of the patient's spot photos are kept in SmartSnapCache.
 */
public class SmartSnapFragment extends Fragment {
    /**
     * Request code that lets onActivityResult tell the spot list's answer apart from other
     * results.
     */
    private static final int MOLE_LIST_REQUEST = 1;

    /**
     * The overview photo waiting for its spot.
     */
    private String pendingPath;
    /**
     * Thumbnail path and specs of the pending overview photo; they are passed on to CameraTask
     * together with pendingPath once a spot is chosen.
     */
    private String pendingThumbnail;
    private String pendingSpecs;

    /**
     * The spot of the last overview photo; dermoscopic photos go to it.
     */
    private Wound spot;
    /**
     * Photos of each type sent to the current spot, as shown in countView; both go back to zero
     * when the spot changes.
     */
    private int countDermoscopic;
    private int countOverview;

    private TextView spotView;
    private TextView countView;
    private Button doneButton;

    public SmartSnapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The vectors are computed on a pool thread so the camera opens at once; overview photos
        // confirmed before the task ends still stay in the cache through the merge in
        // LoadVectorsTask.
        new LoadVectorsTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_smart_snap, container, false);
        spotView = layout.findViewById(R.id.smart_snap_spot);
        countView = layout.findViewById(R.id.smart_snap_count);
        doneButton = layout.findViewById(R.id.smart_snap_done);
        // the spot's photos, where one can be deleted
        spotView.setOnClickListener(v -> {
            // Nothing is shown until an overview photo has chosen a spot.
            if (spot != null)
                startActivity(new Intent(getActivity(), SmartSnapImageViewActivity.class)
                        .putExtra(getString(R.string.mole_ssid), spot.getSsid()).putExtra(getString(R.string.mole_uuid), spot.getUuid())
                        .putExtra(SmartSnapImageViewActivity.IMAGE_TYPE_EXTRA, GalleryImage.Type.CLINICAL.ordinal()));
        });
        doneButton.setOnClickListener(v -> {
            // Done ends the camera screen with RESULT_OK for the screen that opened it.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        });
        showSpot();
        return layout;
    }

    /**
     * @return false when the back press only let go of the current spot (the camera stays open)
     */
    public boolean onBackPressed() {
        // With a spot chosen, the first back press drops the spot and its counts, so the next
        // dermoscopic photo needs a new overview photo first; a second press returns true.
        if (spot != null) {
            spot = null;
            countDermoscopic = 0;
            countOverview = 0;
            showSpot();
            return false;
        }
        return true;
    }

    /**
     * A confirmed photo. An overview photo is matched with the spots first; a dermoscopic photo
     * goes to the spot of the last overview photo.
     */
    public void onImageConfirmed(int imageType, String path, String pathThumbnail, String specs, GalleryImage galleryImage,
                                 ProgressBar progressBar) {
        Activity activity = getActivity();
        // Only CameraActivity has the upload and UI methods used here, so any other host ignores
        // the photo.
        if (!(activity instanceof CameraActivity))
            return;
        CameraActivity camera = (CameraActivity) activity;
        if (imageType == GalleryImage.Type.CLINICAL.ordinal()) {
            // Kept until onActivityResult, because the spot is only known once the list screen
            // returns.
            pendingPath = path;
            pendingThumbnail = pathThumbnail;
            pendingSpecs = specs;
            Intent intent = new Intent(activity, SmartSnapMoleListActivity.class);
            // The list screen gets the resolved file path of the photo so it can compare the photo
            // with the spots.
            intent.putExtra(SmartSnapMoleListActivity.MOLE_IMAGE_PATH, AnnotationView.resolve(path));
            startActivityForResult(intent, MOLE_LIST_REQUEST);
        } else if (imageType == GalleryImage.Type.MICROIMAGE.ordinal()) {
            // Without a spot, a dermoscopic photo is not sent, and the overview instructions tell
            // the user to take an overview photo first.
            if (spot == null) {
                Toast.makeText(activity, R.string.overview_image_instructions, Toast.LENGTH_LONG).show();
            } else {
                HttpRequest.connectServer(camera, new CameraTask(camera, imageType, path, pathThumbnail, specs, true,
                        spot.getSsid(), spot.getUuid()), AsyncTask.THREAD_POOL_EXECUTOR);
                camera.setImagesOnUi();
            }
            camera.reset(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and hosts that are not a CameraActivity, are ignored.
        if (requestCode != MOLE_LIST_REQUEST || !(getActivity() instanceof CameraActivity))
            return;
        CameraActivity camera = (CameraActivity) getActivity();
        // A cancelled list, missing data or no pending photo skips the upload; the pending photo
        // is still dropped below.
        if (resultCode == Activity.RESULT_OK && data != null && pendingPath != null) {
            // The ssid defaults to -1 when it is absent, and the spot is then looked up by its
            // uuid instead.
            int moleSsid = data.getIntExtra(getString(R.string.mole_ssid), -1);
            String moleUuid = data.getStringExtra(getString(R.string.mole_uuid));
            float[] vector = data.getFloatArrayExtra(SmartSnapMoleListActivity.IMAGE_VECTOR_DATA_EXTRA);

            HttpRequest.connectServer(camera, new CameraTask(camera, GalleryImage.Type.CLINICAL.ordinal(), pendingPath,
                    pendingThumbnail, pendingSpecs, true, moleSsid, moleUuid), AsyncTask.THREAD_POOL_EXECUTOR);

            WoundDatabaseHandler woundDB = WoundDatabaseHandler.getInstance(camera);
            Wound chosen = moleSsid != -1 ? woundDB.getMole(moleSsid) : null;
            if (chosen == null && moleUuid != null)
                chosen = woundDB.getMole(getString(R.string.uuid), moleUuid);
            // The counts restart only when the spot really changes: the same object, or two
            // non-null spots with equal ssids, keep them. Example: spot ssid 12 and chosen ssid 12
            // from a new lookup keep the counts, while chosen ssid 15 resets both to 0.
            if (chosen != spot && (chosen == null || spot == null || chosen.getSsid() != spot.getSsid())) {
                countDermoscopic = 0;
                countOverview = 0;
            }
            // If neither lookup finds the spot, chosen is null, and dermoscopic photos are refused
            // until the next overview photo.
            spot = chosen;

            // the new photo is matched against later photos too
            byte[] thumbnail = readThumbnail(pendingThumbnail);
            // The copy, add and set run under the cache's own lock, which LoadVectorsTask also
            // takes for its merge, so the two never interleave.
            synchronized (SmartSnapCache.getInstance()) {
                // A new list is built instead of adding to the cached one, because LoadVectorsTask
                // keeps the list it saw at the start in before, and its merge needs that list
                // unchanged.
                List<SmartSnapImageResult> results = new ArrayList<>(SmartSnapCache.getInstance().getSmartSnapImageResults());
                // No image uuid is known here; a missing vector becomes an empty array, the same
                // as LoadVectorsTask uses for spots without a vector.
                results.add(new SmartSnapImageResult(moleSsid, moleUuid, null, thumbnail, vector != null ? vector : new float[0]));
                SmartSnapCache.getInstance().setSmartSnapImageResults(results);
            }

            camera.setImagesOnUi();
            showSpot();
        }
        // The pending photo is cleared on every result, sent or not, so a later result cannot
        // reuse it.
        pendingPath = null;
        camera.reset(false);
    }

    /**
     * @param enabled      false while a photo is being taken or checked
     * @param confirmation true while a taken photo waits for confirmation
     */
    public void enableOptionsMenuButtons(boolean enabled, boolean confirmation) {
        // This can be called before onCreateView has created the button.
        if (doneButton == null)
            return;
        doneButton.setEnabled(enabled);
        doneButton.setVisibility(confirmation ? View.GONE : View.VISIBLE);
    }

    /**
     * The already chosen photo type was tapped again: its instructions are shown.
     */
    public void onClickImageType(int imageType) {
        if (getActivity() == null)
            return;
        int text = imageType == GalleryImage.Type.CLINICAL.ordinal() ? R.string.overview_image_instructions : R.string.camera_dermoscopic_guide;
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    public void increaseImageCount(int imageType) {
        // Types other than these two change no count but still refresh the label.
        if (imageType == GalleryImage.Type.MICROIMAGE.ordinal())
            countDermoscopic++;
        else if (imageType == GalleryImage.Type.CLINICAL.ordinal())
            countOverview++;
        showSpot();
    }

    private void showSpot() {
        // Skipped before the view exists or after the fragment has left its activity.
        if (spotView == null || getActivity() == null)
            return;
        if (spot != null)
            spotView.setText(spot.getBody_site(getActivity()));
        else
            spotView.setText(R.string.overview_image_title);
        countView.setText(getString(R.string.image_type_dermoscopic) + ": " + countDermoscopic + "   "
                + getString(R.string.image_type_overview) + ": " + countOverview);
    }

    /**
     * Returns JPEG bytes at quality 80 for the cache entry, or an empty array when there is no
     * path or the file cannot be decoded.
     */
    private static byte[] readThumbnail(String pathThumbnail) {
        if (pathThumbnail == null)
            return new byte[0];
        Bitmap bitmap = BitmapFactory.decodeFile(AnnotationView.resolve(pathThumbnail));
        if (bitmap == null)
            return new byte[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        return bytes.toByteArray();
    }

    /**
     * Computes the feature vector of the latest overview photo of each of the patient's spots.
     * Without the model the spots are still listed, with empty vectors.
     */
    private static class LoadVectorsTask extends AsyncTask<Void, Void, Void> {
        private final Activity activity;
        /**
         * The cache list at construction time; any entry in the cache at the end of the load that
         * is not in this list was added meanwhile by onActivityResult, and it is kept.
         */
        private final List<SmartSnapImageResult> before;

        LoadVectorsTask(Activity activity) {
            this.activity = activity;
            this.before = SmartSnapCache.getInstance().getSmartSnapImageResults();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Without a current patient, the cache is emptied and nothing is computed.
            Patient patient = PageChangeClickListener.Current.getPatient(activity);
            List<SmartSnapImageResult> results = new ArrayList<>();
            if (patient == null) {
                SmartSnapCache.getInstance().setSmartSnapImageResults(results);
                return null;
            }
            TensorFlowLiteClassifier classifier = null;
            // If the model cannot be loaded, the loop still runs and each spot gets an empty
            // vector.
            try {
                classifier = new TensorFlowLiteClassifier(activity);
            } catch (IOException | RuntimeException e) {
                ParseUtils.log(activity, "Smart snap model could not be loaded: " + e.getMessage());
            }
            ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(activity);
            for (Wound mole : WoundDatabaseHandler.getInstance(activity).getMoleList(patient)) {
                // Only the latest overview photo of each spot is compared.
                Image image = imageDB.getLastImage(mole.getSsid(), GalleryImage.Type.CLINICAL.ordinal());
                // A record without thumbnail bytes gets one from the server; spots that still have
                // none are skipped.
                if (image != null && (image.getThumbnail() == null || image.getThumbnail().length == 0))
                    image.setThumbnail(downloadThumbnail(image));
                if (image == null || image.getThumbnail() == null || image.getThumbnail().length == 0)
                    continue;
                float[] vector = new float[0];
                Bitmap bitmap = BitmapFactory.decodeByteArray(image.getThumbnail(), 0, image.getThumbnail().length);
                if (classifier != null && bitmap != null) {
                    try {
                        // The thumbnail is scaled to the model's square input size, and the first
                        // output row becomes the vector.
                        float[][] output = classifier.recognizeImage(Bitmap.createScaledBitmap(bitmap,
                                TensorFlowLiteClassifier.IMAGE_SIZE, TensorFlowLiteClassifier.IMAGE_SIZE, false));
                        if (output != null && output.length > 0 && output[0] != null)
                            vector = output[0];
                    } catch (RuntimeException e) {
                        ParseUtils.log(activity, "Smart snap vector failed: " + e.getMessage());
                    }
                }
                results.add(new SmartSnapImageResult(mole.getSsid(), mole.getUuid(), image.getUuid(), image.getThumbnail(), vector));
            }
            // The merge result is the vectors computed here plus every current entry not found in
            // before. Example: before is empty and a photo confirmed during the load added entry
            // A, so the final list is the loaded spots followed by A.
            synchronized (SmartSnapCache.getInstance()) {
                List<SmartSnapImageResult> now = SmartSnapCache.getInstance().getSmartSnapImageResults();
                if (now != null) {
                    for (SmartSnapImageResult result : now) {
                        if (before == null || !before.contains(result))
                            results.add(result);
                    }
                }
                SmartSnapCache.getInstance().setSmartSnapImageResults(results);
            }
            return null;
        }

        /**
         * Only the latest photo of a sync comes with its thumbnail: the others' are fetched here.
         */
        private byte[] downloadThumbnail(Image image) {
            // An image path that is missing, empty or the literal string "null" gives no
            // thumbnail.
            if (image.getImage() == null || image.getImage().isEmpty() || image.getImage().equals("null"))
                return null;
            int width = activity.getResources().getInteger(R.integer.sync_width_thumbnail);
            Bitmap bitmap = HttpRequest.getImage(activity, WelleLorApplication.BASE_URL + image.getImage(), width);
            if (bitmap == null)
                return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Scaled to the thumbnail width with the aspect ratio kept: a width of 200 and a 1000
            // x 750 bitmap give 750 * 200 / 1000 = 150, so 200 x 150; Math.max keeps the height at
            // least 1 for very wide images.
            Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true)
                    .compress(Bitmap.CompressFormat.JPEG, 75, bytes);
            return bytes.toByteArray();
        }
    }
}
