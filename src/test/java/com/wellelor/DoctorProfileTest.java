/*
 * Checks, in the doctor variant only, that the profile opened from the menu shows the profile
 * stored on the StandInServer, and that a submitted edit reaches both the server's store and the
 * local DoctorDatabaseHandler row. setUp seeds the account and its profile before any screen
 * starts, so the first load has values to show. ProfileSteps starts and stops the server around
 * each test. The test waits with AppRunner.settle for the save to arrive before it reads the
 * server copy, and waits for the screen to finish before it reads the local copy.
 */
package com.wellelor;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/** The doctor app's profile (runs in the doctor variant). */
@RunWith(RobolectricTestRunner.class)
public class DoctorProfileTest {

    private final ProfileSteps steps = new ProfileSteps();

    @Before
    public void setUp() throws Exception {
        // assumeTrue skips the test instead of failing it; JUnit 4 still runs tearDown after the
        // skip.
        assumeTrue("doctor".equals(AppRunner.variant()));
        steps.startServer();
        StandInServer.addAccount("doc@example.com", "Secret123", 2);
        // The profile is filled in before sign-in so that the screen's first load already has a
        // first name and a billing number to check.
        Store.find("doc@example.com").profile.put("first_name", "Dana").put("last_name", "Ross")
                .put("gender", 0).put("billing_no", "B-100");
    }

    @After
    public void tearDown() {
        steps.stopServer();
    }

    @Test
    public void doctorEditsTheProfileAndTheServerKeepsIt() throws Exception {
        Activity first = steps.signIn("doc@example.com", "Secret123");
        DoctorInformationActivity profile = ProfileSteps.openMenu(first, R.string.menu_profile);
        assertEquals("Dana", ((EditText) profile.findViewById(R.id.firstNameField)).getText().toString());
        assertEquals("B-100", ((EditText) profile.findViewById(R.id.billingNoField)).getText().toString());
        ((EditText) profile.findViewById(R.id.billingNoField)).setText("B-200");
        ((EditText) profile.findViewById(R.id.licenseIdField)).setText("L-7");
        ((Spinner) profile.findViewById(R.id.specialtySelection)).setSelection(1);
        // Submit is a menu item, so it is clicked through the activity's shadow rather than
        // through a view.
        Shadows.shadowOf(profile).clickMenuItem(R.id.submitButton);
        // The save runs in the background, so settle lets the app run until the server copy holds
        // the new billing number; only then are the other fields read.
        assertTrue(AppRunner.settle(() -> "B-200".equals(Store.find("doc@example.com").profile.optString("billing_no"))));
        // The spinner was set to position 1, yet the value expected is entry 0 of the values
        // array; these asserts fix that mapping from spinner position to stored value.
        String specialty = profile.getResources().getStringArray(R.array.specialty_array_values)[0];
        assertEquals("L-7", Store.find("doc@example.com").profile.getString("license_id"));
        assertEquals(specialty, Store.find("doc@example.com").profile.getString("specialty"));
        assertTrue(AppRunner.settle(profile::isFinishing));
        // This is read only after the screen has finished, so the local database already holds the
        // saved doctor under the current user id.
        Doctor stored = new DoctorDatabaseHandler(profile).getDoctor(PageChangeClickListener.Current.getUserId(profile));
        assertEquals("B-200", stored.getBilling_no());
        assertEquals(specialty, stored.getSpecialty());
        assertTrue(AppRunner.crashes.toString(), AppRunner.crashes.isEmpty());
    }
}
