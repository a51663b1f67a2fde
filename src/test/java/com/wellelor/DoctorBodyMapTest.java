package com.wellelor;

import android.view.View;

import com.wellelor.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

/**
 * The body map in the doctor app (issue 7); runs in the doctor variant.
 */
@RunWith(RobolectricTestRunner.class)
public class DoctorBodyMapTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        assumeTrue("doctor".equals(AppRunner.variant()));
        BodyMapTest.freshProcess();
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            StandInServer.reset();
        }
    }

    static Doctor doctor(int ssid, boolean skinCancer, boolean hair, boolean general) {
        Doctor doctor = new Doctor();
        doctor.setSsid(ssid);
        doctor.setIs_skin_cancer(skinCancer);
        doctor.setIs_hair(hair);
        doctor.setIs_general_dermatology(general);
        PageChangeClickListener.Current.setUser(RuntimeEnvironment.getApplication(), doctor);
        return doctor;
    }

    @Test
    public void aDoctorIsOfferedOnlyTheSpotTypesOfTheAccount() {
        Patient patient = BodyMapTest.patient(51, 1);
        float[] chest = BodyMapTest.screen(BodyMapTest.front(true), 0.08f, 1.30f, 0.1f);

        // one type: no choice, and new spots take it
        doctor(901, false, false, true);
        BodyMapActivity activity = BodyMapTest.open(BodyMapTest.bodyMap(BodyMapActivity.ADD));
        assertEquals(View.GONE, activity.findViewById(R.id.spotTypeSelection).getVisibility());
        BodyMapTest.tap(activity, chest);
        assertEquals(Mole.TYPE_GENERAL, activity.getSelected().getType());

        // hair and general: those two are offered, hair first
        doctor(902, false, true, true);
        activity = BodyMapTest.open(BodyMapTest.bodyMap(BodyMapActivity.ADD));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spotTypeSelection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutMole).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutHair).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutGeneral).getVisibility());
        // hair zooms to the head and keeps only the head buttons
        assertEquals(View.GONE, activity.findViewById(R.id.zoomHand).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomHeadRight).getVisibility());
        activity.findViewById(R.id.spotTypeGeneral).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomHand).getVisibility());
        BodyMapTest.tap(activity, chest);
        assertEquals(Mole.TYPE_GENERAL, activity.getSelected().getType());
        assertEquals("Chest", activity.getSelected().getBody_site_main());
    }
}
