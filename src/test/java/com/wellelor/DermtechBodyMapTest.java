package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The body map in the submission apps; runs in the dermtech variant, and as
 * SkinBodyMapTest in the skin variant.
 */
@RunWith(RobolectricTestRunner.class)
public class DermtechBodyMapTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // If this assumption fails, the method ends before server is assigned, yet JUnit still
        // runs the @After method, which is why stopServer checks for null.
        assumeTrue(WelleLorApplication.isSubmissionApp());
        BodyMapTest.freshProcess();
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
            StandInServer.reset();
            BodyMapTest.freshProcess();
        }
    }

    @Test
    public void aSubmissionStartedOnTheDashboardPlacesItsSpotAndGoesOnToThePhotosWithIt() throws Exception {
        // Only the dermtech variant runs this test; in other submission builds it is reported as
        // skipped.
        assumeTrue(WelleLorApplication.isDermTech());
        int patient = BodyMapTest.account("gus@example.com", 0);
        Intent next = SignInTest.signIn(AppRunner.startLogin(), "gus@example.com", "Secret123");
        PatientDashboardActivity dashboard = Robolectric.buildActivity(PatientDashboardActivity.class, next).setup().get();
        // The dashboard fills in after the sign-in calls settle, so the start button may not exist
        // at first.
        AppRunner.settle(() -> dashboard.findViewById(R.id.start_consultation) != null);
        dashboard.findViewById(R.id.start_consultation).performClick();
        BodyMapActivity map = BodyMapTest.open(shadowOf(dashboard).getNextStartedActivity());

        // The tap target is computed from the front body outline; the assertion below expects it
        // to land on the chest.
        BodyMapTest.tap(map, BodyMapTest.screen(BodyMapTest.front(false), 0.08f, 1.21f, 0.08f));
        map.findViewById(R.id.button_next).performClick();
        // The next screen starts asynchronously after Next, so the test waits until an activity
        // has been started before reading the stored spot.
        AppRunner.settle(() -> shadowOf(map).peekNextStartedActivity() != null);
        // The spot is read back from the local database by the uuid of the spot the map has
        // selected, not taken from the map's memory.
        Wound spot = WoundDatabaseHandler.getInstance(map).getMole(map.getString(R.string.uuid), map.getSelected().getUuid());
        assertEquals("Chest", spot.getBody_site_main());
        Intent camera = shadowOf(map).getNextStartedActivity();
        assertEquals(CameraXActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(spot.getSsid(), camera.getIntExtra(map.getString(R.string.mole_id), 0));
        assertEquals(spot.getUuid(), camera.getStringExtra(map.getString(R.string.mole_uuid)));
        // After a sync, the first mole record the server holds for this patient must carry the
        // same uuid, which shows the spot was uploaded.
        BodyMapTest.sync();
        assertEquals(spot.getUuid(), RecordsApi.list(RecordsApi.MOLE, patient).get(0).getString("uuid"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aSubmissionOpensTheBodyMapWithItsTaskAndGoesOnToThePhotosWithTheSpot() {
        Patient patient = BodyMapTest.patient(61, 0);
        // The skin variant sends a spot type and a condition with the request and expects a
        // different task code, so this flag chooses both the extras and the expected values.
        boolean skin = WelleLorApplication.isSkin_app();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        float[] chest = BodyMapTest.screen(BodyMapTest.front(false), 0.08f, 1.21f, 0.08f);
        Wound placed = null;
        // a new spot on the chest, then a second submission taps that spot again
        for (int round = 0; round < 2; round++) {
            Intent intent = new Intent(caller, BodyMapActivity.class);
            if (skin) // as the condition screen sends it
                intent.putExtra(caller.getString(R.string.intent_spot_type), Mole.TYPE_HAIR)
                        .putExtra(caller.getString(R.string.selectedConditionKey), "hair_loss")
                        .putExtra(caller.getString(R.string.selectedConditionValue), "Hair Loss");
            SubmissionUtils.startBodyMap(caller, intent);
            Intent started = shadowOf(caller).getNextStartedActivity();
            // A default of -9 makes a missing task extra fail the check instead of matching one of
            // the expected codes.
            assertEquals(skin ? BodyMapActivity.DERM_TECH_REQUEST : BodyMapActivity.ADD, started.getIntExtra("task", -9));

            BodyMapActivity activity = BodyMapTest.open(started);
            BodyMapTest.tap(activity, chest);
            // whatever the task value, the tap places a spot, or selects the spot it hits
            assertEquals(round == 0 ? BodyMapActivity.ADD : BodyMapActivity.SELECT, activity.getTask());
            // Dermtech advances with a visible Next button, and the other variant with a menu
            // item.
            if (WelleLorApplication.isDermTech()) {
                assertEquals(View.VISIBLE, activity.findViewById(R.id.button_next).getVisibility());
                activity.findViewById(R.id.button_next).performClick();
            } else {
                shadowOf(activity).clickMenuItem(R.id.action_next);
            }
            AppRunner.settle(() -> shadowOf(activity).peekNextStartedActivity() != null);

            Wound spot = WoundDatabaseHandler.getInstance(activity).getMole(activity.getString(R.string.uuid), activity.getSelected().getUuid());
            if (round == 0)
                placed = spot;
            // In round one the spot found must be the one placed in round zero, so the second tap
            // selected the existing spot rather than adding a new one.
            assertEquals(placed.getUuid(), spot.getUuid());
            assertEquals("Chest", spot.getBody_site_main());
            assertEquals(skin ? Mole.TYPE_HAIR : Mole.TYPE_MOLE, spot.getType());
            Intent camera = shadowOf(activity).getNextStartedActivity();
            assertEquals(CameraXActivity.class.getName(), camera.getComponent().getClassName());
            assertEquals(spot.getSsid(), camera.getIntExtra(activity.getString(R.string.mole_id), 0));
            assertEquals(spot.getUuid(), camera.getStringExtra(activity.getString(R.string.mole_uuid)));
            assertEquals(spot.getType(), camera.getIntExtra(activity.getString(R.string.intent_spot_type), -1));
            // The camera is asked to show instructions in every variant except skin.
            assertEquals(!skin, camera.getBooleanExtra(activity.getString(R.string.show_instructions), false));
            assertEquals(skin ? "hair_loss" : null, camera.getStringExtra(activity.getString(R.string.selectedConditionKey)));
        }
        // Two rounds leave a single stored spot for the patient, which confirms no duplicate was
        // created.
        assertEquals(1, WoundDatabaseHandler.getInstance(caller).getMoleList(patient).size());
    }
}
