package com.wellelor;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;
import com.wellelor.server.TbpApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Serial imaging of the lesions marked on a total-body photo, in the patient app, from sign-in on,
 * against the stand-in server (TbpApi keeps the lesions): a lesion not on the body map yet is
 * placed there first. Apart from TbpTest because the body map's GL view needs Robolectric's own
 * SurfaceView shadow (no camera preview is used here).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TbpLesionSeriesTest {

    private StandInServer server;
    private int patient;

    @Before
    public void startServer() throws Exception {
        TbpTest.reset();
        server = StandInServer.start(0);
        patient = StandInServer.addAccount(TbpTest.EMAIL, TbpTest.PASSWORD, 1);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        StandInServer.reset();
        TbpTest.reset();
        BodyMapTest.freshProcess();
    }

    @Test
    public void aLesionMarkedOnAPhotoIsPlacedOnTheBodyMapAndLinkedToTheNewSpot() throws Exception {
        Store.accounts.get(patient).profile.put("gender", 1);
        int photo = TbpTest.photo(patient, 12, 0, -1, "2024-03-05T10:00:00Z");
        FullBodyImagingViewActivity view = TbpTest.openPhoto(TbpTest.openTotalBody(TbpTest.signIn(server), patient));
        shadowOf(view).clickMenuItem(R.id.action_map);
        // the tip shows the first time
        view.findViewById(R.id.tbp_mapping_tip_got_it).performClick();
        View annotation = ((RelativeLayout) view.findViewById(R.id.imageView)).getChildAt(0);
        CameraTest.tap(view, annotation.getWidth() / 2f, annotation.getHeight() / 2f + TbpTest.annotationTop(annotation));
        View marked = view.getWindow().getDecorView().findViewById(R.id.action_next);
        assertTrue(AppRunner.settle(() -> marked != null && marked.isShown()));

        // leaving the app ends the mapping: back in it, nothing is marked until the lesion is tapped again
        TbpTest.leaveAndReturn();
        shadowOf(view).clickMenuItem(R.id.action_map);
        AppRunner.settle(() -> view.getWindow().getDecorView().findViewById(R.id.action_mapping_tip) != null);
        View unmarked = view.getWindow().getDecorView().findViewById(R.id.action_next);
        assertFalse(unmarked != null && unmarked.isShown());
        View again = ((RelativeLayout) view.findViewById(R.id.imageView)).getChildAt(0);
        CameraTest.tap(view, again.getWidth() / 2f, again.getHeight() / 2f + TbpTest.annotationTop(again));
        View next = view.getWindow().getDecorView().findViewById(R.id.action_next);
        assertTrue(AppRunner.settle(() -> next != null && next.isShown()));
        next.performClick();

        // the marked lesion is the series: it is placed on the body map first
        CameraActivity camera = TbpTest.start(TbpTest.next(view));
        assertEquals("1 / 1", ((TextView) camera.findViewById(R.id.serial_imaging_progress)).getText().toString());
        camera.findViewById(R.id.serial_imaging_map_spot).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        BodyMapActivity map = BodyMapTest.open(request.intent);
        BodyMapTest.place(map, BodyMapTest.screen(BodyMapTest.front(true), 0.08f, 1.30f, 0.1f));
        assertTrue(AppRunner.settle(map::isFinishing));
        Wound spot = map.getSelected();
        shadowOf(camera).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        // the photos that follow go to the new spot, and the server links the lesion to it once the spot is sent
        assertEquals(spot.getUuid(), PageChangeClickListener.Current.getWound(camera).getUuid());
        assertTrue(AppRunner.settle(() -> TbpApi.lesions(photo).size() == 1));
        BodyMapTest.sync();
        int onServer = RecordsApi.list(RecordsApi.MOLE, patient).get(0).getInt("ssid");
        assertTrue(AppRunner.settle(() -> TbpApi.lesions(photo).size() == 1 && TbpApi.lesions(photo).get(0).optInt("mole_id") == onServer));
        assertEquals(0.5, TbpApi.lesions(photo).get(0).getDouble("x"), 0.01);
        assertTrue(AppRunner.crashes.isEmpty());
    }

}
