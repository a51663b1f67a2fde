/*
 * Covers how the body map chooses the type of a new spot when the doctor app is in use. One test
 * signs a doctor in through DoctorSession, adds a spot for a listed patient and checks that it
 * reaches the server; the other sets the current doctor directly through the static doctor helper
 * and opens the map without signing in. The types offered follow the doctor's is_skin_cancer,
 * is_hair and is_general_dermatology flags.
 */
package com.wellelor;

import android.view.View;

import com.wellelor.server.RecordsApi;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The body map in the doctor app; runs in the doctor variant.
 */
@RunWith(RobolectricTestRunner.class)
public class DoctorBodyMapTest {

    private DoctorSession session;

    @Before
    public void start() throws Exception {
        // Under any other variant the assumption fails, and JUnit skips the test before session is
        // assigned.
        assumeTrue("doctor".equals(AppRunner.variant()));
        session = new DoctorSession();
    }

    @After
    public void stop() throws Exception {
        // The null check covers the skipped case, in which start never created a session.
        if (session != null) {
            session.stop();
            BodyMapTest.freshProcess();
        }
    }

    @Test
    public void aDoctorAddsASpotOfTheSelectedPatientWithATypeOfTheAccount() throws Exception {
        int house = DoctorSession.addDoctor("house@example.com", "Gregory", "House");
        // This doctor offers hair and general but not skin cancer, so the map offers two types.
        Store.accounts.get(house).profile.put("user_settings", new JSONObject().put("is_skin_cancer", false)
                .put("is_hair", true).put("is_general_dermatology", true));
        Store.Account ada = DoctorSession.addPatient(house, "Ada", "Lovelace", "HN-1");
        PatientListActivity patients = session.signIn("house@example.com", DoctorSession.PASSWORD, PatientListActivity.class);
        DoctorSession.await(() -> DoctorSession.find(patients.getWindow().getDecorView(), "Ada Lovelace") != null);
        DoctorSession.clickRow(patients, "Ada Lovelace");
        WoundListActivity spots = DoctorSession.next(WoundListActivity.class);
        shadowOf(spots).clickMenuItem(R.id.action_add);
        BodyMapActivity map = BodyMapTest.open(DoctorSession.nextIntent());

        // the doctor's two types are offered, hair first; hair keeps only the head buttons
        assertEquals(View.VISIBLE, map.findViewById(R.id.spotTypeSelection).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.layoutMole).getVisibility());
        // Hair is selected first, so only the head layout shows and the hand zoom is hidden.
        assertEquals(View.VISIBLE, map.findViewById(R.id.layoutHair).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.zoomHand).getVisibility());
        map.findViewById(R.id.spotTypeGeneral).performClick();
        // Choosing general brings back the hand zoom that the hair type hid.
        assertEquals(View.VISIBLE, map.findViewById(R.id.zoomHand).getVisibility());

        // Screen coordinates on the front view are derived from body proportions; this point
        // resolves to the chest.
        Wound spot = BodyMapTest.place(map, BodyMapTest.screen(BodyMapTest.front(true), 0.08f, 1.30f, 0.1f));
        assertEquals("Chest", spot.getBody_site_main());
        assertEquals(Mole.TYPE_GENERAL, spot.getType());
        assertEquals(ada.ssid, spot.getPatient_id());
        BodyMapTest.sync();
        // After sync the server holds exactly one mole record for the patient, with the same uuid
        // and the general type.
        List<JSONObject> onServer = RecordsApi.list(RecordsApi.MOLE, ada.ssid);
        assertEquals(1, onServer.size());
        assertEquals(spot.getUuid(), onServer.get(0).getString("uuid"));
        assertEquals(Mole.TYPE_GENERAL, onServer.get(0).getInt("mole_type"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    static Doctor doctor(int ssid, boolean skinCancer, boolean hair, boolean general) {
        Doctor doctor = new Doctor();
        doctor.setSsid(ssid);
        doctor.setIs_skin_cancer(skinCancer);
        doctor.setIs_hair(hair);
        doctor.setIs_general_dermatology(general);
        // Stores the doctor as the app's current user, which the body map reads when it decides
        // which types to offer.
        PageChangeClickListener.Current.setUser(RuntimeEnvironment.getApplication(), doctor);
        return doctor;
    }

    @Test
    public void aDoctorWithOneSpotTypeIsOfferedNoChoice() {
        BodyMapTest.patient(51, 1);
        doctor(901, false, false, true);
        BodyMapActivity activity = BodyMapTest.open(BodyMapTest.bodyMap(BodyMapActivity.ADD));
        // With only the general flag set there is nothing to choose, so the selection row stays
        // hidden and a tap makes a general spot.
        assertEquals(View.GONE, activity.findViewById(R.id.spotTypeSelection).getVisibility());
        BodyMapTest.tap(activity, BodyMapTest.screen(BodyMapTest.front(true), 0.08f, 1.30f, 0.1f));
        assertEquals(Mole.TYPE_GENERAL, activity.getSelected().getType());

        doctor(902, true, true, true);
        activity = BodyMapTest.open(BodyMapTest.bodyMap(BodyMapActivity.ADD));
        // With all three flags, the mole layout is shown and a tapped spot takes the mole type.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMole).getVisibility());
        BodyMapTest.tap(activity, BodyMapTest.screen(BodyMapTest.front(true), 0.08f, 1.30f, 0.1f));
        assertEquals(Mole.TYPE_MOLE, activity.getSelected().getType());
    }
}
