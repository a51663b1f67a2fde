/*
 * Runs a step-by-step photo series inside the camera screen, using one index into either a list of
 * body parts or a list of spots. In full-body mode the steps are the usable template groups or the
 * rows of bodyParts. In spot mode the steps are spots read from the camera's intent.
 * CameraActivity drives the series through hasNext, next, increaseImageCount and onImageConfirmed,
 * and each confirmed photo is stored by a CameraTask run on the thread pool. A spot whose lesion
 * is not yet linked is placed first: placeLesion opens the body map, onActivityResult records the
 * returned spot id, and SaveLesionTask sends the link to the server or queues it for sync. Inside
 * BodyMapActivity the fragment only shows the lesion being placed, circled on its photo.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Guides serial imaging in CameraActivity: one photo after the other, with a header naming what
 * is photographed now, how far along the series is, and a next (or done) button.
 * <ul>
 * <li>Full-body serial imaging (newInstance(TbpTemplate, boolean)): one body-part photo for each
 * group of the TBP template that is not excluded, or, without TBP templates, for each body site of
 * {@link #bodyParts}. Earlier photos of the part can be shown as a ghost.</li>
 * <li>Spot serial imaging (newInstance()): dermoscopic and overview photos of each spot named in
 * the camera's intent (spot ssids, lesion ssids, or lesions marked on a body-part image). A lesion
 * not yet linked to a spot is placed on the body map first.</li>
 * </ul>
 * In BodyMapActivity, where a lesion is placed, it shows the lesion on its body-part photo.
 */
public class SerialImagingFragment extends Fragment {

    /**
     * Receives an overview photo of serial imaging to store.
     */
    public interface OnImageConfirmedListener {
        void onImageConfirmed(CameraTask cameraTask);
    }

    /**
     * The body sites of full-body imaging, one row each: {body_site, facing, body_side, picture of
     * the male body, picture of the female body}. The last row stands for the whole body and has no
     * picture.
     */
    static final int[][] bodyParts = {
            {11, 0, -1, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {9, 0, 1, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {12, 0, -1, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {9, 0, 0, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {2, 0, 1, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {2, 0, 0, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {1, 0, 1, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {1, 0, 0, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {11, 1, -1, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {9, 1, 0, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {12, 1, -1, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {9, 1, 1, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {2, 1, 0, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {2, 1, 1, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {1, 1, 0, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {1, 1, 1, R.drawable.fbi_male_front_back, R.drawable.fbi_female_front_back},
            {11, 3, -1, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {12, 3, -1, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {2, 3, 1, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {1, 3, 1, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {2, 3, 0, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {1, 3, 0, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {11, 2, -1, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {12, 2, -1, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {2, 2, 1, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {1, 2, 1, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {2, 2, 0, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {1, 2, 0, R.drawable.fbi_male_sides, R.drawable.fbi_female_sides},
            {-1, -1, -1, 0, 0}
    };

    private static final String ARG_TEMPLATE = "template";
    private static final String ARG_TOTAL_BODY_2 = "total_body_2";
    /**
     * Request code checked in onActivityResult, so that only the body-map result is handled there.
     */
    private static final int BODY_MAP_REQUEST = 1;

    /**
     * One spot of spot serial imaging: a spot, or a lesion of a body-part photo with its spot.
     */
    private static class Spot {
        BodyPartMole lesion;
        /**
         * -1 means the spot has no spot ssid. getCurrentWound treats both -1 and 0 as "not
         * placed".
         */
        int moleSsid = -1;
    }

    /**
     * Set only by readTemplate. It decides whether size() and index refer to body parts or to
     * spots.
     */
    private boolean tbpMode;
    private boolean totalBody2;
    private TbpTemplate template;
    private final List<TbpTemplateGroup> groups = new ArrayList<>();
    private final List<Spot> spots = new ArrayList<>();
    /**
     * Position in the series. After next() passes the last step it equals size(), which is why
     * most readers first check index < size().
     */
    private int index;
    /**
     * These three counters are per step: next() resets them to zero, and showCount displays them.
     */
    private int countDermoscopic;
    private int countOverview;
    private int countBodyPart;

    private View layout;
    private ImageView imageView;
    private TextView titleView;
    private TextView progressView;
    private TextView countView;
    private Button nextButton;
    private Button mapSpotButton;

    /**
     * Spot serial imaging, or the lesion header in BodyMapActivity.
     */
    public static SerialImagingFragment newInstance() {
        return new SerialImagingFragment();
    }

    /**
     * Full-body serial imaging.
     *
     * @param template     the active TBP template
     * @param isTotalBody2 true for TBP template groups, false for the body sites of bodyParts
     */
    public static SerialImagingFragment newInstance(TbpTemplate template, boolean isTotalBody2) {
        SerialImagingFragment fragment = new SerialImagingFragment();
        Bundle args = new Bundle();
        // The template travels through the arguments Bundle as Gson JSON. A null template is
        // stored as null and read back as null.
        args.putString(ARG_TEMPLATE, template != null ? new Gson().toJson(template) : null);
        args.putBoolean(ARG_TOTAL_BODY_2, isTotalBody2);
        fragment.setArguments(args);
        // read at once: the camera asks for hasNext before the fragment is attached
        fragment.readTemplate(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments holding the total-body key mean full-body mode. When the fragment comes from
        // newInstance, tbpMode is already true and groups is already filled, so the arguments are
        // not read again. A fragment that the system recreates from its arguments starts with
        // tbpMode false and reads them here.
        if (args != null && args.containsKey(ARG_TOTAL_BODY_2)) {
            if (!tbpMode)
                readTemplate(args);
        } else if (getActivity() instanceof CameraActivity) {
            // Spot mode reads its spots only inside CameraActivity. In BodyMapActivity the spots
            // list stays empty.
            readSpots(getActivity().getIntent());
        }
    }

    private void readTemplate(Bundle args) {
        tbpMode = true;
        totalBody2 = args.getBoolean(ARG_TOTAL_BODY_2);
        String json = args.getString(ARG_TEMPLATE);
        template = json != null ? new Gson().fromJson(json, TbpTemplate.class) : null;
        // Clearing first keeps a repeated read from adding the same groups twice.
        groups.clear();
        if (totalBody2 && template != null && template.getGroups() != null) {
            for (TbpTemplateGroup group : template.getGroups()) {
                // Only groups that are not excluded and have at least one body part become steps.
                // For example, a template with 5 groups, one excluded and one with no body parts,
                // gives a series of 3.
                if (!group.isIs_excluded() && group.getBody_parts() != null && group.getBody_parts().length > 0)
                    groups.add(group);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_serial_imaging, container, false);
        imageView = layout.findViewById(R.id.serial_imaging_image);
        titleView = layout.findViewById(R.id.serial_imaging_title);
        progressView = layout.findViewById(R.id.serial_imaging_progress);
        countView = layout.findViewById(R.id.serial_imaging_count);
        nextButton = layout.findViewById(R.id.serial_imaging_next);
        mapSpotButton = layout.findViewById(R.id.serial_imaging_map_spot);

        // In BodyMapActivity the view only shows the lesion being placed, and no button handlers
        // are attached.
        if (getActivity() instanceof BodyMapActivity) {
            showLesionToPlace();
        } else {
            nextButton.setOnClickListener(v -> next());
            mapSpotButton.setOnClickListener(v -> placeLesion());
            // full-body serial imaging uses the camera's own skip and next buttons
            nextButton.setVisibility(tbpMode ? View.GONE : View.VISIBLE);
            showCurrent();
        }
        return layout;
    }

    /* ---------- called by CameraActivity ---------- */

    /**
     * @return true when another part or spot follows the current one
     */
    public boolean hasNext() {
        // For example, with size 3, index 1 gives true and index 2 gives false. An empty series
        // always gives false.
        return index < size() - 1;
    }

    /**
     * Moves on to the next part or spot; after the last one the camera closes.
     */
    public void next() {
        // The index advances before the bound check. Stepping past the last entry closes the
        // activity with RESULT_OK and leaves index equal to size().
        index++;
        countDermoscopic = 0;
        countOverview = 0;
        countBodyPart = 0;
        if (index >= size()) {
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            return;
        }
        showCurrent();
    }

    /**
     * @param enabled      false while a photo is being taken or checked
     * @param confirmation true while a taken photo waits for confirmation
     */
    public void enableOptionsMenuButtons(boolean enabled, boolean confirmation) {
        // Does nothing before the view exists, and in full-body mode, where the fragment's next
        // button stays hidden.
        if (nextButton == null || tbpMode)
            return;
        nextButton.setEnabled(enabled);
        // The next button is hidden while a taken photo waits for confirmation and shown again
        // afterwards.
        nextButton.setVisibility(confirmation ? View.GONE : View.VISIBLE);
        mapSpotButton.setEnabled(enabled);
    }

    /**
     * Counts a stored photo of the current part or spot.
     */
    public void increaseImageCount(int imageType) {
        // Types are compared by ordinal. Any other type changes no counter but still refreshes the
        // display.
        if (imageType == GalleryImage.Type.MICROIMAGE.ordinal())
            countDermoscopic++;
        else if (imageType == GalleryImage.Type.CLINICAL.ordinal())
            countOverview++;
        else if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal())
            countBodyPart++;
        showCount();
    }

    /**
     * Shows or hides the earlier photos of the current part, which can be tapped to show a ghost.
     */
    public void showTbpImagesList(boolean visible) {
        Activity activity = getActivity();
        // Only the full-body series inside the camera has earlier part photos to list.
        if (!(activity instanceof CameraActivity) || !tbpMode)
            return;
        CameraActivity camera = (CameraActivity) activity;
        View scrollView = activity.findViewById(R.id.scrollView);
        View tbpImages = activity.findViewById(R.id.layout_tbp_images);
        ViewGroup list = activity.findViewById(R.id.imagesLayout);
        // Passing visible false, or having the index past the end, yields an empty list, and the
        // code below then hides the containers.
        List<BodyPartImage> images = visible && index < size() ? getImagesOfCurrentPart() : new ArrayList<>();
        // The old thumbnails are removed first, so repeated calls do not stack them.
        if (list != null)
            list.removeAllViews();
        boolean show = !images.isEmpty() && list != null;
        if (scrollView != null)
            scrollView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (tbpImages != null)
            tbpImages.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show)
            return;
        // getDimension returns pixels as a float, and the cast truncates the value.
        int size = (int) getResources().getDimension(R.dimen.thumbnail_size);
        int border = (int) getResources().getDimension(R.dimen.border_size);
        list.setVisibility(View.VISIBLE);
        for (BodyPartImage image : images) {
            byte[] thumbnail = image.getThumbnail();
            ImageView thumbnailView = new ImageView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(border, 0, border, 0);
            thumbnailView.setLayoutParams(params);
            // A photo with no thumbnail bytes still gets an empty, tappable view that opens its
            // ghost.
            if (thumbnail != null && thumbnail.length > 0)
                thumbnailView.setImageBitmap(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
            thumbnailView.setTag(image.getSsid());
            thumbnailView.setOnClickListener(camera.createGhostClickListener(image));
            list.addView(thumbnailView);
        }
    }

    /**
     * A confirmed photo: a body-part photo is stored for the current part, and the series moves
     * on; a dermoscopic photo's task (made by the camera for the current spot) is run.
     */
    public void onImageConfirmed(String pathThumbnail, String path, String specs, GalleryImage galleryImage, int imageType,
                                 CameraTask cameraTask, ProgressBar progressBar) {
        Activity activity = getActivity();
        if (!(activity instanceof CameraActivity))
            return;
        CameraActivity camera = (CameraActivity) activity;
        // A body-part photo is stored only in full-body mode while the index is in range. The
        // current group, or the current bodyParts row, tells the task which part the photo belongs
        // to.
        if (imageType == GalleryImage.Type.BODY_PART_IMAGE.ordinal() && tbpMode && index < size()) {
            Patient patient = PageChangeClickListener.Current.getPatient(activity);
            // Without a current patient the task gets -1 as its patient id.
            int patientId = patient != null ? patient.getSsid() : -1;
            CameraTask task;
            if (totalBody2) {
                task = new CameraTask(camera, path, pathThumbnail, specs, patientId, groups.get(index), template, galleryImage, true);
            } else {
                int[] part = bodyParts[index];
                // The row's first three columns pass as body_site, facing and body_side.
                task = new CameraTask(camera, path, pathThumbnail, specs, patientId, part[0], part[1], part[2], galleryImage, true);
            }
            // Storing runs on the thread pool, so the series moves on without waiting for the
            // upload.
            HttpRequest.connectServer(camera, task, AsyncTask.THREAD_POOL_EXECUTOR);
            camera.setImagesOnUi();
            // When more parts remain, the series advances and the camera is reset for the next
            // photo. On the last part, next() finishes the activity, so no reset is done.
            if (hasNext()) {
                next();
                camera.reset(false);
                camera.setTbpCameraButtons(CameraActivity.TbpCameraState.CAMERA, null);
            } else {
                next();
            }
        } else if (imageType == GalleryImage.Type.MICROIMAGE.ordinal() && cameraTask != null) {
            storeSpotImage(camera, cameraTask);
        }
    }

    /**
     * A confirmed overview photo of the current spot.
     */
    public void onImageConfirmed(CameraTask cameraTask, int imageType) {
        // Only overview photos are stored here; other types are ignored.
        if (getActivity() instanceof CameraActivity && cameraTask != null && imageType == GalleryImage.Type.CLINICAL.ordinal())
            storeSpotImage((CameraActivity) getActivity(), cameraTask);
    }

    private void storeSpotImage(CameraActivity camera, CameraTask cameraTask) {
        // The camera's task already refers to the current spot, because showCurrent set it as the
        // current wound.
        HttpRequest.connectServer(camera, cameraTask, AsyncTask.THREAD_POOL_EXECUTOR);
        camera.setImagesOnUi();
        // ready for the other kind of photo, or the next spot
        camera.reset(false);
    }

    /* ---------- the series ---------- */

    private int size() {
        // In full-body mode without TBP templates, the final whole-body row is left out: 29 rows
        // give a series of 28.
        if (tbpMode)
            return totalBody2 ? groups.size() : bodyParts.length - 1;
        return spots.size();
    }

    /**
     * Reads the spots of spot serial imaging from the camera's intent.
     */
    private void readSpots(Intent intent) {
        // Steps follow this order: spot ssids first, then lesions by ssid, then serialized
        // lesions. Each source is optional.
        ArrayList<Integer> moleSsids = intent.getIntegerArrayListExtra(getString(R.string.mole_ssids));
        if (moleSsids != null) {
            for (Integer ssid : moleSsids) {
                Spot spot = new Spot();
                spot.moleSsid = ssid;
                spots.add(spot);
            }
        }
        ArrayList<Integer> lesionSsids = intent.getIntegerArrayListExtra(getString(R.string.lesions));
        if (lesionSsids != null && !lesionSsids.isEmpty()) {
            // the lesions were stored with the patient's full-body photos
            Patient patient = PageChangeClickListener.Current.getPatient(getActivity());
            BodyPartDatabaseHandler db = BodyPartDatabaseHandler.getInstance(getActivity());
            // Without a current patient there are no images to search, so no lesion ssid can
            // become a step.
            List<BodyPartImage> images = patient != null ? db.getImageList(patient.getSsid(), -1, -1, -1) : new ArrayList<>();
            // Each ssid is searched across every lesion of every image, and the last match wins.
            // An ssid with no match adds no step, which shortens the series.
            for (Integer ssid : lesionSsids) {
                BodyPartMole found = null;
                for (BodyPartImage image : images) {
                    for (BodyPartMole lesion : db.getMoleList(image)) {
                        if (lesion.getSsid() == ssid)
                            found = lesion;
                    }
                }
                if (found != null) {
                    Spot spot = new Spot();
                    spot.lesion = found;
                    spots.add(spot);
                }
            }
        }
        String serialized = intent.getStringExtra(getString(R.string.serialized_lesions));
        if (serialized != null) {
            // A TypeToken is needed because Gson cannot read the element type of a generic List
            // from the class alone.
            List<BodyPartMole> lesions = new Gson().fromJson(serialized, new TypeToken<List<BodyPartMole>>() {
            }.getType());
            if (lesions != null) {
                for (BodyPartMole lesion : lesions) {
                    Spot spot = new Spot();
                    spot.lesion = lesion;
                    spots.add(spot);
                }
            }
        }
    }

    /**
     * @return the spot of the current entry, null when its lesion is not placed yet
     */
    private Wound getCurrentWound() {
        if (index >= spots.size())
            return null;
        Spot spot = spots.get(index);
        // A lesion step uses the id of the spot it is linked to; a plain step uses its own spot
        // ssid. For example, a lesion with mole_id 0 gives null, and showCurrent then offers
        // placement on the map.
        int ssid = spot.lesion != null ? spot.lesion.getMole_id() : spot.moleSsid;
        if (ssid == 0 || ssid == -1)
            return null;
        return WoundDatabaseHandler.getInstance(getActivity()).getMole(ssid);
    }

    /**
     * Called only in full-body mode with index in range, from showTbpImagesList.
     */
    private List<BodyPartImage> getImagesOfCurrentPart() {
        Patient patient = PageChangeClickListener.Current.getPatient(getActivity());
        if (patient == null)
            return new ArrayList<>();
        BodyPartDatabaseHandler db = BodyPartDatabaseHandler.getInstance(getActivity());
        if (totalBody2)
            return db.getImageListTBP(patient.getSsid(), TbpActivity.groupToAllFacingSideSite(groups.get(index).getBody_parts()));
        int[] part = bodyParts[index];
        return db.getImageList(patient.getSsid(), part[0], part[1], part[2]);
    }

    private void showCurrent() {
        Activity activity = getActivity();
        // Nothing is shown past the end of the series or before the view exists. An empty series
        // shows the "not selected" error in the title.
        if (activity == null || layout == null || index >= size()) {
            if (titleView != null && size() == 0)
                titleView.setText(R.string.error_not_selected);
            return;
        }
        // For example, the first of 28 parts shows "1 / 28".
        progressView.setText((index + 1) + " / " + size());
        nextButton.setText(hasNext() ? R.string.next : R.string.done);
        Patient patient = PageChangeClickListener.Current.getPatient(activity);
        // Gender falls back to 0 when there is no patient. In the bodyParts branch, gender 1 picks
        // the fourth column and any other value the fifth.
        int gender = patient != null ? patient.getGender() : 0;

        if (tbpMode) {
            String title;
            if (totalBody2) {
                TbpTemplateGroup group = groups.get(index);
                title = FullBodyImagingActivity.getBody_site_TBP(activity, group.getLabel());
                // groups is filled only when template is non-null, so template is set here. A
                // picture of -1 leaves the previous image in place.
                int picture = TbpActivity.getPngResource(template.getActive_pose(), group.getFacing(), gender);
                if (picture != -1)
                    imageView.setImageResource(picture);
            } else {
                int[] part = bodyParts[index];
                title = BodyPartImage.get_body_site_string(activity, part[0], part[1], part[2]);
                imageView.setImageResource(gender == 1 ? part[3] : part[4]);
            }
            titleView.setText(title);
            // The camera's own group label, if its layout has one, gets the same title.
            TextView groupName = activity.findViewById(R.id.text_tbp_group_name);
            if (groupName != null)
                groupName.setText(title);
            // Refreshes the earlier photos so they match the new part.
            showTbpImagesList(true);
        } else {
            Wound wound = getCurrentWound();
            Spot spot = spots.get(index);
            // The map button appears only for a step without a placed spot.
            mapSpotButton.setVisibility(wound == null ? View.VISIBLE : View.GONE);
            if (wound != null) {
                // the camera's tasks store the photos for the current spot
                PageChangeClickListener.Current.setWound(activity, wound);
                titleView.setText(wound.getBody_site(activity));
            } else {
                // no photo may go to the spot before: it is placed first
                PageChangeClickListener.Current.setWound(activity, null);
                titleView.setText(R.string.tap_anywhere_to_place_spot);
            }
            // The preferred picture is the lesion circled on its photo, then the spot's last
            // dermoscopic image. If neither exists, null clears the view.
            Bitmap picture = spot.lesion != null ? getLesionPicture(spot.lesion) : null;
            if (picture == null && wound != null)
                picture = ImageDatabaseHandler.getInstance(activity).getLastImageBitmap(SyncEntity.Type.MOLE,
                        wound.getSsid(), GalleryImage.Type.MICROIMAGE.ordinal());
            imageView.setImageBitmap(picture);
        }
        showCount();
    }

    private void showCount() {
        // The count view is null until onCreateView has run.
        if (countView == null)
            return;
        if (tbpMode)
            countView.setText(countBodyPart > 0 ? getString(R.string.body_part_image) + ": " + countBodyPart : "");
        else
            countView.setText(getString(R.string.image_type_dermoscopic) + ": " + countDermoscopic + "   "
                    + getString(R.string.image_type_overview) + ": " + countOverview);
    }

    /**
     * @return the lesion's body-part photo with the lesion circled, or null
     */
    private Bitmap getLesionPicture(BodyPartMole lesion) {
        BodyPartImage image = BodyPartDatabaseHandler.getInstance(getActivity()).getImage(lesion.getImage_id());
        if (image == null)
            return null;
        // The full-size photo is preferred, and the thumbnail is used when the full-size bytes are
        // missing or empty.
        byte[] bytes = image.getFullsize() != null && image.getFullsize().length > 0 ? image.getFullsize() : image.getThumbnail();
        if (bytes == null || bytes.length == 0)
            return null;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (decoded == null)
            return null;
        // A decoded bitmap is immutable, so a mutable ARGB_8888 copy is made for the Canvas to
        // draw on.
        Bitmap picture = decoded.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // The radius is 5% of the shorter side, with a minimum of 4 px. For example, 1000×800
        // gives 40, drawn with a stroke of about 13.3.
        float radius = Math.max(4f, Math.min(picture.getWidth(), picture.getHeight()) * 0.05f);
        paint.setStrokeWidth(radius / 3f);
        paint.setColor(ContextCompat.getColor(getActivity(), R.color.teal));
        // The lesion's x and y are fractions of the image size. For example, x 0.5 on a width of
        // 1000 puts the centre at 500.
        canvas.drawCircle(lesion.getX() * picture.getWidth(), lesion.getY() * picture.getHeight(), radius, paint);
        return picture;
    }

    /* ---------- placing a lesion on the body map ---------- */

    /**
     * Opens the body map to place the current lesion as a new spot.
     */
    private void placeLesion() {
        // Only lesion steps can be placed; spot-ssid steps and an index past the end are ignored.
        if (index >= spots.size() || spots.get(index).lesion == null)
            return;
        Intent intent = new Intent(getActivity(), BodyMapActivity.class);
        intent.putExtra("task", BodyMapActivity.ADD);
        intent.putExtra("requestCode", BodyMapActivity.SERIAL_IMAGING_REQUEST);
        // The lesion travels as JSON under the same key that showLesionToPlace reads in
        // BodyMapActivity.
        intent.putExtra(getString(R.string.serialized_lesions), new Gson().toJson(spots.get(index).lesion));
        startActivityForResult(intent, BODY_MAP_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled map, missing data, and an index past the end are all
        // ignored.
        if (requestCode != BODY_MAP_REQUEST || resultCode != Activity.RESULT_OK || data == null || index >= spots.size())
            return;
        int moleId = data.getIntExtra(getString(R.string.mole_id), -1);
        String moleUuid = data.getStringExtra(getString(R.string.uuid));
        BodyPartMole lesion = spots.get(index).lesion;
        // A spot id of -1 means the map returned no spot, so nothing is linked.
        if (lesion == null || moleId == -1)
            return;
        // The spot id is set on the same lesion object held by spots, so the showCurrent call
        // below can look the spot up through getCurrentWound.
        lesion.setMole_id(moleId);
        // The task shares this lesion object and keeps changing its uuid, dates and ssid on a
        // background thread.
        new SaveLesionTask(getActivity(), lesion, moleUuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        showCurrent();
    }

    /**
     * Links the lesion to its new spot on the server and in the database.
     */
    private static class SaveLesionTask extends AsyncTask<Void, Void, Void> {
        private final Activity activity;
        private final BodyPartMole lesion;
        private final String moleUuid;

        SaveLesionTask(Activity activity, BodyPartMole lesion, String moleUuid) {
            this.activity = activity;
            this.lesion = lesion;
            this.moleUuid = moleUuid;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A lesion without a uuid or date receives one here. last_modified is stamped on every
            // save.
            if (lesion.getUuid() == null)
                lesion.setUuid(lesion.newUuid());
            if (lesion.getDate() == null)
                lesion.setDate(DateUtil.getDate(0));
            lesion.setLast_modified(DateUtil.getDate(0));
            String url = WelleLorApplication.BASE_URL + activity.getString(R.string.url_lesion);
            String json;
            try {
                JSONObject object = new JSONObject();
                object.put(activity.getString(R.string.ssid), lesion.getSsid());
                object.put(activity.getString(R.string.uuid), lesion.getUuid());
                object.put(activity.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(activity));
                object.put(activity.getString(R.string.image_id), lesion.getImage_id());
                object.put(activity.getString(R.string.mole_id), lesion.getMole_id());
                object.put(activity.getString(R.string.mole_uuid), moleUuid);
                object.put(activity.getString(R.string.x), lesion.getX());
                object.put(activity.getString(R.string.y), lesion.getY());
                object.put(activity.getString(R.string.date), lesion.getDate());
                object.put(activity.getString(R.string.last_modified), lesion.getLast_modified());
                json = object.toString();
            } catch (JSONException e) {
                // If the JSON cannot be built, the task ends without sending or saving anything.
                return null;
            }
            String response = HttpRequest.post(activity, url, json, null);
            // With no response, the same url and JSON are queued as a NotSyncedObject and the sync
            // is rescheduled. A lesion without an ssid (-1) takes the queued object's ssid.
            if (response == null) {
                NotSyncedObject notSynced = new NotSyncedObject(url, json, null, SyncEntity.Type.BODY_PART_MOLE);
                if (lesion.getSsid() == -1)
                    lesion.setSsid(notSynced.getSsid());
                SyncDatabaseHandler.getInstance(activity).addObject(notSynced);
                SyncScheduler.reschedule(false);
            } else {
                try {
                    JSONObject reply = new JSONObject(response).getJSONObject(activity.getString(R.string.response));
                    // An ssid in the server's reply replaces the local one. A reply that cannot be
                    // parsed is logged and the local ssid is kept.
                    if (reply.has(activity.getString(R.string.ssid)))
                        lesion.setSsid(reply.getInt(activity.getString(R.string.ssid)));
                } catch (JSONException e) {
                    ParseUtils.log(activity, e, SerialImagingFragment.class, "JSONException in the lesion reply in SerialImagingFragment: "
                            + e.getMessage(), lesion.getSsid(), lesion.getUuid(), ParseUtils.ActionType.create,
                            SyncEntity.Type.BODY_PART_MOLE, response, url);
                }
            }
            // Saved locally on every path that reaches this line: sent, queued, or with an
            // unreadable reply.
            BodyPartDatabaseHandler.getInstance(activity).addMole(lesion);
            return null;
        }
    }

    /**
     * In BodyMapActivity: the lesion being placed, on its body-part photo.
     */
    private void showLesionToPlace() {
        // In the body map only the title and the lesion picture are shown.
        nextButton.setVisibility(View.GONE);
        mapSpotButton.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        countView.setVisibility(View.GONE);
        titleView.setText(R.string.tap_anywhere_to_place_spot);
        String serialized = getActivity().getIntent().getStringExtra(getString(R.string.serialized_lesions));
        // Without a serialized lesion, or when its picture cannot be made, the image view is
        // hidden.
        if (serialized == null) {
            imageView.setVisibility(View.GONE);
            return;
        }
        BodyPartMole lesion = new Gson().fromJson(serialized, BodyPartMole.class);
        Bitmap picture = lesion != null ? getLesionPicture(lesion) : null;
        if (picture != null)
            imageView.setImageBitmap(picture);
        else
            imageView.setVisibility(View.GONE);
    }
}
