/*
 * Drives the DermTech photo confirmation under Robolectric, and only in the dermtech build
 * variant. SubmissionSteps supplies the server, the patient account and the sign-in, and
 * DermtechCameraTest.openCamera places a spot and opens its camera. The test then walks through
 * retake, the sharpness confirmation, the lesion tap and the submission grid. At each stage the
 * server's image records, read through RecordsApi, are checked against the screens, so start()
 * must have run steps.start() before any step reads steps.patient.
 */
package com.wellelor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.wellelor.server.RecordsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.wellelor.CameraTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Confirming a spot's captured photos in the DermTech app (DermTechConfirmationFragment), then the
 * photos gathered for its submission (DermTechSubmissionActivity, DermtechSubmissionList).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DermtechConfirmationTest {

    /**
     * One SubmissionSteps per test instance; its server and patient fields are only meaningful
     * after start() has called steps.start().
     */
    private final SubmissionSteps steps = new SubmissionSteps();

    @Before
    public void start() throws Exception {
        // In any other variant the assumption aborts before steps.start(), and stop() uses the
        // null steps.server to tell that case apart and return early.
        assumeTrue("dermtech".equals(AppRunner.variant()));
        steps.start();
    }

    @After
    public void stop() throws Exception {
        if (steps.server == null) return;
        steps.stop();
        // The process reset runs only after the server has stopped, the same order
        // DermtechCameraTest keeps in its teardown.
        CameraTest.freshProcess();
    }

    /** Holds the capture message: DermTech takes its two photos, then asks to confirm them. */
    private static void capture(CameraXActivity camera) {
        camera.findViewById(R.id.message_capture).performLongClick();
        // The retake button is only present once both photos have been taken and the confirmation
        // is up, so settle polls for it rather than checking once.
        assertTrue(AppRunner.settle(() -> camera.findViewById(R.id.button_retake) != null && camera.findViewById(R.id.button_retake).isShown()));
    }

    /** The spot's photos the server has flagged deleted. */
    private int deletedImages() {
        int deleted = 0;
        try {
            // Every image record of the patient is scanned; optBoolean yields false when
            // is_deleted is absent, so a record without the flag counts as kept.
            for (org.json.JSONObject image : RecordsApi.list(RecordsApi.IMAGE, steps.patient)) if (image.optBoolean("is_deleted")) deleted++;
        } catch (org.json.JSONException e) {
            // The checked JSONException becomes an AssertionError so the method can be called
            // inside the settle condition below without a throws clause.
            throw new AssertionError(e);
        }
        return deleted;
    }

    @Test
    public void photosAreRetakenThenConfirmedWithTheLesionAndOneIsRemovedBeforeGoingOnToTheSubmission() throws Exception {
        PatientDashboardActivity dashboard = steps.signIn();
        shadowOf(dashboard.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        CameraXActivity camera = DermtechCameraTest.openCamera(dashboard);
        camera.findViewById(R.id.got_it_imaging_tips).performClick();
        capture(camera);

        // retake: back to the camera, nothing kept
        camera.findViewById(R.id.button_retake).performClick();
        // Retake discards the pair: the confirmation views leave the hierarchy and the capture
        // message is back for a second attempt.
        assertTrue(AppRunner.settle(() -> camera.findViewById(R.id.button_retake) == null));
        assertNotNull(camera.findViewById(R.id.message_capture));
        capture(camera);

        // sharp: Next waits for the lesion to be tapped on the top photo
        camera.findViewById(R.id.button_image_not_blur).performClick();
        View nextButton = camera.findViewById(R.id.button_next);
        // Marking the photo sharp is not enough; Next stays disabled until a lesion has been
        // tapped.
        assertFalse(nextButton.isEnabled());
        View top = ((ViewGroup) camera.findViewById(R.id.top_image_container)).getChildAt(0);
        // The tap is aimed at half the view's width and height, so the view must be laid out
        // first; at height zero it would land on the corner.
        assertTrue(AppRunner.settle(() -> top.getHeight() > 0));
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point are read as one tap on the centre of the
        // top photo.
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, top.getWidth() / 2f, top.getHeight() / 2f, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, top.getWidth() / 2f, top.getHeight() / 2f, 0));
        assertTrue(nextButton.isEnabled());
        nextButton.performClick();

        // the submission's photos: both, one removed here and on the server
        DermTechSubmissionActivity photos = CameraTest.start(next(camera));
        GridView grid = photos.findViewById(R.id.images_grid);
        assertTrue(AppRunner.settle(() -> grid.getChildCount() == 2));
        assertEquals(2, RecordsApi.list(RecordsApi.IMAGE, steps.patient).size());
        // Removing the second tile leaves the record on the server flagged is_deleted, which is
        // why deletedImages() counts one while the list still holds both.
        grid.getChildAt(1).findViewById(R.id.close_button).performClick();
        assertTrue(AppRunner.settle(() -> grid.getChildCount() == 1 && deletedImages() == 1));
        // Removing a photo must not start another screen.
        assertNull(shadowOf(photos).peekNextStartedActivity());

        photos.findViewById(R.id.continue_with_submission).performClick();
        assertEquals(SubmissionActivity.class.getName(), next(photos).getComponent().getClassName());
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
