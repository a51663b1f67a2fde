/*
 * Drives the skin app's patient dashboard and its condition chooser under Robolectric. Each test
 * seeds data through SubmissionSteps, Payments and SubmissionApi, signs in and clicks views. It
 * then reads the intent the app started with next(), which also removes it from the activity's
 * queue of started screens. The first test walks the dashboard's tabs and account rows. The second
 * follows a chosen condition, or a typed one, into the extras of the body map's intent.
 */
package com.wellelor;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.wellelor.server.Payments;
import com.wellelor.server.SubmissionApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.wellelor.SubmissionSteps.next;
import static com.wellelor.SubmissionSteps.tab;
import static com.wellelor.SubmissionSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The skin submission app (run by the pom in the skin variant only): the patient's dashboard and
 * choosing the skin condition a consultation is about.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SkinSubmissionTest {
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
    public void theDashboardsTabsShowTheirContentAndTheAccountRowsOpenWhatTheyName() throws Exception {
        // steps.spot() gives the records tab an entry, checked below as its row. The card ending
        // 4242 is what the account's card row shows.
        steps.spot();
        Payments.putCardOnFile(SubmissionSteps.EMAIL, "4242", "Visa");
        PatientDashboardActivity dashboard = steps.signIn();
        // The home tab's texts come first, then the four bottom navigation labels, in the order
        // texts() reads them.
        assertEquals(List.of("Welcome to WelleLor Skin", "Have a dermatologist review a skin concern.", "Start a consultation",
                "Book an appointment", "Home", "My records", "Notifications", "Account"), texts(dashboard));
        dashboard.findViewById(R.id.start_consultation).performClick();
        assertEquals(ConditionSelectionActivity.class.getName(), next(dashboard).getComponent().getClassName());

        tab(dashboard, R.id.navigation_records);
        // Records load asynchronously, so the test waits with settle for the seeded spot's row
        // instead of reading at once.
        assertTrue(AppRunner.settle(() -> texts(dashboard).contains("Spot 1: Back")));
        assertEquals("My records", texts(dashboard).get(0));
        tab(dashboard, R.id.navigation_notifications);
        assertEquals("Notifications", texts(dashboard).get(0));

        tab(dashboard, R.id.navigation_account);
        assertEquals(List.of("Account", "Pat Lee", SubmissionSteps.EMAIL, "Profile", "E-prescription details", "Appointment",
                "Credit card", "Insurance card", "Settings", "Licences", "Sign out"), texts(dashboard).subList(0, 11));
        // Each pair is a row's view id and the screen its click must start. next() takes each
        // started intent off the queue, so each row's check sees only its own intent.
        Object[][] rows = {{R.id.profile_button, PatientInformationActivity.class}, {R.id.ePrescription_button, EPrescriptionActivity.class},
                {R.id.insurance_card_button, InsuranceCardLayoutActivity.class}, {R.id.settings_button, SettingsActivity.class},
                {R.id.licenses_button, SettingsLicensesActivity.class}};
        for (Object[] row : rows) {
            dashboard.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), next(dashboard).getComponent().getClassName());
        }
        // the card row shows the card on file over the dashboard, to be replaced if the patient wishes
        dashboard.findViewById(R.id.credit_card_button).performClick();
        // The card panel opens over the dashboard, not as a new screen. The test therefore waits
        // for its texts, including the card's last four digits, rather than for an intent.
        assertTrue(AppRunner.settle(() -> texts(dashboard).containsAll(List.of("Save and continue", "Credit card", "•••• 4242"))));
        dashboard.findViewById(R.id.logout_button).performClick();
        // Signing out starts the login screen, finishes the dashboard and leaves HttpRequest
        // without a session.
        assertEquals(LoginActivity.class.getName(), next(dashboard).getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        assertFalse(HttpRequest.isLoggedIn());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theConditionChosenFromTheServersListGoesToTheBodyMap() throws Exception {
        // The grid shows conditions in the order they are added here, so position 1 is the hair
        // loss entry.
        SubmissionApi.addCondition("skin_growth", "Skin Growth (mole or spot)");
        SubmissionApi.addCondition("hair_loss", "Hair Loss");
        SubmissionApi.addCondition("other", "Something else");
        PatientDashboardActivity dashboard = steps.signIn();
        dashboard.findViewById(R.id.start_consultation).performClick();
        ConditionSelectionActivity conditions = Robolectric.buildActivity(ConditionSelectionActivity.class, next(dashboard)).setup().get();
        GridView grid = conditions.findViewById(R.id.conditionsGridView);
        // The grid fills once the server's list arrives; three children mean all three conditions
        // are laid out.
        assertTrue(AppRunner.settle(() -> grid.getChildCount() == 3));
        // The long name is shown with a line break before its bracket. The last entry shows its
        // label in brackets, as an empty field to type into. subList(1, 6) skips the screen's
        // first text.
        assertEquals(List.of("What would you like a doctor to look at?", "Skin Growth \n(mole or spot)", "Hair Loss", "[Something else]", "Next"),
                texts(conditions).subList(1, 6));
        // Next stays disabled until a condition is chosen.
        assertFalse(conditions.findViewById(R.id.nextActivityButton).isEnabled());

        // Clicking position 1 picks the second condition added. The intent below therefore carries
        // its key and label, spot type 1, the derm tech task and the submission flag.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        conditions.findViewById(R.id.nextActivityButton).performClick();
        Intent bodyMap = next(conditions);
        assertEquals(BodyMapActivity.class.getName(), bodyMap.getComponent().getClassName());
        assertEquals("hair_loss", bodyMap.getStringExtra("selectedConditionKey"));
        assertEquals("Hair Loss", bodyMap.getStringExtra("selectedConditionValue"));
        assertEquals(1, bodyMap.getIntExtra("intent_spot_type", -1));
        assertEquals(BodyMapActivity.DERM_TECH_REQUEST, bodyMap.getIntExtra("task", -1));
        assertTrue(bodyMap.getBooleanExtra("dermtech submission", false));

        // or the patient types the condition in
        ((EditText) grid.getChildAt(2).findViewById(R.id.conditionEditText)).setText("Itchy rash");
        // Typing into the last entry's field enables Next without a click on its tile.
        assertTrue(conditions.findViewById(R.id.nextActivityButton).isEnabled());
        conditions.findViewById(R.id.nextActivityButton).performClick();
        bodyMap = next(conditions);
        assertEquals("other", bodyMap.getStringExtra("selectedConditionKey"));
        assertEquals("Itchy rash", bodyMap.getStringExtra("selectedConditionValue"));
        // A typed condition goes out with key other, the typed words as its value and spot type 2,
        // where a listed one had 1.
        assertEquals(2, bodyMap.getIntExtra("intent_spot_type", -1));
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
