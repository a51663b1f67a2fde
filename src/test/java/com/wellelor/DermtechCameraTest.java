package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.impl.SensorCamera;

import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static com.wellelor.CameraTest.file;
import static com.wellelor.CameraTest.next;
import static com.wellelor.CameraTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Taking a spot's photos in the DermTech submission app (dermtech variant) with CameraXActivity:
 * a zoomed and a normal photo, confirmed with the lesion circled, stored and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DermtechCameraTest {

    private static final String EMAIL = "pat@example.org";
    private static final String PASSWORD = "Submit-2024";

    private StandInServer server;
    private int patient;

    @Before
    public void startServer() throws Exception {
        assumeTrue("dermtech".equals(AppRunner.variant()));
        CameraTest.freshProcess();
        server = StandInServer.start(0);
        patient = StandInServer.addAccount(EMAIL, PASSWORD, 1);
        Store.find(EMAIL).profile.put("first_name", "Ann").put("last_name", "Lee");
        DoctorSignInTest.ranBefore();
    }

    @After
    public void stopServer() throws Exception {
        if (server == null) return;
        SensorCamera.setScene(null);
        server.stop();
        StandInServer.reset();
        CameraTest.freshProcess();
    }

    @Test
    public void aSpotsTwoPhotosAreConfirmedWithTheLesionCircledThenStoredAndUploaded() throws Exception {
        CameraXActivity camera = openCamera(signIn());
        Intent submission = photograph(camera);
        assertEquals(DermTechSubmissionActivity.class.getName(), submission.getComponent().getClassName());
        // the photos of the new spot go to the server after the spot, with its server id
        BodyMapTest.sync(() -> DoctorSnapTest.images(patient).size() == 2
                && DoctorSnapTest.images(patient).stream().anyMatch(image -> image.has("annotation_image")));
        List<JSONObject> images = RecordsApi.list(RecordsApi.IMAGE, patient);
        List<JSONObject> checkups = RecordsApi.list(RecordsApi.CHECKUP, patient);
        assertEquals(1, checkups.size());
        assertEquals(RecordsApi.list(RecordsApi.MOLE, patient).get(0).getInt("ssid"), checkups.get(0).getInt("mole_id"));
        for (JSONObject image : images) {
            assertEquals(GalleryImage.Type.CLINICAL.ordinal(), image.getInt("image_type"));
            assertEquals(checkups.get(0).getInt("ssid"), image.getInt("checkup_id"));
            Bitmap photo = file(image.getString("image"));
            assertEquals(photo.getWidth(), photo.getHeight());
        }
        // the zoomed photo carries the circled lesion (the two are sent at once, in either order)
        JSONObject circled = images.stream().filter(image -> image.has("annotation_image")).findFirst().get();
        assertEquals(2.0, new JSONObject(circled.getString("specs")).getDouble(camera.getString(R.string.zoom)), 0);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- helpers ---------------------------------- */

    /**
     * DermTech's two photos, taken while the message is held down and confirmed with the lesion
     * circled: the intent of the submission screen that follows.
     */
    static Intent photograph(CameraXActivity camera) {
        camera.findViewById(R.id.got_it_imaging_tips).performClick();

        // DermTech takes its two photos while the message is held down
        camera.findViewById(R.id.message_capture).performLongClick();
        return confirm(camera);
    }

    /** The photo confirmed sharp, with the lesion tapped on the top one: the intent of the submission screen that follows. */
    static Intent confirm(CameraXActivity camera) {
        assertTrue(AppRunner.settle(() -> camera.findViewById(R.id.button_image_not_blur) != null));
        camera.findViewById(R.id.button_image_not_blur).performClick();
        View top = ((ViewGroup) camera.findViewById(R.id.top_image_container)).getChildAt(0);
        assertTrue(AppRunner.settle(() -> top.getHeight() > 0));
        long now = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, top.getWidth() / 2f, top.getHeight() / 2f, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, top.getWidth() / 2f, top.getHeight() / 2f, 0));
        assertTrue(camera.findViewById(R.id.button_next).isEnabled());
        camera.findViewById(R.id.button_next).performClick();
        return next(camera);
    }

    /** Signs in through the login form to the dashboard. */
    PatientDashboardActivity signIn() {
        LoginActivity login = AppRunner.startLogin();
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((android.widget.EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        return start(next(login));
    }

    /** A new consultation from the home tab: a spot placed on the body map, then its camera. */
    static CameraXActivity openCamera(PatientDashboardActivity dashboard) {
        assertTrue(AppRunner.settle(() -> dashboard.findViewById(R.id.start_consultation) != null));
        dashboard.findViewById(R.id.start_consultation).performClick();
        BodyMapActivity map = start(next(dashboard));
        BodyMapTest.closeHelp();
        BodyMapTest.tap(map, BodyMapTest.screen(BodyMapTest.front(false), 0.08f, 1.21f, 0.08f));
        map.findViewById(R.id.button_next).performClick();
        return start(next(map));
    }
}
