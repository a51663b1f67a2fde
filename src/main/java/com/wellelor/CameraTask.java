package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a photo that was taken or picked, and sends it to the server.
 * <ul>
 * <li>A photo of a spot (dermoscopic or overview) becomes an image of the spot's checkup of today,
 * which is created when the spot has none yet. A photo picked from the quick snaps moves that
 * quick snap to the spot.</li>
 * <li>A photo taken without a spot (quick snap) goes to the gallery.</li>
 * <li>A body-part photo (full-body imaging, by body site or by TBP template group) becomes a
 * body-part image of the patient.</li>
 * <li>The quick snaps chosen for a profile (QuickSnapProfileView) move to the current spot.</li>
 * <li>A cropped photo replaces the photo of an existing image.</li>
 * <li>A diagnosis made for today gets the spot's checkup of today, then is sent by the
 * diagnosis screen.</li>
 * </ul>
 * The full-size file goes with the JSON to R.string.url_image (checkups to R.string.url_checkup).
 * When the server cannot be reached, or the request names an object still queued (a new spot's
 * checkup), the request is queued for the sync and the new object takes the queued object's
 * temporary ssid. Afterwards the calling screen moves on: the camera closes,
 * the crop screen finishes, the DermTech flow opens its submission screen after the last photo.
 */
public class CameraTask extends AsyncTask<Void, Void, Boolean> {

    private enum Task {SPOT_IMAGE, GALLERY_IMAGE, BODY_PART_IMAGE, QUICK_SNAP_PROFILE, CROP_IMAGE, CROP_BODY_PART_IMAGE, DIAGNOSIS}

    /**
     * Time between the starts of photos sent together, so that they get distinct dates and the
     * first one creates the checkup the others join.
     */
    private static final long CHECKUP_DELAY = 1000;
    private static final Object checkupLock = new Object();
    private static long lastStart;
    private static long pendingStart;

    private final Task task;
    private Activity activity;
    private int imageType = -1;
    private String path;
    private String pathThumbnail;
    private String specs;
    private int ssid = -1;
    private String uuid;
    private GalleryImage galleryImage;
    private Bitmap annotation;
    private boolean isLast = true;
    private int patientId = -1;
    private int bodySite = -1;
    private int facing = -1;
    private int bodySide = -1;
    private boolean serialImaging;
    private boolean totalBody;
    private Wound wound;
    private Diagnosis diagnosis;
    private final long startAt;

    private String message;
    private GalleryImage savedImage;
    private Checkup checkup;

    /**
     * Moves the quick snaps of QuickSnapProfileView to the current spot.
     */
    public CameraTask(Activity activity) {
        this(activity, Task.QUICK_SNAP_PROFILE);
    }

    /**
     * A photo of the current spot, e.g. during serial imaging.
     *
     * @param galleryImage the quick snap the photo was picked from, or null
     */
    public CameraTask(Activity activity, int imageType, String path, String pathThumbnail, String specs, GalleryImage galleryImage) {
        this(activity, imageType, path, pathThumbnail, specs, true, galleryImage);
    }

    /**
     * @param hasParent false for a quick snap, which goes to the gallery; true for a photo of the
     *                  current spot
     */
    public CameraTask(Activity activity, int imageType, String path, String pathThumbnail, String specs, boolean hasParent) {
        this(activity, imageType, path, pathThumbnail, specs, hasParent, (GalleryImage) null);
    }

    /**
     * A photo of the spot with the given ssid, or uuid when the ssid is not known (-1).
     */
    public CameraTask(Activity activity, int imageType, String path, String pathThumbnail, String specs, boolean hasParent,
                      int ssid, String uuid) {
        this(activity, imageType, path, pathThumbnail, specs, hasParent, (GalleryImage) null);
        this.ssid = ssid;
        this.uuid = uuid;
    }

    /**
     * @param galleryImage the quick snap the photo was picked from, or null
     */
    public CameraTask(Activity activity, int imageType, String path, String pathThumbnail, String specs, boolean hasParent,
                      GalleryImage galleryImage) {
        this(activity, hasParent ? Task.SPOT_IMAGE : Task.GALLERY_IMAGE);
        this.imageType = imageType;
        this.path = path;
        this.pathThumbnail = pathThumbnail;
        this.specs = specs;
        this.galleryImage = galleryImage;
    }

    /**
     * A photo of the spot with the given ssid or uuid, sent with others (DermTech and WelleLor
     * submission images).
     *
     * @param annotation the photo with the lesion of interest circled, or null
     * @param isLast     true for the last photo sent together; the screen moves on after it
     */
    public CameraTask(Activity activity, int imageType, String path, String pathThumbnail, String specs, int ssid, String uuid,
                      Bitmap annotation, boolean isLast) {
        this(activity, imageType, path, pathThumbnail, specs, true, ssid, uuid);
        this.annotation = annotation;
        this.isLast = isLast;
    }

    /**
     * A body-part photo of a TBP template group.
     *
     * @param serialImaging true when SerialImagingFragment goes on to the next group afterwards
     */
    public CameraTask(Activity activity, String path, String pathThumbnail, String specs, int patientId,
                      TbpTemplateGroup group, TbpTemplate template, GalleryImage galleryImage, boolean serialImaging) {
        this(activity, path, pathThumbnail, specs, patientId, -1, -1, -1, galleryImage, serialImaging);
        if (group != null && group.getBody_parts() != null && group.getBody_parts().length > 0) {
            // the group is filed under its part with the highest weight, as TbpActivity does
            int[] facingSideSite = TbpActivity.groupToFacingSideSite(group.getBody_parts());
            this.facing = facingSideSite[0];
            this.bodySide = facingSideSite[1];
            this.bodySite = facingSideSite[2];
        }
        this.totalBody = true;
    }

    /**
     * A body-part photo of a body site.
     *
     * @param serialImaging true when SerialImagingFragment goes on to the next part afterwards
     */
    public CameraTask(Activity activity, String path, String pathThumbnail, String specs, int patientId,
                      int bodySite, int facing, int bodySide, GalleryImage galleryImage, boolean serialImaging) {
        this(activity, Task.BODY_PART_IMAGE);
        this.imageType = GalleryImage.Type.BODY_PART_IMAGE.ordinal();
        this.path = path;
        this.pathThumbnail = pathThumbnail;
        this.specs = specs;
        this.patientId = patientId;
        this.bodySite = bodySite;
        this.facing = facing;
        this.bodySide = bodySide;
        this.galleryImage = galleryImage;
        this.serialImaging = serialImaging;
    }

    /**
     * Gives a diagnosis of the spot the spot's checkup of today, then sends it.
     */
    public CameraTask(Activity activity, Wound wound, Diagnosis diagnosis) {
        this(activity, Task.DIAGNOSIS);
        this.wound = wound;
        this.diagnosis = diagnosis;
    }

    /**
     * Replaces the photo of a spot image with its cropped version.
     */
    public CameraTask(Activity activity, Image image, String path, String pathThumbnail) {
        this(activity, Task.CROP_IMAGE);
        this.galleryImage = image;
        this.path = path;
        this.pathThumbnail = pathThumbnail;
    }

    /**
     * Replaces the photo of a body-part image with its cropped version.
     *
     * @param totalBody true for TBP template imaging
     */
    public CameraTask(Activity activity, BodyPartImage image, String path, String pathThumbnail, boolean totalBody) {
        this(activity, Task.CROP_BODY_PART_IMAGE);
        this.galleryImage = image;
        this.path = path;
        this.pathThumbnail = pathThumbnail;
        this.totalBody = totalBody;
    }

    private CameraTask(Activity activity, Task task) {
        this.activity = activity;
        this.task = task;
        this.startAt = takeStart();
    }

    /**
     * Called before each of several photos sent together: the next task starts a second after the
     * one before, so the photos get distinct dates and join the same checkup.
     */
    public static synchronized void delayForCheckup() {
        long now = SystemClock.elapsedRealtime();
        lastStart = lastStart + CHECKUP_DELAY > now ? lastStart + CHECKUP_DELAY : now;
        pendingStart = lastStart;
    }

    private static synchronized long takeStart() {
        long start = pendingStart;
        pendingStart = 0;
        return start;
    }

    @Override
    protected void onPreExecute() {
        if (task != Task.DIAGNOSIS)
            HttpRequest.showProgress(activity.findViewById(R.id.progressBar), true, activity.getString(R.string.uploading_images));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        long wait = startAt - SystemClock.elapsedRealtime();
        if (wait > 0)
            SystemClock.sleep(wait);
        try {
            switch (task) {
                case SPOT_IMAGE:
                    return saveSpotImage();
                case GALLERY_IMAGE:
                    return saveGalleryImage();
                case BODY_PART_IMAGE:
                    return saveBodyPartImage();
                case QUICK_SNAP_PROFILE:
                    return assignQuickSnaps();
                case CROP_IMAGE:
                case CROP_BODY_PART_IMAGE:
                    return saveCroppedImage();
                case DIAGNOSIS:
                    return prepareDiagnosis();
                default:
                    return false;
            }
        } catch (IOException | JSONException | OutOfMemoryError e) {
            ParseUtils.log(activity, e instanceof Exception ? (Exception) e : new Exception(e), getClass(),
                    "Exception in CameraTask (" + task + "): " + e.getMessage(), ssid, uuid == null ? "" : uuid,
                    ParseUtils.ActionType.create, SyncEntity.Type.IMAGE);
            message = activity.getString(R.string.error_storage);
            return false;
        }
    }

    /* ---------- the kinds of photo ---------- */

    private boolean saveSpotImage() throws IOException, JSONException {
        WoundDatabaseHandler woundDB = WoundDatabaseHandler.getInstance(activity);
        Wound spot = null;
        if (ssid != -1)
            spot = woundDB.getMole(ssid);
        if (spot == null && uuid != null)
            spot = woundDB.getMole(activity.getString(R.string.uuid), uuid);
        if (spot == null && ssid == -1 && uuid == null)
            spot = PageChangeClickListener.Current.getWound(activity);
        if (spot == null || spot.getIs_deleted()) {
            message = activity.getString(R.string.error_try_again);
            return false;
        }
        spot = sent(spot);
        wound = spot;
        // stored whole under the lock: the next photo of the spot then finds today's checkup
        // with this image in it (a checkup without images is not found as the spot's last)
        synchronized (checkupLock) {
            checkup = getCheckupOfToday(spot);

            Image image = new Image();
            startFrom(image, galleryImage);
            image.setImage_type(imageType);
            image.setPatient_id(spot.getPatient_id());
            image.setCheckup_id(checkup.getSsid());
            readPhoto(image);

            JSONObject json = createImageJson(image);
            json.put(activity.getString(R.string.mole_id), spot.getSsid());
            json.put(activity.getString(R.string.mole_uuid), spot.getUuid());
            json.put(activity.getString(R.string.checkup_id), checkup.getSsid());
            upload(image, json, resolve(path), SyncEntity.Type.IMAGE);

            if (annotation != null)
                uploadAnnotation(image);

            ImageDatabaseHandler.getInstance(activity).addImage(image);
            removeFromGallery(galleryImage);

            // the overview photo stands for its checkup
            if (imageType == GalleryImage.Type.CLINICAL.ordinal()) {
                checkup.setClinical_image_id(image.getSsid());
                CheckupDatabaseHandler.getInstance(activity).addCheckup(checkup);
            }
            savedImage = image;
        }
        return true;
    }

    private boolean saveGalleryImage() throws IOException, JSONException {
        GalleryImage image = new GalleryImage();
        startFrom(image, null);
        image.setImage_type(imageType);
        image.setPatient_id(-1);
        readPhoto(image);

        JSONObject json = createImageJson(image);
        json.put(activity.getString(R.string.mole_id), -1);
        json.put(activity.getString(R.string.checkup_id), -1);
        upload(image, json, resolve(path), SyncEntity.Type.GALLERY_IMAGE);

        GalleryDatabaseHandler.getInstance(activity).addImage(image);
        savedImage = image;
        return true;
    }

    private boolean saveBodyPartImage() throws IOException, JSONException {
        BodyPartImage image = new BodyPartImage();
        startFrom(image, galleryImage);
        image.setImage_type(GalleryImage.Type.BODY_PART_IMAGE);
        image.setPatient_id(patientId);
        image.setBody_site(bodySite);
        image.setFacing(facing);
        image.setBody_side(bodySide);
        readPhoto(image);

        JSONObject json = createImageJson(image);
        putBodyPart(json, image);
        upload(image, json, resolve(path), SyncEntity.Type.BODY_PART_IMAGE);

        BodyPartDatabaseHandler.getInstance(activity).addImage(image);
        removeFromGallery(galleryImage);
        savedImage = image;
        return true;
    }

    /**
     * The quick snaps are already on the server; only their spot and checkup change.
     */
    private boolean assignQuickSnaps() throws JSONException {
        Wound spot = PageChangeClickListener.Current.getWound(activity);
        if (spot == null || spot.getIs_deleted()) {
            message = activity.getString(R.string.error_try_again);
            return false;
        }
        wound = spot;
        List<GalleryImage> quickSnaps = new ArrayList<>();
        for (SyncEntity entity : QuickSnapProfileView.getSelection()) {
            if (entity instanceof GalleryImage && ((GalleryImage) entity).getImage_type() != GalleryImage.Type.BODY_PART_IMAGE)
                quickSnaps.add((GalleryImage) entity);
        }
        if (quickSnaps.isEmpty())
            return false;
        checkup = getCheckupOfToday(spot);

        GalleryDatabaseHandler galleryDB = GalleryDatabaseHandler.getInstance(activity);
        ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(activity);
        for (GalleryImage quickSnap : quickSnaps) {
            GalleryImage stored = galleryDB.getImage(quickSnap);
            GalleryImage source = stored != null ? stored : quickSnap;
            Image image = new Image();
            startFrom(image, source);
            image.setImage_type(source.getImage_type());
            image.setImage(source.getImage());
            image.setSpecs(source.getSpecs());
            image.setThumbnail(source.getThumbnail());
            image.setFullsize(source.getFullsize());
            image.setPatient_id(spot.getPatient_id());
            image.setCheckup_id(checkup.getSsid());

            JSONObject json = createImageJson(image);
            json.put(activity.getString(R.string.mole_id), spot.getSsid());
            json.put(activity.getString(R.string.mole_uuid), spot.getUuid());
            json.put(activity.getString(R.string.checkup_id), checkup.getSsid());
            upload(image, json, null, SyncEntity.Type.IMAGE);

            imageDB.addImage(image);
            removeFromGallery(source);
            savedImage = image;
        }
        return true;
    }

    private boolean saveCroppedImage() throws IOException, JSONException {
        GalleryImage image;
        if (task == Task.CROP_IMAGE) {
            Image stored = ImageDatabaseHandler.getInstance(activity).getImage((Image) galleryImage);
            image = stored != null ? stored : galleryImage;
        } else {
            BodyPartImage stored = BodyPartDatabaseHandler.getInstance(activity).getImage((BodyPartImage) galleryImage);
            image = stored != null ? stored : galleryImage;
        }
        readPhoto(image);
        image.setLast_modified(DateUtil.getDate(0));

        JSONObject json = createImageJson(image);
        if (image instanceof Image) {
            json.put(activity.getString(R.string.checkup_id), ((Image) image).getCheckup_id());
            upload(image, json, resolve(path), SyncEntity.Type.IMAGE);
            ImageDatabaseHandler.getInstance(activity).addImage((Image) image);
        } else {
            putBodyPart(json, (BodyPartImage) image);
            json.put(activity.getString(R.string.total_body_2), totalBody);
            upload(image, json, resolve(path), SyncEntity.Type.BODY_PART_IMAGE);
            BodyPartDatabaseHandler.getInstance(activity).addImage((BodyPartImage) image);
        }
        savedImage = image;
        return true;
    }

    private boolean prepareDiagnosis() throws JSONException {
        if (wound == null || diagnosis == null)
            return false;
        wound = sent(wound);
        checkup = getCheckupOfToday(wound);
        diagnosis.setCheckup_id(checkup.getSsid());
        diagnosis.setPatient_id(wound.getPatient_id());
        return true;
    }

    /**
     * A spot still waiting in the sync queue (a temporary ssid) is sent first when the server
     * answers, so that its checkup and photos go with the server's id; otherwise they wait in the
     * queue behind it (see upload).
     */
    private Wound sent(Wound spot) {
        if (spot.getSsid() < -1 && SyncScheduler.syncNow()) {
            Wound stored = WoundDatabaseHandler.getInstance(activity).getMole(activity.getString(R.string.uuid), spot.getUuid());
            if (stored != null)
                return stored;
        }
        return spot;
    }

    /* ---------- after ---------- */

    @Override
    protected void onPostExecute(Boolean success) {
        if (task != Task.DIAGNOSIS)
            HttpRequest.showProgress(activity.findViewById(R.id.progressBar), false);
        if (message != null)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        if (Boolean.TRUE.equals(success))
            activity.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));

        switch (task) {
            case DIAGNOSIS:
                if (Boolean.TRUE.equals(success) && activity instanceof DiagnosisActivity) {
                    PageChangeClickListener.Current.setCheckup(activity, checkup);
                    DiagnosisActivity diagnosisActivity = (DiagnosisActivity) activity;
                    HttpRequest.connectServer(activity, diagnosisActivity.new AddDiagnosisTask(diagnosis));
                }
                break;
            case CROP_IMAGE:
            case CROP_BODY_PART_IMAGE:
                if (activity instanceof ImageCropActivity)
                    ((ImageCropActivity) activity).finishCropping();
                break;
            case QUICK_SNAP_PROFILE:
                QuickSnapProfileView.stopShowing();
                if (activity instanceof BodyMapActivity)
                    ((BodyMapActivity) activity).setBodymapEnabled();
                if (Boolean.TRUE.equals(success) && wound != null) {
                    PageChangeClickListener.Current.setWound(activity, wound);
                    activity.startActivity(new Intent(activity, WoundActivity.class));
                }
                break;
            case SPOT_IMAGE:
                if (savedImage instanceof Image)
                    PageChangeClickListener.Current.setImage(activity, (Image) savedImage);
                if (activity instanceof CameraXActivity) {
                    // after the last photo the submission goes on, or the camera comes back
                    if (isLast && Boolean.TRUE.equals(success))
                        ((CameraXActivity) activity).imagesSaved();
                    else if (isLast)
                        ((CameraXActivity) activity).retakeImage();
                } else if (Boolean.TRUE.equals(success)) {
                    finishCamera();
                }
                break;
            default:
                if (!serialImaging && Boolean.TRUE.equals(success))
                    finishCamera();
                break;
        }
        activity = null;
    }

    /**
     * Closes a single capture; serial imaging and smart snap go on with their next photo.
     */
    private void finishCamera() {
        if (activity instanceof CameraActivity) {
            CameraActivity cameraActivity = (CameraActivity) activity;
            if (cameraActivity.serialImagingFragment == null && cameraActivity.smartSnapFragment == null) {
                cameraActivity.setResult(Activity.RESULT_OK);
                cameraActivity.finish();
            }
        }
    }

    /* ---------- helpers ---------- */

    /**
     * @return the spot's checkup of today, made (and sent) when there is none
     */
    private Checkup getCheckupOfToday(Wound spot) throws JSONException {
        synchronized (checkupLock) {
            CheckupDatabaseHandler checkupDB = CheckupDatabaseHandler.getInstance(activity);
            Checkup last = checkupDB.getLastCheckup(spot.getSsid());
            if (last != null && !last.getIs_deleted() && last.getMole_id() == spot.getSsid()
                    && DateUtil.isDateAfter(last.getDate(), DateUtil.getMidnightDateToday()))
                return last;

            Checkup newCheckup = new Checkup();
            newCheckup.setSsid(-1); // new: a queued upload gives it its temporary ssid
            newCheckup.setUuid(newCheckup.newUuid());
            newCheckup.setDate(DateUtil.getDate(0));
            newCheckup.setLast_modified(newCheckup.getDate());
            newCheckup.setMole_id(spot.getSsid());
            newCheckup.setPatient_id(spot.getPatient_id());

            JSONObject json = new JSONObject();
            json.put(activity.getString(R.string.ssid), -1);
            json.put(activity.getString(R.string.uuid), newCheckup.getUuid());
            json.put(activity.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(activity));
            json.put(activity.getString(R.string.account_id), spot.getAccount_id(activity));
            json.put(activity.getString(R.string.patient_id), spot.getPatient_id());
            json.put(activity.getString(R.string.mole_id), spot.getSsid());
            json.put(activity.getString(R.string.mole_uuid), spot.getUuid());
            json.put(activity.getString(R.string.date), newCheckup.getDate());
            json.put(activity.getString(R.string.is_diagnosis_requested), false);
            json.put(activity.getString(R.string.last_modified), newCheckup.getLast_modified());
            upload(newCheckup, json, null, SyncEntity.Type.CHECKUP, activity.getString(R.string.url_checkup));

            checkupDB.addCheckup(newCheckup, true);
            return newCheckup;
        }
    }

    /**
     * A new object, or the quick snap it is made from (same ssid and uuid, so the server moves it).
     */
    private void startFrom(GalleryImage image, GalleryImage source) {
        if (source != null && source.getSsid() != -1) {
            image.setSsid(source.getSsid());
            image.setUuid(source.getUuid() != null ? source.getUuid() : image.newUuid());
            image.setDate(source.getDate() != null ? source.getDate() : DateUtil.getDate(0));
        } else {
            image.setSsid(-1);
            image.setUuid(image.newUuid());
            image.setDate(DateUtil.getDate(0));
        }
        image.setSpecs(specs);
        image.setLast_modified(DateUtil.getDate(0));
    }

    /**
     * Reads the thumbnail file and the full-size file, kept at the app's image width (at most
     * 1 MB, like downloaded images) so that the database can hold it.
     */
    private void readPhoto(GalleryImage image) throws IOException {
        if (pathThumbnail != null) {
            byte[] thumbnail = readFile(resolve(pathThumbnail));
            if (thumbnail.length > 0)
                image.setThumbnail(thumbnail);
        }
        if (path == null)
            return;
        String file = resolve(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        int maxWidth = (int) activity.getResources().getDimension(R.dimen.max_width_image);
        options.inSampleSize = BaseActivity.getSampleSize(Math.min(options.outWidth, options.outHeight), maxWidth);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file, options);
        if (bitmap == null)
            throw new IOException("The photo " + file + " could not be read");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageUtils.compressImage(bitmap, 1000 * 1000, Bitmap.CompressFormat.JPEG, bytes);
        image.setFullsize(bytes.toByteArray());
        if (image.getThumbnail() == null || image.getThumbnail().length == 0) {
            int size = activity.getResources().getInteger(R.integer.sync_width_thumbnail);
            ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
            ThumbnailUtils.extractThumbnail(bitmap, size, size).compress(Bitmap.CompressFormat.JPEG, 80, thumbnail);
            image.setThumbnail(thumbnail.toByteArray());
        }
        bitmap.recycle();
    }

    private JSONObject createImageJson(GalleryImage image) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(activity.getString(R.string.ssid), image.getSsid());
        json.put(activity.getString(R.string.uuid), image.getUuid());
        json.put(activity.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(activity));
        json.put(activity.getString(R.string.account_id), image.getAccount_id(activity));
        json.put(activity.getString(R.string.patient_id), image.getPatient_id());
        json.put(activity.getString(R.string.image_type), image.getImage_type().ordinal());
        json.put(activity.getString(R.string.date), image.getDate());
        json.put(activity.getString(R.string.specs), image.getSpecs() == null ? JSONObject.NULL : image.getSpecs());
        json.put(activity.getString(R.string.last_modified), image.getLast_modified());
        return json;
    }

    private void putBodyPart(JSONObject json, BodyPartImage image) throws JSONException {
        json.put(activity.getString(R.string.body_site), image.getBody_site());
        json.put(activity.getString(R.string.facing), image.getFacing());
        json.put(activity.getString(R.string.body_side), image.getBody_side());
    }

    private void upload(SyncEntity entity, JSONObject json, String file, SyncEntity.Type type) {
        upload(entity, json, file, type, activity.getString(R.string.url_image));
    }

    /**
     * Sends the object; the server's ssid and image url are taken over. Without a reply, or while
     * it names an object still waiting in the sync queue (a temporary ssid, e.g. a new spot's), the
     * request is queued behind it, and a new object takes the queued object's temporary ssid.
     */
    private void upload(SyncEntity entity, JSONObject json, String file, SyncEntity.Type type, String urlPath) {
        String url = WelleLorApplication.BASE_URL + urlPath;
        String body = json.toString();
        ParseUtils.log(activity, "in CameraTask", body, url, ParseUtils.ActionType.create, type,
                ParseUtils.Level.information, "success", false);
        boolean waiting = json.optInt(activity.getString(R.string.ssid)) < -1
                || json.optInt(activity.getString(R.string.mole_id)) < -1 || json.optInt(activity.getString(R.string.checkup_id)) < -1;
        String response = waiting ? null : HttpRequest.post(activity, url, body, file);
        if (response == null) {
            queue(entity, url, body, file, type);
            return;
        }
        try {
            JSONObject result = new JSONObject(response);
            JSONObject reply = result.getJSONObject(activity.getString(R.string.response));
            if (reply.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success))) {
                if (reply.has(activity.getString(R.string.ssid)))
                    entity.setSsid(reply.getInt(activity.getString(R.string.ssid)));
                JSONObject object = result.optJSONObject(activity.getString(R.string.object));
                if (object != null && entity instanceof GalleryImage && object.has(activity.getString(R.string.image)))
                    ((GalleryImage) entity).setImage(object.getString(activity.getString(R.string.image)));
            } else {
                message = reply.optString(activity.getString(R.string.message), null);
                queue(entity, url, body, file, type);
            }
        } catch (JSONException e) {
            ParseUtils.log(activity, e, getClass(), "JSONException in the reply in CameraTask: " + e.getMessage(),
                    entity.getSsid(), entity.getUuid() == null ? "" : entity.getUuid(), ParseUtils.ActionType.create, type, response, url);
            queue(entity, url, body, file, type);
        }
    }

    /**
     * Queues the request for the sync; a new object takes the queued object's temporary ssid.
     */
    private void queue(SyncEntity entity, String url, String body, String file, SyncEntity.Type type) {
        NotSyncedObject notSyncedObject = new NotSyncedObject(url, body, file, type);
        if (entity.getSsid() == -1)
            entity.setSsid(notSyncedObject.getSsid());
        SyncDatabaseHandler.getInstance(activity).addObject(notSyncedObject);
        SyncScheduler.reschedule(false);
    }

    /**
     * Keeps the circled photo as the image's annotation and sends it.
     */
    private void uploadAnnotation(Image image) throws IOException, JSONException {
        // kept at the size of the stored photo
        int maxWidth = (int) activity.getResources().getDimension(R.dimen.max_width_image);
        Bitmap scaled = annotation;
        if (maxWidth > 0 && annotation.getWidth() > maxWidth)
            scaled = Bitmap.createScaledBitmap(annotation, maxWidth,
                    Math.max(1, annotation.getHeight() * maxWidth / annotation.getWidth()), true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        image.setAnnotation(bytes.toByteArray());
        File file = ImageUtils.createImageFile(activity, GalleryImage.Type.ANNOTATION.ordinal(), false);
        if (file == null)
            return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.toByteArray());
        }
        JSONObject json = new JSONObject();
        json.put(activity.getString(R.string.ssid), image.getSsid());
        json.put(activity.getString(R.string.uuid), image.getUuid());
        json.put(activity.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(activity));
        json.put(activity.getString(R.string.annotation), true);
        json.put(activity.getString(R.string.last_modified), image.getLast_modified());
        Image annotationReply = new Image();
        annotationReply.setSsid(image.getSsid());
        upload(annotationReply, json, file.getAbsolutePath(), SyncEntity.Type.IMAGE);
    }

    /**
     * A quick snap that went to a spot or body part leaves the gallery.
     */
    private void removeFromGallery(GalleryImage quickSnap) {
        if (quickSnap == null || quickSnap.getSsid() == -1)
            return;
        GalleryDatabaseHandler galleryDB = GalleryDatabaseHandler.getInstance(activity);
        GalleryImage stored = galleryDB.getImage(quickSnap);
        if (stored != null) {
            stored.setIs_deleted(true);
            galleryDB.addImage(stored);
        }
    }

    private static String resolve(String file) {
        return AnnotationView.resolve(file);
    }

    private static byte[] readFile(String file) throws IOException {
        File source = new File(file);
        if (!source.exists())
            return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
