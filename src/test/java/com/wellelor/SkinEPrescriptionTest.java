/*
 * Exercises the skin app's e-prescription screen under Robolectric against in-process state in
 * Store and PrescriptionApi. open() signs in and builds the screen. opened() builds whichever
 * activity was started for a result, back() returns that activity's result to its opener, and
 * search() chains both with typing. The profile field holds the patient's account profile, which
 * start() empties of allergies, medications and pharmacy; the tests then read the app's saves from
 * it. stop() shuts the servers and resets PrescriptionApi, whose recorded searches the next test
 * expects to start empty.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.wellelor.server.PrescriptionApi;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.wellelor.AppRunner.settle;
import static com.wellelor.SubmissionSteps.dialog;
import static com.wellelor.SubmissionSteps.next;
import static com.wellelor.SubmissionSteps.press;
import static com.wellelor.SubmissionSteps.row;
import static com.wellelor.SubmissionSteps.texts;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The skin app's e-prescription details (run by the pom in the skin variant only): drug allergies
 * and current medications searched on the stand-in server, the preferred pharmacy found by ZIP
 * code, and the clinic's settings hiding sections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SkinEPrescriptionTest {
    private final SubmissionSteps steps = new SubmissionSteps();
    /**
     * The account's own profile object, not a copy, so the assertions read whatever the server
     * writes into it while the test runs.
     */
    private JSONObject profile;

    @Before
    public void start() throws Exception {
        steps.start();
        // the patient has not given any e-prescription details yet
        profile = Store.accounts.get(steps.patient).profile;
        profile.remove("allergies");
        profile.remove("medications");
        profile.remove("pharmacy");
    }

    @After
    public void stop() {
        new ProfileSteps().stopServer();
        steps.stop();
        // Clears PrescriptionApi's state, which includes the searches list that the
        // three-character test asserts is empty.
        PrescriptionApi.reset();
    }

    /** Signs in and opens the account tab's "E-prescription details". */
    EPrescriptionActivity open() {
        PatientDashboardActivity dashboard = steps.signIn();
        SubmissionSteps.tab(dashboard, R.id.navigation_account);
        dashboard.findViewById(R.id.ePrescription_button).performClick();
        // next(dashboard) gives the intent the dashboard started; setup() takes the activity
        // through create, start and resume.
        EPrescriptionActivity screen = Robolectric.buildActivity(EPrescriptionActivity.class, next(dashboard)).setup().get();
        // The screen's views come from a fragment, so they exist only after the looper has run.
        assertTrue(settle(() -> screen.findViewById(R.id.yesDrugAllergiesButton) != null));
        return screen;
    }

    /** Builds the screen the activity started for a result. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        // A one-element array lets the lambda store the intent it finds, since a lambda can
        // capture only effectively final locals.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the entry it returns, so each call consumes one
        // start; settle keeps polling until one appears.
        assertTrue(settle(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null));
        assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0].intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that opened it. */
    static void back(Activity from, Activity opened) {
        assertTrue(settle(opened::isFinishing));
        // Delivers the opened screen's original intent, result code and result data to the
        // opener's onActivityResult, as the framework would on return.
        shadowOf(from).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        // Runs once more so that the work the result posted to the looper is done before the
        // caller asserts.
        settle(() -> true);
    }

    /** Opens the search from the section's add button, types the query key by key and picks the result. */
    static EPrescriptionSearchActivity search(EPrescriptionActivity screen, int add, String query, String pick) {
        screen.findViewById(add).performClick();
        EPrescriptionSearchActivity search = opened(screen, EPrescriptionSearchActivity.class);
        EditText field = search.findViewById(R.id.autoCompleteSearchField);
        // Appending one character at a time fires the text watcher on each keystroke: "peni" fires
        // for "p", "pe", "pen" and "peni".
        for (char key : query.toCharArray()) field.append(String.valueOf(key));
        // With a null pick the search stays open and is returned, so the caller can keep typing
        // into it.
        if (pick != null) {
            ListView list = search.findViewById(R.id.listView);
            View row = row(list, pick);
            list.performItemClick(row, list.getPositionForView(row), 0);
            back(screen, search);
        }
        return search;
    }

    @Test
    public void thePatientAnswersAddsFoundDrugsAndRemovesOneAndEachChangeIsSaved() {
        EPrescriptionActivity screen = open();
        // With nothing answered yet, each section shows only its question and the pharmacy search.
        assertEquals(List.of("E-prescription details", "Do you have any drug allergies?", "Yes", "No", "Are you taking any medications?",
                "Yes", "No", "Preferred pharmacy", "Search for a pharmacy"), texts(screen));

        screen.findViewById(R.id.yesDrugAllergiesButton).performClick();
        search(screen, R.id.add_drug_allergy_button, "peni", "Penicillin V");
        screen.findViewById(R.id.yesCurrentMedicationButton).performClick();
        search(screen, R.id.add_current_medications_button, "lis", "Lisinopril 10 MG Oral Tablet");
        assertTrue(texts(screen).containsAll(List.of("Penicillin V", "Add a drug allergy", "Lisinopril 10 MG Oral Tablet", "Add a medication")));
        // saved with the patient: the allergy's codes and the medication's RxCUI, not its synonym id
        assertTrue(settle(() -> String.valueOf(profile.opt("medications")).contains("Lisinopril")));
        // Compared as exact JSON, so both the key order and the numeric code type matter.
        assertEquals("[{\"name_eprescription\":\"Penicillin V\",\"code_drug_allergy_name\":\"PENV\",\"code_type_drug_allergy_name\":1,"
                + "\"rxcui\":\"7984\"}]", String.valueOf(profile.opt("allergies")));
        assertEquals("[{\"name_eprescription\":\"Lisinopril 10 MG Oral Tablet\",\"lexiGenDrugId\":\"d00732\",\"lextDrugSynId\":\"18223\","
                + "\"rxcui\":\"314076\"}]", String.valueOf(profile.opt("medications")));

        // removing the allergy asks first
        ListView allergies = screen.findViewById(R.id.drugAllergyListView);
        row(allergies, "Penicillin V").findViewById(R.id.removeImageButton).performClick();
        // SubmissionSteps.text renders the dialog as title, message and buttons joined by " | ".
        assertEquals("Remove drug allergy | Remove this drug allergy from the list? | No | Yes", SubmissionSteps.text(dialog()));
        press(dialog(), BUTTON_POSITIVE);
        assertTrue(settle(() -> !String.valueOf(profile.opt("allergies")).contains("Penicillin")));
        // The on-screen list and the profile must both drop the allergy.
        assertEquals(0, allergies.getAdapter().getCount());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theSearchAsksTheServerFromThreeCharactersAndAnAllergyAlreadyListedIsNotAddedAgain() {
        EPrescriptionActivity screen = open();
        screen.findViewById(R.id.yesDrugAllergiesButton).performClick();
        // Two characters, "p" then "pe", which stay below the three-character threshold.
        EPrescriptionSearchActivity search = search(screen, R.id.add_drug_allergy_button, "pe", null);
        settle(() -> true);
        assertEquals(List.of(), PrescriptionApi.searches);
        ((EditText) search.findViewById(R.id.autoCompleteSearchField)).append("n");
        ListView list = search.findViewById(R.id.listView);
        row(list, "Penicillin V");
        assertEquals(List.of("Penicillin G", "Penicillin V"), AppRunner.visibleTexts(list));
        // a longer query is filtered from what came back
        ((EditText) search.findViewById(R.id.autoCompleteSearchField)).append("icillin v");
        assertTrue(settle(() -> AppRunner.visibleTexts(list).equals(List.of("Penicillin V"))));
        assertEquals(List.of("allergy:pen"), PrescriptionApi.searches);
        list.performItemClick(list.getChildAt(0), 0, 0);
        back(screen, search);

        // the listed allergy is ticked in the search and picking it again changes nothing; this query is pasted whole
        EPrescriptionSearchActivity again = search(screen, R.id.add_drug_allergy_button, "", null);
        ((EditText) again.findViewById(R.id.autoCompleteSearchField)).setText("penicillin");
        View ticked = row(again.findViewById(R.id.listView), "Penicillin V");
        // A result that is already listed shows the tick.
        assertEquals(View.VISIBLE, ticked.findViewById(R.id.tick_eprescription).getVisibility());
        ListView results = again.findViewById(R.id.listView);
        results.performItemClick(ticked, results.getPositionForView(ticked), 0);
        back(screen, again);
        // Picking the ticked allergy again leaves both the screen's list and the stored array at
        // one entry.
        assertEquals(1, ((ListView) screen.findViewById(R.id.drugAllergyListView)).getAdapter().getCount());
        assertTrue(settle(() -> String.valueOf(profile.opt("allergies")).contains("Penicillin V")));
        assertEquals(1, profile.optJSONArray("allergies").length());
    }

    @Test
    public void thePatientFindsPharmaciesByZipCodeChoosesOneOnTheMapAndItIsSavedAndShownAgain() {
        EPrescriptionActivity screen = open();
        screen.findViewById(R.id.searchAPharmacyButton).performClick();
        MapsActivity maps = opened(screen, MapsActivity.class);
        // The map opens with a confirmation that has to be accepted before the ZIP field and
        // markers appear.
        assertEquals("Select a new location? | Select a new pharmacy location to replace the existing location. | Cancel | Select",
                SubmissionSteps.text(dialog()));
        press(dialog(), BUTTON_POSITIVE);
        // the stand-in map view shows a button for each marker: first the pharmacies around the patient's postal code
        EditText zip = maps.findViewById(R.id.enterAddressEditText);
        LinearLayout map = (LinearLayout) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Each marker on the map view is a button labelled with its latitude and longitude; three
        // are expected around the patient's stored postal code.
        assertTrue(settle(() -> zip.isShown() && map.getChildCount() == 3));
        assertEquals(List.of("30.2676, -97.7429", "30.2811, -97.7532", "30.2458, -97.7361"), AppRunner.visibleTexts(map));
        zip.setText("10011");
        // A new ZIP code replaces the markers; this one leaves a single pharmacy.
        assertTrue(settle(() -> map.getChildCount() == 1));
        SubmissionSteps.find(map, "40.744, -73.996").performClick();
        assertEquals(List.of("Chelsea Pharmacy", "210 W 23rd St, New York, NY 10011, United States", "Choose this pharmacy"),
                AppRunner.visibleTexts(maps.findViewById(R.id.selectedPharmacyLayout)));
        maps.findViewById(R.id.choosePharmacy).performClick();
        back(screen, maps);
        assertTrue(texts(screen).contains("Chelsea Pharmacy\n210 W 23rd St, New York,\nNY 10011, United States"));
        // Besides the profile, the in-memory patient held by PageChangeClickListener.Current is
        // updated with the pharmacy.
        assertTrue(settle(() -> String.valueOf(PageChangeClickListener.Current.getPatient(screen).getPharmacyString()).contains("Chelsea")));
        assertTrue(profile.optString("pharmacy").contains("\"pharmacyID\":\"2001\""));

        // opened again, the screen shows the stored pharmacy
        EPrescriptionActivity again = Robolectric.buildActivity(EPrescriptionActivity.class, screen.getIntent()).setup().get();
        // A rebuilt screen formats the stored address differently from the one just picked, and it
        // hides the search button.
        assertTrue(settle(() -> texts(again).contains("Chelsea Pharmacy\n210 W 23rd St, New York\nNY 10011")));
        assertFalse(again.findViewById(R.id.searchAPharmacyButton).isShown());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void thePharmacyListShowsThePatientsAreaAndReportsAnAreaWithoutPharmacies() throws Exception {
        EPrescriptionActivity screen = open();
        // The fragment is looked up by the tag that the string resource supplies.
        Fragment form = screen.getSupportFragmentManager().findFragmentByTag(screen.getString(R.string.ePrescription_text));
        // no screen of the app opens the list: it answers the form's pharmacy search, as the form's result handling implies
        Intent list = new Intent(screen, SearchPharmacyActivity.class).putExtra("patientID", 0);
        // Started through the fragment with request code 3, so that its result is routed back to
        // the fragment.
        form.startActivityForResult(list, 3);
        SearchPharmacyActivity pharmacies = opened(screen, SearchPharmacyActivity.class);
        ListView listView = pharmacies.findViewById(R.id.listView);
        View row = row(listView, "Riverside Pharmacy,\n85 Riverside Dr");
        assertEquals(3, listView.getAdapter().getCount());
        listView.performItemClick(row, listView.getPositionForView(row), 0);
        back(screen, pharmacies);
        assertTrue(texts(screen).contains("Riverside Pharmacy\n85 Riverside Dr, Austin,\nTX 73344, United States"));

        // a new patient's search goes by the postal code given
        form.startActivityForResult(new Intent(list).putExtra("NewPatientRegistration", true).putExtra("postalCode", "99501"), 3);
        SearchPharmacyActivity none = opened(screen, SearchPharmacyActivity.class);
        // Returning without a pick shows the region toast and leaves the earlier pharmacy in
        // place.
        back(screen, none);
        assertEquals("This service is not available in your region.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(screen).contains("Riverside Pharmacy\n85 Riverside Dr, Austin,\nTX 73344, United States"));
    }

    @Test
    public void theClinicsSettingsHideTheSectionsTheySwitchOff() throws Exception {
        int clinic = Store.accounts.get(steps.doctor).clinics.get(0);
        Store.accounts.get(steps.patient).clinics.add(clinic);
        // After the clinic is linked to the patient, these requirement values leave only the
        // medications section on screen.
        Store.clinics.get(clinic).requirements = new JSONObject().put("allergies", 1).put("medications", 3).put("pharmacy", 1);
        EPrescriptionActivity screen = open();
        assertEquals(List.of("E-prescription details", "Are you taking any medications?", "Yes", "No"), texts(screen));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aNewPatientGivesTheDetailsWhileRegisteringAndTheyAreSentWithTheAccount() {
        LoginActivity login = AppRunner.startLogin();
        login.findViewById(R.id.register_link).performClick();
        PatientInformationActivity form = Robolectric.buildActivity(PatientInformationActivity.class, next(login)).setup().get();
        // Takes login's start-for-result record off its shadow; the form itself was already built
        // from next(login).
        shadowOf(login).getNextStartedActivityForResult();
        ((EditText) form.findViewById(R.id.firstNameField)).setText("Ann");
        ((EditText) form.findViewById(R.id.lastNameField)).setText("Lee");
        form.findViewById(R.id.fButton).performClick();
        ((EditText) form.findViewById(R.id.dateOfBirthField)).setText("Apr 2, 1980");
        ((EditText) form.findViewById(R.id.emailField)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.newPassword)).setText("Secret123");
        ((EditText) form.findViewById(R.id.confirmPassword)).setText("Secret123");
        form.findViewById(R.id.countryText).performClick();
        RegistrationTest.pickCountry(form, "United States");
        ((EditText) form.findViewById(R.id.addressField)).setText("9 Oak St");
        Spinner province = form.findViewById(R.id.provinceSelection);
        // The spinner is selected by scanning its items for the matching state name.
        for (int i = 0; i < province.getCount(); i++) if ("Texas".equals(province.getItemAtPosition(i))) province.setSelection(i);
        ((EditText) form.findViewById(R.id.cityField)).setText("Austin");
        ((EditText) form.findViewById(R.id.postalCodeField)).setText("73301");
        ((EditText) form.findViewById(R.id.mobilePhoneField)).setText("5125550199");
        form.findViewById(R.id.next_skinApp_button).performClick();

        // the registration's e-prescription step: no allergies, no medications, a pharmacy near the postal code
        EPrescriptionActivity screen = opened(form, EPrescriptionActivity.class);
        assertTrue(settle(() -> screen.findViewById(R.id.noDrugAllergiesButton) != null));
        screen.findViewById(R.id.noDrugAllergiesButton).performClick();
        screen.findViewById(R.id.noCurrentMedicationButton).performClick();
        screen.findViewById(R.id.searchAPharmacyButton).performClick();
        MapsActivity maps = opened(screen, MapsActivity.class);
        LinearLayout map = (LinearLayout) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Three markers appear near the postal code typed into the registration form, with no ZIP
        // entered.
        assertTrue(settle(() -> map.getChildCount() == 3));
        SubmissionSteps.find(map, "30.2676, -97.7429").performClick();
        maps.findViewById(R.id.choosePharmacy).performClick();
        back(screen, maps);
        // Register stays disabled until the terms checkbox is ticked.
        assertFalse(screen.findViewById(R.id.registerButton).isEnabled());
        screen.findViewById(R.id.termAndConditionCheckBox).performClick();
        screen.findViewById(R.id.registerButton).performClick();
        // Passes the e-prescription result back to the registration form, which then sends the
        // account.
        back(form, screen);

        assertTrue(settle(() -> Store.find("ann@example.com") != null));
        JSONObject account = Store.find("ann@example.com").profile;
        // Answering "No" stores an empty array rather than leaving the key out.
        assertEquals("[]", String.valueOf(account.opt("allergies")));
        assertEquals("[]", String.valueOf(account.opt("medications")));
        assertTrue(account.optString("pharmacy").contains("\"store_name\":\"Congress Avenue Pharmacy\""));
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
