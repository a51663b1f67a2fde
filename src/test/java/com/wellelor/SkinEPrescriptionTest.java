package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
        steps.stop();
        PrescriptionApi.reset();
    }

    /** Signs in and opens the account tab's "E-prescription details". */
    EPrescriptionActivity open() {
        PatientDashboardActivity dashboard = steps.signIn();
        SubmissionSteps.tab(dashboard, R.id.navigation_account);
        dashboard.findViewById(R.id.ePrescription_button).performClick();
        EPrescriptionActivity screen = Robolectric.buildActivity(EPrescriptionActivity.class, next(dashboard)).setup().get();
        assertTrue(settle(() -> screen.findViewById(R.id.yesDrugAllergiesButton) != null));
        return screen;
    }

    /** Builds the screen the activity started for a result. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(settle(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null));
        assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0].intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that opened it. */
    static void back(Activity from, Activity opened) {
        assertTrue(settle(opened::isFinishing));
        shadowOf(from).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        settle(() -> true);
    }

    /** Opens the search from the section's add button, types the query key by key and picks the result. */
    static EPrescriptionSearchActivity search(EPrescriptionActivity screen, int add, String query, String pick) {
        screen.findViewById(add).performClick();
        EPrescriptionSearchActivity search = opened(screen, EPrescriptionSearchActivity.class);
        EditText field = search.findViewById(R.id.autoCompleteSearchField);
        for (char key : query.toCharArray()) field.append(String.valueOf(key));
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
        assertEquals(List.of("E-prescription details", "Do you have any drug allergies?", "Yes", "No", "Are you taking any medications?",
                "Yes", "No", "Preferred pharmacy", "Search for a pharmacy"), texts(screen));

        screen.findViewById(R.id.yesDrugAllergiesButton).performClick();
        search(screen, R.id.add_drug_allergy_button, "peni", "Penicillin V");
        screen.findViewById(R.id.yesCurrentMedicationButton).performClick();
        search(screen, R.id.add_current_medications_button, "lis", "Lisinopril 10 MG Oral Tablet");
        assertTrue(texts(screen).containsAll(List.of("Penicillin V", "Add a drug allergy", "Lisinopril 10 MG Oral Tablet", "Add a medication")));
        // saved with the patient: the allergy's codes and the medication's RxCUI, not its synonym id
        assertTrue(settle(() -> String.valueOf(profile.opt("medications")).contains("Lisinopril")));
        assertEquals("[{\"name_eprescription\":\"Penicillin V\",\"code_drug_allergy_name\":\"PENV\",\"code_type_drug_allergy_name\":1,"
                + "\"rxcui\":\"7984\"}]", String.valueOf(profile.opt("allergies")));
        assertEquals("[{\"name_eprescription\":\"Lisinopril 10 MG Oral Tablet\",\"lexiGenDrugId\":\"d00732\",\"lextDrugSynId\":\"18223\","
                + "\"rxcui\":\"314076\"}]", String.valueOf(profile.opt("medications")));

        // removing the allergy asks first
        ListView allergies = screen.findViewById(R.id.drugAllergyListView);
        row(allergies, "Penicillin V").findViewById(R.id.removeImageButton).performClick();
        assertEquals("Remove drug allergy | Remove this drug allergy from the list? | No | Yes", SubmissionSteps.text(dialog()));
        press(dialog(), BUTTON_POSITIVE);
        assertTrue(settle(() -> !String.valueOf(profile.opt("allergies")).contains("Penicillin")));
        assertEquals(0, allergies.getAdapter().getCount());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theSearchAsksTheServerFromThreeCharactersAndAnAllergyAlreadyListedIsNotAddedAgain() {
        EPrescriptionActivity screen = open();
        screen.findViewById(R.id.yesDrugAllergiesButton).performClick();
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

        // the listed allergy is ticked in the search and picking it again changes nothing
        EPrescriptionSearchActivity again = search(screen, R.id.add_drug_allergy_button, "penicillin", null);
        View ticked = row(again.findViewById(R.id.listView), "Penicillin V");
        assertEquals(View.VISIBLE, ticked.findViewById(R.id.tick_eprescription).getVisibility());
        ListView results = again.findViewById(R.id.listView);
        results.performItemClick(ticked, results.getPositionForView(ticked), 0);
        back(screen, again);
        assertEquals(1, ((ListView) screen.findViewById(R.id.drugAllergyListView)).getAdapter().getCount());
        assertTrue(settle(() -> String.valueOf(profile.opt("allergies")).contains("Penicillin V")));
        assertEquals(1, profile.optJSONArray("allergies").length());
    }
}
