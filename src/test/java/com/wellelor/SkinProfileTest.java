/*
 * Checks that a clinic's profile requirements reach the patient's profile screen in the skin app.
 * The test links the patient to the doctor's first clinic in Store and sets that clinic's
 * requirements and a stored skin type. It then signs in through SubmissionSteps and opens the
 * profile from the account tab. SubmissionSteps is started before each test and stopped after it,
 * so these Store changes last for one test only.
 */
package com.wellelor;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile in the skin app (run by the pom in the skin variant only): the fields the patient's
 * clinic hides or makes required.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinProfileTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own SubmissionSteps.
     */
    private final SubmissionSteps steps = new SubmissionSteps();

    @Before
    public void start() throws Exception {
        steps.start();
    }

    @After
    public void stop() {
        steps.stop();
    }

    @Test
    public void theClinicHidesTheEthnicityAndMakesTheSkinTypeRequired() throws Exception {
        int clinic = Store.accounts.get(steps.doctor).clinics.get(0);
        Store.accounts.get(steps.patient).clinics.add(clinic);
        // With these requirement values the screen hides the ethnicity row and makes the skin type
        // required, as the checks below show. The stored skin type gives the spinner a chosen
        // value to clear.
        Store.clinics.get(clinic).requirements = new JSONObject().put("ethnicity", 1).put("skin_type", 3);
        Store.accounts.get(steps.patient).profile.put("skin_type", 2);
        PatientDashboardActivity dashboard = steps.signIn();
        SubmissionSteps.tab(dashboard, R.id.navigation_account);
        dashboard.findViewById(R.id.profile_button).performClick();
        PatientInformationActivity profile = Robolectric.buildActivity(PatientInformationActivity.class,
                SubmissionSteps.next(dashboard)).setup().get();
        assertEquals(View.GONE, profile.findViewById(R.id.ethnicityLayout).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.skinTypeLayout).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.optionalSkinTextView).getVisibility());

        // the skin type cleared is refused
        ((Spinner) profile.findViewById(R.id.skinTypeSelection)).setSelection(0);
        // Submit is a menu item, so it is clicked through the shadow activity. Idling the app lets
        // validation finish before the error is read.
        shadowOf(profile).clickMenuItem(R.id.submitButton);
        AppRunner.idle();
        assertEquals("Skin type is required.", String.valueOf(((TextView) profile.findViewById(R.id.skin_type_error_field)).getError()));
        // A screen that is not finishing shows the refused profile stayed open.
        assertFalse(profile.isFinishing());
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
