/*
 * Patient screen for insurance card photos: it sets its own layout, collects the insurance and
 * secondary card layouts, loads the current patient and fills the form as an account update.
 * fillForm wires up only the first card layout, giving it the add/remove photo action and the
 * patient's first card image entry.
 */
package com.wellelor;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This activity creates instance for Insurance Card Layout
 */

public class InsuranceCardLayoutActivity extends PatientInformationActivity {

    PatientInformationActivity patientInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_card_layout);
        patientInformation = new PatientInformationActivity();
        // Index 0 is the insurance card layout and index 1 the secondary card layout.
        cardViews = new ArrayList<>(
                Arrays.asList(new View[]{findViewById(R.id.insurance_card_layout),
                        findViewById(R.id.secondary_card_layout)}));
        patientDB = new PatientDatabaseHandler(this);
        patient = PageChangeClickListener.Current.getPatient(this, patientDB);
        task = UserInformationActivity.Task.updateAccount;
        fillForm(patient);
        Utils.setToolbarLight(this);
    }

    @Override
    public void fillForm(User user) {
        final Patient patient = (Patient) user;
        // Add listeners to buttons
        if (cardViews != null) {
            // Only index 0 is handled; the position is copied to a final local so the lambda can
            // capture it.
            for (int i : new int[]{0}) {
                final int cardPosition = i;
                cardViews.get(cardPosition).findViewById(R.id.action_text_layout).setOnClickListener(
                        v -> addRemovePhotos(cardViews.get(cardPosition)));
            }
        }

        if (cardViews != null) {
            ArrayList<Card> cardImages = patient.getCardImages();
            for (int i : new int[]{0}) {
                // Requires getCardImages to hold an entry at index 0.
                addCardImages(cardViews.get(i), cardImages.get(i));
            }
        }
    }

}
