/*
 * Exercises quick snap and smart snap of the doctor app from sign-in on. Each test signs in
 * through the login form, opens the seeded patient and works the camera; SensorCamera.setScene
 * supplies the captured picture, and RecordsApi reads back the server records to check.
 * startServer seeds one doctor and one patient in the doctor's first clinic, and spot adds
 * server-side spots, each with a checkup and an overview photo, for the app to sync down. The
 * smart snap tests compare the captured photo's feature vector with the saved ones and check both
 * the ranking and the result sent back to CameraActivity. The quick snap test stores photos
 * without a patient, then deletes one and gives the other to a spot.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.camera.core.impl.SensorCamera;

import com.wellelor.device.AndroidNio;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static com.wellelor.CameraTest.next;
import static com.wellelor.CameraTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Quick snap and smart snap in the doctor app (doctor variant), from sign-in on, against the
 * stand-in server: photos taken first and given to spots later, and a new overview photo matched
 * with the patient's spots by its feature vector (the TensorFlow Lite stand-in, computed from the
 * pixels). A picture held to the stand-in camera (SensorCamera.setScene) is the test's input.
 */
@RunWith(AndroidNio.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctorSnapTest {

    private static final String EMAIL = "doc@example.org";
    private static final String PASSWORD = "Doctor-2024";

    /**
     * server stays null while the test is skipped; stopServer returns early in that case.
     */
    private StandInServer server;
    /**
     * doctor and patient are set in startServer; spot adds its records under patient.ssid.
     */
    private Store.Account doctor;
    private Store.Account patient;

    @Before
    public void startServer() throws Exception {
        // Only the doctor variant runs these tests; elsewhere they are skipped.
        assumeTrue("doctor".equals(AppRunner.variant()));
        // Renews the process-wide app state before the server starts, so nothing from an earlier
        // test is left.
        CameraTest.freshProcess();
        server = StandInServer.start(0);
        // The patient gets no password, since none of these tests signs in as the patient.
        doctor = Store.addAccount(EMAIL, PASSWORD, 2);
        patient = Store.addAccount("pat@example.org", null, 1);
        // The patient joins the doctor's first clinic, which puts it in the doctor's patient list.
        patient.clinics.add(doctor.clinics.get(0));
        patient.profile.put("first_name", "Ann").put("last_name", "Lee").put("health_no", "HN-1").put("gender", 1)
                .put("dob", "1970-01-01");
        // Marks the app as run before, so that sign-in goes past the first-run guide.
        DoctorSignInTest.ranBefore();
    }

    @After
    public void stopServer() throws Exception {
        // A skipped test started nothing, so there is nothing to clear.
        if (server == null) return;
        // The static state is cleared before the server stops, so a following test sees neither
        // this test's picture, nor its smart snap results, nor a quick-snap profile still showing.
        SensorCamera.setScene(null);
        SmartSnapCache.getInstance().setSmartSnapImageResults(null);
        QuickSnapProfileView.stopShowing();
        server.stop();
        StandInServer.reset();
        // The process state is renewed last, once the server is gone.
        CameraTest.freshProcess();
    }

    @Test
    @Config(shadows = WindowSurface.class)
    public void smartSnapListsTheSpotsNearestFirstAndTheChosenOneTakesThePhoto() throws Exception {
        // The mole and the rash are seeded with different pictures, so their feature vectors
        // differ.
        int mole = spot("m-1", "Mole", disc(Color.rgb(200, 150, 120), Color.rgb(70, 40, 30)));
        int rash = spot("m-2", "Rash", stripes());
        WoundListActivity spots = signIn();
        ImageDatabaseHandler images = ImageDatabaseHandler.getInstance(spots);
        // The spots' photos must be synced to the device before smart snap opens, so that its load
        // finds both of them.
        assertTrue(AppRunner.settle(() -> images.getLastImage(mole, GalleryImage.Type.CLINICAL.ordinal()) != null
                && images.getLastImage(rash, GalleryImage.Type.CLINICAL.ordinal()) != null));
        CameraActivity camera = DoctorCameraTest.openSmartSnap(spots);
        // Two results are expected, one for each saved photo.
        assertTrue(AppRunner.settle(() -> SmartSnapCache.getInstance().getSmartSnapImageResults().size() == 2));

        // an overview photo goes on to the spots without a confirmation
        ShadowActivity.IntentForResult request = overview(camera, disc(Color.rgb(205, 155, 125), Color.rgb(60, 35, 25)));
        // The new disc is close in colour to the mole's picture, so its vector is expected to lie
        // nearer the mole's than the rash's stripes; rows are listed nearest first.
        SmartSnapMoleListActivity list = start(request.intent);
        // the photo's vector is nearer the mole's photo than the rash's
        ListView rows = list.findViewById(R.id.smart_snap_mole_list);
        // Each row is named by the spot's number and its tag.
        assertEquals(List.of("Spot 1 - Mole", "Spot 2 - Rash"), names(rows));

        // Assigning finishes the list with the spot's uuid and the photo's vector, which holds 512
        // floats.
        rows.getChildAt(0).findViewById(R.id.smart_snap_assign_button).performClick();
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("m-1", result.getStringExtra(list.getString(R.string.mole_uuid)));
        assertEquals(512, result.getFloatArrayExtra(SmartSnapMoleListActivity.IMAGE_VECTOR_DATA_EXTRA).length);
        // CameraTest.back hands the list's result to the camera as Android would.
        CameraTest.back(list, camera, request, result);

        // the photo goes to the chosen spot's checkup of today, on the device and the server
        assertTrue(AppRunner.settle(() -> images(patient.ssid).size() == 3));
        // The new photo is the third image on the server; its checkup must belong to the mole.
        JSONObject image = RecordsApi.list(RecordsApi.IMAGE, patient.ssid).get(2);
        assertEquals(GalleryImage.Type.CLINICAL.ordinal(), image.getInt("image_type"));
        assertEquals(mole, RecordsApi.get(RecordsApi.CHECKUP, image.getInt("checkup_id")).getInt("mole_id"));
        // The camera then shows the chosen spot's body site, which spot seeded as Back.
        assertEquals("Back", ((TextView) camera.findViewById(R.id.smart_snap_spot)).getText().toString());

        // the spot's name shows its overview photos, the new one first; it is deleted there
        int taken = image.getInt("ssid");
        // The mole now has two clinical photos on the device, the seeded one and the new one,
        // which is the count the grid is checked against.
        assertTrue(AppRunner.settle(() -> images.getImageList(WoundDatabaseHandler.getInstance(spots).getMole(mole),
                GalleryImage.Type.CLINICAL.ordinal()).size() == 2));
        // Tapping the spot's name opens SmartSnapImageViewActivity for that spot.
        camera.findViewById(R.id.smart_snap_spot).performClick();
        SmartSnapImageViewActivity view = start(next(camera));
        ImageView photo = view.findViewById(R.id.smart_snap_selected_image_view);
        // The selected photo loads in the background, so the test waits for its drawable.
        assertTrue(AppRunner.settle(() -> photo.getDrawable() != null));
        GridView grid = view.findViewById(R.id.smart_snap_grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        // Deleting the photo shown, the newest, leaves the server record in place, flagged
        // is_deleted, and leaves one tile in the grid.
        shadowOf(view).clickMenuItem(R.id.action_confirm_delete);
        assertTrue(AppRunner.settle(() -> images(patient.ssid).stream().anyMatch(i -> i.optInt("ssid") == taken && i.optBoolean("is_deleted"))));
        assertEquals(1, grid.getAdapter().getCount());
        // Going back reports the number of photos that remain, 1, to the camera.
        view.onBackPressed();
        assertEquals(1, shadowOf(view).getResultIntent().getIntExtra(SmartSnapImageViewActivity.NUM_IMAGES_EXTRA, -1));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    @Config(shadows = WindowSurface.class)
    public void quickSnapsTakenWithoutASpotAreListedThenOneIsDeletedAndOneGivenToASpot() throws Exception {
        // The spot exists on the server before sign-in, so it syncs with the patient.
        int mole = spot("m-1", "Mole", disc(Color.rgb(200, 150, 120), Color.rgb(70, 40, 30)));
        QuickSnapActivity snaps = quickSnap(signIn());
        // This first picture matches the mole's picture, for the step that gives it to the spot.
        snap(disc(Color.rgb(200, 150, 120), Color.rgb(70, 40, 30)));
        // the grid lists the newest first by their dates, to the second
        String first = DateUtil.getDate(0);
        // Waits until the clock has moved to another second. The grid orders photos by a date that
        // is only precise to the second, so two snaps taken within one second would tie.
        AppRunner.settle(() -> !DateUtil.getDate(0).equals(first));
        snap(stripes());
        GridView grid = snaps.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        // Photos taken without a patient are filed under -1, both here on the server and in
        // GalleryDatabaseHandler.
        List<JSONObject> gallery = images(-1);
        assertEquals(2, gallery.size());
        // The server lists the photos in the order they were taken while the grid shows the newest
        // first, so the rash is server index 1 but grid tile 0.
        int rash = gallery.get(1).getInt("ssid");

        // the rash is deleted on the device and the server
        shadowOf(snaps).clickMenuItem(R.id.action_select);
        // Tile 0 is the newest photo, the rash.
        choose(grid, 0, R.id.action_delete_1);
        assertTrue(AppRunner.settle(() -> images(-1).stream().anyMatch(i -> i.optInt("ssid") == rash && i.optBoolean("is_deleted"))
                && grid.getAdapter().getCount() == 1));
        // One unassigned photo is left on the device.
        assertEquals(1, GalleryDatabaseHandler.getInstance(snaps).getImageList(false, -1).size());

        // the mole's photo goes with the patient's list to the spot
        shadowOf(snaps).clickMenuItem(R.id.action_select);
        // The tile left, the mole's photo, goes to a profile; the app asks for a patient first.
        choose(grid, 0, R.id.action_profile);
        // Quick snap is paused and stopped as Android would when the patient list covers it.
        quickSnap.pause().stop();
        PatientListActivity patients = start(next(snaps));
        assertTrue(AppRunner.settle(() -> CameraTest.find(patients.findViewById(R.id.listView), "Ann Lee") != null));
        DoctorCameraTest.clickRow(CameraTest.find(patients.findViewById(R.id.listView), "Ann Lee"));
        WoundListActivity spots = start(next(patients));
        assertTrue(AppRunner.settle(() -> CameraTest.find(spots.findViewById(R.id.listView), "Spot 1 - Mole") != null));
        // the rows open nothing while the list's sync loads the images: tapped until one takes
        assertTrue(AppRunner.settle(() -> {
            // Climbs from the text to the row with id list_item and clicks it. Each pass of settle
            // repeats this until a wound is selected, since taps during the sync open nothing.
            View row = CameraTest.find(spots.findViewById(R.id.listView), "Spot 1 - Mole");
            while (row.getId() != R.id.list_item) row = (View) row.getParent();
            row.performClick();
            return PageChangeClickListener.Current.getWound(spots) != null;
        }));
        assertEquals(WoundActivity.class.getName(), next(spots).getComponent().getClassName());

        // The photo's server record has moved: it now belongs to the patient and to a checkup of
        // the mole.
        JSONObject moved = RecordsApi.get(RecordsApi.IMAGE, gallery.get(0).getInt("ssid"));
        assertEquals(patient.ssid, moved.getInt("patient_id"));
        assertEquals(mole, RecordsApi.get(RecordsApi.CHECKUP, moved.getInt("checkup_id")).getInt("mole_id"));
        // Every unassigned photo on the server is now flagged deleted, and none is left on the
        // device.
        assertTrue(images(-1).stream().allMatch(image -> image.optBoolean("is_deleted")));
        assertTrue(GalleryDatabaseHandler.getInstance(spots).getImageList(false, -1).isEmpty());
        // Two clinical photos are expected: the seeded one and the one moved in.
        assertEquals(2, ImageDatabaseHandler.getInstance(spots).getImageList(WoundDatabaseHandler.getInstance(spots).getMole(mole),
                GalleryImage.Type.CLINICAL.ordinal()).size());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- rules ---------------------------------- */

    @Test
    @Config(shadows = WindowSurface.class)
    public void eachSpotIsListedOnceByItsNearestPhotoTiesFirstAndSpotsWithoutAVectorLast() throws Exception {
        // All four spots get the same stripes, only so that sync gives each a photo; their vectors
        // are replaced below.
        int mole = spot("m-1", "Mole", stripes());
        int rash = spot("m-2", "Rash", stripes());
        int scar = spot("m-3", "Scar", stripes());
        int freckle = spot("m-4", "Freckle", stripes());
        WoundListActivity spots = signIn();
        assertTrue(AppRunner.settle(() -> java.util.stream.IntStream.of(mole, rash, scar, freckle).allMatch(spot -> ImageDatabaseHandler
                .getInstance(spots).getLastImage(spot, GalleryImage.Type.CLINICAL.ordinal()) != null)));
        CameraActivity camera = DoctorCameraTest.openSmartSnap(spots);
        // smart snap's own load is done before the test's saved photos take its place
        assertTrue(AppRunner.settle(() -> SmartSnapCache.getInstance().getSmartSnapImageResults().size() == 4));
        ShadowActivity.IntentForResult request = overview(camera, disc(Color.rgb(200, 150, 120), Color.rgb(70, 40, 30)));
        String path = request.intent.getStringExtra(SmartSnapMoleListActivity.MOLE_IMAGE_PATH);
        // Computes the captured photo's vector from the saved file, decoded and scaled to 96 by 96
        // without filtering, to set the expected distances.
        float[] photo = new TensorFlowLiteClassifier(camera).recognizeImage(
                Bitmap.createScaledBitmap(android.graphics.BitmapFactory.decodeFile(path), 96, 96, false))[0];
        float[] far = photo.clone();
        // far is the photo's vector with 0.5 added to every element, so it lies at a fixed
        // distance above zero.
        for (int i = 0; i < far.length; i++) far[i] += 0.5f;
        List<SmartSnapImageResult> saved = new ArrayList<>();
        // The scar's empty vector stands for a photo the model failed on; the scar must be listed
        // last.
        saved.add(new SmartSnapImageResult(scar, "m-3", "i-3", new byte[0], new float[0]));
        // The mole has two photos, far and near; only the nearer one sets its place, and the mole
        // is listed once.
        saved.add(new SmartSnapImageResult(mole, "m-1", "far", new byte[0], far));
        saved.add(new SmartSnapImageResult(rash, "m-2", "i-2", new byte[0], far.clone()));
        // The rash's vector is far with another 0.5 on element 0, so the rash lies beyond the
        // mole's far photo and after the pair at distance zero.
        saved.get(2).getVector()[0] += 0.5f;
        // The freckle and the mole's near photo both equal the captured vector exactly, which is a
        // tie at distance zero.
        saved.add(new SmartSnapImageResult(freckle, "m-4", "i-4", new byte[0], photo.clone()));
        saved.add(new SmartSnapImageResult(mole, "m-1", "near", new byte[0], photo.clone()));
        // the spots' saved photos as smart snap holds them, one without a vector (its model failed
        // on it), which the stand-ins can't bring about
        SmartSnapCache.getInstance().setSmartSnapImageResults(saved);

        // The list is built from the cache as the test set it.
        SmartSnapMoleListActivity list = start(request.intent);
        ListView rows = list.findViewById(R.id.smart_snap_mole_list);
        List<String> names = names(rows);
        // the mole and the freckle tie at no distance; the mole is listed once, by its nearer photo
        assertEquals(java.util.Set.of("Spot 1 - Mole", "Spot 4 - Freckle"), java.util.Set.copyOf(names.subList(0, 2)));
        assertEquals(List.of("Spot 2 - Rash", "Spot 3 - Scar"), names.subList(2, 4));

        // The order within the tie is not fixed, so the mole's row is found by its name.
        int row = names.indexOf("Spot 1 - Mole");
        rows.getChildAt(row).findViewById(R.id.smart_snap_assign_button).performClick();
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(mole, result.getIntExtra(list.getString(R.string.mole_ssid), -1));
        // EXTRA_LIST_ITEM_ORDER counts from one: row 0 gives 1.
        assertEquals(row + 1, result.getIntExtra(SmartSnapMoleListActivity.EXTRA_LIST_ITEM_ORDER, -1));
        // EXTRA_IMAGE_ORDER indexes the cache's list; for the mole it must point at the near
        // photo, index 4, and not at far.
        int image = result.getIntExtra(SmartSnapMoleListActivity.EXTRA_IMAGE_ORDER, -1);
        assertEquals("near", SmartSnapCache.getInstance().getSmartSnapImageResults().get(image).getImage_uuid());
        // The vector sent back is the captured photo's own vector.
        assertTrue(java.util.Arrays.equals(photo, result.getFloatArrayExtra(SmartSnapMoleListActivity.IMAGE_VECTOR_DATA_EXTRA)));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    @Config(shadows = WindowSurface.class)
    public void aRetakeReturnsNothingAndANewSpotPlacedOnTheBodyMapTakesThePhoto() throws Exception {
        // No spots are seeded in this test, so the list has nothing to offer.
        CameraActivity camera = DoctorCameraTest.openSmartSnap(signIn());
        ShadowActivity.IntentForResult request = overview(camera, stripes());
        SmartSnapMoleListActivity list = start(request.intent);
        // without saved photos no spot is offered
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_existing_spots_text_view).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.smart_snap_mole_list).getVisibility());
        // Retake finishes the list with RESULT_CANCELED and no result intent.
        list.findViewById(R.id.retake_button).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        CameraTest.back(list, camera, request, null);

        // Overview mode is still chosen from the first capture, so one capture starts a new list.
        camera.findViewById(R.id.button_capture).performClick();
        request = started(camera, SmartSnapMoleListActivity.class);
        list = start(request.intent);
        // New spot asks the body map for a spot, for a result.
        list.findViewById(R.id.smart_snap_new_spot_button).performClick();
        ShadowActivity.IntentForResult add = started(list, BodyMapActivity.class);
        BodyMapActivity map = start(add.intent);
        BodyMapTest.waitForCamera();
        // Taps a point of the front view; the camera later shows this spot as Chest.
        BodyMapTest.tap(map, BodyMapTest.screen(BodyMapTest.front(true), 0.08f, 1.30f, 0.088f));
        shadowOf(map).clickMenuItem(R.id.action_next);
        assertTrue(AppRunner.settle(map::isFinishing));
        // The new spot is read from the local database by its selected uuid before its result goes
        // back.
        Wound spot = WoundDatabaseHandler.getInstance(map).getMole(map.getString(R.string.uuid), map.getSelected().getUuid());
        CameraTest.back(map, list, add, shadowOf(map).getResultIntent());
        // the spot goes back with the photo's vector, without a row or image order
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(spot.getUuid(), result.getStringExtra(list.getString(R.string.mole_uuid)));
        assertEquals(512, result.getFloatArrayExtra(SmartSnapMoleListActivity.IMAGE_VECTOR_DATA_EXTRA).length);
        // A new spot has no row in the ranking, so no row order is sent.
        assertFalse(result.hasExtra(SmartSnapMoleListActivity.EXTRA_LIST_ITEM_ORDER));
        CameraTest.back(list, camera, request, result);

        // the photo goes to a checkup of the new spot on the server, after the spot, with its server id
        BodyMapTest.sync(() -> images(patient.ssid).size() == 1);
        // The spot must reach the server before the image does, so that the checkup points at the
        // spot's server ssid.
        JSONObject checkup = RecordsApi.get(RecordsApi.CHECKUP, images(patient.ssid).get(0).getInt("checkup_id"));
        assertEquals(RecordsApi.list(RecordsApi.MOLE, patient.ssid).get(0).getString("uuid"), spot.getUuid());
        assertEquals(RecordsApi.list(RecordsApi.MOLE, patient.ssid).get(0).getInt("ssid"), checkup.getInt("mole_id"));
        assertEquals("Chest", ((TextView) camera.findViewById(R.id.smart_snap_spot)).getText().toString());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /**
     * Controller of the quick snap screen, kept so that snap and the profile step can pause, stop
     * and restart it as the system would.
     */
    private org.robolectric.android.controller.ActivityController<QuickSnapActivity> quickSnap;

    /** Quick snap from the side menu. */
    QuickSnapActivity quickSnap(Activity withMenu) {
        // Finds the menu entry by its label, then climbs to the nearest parent that has a click
        // listener.
        View entry = CameraTest.find(withMenu.findViewById(R.id.menuLayout), withMenu.getString(R.string.menu_quick_snap));
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        entry.performClick();
        Intent intent = next(withMenu);
        // The controller is kept in the quickSnap field for snap and choose.
        quickSnap = Robolectric.buildActivity(QuickSnapActivity.class, intent).setup();
        return quickSnap.get();
    }

    /** Takes an overview photo of the picture with quick snap's add action; back in the list once it is stored. */
    void snap(Bitmap picture) {
        QuickSnapActivity snaps = quickSnap.get();
        // The local unassigned count before the capture, used to tell when the new photo has been
        // stored.
        int before = GalleryDatabaseHandler.getInstance(snaps).getImageList(false, -1).size();
        shadowOf(snaps).clickMenuItem(R.id.image_type_overview);
        Intent intent = next(snaps);
        // Pausing and stopping quick snap mirrors the camera coming up over it.
        quickSnap.pause().stop();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The scene is set after the camera screen starts and before the capture.
        SensorCamera.setScene(picture);
        camera.findViewById(R.id.button_capture).performClick();
        View confirm = camera.findViewById(R.id.button_confirm);
        // A confirm step may or may not appear, so the test waits for either it or the camera
        // finishing, and presses confirm only if it shows.
        AppRunner.settle(() -> confirm.isShown() || camera.isFinishing());
        if (confirm.isShown()) confirm.performClick();
        assertTrue(AppRunner.settle(() -> camera.isFinishing()
                && GalleryDatabaseHandler.getInstance(snaps).getImageList(false, -1).size() == before + 1));
        // Brings quick snap back to the front, as after the camera closes.
        quickSnap.restart().start().resume();
    }

    /** The patient's images on the server. */
    static List<JSONObject> images(int patient) {
        try {
            // The checked JSONException is rethrown as an AssertionError, so that lambdas passed
            // to settle can call this.
            return RecordsApi.list(RecordsApi.IMAGE, patient);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The spot names of the list's rows, top down. */
    static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            names.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.list_name)).getText().toString());
        return names;
    }

    /* ---------------------------------- helpers ---------------------------------- */

    /** Taps the tile in select mode, then the action of the selection's menu. */
    void choose(GridView grid, int tile, int action) throws Exception {
        assertTrue(AppRunner.settle(() -> grid.getChildCount() > tile));
        // In select mode a tap selects the tile.
        grid.performItemClick(grid.getChildAt(tile), tile, 0);
        // The selection's ActionMode is read from QuickSnapActivity's private selectMenu field by
        // reflection, and its menu action is run directly.
        java.lang.reflect.Field field = QuickSnapActivity.class.getDeclaredField("selectMenu");
        field.setAccessible(true);
        androidx.appcompat.view.ActionMode mode = (androidx.appcompat.view.ActionMode) field.get(quickSnap.get());
        android.view.Menu menu = mode.getMenu();
        assertTrue(((androidx.appcompat.view.menu.MenuBuilder) menu).performItemAction(menu.findItem(action), 0));
    }

    /** Takes an overview photo of the picture with smart snap. @return the ranking screen it starts */
    static ShadowActivity.IntentForResult overview(CameraActivity camera, Bitmap picture) {
        SensorCamera.setScene(picture);
        // Switches to overview before the capture, so that the capture starts the ranking screen.
        camera.findViewById(R.id.button_type_overview).performClick();
        camera.findViewById(R.id.button_capture).performClick();
        return started(camera, SmartSnapMoleListActivity.class);
    }

    /** Waits for the screen to start an activity of the class for a result. */
    static ShadowActivity.IntentForResult started(Activity activity, Class<? extends Activity> type) {
        // The one-element array lets the lambda keep the match.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        assertTrue(AppRunner.settle(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // Other activities started meanwhile are taken off the queue and passed over.
            if (next != null && type.getName().equals(next.intent.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        }));
        return found[0];
    }

    /** A spot of the patient's on the server with a checkup whose overview photo is the picture. @return its ssid */
    int spot(String uuid, String tag, Bitmap photo) throws Exception {
        // The spot, its checkup and its image all share this one timestamp.
        String day = "2024-03-05T10:00:00Z";
        // The spot, checkup and image are added in that order, each referring to the id the
        // previous add returned.
        int mole = RecordsApi.add(RecordsApi.MOLE, patient.ssid, new JSONObject().put("uuid", uuid).put("tag", tag)
                .put("body_site", "Back").put("body_site_main", "Back").put("x", 420).put("y", 300).put("facing", 0)
                .put("mole_type", Mole.TYPE_MOLE).put("creation_date", day).put("last_modified", day));
        int checkup = RecordsApi.add(RecordsApi.CHECKUP, patient.ssid, new JSONObject().put("uuid", "c-" + uuid)
                .put("mole_id", mole).put("date", day).put("last_modified", day));
        RecordsApi.add(RecordsApi.IMAGE, patient.ssid, new JSONObject().put("uuid", "i-" + uuid).put("checkup_id", checkup)
                .put("image_type", GalleryImage.Type.CLINICAL.ordinal()).put("date", day)
                .put("image", Store.saveFile(uuid + ".jpg", "image/jpeg", CameraTest.jpeg(photo))));
        return mole;
    }

    /** Skin of the colour with a dark round mole in the middle. */
    static Bitmap disc(int skin, int mole) {
        // A 960 by 960 picture with a disc of radius 150 at its centre.
        Bitmap picture = Bitmap.createBitmap(960, 960, Bitmap.Config.ARGB_8888);
        picture.eraseColor(skin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mole);
        new Canvas(picture).drawCircle(480, 480, 150, paint);
        return picture;
    }

    /** Red and pale stripes, as of a rash. */
    static Bitmap stripes() {
        Bitmap picture = Bitmap.createBitmap(960, 960, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(240, 210, 200));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(190, 40, 50));
        // Draws eight red stripes, 60 wide, at x = 0, 120, and so on up to 840; each new Canvas
        // draws on the same bitmap.
        for (int x = 0; x < 960; x += 120) new Canvas(picture).drawRect(x, 0, x + 60, 960, paint);
        return picture;
    }

    /** Signs in through the login form to the patient list, then opens the patient's spots. */
    WoundListActivity signIn() {
        LoginActivity login = AppRunner.startLogin();
        // Camera and storage permissions are granted up front, so the camera screens do not stop
        // for a request.
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // startServer does not set the base URL here, so it is set once the login screen exists.
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((android.widget.EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        // next takes the intent that login started, and start builds the patient list from it.
        PatientListActivity list = start(next(login));
        assertTrue(AppRunner.settle(() -> CameraTest.find(list.findViewById(R.id.listView), "Ann Lee") != null));
        DoctorCameraTest.clickRow(CameraTest.find(list.findViewById(R.id.listView), "Ann Lee"));
        // Clicking the patient's row starts the list of the patient's spots.
        return start(next(list));
    }
}
