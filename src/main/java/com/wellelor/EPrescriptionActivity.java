/*
 * Hosts EPrescriptionFragment and links two yes/no toggle pairs, one for drug allergies and one
 * for current medication. In each pair, pressing a button makes it active and its partner inactive
 * through BaseActivity.toggle. The back key goes to the fragment first and falls back to the
 * default only if the fragment does not consume it.
 */
package com.wellelor;

import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

public class EPrescriptionActivity extends BaseActivity {

    ToggleButton yesDrugAllergiesButton;
    ToggleButton noDrugAllergiesButton;
    ToggleButton yesCurrentMedicationButton;
    ToggleButton noCurrentMedicationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_prescription);

        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores it, and adding it again would create a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.prescriptionContent, new EPrescriptionFragment(), getString(R.string.ePrescription_text))
                .commit();

        yesDrugAllergiesButton = findViewById(R.id.yesDrugAllergiesButton);
        noDrugAllergiesButton = findViewById(R.id.noDrugAllergiesButton);
        yesCurrentMedicationButton = findViewById(R.id.yesCurrentMedicationButton);
        noCurrentMedicationButton = findViewById(R.id.noCurrentMedicationButton);
    }

    @Override
    protected void toggle(ToggleButton activeButton, ToggleButton inactiveButton) {
        super.toggle(activeButton, inactiveButton);
    }

    /**
     * The pressed button becomes the active one and its partner the inactive one. Views with other
     * ids are ignored.
     */
    public void toggle(View view) {
        if (view.getId() == R.id.yesDrugAllergiesButton || view.getId() == R.id.noDrugAllergiesButton) {
            if (view.getId() == R.id.yesDrugAllergiesButton)
                toggle((ToggleButton) findViewById(R.id.yesDrugAllergiesButton), (ToggleButton) findViewById(R.id.noDrugAllergiesButton));
            else
                toggle((ToggleButton) findViewById(R.id.noDrugAllergiesButton), (ToggleButton) findViewById(R.id.yesDrugAllergiesButton));
        } else if (view.getId() == R.id.yesCurrentMedicationButton || view.getId() == R.id.noCurrentMedicationButton) {
            if (view.getId() == R.id.yesCurrentMedicationButton)
                toggle((ToggleButton) findViewById(R.id.yesCurrentMedicationButton), (ToggleButton) findViewById(R.id.noCurrentMedicationButton));
            else
                toggle((ToggleButton) findViewById(R.id.noCurrentMedicationButton), (ToggleButton) findViewById(R.id.yesCurrentMedicationButton));
        }
    }

    @Override
    public void onBackPressed() {
        // Looks the fragment up by the same tag used when it was added.
        Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.ePrescription_text));

        // Calls the default back behaviour when the fragment is absent, is another type, or its
        // onBackPressed returns false.
        if (!(f instanceof EPrescriptionFragment) || !((EPrescriptionFragment) f).onBackPressed())
            super.onBackPressed();
    }
}
