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
    private static final boolean DEV = true;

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
    public void stopServer() {
        if (server == null) return;
        SensorCamera.setScene(null);
        server.stop();
        StandInServer.reset();
    }

    @Test
    public void aSpotsTwoPhotosAreConfirmedWithTheLesionCircledThenStoredAndUploaded() throws Exception {
        int spot = RecordsApi.add(RecordsApi.MOLE, patient, new JSONObject().put("uuid", "m-1").put("mole_type", Mole.TYPE_MOLE)
                .put("body_site", "Arm").put("body_site_main", "Arm").put("x", 420).put("y", 300).put("facing", 0));
        CameraXActivity camera = openCamera(signIn(), spot);
        camera.findViewById(R.id.got_it_imaging_tips).performClick();

        // DermTech takes its two photos while the message is held down
        camera.findViewById(R.id.message_capture).performLongClick();
        assertTrue(AppRunner.settle(() -> camera.findViewById(R.id.button_image_not_blur) != null));
        camera.findViewById(R.id.button_image_not_blur).performClick();
        View top = ((ViewGroup) camera.findViewById(R.id.top_image_container)).getChildAt(0);
        assertTrue(AppRunner.settle(() -> top.getHeight() > 0));
        long now = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, top.getWidth() / 2f, top.getHeight() / 2f, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, top.getWidth() / 2f, top.getHeight() / 2f, 0));
        assertTrue(camera.findViewById(R.id.button_next).isEnabled());
        camera.findViewById(R.id.button_next).performClick();

        Intent submission = next(camera);
        assertEquals(DermTechSubmissionActivity.class.getName(), submission.getComponent().getClassName());
        List<JSONObject> images = RecordsApi.list(RecordsApi.IMAGE, patient);
        assertEquals(2, images.size());
        List<JSONObject> checkups = RecordsApi.list(RecordsApi.CHECKUP, patient);
        assertEquals(1, checkups.size());
        for (JSONObject image : images) {
            assertEquals(GalleryImage.Type.CLINICAL.ordinal(), image.getInt("image_type"));
            assertEquals(checkups.get(0).getInt("ssid"), image.getInt("checkup_id"));
            Bitmap photo = file(image.getString("image"));
            assertEquals(photo.getWidth(), photo.getHeight());
        }
        // the zoomed photo, sent first, carries the circled lesion
        assertTrue(images.get(0).has("annotation_image"));
        assertEquals(2.0, new JSONObject(images.get(0).getString("specs")).getDouble(camera.getString(R.string.zoom)), 0);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- helpers ---------------------------------- */

    Activity signIn() {
        LoginActivity login = AppRunner.startLogin();
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((android.widget.EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent dashboard = next(login);
        assertEquals(PatientDashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        if (DEV) return login; // DEV-SHIM until the dashboard (issue 12) lands
        return start(dashboard);
    }

    /** A new submission for the spot: its camera. */
    CameraXActivity openCamera(Activity dashboard, int spot) throws Exception {
        // DEV-SHIM until the submission flow (issue 12) lands: the spot as the sync stores it, the
        // camera as BodyMapActivity.continueSubmission opens it
        Wound wound = new Wound();
        wound.setSsid(spot);
        wound.setUuid("m-1");
        wound.setPatient_id(patient);
        wound.setType(Mole.TYPE_MOLE);
        wound.setBody_site("Arm");
        wound.setBody_site_main("Arm");
        WoundDatabaseHandler.getInstance(dashboard).addMole(wound);
        Intent intent = new Intent(dashboard, CameraXActivity.class);
        intent.putExtra(dashboard.getString(R.string.mole_id), spot);
        intent.putExtra(dashboard.getString(R.string.mole_uuid), "m-1");
        intent.putExtra(dashboard.getString(R.string.wellelor_submission_image), false);
        intent.putExtra(dashboard.getString(R.string.intent_spot_type), Mole.TYPE_MOLE);
        intent.putExtra(dashboard.getString(R.string.show_instructions), true);
        return start(intent);
    }
}
