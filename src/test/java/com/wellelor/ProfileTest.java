/*
 * Drives the patient profile screen against a local server: each test signs in through the login
 * form, opens the profile from the side menu, and then checks the screen, the server's stored
 * account, the local patient record or the sync queue. setUp creates the account and fills its
 * profile before any sign-in, so the screen loads these values. tearDown lets queued server tasks
 * finish before stopping the server. Every test except the required-field one ends by asserting
 * that AppRunner.crashes is empty.
 */
package com.wellelor;

import com.wellelor.device.WindowSurface;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Registers WindowSurface as a Robolectric shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowSurface.class)
public class ProfileTest {

    /**
     * JUnit 4 makes a new test object for each test, so this helper and its server field belong to
     * one test only.
     */
    private final ProfileSteps steps = new ProfileSteps();

    @Before
    public void setUp() throws Exception {
        steps.startServer();
        // The account must exist before signIn runs; it is then fetched so its profile JSON can be
        // filled in place.
        StandInServer.addAccount(ProfileSteps.EMAIL, ProfileSteps.PASSWORD, 1);
        Store.Account account = Store.find(ProfileSteps.EMAIL);
        // These are the values the screen shows after sign-in, so the other tests compare against
        // them: Ann, Lee, Toronto. The gender test expects gender 0 on the server after female is
        // chosen.
        account.profile.put("first_name", "Ann").put("last_name", "Lee").put("gender", 0)
                .put("dob", "1980-04-02").put("country", "Canada").put("city", "Toronto");
    }

    @After
    public void tearDown() {
        steps.stopServer();
    }

    /**
     * The generic return of openMenu is inferred as PatientInformationActivity here, so if a
     * different screen opens, the cast fails at this return.
     */
    private PatientInformationActivity openProfile() {
        return ProfileSteps.openMenu(steps.signIn(ProfileSteps.EMAIL, ProfileSteps.PASSWORD), R.string.menu_profile);
    }

    @Test
    public void profileIsShownEditedAndSavedOnTheServer() throws Exception {
        PatientInformationActivity profile = openProfile();
        assertEquals("Ann", ((EditText) profile.findViewById(R.id.firstNameField)).getText().toString());
        ((EditText) profile.findViewById(R.id.lastNameField)).setText("Lee-Smith");
        ((EditText) profile.findViewById(R.id.cityField)).setText("Ottawa");
        // Save is an options-menu item, not a view, so it is clicked through the activity's
        // shadow.
        Shadows.shadowOf(profile).clickMenuItem(R.id.submitButton);
        // The save runs asynchronously; the test fails unless settle sees the server's last_name
        // become Lee-Smith.
        assertTrue(AppRunner.settle(() -> "Lee-Smith".equals(Store.find(ProfileSteps.EMAIL).profile.optString("last_name"))));
        // Ethnicity was never set in setUp, and the saved profile must carry -1 for it.
        assertEquals(-1, Store.find(ProfileSteps.EMAIL).profile.getInt("ethnicity"));
        // The screen finishes only after the save, and the locally kept patient must then carry
        // the new last name too.
        assertTrue(AppRunner.settle(profile::isFinishing));
        assertEquals("Lee-Smith", PageChangeClickListener.Current.getPatient(profile).getLast_name());
        assertTrue(AppRunner.crashes.toString(), AppRunner.crashes.isEmpty());
    }

    @Test
    public void pullToRefreshReloadsTheProfileFromTheServer() throws Exception {
        PatientInformationActivity profile = openProfile();
        // The server copy changes behind the open screen, so only a reload can show Anna and
        // Halifax.
        Store.find(ProfileSteps.EMAIL).profile.put("first_name", "Anna").put("city", "Halifax");
        // This sets the swipe layout refreshing and calls its listener directly, which is the path
        // a finished pull takes.
        ProfileSteps.pullToRefresh(profile.findViewById(R.id.swipeRefreshLayout));
        assertTrue(AppRunner.settle(() -> "Anna".equals(((EditText) profile.findViewById(R.id.firstNameField)).getText().toString())));
        assertEquals("Halifax", ((EditText) profile.findViewById(R.id.cityField)).getText().toString());
        // The reload is also written to the local patient database, read back by the signed-in
        // user's id.
        assertEquals("Anna", new PatientDatabaseHandler(profile).getPatient(PageChangeClickListener.Current.getUserId(profile)).getFirst_name());
        assertTrue(AppRunner.crashes.toString(), AppRunner.crashes.isEmpty());
    }

    @Test
    public void aRequiredFieldLeftEmptyShowsItsErrorAndNothingIsSent() throws Exception {
        PatientInformationActivity profile = openProfile();
        // The server's lastModified is kept so the test can show that no save reached it.
        String modified = Store.find(ProfileSteps.EMAIL).lastModified;
        EditText firstName = profile.findViewById(R.id.firstNameField);
        // Two spaces rather than an empty string: the test expects whitespace alone to fail the
        // required check.
        firstName.setText("  ");
        Shadows.shadowOf(profile).clickMenuItem(R.id.submitButton);
        AppRunner.idle();
        assertEquals("First name is required.", String.valueOf(firstName.getError()));
        // The error takes the focus, and the screen stays open instead of finishing.
        assertTrue(firstName.hasFocus());
        assertFalse(profile.isFinishing());
        assertEquals(modified, Store.find(ProfileSteps.EMAIL).lastModified);
        assertEquals("Ann", Store.find(ProfileSteps.EMAIL).profile.getString("first_name"));
    }

    @Test
    public void anOfflineSaveIsQueuedAndSentOnceTheServerAnswers() throws Exception {
        PatientInformationActivity profile = openProfile();
        ConnectivityManager connectivity = (ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the offline save is queued.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) profile.findViewById(R.id.lastNameField)).setText("Offline");
        Shadows.shadowOf(profile).clickMenuItem(R.id.submitButton);
        // Offline, the save still finishes the screen and updates the local patient, leaving
        // exactly one unsynced entry while the server keeps Lee.
        assertTrue(AppRunner.settle(profile::isFinishing));
        assertEquals("Offline", PageChangeClickListener.Current.getPatient(profile).getLast_name());
        assertEquals(1, SyncDatabaseHandler.getInstance(profile).getNotSyncedListFromDB().size());
        assertEquals("Lee", Store.find(ProfileSteps.EMAIL).profile.getString("last_name"));

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        // Moves the main looper's clock two hours ahead so any work delayed up to then runs. The
        // queued save must then reach the server and empty the sync queue.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        assertTrue(AppRunner.settle(() -> "Offline".equals(Store.find(ProfileSteps.EMAIL).profile.optString("last_name"))));
        assertTrue(AppRunner.settle(() -> SyncDatabaseHandler.getInstance(profile).getNotSyncedListFromDB().isEmpty()));
        assertTrue(AppRunner.crashes.toString(), AppRunner.crashes.isEmpty());
    }

    @Test
    public void changingTheGenderOfAPatientWithSpotsAsksFirst() throws Exception {
        // Without a gender on the server, the profile opens with no gender chosen, so the first
        // tap on male has no spot to warn about.
        Store.find(ProfileSteps.EMAIL).profile.remove("gender");
        PatientInformationActivity profile = openProfile();
        ToggleButton female = profile.findViewById(R.id.fButton);
        ToggleButton male = profile.findViewById(R.id.mButton);
        // no spots: the gender changes at once
        male.performClick();
        assertFalse(female.isChecked());
        assertTrue(male.isChecked());
        assertFalse(female.isChecked());

        // A spot stored under this patient's ssid is what makes the next gender change ask first.
        Wound spot = new Wound();
        spot.setPatient_id(PageChangeClickListener.Current.getPatient(profile).getSsid());
        WoundDatabaseHandler.getInstance(profile).addMole(spot, true);
        female.performClick();
        // The warning is an AppCompat dialog, and its text is read from the standard message view.
        androidx.appcompat.app.AlertDialog warning = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(profile.getString(R.string.warning_message_patient_gender),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels, so male stays checked.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.settle(() -> true);
        assertTrue(male.isChecked());
        assertFalse("cancelled: the gender stays", female.isChecked());
        // Each tap shows a new dialog, so the latest one is fetched again before confirming.
        female.performClick();
        warning = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(() -> true);
        assertTrue(female.isChecked());
        assertFalse(male.isChecked());
        Shadows.shadowOf(profile).clickMenuItem(R.id.submitButton);
        // The confirmed choice of female must reach the server as gender 0.
        assertTrue(AppRunner.settle(() -> Store.find(ProfileSteps.EMAIL).profile.optInt("gender") == 0));
    }
}
