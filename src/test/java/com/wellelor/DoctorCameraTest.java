package com.wellelor;

import com.wellelor.device.WindowSurface;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.camera.core.impl.SensorCamera;

import com.isseiaoki.simplecropview.CropImageView;
import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static com.wellelor.CameraTest.blurred;
import static com.wellelor.CameraTest.file;
import static com.wellelor.CameraTest.next;
import static com.wellelor.CameraTest.skin;
import static com.wellelor.CameraTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Taking photos in the doctor app (doctor variant): the quality check of a smart-snap photo, a
 * body-part photo cropped before it is confirmed, and a pathology attachment for a diagnosis.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctorCameraTest {

    private static final String EMAIL = "doc@example.org";
    private static final String PASSWORD = "Doctor-2024";
    private static final boolean DEV = true;

    private StandInServer server;
    private Store.Account doctor;
    private Store.Account patient;

    @Before
    public void startServer() throws Exception {
        assumeTrue("doctor".equals(AppRunner.variant()));
        CameraTest.freshProcess();
        server = StandInServer.start(0);
        doctor = Store.addAccount(EMAIL, PASSWORD, 2);
        patient = Store.addAccount("pat@example.org", null, 1);
        patient.clinics.add(doctor.clinics.get(0));
        patient.profile.put("first_name", "Ann").put("last_name", "Lee");
        DoctorSignInTest.ranBefore();
    }

    @After
    public void stopServer() {
        if (server == null) return;
        SensorCamera.setScene(null);
        server.stop();
        StandInServer.reset();
    }

    /* ---------------------------------- jobs ---------------------------------- */

    @Test
    public void aBlurredDermoscopicPhotoIsFlaggedWhenItIsConfirmed() throws Exception {
        CameraActivity camera = openSmartSnap(signIn());
        SensorCamera.setScene(blurred(skin(960, 1280), 8));

        camera.findViewById(R.id.button_capture).performClick();
        View confirm = camera.findViewById(R.id.button_confirm);
        assertTrue(AppRunner.settle(confirm::isShown));
        assertTrue(Store.logs.stream().noneMatch(log -> "warning".equals(log.optString("level"))));
        confirm.performClick();

        assertTrue(AppRunner.settle(() -> Store.logs.stream().anyMatch(log -> "warning".equals(log.optString("level"))
                && "got error cropping image in CheckImageTask.".equals(log.optString("message")))));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aBodyPartPhotoCroppedBeforeConfirmingIsStoredCropped() throws Exception {
        doctor.totalBody2 = false;
        CameraActivity camera = openBodyPartCamera(signIn(), 1, 0, 0);
        camera.findViewById(R.id.button_capture).performClick();
        View retake = camera.findViewById(R.id.tbp_center_camera_button);
        assertTrue(AppRunner.settle(retake::isShown));

        camera.findViewById(R.id.tbp_left_crop_button).performClick();
        CropImageView crop = camera.findViewById(R.id.crop_image_view);
        assertTrue(crop.isShown());
        CameraTest.dragBottomRightCorner(crop, 0.5f);
        camera.findViewById(R.id.button_confirm).performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));

        JSONObject image = RecordsApi.list(RecordsApi.IMAGE, patient.ssid).get(0);
        assertEquals(GalleryImage.Type.BODY_PART_IMAGE.ordinal(), image.getInt("image_type"));
        assertEquals(1, image.getInt("body_site"));
        assertTrue(RecordsApi.list(RecordsApi.CHECKUP, patient.ssid).isEmpty());
        // the photo is 960 x 1280 upright; half the frame each way leaves about 480 x 640
        Bitmap uploaded = file(image.getString("image"));
        assertEquals(480, uploaded.getWidth(), 12);
        assertEquals(640, uploaded.getHeight(), 12);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aStoredBodyPartPhotoCroppedLaterReplacesTheOriginalOnTheServer() throws Exception {
        Activity patients = signIn();
        Bitmap photo = CameraTest.skin(960, 1280);
        int ssid = RecordsApi.add(RecordsApi.IMAGE, patient.ssid, new JSONObject().put("uuid", "b-1")
                .put("image_type", GalleryImage.Type.BODY_PART_IMAGE.ordinal()).put("body_site", 1).put("facing", 0)
                .put("body_side", 0).put("image", Store.saveFile("site.jpg", "image/jpeg", CameraTest.jpeg(photo))));
        ImageCropActivity crop = openCrop(patients, ssid, photo);
        assertTrue(AppRunner.settle(() -> shadowOf(crop).getOptionsMenu() != null));
        assertTrue(!shadowOf(crop).getOptionsMenu().findItem(R.id.action_retake).isVisible());

        CameraTest.dragBottomRightCorner(crop.findViewById(R.id.imageView), 0.5f);
        shadowOf(crop).clickMenuItem(R.id.action_next);
        assertTrue(AppRunner.settle(crop::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        JSONObject image = RecordsApi.get(RecordsApi.IMAGE, ssid);
        Bitmap uploaded = file(image.getString("image"));
        assertEquals(480, uploaded.getWidth(), 12);
        assertEquals(640, uploaded.getHeight(), 12);
        assertEquals(1, RecordsApi.list(RecordsApi.IMAGE, patient.ssid).size());
        Bitmap stored = BitmapFactory.decodeByteArray(BodyPartDatabaseHandler.getInstance(crop).getImage(ssid).getFullsize(), 0,
                BodyPartDatabaseHandler.getInstance(crop).getImage(ssid).getFullsize().length);
        assertEquals(uploaded.getWidth(), stored.getWidth());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aPathologyPhotoGoesBackToTheDiagnosisAsItsAttachment() throws Exception {
        Activity diagnosis = openDiagnosis(signIn());
        if (DEV) {
            // DEV-SHIM until the diagnosis screen (issue 11) lands: the camera as its addPathologyImage opens it
            Intent intent = new Intent(diagnosis, CameraActivity.class);
            intent.putExtra(diagnosis.getString(R.string.image_type), GalleryImage.Type.PATHOLOGY.ordinal());
            diagnosis.startActivityForResult(intent, 1);
        } else {
            diagnosis.findViewById(R.id.pathologyLayout).performClick();
        }
        ShadowActivity.IntentForResult request = shadowOf(diagnosis).getNextStartedActivityForResult();
        CameraActivity camera = start(request.intent);

        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));
        Intent result = shadowOf(camera).getResultIntent();
        String path = result.getStringExtra(camera.getString(R.string.diagnosis_attachment));
        assertTrue(path.contains(camera.getString(R.string.diagnosis_attachment)));
        assertTrue(BitmapFactory.decodeFile(path).getWidth() > 0);

        if (DEV) return;
        CameraTest.back(camera, diagnosis, request, result);
        androidx.viewpager.widget.ViewPager attachments = diagnosis.findViewById(R.id.pathologyImagePager);
        assertEquals(1, attachments.getAdapter().getCount());
        assertTrue(RecordsApi.list(RecordsApi.IMAGE, patient.ssid).isEmpty());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- helpers ---------------------------------- */

    /** Signs in through the login form; gives the screen the app opens then (the patient list). */
    Activity signIn() {
        LoginActivity login = AppRunner.startLogin();
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((android.widget.EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent list = next(login);
        assertEquals(PatientListActivity.class.getName(), list.getComponent().getClassName());
        if (DEV) {
            // DEV-SHIM until the patient list (issue 11) lands: the patient as the list would store and select it
            Patient chosen = new Patient();
            chosen.setSsid(patient.ssid);
            chosen.setFirst_name("Ann");
            chosen.setLast_name("Lee");
            new PatientDatabaseHandler(login).addPatient(chosen);
            PageChangeClickListener.Current.setPatient(login, chosen);
            return login;
        }
        return start(list);
    }

    /** The patient's spots, then the smart snap header. */
    CameraActivity openSmartSnap(Activity patients) {
        // DEV-SHIM until the doctor's patient screens (issue 11) land: the camera as WoundListActivity.startSmartSnap opens it
        Intent intent = new Intent(patients, CameraActivity.class);
        intent.putExtra(patients.getString(R.string.smart_snap), true);
        intent.putExtra(patients.getString(R.string.image_type), GalleryImage.Type.MICROIMAGE.ordinal());
        return start(intent);
    }

    /** Full-body imaging of the patient by body site, then the site's camera. */
    CameraActivity openBodyPartCamera(Activity patients, int bodySite, int facing, int bodySide) {
        // DEV-SHIM until full-body imaging (issue 10) lands: the camera as FullBodyImagingActivity opens it for a site
        Intent intent = new Intent(patients, CameraActivity.class);
        intent.putExtra(patients.getString(R.string.image_type), GalleryImage.Type.BODY_PART_IMAGE.ordinal());
        intent.putExtra(patients.getString(R.string.body_site), bodySite);
        intent.putExtra(patients.getString(R.string.facing), facing);
        intent.putExtra(patients.getString(R.string.body_side), bodySide);
        return start(intent);
    }

    /** The body-part photo in full-body imaging, then its crop action. */
    ImageCropActivity openCrop(Activity patients, int ssid, Bitmap photo) {
        // DEV-SHIM until full-body imaging (issue 10) lands: the photo as the sync stores it, the
        // crop screen as FullBodyImagingViewActivity opens it
        BodyPartImage image = new BodyPartImage();
        image.setSsid(ssid);
        image.setUuid("b-1");
        image.setPatient_id(patient.ssid);
        image.setImage_type(GalleryImage.Type.BODY_PART_IMAGE);
        image.setBody_site(1);
        image.setFacing(0);
        image.setBody_side(0);
        image.setDate(DateUtil.getDate(0));
        image.setFullsize(CameraTest.jpeg(photo));
        image.setThumbnail(CameraTest.jpeg(Bitmap.createScaledBitmap(photo, 200, 200, true)));
        BodyPartDatabaseHandler.getInstance(patients).addImage(image);
        Intent intent = new Intent(patients, ImageCropActivity.class);
        intent.putExtra(patients.getString(R.string.intent_allow_retake), false);
        intent.putExtra(patients.getString(R.string.ssid), ssid);
        intent.putExtra(patients.getString(R.string.uuid), "b-1");
        intent.putExtra(patients.getString(R.string.type), GalleryImage.Type.BODY_PART_IMAGE.ordinal());
        return start(intent);
    }

    /** A spot of the patient's with a checkup, then a new diagnosis of it. */
    Activity openDiagnosis(Activity patients) throws Exception {
        // DEV-SHIM until the doctor's spot and diagnosis screens (issue 11) land: the spot and checkup as the sync stores them
        Wound wound = new Wound();
        wound.setSsid(RecordsApi.add(RecordsApi.MOLE, patient.ssid, new JSONObject().put("uuid", "m-1")));
        wound.setUuid("m-1");
        wound.setPatient_id(patient.ssid);
        wound.setBody_site("Arm");
        wound.setBody_site_main("Arm");
        WoundDatabaseHandler.getInstance(patients).addMole(wound);
        PageChangeClickListener.Current.setWound(patients, wound);
        Checkup checkup = new Checkup();
        checkup.setSsid(RecordsApi.add(RecordsApi.CHECKUP, patient.ssid, new JSONObject().put("uuid", "c-1").put("mole_id", wound.getSsid())));
        checkup.setUuid("c-1");
        checkup.setMole_id(wound.getSsid());
        checkup.setPatient_id(patient.ssid);
        checkup.setDate(DateUtil.getDate(0));
        CheckupDatabaseHandler.getInstance(patients).addCheckup(checkup);
        PageChangeClickListener.Current.setCheckup(patients, checkup);
        if (DEV) return patients;
        return start(new Intent(patients, DiagnosisActivity.class));
    }
}
