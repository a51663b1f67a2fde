/*
 * Drives the DermTech patient flow under Robolectric against a local server that listens on
 * 127.0.0.1. Each test seeds that server through SubmissionApi, Payments and Store, then signs in,
 * opens the submission screen, picks a doctor and a payment mode, and checks both what the screens
 * show and the JSON the server received. The shared SubmissionSteps instance holds the doctor id,
 * patient id, server and policy, so start must run before each test and stop after it. Activities
 * the app starts are caught with next and built by hand. Wizard results are handed back to the
 * submission screen with receiveResult.
 */
package com.wellelor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelor.server.Payments;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;
import com.wellelor.server.SubmissionApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.wellelor.SubmissionSteps.dialog;
import static com.wellelor.SubmissionSteps.doctors;
import static com.wellelor.SubmissionSteps.next;
import static com.wellelor.SubmissionSteps.press;
import static com.wellelor.SubmissionSteps.row;
import static com.wellelor.SubmissionSteps.tab;
import static com.wellelor.SubmissionSteps.text;
import static com.wellelor.SubmissionSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The DermTech submission app (run by the pom in the dermtech variant only): a spot submitted to a
 * doctor, its questionnaire and payment, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DermtechSubmissionTest {
    /**
     * One instance per test, because JUnit creates a new test object for each method; it carries
     * the seeded doctor, patient, server and policy that the tests read through steps.doctor,
     * steps.patient and steps.server.
     */
    private final SubmissionSteps steps = new SubmissionSteps();

    @Before
    public void start() throws Exception {
        // Runs before every test, so each one starts from the state SubmissionSteps sets up rather
        // than from what an earlier test left behind.
        steps.start();
    }

    @After
    public void stop() {
        // Paired with start; without it, state seeded by one test would still be there when the
        // next test begins.
        steps.stop();
    }

    @Test
    public void aSpotIsSubmittedToADoctorFromTheServerPaidByCardAndShowsAsSubmitted() throws Exception {
        // The doctor's policy is registered before the spot and the sign-in, so the doctor list
        // built by openSubmission already contains this doctor.
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy());
        steps.spot();
        // the patient's card is on file with the payment service, which (here, in the test) charges it
        Payments.putCardOnFile(SubmissionSteps.EMAIL, "4242", "Visa");
        // Without this call the same card is refused;
        // aChargeThePaymentServiceRefusesLeavesTheCaseUnsubmitted leaves it out to get that
        // outcome.
        Payments.servicePays();
        PatientDashboardActivity dashboard = steps.signIn();
        SubmissionActivity submission = steps.openSubmission(dashboard);

        View doctor = doctors(submission).getChildAt(0);
        // The row lists state, name, specialty, contact, city and the two payment modes; the cash
        // price of 50.00 USD comes from SubmissionSteps.policy().
        assertEquals(List.of("TX", "Dana Reyes", "Dermatology", "doc@example.com clinic", "Austin", "Cash / HSA payment (50.00 USD)",
                "Medical insurance"), AppRunner.visibleTexts(doctor));
        // With cash chosen and a card already on file, the row shows the stored card's last four
        // digits instead of asking for a card.
        doctor.findViewById(R.id.cash_hsa).performClick();
        assertEquals("•••• 4242", ((TextView) doctor.findViewById(R.id.cc_number_text_view)).getText().toString());
        doctor.findViewById(R.id.addCouponTextView).performClick();
        ((EditText) doctor.findViewById(R.id.couponCodeEditText)).setText("spring20");
        doctor.findViewById(R.id.applyButton).performClick();
        // The lowercase code is accepted: 50.00 less 20 % is 40.00. The price is refreshed after a
        // server round trip, so the check waits for it.
        assertTrue(AppRunner.settle(() -> texts(submission).contains("Cash / HSA payment (40.00 USD)")));
        // The button reads Submit rather than Continue because a card is on file; compare the
        // second test, where there is none.
        assertEquals("Submit", ((TextView) submission.findViewById(R.id.orderButton)).getText().toString());
        submission.findViewById(R.id.orderButton).performClick();
        Dialog confirm = dialog();
        // The dialog text is its title and buttons joined with " | ".
        assertEquals("Submit this case? | Cancel | Submit", text(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        // After the confirmation the app leaves for the dashboard; the submission is read from the
        // server only after that, so the charge and the post have both finished.
        Intent home = next(submission);
        JSONObject sent = SubmissionApi.submissions().get(0);
        assertEquals(steps.doctor, sent.getInt("doctor_id"));
        // The amount charged is the discounted 40.00, not the listed 50.00.
        assertEquals(40.0, sent.getDouble("amount_charged"), 0.001);
        assertFalse(sent.getBoolean("use_medical_insurance"));
        // The captured intent is used to build the next dashboard, which opens with the "Case
        // submitted" dialog.
        PatientDashboardActivity after = Robolectric.buildActivity(PatientDashboardActivity.class, home).setup().get();
        Dialog submitted = dialog();
        assertTrue(text(submitted).startsWith("Case submitted"));
        press(submitted, DialogInterface.BUTTON_NEUTRAL);
        tab(after, R.id.navigation_records);
        ListView records = after.findViewById(R.id.listView);
        // The first two visible texts of the records list are the section header and the spot's
        // title.
        assertEquals(List.of("Submitted", "Spot 1: Back"), AppRunner.visibleTexts(records).subList(0, 2));
        assertTrue(AppRunner.visibleTexts(row(records, "Spot 1: Back")).contains("Submitted to Dana Reyes"));
        // AppRunner.crashes collects errors raised on the app's threads during the test; it must
        // stay empty.
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aCardEnteredForTheCaseIsCheckedAndSentToThePaymentServiceWhichCannotBeReachedSoNothingIsPaid() throws Exception {
        // Same setup as the first test, except no card is put on file and the payment service is
        // not told to pay.
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy());
        steps.spot();
        SubmissionActivity submission = steps.openSubmission(steps.signIn());
        View doctor = doctors(submission).getChildAt(0);
        doctor.findViewById(R.id.cash_hsa).performClick();
        // no card on file: the order goes to the wizard's payment step
        assertEquals("Continue", ((TextView) submission.findViewById(R.id.orderButton)).getText().toString());
        submission.findViewById(R.id.orderButton).performClick();
        Intent wizardIntent = next(submission);
        // The extra tells the wizard to open on its payment step instead of the questionnaire.
        assertTrue(wizardIntent.getBooleanExtra(SubmissionWizardActivity.CREDIT_CARD_INFO_REQUIRED_EXTRA, false));
        org.robolectric.android.controller.ActivityController<SubmissionWizardActivity> wizardScreen =
                Robolectric.buildActivity(SubmissionWizardActivity.class, wizardIntent).setup();
        SubmissionWizardActivity wizard = wizardScreen.get();
        // The form is added to the wizard after setup, so the test waits for it to appear.
        assertTrue(AppRunner.settle(() -> wizard.findViewById(R.id.credit_card_form) != null));
        assertEquals("Payment information", texts(wizard).get(0));
        // The name on the card is prefilled from the signed-in patient's profile.
        assertEquals("Pat Lee", ((EditText) wizard.findViewById(R.id.cc_name_text)).getText().toString());

        View save = wizard.findViewById(R.id.saveButton);
        // The card number field is the form's first child; it is reached by position because the
        // test gives it no id.
        EditText number = (EditText) ((ViewGroup) wizard.findViewById(R.id.credit_card_form)).getChildAt(0);
        ((EditText) wizard.findViewById(R.id.expiryMonth)).setText("12");
        ((EditText) wizard.findViewById(R.id.expiryYear)).setText("2030");
        ((EditText) wizard.findViewById(R.id.cvv)).setText("123");
        // Worked check: counting from the right, every second digit 4 is doubled to 8, so the
        // sixteen digits sum to 8 × (8 + 2) = 80, which is divisible by 10. With the last digit 1
        // the sum is 79, so Save stays disabled.
        number.setText("4242 4242 4242 4241");
        assertFalse("a number failing the checksum is not accepted", save.isEnabled());
        number.setText("4242 4242 4242 4242");
        assertTrue(save.isEnabled());
        save.performClick();

        // the card's token is asked of the payment service, which cannot be reached
        assertTrue(AppRunner.settle(() -> "An unexpected error occurred with the card.".equals(ShadowToast.getTextOfLatestToast())));
        // After the error, Save is enabled again and the wizard stays open on the same step, so
        // the patient can try again.
        assertTrue(AppRunner.settle(save::isEnabled));
        assertFalse(wizard.isFinishing());
        assertEquals("Payment information", texts(wizard).get(0));
        // The card never reached the server, so no case was posted.
        assertTrue(SubmissionApi.submissions().isEmpty());

        // saved again, and the wizard closed before the payment service answers
        save.performClick();
        // Destroys the wizard while the second token request may still be running; the check after
        // idle shows its late answer does not crash the app.
        wizardScreen.pause().stop().destroy();
        AppRunner.idle();
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aChargeThePaymentServiceRefusesLeavesTheCaseUnsubmitted() throws Exception {
        // No call to Payments.servicePays() in this test, so the charge of the card on file is
        // refused.
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy());
        steps.spot();
        Payments.putCardOnFile(SubmissionSteps.EMAIL, "4242", "Visa");
        PatientDashboardActivity dashboard = steps.signIn();
        SubmissionActivity submission = steps.openSubmission(dashboard);
        doctors(submission).getChildAt(0).findViewById(R.id.cash_hsa).performClick();
        submission.findViewById(R.id.orderButton).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // A refused charge closes the submission screen and shows a toast, not a dialog.
        assertTrue(AppRunner.settle(submission::isFinishing));
        assertEquals("The submission failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(SubmissionApi.submissions().isEmpty());
        tab(dashboard, R.id.navigation_records);
        // Back on the dashboard the spot's record still shows as not submitted.
        assertTrue(AppRunner.visibleTexts(row(dashboard.findViewById(R.id.listView), "Spot 1: Back")).contains("Not submitted yet"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewSpotPhotographedAndSentWithTheInsuranceCardOnFileAndNoAmountShowsAsSubmitted() throws Exception {
        // Runs with Robolectric's native graphics mode, and the spot here is photographed new
        // rather than created by steps.spot().
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy());
        // Store.saveFile returns the stored file's path, and this base makes it a full URL on the
        // local server, so the app can download the insurance card photos.
        String base = "http://127.0.0.1:" + steps.server.port();
        Store.accounts.get(steps.patient).profile.put("insurance_card_front", base + Store.saveFile("front.png", "image/png", SubmissionSteps.png()))
                .put("insurance_card_back", base + Store.saveFile("back.png", "image/png", SubmissionSteps.png()));
        SubmissionActivity submission = steps.openSubmissionOfNewSpot(steps.signIn());
        View doctor = doctors(submission).getChildAt(0);
        // With insurance chosen, the coupon link is hidden. Because both card photos are already
        // on the profile, the order button reads Submit with no wizard step in between.
        doctor.findViewById(R.id.medical_insurance).performClick();
        // no coupon with insurance; the card's photos came with the profile, so the case can go
        assertFalse(doctor.findViewById(R.id.addCouponTextView).isShown());
        assertEquals("Submit", ((TextView) submission.findViewById(R.id.orderButton)).getText().toString());
        submission.findViewById(R.id.orderButton).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent home = next(submission);
        JSONObject sent = SubmissionApi.submissions().get(0);
        assertTrue(sent.getBoolean("use_medical_insurance"));
        // Insurance cases post a total of zero and a charge of zero.
        assertEquals(0, sent.getDouble("total_amount"), 0);
        assertEquals(0, sent.getDouble("amount_charged"), 0);
        // the records tab, once the dashboard has downloaded the spot's records, shows the case
        PatientDashboardActivity after = Robolectric.buildActivity(PatientDashboardActivity.class, home).setup().get();
        // This closes the "Case submitted" dialog that the new dashboard opens with.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        tab(after, R.id.navigation_records);
        ListView records = after.findViewById(R.id.listView);
        // The wait ends once either status line appears, meaning the records have been downloaded;
        // its result is not checked, because the next assertion does the checking.
        AppRunner.settle(() -> AppRunner.visibleTexts(records).stream().anyMatch(text -> text.startsWith("Not submitted") || text.startsWith("Submitted to")));
        // The whole list is passed as the failure message so that a missing row shows what was
        // listed.
        assertTrue(AppRunner.visibleTexts(records).toString(), AppRunner.visibleTexts(row(records, "Spot 1: Chest")).contains("Submitted to Dana Reyes"));
    }

    @Test
    public void thePriceIsTheDoctorsPackageLessTheCouponAndAWrongCodeIsRefused() throws Exception {
        // Bundle prices are picked by spot count; with one spot the 1-mole bundle applies, so the
        // price is 49.90 USD and the 3-mole price of 120 is not used.
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy()
                .put("bundle_prices", new JSONArray().put(new JSONObject().put("number_of_moles", 1).put("currency", "usd").put("price", 49.9))
                        .put(new JSONObject().put("number_of_moles", 3).put("currency", "usd").put("price", 120))));
        // A second doctor account (role 2) with its own policy in CAD, so the list holds two
        // doctors in order: Dana Reyes, then Ari Cole.
        int other = StandInServer.addAccount("doc2@example.com", "Doctor123", 2);
        Store.accounts.get(other).profile.put("first_name", "Ari").put("last_name", "Cole");
        SubmissionApi.addPolicy(other, new JSONObject().put("bundle_prices", new JSONArray()
                .put(new JSONObject().put("number_of_moles", 1).put("currency", "cad").put("price", 80))).put("credit_card", true));
        steps.spot();
        Payments.putCardOnFile(SubmissionSteps.EMAIL, "4242", "Visa");
        Payments.servicePays();
        SubmissionActivity submission = steps.openSubmission(steps.signIn());
        ListView doctors = doctors(submission);
        assertEquals(2, doctors.getChildCount());
        View first = doctors.getChildAt(0);
        assertTrue(texts(submission).contains("Cash / HSA payment (49.90 USD)"));
        first.findViewById(R.id.cash_hsa).performClick();
        first.findViewById(R.id.addCouponTextView).performClick();
        EditText code = first.findViewById(R.id.couponCodeEditText);
        code.setText("WINTER50");
        first.findViewById(R.id.applyButton).performClick();
        // An unknown code is shown as an error on the field and leaves the price unchanged.
        assertEquals("This discount code is not valid.", String.valueOf(code.getError()));
        assertTrue(texts(submission).contains("Cash / HSA payment (49.90 USD)"));
        code.setText("SPRING20");
        first.findViewById(R.id.applyButton).performClick();
        // 49.90 less 20 %
        assertTrue(AppRunner.settle(() -> texts(submission).contains("Cash / HSA payment (39.92 USD)")));

        // another doctor: that doctor's price, the coupon dropped
        doctors.performItemClick(doctors.getChildAt(1), 1, 1);
        // Selecting the second doctor, at position 1 with id 1, shows that doctor's 80.00 CAD
        // price.
        assertTrue(AppRunner.settle(() -> texts(submission).contains("Cash / HSA payment (80.00 CAD)")));
        doctors.performItemClick(doctors.getChildAt(0), 0, 0);
        // Going back to the first doctor shows the undiscounted 49.90 again: the coupon does not
        // survive a change of doctor.
        assertTrue(AppRunner.settle(() -> texts(submission).contains("Cash / HSA payment (49.90 USD)")));
        doctors.getChildAt(0).findViewById(R.id.cash_hsa).performClick();
        submission.findViewById(R.id.orderButton).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        next(submission);
        JSONObject sent = SubmissionApi.submissions().get(0);
        // No coupon is sent (id 0), and the full bundle price is charged.
        assertEquals(0, sent.getInt("coupon_id"));
        assertEquals(49.9, sent.getDouble("amount_charged"), 0.001);
    }

    @Test
    public void theQuestionnaireAsksItsQuestionsSectionBySectionAndItsAnswersGoWithTheCase() throws Exception {
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy());
        // Installs the two-section questionnaire built below; with it set, the submission screen
        // first starts the wizard, which next captures.
        SubmissionApi.setCompanyQuestionnaire(questionnaire());
        steps.spot();
        SubmissionActivity submission = steps.openSubmission(steps.signIn());
        Intent wizardIntent = next(submission);
        SubmissionWizardActivity wizard = Robolectric.buildActivity(SubmissionWizardActivity.class, wizardIntent).setup().get();
        ListView questions = wizard.findViewById(R.id.questionsList);
        // The wizard's heading is the questionnaire's title, and the section title comes first in
        // its list.
        assertEquals("About your spot", texts(wizard).get(0));
        assertEquals(List.of("Changes", "1. Has the spot changed recently?", "Yes", "No", "Continue"), questionnaire(wizard));

        // a required question left unanswered keeps the section
        wizard.findViewById(R.id.questionnaire_next_btn).performClick();
        Dialog incomplete = dialog();
        // Question 1 is required and was left unanswered, so Continue shows this dialog and stays
        // on the section.
        assertEquals("Incomplete answers | Please answer question 1 to continue. | OK", text(incomplete));
        press(incomplete, DialogInterface.BUTTON_POSITIVE);

        // "Yes" brings the question that depends on it, with an "Other" choice
        choose(questions, "Yes");
        // Question 2 depends on option 101 of question 1 under rule 0, so it appears only once Yes
        // is chosen; allows_other adds the Other choice.
        assertEquals(List.of("Changes", "1. Has the spot changed recently?", "Yes", "No", "2. How has it changed?", "Size", "Colour",
                "Shape", "Other", "Continue"), questionnaire(wizard));
        choose(questions, "Size");
        choose(questions, "Other");
        // Choosing Other shows the free-text field of that question's row.
        EditText other = (EditText) row(questions, "2. How has it changed?").findViewById(R.id.list_answer_text);
        assertTrue(other.isShown());
        other.setText("It bleeds");
        wizard.findViewById(R.id.questionnaire_next_btn).performClick();
        // The second section replaces the first once the section switch is done; the wait ends
        // when its title appears.
        AppRunner.settle(() -> questionnaire(wizard).contains("Anything else"));
        assertEquals(List.of("Anything else", "1. Anything else the doctor should know?", "[Your answer]", "Continue"), questionnaire(wizard));
        ((EditText) row(questions, "1. Anything else the doctor should know?").findViewById(R.id.list_answer_text)).setText("Itches at night");
        wizard.findViewById(R.id.questionnaire_next_btn).performClick();

        // the answers come back to the submission screen, which sends them with the case
        AppRunner.settle(wizard::isFinishing);
        // Robolectric does not pass a finished activity's result back on its own, so the wizard's
        // result code and intent are delivered to the submission screen by hand.
        org.robolectric.Shadows.shadowOf(submission).receiveResult(wizardIntent, org.robolectric.Shadows.shadowOf(wizard).getResultCode(),
                org.robolectric.Shadows.shadowOf(wizard).getResultIntent());
        View doctor = doctors(submission).getChildAt(0);
        doctor.findViewById(R.id.cash_hsa).performClick();
        doctor.findViewById(R.id.addCouponTextView).performClick();
        ((EditText) doctor.findViewById(R.id.couponCodeEditText)).setText("FREE100");
        doctor.findViewById(R.id.applyButton).performClick();
        submission.findViewById(R.id.orderButton).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        next(submission);
        JSONObject answers = SubmissionApi.submissions().get(0).getJSONObject("questionnaire_answers");
        // Answers are grouped by section form_uuid and keyed by field form_uuid; the radio answer
        // is sent as an array holding the chosen option id.
        assertEquals("[101]", answers.getJSONObject("s-1").getJSONArray("f-11").toString());
        // Checked options are sent by id, and the Other text follows them as an object.
        assertEquals("[121,{\"other\":\"It bleeds\"}]", answers.getJSONObject("s-1").getJSONArray("f-12").toString());
        assertEquals("Itches at night", answers.getJSONObject("s-2").getString("f-21"));
        // The questionnaire's own id, 7, goes with the answers under meta.
        assertEquals(7, answers.getJSONObject("meta").getInt("form_id"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void dependentQuestionsFollowTheirRulesAndOnlyShownQuestionsAreRequiredOrSent() throws Exception {
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy());
        // Section 5 holds one question for each dependency rule: 52 is shown unless Leg (513) is
        // chosen (rule 1); 54 only while Bleeding (533) is among the checked options (rule 2); 55
        // only while Itch (531) is not (rule 3); and 61 in section 6 only when Face (511) is
        // chosen (rule 0).
        JSONObject where = field(51, "Where is it?", Question.typeMultipleChoiceDropdown, true)
                .put("field_options", new JSONArray().put(option(511, "Face")).put(option(512, "Arm")).put(option(513, "Leg")));
        JSONObject sun = field(52, "Is it on skin the sun reaches?", Question.typeSingleCheckbox, false)
                .put("field_options", new JSONArray().put(option(521, "Yes")))
                .put("dependency", new JSONObject().put("field_id", 51).put("section_id", 5).put("value", "513").put("rule", 1));
        JSONObject symptoms = field(53, "Which symptoms?", Question.typeMultipleChoiceCheckbox, false)
                .put("field_options", new JSONArray().put(option(531, "Itch")).put(option(532, "Pain")).put(option(533, "Bleeding")));
        JSONObject bleeding = field(54, "How much does it bleed?", Question.typeSingleLineText, true)
                .put("dependency", new JSONObject().put("field_id", 53).put("section_id", 5).put("value", "533").put("rule", 2));
        JSONObject besides = field(55, "What do you feel besides itching?", Question.typeSingleLineText, true)
                .put("dependency", new JSONObject().put("field_id", 53).put("section_id", 5).put("value", "531").put("rule", 3));
        JSONObject eye = field(61, "Is it near an eye?", Question.typeMultipleChoiceRadio, true)
                .put("field_options", new JSONArray().put(option(611, "Yes")).put(option(612, "No")))
                .put("dependency", new JSONObject().put("field_id", 51).put("section_id", 5).put("value", "511").put("rule", 0));
        SubmissionApi.setCompanyQuestionnaire(new JSONObject().put("id", 8).put("title", "Your spot").put("sections", new JSONArray()
                .put(new JSONObject().put("id", 5).put("form_uuid", "s-5").put("title", "Symptoms")
                        .put("fields", new JSONArray().put(where).put(sun).put(symptoms).put(bleeding).put(besides)))
                .put(new JSONObject().put("id", 6).put("form_uuid", "s-6").put("title", "Face").put("fields", new JSONArray().put(eye)))));
        steps.spot();
        SubmissionActivity submission = steps.openSubmission(steps.signIn());
        Intent wizardIntent = next(submission);
        SubmissionWizardActivity wizard = Robolectric.buildActivity(SubmissionWizardActivity.class, wizardIntent).setup().get();
        ListView questions = wizard.findViewById(R.id.questionsList);
        // "differs from Leg" and "lacks Itch" hold while nothing is chosen; "contains Bleeding" does not
        assertEquals(List.of("Symptoms", "1. Where is it?", "Face", "Arm", "Leg", "2. Is it on skin the sun reaches?", " ",
                "3. Which symptoms?", "Itch", "Pain", "Bleeding", "4. What do you feel besides itching?", "[Your answer]", "Continue"),
                questionnaire(wizard));

        choose(questions, "Leg");
        choose(questions, "Itch");
        choose(questions, "Bleeding");
        // Choosing Leg hides question 52. Itch hides 55, and Bleeding shows 54, which now takes
        // number 3.
        assertEquals(List.of("Symptoms", "1. Where is it?", "Face", "Arm", "Leg", "2. Which symptoms?", "Itch", "Pain", "Bleeding",
                "3. How much does it bleed?", "[Your answer]", "Continue"), questionnaire(wizard));
        wizard.findViewById(R.id.questionnaire_next_btn).performClick();
        Dialog incomplete = dialog();
        // Question 54 is required and now shown, so it blocks the section until answered.
        assertEquals("Incomplete answers | Please answer question 3 to continue. | OK", text(incomplete));
        press(incomplete, DialogInterface.BUTTON_POSITIVE);
        ((EditText) row(questions, "3. How much does it bleed?").findViewById(R.id.list_answer_text)).setText("A few drops");
        // the face section has nothing to ask about a leg: the questionnaire ends here
        wizard.findViewById(R.id.questionnaire_next_btn).performClick();
        // Continue from the last section finishes the wizard, because section 6's only question is
        // hidden with Leg chosen.
        AppRunner.settle(wizard::isFinishing);
        org.robolectric.Shadows.shadowOf(submission).receiveResult(wizardIntent, org.robolectric.Shadows.shadowOf(wizard).getResultCode(),
                org.robolectric.Shadows.shadowOf(wizard).getResultIntent());

        View doctor = doctors(submission).getChildAt(0);
        doctor.findViewById(R.id.cash_hsa).performClick();
        doctor.findViewById(R.id.addCouponTextView).performClick();
        ((EditText) doctor.findViewById(R.id.couponCodeEditText)).setText("FREE100");
        doctor.findViewById(R.id.applyButton).performClick();
        submission.findViewById(R.id.orderButton).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        next(submission);
        JSONObject answers = SubmissionApi.submissions().get(0).getJSONObject("questionnaire_answers");
        // Only questions that are shown are sent: 52 and 55 are absent. The dropdown answer is a
        // single id, not an array.
        assertEquals("{\"f-51\":513,\"f-53\":[531,533],\"f-54\":\"A few drops\"}", answers.getJSONObject("s-5").toString());
        // A section with nothing shown sends no entry at all.
        assertFalse(answers.has("s-6"));
    }

    @Test
    public void backStepsToThePreviousSectionThenLeavesTheQuestionnaireAndTheSubmission() throws Exception {
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy());
        SubmissionApi.setCompanyQuestionnaire(questionnaire());
        steps.spot();
        SubmissionActivity submission = steps.openSubmission(steps.signIn());
        Intent wizardIntent = next(submission);
        SubmissionWizardActivity wizard = Robolectric.buildActivity(SubmissionWizardActivity.class, wizardIntent).setup().get();
        ListView questions = wizard.findViewById(R.id.questionsList);
        // No keeps question 2 hidden, so the first section can be left with one answer.
        choose(questions, "No");
        wizard.findViewById(R.id.questionnaire_next_btn).performClick();
        assertEquals("Anything else", questionnaire(wizard).get(0));

        // Back in the second section returns to the first section rather than leaving the wizard.
        wizard.onBackPressed();
        // the first section again, with its answer
        assertEquals(List.of("Changes", "1. Has the spot changed recently?", "Yes", "No", "Continue"), questionnaire(wizard));
        // The answer given before is kept across the section change.
        assertTrue(((android.widget.CheckedTextView) SubmissionSteps.find(questions, "No")).isChecked());
        assertFalse(wizard.isFinishing());
        // Back in the first section finishes the wizard as cancelled.
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(wizard).getResultCode());
        org.robolectric.Shadows.shadowOf(submission).receiveResult(wizardIntent, org.robolectric.Shadows.shadowOf(wizard).getResultCode(),
                org.robolectric.Shadows.shadowOf(wizard).getResultIntent());
        // A cancelled questionnaire also closes the submission screen, and nothing is posted.
        assertTrue(submission.isFinishing());
        assertTrue(SubmissionApi.submissions().isEmpty());
    }

    @Test
    public void theDermTechDashboardShowsItsHelpOnceAndItsOwnHomeAndAccountRows() throws Exception {
        // No doctor policy is needed here, because no submission is started.
        steps.spot();
        PatientDashboardActivity dashboard = steps.signIn();
        // the first start shows the help page over the dashboard
        View help = dashboard.findViewById(R.id.web_view_layout);
        assertTrue(help.isShown());
        dashboard.findViewById(R.id.button_learn_more).performClick();
        // Learn more opens the URL stored in the url_learn_more string resource.
        assertEquals(dashboard.getString(R.string.url_learn_more), next(dashboard).getDataString());
        dashboard.findViewById(R.id.button_get_started).performClick();
        assertFalse(help.isShown());
        // The help page is hidden at once; the dashboard's own texts show up once loading is done.
        assertTrue(AppRunner.settle(() -> texts(dashboard).contains("Continue a submission")));
        assertEquals(List.of("Welcome to DermTech", "Have a dermatologist review a skin concern.", "Submit images", "Continue a submission",
                "Check results", "Home", "My records", "Notifications", "Account"), texts(dashboard));

        dashboard.findViewById(R.id.start_consultation).performClick();
        Intent bodyMap = next(dashboard);
        assertEquals(BodyMapActivity.class.getName(), bodyMap.getComponent().getClassName());
        // Add a spot starts the body map in its ADD task, marked as a DermTech submission.
        assertEquals(BodyMapActivity.ADD, bodyMap.getIntExtra("task", -1));
        assertTrue(bodyMap.getBooleanExtra("dermtech submission", false));
        dashboard.findViewById(R.id.check_results).performClick();
        // Check results switches to the notifications tab, and back returns to home.
        assertTrue(AppRunner.settle(() -> "Notifications".equals(texts(dashboard).get(0))));
        dashboard.onBackPressed();
        assertTrue(AppRunner.settle(() -> texts(dashboard).contains("Continue a submission")));
        dashboard.findViewById(R.id.continue_submission).performClick();
        // Continue a submission opens the records tab, where the unsubmitted spot is listed.
        assertTrue(AppRunner.settle(() -> texts(dashboard).containsAll(List.of("My records", "Not submitted yet", "Spot 1: Back"))));

        tab(dashboard, R.id.navigation_account);
        assertEquals(List.of("Account", "Pat Lee", SubmissionSteps.EMAIL, "Profile", "My health records", "Settings", "Licences",
                "Version 4.2.2 (4202)", "Sign out", "Close account"), texts(dashboard).subList(0, 10));
        // a second start has no help page
        PatientDashboardActivity again = Robolectric.buildActivity(PatientDashboardActivity.class,
                new Intent(dashboard, PatientDashboardActivity.class)).setup().get();
        // Whether the help page was seen is kept beyond the first dashboard instance, so a new
        // instance opens without it.
        assertFalse(again.findViewById(R.id.web_view_layout).isShown());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void whereNoDoctorServesThePatientsRegionTheSubmissionEndsOnTheRecords() throws Exception {
        // The doctor serves only Canada, so the list of doctors for this patient is empty.
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy().put("countries", new JSONArray().put("Canada")));
        steps.spot();
        SubmissionActivity submission = steps.openSubmission(steps.signIn());
        Dialog none = dialog();
        assertEquals("No doctor available | This service is not available in your region. | OK", text(none));
        press(none, DialogInterface.BUTTON_POSITIVE);
        Intent records = next(submission);
        assertEquals(PatientDashboardActivity.class.getName(), records.getComponent().getClassName());
        // After the dialog, the app opens the dashboard on its records tab and closes the
        // submission screen.
        assertEquals(PatientDashboardActivity.RECORDS, records.getIntExtra(PatientDashboardActivity.FRAGMENT_EXTRA, -1));
        assertTrue(submission.isFinishing());
    }

    /**
     * The questionnaire DermTech asks with every case: whether the spot changed (single choice,
     * required), how (several choices and "other", required, shown only after "Yes"), then anything
     * else (free text).
     */
    static JSONObject questionnaire() throws Exception {
        // Option ids 101 and 102 are the values the answers carry; the dependency of question 12
        // matches on "101".
        JSONArray yesNo = new JSONArray().put(option(101, "Yes")).put(option(102, "No"));
        JSONArray changes = new JSONArray().put(option(121, "Size")).put(option(122, "Colour")).put(option(123, "Shape"));
        JSONObject changed = field(11, "Has the spot changed recently?", Question.typeMultipleChoiceRadio, true).put("field_options", yesNo);
        JSONObject how = field(12, "How has it changed?", Question.typeMultipleChoiceCheckbox, true).put("field_options", changes)
                .put("allows_other", true).put("dependency", new JSONObject().put("field_id", 11).put("section_id", 1).put("value", "101").put("rule", 0));
        JSONObject more = field(21, "Anything else the doctor should know?", Question.typeMultiLineText, false);
        // Each section's form_uuid ("s-1", "s-2") becomes the key of that section's answers in the
        // posted case.
        return new JSONObject().put("id", 7).put("title", "About your spot").put("sections", new JSONArray()
                .put(new JSONObject().put("id", 1).put("form_uuid", "s-1").put("title", "Changes").put("fields", new JSONArray().put(changed).put(how)))
                .put(new JSONObject().put("id", 2).put("form_uuid", "s-2").put("title", "Anything else").put("fields", new JSONArray().put(more))));
    }

    /**
     * The form_uuid "f-" + id is the key under which the answer to the field is posted, for
     * example "f-11" for field 11.
     */
    static JSONObject field(int id, String title, int type, boolean required) throws Exception {
        return new JSONObject().put("id", id).put("form_uuid", "f-" + id).put("title", title).put("type", type).put("is_required", required);
    }

    static JSONObject option(int id, String value) throws Exception {
        return new JSONObject().put("id", id).put("value", value);
    }

    /** The questionnaire's section title, questions, choices and button as shown. */
    static List<String> questionnaire(SubmissionWizardActivity wizard) {
        // The condition holds at once, so this settle call ends on its first check.
        AppRunner.settle(() -> true);
        // Reads the texts that are currently shown inside the wizard's fragment container, which
        // takes in the section title, the questions and the Continue button.
        List<String> shown = AppRunner.visibleTexts(wizard.findViewById(R.id.wizard_fragment_container));
        return shown;
    }

    /** Taps a choice of the questionnaire. */
    static void choose(ListView questions, String choice) {
        AppRunner.settle(() -> true);
        View view = null;
        // Searches the visible rows in order and stops at the first one that holds the choice; if
        // no row does, view stays null and the performClick below throws a NullPointerException.
        for (int i = 0; i < questions.getChildCount() && view == null; i++) view = SubmissionSteps.find(questions.getChildAt(i), choice);
        view.performClick();
        // Settles again after the tap, so dependent questions the choice shows or hides are in
        // place before the next read.
        AppRunner.settle(() -> true);
    }
}
