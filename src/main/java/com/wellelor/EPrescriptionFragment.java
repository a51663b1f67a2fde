/*
 * Collects a patient's e-prescription details (drug allergies, current medications and a preferred
 * pharmacy), either for a new registration or to update an existing patient. Extras on the host
 * activity's intent choose the mode. In update mode the stored patient is loaded and its JSON
 * strings are parsed into parallel item and name lists, which drive the list views. Search screens
 * are started for results, and onActivityResult appends items or sets the pharmacy. In update mode
 * each change is written back into the patient as JSON and sent through SavePatientInfoTask; for a
 * new registration, submit validates and returns the lists and pharmacy to the calling activity.
 */
package com.wellelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.Toolbar;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPrescriptionFragment  extends Fragment implements Serializable{
    /**
     * The three request codes tell the result flows apart in onActivityResult. The adapter reuses
     * codes 1 and 2 to know which list it shows, and showList uses all three to pick which stored
     * string to parse.
     */
    private static final int DRUG_ALLERGIES_REQUEST_CODE = 1;
    private static final int CURRENT_MEDICATION_REQUEST_CODE = 2;
    private static final int PHARMACY_SEARCH = 3;
    /**
     * Set from the parent-class extra. When true the fragment edits an existing patient, and every
     * change is saved at once through editPatient.
     */
    private boolean update;
    /**
     * Taken from the "NewPatientRegistration" extra. Only when this is set does submit return the
     * lists to the caller and finish the activity.
     */
    private boolean newAccount;
    private Button registerButton;
    private Button editButton;
    private CheckBox privacyCheckBox;
    /**
     * The item lists and name lists are kept index-aligned: adding or deleting a row touches both
     * at the same position. The adapter shows and deletes by position in the name list, while
     * editPatient serializes the item list.
     */
    private List<DrugAllergyItems> drugAllergiesList = new ArrayList<>();
    private List<String> drugAllergyName = new ArrayList<>();
    private List<CurrentMedicationItems> currentMedicationsList = new ArrayList<>();
    private List<String> currentMedicationName = new ArrayList<>();
    private ListView drugAllergyListView;
    private ListView currentMedicationListView;
    /**
     * city, postalCode and patientID are not used here except to be forwarded to MapsActivity by
     * getPharmacyList.
     */
    private String city;
    private String postalCode;
    private int patientID;
    private View view;
    protected Task task;
    Patient patient;
    PatientDatabaseHandler patientDB;
    private Button searchPharmacyButton;
    ToggleButton yesDrugAllergy, noDrugAllergy, yesCurrentMedication, noCurrentMedication;
    LinearLayout addDrugAllergyButton, addCurrentMedicationsButton, preferredPharmacyLocationLayout;
    /**
     * Set only by setPharmacyInformation from a map result and null until then. While null,
     * editPatient leaves the stored pharmacy alone and submit returns null for it.
     */
    PharmacyInfo pharmacyInfo;
    /**
     * When true, the pharmacy section is always shown and an empty pharmacy text counts as a
     * validation error in showError.
     */
    private boolean fromUnitedStates;
    TextView pharmacyInfoTextView;

    public EPrescriptionFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_e_prescription, container, false);

        // Mode and location values come from the host activity's intent, not from fragment
        // arguments.
        update = getActivity().getIntent().getBooleanExtra(getString(R.string.intent_parent_class_patient), false);
        newAccount = getActivity().getIntent().getBooleanExtra("NewPatientRegistration", false);
        city = getActivity().getIntent().getStringExtra("city");
        patientID = getActivity().getIntent().getIntExtra("patientID", -1);
        postalCode = getActivity().getIntent().getStringExtra("postalCode");
        fromUnitedStates = getActivity().getIntent().getBooleanExtra("fromUnitedStates", false);
        //initialize views
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        yesDrugAllergy = view.findViewById(R.id.yesDrugAllergiesButton);
        noDrugAllergy = view.findViewById(R.id.noDrugAllergiesButton);
        yesCurrentMedication = view.findViewById(R.id.yesCurrentMedicationButton);
        noCurrentMedication = view.findViewById(R.id.noCurrentMedicationButton);
        addDrugAllergyButton = view.findViewById(R.id.add_drug_allergy_button);
        addCurrentMedicationsButton = view.findViewById(R.id.add_current_medications_button);
        preferredPharmacyLocationLayout = view.findViewById(R.id.preferredPharmacyLocationLayout);
        drugAllergyListView = view.findViewById(R.id.drugAllergyListView);
        currentMedicationListView = view.findViewById(R.id.currentMedicationListView);
        searchPharmacyButton = view.findViewById(R.id.searchAPharmacyButton);
        registerButton = view.findViewById(R.id.registerButton);
        editButton = view.findViewById(R.id.editButton);
        privacyCheckBox = view.findViewById(R.id.termAndConditionCheckBox);
        pharmacyInfoTextView = view.findViewById(R.id.pharmacyInformationTextView);

        // The patient is loaded only in update mode. Otherwise patient stays null, which
        // showPharmacyLocation and setUpERxFields treat as having no country. fillFields runs
        // before the toggle listeners are attached, so the setChecked calls in showList do not
        // fire setCheckListener.
        if (update){
            patientDB = new PatientDatabaseHandler(getContext());
            patient = PageChangeClickListener.Current.getPatient(getContext(), patientDB);
            fillFields(patient);
        }
        // This runs before setUpERxFields, so a clinic pharmacy status of 1 can still hide the
        // section after it was made visible here.
        showPharmacyLocation();

        // Clinic settings can hide whole sections. The step is skipped when getClinic returns
        // null.
        Clinic clinic = new Clinic().getClinic(getContext());
        if (clinic != null){
            setUpERxFields(clinic);
        }

        setRegisterButton();

        // Each yes/no pair shares one handler. setCheckListener ignores the isChecked argument and
        // reads both buttons' states itself, so the same call works for either button.
        yesDrugAllergy.setOnCheckedChangeListener((button, isChecked) ->
                setCheckListener(yesDrugAllergy, noDrugAllergy, addDrugAllergyButton, drugAllergyListView, drugAllergyName, view.findViewById(R.id.drugAllergyTextView))
        );

        noDrugAllergy.setOnCheckedChangeListener((button, isChecked) ->
                setCheckListener(yesDrugAllergy, noDrugAllergy, addDrugAllergyButton, drugAllergyListView, drugAllergyName, view.findViewById(R.id.drugAllergyTextView))
        );

        yesCurrentMedication.setOnCheckedChangeListener((button, isChecked) ->
                setCheckListener(yesCurrentMedication, noCurrentMedication, addCurrentMedicationsButton, currentMedicationListView, currentMedicationName, view.findViewById(R.id.currentMedicationTextView))
        );

        noCurrentMedication.setOnCheckedChangeListener((button, isChecked) ->
                setCheckListener(yesCurrentMedication, noCurrentMedication, addCurrentMedicationsButton, currentMedicationListView, currentMedicationName, view.findViewById(R.id.currentMedicationTextView))
        );

        // The current item and name lists go to the search screen as extras; casting them to
        // Serializable works because both are ArrayLists. The result is handled under
        // DRUG_ALLERGIES_REQUEST_CODE.
        addDrugAllergyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EPrescriptionSearchActivity.class);
                intent.putExtra("isPrescriptionFragment", true);
                intent.putExtra("isDrugAllergies", true);
                intent.putExtra("drugAllergyList", (Serializable) drugAllergiesList);
                intent.putExtra("drugAllergyListNames", (Serializable) drugAllergyName);
                startActivityForResult(intent, DRUG_ALLERGIES_REQUEST_CODE);
            }
        });

        // Same flow as the allergy button, for medications; the result is handled under
        // CURRENT_MEDICATION_REQUEST_CODE.
        addCurrentMedicationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EPrescriptionSearchActivity.class);
                intent.putExtra("isPrescriptionFragment", true);
                intent.putExtra("isCurrentMedication", true);
                intent.putExtra("currentMedicationList", (Serializable) currentMedicationsList);
                intent.putExtra("currentMedicationListNames", (Serializable) currentMedicationName);
                startActivityForResult(intent, CURRENT_MEDICATION_REQUEST_CODE);
            }
        });

        // Register stays disabled and grey until the terms box is ticked. A tap also runs the
        // change listener set in setUpCheckBoxLayout, which clears the box's error.
        privacyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox)v).isChecked()) {
                    registerButton.setEnabled(true);
                    registerButton.setBackgroundColor(getResources().getColor(R.color.teal));
                }
                else{
                    registerButton.setEnabled(false);
                    registerButton.setBackgroundColor(getResources().getColor(R.color.teal_disabled));
                }
            }
        });

        // The search button and the edit button both open the map picker; the chosen pharmacy
        // arrives under PHARMACY_SEARCH.
        searchPharmacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPharmacyList();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPharmacyList();
            }
        });
        return view;
    }

    /**
     * The section is shown when launched with the US flag, or when the loaded patient's country
     * matches the united_states string ignoring case. It is hidden otherwise, including on a new
     * registration without the flag, since patient is then null.
     */
    private void showPharmacyLocation() {
        if (!fromUnitedStates) {
            if (patient == null || !getString(R.string.united_states).equalsIgnoreCase(patient.getCountry())) {
                view.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.VISIBLE);
            }
        } else {
            view.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.VISIBLE);
        }
    }


    /**
     * A status of 1 hides a section. The pharmacy status is asked for a country: the patient's
     * country, otherwise the US string when fromUnitedStates is set, otherwise "". When both the
     * allergy and medication sections are hidden, their shared title is hidden too.
     */
    private void setUpERxFields(Clinic clinic) {
        if (clinic != null) {
            int drugAllergiesStatus = clinic.getDrug_allergies_status(getContext());
            int currentMedicationsStatus = clinic.getCurrent_medications_status(getContext());
            String country = patient != null ? patient.getCountry() : fromUnitedStates ? getString(R.string.united_states) : "";
            int preferredPharmacyStatus = clinic.getPreferred_pharmacy_status(getContext(), country);

            if (drugAllergiesStatus == 1) {
                view.findViewById(R.id.drug_allergy_layout).setVisibility(View.GONE);
                view.findViewById(R.id.drugAllergyListView).setVisibility(View.GONE);
                view.findViewById(R.id.add_drug_allergy_button).setVisibility(View.GONE);
            }
            if (currentMedicationsStatus == 1) {
                view.findViewById(R.id.current_medication_layout).setVisibility(View.GONE);
                view.findViewById(R.id.currentMedicationListView).setVisibility(View.GONE);
                view.findViewById(R.id.add_current_medications_button).setVisibility(View.GONE);
            }
            if (drugAllergiesStatus == 1 && currentMedicationsStatus == 1) {
                view.findViewById(R.id.ePrescriptionTitle).setVisibility(View.GONE);
            }

            if (preferredPharmacyStatus == 1) {
                view.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.GONE);
            }
        }
    }


    /**
     * The location extras are passed through unchanged. The selected pharmacy comes back through
     * onActivityResult as a serializable extra.
     */
    private void getPharmacyList(){
        Intent intent = new Intent(getActivity(), MapsActivity.class);
        intent.putExtra("NewPatientRegistration", newAccount);
        intent.putExtra("patientID", patientID);
        intent.putExtra("city", city);
        intent.putExtra("postalCode", postalCode);
        startActivityForResult(intent, PHARMACY_SEARCH);
    }

    /**
     * In update mode the button is hidden, because changes are saved as they happen and
     * onBackPressed does the validation; its label and colour are still set. For a new
     * registration it starts disabled until the terms box is ticked.
     */
    public void setRegisterButton() {

        registerButton.setOnClickListener(v -> submit());

        if (update) {
            registerButton.setVisibility(View.GONE);
            registerButton.setText(getString(R.string.update));
            registerButton.setEnabled(true);
            privacyCheckBox.setVisibility(View.GONE);
            registerButton.setBackgroundColor(getContext().getResources().getColor(R.color.teal));
        } else {
            setUpCheckBoxLayout();
            registerButton.setText(getString(R.string.register));
            privacyCheckBox.setVisibility(View.VISIBLE);
            registerButton.setEnabled(false);
            registerButton.setBackgroundColor(getContext().getResources().getColor(R.color.teal_disabled));

        }

    }

    /**
     * Link spans are built only for the skin app. In every other case the label stays "" and
     * neither contains check matches, so the box shows no text and no links.
     */
    public void setUpCheckBoxLayout() {
        // Terms and condition check box for new registration
        String checkBoxString = "";
        if (WelleLorApplication.isSkin_app()) {
            checkBoxString = String.format(getString(R.string.skinapp_login_checkbox), getString(R.string.login_terms), getString(R.string.login_privacy_policy));
        }
        String termsWebUrl = getString(R.string.login_terms);
        SpannableString text = new SpannableString(checkBoxString);

        // A span covers only the first occurrence of the terms text and links it to the url_terms
        // string; the privacy text is handled the same way below.
        if (checkBoxString.contains(termsWebUrl)) {
            text.setSpan(new URLSpan(getString(R.string.url_terms)), checkBoxString.indexOf(termsWebUrl), checkBoxString.indexOf(termsWebUrl) + termsWebUrl.length(), 0);
        }

        String privacyWebUrl = getString(R.string.login_privacy_policy);
        if (checkBoxString.contains(privacyWebUrl)) {
            text.setSpan(new URLSpan(getString(R.string.url_privacy)), checkBoxString.indexOf(privacyWebUrl), checkBoxString.indexOf(privacyWebUrl) + privacyWebUrl.length(), 0);
        }

        privacyCheckBox.setText(text);
        privacyCheckBox.setMovementMethod(LinkMovementMethod.getInstance()); // makes the terms and condition link clickable
        final float scale = getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);

        // Clears any error left on the box and asks the activity to rebuild its options menu on
        // each check change.
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                privacyCheckBox.setError(null);
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DRUG_ALLERGIES_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Items that the search screen flags as duplicates are dropped, so neither list grows.
            if (!data.getBooleanExtra(getString(R.string.duplicateERx), false)) {
                DrugAllergyItems item = new DrugAllergyItems();
                item.setName(data.getStringExtra(getString(R.string.name_eprescription)));
                item.setCode(data.getStringExtra(getString(R.string.code_drug_allergy_name)));
                // Code type falls back to -1 when the extra is absent.
                item.setCodeType(data.getIntExtra(getString(R.string.code_type_drug_allergy_name), -1));
                item.setRxCUI(data.getStringExtra(getString(R.string.rxcui)));

                // The item and its name are appended at the same index so the adapter's positions
                // match the item list.
                drugAllergiesList.add(item);
                drugAllergyName.add(data.getStringExtra(getString(R.string.name_eprescription)));
                ((TextView) view.findViewById(R.id.drugAllergyTextView)).setError(null);
                // A new adapter is built over the name list each time, and the list view is made
                // visible.
                setAdapter(drugAllergyName, drugAllergyListView, DRUG_ALLERGIES_REQUEST_CODE);

                // In update mode each added item is saved right away.
                if (update) {
                    editPatient(false);
                }
            }
        } else if (requestCode == CURRENT_MEDICATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (!data.getBooleanExtra(getString(R.string.duplicateERx), false)) {
                CurrentMedicationItems item = new CurrentMedicationItems();
                item.setName(data.getStringExtra(getString(R.string.name_eprescription)));
                item.setLexiGenDrugId(data.getStringExtra(getString(R.string.lexiGenDrugId)));
                item.setLexiDrugSynId(data.getStringExtra(getString(R.string.lextDrugSynId)));
                item.setRxCUI(data.getStringExtra(getString(R.string.rxcui)));

                currentMedicationsList.add(item);
                currentMedicationName.add(data.getStringExtra(getString(R.string.name_eprescription)));
                ((TextView) view.findViewById(R.id.currentMedicationTextView)).setError(null);
                setAdapter(currentMedicationName, currentMedicationListView, CURRENT_MEDICATION_REQUEST_CODE);

                if (update) {
                    editPatient(false);
                }
            }
        } else if (requestCode == PHARMACY_SEARCH && resultCode == Activity.RESULT_OK) {
            // When the pharmacy is not available a toast is shown and pharmacyInfo is left as it
            // was. The title's error is cleared either way.
            if (!data.getBooleanExtra("PharmacyNotAvailable", false)) {
                setPharmacyInformation(data);
            } else {
                Toast.makeText(getContext(), getString(R.string.error_not_available_region), Toast.LENGTH_SHORT).show();
            }
            ((TextView) view.findViewById(R.id.prefferedPharmacyTitleTextView)).setError(null);
        }
    }

    /**
     * True only when "yes" is on and at least one item exists.
     */
    private boolean hasValue(ToggleButton toggleButton, List i) {
        return toggleButton.isChecked() && i.size() > 0;
    }

    /**
     * True only when "yes" is on but the list is empty, for example after every row was deleted.
     */
    private boolean isDeleted(ToggleButton toggleButton, List i) {
        return toggleButton.isChecked() && i.size() == 0;
    }

    /**
     * Writes the lists and pharmacy into the patient as JSON strings and sends it. A list is
     * written when "yes" has items or "no" is on. If "yes" is on with zero items, the text "null"
     * is stored, which showList treats as no data. If neither toggle is on, the stored value is
     * left untouched. Whenever a list is not written, the local reference is set to null, so
     * SavePatientInfoTask gets null for that list. Only update-mode paths reach this method, and
     * on those paths patient was loaded in onCreateView.
     */
    protected void editPatient(boolean isFromSubmit) {
        List<DrugAllergyItems> possibleNull_drugAllergiesList = drugAllergiesList;
        List<CurrentMedicationItems> possibleNull_currentMedicationsList = currentMedicationsList;
        if (possibleNull_drugAllergiesList != null && (hasValue(yesDrugAllergy, possibleNull_drugAllergiesList) || noDrugAllergy.isChecked())) {

            // Each item becomes an object keyed by the same resource strings that showList reads.
            // JSONObject.put with a null value leaves the key out, which is why showList reads the
            // code and RxCUI with optString.
            JSONArray json = new JSONArray();
            try {
                for (int i = 0; i < drugAllergiesList.size(); i++) {
                    JSONObject item = new JSONObject();
                    item.put(getContext().getString(R.string.name_eprescription), drugAllergiesList.get(i).getName());
                    item.put(getContext().getString(R.string.code_drug_allergy_name), drugAllergiesList.get(i).getCode());
                    item.put(getContext().getString(R.string.code_type_drug_allergy_name), drugAllergiesList.get(i).getCodeType());
                    item.put(getContext().getString(R.string.rxcui), drugAllergiesList.get(i).getRxCUI());

                    json.put(item);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            patient.setDrugAllergy(json.toString());
        }
        else{
            if (isDeleted(yesDrugAllergy, possibleNull_drugAllergiesList)) {
                patient.setDrugAllergy("null");
            }
            possibleNull_drugAllergiesList = null;
        }

        if (possibleNull_currentMedicationsList != null && (hasValue(yesCurrentMedication, possibleNull_currentMedicationsList) || noCurrentMedication.isChecked())) {

            JSONArray json = new JSONArray();
            try {
                for (int i = 0; i < currentMedicationsList.size(); i++) {
                    JSONObject item = new JSONObject();
                    item.put(getContext().getString(R.string.name_eprescription), currentMedicationsList.get(i).getName());
                    item.put(getContext().getString(R.string.lexiGenDrugId), currentMedicationsList.get(i).getLexiGenDrugId());
                    item.put(getContext().getString(R.string.lextDrugSynId), currentMedicationsList.get(i).getLexiDrugSynId());
                    item.put(getContext().getString(R.string.rxcui), currentMedicationsList.get(i).getRxCUI());

                    json.put(item);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            patient.setCurrentMedication(json.toString());
        } else{
            if (isDeleted(yesCurrentMedication, possibleNull_currentMedicationsList)) {
                patient.setCurrentMedication("null");
            }
            possibleNull_currentMedicationsList = null;
        }

        // The pharmacy object is built only after a pharmacy was picked in this session; otherwise
        // the patient's stored pharmacy string is kept.
        JSONObject json = new JSONObject();
        if (pharmacyInfo != null) {
            try {
                json.put(getString(R.string.address1), pharmacyInfo.getAddress1());
                json.put(getString(R.string.city_name), pharmacyInfo.getCity());
                json.put(getString(R.string.pharmacy_latitude), pharmacyInfo.getLatitude());
                json.put(getString(R.string.pharmacy_longitude), pharmacyInfo.getLongitude());
                json.put(getString(R.string.pharmacyID), pharmacyInfo.getPharmacyID());
                json.put(getString(R.string.pharmacyPrimaryPhone), pharmacyInfo.getPrimaryPhone());
                json.put(getString(R.string.state_name), pharmacyInfo.getState());
                json.put(getString(R.string.store_name), pharmacyInfo.getStoreName());
                json.put(getString(R.string.zip_code), pharmacyInfo.getZipCode());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            patient.setPharmacy(json.toString());
        }

        // The overview_update flag from the host intent and isFromSubmit are passed to the task
        // together with the possibly-null lists.
        boolean overviewUpdate = getActivity().getIntent().getBooleanExtra(getString(R.string.overview_update), false);
        HttpRequest.connectServer(getActivity(), new SavePatientInfoTask(getActivity(), patient, null, (ProgressBar) view.findViewById(R.id.progressBar), possibleNull_drugAllergiesList, possibleNull_currentMedicationsList, overviewUpdate, isFromSubmit));
    }

    /**
     * The adapter wraps the fragment's own name list, not a copy, so deleting a row through it
     * also removes the name from the fragment's list.
     */
    public void setAdapter(List<String> nameList, ListView listView, int request_code) {
        CustomAdapter adapter = new CustomAdapter(nameList, getContext(), request_code);
        listView.setVisibility(View.VISIBLE);

        listView.setAdapter(adapter);
        ListViewHelper.getListViewSize(listView);
    }

    /**
     * An error when neither toggle is on, or when "yes" is on with an empty list. Example: yes on
     * with 0 items gives true; no on gives false whatever the list holds.
     */
    private boolean showErrorToggle(ToggleButton toggleButton1, ToggleButton toggleButton2, List i) {
        return ((!toggleButton1.isChecked() && !toggleButton2.isChecked()) ||
                (toggleButton1.isChecked() && i.size() == 0));
    }

    /**
     * All three checks run without stopping early, so every failing title shows its error at once.
     * The pharmacy is required only when fromUnitedStates is set and its text is still empty.
     */
    private boolean showError() {
        boolean showError = false;

        if (showErrorToggle(yesDrugAllergy, noDrugAllergy,  drugAllergiesList)) {
            ((TextView) view.findViewById(R.id.drugAllergyTextView)).setError(getContext().getString(R.string.error_user_registration));
            showError = true;
        }

        if (showErrorToggle(yesCurrentMedication, noCurrentMedication,  currentMedicationsList)) {
            ((TextView) view.findViewById(R.id.currentMedicationTextView)).setError(getContext().getString(R.string.error_user_registration));
            showError = true;
        }

        if (pharmacyInfoTextView.getText().toString().isEmpty() && fromUnitedStates) {
            ((TextView) view.findViewById(R.id.prefferedPharmacyTitleTextView)).setError(getContext().getString(R.string.error_user_registration));
            showError = true;
        }

        return showError;
    }

    public void submit() {
        if (!showError()) {
            // Choosing "no" clears the item list, so earlier picks are neither returned nor saved.
            // The name lists are not cleared here.
            if (noDrugAllergy.isChecked()){
                drugAllergiesList.clear();
            }
            if (noCurrentMedication.isChecked()){
                currentMedicationsList.clear();
            }

            // For a new registration the lists and pharmacyInfo (possibly null) go back as result
            // extras and the activity finishes. In update mode the patient is saved with
            // isFromSubmit set. If neither flag is set, a valid submit does nothing.
            if (newAccount) {
                Intent intent = new Intent();
                intent.putExtra("EPrescriptionAdded", true);
                intent.putExtra(getString(R.string.intent_new_patient), true);
                intent.putExtra("DrugAllergiesList", (Serializable) drugAllergiesList);
                intent.putExtra("CurrentMedicationList", (Serializable) currentMedicationsList);
                intent.putExtra(getString(R.string.selected_pharmacy), pharmacyInfo);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else if (update) {
                editPatient(true);
            }
        }
    }

    /**
     * Reveals the chosen-pharmacy layout and hides the search button, leaving the edit button to
     * pick again. The label is always suffixed with ", United States".
     */
    public void setPharmacyInformation(Intent data){
        // get pharmacy from the map
        getView().findViewById(R.id.preferredPharmacyLocationLayout).setVisibility(View.VISIBLE);
        TextView locationTextView = (TextView) getView().findViewById(R.id.pharmacyInformationTextView);
        preferredPharmacyLocationLayout.setVisibility(View.VISIBLE);
        searchPharmacyButton.setVisibility(View.GONE);
        pharmacyInfo = (PharmacyInfo) data.getSerializableExtra(getString(R.string.selected_pharmacy));

        // set information on the textView
        String pharmacyInformation = "";
        pharmacyInformation += pharmacyInfo.getStoreName();
        pharmacyInformation += "\n" + pharmacyInfo.getAddress1() + ", " + pharmacyInfo.getCity();
        pharmacyInformation += ",\n" + pharmacyInfo.getState() + " " + pharmacyInfo.getZipCode() + ", United States";
        locationTextView.setText(pharmacyInformation);

        // In update mode the new pharmacy is saved right away.
        if (update) {
            editPatient(false);
        }
    }

    /**
     * The parameter is not used; showList reads the patient field. All three sections are parsed
     * in turn.
     */
    protected void fillFields(Patient patient){
        showList(DRUG_ALLERGIES_REQUEST_CODE);
        showList(CURRENT_MEDICATION_REQUEST_CODE);
        showList(PHARMACY_SEARCH);
    }

    /**
     * Acts only when hosted by EPrescriptionActivity. The activity gets 0 when set is true and 1
     * when false; for example, setToggled(true, …) passes 0.
     */
    protected void setToggled(boolean set, ToggleButton yes, ToggleButton no) {
        if(getActivity() instanceof EPrescriptionActivity) {
            ((EPrescriptionActivity) getActivity()).setToggled(!set ? 1 : 0, yes, no);
        }
    }

    /**
     * Parses the patient's stored strings, skipping null, the literal text "null" and "". Items
     * are appended to the existing lists, so a second call would duplicate them. A parse error is
     * caught after any earlier items were already appended, but then the adapter and toggles are
     * left unchanged.
     */
    protected void showList(int requestCode){
        switch (requestCode){
            case DRUG_ALLERGIES_REQUEST_CODE:
                String jsonDrugAllergyName = patient.getDrugAllergyItemsString();
                if (jsonDrugAllergyName != null) {
                    try {
                        if (!jsonDrugAllergyName.equalsIgnoreCase("null") && !jsonDrugAllergyName.equalsIgnoreCase("") ) {
                            JSONArray json = new JSONArray(jsonDrugAllergyName);
                            for (int i = 0; i < json.length(); i++) {
                                DrugAllergyItems item = new DrugAllergyItems();

                                // Name and code type are required (getString/getInt throw when
                                // missing); code and RxCUI fall back to null.
                                item.setName(json.getJSONObject(i).getString(getContext().getString(R.string.name_eprescription)));
                                item.setCode(json.getJSONObject(i).optString(getContext().getString(R.string.code_drug_allergy_name), null));
                                item.setCodeType(json.getJSONObject(i).getInt(getContext().getString(R.string.code_type_drug_allergy_name)));
                                item.setRxCUI(json.getJSONObject(i).optString(getContext().getString(R.string.rxcui), null));

                                drugAllergiesList.add(item);
                                drugAllergyName.add(item.getName());
                            }
                            // A non-empty list shows the rows, shows the add button and turns
                            // "yes" on. An empty array only tells the host activity to mark the
                            // pair as not set.
                            if(drugAllergyName.size() > 0){
                                setAdapter(drugAllergyName, drugAllergyListView, DRUG_ALLERGIES_REQUEST_CODE);
                                addDrugAllergyButton.setVisibility(View.VISIBLE);
                                yesDrugAllergy.setChecked(true);
                                setToggled(true, yesDrugAllergy, noDrugAllergy);
                            } else {
                                setToggled(false, yesDrugAllergy, noDrugAllergy);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CURRENT_MEDICATION_REQUEST_CODE:
                String jsonCurrentMedicationName = patient.getCurrentMedicationString();
                if (jsonCurrentMedicationName != null) {
                    try {
                        if (!jsonCurrentMedicationName.equalsIgnoreCase("null") && !jsonCurrentMedicationName.equalsIgnoreCase("") ) {
                            JSONArray json = new JSONArray(jsonCurrentMedicationName);
                            for (int i = 0; i < json.length(); i++) {
                                CurrentMedicationItems item = new CurrentMedicationItems();

                                // For medications the two lexi IDs are required as well as the
                                // name; only RxCUI may be missing.
                                item.setName(json.getJSONObject(i).getString(getContext().getString(R.string.name_eprescription)));
                                item.setLexiDrugSynId(json.getJSONObject(i).getString(getContext().getString(R.string.lextDrugSynId)));
                                item.setLexiGenDrugId(json.getJSONObject(i).getString(getContext().getString(R.string.lexiGenDrugId)));
                                item.setRxCUI(json.getJSONObject(i).optString(getContext().getString(R.string.rxcui), null));

                                currentMedicationsList.add(item);
                                currentMedicationName.add(item.getName());
                            }
                            if(currentMedicationName.size() > 0){
                                setAdapter(currentMedicationName, currentMedicationListView, CURRENT_MEDICATION_REQUEST_CODE);
                                addCurrentMedicationsButton.setVisibility(View.VISIBLE);
                                yesCurrentMedication.setChecked(true);
                                setToggled(true, yesCurrentMedication, noCurrentMedication);
                            } else {
                                setToggled(false, yesCurrentMedication, noCurrentMedication);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case PHARMACY_SEARCH:
                String pharmacyInfof = patient.getPharmacyString();
                if (pharmacyInfof != null && !pharmacyInfof.equalsIgnoreCase("null") && !pharmacyInfof.equalsIgnoreCase("")) {
                    try {
                        JSONObject pharmacy = new JSONObject(pharmacyInfof);
                        // Read with the keys editPatient writes; a missing key throws and nothing
                        // is shown.
                        String pharmacyDisplay = pharmacy.getString(getContext().getString(R.string.store_name)) + "\n"
                                + pharmacy.getString(getString(R.string.address1)) + ", " + pharmacy.getString(getString(R.string.city_name));
                        pharmacyDisplay += "\n" + pharmacy.getString(getString(R.string.state_name)) + " " + pharmacy.getString(getString(R.string.zip_code));
                        // Only the label is filled in; pharmacyInfo stays null, so editPatient
                        // rewrites the stored pharmacy only after a new pick.
                        preferredPharmacyLocationLayout.setVisibility(View.VISIBLE);
                        searchPharmacyButton.setVisibility(View.GONE);
                        pharmacyInfoTextView.setText(pharmacyDisplay);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * With "yes" on, the add button is shown, and the list only if it has rows. With "no" on, the
     * text view's id picks which item list to check. An empty list hides the section, and in
     * update mode saves. A non-empty list first asks for confirmation.
     */
    private void setCheckListener(ToggleButton yes, ToggleButton no, View button, View listView, List i, TextView textView){

        if (yes.isChecked()){
                button.setVisibility(View.VISIBLE);

            if (i.size() > 0) {
                listView.setVisibility(View.VISIBLE);
            }
        }
        else if (no.isChecked()){
            if ((textView.getId() == R.id.drugAllergyTextView && drugAllergiesList.size() == 0) ||
                    (textView.getId() == R.id.currentMedicationTextView && currentMedicationsList.size() == 0)) {
                textView.setError(null);
                button.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                if (update) {
                    editPatient(false);
                }
            }
            else {
                String title = "";
                String message = "";
                if (textView.getId() == R.id.drugAllergyTextView) {
                    title = getString(R.string.drug_allergy_delete_title);
                    message = getString(R.string.drug_allergy_delete_message);
                } else if (textView.getId() == R.id.currentMedicationTextView) {
                    title = getString(R.string.current_medication_delete_title);
                    message = getString(R.string.current_medication_delete_message);
                }
                // The dialog cannot be cancelled, so the user must pick one of the two buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming hides the section. Only in update mode are both the item and
                        // name lists emptied and saved; for a new registration the items are kept
                        // until submit clears them.
                        textView.setError(null);
                        button.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        if (update) {
                            if (textView.getId() == R.id.drugAllergyTextView) {
                                drugAllergiesList.clear();
                                drugAllergyName.clear();
                            } else if (textView.getId() == R.id.currentMedicationTextView) {
                                currentMedicationsList.clear();
                                currentMedicationName.clear();
                            }
                            editPatient(false);
                        }
                    }
                });
                builder.setNeutralButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining asks the host activity to turn the pair back to "yes".
                        setToggled(true, textView.getId() == R.id.drugAllergyTextView ? yesDrugAllergy : yesCurrentMedication, textView.getId() == R.id.drugAllergyTextView ? noDrugAllergy : noCurrentMedication);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    protected enum Task {
        newPatient,
        newAccount,
        updatePatient,
        updateAccount,
        view,
        socialAccount,
    }

    /**
     * In update mode the back press is always consumed (returns true). The activity finishes with
     * RESULT_OK only if showError finds nothing; otherwise the errors stay on screen. In any other
     * mode it returns false so the caller handles back as usual.
     */
    public boolean onBackPressed() {
        Activity activity = getActivity();
        if(update && activity != null) {
            // Back button overriding only if user is updating
            if (!showError()) {
                Intent intent = new Intent();
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
            return true;
        }
        return false;
    }

    /**
     * Shows one row per name with a delete button. parentClass holds the request code of the list
     * shown and selects both the dialog texts and which item list removeItem shortens.
     */
    public class CustomAdapter extends BaseAdapter implements ListAdapter {
        private List<String> list = new ArrayList<String>();
        private Context context;
        private int parentClass;
        boolean removed = false;

        public CustomAdapter(List<String> list, Context context, int parentClass) {
            this.list = list;
            this.context = context;
            this.parentClass = parentClass;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int pos) {
            return list.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
            //just return 0 if your list items do not have an Id variable.
        }

        /**
         * Row views are reused through convertView. The delete listener is reattached on every
         * bind so it captures the row's current position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_eprescription_layout, null);
            }

            //Handle TextView and display string from your list
            TextView listItemTextView = (TextView)view.findViewById(R.id.eachItemTextView);
            listItemTextView.setText(list.get(position));

            //Handle buttons and add onClickListeners
            ImageButton deleteBtn = (ImageButton)view.findViewById(R.id.removeImageButton);

            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = "";
                    String message = "";
                    if (parentClass == DRUG_ALLERGIES_REQUEST_CODE){
                        title = getString(R.string.drug_allergy_delete_title);
                        message = getString(R.string.drug_allergy_delete_message);
                    } else if (parentClass == CURRENT_MEDICATION_REQUEST_CODE) {
                        title = getString(R.string.current_medication_delete_title);
                        message = getString(R.string.current_medication_delete_message);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The name is removed through the shared list first, then removeItem
                            // drops the item at the same index, keeping both lists aligned. The
                            // patient is saved afterwards in update mode.
                            list.remove(position);
                            notifyDataSetChanged();
                            removeItem(parentClass, position);
                            if (update) {
                                editPatient(false);
                            }
                        }
                    });
                    builder.setNeutralButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            return view;
        }

        /**
         * Removes the matching item and swaps in a fresh adapter over the already shortened name
         * list.
         */
        protected void removeItem(int state, int position) {
            switch (state) {
                case EPrescriptionFragment.DRUG_ALLERGIES_REQUEST_CODE:
                    drugAllergiesList.remove(position);
                    setAdapter(drugAllergyName, drugAllergyListView, EPrescriptionFragment.DRUG_ALLERGIES_REQUEST_CODE);
                    break;
                case EPrescriptionFragment.CURRENT_MEDICATION_REQUEST_CODE:
                    currentMedicationsList.remove(position);
                    setAdapter(currentMedicationName, currentMedicationListView, EPrescriptionFragment.CURRENT_MEDICATION_REQUEST_CODE);
                    break;
            }
        }
    }

}
