/*
 * Runs the doctor variant's camera flows end to end under Robolectric with native graphics,
 * against a server started for each test whose Store holds a doctor and one patient sharing the
 * doctor's first clinic. Each test signs in through signIn(), which walks the login form and the
 * patient list to that patient's spot list, then reaches a camera or crop screen through the
 * static helpers. What reached the server is checked through RecordsApi and the log entries in
 * Store. The camera's scene is set through SensorCamera before a capture, and stopServer clears
 * it, stops and resets the server and calls freshProcess, so nothing carries into the next test.
 * Every test is skipped unless AppRunner reports the doctor variant.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.camera.core.impl.SensorCamera;

import com.isseiaoki.simplecropview.CropImageView;
import com.wellelor.device.WindowSurface;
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
import org.robolectric.annotation.GraphicsMode;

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
 * body-part photo cropped before it is confirmed or later in ImageCropActivity, and a pathology
 * attachment for a diagnosis.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctorCameraTest {

    /**
     * The doctor account is created with these credentials and signIn types the same values into
     * the login form, so the two must stay in step.
     */
    private static final String EMAIL = "doc@example.org";
    private static final String PASSWORD = "Doctor-2024";

    private StandInServer server;
    private Store.Account doctor;
    private Store.Account patient;

    @Before
    public void startServer() throws Exception {
        // A failed assumption skips the test instead of failing it; server then stays null, which
        // is how stopServer knows to do nothing.
        assumeTrue("doctor".equals(AppRunner.variant()));
        // freshProcess is also called at the end of stopServer, so each test both begins and ends
        // on CameraTest's fresh process state.
        CameraTest.freshProcess();
        // Port 0 is passed here, and signIn reads the port actually in use back through
        // server.port() when it builds the base URL.
        server = StandInServer.start(0);
        doctor = Store.addAccount(EMAIL, PASSWORD, 2);
        // The patient has a null password and is never signed in; only the doctor uses the login
        // form.
        patient = Store.addAccount("pat@example.org", null, 1);
        // Giving the patient the doctor's first clinic is what puts the patient's row in the
        // doctor's patient list, which signIn waits for.
        patient.clinics.add(doctor.clinics.get(0));
        // The first and last name make up the row text signIn searches for, so changing them
        // breaks the sign-in helper.
        patient.profile.put("first_name", "Ann").put("last_name", "Lee").put("health_no", "HN-1").put("gender", 1)
                .put("dob", "1970-01-01");
        DoctorSignInTest.ranBefore();
    }

    @After
    public void stopServer() throws Exception {
        // Null only when the variant assumption skipped setup.
        if (server == null) return;
        // The scene set by a test is cleared so a later capture does not see it.
        SensorCamera.setScene(null);
        server.stop();
        StandInServer.reset();
        CameraTest.freshProcess();
    }

    /* ---------------------------------- jobs ---------------------------------- */

    @Test
    public void aBlurredDermoscopicPhotoIsFlaggedWhenItIsConfirmed() throws Exception {
        CameraActivity camera = openSmartSnap(signIn());
        // The scene must be set before the capture click, because the capture takes whatever scene
        // is current; here it is a 960 x 1280 skin picture passed through blurred with 8.
        SensorCamera.setScene(blurred(skin(960, 1280), 8));

        camera.findViewById(R.id.button_capture).performClick();
        View confirm = camera.findViewById(R.id.button_confirm);
        assertTrue(AppRunner.settle(confirm::isShown));
        // With no warning logged before confirming, the warning checked afterwards can only come
        // from the confirm step.
        assertTrue(Store.logs.stream().noneMatch(log -> "warning".equals(log.optString("level"))));
        confirm.performClick();

        // The photo is still accepted; the blur shows up only as this warning entry in the
        // server's logs, which settle polls for.
        assertTrue(AppRunner.settle(() -> Store.logs.stream().anyMatch(log -> "warning".equals(log.optString("level"))
                && "got error cropping image in CheckImageTask.".equals(log.optString("message")))));
        // Every test ends by checking that AppRunner recorded no crash along the way.
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aBodyPartPhotoCroppedBeforeConfirmingIsStoredCropped() throws Exception {
        // Set on the stored account before signing in, so the app reads it when it loads the
        // doctor.
        doctor.totalBody2 = false;
        // the front figure's right calf, in the map picture's pixels: site 1, facing 0, side 0
        DoctorTbpTest.region(signIn(), 190, 570);
        // Picking a region on the body map opens the camera as the next activity.
        CameraActivity camera = DoctorSession.next(CameraActivity.class);
        camera.findViewById(R.id.button_capture).performClick();
        // The retake button only shows once a photo is held, so waiting for it waits for the
        // capture to finish.
        View retake = camera.findViewById(R.id.tbp_center_camera_button);
        assertTrue(AppRunner.settle(retake::isShown));

        // The crop button swaps the preview for a CropImageView that must be on screen before a
        // corner can be dragged.
        camera.findViewById(R.id.tbp_left_crop_button).performClick();
        CropImageView crop = camera.findViewById(R.id.crop_image_view);
        assertTrue(crop.isShown());
        CameraTest.dragBottomRightCorner(crop, 0.5f);
        camera.findViewById(R.id.button_confirm).performClick();
        // Confirming saves and uploads the cropped photo, and the camera finishes once that is
        // done.
        assertTrue(AppRunner.settle(camera::isFinishing));

        JSONObject image = RecordsApi.list(RecordsApi.IMAGE, patient.ssid).get(0);
        assertEquals(GalleryImage.Type.BODY_PART_IMAGE.ordinal(), image.getInt("image_type"));
        assertEquals(1, image.getInt("body_site"));
        // A body-part photo is stored on its own, with no checkup created for it.
        assertTrue(RecordsApi.list(RecordsApi.CHECKUP, patient.ssid).isEmpty());
        // the photo is 960 x 1280 upright; half the frame each way leaves about 480 x 640
        Bitmap uploaded = file(image.getString("image"));
        // The delta of 12 pixels accepts widths from 468 to 492, leaving room for crop-frame
        // rounding.
        assertEquals(480, uploaded.getWidth(), 12);
        assertEquals(640, uploaded.getHeight(), 12);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aStoredBodyPartPhotoCroppedLaterReplacesTheOriginalOnTheServer() throws Exception {
        doctor.totalBody2 = false;
        // The full 960 x 1280 photo is on the server before signing in, so the app pulls it down
        // while syncing and the full-body list shows it as its only row.
        int ssid = RecordsApi.add(RecordsApi.IMAGE, patient.ssid, new JSONObject().put("uuid", "b-1")
                .put("image_type", GalleryImage.Type.BODY_PART_IMAGE.ordinal()).put("body_site", 1).put("facing", 0)
                .put("body_side", 0).put("image", Store.saveFile("site.jpg", "image/jpeg", CameraTest.jpeg(skin(960, 1280)))));
        ImageCropActivity crop = openCrop(signIn());
        // The options menu is null until the activity creates it, so the test waits for it before
        // reading its items.
        assertTrue(AppRunner.settle(() -> shadowOf(crop).getOptionsMenu() != null));
        // Retake is hidden because the photo being cropped is already stored, not freshly taken.
        assertTrue(!shadowOf(crop).getOptionsMenu().findItem(R.id.action_retake).isVisible());

        CameraTest.dragBottomRightCorner(crop.findViewById(R.id.imageView), 0.5f);
        // action_next saves the crop and sends it to the server.
        shadowOf(crop).clickMenuItem(R.id.action_next);
        assertTrue(AppRunner.settle(crop::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        JSONObject image = RecordsApi.get(RecordsApi.IMAGE, ssid);
        Bitmap uploaded = file(image.getString("image"));
        assertEquals(480, uploaded.getWidth(), 12);
        assertEquals(640, uploaded.getHeight(), 12);
        // Still exactly one image for the patient: the crop replaced the stored record rather than
        // adding another.
        assertEquals(1, RecordsApi.list(RecordsApi.IMAGE, patient.ssid).size());
        // The local full-size bytes are decoded and compared in width with the upload, showing the
        // local copy was replaced as well.
        Bitmap stored = BitmapFactory.decodeByteArray(BodyPartDatabaseHandler.getInstance(crop).getImage(ssid).getFullsize(), 0,
                BodyPartDatabaseHandler.getInstance(crop).getImage(ssid).getFullsize().length);
        assertEquals(uploaded.getWidth(), stored.getWidth());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aPathologyPhotoGoesBackToTheDiagnosisAsItsAttachment() throws Exception {
        // The spot is stored before signIn so that it is synced and listed as Spot 1 - Mole.
        spot();
        DiagnosisActivity diagnosis = DoctorDiagnosisTest.addDiagnosis(DoctorDiagnosisTest.openSpot(signIn(), "Spot 1 - Mole"));
        diagnosis.findViewById(R.id.togglePathology).performClick();
        // Only after the toggle is the add-pathology control shown; it is found by its label
        // inside pathologyLayout.
        CameraTest.find(diagnosis.findViewById(R.id.pathologyLayout), diagnosis.getString(R.string.diagnosis_add_pathology)).performClick();
        // The camera is started for a result, which is why its result intent can later be handed
        // back to the diagnosis screen.
        CameraActivity camera = DoctorSession.forResult(diagnosis, CameraActivity.class);

        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));
        Intent result = shadowOf(camera).getResultIntent();
        // The attachment path comes back under an extra keyed by the diagnosis_attachment string,
        // and the path itself contains that string.
        String path = result.getStringExtra(camera.getString(R.string.diagnosis_attachment));
        assertTrue(path.contains(camera.getString(R.string.diagnosis_attachment)));
        // A positive decoded width proves the file at that path is a readable image.
        assertTrue(BitmapFactory.decodeFile(path).getWidth() > 0);

        // Handing the camera's result back to the diagnosis adds one page to the attachment pager.
        DoctorSession.returnResult(diagnosis, camera);
        androidx.viewpager.widget.ViewPager attachments = diagnosis.findViewById(R.id.pathologyImagePager);
        assertEquals(1, attachments.getAdapter().getCount());
        // an attachment goes with the diagnosis, not as a photo of the spot
        assertTrue(RecordsApi.list(RecordsApi.IMAGE, patient.ssid).isEmpty());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- helpers ---------------------------------- */

    /** Signs in through the login form to the patient list, then opens the patient's spots. */
    WoundListActivity signIn() {
        LoginActivity login = AppRunner.startLogin();
        // Both permissions are granted up front so no permission prompt interrupts the flow.
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The app is pointed at the local server's port before the sign-in button is pressed.
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((android.widget.EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        // start(next(...)) takes the activity the login started and runs it, giving the patient
        // list.
        PatientListActivity list = start(next(login));
        // The patient row only appears after the list loads from the server, so the test waits for
        // it.
        assertTrue(AppRunner.settle(() -> CameraTest.find(list.findViewById(R.id.listView), "Ann Lee") != null));
        clickRow(CameraTest.find(list.findViewById(R.id.listView), "Ann Lee"));
        // Opening the patient starts the spot list, which every test builds on.
        return start(next(list));
    }

    /** Clicks the list row holding the view. */
    static void clickRow(View view) {
        while (!(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        // A row with its own click listener is clicked directly; otherwise the list's item click
        // is fired with the row's position and id, as a tap would.
        if (view.hasOnClickListeners()) view.performClick();
        else list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** The smart snap header of the patient's spots. */
    static CameraActivity openSmartSnap(WoundListActivity spots) {
        // The smart-snap header on the spot list starts the camera directly.
        spots.findViewById(R.id.smart_snap_header).performClick();
        return start(next(spots));
    }

    /** Full-body imaging from the side menu, its only photo there, then the photo's crop action. */
    static ImageCropActivity openCrop(WoundListActivity spots) {
        // The side menu entry is matched by the menu_total_body string.
        DoctorTbpTest.menu(spots, spots.getString(R.string.menu_total_body));
        FullBodyImagingActivity all = DoctorSession.next(FullBodyImagingActivity.class);
        android.widget.ListView rows = all.findViewById(R.id.listView);
        // Tests using this helper store exactly one photo, so the list must settle at one row.
        assertTrue(DoctorSession.await(() -> rows.getChildCount() == 1));
        rows.getChildAt(0).performClick();
        FullBodyImagingViewActivity view = DoctorSession.next(FullBodyImagingViewActivity.class);
        // The crop menu item is only clicked once the progress bar is gone, that is, once the
        // photo has loaded.
        assertTrue(DoctorSession.await(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        shadowOf(view).clickMenuItem(R.id.action_crop);
        return DoctorSession.next(ImageCropActivity.class);
    }

    /** A spot of the patient's on the server, without photos. */
    void spot() throws Exception {
        // The spot has no image and no checkup; the pathology test attaches its photo to the
        // diagnosis instead.
        RecordsApi.add(RecordsApi.MOLE, patient.ssid, new JSONObject().put("uuid", "m-1").put("tag", "Mole")
                .put("body_site", "Back").put("body_site_main", "Back").put("x", 420).put("y", 300).put("facing", 0)
                .put("mole_type", Mole.TYPE_MOLE).put("creation_date", DateUtil.getDate(0)));
    }
}
