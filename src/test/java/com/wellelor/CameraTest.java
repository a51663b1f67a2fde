/*
 * Drives the app's photo screens end to end under Robolectric against an in-process server, then
 * checks what reached the server, the local databases and the result intents. Each test signs in
 * through the real login form and walks from screen to screen with the helpers (signIn, openSpot,
 * openCamera, openProfile, openInsuranceCard). The picture handed to SensorCamera.setScene is what
 * the camera captures. The static screens list acts as the back stack: start pushes a screen and
 * stops the one below, back pops it and hands its result to the caller, and freshProcess empties
 * it around every test. The rule tests call MolePacs and BlurClassifier directly, on bitmaps built
 * and measured by the helpers at the end.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.impl.FrameImageProxy;
import androidx.camera.core.impl.SensorCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.isseiaoki.simplecropview.CropImageView;
import com.wellelor.device.Gallery;
import com.wellelor.device.WindowSurface;
import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Taking photos in the patient app, from sign-in on, against the stand-in server: a spot's photo
 * taken or picked from the gallery, the profile photo, the health card's barcode, the insurance
 * card's photos, the timer, and the rules they rest on. The camera, the gallery and the barcode
 * detector are the device stand-ins (stubs/robolectric, stubs/android); a picture held to the
 * camera (SensorCamera.setScene) is the test's input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /**
     * Used both to create the account and to type into the login form; the later Store.find(EMAIL)
     * lookups read the same account back.
     */
    static final String EMAIL = "pat@example.org";
    static final String PASSWORD = "Photos-2024";

    /**
     * A new server for every test; signIn points the app at whatever port it actually got.
     */
    private StandInServer server;
    /**
     * Id of the account the server created; every RecordsApi.list call filters records by it.
     */
    private int patient;

    @Before
    public void startServer() throws Exception {
        // Runs before the server starts, so the static screen stack and app state start empty even
        // if an earlier test ended badly.
        freshProcess();
        // Port 0 is passed here and the real port is read back with server.port() in signIn.
        server = StandInServer.start(0);
        patient = StandInServer.addAccount(EMAIL, PASSWORD, 1);
    }

    @After
    public void stopServer() throws Exception {
        // The scene is static, so it is cleared to keep this test's picture out of the next test's
        // camera.
        SensorCamera.setScene(null);
        server.stop();
        // Stopped first, then its stored accounts and records are reset, and only then is the
        // client side forgotten.
        StandInServer.reset();
        freshProcess();
    }

    /* ---------------------------------- jobs ---------------------------------- */

    @Test
    public void aSpotPhotoTakenWithTheCameraIsStoredAsAnImageOfTodaysCheckupAndUploaded() throws Exception {
        // The spot is added on the server before sign-in, so it reaches the phone through the
        // sync, and its list row reads "Spot 1 - Mole".
        int spot = spot("m-1", "Mole", Mole.TYPE_MOLE);
        CameraActivity camera = openCamera(openSpot(signIn(), "Spot 1 - Mole"));

        // No scene is set here, so the capture is whatever the camera yields by default.
        camera.findViewById(R.id.button_capture).performClick();
        // The camera screen finishing is the signal that saving and uploading are done; a false
        // return from settle fails the test.
        assertTrue(AppRunner.settle(camera::isFinishing));

        List<JSONObject> checkups = RecordsApi.list(RecordsApi.CHECKUP, patient);
        List<JSONObject> images = RecordsApi.list(RecordsApi.IMAGE, patient);
        // Exactly one checkup, tied to the spot, and one image, tied to that checkup through the
        // server's ssid; a mole spot's camera produces a MICROIMAGE.
        assertEquals(1, checkups.size());
        assertEquals(spot, checkups.get(0).getInt("mole_id"));
        assertEquals(1, images.size());
        assertEquals(checkups.get(0).getInt("ssid"), images.get(0).getInt("checkup_id"));
        assertEquals(GalleryImage.Type.MICROIMAGE.ordinal(), images.get(0).getInt("image_type"));
        // the dermoscopic photo was cut to the square around the mole
        Bitmap uploaded = file(images.get(0).getString("image"));
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        // The local database must hold the same server ssid and a non-empty thumbnail for the
        // latest image of that type.
        Image stored = ImageDatabaseHandler.getInstance(camera).getLastImage(spot, GalleryImage.Type.MICROIMAGE.ordinal());
        assertEquals(images.get(0).getInt("ssid"), stored.getSsid());
        assertTrue(stored.getThumbnail().length > 0);
        // Any crash recorded while the screens ran fails the test, even when the other checks
        // pass.
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aPhotoPickedFromTheGalleryGoesThroughTheSameSavePathAsATakenOne() throws Exception {
        // A rash (TYPE_GENERAL) spot, whose camera produces a CLINICAL image, unlike the mole
        // case.
        spot("g-1", "Rash", Mole.TYPE_GENERAL);
        CameraActivity camera = openCamera(openSpot(signIn(), "Spot 1 - Rash"));
        // The gallery must be installed before the photo is added and before the camera asks to
        // pick one.
        Gallery.install();
        // A 1600 x 1200 landscape JPEG with a gallery orientation of 90 and its own timestamp; the
        // upload must come out taller than wide.
        Uri photo = Gallery.add(jpeg(skin(1600, 1200)), 1_600_000_000_000L, 90);

        // The library menu item sends the pick request that pick answers.
        shadowOf(camera).clickMenuItem(R.id.action_library);
        pick(camera, photo);
        assertTrue(AppRunner.settle(camera::isFinishing));

        JSONObject image = RecordsApi.list(RecordsApi.IMAGE, patient).get(0);
        assertEquals(GalleryImage.Type.CLINICAL.ordinal(), image.getInt("image_type"));
        JSONObject specs = new JSONObject(image.getString("specs"));
        // The specs JSON, keyed by string resources, flags the photo as coming from the library
        // and dates it by the gallery's timestamp, not by now.
        assertEquals("true", specs.getString(camera.getString(R.string.specsLibrary)));
        assertEquals(DateUtil.getDate(1_600_000_000_000L), specs.getString(camera.getString(R.string.date)));
        // turned upright by the gallery's orientation
        Bitmap uploaded = file(image.getString("image"));
        assertTrue(uploaded.getHeight() > uploaded.getWidth());
        // A picked photo also creates exactly one checkup, as a taken one does.
        assertEquals(1, RecordsApi.list(RecordsApi.CHECKUP, patient).size());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aProfilePhotoTakenWithTheCameraIsShownInTheProfileAndUploaded() throws Exception {
        Activity profile = openProfile(signIn());
        View picture = profile.findViewById(R.id.profilePictureView);
        // Kept so the check after the result can tell, by identity, that the background was
        // replaced.
        android.graphics.drawable.Drawable placeholder = picture.getBackground();
        picture.performClick();
        // Tapping the picture asks CameraActivity for a result; that request is reused in back to
        // deliver it.
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        CameraActivity camera = start(request.intent);

        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));
        // The result is RESULT_OK with the saved file's path under the profile_picture key, and
        // the file decodes to a square.
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String path = result.getStringExtra(camera.getString(R.string.profile_picture));
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(photo.getWidth(), photo.getHeight());

        back(camera, profile, request, result);
        assertTrue(picture.getBackground() != placeholder);
        // The photo goes to the account's profile on the server and creates no image record.
        assertTrue(AppRunner.settle(() -> Store.find(EMAIL).profile.has("profile_picture")));
        assertTrue(RecordsApi.list(RecordsApi.IMAGE, patient).isEmpty());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theHealthCardBarcodeTappedInTheScannerFillsTheHealthIdField() throws Exception {
        Activity profile = openProfile(signIn());
        profile.findViewById(R.id.healthIdImage).performClick();
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        // The scanner screen from the profile's request; it is the top entry of screens.
        BarcodeScanner scanner = start(request.intent);
        // a dialog covers the scanner for a moment: the preview starts again on return
        screens.get(screens.size() - 1).pause().resume();
        // The card is set only after the restart, so the restarted preview is the one that finds
        // the barcode.
        SensorCamera.setScene(healthCard("9876543210"));

        BarcodeGraphicOverlay<BarcodeGraphic> overlay = scanner.findViewById(R.id.graphicOverlay);
        // Waits for the detector to draw at least one barcode graphic.
        assertTrue(AppRunner.settle(() -> !overlay.getGraphics().isEmpty()));
        // The barcode box is in image coordinates; multiplying by the overlay's scale factors and
        // adding the overlay's screen origin gives the point to tap on screen.
        android.graphics.Rect box = overlay.getGraphics().get(0).getBarcode().getBoundingBox();
        int[] origin = new int[2];
        overlay.getLocationOnScreen(origin);
        tap(scanner, origin[0] + box.centerX() * overlay.getWidthScaleFactor(),
                origin[1] + box.centerY() * overlay.getHeightScaleFactor());
        assertTrue(AppRunner.settle(scanner::isFinishing));

        // The scanner's result goes back to the profile, which must then show the decoded number
        // in its field.
        back(scanner, profile, request, shadowOf(scanner).getResultIntent());
        assertEquals("9876543210", ((EditText) profile.findViewById(R.id.healthIdField)).getText().toString());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void insuranceCardPhotosOfBothSidesGoBackToTheCardScreenAndToTheServer() throws Exception {
        Activity cards = openInsuranceCard(signIn());
        View card = cards.findViewById(R.id.insurance_card_layout);
        // The tap lands on the inner action layout of the insurance card view, which opens
        // CameraXActivity for a result.
        card.findViewById(R.id.action_text_layout).performClick();
        ShadowActivity.IntentForResult request = shadowOf(cards).getNextStartedActivityForResult();
        CameraXActivity camera = start(request.intent);
        TextView instructions = camera.findViewById(R.id.instructions);
        // The camera asks for the front first.
        assertEquals(camera.getString(R.string.position_front), instructions.getText().toString());

        SensorCamera.setScene(healthCard("1234567890"));
        camera.findViewById(R.id.button_capture).performClick();
        // After the first capture the instructions switch to the back side; the second capture
        // then finishes the screen.
        assertTrue(AppRunner.settle(() -> camera.getString(R.string.position_back).equals(instructions.getText().toString())));
        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));
        Intent result = shadowOf(camera).getResultIntent();
        String front = result.getStringExtra(camera.getString(R.string.card_front));
        String back = result.getStringExtra(camera.getString(R.string.card_back));
        // Each side's path contains its resource-named file part, which tells the front from the
        // back.
        assertTrue(front.contains(camera.getString(R.string.insurance_card_front)));
        assertTrue(back.contains(camera.getString(R.string.insurance_card_back)));
        // each side is the square in the middle of the upright photo
        Bitmap side = BitmapFactory.decodeFile(front);
        assertEquals(side.getWidth(), side.getHeight());

        // Returning the result makes the card screen upload both sides; the back is awaited and
        // then the front is checked.
        back(camera, cards, request, result);
        assertTrue(AppRunner.settle(() -> Store.find(EMAIL).profile.has("insurance_card_back")));
        assertTrue(Store.find(EMAIL).profile.has("insurance_card_front"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theTimerCountsDownThenTakesThePhoto() throws Exception {
        spot("m-1", "Mole", Mole.TYPE_MOLE);
        CameraActivity camera = openCamera(openSpot(signIn(), "Spot 1 - Mole"));
        TextView timer = camera.findViewById(R.id.timer);

        // Starting the delayed snap begins the countdown on the main looper.
        shadowOf(camera).clickMenuItem(R.id.action_delay_snap);
        // After a little more than one second the timer shows "4", the capture button stays
        // disabled and nothing has been uploaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("4", timer.getText().toString());
        assertFalse(camera.findViewById(R.id.button_capture_draggable).isEnabled());
        assertTrue(RecordsApi.list(RecordsApi.IMAGE, patient).isEmpty());

        // Five more seconds run out the countdown, after which the photo is taken and the screen
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppRunner.settle(camera::isFinishing));
        // The timer text is cleared once the countdown is over.
        assertEquals("", timer.getText().toString());
        assertEquals(1, RecordsApi.list(RecordsApi.IMAGE, patient).size());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aMolesEarlierPhotoIsShownTurnedToLineUpWithItsNewest() throws Exception {
        int spot = spot("m-1", "Mole", Mole.TYPE_MOLE);
        // The same spot screen opens the camera twice, so both photos belong to this mole.
        WoundActivity wound = openSpot(signIn(), "Spot 1 - Mole");
        // the newest photo sees the skin turned 30 degrees anticlockwise
        for (float turn : new float[]{0, -30}) {
            SensorCamera.setScene(markedSkin(turn));
            CameraActivity camera = openCamera(wound);
            camera.findViewById(R.id.button_capture).performClick();
            assertTrue(AppRunner.settle(camera::isFinishing));
            // Waits until DateUtil.getDate(0) gives a different string, so the second photo
            // doesn't share the first one's timestamp.
            String taken = DateUtil.getDate(0);
            AppRunner.settle(() -> !DateUtil.getDate(0).equals(taken)); // photos are ordered by their second
        }
        // the spot's screen again, as the list opened it: registration (libimage_registration) runs
        WoundActivity shown = start(wound.getIntent());
        // The row to tap is found by the text of the last checkup's date.
        String day = DateUtil.getDate(CheckupDatabaseHandler.getInstance(shown).getLastCheckup(spot));
        assertTrue(AppRunner.settle(() -> find(shown.findViewById(R.id.listView), day) != null));
        View row = find(shown.findViewById(R.id.listView), day);
        while (row.getId() != R.id.list_item) row = (View) row.getParent();
        View checkup = row;
        // A one-element array, so the lambda can hand the extra back out.
        float[][] rotation = new float[1][];
        // the photo viewer gets the angles once the registration is over
        assertTrue(AppRunner.settle(() -> {
            checkup.performClick();
            Intent viewer = shadowOf(shown).getNextStartedActivity();
            rotation[0] = viewer == null ? null : viewer.getFloatArrayExtra("rotation");
            return rotation[0] != null && rotation[0].length == 2;
        }));
        // newest first: the newest is the reference, the earlier one turns 30 degrees anticlockwise
        assertEquals(0, rotation[0][0], 0);
        assertEquals(-30, rotation[0][1], 1.5);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- rules ---------------------------------- */

    @Test
    public void aProfilePhotoIsTheCentredSquareOfTheCapture() throws Exception {
        GuideActivity guide = signIn();
        // A 900 x 1200 portrait scene with a disc of radius 0.1 x 900 = 90 px in its middle.
        SensorCamera.setScene(disc(900, 1200, 0.1f));
        // Opened straight from the guide with the PROFILE_PATIENT type, so no spot or checkup is
        // involved.
        CameraActivity camera = start(new Intent(guide, CameraActivity.class)
                .putExtra(guide.getString(R.string.image_type), GalleryImage.Type.PROFILE_PATIENT.ordinal()));
        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));

        // the landscape capture (1280 x 960) is cut to its middle 960 x 960, the disc at its centre
        Bitmap photo = BitmapFactory.decodeFile(shadowOf(camera).getResultIntent().getStringExtra(camera.getString(R.string.profile_picture)));
        assertEquals(960, photo.getWidth());
        assertEquals(960, photo.getHeight());
        // The mean of the dark pixels must sit within 10 px of the square's centre (480, 480).
        int[] centre = darkCentre(photo);
        assertEquals(480, centre[0], 10);
        assertEquals(480, centre[1], 10);
        // Points 5 px in from the middle of each edge must be near the 220 grey background
        // (brightness above 200), so the disc is not cut off or shifted.
        for (int[] edge : new int[][]{{5, 480}, {955, 480}, {480, 5}, {480, 955}}) {
            assertTrue(brightness(photo.getPixel(edge[0], edge[1])) > 200);
        }
    }

    @Test
    public void photosOfASpotTakenTheSameDayJoinOneCheckup() throws Exception {
        int spot = spot("m-1", "Mole", Mole.TYPE_MOLE);
        WoundActivity wound = openSpot(signIn(), "Spot 1 - Mole");
        // Two captures of different types on the same spot within the same test run, so on the
        // same day.
        for (int type : new int[]{GalleryImage.Type.MICROIMAGE.ordinal(), GalleryImage.Type.CLINICAL.ordinal()}) {
            CameraActivity camera = start(new Intent(wound, CameraActivity.class).putExtra(wound.getString(R.string.image_type), type));
            camera.findViewById(R.id.button_capture).performClick();
            assertTrue(AppRunner.settle(camera::isFinishing));
        }
        List<JSONObject> checkups = RecordsApi.list(RecordsApi.CHECKUP, patient);
        assertEquals(1, checkups.size());
        List<JSONObject> images = RecordsApi.list(RecordsApi.IMAGE, patient);
        assertEquals(2, images.size());
        // Both images point at the single checkup.
        for (JSONObject image : images) assertEquals(checkups.get(0).getInt("ssid"), image.getInt("checkup_id"));
        // the overview photo stands for the checkup
        Checkup checkup = CheckupDatabaseHandler.getInstance(wound).getLastCheckup(spot);
        // images.get(1) is the CLINICAL photo, taken second; this relies on the server listing
        // images in upload order.
        assertEquals(images.get(1).getInt("ssid"), checkup.getClinical_image_id());
    }

    @Test
    public void theQualityCheckNamesEachFaultOnceInOneMessage() {
        // A bare activity, only so getError can read string resources.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap photo = skin(1280, 960);
        // null means no fault; the default skin frame passes every check.
        assertNull(quality(activity, photo));
        // Blur factor 8 shrinks 1280 x 960 to 160 x 120 and back, which must fail only the focus
        // check.
        assertEquals("The photo is out of focus. Please retake it.", quality(activity, blurred(photo, 8)));
        assertEquals("The photo is too bright. Please retake it.", quality(activity, lit(photo, 1.6f)));
        // Two faults are joined into one sentence with "and", each named once.
        assertEquals("The photo is out of focus and too dark. Please retake it.", quality(activity, lit(blurred(photo, 8), 0.3f)));
        // a plain patch of skin: no mole to centre on, said once although both centring checks fail
        Bitmap plain = Bitmap.createBitmap(photo, 0, 0, 300, 300);
        assertEquals("The photo is out of focus and not centred. Please retake it.", quality(activity, plain));
    }

    @Test
    public void theBlurVerdictTurnsBlurryAboveTheThreshold() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The model file's path under the app's assets, with CameraXActivity's input size and
        // threshold.
        String model = Utils.assetFilePath(app, CameraXActivity.MODEL_PATH);
        BlurClassifier classifier = new BlurClassifier(model, CameraXActivity.INPUT_IMAGE_SIZE, CameraXActivity.THRESHOLD);
        Bitmap photo = skin(1280, 960);
        // Both frames go in as YUV 420 frames with rotation 0.
        BlurClassifier.AnalysisResult sharp = classifier.predict(FrameImageProxy.yuv420(photo, 0), 0);
        BlurClassifier.AnalysisResult blurred = classifier.predict(FrameImageProxy.yuv420(blurred(photo, 8), 0), 0);
        assertEquals("clear", sharp.className);
        assertEquals("blurry", blurred.className);
        // the score is that of the class given
        assertTrue(blurred.topNScores > CameraXActivity.THRESHOLD);
        assertTrue(1 - sharp.topNScores <= CameraXActivity.THRESHOLD);
        // at a threshold just above the blurred photo's score it counts as clear
        BlurClassifier lenient = new BlurClassifier(model, CameraXActivity.INPUT_IMAGE_SIZE, blurred.topNScores + 0.001f);
        assertEquals("clear", lenient.predict(FrameImageProxy.yuv420(blurred(photo, 8), 0), 0).className);
    }

    @Test
    public void aCancelledGalleryPickLeavesTheCameraReadyAndSendsNothing() throws Exception {
        spot("m-1", "Mole", Mole.TYPE_MOLE);
        CameraActivity camera = openCamera(openSpot(signIn(), "Spot 1 - Mole"));
        shadowOf(camera).clickMenuItem(R.id.action_library);
        // The pick request must be pending, and capture disabled, before the cancellation arrives.
        ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        assertFalse(camera.findViewById(R.id.button_capture).isEnabled());
        // RESULT_CANCELED with null data, as the gallery sends when nothing is chosen.
        shadowOf(camera).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A settle whose condition holds at once, so any queued work runs before the checks.
        AppRunner.settle(() -> true);
        assertFalse(camera.isFinishing());
        assertTrue(RecordsApi.list(RecordsApi.IMAGE, patient).isEmpty());

        // Capture works again after the cancel and yields exactly one upload.
        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));
        assertEquals(1, RecordsApi.list(RecordsApi.IMAGE, patient).size());
    }

    @Test
    public void withoutTheCameraPermissionTheCameraScreenCloses() throws Exception {
        spot("m-1", "Mole", Mole.TYPE_MOLE);
        WoundActivity wound = openSpot(signIn(), "Spot 1 - Mole");
        // Denied on the application before the camera opens, so the camera's own check sees it
        // missing.
        shadowOf(wound.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        CameraActivity camera = openCamera(wound);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The denial is handed over by calling onRequestPermissionsResult with the request's own
        // code and permission.
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(camera.isFinishing());
        assertTrue(RecordsApi.list(RecordsApi.IMAGE, patient).isEmpty());
    }

    @Test
    public void aPhotoTakenWhileTheServerIsUnreachableIsKeptAndQueued() throws Exception {
        int spot = spot("m-1", "Mole", Mole.TYPE_MOLE);
        CameraActivity camera = openCamera(openSpot(signIn(), "Spot 1 - Mole"));
        // Stopped only after sign-in and the spot sync, so nothing but the capture meets the dead
        // server.
        server.stop();
        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));

        Image stored = ImageDatabaseHandler.getInstance(camera).getLastImage(spot, GalleryImage.Type.MICROIMAGE.ordinal());
        assertNotNull(stored);
        List<NotSyncedObject> queued = SyncDatabaseHandler.getInstance(camera).getNotSyncedListFromDB();
        // Two queued objects: the checkup first, then the image, matched by the ends of their
        // URLs.
        assertEquals(2, queued.size());
        assertTrue(queued.get(0).getUrl().endsWith(camera.getString(R.string.url_checkup)));
        assertTrue(queued.get(1).getUrl().endsWith(camera.getString(R.string.url_image)));
        // the image waits under the queued object's temporary ssid
        assertEquals(queued.get(1).getSsid(), stored.getSsid());
    }

    @Test
    public void inCardModeTheTorchButtonLightsTheCard() throws Exception {
        GuideActivity guide = signIn();
        // A landscape 1200 x 900 scene with a disc of radius 120 px; the same scene is used for
        // both sides.
        SensorCamera.setScene(disc(1200, 900, 0.1f));
        // CARD_TYPE_EXTRA 1 makes the front file's name contain the secondary_card_front part.
        CameraXActivity camera = start(new Intent(guide, CameraXActivity.class).putExtra(CameraXActivity.CARD_TYPE_EXTRA, 1));
        TextView instructions = camera.findViewById(R.id.instructions);
        // The front is taken without the torch, and the back only after the torch is switched on.
        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(AppRunner.settle(() -> camera.getString(R.string.position_back).equals(instructions.getText().toString())));
        android.widget.ImageButton torch = camera.findViewById(R.id.action_flash);
        torch.performClick();
        // The torch button's icon must come from the flash-on drawable.
        assertEquals(R.drawable.ic_camera_flash_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));

        Intent result = shadowOf(camera).getResultIntent();
        Bitmap front = BitmapFactory.decodeFile(result.getStringExtra(camera.getString(R.string.card_front)));
        Bitmap back = BitmapFactory.decodeFile(result.getStringExtra(camera.getString(R.string.card_back)));
        assertTrue(result.getStringExtra(camera.getString(R.string.card_front)).contains(camera.getString(R.string.secondary_card_front)));
        // The same point on the back must be more than 10 levels brighter than on the front.
        assertTrue(brightness(back.getPixel(100, 480)) > brightness(front.getPixel(100, 480)) + 10);
    }

    @Test
    public void theFlashLightsAndTheZoomEnlargesTheOverviewPhoto() throws Exception {
        spot("g-1", "Rash", Mole.TYPE_GENERAL);
        WoundActivity wound = openSpot(signIn(), "Spot 1 - Rash");
        SensorCamera.setScene(disc(900, 1200, 0.1f));
        // A no-op action, giving the unchanged photo the other two are compared with.
        Bitmap plain = overviewPhoto(wound, camera -> { });
        Bitmap flash = overviewPhoto(wound, camera -> {
            shadowOf(camera).clickMenuItem(R.id.action_flash);
            // Waits until the menu item's icon is the flash-on drawable, so the flash is on before
            // the capture.
            assertTrue(AppRunner.settle(() -> shadowOf(shadowOf(camera).getOptionsMenu().findItem(R.id.action_flash).getIcon())
                    .getCreatedFromResId() == R.drawable.ic_camera_flash_on));
        });
        // The pinch needs the preview laid out, which overviewPhoto waits for before running it.
        Bitmap zoomed = overviewPhoto(wound, camera -> pinchOut(camera.findViewById(R.id.camera_preview)));

        // A corner pixel must be brighter with flash, and the dark disc must cover more than 1.5
        // times the share of the photo after zooming.
        assertTrue(brightness(flash.getPixel(20, 20)) > brightness(plain.getPixel(20, 20)) + 10);
        assertTrue(darkArea(zoomed) > 1.5 * darkArea(plain));
    }

    /* ---------------------------------- helpers ---------------------------------- */

    /** Forgets what a previous test left in static fields, as a new process would. */
    static void freshProcess() throws Exception {
        // Emptied first, so no controller from an earlier test is still taken as the top screen.
        screens.clear();
        AppRunner.freshProcess();
    }

    /** A spot of the patient's on the server. */
    int spot(String uuid, String tag, int type) throws Exception {
        // The spot sits on "Arm" at (420, 300); only uuid, tag and type vary between callers.
        return RecordsApi.add(RecordsApi.MOLE, patient, new JSONObject().put("uuid", uuid).put("tag", tag)
                .put("body_site", "Arm").put("body_site_main", "Arm").put("x", 420).put("y", 300).put("facing", 0)
                .put("mole_type", type).put("creation_date", "2024-03-05T10:00:00Z")
                .put("last_modified", "2024-03-05T10:00:00Z"));
    }

    /** Signs in through the login form and gives the guide the app shows first, with its side menu. */
    GuideActivity signIn() {
        LoginActivity login = AppRunner.startLogin();
        // Camera and storage permissions are granted up front; only the permission test takes the
        // camera one away again.
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Points the app at this test's server before the form is sent.
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        // Signing in starts the guide, which becomes the new top screen.
        return start(next(login));
    }

    /** Skips the guide to the spots list and taps the spot once the sync has shown it. */
    static WoundActivity openSpot(GuideActivity guide, String name) {
        // Skipping the guide opens the spots list.
        shadowOf(guide).clickMenuItem(R.id.action_skip);
        WoundListActivity list = start(next(guide));
        // The row only appears once the sync has brought the spot down from the server.
        assertTrue(AppRunner.settle(() -> find(list.findViewById(R.id.listView), name) != null));
        // The row is found again on every try, since the list may rebuild its views between taps.
        AppRunner.tapUntilStarted(list, () -> {
            View row = find(list.findViewById(R.id.listView), name);
            while (row.getId() != R.id.list_item) row = (View) row.getParent();
            return row;
        });
        return start(next(list));
    }

    /** The spot's "take photos" action. */
    static CameraActivity openCamera(WoundActivity wound) {
        // The add action starts the camera for this spot.
        shadowOf(wound).clickMenuItem(R.id.action_add);
        return start(next(wound));
    }

    /** The profile from the side menu. */
    static Activity openProfile(Activity withMenu) {
        // The menu entry is found by its visible text; the climb then reaches the ancestor that
        // handles clicks.
        View entry = find(withMenu.findViewById(R.id.menuLayout), withMenu.getString(R.string.menu_profile));
        assertNotNull("no profile entry in the menu", entry);
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        entry.performClick();
        return start(next(withMenu));
    }

    /** Settings from the side menu, then its insurance card entry. */
    static Activity openInsuranceCard(Activity withMenu) {
        View entry = find(withMenu.findViewById(R.id.menuLayout), withMenu.getString(R.string.menu_settings));
        assertNotNull("no settings entry in the menu", entry);
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        entry.performClick();
        Activity settings = start(next(withMenu));
        // The settings screen's preferences live in a PreferenceFragment on R.id.content.
        android.preference.PreferenceFragment fragment =
                (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        android.widget.ListView list = fragment.getView().findViewById(android.R.id.list);
        String key = settings.getString(R.string.key_preference_insurance_card);
        // Preferences are matched by key, not by title, and the matching item is clicked through
        // the ListView as a user tap would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return start(next(settings));
            }
        }
        // Reached only when no preference has the insurance card key.
        throw new AssertionError("no insurance card entry in the settings");
    }

    /** The gallery app answers the camera's pick with the photo. */
    static void pick(Activity camera, Uri photo) {
        ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        // The camera's request must be a pick; the answer carries the photo's Uri as data.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(camera).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** The finished screen's result goes back to the one that asked for it, which comes to the front. */
    static void back(Activity finished, Activity caller, ShadowActivity.IntentForResult request, Intent result) {
        // Pops the finished screen; the caller must then be the top entry.
        screens.remove(screens.size() - 1);
        ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
        assertTrue(top.get() == caller);
        // The result code is the one the finished screen set, not an assumed RESULT_OK.
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), result);
        // The caller was paused and stopped when the finished screen started, so it has to be
        // started and resumed again.
        top.start().resume();
        AppRunner.settle(() -> true);
    }

    /** Drags the crop frame's bottom-right corner so the frame keeps this share of each side. */
    static void dragBottomRightCorner(CropImageView crop, float share) {
        // Waits for layout, since the frame's position comes from the view size.
        assertTrue(AppRunner.settle(() -> crop.getWidth() > 0));
        android.graphics.RectF frame = crop.getActualCropRect();
        // The frame is taken to be centred in the view: a 1000 px wide view with an 800 px frame
        // gives left = 100.
        float left = (crop.getWidth() - frame.width()) / 2;
        float top = (crop.getHeight() - frame.height()) / 2;
        // The touch starts at the frame's bottom-right corner in view coordinates.
        float x = left + frame.right;
        float y = top + frame.bottom;
        long now = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves to share of each side from the offset; with left 100, width 800 and share 0.5, x =
        // 500.
        x = left + frame.width() * share;
        y = top + frame.height() * share;
        // Move and release come 100 ms apart on one gesture clock, starting from the same down
        // time.
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A single tap on the screen at (x, y), confirmed once the double-tap time has passed. */
    static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling for 500 ms lets a single-tap detector give up waiting for a second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The running screens, the top one last. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Starts the activity the intent names over the one on top, which is stopped, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            // The activity class is loaded from the intent's component name, so the intent must
            // name an explicit component.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // A finishing top screen is left as it is; otherwise it is paused and stopped before
            // the new one comes up.
            if (!screens.isEmpty() && !screens.get(screens.size() - 1).get().isFinishing())
                screens.get(screens.size() - 1).pause().stop();
            // setup takes the new activity through create, start and resume.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            screens.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test instead of throwing a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The screen the activity started last, waiting for it. */
    static Intent next(Activity activity) {
        Intent[] intent = new Intent[1];
        // The lambda stores the started intent while testing it, so the loop ends on the first one
        // found.
        AppRunner.settle(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // A null here means the activity started nothing within settle's wait.
        assertNotNull("no screen started by " + activity, intent[0]);
        return intent[0];
    }

    /**
     * Depth first, in child order: returns the first TextView whose text equals text exactly, or
     * null when none matches or root is null-free but holds no such view.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Takes an overview photo of the current spot after doing something in the camera; the stored photo. */
    private Bitmap overviewPhoto(WoundActivity wound, java.util.function.Consumer<CameraActivity> before) throws Exception {
        CameraActivity camera = start(new Intent(wound, CameraActivity.class)
                .putExtra(wound.getString(R.string.image_type), GalleryImage.Type.CLINICAL.ordinal()));
        // Waits until the preview is laid out, since pinchOut places its fingers from the
        // preview's size.
        AppRunner.settle(() -> camera.findViewById(R.id.camera_preview).getWidth() > 0);
        before.accept(camera);
        // Counting the images first lets the new one be read at index count.
        int count = RecordsApi.list(RecordsApi.IMAGE, patient).size();
        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));
        List<JSONObject> images = RecordsApi.list(RecordsApi.IMAGE, patient);
        assertEquals(count + 1, images.size());
        return file(images.get(count).getString("image"));
    }

    /** Two fingers moving apart on the view. */
    static void pinchOut(View view) {
        long now = SystemClock.uptimeMillis();
        // Both fingers move along the horizontal line through the view's centre.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // Half the distance between the fingers at each step, so they spread from 80 px to 280 px
        // apart.
        float[] spans = {40, 60, 80, 100, 120, 140};
        for (int step = 0; step < spans.length; step++) {
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = cx + (i == 0 ? -spans[step] : spans[step]);
                at[i].y = cy;
            }
            // The first step puts the second finger (index 1) down and every later step is a move,
            // all sent with both pointers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // Only on the first step, the single first finger goes down before the second
                // joins it.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{ids[0]},
                        new MotionEvent.PointerCoords[]{at[0]}, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Each step is 20 ms after the one before, sharing the first down time.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * (step + 1), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** MolePacs's verdict on the photo, as CameraActivity asks for it. */
    static String quality(Activity activity, Bitmap photo) {
        MolePacs molePacs = new MolePacs();
        // A mutable copy is analysed, so the caller's bitmap isn't changed; the photo is judged as
        // a MICROIMAGE.
        molePacs.enhance(photo.copy(Bitmap.Config.ARGB_8888, true), GalleryImage.Type.MICROIMAGE.ordinal(), false);
        // getError reads its message text from the activity's resources.
        return molePacs.getError(activity);
    }

    /** The picture under more (above 1) or less light. */
    static Bitmap lit(Bitmap picture, float light) {
        Bitmap out = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        android.graphics.ColorMatrix matrix = new android.graphics.ColorMatrix();
        // Scales red, green and blue by light and leaves alpha alone; a channel of 200 lit by 1.6
        // gives 320, which is clamped to 255.
        matrix.setScale(light, light, light, 1);
        Paint paint = new Paint();
        paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(picture, 0, 0, paint);
        return out;
    }

    /** A light grey picture with a black disc in its middle, of this share of its width as radius. */
    static Bitmap disc(int width, int height, float radius) {
        // The radius is a share of the width alone: a 900 px wide picture with 0.1 gets a 90 px
        // disc.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(220, 220, 220));
        Paint black = new Paint(Paint.ANTI_ALIAS_FLAG);
        black.setColor(Color.BLACK);
        new Canvas(picture).drawCircle(width / 2f, height / 2f, width * radius, black);
        return picture;
    }

    /** Skin filling the upright photo, a mole in its middle and two lighter marks beside it, turned by the degrees (clockwise). */
    static Bitmap markedSkin(float degrees) {
        Bitmap picture = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(225, 190, 170));
        Canvas canvas = new Canvas(picture);
        // Rotation about the mole's centre (480, 640), so the mole stays put and only the marks
        // move.
        canvas.rotate(degrees, 480, 640);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(60, 40, 30));
        canvas.drawCircle(480, 640, 70, paint);
        paint.setColor(Color.rgb(170, 120, 100));
        canvas.drawOval(600, 440, 780, 540, paint);
        canvas.drawRect(310, 790, 380, 900, paint);
        return picture;
    }

    /**
     * Plain mean of red, green and blue on 0..255; alpha is ignored.
     */
    static int brightness(int colour) {
        return (Color.red(colour) + Color.green(colour) + Color.blue(colour)) / 3;
    }

    /** Share of the photo that is dark. */
    static double darkArea(Bitmap photo) {
        int dark = 0;
        // Samples every fourth pixel each way and counts those darker than 80.
        for (int y = 0; y < photo.getHeight(); y += 4)
            for (int x = 0; x < photo.getWidth(); x += 4)
                if (brightness(photo.getPixel(x, y)) < 80) dark++;
        // Divides by the number of sample points, so 960 x 960 gives 240 x 240 = 57600 samples.
        return dark / ((photo.getWidth() / 4.0) * (photo.getHeight() / 4.0));
    }

    /** The middle of the photo's dark pixels. */
    static int[] darkCentre(Bitmap photo) {
        // Sums the positions of dark pixels, brightness below 80, sampled every second pixel each
        // way, then averages them.
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < photo.getHeight(); y += 2)
            for (int x = 0; x < photo.getWidth(); x += 2)
                if (brightness(photo.getPixel(x, y)) < 80) {
                    sx += x;
                    sy += y;
                    n++;
                }
        return new int[]{(int) (sx / n), (int) (sy / n)};
    }

    /** A photo of skin with a mole in the middle, as the stand-in camera sees it. */
    static Bitmap skin(int width, int height) {
        // A frame from a back-facing camera at the given size, the same source the camera screen
        // uses when no scene is set.
        return new SensorCamera(CameraSelector.LENS_FACING_BACK).captureFrame(width, height, false);
    }

    /** The picture out of focus: scaled down by the factor and back up. */
    static Bitmap blurred(Bitmap picture, int factor) {
        // Integer division sets the small size, so 1280 x 960 at factor 8 is 160 x 120 before
        // scaling back up.
        Bitmap small = Bitmap.createScaledBitmap(picture, picture.getWidth() / factor, picture.getHeight() / factor, true);
        return Bitmap.createScaledBitmap(small, picture.getWidth(), picture.getHeight(), true);
    }

    /** A white card with a Code 128 barcode of the number. */
    static Bitmap healthCard(String number) throws Exception {
        // A 600 x 160 module matrix for the number.
        BitMatrix bars = new Code128Writer().encode(number, BarcodeFormat.CODE_128, 600, 160);
        Bitmap card = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(card);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // Reads the matrix's middle row and draws each dark module as a 1 px column from x = 100,
        // spanning y 170 to 330 on the 800 x 500 card.
        for (int x = 0; x < bars.getWidth(); x++) {
            if (bars.get(x, bars.getHeight() / 2)) canvas.drawRect(100 + x, 170, 101 + x, 170 + bars.getHeight(), black);
        }
        return card;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG at quality 90.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /** A file the stand-in server keeps, decoded. */
    static Bitmap file(String path) {
        // The stored entry is an array whose second element holds the file's bytes.
        byte[] data = (byte[]) Store.file(path)[1];
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
