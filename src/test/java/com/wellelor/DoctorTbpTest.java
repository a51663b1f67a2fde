/*
 * Drives the doctor app under Robolectric, from sign-in, against a local test server, and checks
 * two flows. In the first, a tap on the full-body map picks a region, and the photo taken there is
 * saved with its body-site fields. In the second, the spot list's colour legend names the colours
 * of the patient's spots. start seeds one doctor with one patient before each test, and stop
 * resets the camera scene, the session and the process-wide state afterwards. openPatient, region
 * and menu are the navigation steps the tests chain: sign in, open the patient's spots, reach
 * full-body imaging from the side menu, then tap the map.
 */
package com.wellelor;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.camera.core.impl.SensorCamera;

import com.wellelor.device.WindowSurface;
import com.wellelor.server.RecordsApi;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Total-body photography in the doctor app, from sign-in on, against the stand-in server: a doctor
 * whose account has the legacy body sites (not TBP templates) photographs a region chosen on the
 * full-body map; the spot list's colour legend. The camera is the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctorTbpTest {

    /**
     * Stays null when assumeTrue skips the class, because start returns before creating it; stop
     * relies on that null.
     */
    private DoctorSession session;
    /**
     * Account id returned by addDoctor. The patient is added under it, and the first test looks
     * its account up in Store.accounts by it.
     */
    private int house;
    private Store.Account ada;

    @Before
    public void start() throws Exception {
        // Skips every test in any other app variant before anything is seeded or started.
        assumeTrue("doctor".equals(AppRunner.variant()));
        session = new DoctorSession();
        house = DoctorSession.addDoctor("house@example.com", "Gregory", "House");
        ada = DoctorSession.addPatient(house, "Ada", "Lovelace", "HN-1");
    }

    @After
    public void stop() throws Exception {
        // Nothing was started when start was skipped, so there is nothing to stop.
        if (session == null) return;
        // Order matters: the scene is reset, then the session is stopped, then the process state,
        // so the next test begins from a new app state.
        SensorCamera.setScene(null);
        session.stop();
        CameraTest.freshProcess();
    }

    @Test
    public void aRegionChosenOnTheFullBodyMapIsPhotographed() throws Exception {
        // The account flag is cleared on the server before sign-in, so the app receives the
        // account with it already off.
        Store.accounts.get(house).totalBody2 = false;
        // the front figure's torso, in the picture's pixels
        FullBodyImagingActivity torso = region(openPatient(), 160, 260);
        // The tap on the map is expected to have selected the matching entry in the region
        // spinner.
        assertEquals("Torso - Front", ((Spinner) torso.findViewById(R.id.fbi_list)).getSelectedItem());
        // Choosing the region leads on to the camera screen, which is the next started activity.
        CameraActivity camera = DoctorSession.next(CameraActivity.class);
        camera.findViewById(R.id.button_capture).performClick();
        Button done = camera.findViewById(R.id.tbp_right_camera_button);
        // The confirm button shows up only after the capture, so the click waits until it is shown
        // rather than landing on a hidden view.
        assertTrue(DoctorSession.await(done::isShown));
        done.performClick();
        assertTrue(DoctorSession.await(camera::isFinishing));

        // The first image record the server holds for the patient. The numeric fields below are
        // compared exactly as stored, not interpreted.
        JSONObject image = RecordsApi.list(RecordsApi.IMAGE, ada.ssid).get(0);
        assertEquals(GalleryImage.Type.BODY_PART_IMAGE.ordinal(), image.getInt("image_type"));
        assertEquals(12, image.getInt("body_site"));
        assertEquals(0, image.getInt("facing"));
        assertEquals(-1, image.getInt("body_side"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theColourLegendNamesEachColourOfThePatientsSpots() throws Exception {
        // Three spots in two colours, with red used twice, so the legend must list each label
        // once. "Normal" is still expected in the legend even though no spot carries it.
        for (String[] spot : new String[][]{{"m-1", "#E53935", "Watch"}, {"m-2", "#E53935", "Watch"}, {"m-3", "#1E88E5", "Biopsy"}}) {
            RecordsApi.add(RecordsApi.MOLE, ada.ssid, new JSONObject().put("uuid", spot[0]).put("tag", "Mole").put("body_site", "Arm")
                    .put("x", 300).put("y", 400).put("facing", 0).put("mole_type", Mole.TYPE_MOLE).put("color", spot[1])
                    .put("color_label", spot[2]));
        }
        WoundListActivity spots = openPatient();
        // Waits until all three spots are in the phone's database, so the legend is built from the
        // full synced list.
        assertTrue(DoctorSession.await(() -> WoundDatabaseHandler.getInstance(spots).getMoleList(
                PageChangeClickListener.Current.getPatient(spots)).size() == 3));
        spots.findViewById(R.id.colorLegendButton).performClick();
        // The condition holds at once, so this only lets queued work run before the dialog's texts
        // are read.
        AppRunner.settle(() -> true);
        assertEquals(List.of("Spot colours", "Normal", "Watch", "Biopsy", "OK"),
                AppRunner.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /** Signs in, with the camera allowed, and opens the patient's spots from the patient list. */
    WoundListActivity openPatient() {
        // Camera and storage access are granted up front, so the flow later reaches the camera
        // screen without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        PatientListActivity patients = session.signIn("house@example.com", DoctorSession.PASSWORD, PatientListActivity.class);
        // The patient row appears only once the list has loaded from the server; clicking earlier
        // would find no row.
        DoctorSession.await(() -> DoctorSession.find(patients.getWindow().getDecorView(), "Ada Lovelace") != null);
        DoctorSession.clickRow(patients, "Ada Lovelace");
        return DoctorSession.next(WoundListActivity.class);
    }

    /**
     * Full-body imaging from the side menu: adding a photo to "All patients" opens the map, asking
     * for a region, where the point (in the picture's pixels) is tapped. @return the region's photos
     */
    static FullBodyImagingActivity region(WoundListActivity spots, float x, float y) {
        menu(spots, spots.getString(R.string.menu_total_body));
        FullBodyImagingActivity all = DoctorSession.next(FullBodyImagingActivity.class);
        shadowOf(all).clickMenuItem(R.id.action_add);
        FullBodyImagingMapActivity map = DoctorSession.next(FullBodyImagingMapActivity.class);
        // On arrival the map shows a dialog asking for a body part. It is checked and dismissed
        // before the tap.
        assertEquals(List.of(map.getString(R.string.error_select_bodypart), "OK"),
                AppRunner.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ShadowDialog.getLatestDialog().dismiss();
        ImageView body = map.findViewById(R.id.imageView);
        // The width stays zero until layout has run, and a zero width would make the scaling ratio
        // below zero.
        assertTrue(DoctorSession.await(() -> body.getWidth() > 0));
        // Picture coordinates are scaled to the view's size. For example, a 1282-pixel-wide view
        // gives a ratio of 2, so the point (160, 260) is tapped at (320, 520).
        float ratio = body.getWidth() / 641f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap.
        body.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * ratio, y * ratio, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x * ratio, y * ratio, 0));
        // Picking a region returns to full-body imaging, now as a new screen for that region.
        return DoctorSession.next(FullBodyImagingActivity.class);
    }

    /** Clicks an entry of the side menu. */
    static void menu(Activity activity, String label) {
        // The match is the label's text view, which can sit inside the clickable row. The loop
        // walks up the parents to the first view that has a click listener and clicks that view.
        View entry = CameraTest.find(activity.findViewById(R.id.menuLayout), label);
        assertNotNull("no " + label + " in the menu", entry);
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        entry.performClick();
    }
}
