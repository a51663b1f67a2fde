/*
 * Shows the current patient's profile read-only, and finishes at once if there is no patient or
 * the record is deleted. Stored integer codes for gender, ethnicity, skin type and cancer history
 * are turned into display text through string resources and arrays. The edit button appears only
 * with change permission; edit refreshes the patient from the server and opens the editing screen.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class PatientInformationViewActivity extends BaseActivity {
    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_information_view);

        Patient patient = PageChangeClickListener.Current.getPatient(this);
        if(patient == null || patient.getIs_deleted()) {
            finish();
            return;
        }
        // Any permission other than change_permission hides the edit button, making the screen
        // view-only.
        if(patient.getPermission() != PermissionsDatabaseHandler.change_permission) {
            findViewById(R.id.editButton).setVisibility(View.GONE);
        }

        ImageView imageProfilePicture = findViewById(R.id.profilePictureView);
        byte[] imageBlob = patient.getProfile_picture();
        // An empty picture blob leaves the view's default background in place.
        if (imageBlob.length > 0) {
            Bitmap b = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length);
            imageProfilePicture.setBackground(new BitmapDrawable(getResources(), b));
        }

        final String female = getString(R.string.gender_f);
        final String male = getString(R.string.gender_m);

        // Any gender code above zero shows the male label; zero or below shows the female label.
        String genderValue = patient.getGender() > 0 ? male : female;

        ((TextView) findViewById(R.id.nameField)).setText(patient.getName());
        ((TextView) findViewById(R.id.genderField)).setText(genderValue);

        TextView ageLabel = findViewById(R.id.ageLabel);
        String ageFormat = getString(R.string.patientAge);
        // Formats the age label with an empty argument, so the placeholder contributes no text.
        ageFormat = String.format(ageFormat, "");
        ageLabel.setText(ageFormat);
        ((TextView) findViewById(R.id.ageField)).setText(String.valueOf(patient.getAge()));

        String ethnicity_value = "";
        String[] ethnicity_list = getResources().getStringArray(R.array.ethnicity_array);
        // Stored ethnicity e is shown from entry e+1; with 6 entries, values 0 to 4 map to entries
        // 1 to 5 (value 4 shows the custom text when one is given), and anything else leaves the field blank.
        if(patient.getEthnicity() >= 0 && patient.getEthnicity() < ethnicity_list.length -2) {
            ethnicity_value = ethnicity_list[patient.getEthnicity() + 1];
        } else if(patient.getEthnicity() == (ethnicity_list.length - 2) && patient.getEthnicity_other() != null && !patient.getEthnicity_other().isEmpty()) {
            ethnicity_value = patient.getEthnicity_other();
        } else if(patient.getEthnicity() == (ethnicity_list.length - 2)) {
            ethnicity_value = ethnicity_list[patient.getEthnicity() + 1];
        }
        ((TextView) findViewById(R.id.ethnicityField)).setText(ethnicity_value);

        String[] skin_type_list = getResources().getStringArray(R.array.skin_type_array);
        // Skin type s is shown from entry s+1, so the first entry is never shown. With 7 entries,
        // values 0 to 5 map to entries 1 to 6; any other value leaves the field untouched.
        if(patient.getSkin_type() >= 0 && patient.getSkin_type() < skin_type_list.length - 1) {
            ((TextView) findViewById(R.id.skinTypeField)).setText(skin_type_list[patient.getSkin_type() + 1]);
        }

        ((TextView) findViewById(R.id.cancerHistoryField)).setText(getStringValue(patient.getCancer_history()));
        ((TextView) findViewById(R.id.familyCancerHistoryField)).setText(getStringValue(patient.getFamily_cancer_history()));

        // When the package name equals a configured string resource, the history labels switch to
        // melanoma wording and an extra non-melanoma history row is shown.
        if (getPackageName().equals(getString(R.string.app_sundoctors))) {
            ((TextView) findViewById(R.id.cancerHxLabel)).setText(R.string.patient_melanoma_hx);
            ((TextView) findViewById(R.id.familyHxLabel)).setText(R.string.patient_family_melanoma_hx);

            findViewById(R.id.nonMelanomaHxLabel).setVisibility(View.VISIBLE);
            TextView nonMelanomaTextView = findViewById(R.id.nonMelanomaHistoryField);
            nonMelanomaTextView.setVisibility(View.VISIBLE);
            nonMelanomaTextView.setText(getStringValue(patient.getNon_melanoma_cancer_history()));
        }
    }

    /**
     * Maps the stored history code to text: 0 gives no, 1 gives yes, and anything else gives a
     * blank.
     */
    private String getStringValue(int value) {
        if (value == 0) {
            return getString(R.string.no);
        } else if (value == 1) {
            return getString(R.string.yes);
        } else {
            return "";
        }
    }

    /**
     * Starts a patient download by ssid, then opens the editing screen with the parent-class
     * extra. This screen finishes, so it is not left behind the editor.
     */
    public void edit(View view) {
        Patient patient = PageChangeClickListener.Current.getPatient(this);
        int mUserId = patient.getSsid();

        new GetPatientTask(this, new PatientDatabaseHandler(this), mUserId, true).execute();

        Intent intent = new Intent(this, PatientInformationActivity.class);
        intent.putExtra(getString(R.string.intent_parent_class_patient), true);
        startActivity(intent);
        this.finish();
    }
}
