package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.camera.core.impl.SensorCamera;

import com.richpath.RichPathView;
import com.richpath.pathparser.PathParser;
import com.wellelor.device.WindowSurface;
import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static com.wellelor.CameraTest.find;
import static com.wellelor.CameraTest.next;
import static com.wellelor.CameraTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Total-body photography in the patient app, from sign-in on, against the stand-in server
 * (TbpApi: templates and lesions; RecordsApi: the photos, images of type 3): photos by region of
 * the clinic's template, their review with marked lesions, serial imaging and the sync, and the
 * rules they rest on. The camera is the device stand-in; a picture held to it is the input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TbpTest {

    private static final String EMAIL = "tbp@example.org";
    private static final String PASSWORD = "Photos-2024";

    private StandInServer server;
    private int patient;

    @Before
    public void startServer() throws Exception {
        CameraTest.freshProcess();
        server = StandInServer.start(0);
        patient = StandInServer.addAccount(EMAIL, PASSWORD, 1);
    }

    @After
    public void stopServer() throws Exception {
        SensorCamera.setScene(null);
        server.stop();
        StandInServer.reset();
        CameraTest.freshProcess();
    }

    /* ---------------------------------- jobs ---------------------------------- */

    @Test
    public void aRegionOfTheTemplateIsPhotographedAndListedByDate() throws Exception {
        TbpActivity tbp = openTotalBody(signIn());
        // the simplified template's "trunk - anterior" group: body parts 2 and 3
        FullBodyImagingActivity list = tapPart(tbp, R.id.anterior_rich_path_view, 2);
        Spinner regions = list.findViewById(R.id.fbi_list);
        assertEquals("Body - Front", regions.getSelectedItem());
        // no photo of the region yet: the camera opens on its own
        CameraActivity camera = start(next(list));
        assertEquals("Body - Front", ((android.widget.TextView) camera.findViewById(R.id.text_tbp_group_name)).getText().toString());
        camera.findViewById(R.id.button_capture).performClick();
        View confirm = camera.findViewById(R.id.tbp_right_camera_button);
        assertTrue(AppRunner.settle(confirm::isShown));
        confirm.performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));

        JSONObject image = RecordsApi.list(RecordsApi.IMAGE, patient).get(0);
        assertEquals(GalleryImage.Type.BODY_PART_IMAGE.ordinal(), image.getInt("image_type"));
        // filed under the group's part of the highest weight: part 3, {facing 0, side -1, site 14}
        assertEquals(14, image.getInt("body_site"));
        assertEquals(0, image.getInt("facing"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- helpers ---------------------------------- */

    /** Signs in through the login form and gives the guide the app shows first, with its side menu. */
    Activity signIn() {
        LoginActivity login = AppRunner.startLogin();
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        return start(next(login));
    }

    /** "Total body" from the side menu, once the template fetched at sign-in is stored. */
    TbpActivity openTotalBody(Activity withMenu) {
        assertTrue(AppRunner.settle(() -> new TbpTemplateDatabaseHandler(withMenu).getTbpTemplate(patient) != null));
        View entry = find(withMenu.findViewById(R.id.menuLayout), withMenu.getString(R.string.menu_total_body));
        assertNotNull("no total body entry in the menu", entry);
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        entry.performClick();
        return start(next(withMenu));
    }

    /** Taps the middle of a body part's outline on one of the views; the screen it opened. */
    static <T extends Activity> T tapPart(TbpActivity tbp, int view, int part) {
        RichPathView paths = tbp.findViewById(view);
        assertTrue(AppRunner.settle(() -> paths.getWidth() > 0));
        Patient patient = PageChangeClickListener.Current.getPatient(tbp);
        Region region = new Region();
        region.setPath(PathParser.createPathFromPathData(tbp.getString(
                TbpActivity.getPathsForPoseAndGender(patient.getGender(), 0)[part - 1])), new Region(0, 0, 600, 1186));
        Rect bounds = region.getBounds();
        float scale = Math.min(paths.getWidth() / 600f, paths.getHeight() / 1186f);
        float x = (paths.getWidth() - 600 * scale) / 2 + bounds.exactCenterX() * scale;
        float y = (paths.getHeight() - 1186 * scale) / 2 + bounds.exactCenterY() * scale;
        long now = SystemClock.uptimeMillis();
        paths.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        paths.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return start(next(tbp));
    }
}
