package com.wellelor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.wellelor.server.ClinicApi;
import com.wellelor.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/** The doctor app's patients: the list, search, the limit, delete mode, adding a patient. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DoctorPatientsTest {

    /**
     * Built fresh for each test in start and stopped in stop; it stays null when the variant check
     * skips the test.
     */
    private DoctorSession session;
    /**
     * Ids returned by addDoctor. They are used both as keys into Store.accounts and as the owner
     * passed to addPatient. House is always the one signed in, so Cuddy's patients belong to
     * another clinic unless referred.
     */
    private int house;
    private int cuddy;

    @Before
    public void start() throws Exception {
        // An assumption failure marks the test skipped rather than failed in builds other than the
        // doctor one.
        assumeTrue("doctor".equals(AppRunner.variant()));
        session = new DoctorSession();
        house = DoctorSession.addDoctor("house@example.com", "Gregory", "House");
        cuddy = DoctorSession.addDoctor("cuddy@example.com", "Lisa", "Cuddy");
    }

    @After
    public void stop() throws Exception {
        // @After still runs after a failed assumption in start, so the null check avoids stopping
        // a session that was never created.
        if (session != null) session.stop();
    }

    /** The texts the list shows, once laid out. */
    private static List<String> texts(PatientListActivity list) {
        // Lets the main looper run briefly so freshly bound rows are laid out before their visible
        // texts are read.
        DoctorSession.idle(50);
        return AppRunner.visibleTexts(list.findViewById(R.id.listView));
    }

    /** Signs in as House and waits for the patient list to be loaded. */
    private PatientListActivity signIn(int patients) {
        PatientListActivity list = session.signIn("house@example.com", DoctorSession.PASSWORD, PatientListActivity.class);
        // The wait counts only patients the local database lists under change_permission, which
        // excludes referred patients. For signIn(0) the condition is true from the start.
        DoctorSession.await(() -> list.getPatientDB().getPatientList(PermissionsDatabaseHandler.change_permission).size() >= patients);
        // Gives the list time to rebind after the database has filled.
        DoctorSession.idle(300);
        return list;
    }

    /**
     * Keeps the database's order, so the equality assertions on this list also check ordering.
     */
    private static List<String> names(List<Patient> patients) {
        List<String> names = new ArrayList<>();
        for (Patient patient : patients) names.add(patient.getName());
        return names;
    }

    @Test
    public void patientListShowsTheClinicsAndTheReferredPatientsAndOpensOne() throws Exception {
        DoctorSession.addPatient(house, "Ada", "Lovelace", "HN-1");
        DoctorSession.addPatient(house, "Alan", "Turing", "HN-2");
        Store.Account grace = DoctorSession.addPatient(cuddy, "Grace", "Hopper", "HN-3");
        // Grace belongs to Cuddy's clinic and is referred to House's first clinic. She should
        // appear only on the referral tab.
        ClinicApi.refer(grace.ssid, Store.accounts.get(house).clinics.get(0));

        PatientListActivity list = signIn(2);
        assertEquals(List.of("Ada Lovelace", "Alan Turing"), nameRows(list));
        assertTrue(texts(list).containsAll(List.of("Ada Lovelace", "Health card number HN-1")));
        assertEquals(List.of("Ada Lovelace", "Alan Turing"), names(list.getPatientDB().getPatientList(PermissionsDatabaseHandler.change_permission)));

        // Switches the adapter to referred patients; Ada and Alan drop out of the rows.
        list.findViewById(R.id.toggleReferral).performClick();
        assertEquals(List.of("Grace Hopper"), nameRows(list));

        // within the limit, the list comes from the server each time it is shown again
        DoctorSession.addPatient(house, "Barbara", "Liskov", "HN-4");
        list.findViewById(R.id.toggleClinic).performClick();
        // Pausing and resuming the activity stands for showing the list again. With three
        // patients, still under the limit, the list is fetched again, so Barbara appears even
        // though she was created after sign-in.
        DoctorSession.controller.pause().resume();
        DoctorSession.await(() -> nameRows(list).contains("Barbara Liskov"));
        assertEquals(List.of("Ada Lovelace", "Alan Turing", "Barbara Liskov"), nameRows(list));

        // Opening a row must start WoundListActivity and make that patient the current one for
        // later screens.
        DoctorSession.clickRow(list, "Ada Lovelace");
        Intent open = DoctorSession.nextIntent();
        assertEquals(WoundListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Ada Lovelace", PageChangeClickListener.Current.getPatient(list).getName());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void searchMatchesNameEmailAndHealthNumberHereAndTheClinicsPatientsOnTheServer() throws Exception {
        DoctorSession.addPatient(house, "Ada", "Lovelace", "HN-1");
        // The email is set on the Store account after creation, so only the server copy is given
        // one before sign-in.
        DoctorSession.addPatient(house, "Alan", "Turing", "HN-2").email = "alan@example.com";
        PatientListActivity list = signIn(2);
        EditText search = list.findViewById(R.id.searchField);

        // The three queries show matching is case-insensitive and covers the name ("TURING"), the
        // health number ("hn-1") and part of the email ("alan@").
        search.setText("TURING");
        assertEquals(List.of("Alan Turing"), nameRows(list));
        search.setText("hn-1");
        assertEquals(List.of("Ada Lovelace"), nameRows(list));
        search.setText("alan@");
        assertEquals(List.of("Alan Turing"), nameRows(list));
        // The tab toggle is hidden while the search field holds text and shown again once it is
        // emptied.
        assertEquals(android.view.View.GONE, list.findViewById(R.id.toggle).getVisibility());

        // not stored here yet: found on the server, only among the clinic's own and referred patients
        Store.Account alice = DoctorSession.addPatient(house, "Alice", "Ball", "HN-5");
        // Cuddy's Alice Other must not be found, because the server search is limited to House's
        // own and referred patients.
        DoctorSession.addPatient(cuddy, "Alice", "Other", "HN-6");
        search.setText("Alice");
        AppRunner.settle(() -> nameRows(list).contains("Alice Ball"));
        // Extra idle time ensures no late server row arrives before the exact-equality check.
        DoctorSession.idle(500);
        assertEquals(List.of("Alice Ball"), nameRows(list));
        DoctorSession.clickRow(list, "Alice Ball");
        // Choosing a server-only result stores that patient in the local database before the wound
        // list opens.
        assertNotNull(list.getPatientDB().getPatient(alice.ssid));
        assertEquals(WoundListActivity.class.getName(), DoctorSession.nextIntent().getComponent().getClassName());
        // cleared and typed again, the same search asks the server again
        search.setText("");
        // Alice Cole exists only on the server and only after the first search, so she can appear
        // only if the repeated query reaches the server again.
        DoctorSession.addPatient(house, "Alice", "Cole", "HN-7");
        search.setText("Alice");
        assertTrue(AppRunner.settle(() -> nameRows(list).contains("Alice Cole")));

        search.setText("nobody");
        // With no match, the list shows nothing but the placeholder text.
        assertEquals(List.of(list.getString(R.string.placeholder_patient_search)), texts(list));
        search.setText("");
        assertEquals(android.view.View.VISIBLE, list.findViewById(R.id.toggle).getVisibility());
        // Uses containsAll rather than equality because Alice Ball is now stored locally as well.
        assertTrue(nameRows(list).containsAll(List.of("Ada Lovelace", "Alan Turing")));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /** The names shown in the list's rows. */
    private static List<String> nameRows(PatientListActivity list) {
        List<String> names = new ArrayList<>();
        android.widget.ListView view = list.findViewById(R.id.listView);
        // Walks the adapter rather than the visible views, so rows scrolled off screen still
        // count. Items that are not PatientListItem, such as the search placeholder, are skipped.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof PatientListItem) names.add(((PatientListItem) item).getPatient().getName());
        }
        return names;
    }

    @Test
    public void aDoctorWithMorePatientsThanTheLimitKeepsTheMostRecentHereAndLoadsTheListLocally() throws Exception {
        // The limit comes from resources, so the test follows whatever value the build defines.
        int limit = org.robolectric.RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.limit_patient_list);
        Store.Account first = DoctorSession.addPatient(house, "Oldest", "Patient", "HN-0");
        // The oldest patient has last_visited_date 2020 and the rest 2024. With limit N there are
        // N+1 patients on the server, and the 2020 one is the one left out of the N kept on the
        // device.
        first.lastModified = "2020-01-01T00:00:00Z";
        first.profile.put("last_visited_date", "2020-01-01T00:00:00Z");
        for (int i = 1; i <= limit; i++) {
            DoctorSession.addPatient(house, "Patient", String.format(java.util.Locale.US, "%03d", i), "HN-" + i)
                    .profile.put("last_visited_date", "2024-01-01T00:00:00Z");
        }
        PatientListActivity list = signIn(limit);
        // the least recently visited one is archived: it stays on the server
        List<String> stored = names(list.getPatientDB().getPatientList(PermissionsDatabaseHandler.change_permission));
        assertEquals(limit, stored.size());
        assertFalse(stored.contains("Oldest Patient"));
        // Being left off the device must not delete the account on the server.
        assertFalse(Store.accounts.get(first.ssid).deleted);

        // above the limit, showing the list again reads it from this device only
        DoctorSession.addPatient(house, "Newest", "Patient", "HN-new");
        // Now above the limit, resuming reads only the local database. Newest Patient, added on
        // the server, stays absent even after a long idle.
        DoctorSession.controller.pause().resume();
        DoctorSession.idle(1500);
        assertFalse(names(list.getPatientDB().getPatientList(PermissionsDatabaseHandler.change_permission)).contains("Newest Patient"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void deleteModeDeletesTheClinicsOwnPatientsButNotReferredOnes() throws Exception {
        Store.Account ada = DoctorSession.addPatient(house, "Ada", "Lovelace", "HN-1");
        Store.Account grace = DoctorSession.addPatient(cuddy, "Grace", "Hopper", "HN-3");
        ClinicApi.refer(grace.ssid, Store.accounts.get(house).clinics.get(0));
        PatientListActivity list = signIn(1);

        // Delete mode is entered from the options menu before switching tabs.
        shadowOf(list).clickMenuItem(R.id.action_delete);
        list.findViewById(R.id.toggleReferral).performClick();
        // Referred patients show no selection icon in delete mode, so they cannot be chosen for
        // deletion.
        assertEquals(android.view.View.GONE, rowView(list, "Grace Hopper").findViewById(R.id.list_smallIcon).getVisibility());
        list.findViewById(R.id.toggleClinic).performClick();
        android.view.View row = rowView(list, "Ada Lovelace");
        // Selecting the row's icon and then its delete button raises a confirmation; the positive
        // button confirms.
        row.findViewById(R.id.list_smallIcon).performClick();
        row.findViewById(R.id.list_buttonDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is asynchronous, so the test waits for the Store's deleted flag before
        // asserting.
        AppRunner.settle(() -> Store.accounts.get(ada.ssid).deleted);
        assertTrue(Store.accounts.get(ada.ssid).deleted);
        assertFalse(Store.accounts.get(grace.ssid).deleted);
        // the list starts again, without the deleted patient
        PatientListActivity again = DoctorSession.next(PatientListActivity.class);
        DoctorSession.idle(500);
        assertTrue(list.isFinishing());
        assertFalse(nameRows(again).contains("Ada Lovelace"));
        // The local record is kept and flagged as deleted rather than removed.
        assertTrue(list.getPatientDB().getPatient(ada.ssid).getIs_deleted());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /** The row view of the list showing the name. */
    private static android.view.View rowView(PatientListActivity list, String name) {
        android.widget.ListView view = list.findViewById(R.id.listView);
        DoctorSession.idle(50);
        android.view.View text = DoctorSession.find(view, name);
        assertNotNull(name + " not shown", text);
        while (text.getParent() != view) text = (android.view.View) text.getParent();
        return text;
    }

    /** Opens the add-patient form from the list and fills it in. */
    static PatientInformationActivity fillNewPatient(PatientListActivity list, String first, String last,
                                                             String healthNo, String email) {
        shadowOf(list).clickMenuItem(R.id.action_add);
        PatientInformationActivity form = DoctorSession.next(PatientInformationActivity.class);
        ((EditText) form.findViewById(R.id.firstNameField)).setText(first);
        ((EditText) form.findViewById(R.id.lastNameField)).setText(last);
        ((EditText) form.findViewById(R.id.healthIdField)).setText(healthNo);
        if (email != null) ((EditText) form.findViewById(R.id.emailField)).setText(email);
        form.findViewById(R.id.fButton).performClick();
        return form;
    }

    @Test
    public void addingAPatientSavesItOnTheServerInvitesItAndAsksForConsent() throws Exception {
        // House has no patients here, so the wait condition already holds.
        PatientListActivity list = signIn(0);
        PatientInformationActivity form = fillNewPatient(list, "Mary", "Shelley", "HN-9", "mary@example.com");
        ((CheckBox) form.findViewById(R.id.invitation_email_checkbox)).setChecked(true);
        shadowOf(form).clickMenuItem(R.id.submitButton);
        // After a successful save, the same form shows the consent-to-photography step.
        DoctorSession.await(() -> DoctorSession.find(form.getWindow().getDecorView(), "Consent to photography") != null);

        Store.Account mary = Store.find("mary@example.com");
        assertEquals("HN-9", mary.profile.getString("health_no"));
        // A new patient is given exactly House's clinic list.
        assertEquals(Store.accounts.get(house).clinics, mary.clinics);
        assertEquals(1, Store.emails.size());
        assertEquals("mary@example.com", Store.emails.get(0).to);
        assertTrue(Store.emails.get(0).body.contains("/api/password_reset/?token="));
        Patient stored = form.getPatientDB().getPatient(mary.ssid);
        assertEquals("Mary Shelley", stored.getName());

        // Skipping consent still opens the new patient's wounds, with Mary as the current patient.
        DoctorSession.clickRow(form, form.getString(R.string.skip_for_now));
        assertEquals(WoundListActivity.class.getName(), DoctorSession.nextIntent().getComponent().getClassName());
        assertEquals(mary.ssid, PageChangeClickListener.Current.getPatient(form).getSsid());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aHealthNumberKnownHereOrInAnotherClinicOffersToViewThatPatientOrToContinue() throws Exception {
        DoctorSession.addPatient(house, "Ada", "Lovelace", "HN-1");
        Store.Account elsewhere = DoctorSession.addPatient(cuddy, "Edith", "Clarke", "HN-7");
        PatientListActivity list = signIn(1);

        // known here: continue adds the patient anyway
        PatientInformationActivity form = fillNewPatient(list, "Ada", "Byron", "HN-1", null);
        shadowOf(form).clickMenuItem(R.id.submitButton);
        AlertDialog duplicate = latestDialog(form.getString(R.string.error_health_no_title));
        assertEquals(1, countHealthNo("HN-1"));
        // The positive button continues, so a second account with HN-1 is created.
        duplicate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(() -> countHealthNo("HN-1") == 2);
        assertEquals(2, countHealthNo("HN-1"));
        form.finish();

        // known in another clinic only: view stores that patient here and opens it
        PatientInformationActivity second = fillNewPatient(list, "Edith", "Clarke", "HN-7", null);
        shadowOf(second).clickMenuItem(R.id.submitButton);
        // HN-7 belongs only to Cuddy's patient. The negative button views that existing patient:
        // it stores her locally and opens her wounds without creating a new account.
        latestDialog(second.getString(R.string.error_health_no_title)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(WoundListActivity.class.getName(), DoctorSession.nextIntent().getComponent().getClassName());
        assertEquals(elsewhere.ssid, PageChangeClickListener.Current.getPatient(second).getSsid());
        assertNotNull(second.getPatientDB().getPatient(elsewhere.ssid));
        assertEquals(1, countHealthNo("HN-7"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    private static int countHealthNo(String healthNo) {
        int count = 0;
        // Takes the same Store.class lock used when these tests change the Store's accounts.
        synchronized (Store.class) {
            for (Store.Account account : Store.accounts.values()) {
                // optString returns an empty string for a missing key, so accounts without a
                // health number never match a non-empty one.
                if (healthNo.equals(account.profile.optString("health_no"))) count++;
            }
        }
        return count;
    }

    /** Waits for a dialog with the title and returns it. */
    private static AlertDialog latestDialog(String title) {
        // Waits until the latest dialog is a showing AlertDialog, since the duplicate check
        // answers asynchronously.
        AppRunner.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        // Confirms the dialog by finding the expected title text anywhere in its window.
        assertNotNull(DoctorSession.find(dialog.getWindow().getDecorView(), title));
        return (AlertDialog) dialog;
    }
}
