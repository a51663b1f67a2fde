package com.wellelor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.wellelor.server.SubmissionApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
    public void aSpotIsSubmittedToADoctorFromTheServerAndShowsAsSubmitted() throws Exception {
        steps.policy = SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy());
        steps.spot();
        PatientDashboardActivity dashboard = steps.signIn();
        SubmissionActivity submission = steps.openSubmission(dashboard);

        View doctor = doctors(submission).getChildAt(0);
        assertEquals(List.of("TX", "Dana Reyes", "Dermatology", "doc@example.com clinic", "Austin", "Cash / HSA payment (50.00 USD)",
                "Medical insurance"), AppRunner.visibleTexts(doctor));
        doctor.findViewById(R.id.cash_hsa).performClick();
        doctor.findViewById(R.id.addCouponTextView).performClick();
        ((EditText) doctor.findViewById(R.id.couponCodeEditText)).setText("free100");
        doctor.findViewById(R.id.applyButton).performClick();
        assertTrue(AppRunner.settle(() -> texts(submission).contains("Cash / HSA payment (0.00 USD)")));
        assertEquals("Submit", ((android.widget.TextView) submission.findViewById(R.id.orderButton)).getText().toString());
        submission.findViewById(R.id.orderButton).performClick();
        Dialog confirm = dialog();
        assertEquals("Submit this case?", text(confirm).split(" \\| ")[0]);
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        Intent home = next(submission);
        JSONObject sent = SubmissionApi.submissions().get(0);
        assertEquals(steps.doctor, sent.getInt("doctor_id"));
        assertEquals(0, sent.getDouble("total_amount"), 0);
        PatientDashboardActivity after = Robolectric.buildActivity(PatientDashboardActivity.class, home).setup().get();
        Dialog submitted = dialog();
        assertTrue(text(submitted).startsWith("Case submitted"));
        press(submitted, DialogInterface.BUTTON_NEUTRAL);
        tab(after, R.id.navigation_records);
        ListView records = after.findViewById(R.id.listView);
        assertEquals(List.of("Submitted", "Spot 1: Back"), AppRunner.visibleTexts(records).subList(0, 2));
        assertTrue(AppRunner.visibleTexts(row(records, "Spot 1: Back")).contains("Submitted to Dana Reyes"));
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
