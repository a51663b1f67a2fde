package com.wellelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientInformationActivity extends UserInformationActivity implements Serializable {

    /**
     * Intent extra key; when true, the incomplete-profile mode of setRequiredField also marks the
     * ethnicity, skin type and two history labels as required.
     */
    public static final String IS_MOLE_TYPE_MOLE = "mole_type_mole";
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the returning screens
     * apart by these values, so each one must stay distinct.
     */
    public static final int REQUEST_CODE_LOCATION = 906;
    public static final int REQUEST_CODE_BARCODE_SCANNER = 901;
    public static final int REQUEST_CODE_SECOND_CARD_CAMERA = 903;
    /**
     * Option value for setRequiredField; 0 and 1 are the full-name and health-id preferences saved
     * in shared preferences, so this value must differ from both.
     */
    public static final int INCOMPLETE_PROFILE_OPTION = 2;

    public static final int REQUEST_CODE_EPRESCRIPTION = 905;
    public static final int REQUEST_CODE_INSURANCE_CARD_CAMERA = 902;
    public static final int REQUEST_CODE_LOGIN = 904;

    /**
     * Read from the "payment_card_required_extra" extra; when true the payment fragment is added
     * in onCreate and checkInvalid validates its card, so that fragment must exist whenever this
     * is set.
     */
    private boolean requirePaymentCard;
    ConsentSignatureFragment consentFragment;
    PaymentCardInfoFragment paymentCardInfoFragment;
    protected Patient patient;
    private TextView genderText;
    private EditText healthIdField, ethnicityOther;
    private Spinner ethnicitySelection, skinTypeSelection;
    private TextView chText, fchText, nmhText;
    private ToggleButton chNoButton, chYesButton, fchNoButton, fchYesButton, nmhNoButton, nmhYesButton;
    /**
     * Signature bytes handed in through setConsentSignature; onPostExecute copies them onto the
     * saved patient on every task except newAccount.
     */
    private byte[] consentSignature;
    private View consentView;
    /**
     * Starts true so the first submit runs the duplicate health id lookup inside the background
     * task; choosing continue in the duplicate dialog sets it to false so the resubmission skips
     * that lookup.
     */
    private boolean checkHealthId = true;
    /**
     * Index 0 holds the insurance card and index 1 the secondary card; addCardImages(View,
     * String[]) fills them and setPatient copies both onto the patient.
     */
    protected Card[] cardImages;
    /**
     * Created in onCreate only for submission builds where the card fields stay visible
     * (isDermTech() or the insurance-only stage); it stays null otherwise and each card step
     * checks it before use.
     */
    protected ArrayList<View> cardViews;
    /**
     * Laid out as [card][side]: card 0 insurance, card 1 secondary, side 0 front and side 1 back;
     * deleting a card's photos replaces its row with a fresh two-null array.
     */
    protected String[][] cardPaths = new String[2][2];
    /**
     * Opened in setup() unless the task is newAccount for a non-guest; onDestroy closes it only
     * when the logged-in role is not PATIENT.
     */
    protected PatientDatabaseHandler patientDB;
    /**
     * These three come back from the e-prescription screen; submit counts medication info as added
     * only when both lists are non-null and, for users from the United States, pharmacyInfo too.
     */
    private List<DrugAllergyItems> drugAllergyList;
    private List<CurrentMedicationItems> currentMedicationList;
    private PharmacyInfo pharmacyInfo;
    private ToggleButton fullNameButton;
    private ToggleButton healthIdButton;
    private SharedPreferences sharedPreferences;
    /**
     * Path of a consent signature waiting to upload; continueSubmission starts a separate upload
     * task for it and onPostExecute clears it once a task whose path contains the consent
     * signature name finishes.
     */
    private String pathConsentSignature;
    /**
     * Set when the user confirms deleting a card's photos and cleared again when new photos are
     * taken for that card; createPatientJson turns them into delete markers in the request body.
     */
    private boolean isDeleteInsurancePhotos;
    private boolean isDeleteSecondaryPhotos;
    /**
     * Stays null until the location step has run; continueSubmission keeps redirecting
     * isDermTech() registrations to the location screen while it is null, and onActivityResult
     * sets it to a non-null value whether that screen succeeds or not.
     */
    private String geoLocationState;
    private CheckBox inviteCheckbox;
    /**
     * Loaded only in skin-app builds for tasks other than newAccount and socialAccount; while it
     * is null the clinic rules for hiding or requiring ethnicity and skin type are skipped
     * everywhere.
     */
    private Clinic clinic;
    private TextView invitationStatusTextView;
    private String pharmacy;

    /**
     * Delegates to the payment fragment only if requirePaymentCard caused one to be created;
     * PatientInfoTask.onPostExecute calls this after a successful guest registration.
     */
    public void validateCard() {
        if (paymentCardInfoFragment != null) {
            paymentCardInfoFragment.validateCard();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set; checkInvalid skips the gender requirement when this is
        // true.
        guestRegister = getIntent().getBooleanExtra("guest_register_extra", false);
        // When true, the screen is reduced to the insurance card section by the block of
        // setVisibility calls further down.
        boolean isInsuranceStage = getIntent().getBooleanExtra(getString(R.string.insurance_card_info_only), false);
        cardImages = new Card[2];
        isDeleteSecondaryPhotos = false;
        isDeleteInsurancePhotos = false;
        setContentView(R.layout.activity_patient_information);
        /*
         * Insurance Card section.
         */
        if (WelleLorApplication.isSubmissionApp()) {
            // In submission builds the card fields are hidden unless the build is isDermTech() or
            // this is the insurance-only stage; otherwise cardViews is built as [insurance,
            // secondary], the same order as cardPaths and cardImages.
            if ((!WelleLorApplication.isDermTech() && !isInsuranceStage)) {
                findViewById(R.id.dermtech_fields).setVisibility(View.GONE);
            } else {
                cardViews = new ArrayList<>(Arrays.asList(findViewById(R.id.insurance_card_layout),
                        findViewById(R.id.secondary_card_layout)));
            }

        }

        task = Task.view;

        /*
         * Determine the task from the intent extras and the role of the logged in user.
         */
        boolean isNewPatient = getIntent().getBooleanExtra(getString(R.string.intent_new_patient), false);
        boolean isUpdatePatient = getIntent().getBooleanExtra(getString(R.string.intent_parent_class_patient), false);
        boolean isSocialAccount = getIntent().getBooleanExtra(getString(R.string.intent_social), false);

        boolean isPatient = LoginActivity.getRole() == User.Role.PATIENT;
        // The first matching branch wins: the new-patient extra gives newAccount for a PATIENT
        // role and newPatient for any other role, the update extra gives updateAccount or
        // updatePatient the same way, and the social extra counts only when neither is set; with
        // no match the task stays view.
        if (isNewPatient && isPatient)
            task = Task.newAccount;
        else if (isNewPatient)
            task = Task.newPatient;
        else if (isUpdatePatient && isPatient)
            task = Task.updateAccount;
        else if (isUpdatePatient)
            task = Task.updatePatient;
        else if (isSocialAccount)
            task = Task.socialAccount;

        // Resumes a registration straight away when the intent reports that e-prescription data
        // was already added.
        if (getIntent().getBooleanExtra("EPrescriptionAdded", false) && (task == Task.newAccount))
            continueSubmission();

        // The view task opens the read-only profile screen instead and finishes this one.
        if (task == Task.view) {
            startActivity(new Intent(this, PatientInformationViewActivity.class));
            finish();
        }

        // setup() has to follow the task choice because it branches on task for the database
        // handler, password button, keyboard, consent section and invite checkbox.
        setup();
        requirePaymentCard = getIntent().getBooleanExtra("payment_card_required_extra", false);
        // The payment fragment goes into payment_details_entry_layout; checkInvalid reads its card
        // and text fields whenever requirePaymentCard is true.
        if (requirePaymentCard) {
            findViewById(R.id.payment_details_layout).setVisibility(View.VISIBLE);
            paymentCardInfoFragment = new PaymentCardInfoFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.payment_details_entry_layout,
                    paymentCardInfoFragment).commit();
        }

        if (task == Task.updatePatient || task == Task.updateAccount) {
            // The patient being edited comes from the shared current selection; a missing or
            // deleted patient closes the screen before any further wiring.
            patient = PageChangeClickListener.Current.getPatient(this, patientDB);
            // In submission builds a profile edit drops the history sections, hides the register
            // button and moves the password button just above the health info header.
            if (WelleLorApplication.isSubmissionApp()) {
                findViewById(R.id.account_info_header).setVisibility(View.GONE);
                Toolbar myToolbar = findViewById(R.id.toolbar);
                myToolbar.setTitle(getString(R.string.menu_profile));
                findViewById(R.id.dermtech_confirm_registration).setVisibility(View.INVISIBLE);
                ViewGroup layout = findViewById(R.id.layout);
                layout.removeView(findViewById(R.id.layoutMelanomaHistory));
                layout.removeView(findViewById(R.id.layoutNonMelanomaHistory));
                layout.removeView(findViewById(R.id.layoutMelanomaFamilyHistory));
                View passwordLayout = findViewById(R.id.passwordButtonLayout);
                layout.removeView(passwordLayout);
                // indexOfChild is evaluated after the removal, so the button lands at the header's
                // current position and the header moves down one.
                layout.addView(passwordLayout, layout.indexOfChild(findViewById(R.id.health_info_header)));
            }

            if (patient != null && (!patient.getIs_deleted())) {
                fillForm(patient);
            } else {
                finish();
                return;
            }

            // Pull-to-refresh rereads the patient from the local database and, if still present
            // and not deleted, asks GetUserTask to fetch the server copy by email.
            final SwipeRefreshLayout mySwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
            mySwipeRefreshLayout.setEnabled(true);
            mySwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            patient = patientDB.getPatient(patient);
                            if (patient != null && (!patient.getIs_deleted())) {
                                // get patient information from service API
                                HttpRequest.connectServer(PatientInformationActivity.this, new GetUserTask(PatientInformationActivity.this, patient.getEmail()));
                            }
                        }
                    }
            );
        } else if (task == Task.newPatient || task == Task.newAccount) {
            // Clears the current patient so a new record does not start from a previous selection.
            PageChangeClickListener.Current.setPatient(this, null);
            if (task == Task.newAccount) {
                setupRegistrationPassword();
            } else {
                // Adding a patient needs a logged-in user for the health id hint; without one the
                // screen closes.
                User user = PageChangeClickListener.Current.getUser(this);
                if (user == null) {
                    finish();
                    return;
                } else {
                    setupHealthIdHint(user.getCountry());
                    LinearLayout layout = findViewById(R.id.layout);
                    LinearLayout newLayout = findViewById(R.id.addPatientPreference);
                    layout.removeView(findViewById(R.id.addPatientPreference));
                    newLayout.setVisibility(View.VISIBLE);
                    layout.addView(newLayout, layout.indexOfChild(findViewById(R.id.firstNameField)));

                    sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                    // Stored preference 0 means names are required and 1 means the health id is
                    // required, with 0 as the default; setToggled selects the matching button and
                    // setRequiredField draws the marks.
                    int patientPreference = sharedPreferences.getInt(
                            getString(R.string.key_add_patient_preference), 0);
                    setToggled(patientPreference, fullNameButton, healthIdButton);
                    setRequiredField(patientPreference);
                }
            }
        } else if (task == Task.socialAccount) {
            setupCompleteRegistration();
        }

        // Outside registration, and for every skin-app task, the mobile and landline rows are
        // shown with their own labels and the work phone row is hidden.
        if ((task != Task.newAccount && task != Task.socialAccount)
                || WelleLorApplication.isSkin_app()) {
            personalPhoneFieldLayout.setVisibility(View.VISIBLE);
            mobilePhoneFieldLayout.setVisibility(View.VISIBLE);
            workPhoneFieldLayout.setVisibility(View.GONE);
            TextView mobilePhoneTextField = findViewById(R.id.mobilePhoneText);

            mobilePhoneTextField.setText(R.string.mobilePhone);
            TextView personalPhoneTextField = findViewById(R.id.personalPhoneText);
            personalPhoneTextField.setText(R.string.landline);
            // Health id barcode scanning is wired only outside submission builds.
            if (!WelleLorApplication.isSubmissionApp()) {
                setupHealthIdClicked();
            }
        }

        // The insurance-only stage hides every section except the insurance card and its controls,
        // and retitles the toolbar.
        if (isInsuranceStage) {
            findViewById(R.id.dermtech_confirm_registration).setVisibility(View.GONE);
            findViewById(R.id.account_info_header).setVisibility(View.GONE);
            findViewById(R.id.addPatientPreference).setVisibility(View.GONE);
            findViewById(R.id.dermtech_confirm_registration).setVisibility(View.GONE);
            Toolbar myToolbar = findViewById(R.id.toolbar);
            myToolbar.setTitle(getString(R.string.insurance_card_info));
            profilePictureView.setVisibility(View.GONE);
            findViewById(R.id.profilePictureLayout).setVisibility(View.GONE);
            firstNameField.setVisibility(View.GONE);
            lastNameField.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
            findViewById(R.id.genderLayout).setVisibility(View.GONE);
            findViewById(R.id.dobLayout).setVisibility(View.GONE);
            findViewById(R.id.emailField).setVisibility(View.GONE);
            findViewById(R.id.ethnicityLayout).setVisibility(View.GONE);
            findViewById(R.id.skinTypeLayout).setVisibility(View.GONE);
            findViewById(R.id.health_info_header).setVisibility(View.GONE);
            findViewById(R.id.secondary_card_header).setVisibility(View.GONE);
            findViewById(R.id.secondary_card_layout).setVisibility(View.GONE);
            findViewById(R.id.contact_info_header).setVisibility(View.GONE);
            findViewById(R.id.locationLayout).setVisibility(View.GONE);
        }

        // An incomplete profile sent back for completion gets asterisks on all required fields,
        // except in isDermTech() builds.
        boolean profileIncompleteSubmission = getIntent().getBooleanExtra(getString(R.string.intent_profile_incomplete_for_submission), false);
        if (profileIncompleteSubmission) {
            if (!WelleLorApplication.isDermTech()) setRequiredField(INCOMPLETE_PROFILE_OPTION);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The toolbar submit item is hidden for submission-build registrations, which submit
        // through the buttons set up in setupDermtech, for patients the user may only view, and on
        // the insurance-only stage.
        if ((WelleLorApplication.isSubmissionApp() && ((task == Task.newAccount || task == Task.socialAccount))
                || (task == Task.updatePatient && patient.getPermission() ==
                PermissionsDatabaseHandler.view_permission)) || getIntent().getBooleanExtra(getString(R.string.insurance_card_info_only), false))
            menu.findItem(R.id.submitButton).setVisible(false);
        return true;
    }

    /**
     * Lets PatientInfoTask reuse this activity's handler instead of opening a second one.
     */
    public PatientDatabaseHandler getPatientDB() {
        return patientDB;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is closed here only for non-patient roles.
        if (LoginActivity.getRole() != User.Role.PATIENT) {
            patientDB.close();
        }
    }

    @Override
    public void fillForm(User u) {
        // The parent fills the shared user fields first; the cast requires a Patient to be passed
        // in.
        super.fillForm(u);
        Patient p = (Patient) u;

        // The literal text "null" stored for these fields is treated like a missing value and
        // leaves the field empty.
        if (p.getHealth_no() != null &&
                !p.getHealth_no().equals("null"))
            healthIdField.setText(p.getHealth_no());
        // Spinner position 0 is the blank option, so stored values are shifted by one: a stored
        // ethnicity 0 selects position 1 and a stored -1, saved by setPatient from the blank row,
        // selects position 0.
        ethnicitySelection.setSelection(p.getEthnicity() + 1);
        if (p.getEthnicity_other() != null &&
                !p.getEthnicity_other().equals("null"))
            ethnicityOther.setText(p.getEthnicity_other());
        skinTypeSelection.setSelection(p.getSkin_type() + 1);

        // Each stored history value picks one button of its no/yes pair through setToggled.
        setToggled(p.getCancer_history(), chNoButton, chYesButton);
        setToggled(p.getFamily_cancer_history(), fchNoButton, fchYesButton);
        setToggled(p.getNon_melanoma_cancer_history(), nmhNoButton, nmhYesButton);
        setImageView(consentView, p.getConsent_signature());
        // For a patient the user may only view, the whole form is disabled recursively so no field
        // can be edited.
        if (task == Task.updatePatient
                && p.getPermission() == PermissionsDatabaseHandler.view_permission) {
            setViewAndChildrenEnabled(findViewById(R.id.layout), false);
        }
        // Own account: no invitation UI. Invited or active patient: the status row shows "active"
        // when active, otherwise "invited", and the checkbox is hidden. Anyone else: the checkbox
        // is shown unchecked.
        if (task == Task.updateAccount) {
            findViewById(R.id.invitation_status_layout).setVisibility(View.GONE);
            inviteCheckbox.setVisibility(View.GONE);
        } else if (p.getIs_invited() || p.getIs_user_active()) {
            findViewById(R.id.invitation_status_layout).setVisibility(View.VISIBLE);
            inviteCheckbox.setVisibility(View.GONE);
            int textID = p.getIs_user_active() ? R.string.active : R.string.invited;
            invitationStatusTextView.setText(getString(textID));
            inviteCheckbox.setVisibility(View.GONE);
        } else {
            findViewById(R.id.invitation_status_layout).setVisibility(View.GONE);
            inviteCheckbox.setVisibility(View.VISIBLE);
            inviteCheckbox.setChecked(false);
        }

        // For invited or active patients the email moves to a different view and the emailField
        // reference is swapped to it, so later reads and errors use emailTextField.
        if (emailField.getVisibility() == View.VISIBLE && (p.getIs_user_active() || p.getIs_invited())) {
            emailField.setVisibility(View.GONE);
            emailField = findViewById(R.id.emailTextField);
            emailField.setText(u.getEmail());
            emailField.setVisibility(View.VISIBLE);
        }
        // Card images load into the two card views in order, which needs the patient's card list
        // to hold at least two entries.
        if (cardViews != null) {
            ArrayList<Card> cards = p.getCardImages();
            int[] indices = {0, 1};
            for (int i : indices) {
                addCardImages(cardViews.get(i), cards.get(i));
            }
        }
        // When the patient has no country and the user is a doctor, the doctor's country chooses
        // the health id hint.
        String country = p.getCountry();
        if ((country == null || country.equals("null") || country.isEmpty()) && LoginActivity.getRole() == User.Role.DOCTOR) {
            Doctor doctor = (Doctor) PageChangeClickListener.Current.getUser(this);
            if (doctor != null)
                if (!(doctor.getCountry() == null || doctor.getCountry().isEmpty()))
                    country = doctor.getCountry();
        }
        setupHealthIdHint(country);

        Button changePasswordButton = findViewById(R.id.changePasswordButton);

        // The button reads "change password" when the patient already has a valid password and
        // "set password" otherwise.
        int buttonTextID = p.getHas_valid_password() ? R.string.changePassword : R.string.setPassword;
        changePasswordButton.setText(buttonTextID);
        Utils.setAppColor(this, changePasswordButton);
    }

    private void setupHealthIdHint(String country) {
        // Matching is on English country names ignoring case; a null or any other country falls
        // back to the generic hint.
        if(country != null && country.toLowerCase().equals("australia")) {
            healthIdField.setHint(R.string.form_health_no_au);
        } else if(country != null && country.toLowerCase().equals("united states")) {
            healthIdField.setHint(R.string.form_health_no_us);
        } else {
            healthIdField.setHint(R.string.form_health_no);
        }
    }

    //disable layouts when viewing recipient profile
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {
        // Disables or enables the view itself and then recurses into every child, so a whole
        // subtree of nested layouts ends in the same state.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
                setViewAndChildrenEnabled(viewGroup.getChildAt(i), enabled);
        }
    }

    @Override
    protected void setup() {
        // The parent setup runs before any of the lookups and listeners below.
        super.setup();

        if (WelleLorApplication.isSkin_app() && task != Task.newAccount && task != Task.socialAccount) {
            // The clinic's settings are read once here and used for visibility below, in
            // checkInvalid and in setRequiredField.
            clinic = new Clinic().getClinic(this);
        }

        // set up the patient database object.
        if (task != Task.newAccount || PageChangeClickListener.Current.isGuest(this))
            patientDB = new PatientDatabaseHandler(this);

        // Hide Change Password Button unless it's the patient's own account
        if (task != Task.newAccount && task != Task.updateAccount) {
            findViewById(R.id.changePasswordButton).setVisibility(View.GONE);
        }

        //Show Keyboard when registering or adding a patient
        if (task == Task.newAccount || task == Task.newPatient)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        genderText = findViewById(R.id.genderText);
        healthIdField = findViewById(R.id.healthIdField);
        // The activity itself is registered as text watcher on the health id and the free-text
        // ethnicity field.
        healthIdField.addTextChangedListener(this);

        ethnicitySelection = findViewById(R.id.ethnicitySelection);
        ethnicityOther = findViewById(R.id.ethnicityOther);
        ethnicityOther.addTextChangedListener(this);
        // EthnicityAdapter draws a tick beside the selected row in the dropdown; the layout and
        // text id given here are the same ones its getRow inflates and reads.
        EthnicityAdapter adapter = new EthnicityAdapter(this,
                R.layout.simple_spinner_item_selected_tick,
                R.id.text_value,
                getResources().getStringArray(R.array.ethnicity_array));

        adapter.setDropDownViewResource(R.layout.simple_spinner_item_selected_tick);

        // Hide or mark ethnicity and skin type depending on the clinic settings
        // (status 1: hidden, status 3: required)
        if (WelleLorApplication.isSkin_app() && clinic != null) {
            int ethnicityStatus = clinic.getEthnicity_status(getApplicationContext());
            int skinTypeStatus = clinic.getSkin_type_status(getApplicationContext());
            if (ethnicityStatus == 1) {
                findViewById(R.id.ethnicityLayout).setVisibility(View.GONE);
            }
            if (skinTypeStatus == 1) {
                findViewById(R.id.skinTypeLayout).setVisibility(View.GONE);
            }
            // The health info header is hidden only when both of its fields are hidden.
            if (ethnicityStatus == 1
                    && skinTypeStatus == 1) {
                findViewById(R.id.health_info_header).setVisibility(View.GONE);
            }
            // A required field loses its "optional" label.
            if (ethnicityStatus == 3) {
                findViewById(R.id.optionalEthnicityTextView).setVisibility(View.GONE);
            }
            if (skinTypeStatus == 3) {
                findViewById(R.id.optionalSkinTextView).setVisibility(View.GONE);
            }
        }

        ethnicitySelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is the blank option; any real choice removes the optional label and
                // clears the ethnicity error.
                if (pos > 0) {
                    findViewById(R.id.optionalEthnicityTextView).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.ethnicity_error_field)).setError(null);
                    ((TextView) findViewById(R.id.ethnicity_error_field)).setVisibility(View.GONE);
                }
                // "Other" is found by comparing the shown text with the string resource; it
                // reveals the free-text field and moves focus there if the health id field held
                // it.
                if (parent.getItemAtPosition(pos).toString().equals(getString(R.string.form_other))) {
                    ethnicityOther.setVisibility(View.VISIBLE);
                    if (healthIdField.hasFocus())
                        ethnicityOther.requestFocus();
                } else
                    ethnicityOther.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ethnicitySelection.setAdapter(adapter);

        setDialogListener(ethnicitySelection, findViewById(R.id.ethnicityText), healthIdField);
        setDialogListener(ethnicitySelection, findViewById(R.id.optionalEthnicityTextView), healthIdField);
        setDialogListener(ethnicitySelection, findViewById(R.id.arrowEtnicity), healthIdField);

        skinTypeSelection = findViewById(R.id.skinTypeSelection);
        setDialogListener(skinTypeSelection, findViewById(R.id.skinTypeText), healthIdField);
        setDialogListener(skinTypeSelection, findViewById(R.id.arrowSkinType), healthIdField);
        setDialogListener(skinTypeSelection, findViewById(R.id.optionalSkinTextView), healthIdField);
        // The short names, descriptions and skin_color_array are all indexed by the same spinner
        // position, so the three arrays must have equal length.
        final String[] skinTypeShortListItems = getResources().getStringArray(R.array.skin_type_array);
        final String[] skinTypeDescriptionList = getResources().getStringArray(R.array.skin_type_description_array);
        // Initializing an ArrayAdapter
        ArrayAdapter<String> skinTypeAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, skinTypeShortListItems
        ) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (position == 0)
                    return getDropDownViewEmpty(); // the initial option for spinner is always empty.
                // Each dropdown row is inflated fresh and colored from skin_color_array at its own
                // position.
                parent.setPadding(0, 0, 0, 0);
                View mView = getLayoutInflater().inflate(R.layout.custom_spinnerskin_type_layout, parent, false);
                TextView shortTextView = mView.findViewById(R.id.index);
                TextView descriptionText = mView.findViewById(R.id.skin_type_desc);
                View linearLayout = mView.findViewById(R.id.custom_spinner_layout);
                linearLayout.setBackgroundColor(getResources().getIntArray(R.array.skin_color_array)[position]);
                shortTextView.setText(skinTypeShortListItems[position]);
                descriptionText.setText(skinTypeDescriptionList[position]);
                // The last row gets light text; for a list of 7 entries that is position 6.
                if (position == skinTypeDescriptionList.length - 1) {
                    shortTextView.setTextColor(ContextCompat.getColor(PatientInformationActivity.this, R.color.whiteTransparent));
                    descriptionText.setTextColor(ContextCompat.getColor(PatientInformationActivity.this, R.color.whiteTransparent));
                }
                return mView;
            }
        };
        skinTypeSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos > 0) {
                    findViewById(R.id.optionalSkinTextView).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.skin_type_error_field)).setError(null);
                    ((TextView) findViewById(R.id.skin_type_error_field)).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The dropdown resource is set, but getDropDownView above inflates its own layout for
        // every row except the blank one.
        skinTypeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        skinTypeSelection.setAdapter(skinTypeAdapter);
        chText = findViewById(R.id.cancerHistoryText);
        fchText = findViewById(R.id.familyCancerHistoryText);
        nmhText = findViewById(R.id.nonMelanomaHistoryText);

        // Each history question is a no/yes toggle pair; toggle(View) keeps at most one button of
        // a pair checked.
        chNoButton = findViewById(R.id.chNoButton);
        chYesButton = findViewById(R.id.chYesButton);
        fchNoButton = findViewById(R.id.fchNoButton);
        fchYesButton = findViewById(R.id.fchYesButton);
        nmhNoButton = findViewById(R.id.nmhNoButton);
        nmhYesButton = findViewById(R.id.nmhYesButton);
        fullNameButton = findViewById(R.id.fullNameButton);
        healthIdButton = findViewById(R.id.healthIdButton);
        // Invitation checkbox and status text; fillForm and the newPatient branch below decide
        // which of the two is visible.
        inviteCheckbox = findViewById(R.id.invitation_email_checkbox);
        invitationStatusTextView = findViewById(R.id.invitation_status_text_view);
        ImageView imageViewProfilePicture = findViewById(R.id.profilePictureView);
        imageViewProfilePicture.setBackgroundResource(R.drawable.profile_placeholder);

        // Consent Button Click Listener
        if (task == Task.updatePatient) {
            // The consent section exists only when editing another patient; for other tasks
            // consentView stays null and setImageView ignores it.
            findViewById(R.id.consentLayout).setVisibility(View.VISIBLE);
            consentView = findViewById(R.id.consentView);
            consentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A signature URL is built only when the user has a non-empty path that is not
                    // the text "null"; the stored path is appended to BASE_URL.
                    String consentSignatureUrl = null;
                    User user = PageChangeClickListener.Current.getUser(PatientInformationActivity.this);
                    if (user != null && user.getConsent_signature_url() != null &&
                            !user.getConsent_signature_url().equals("") && !user.getConsent_signature_url().equals("null")) {
                        consentSignatureUrl = WelleLorApplication.BASE_URL + user.getConsent_signature_url();
                    }
                    showConsentPopup(consentView, consentSignatureUrl);
                }
            });
            // The consent label and arrow forward their clicks to consentView so all three open
            // the same popup.
            findViewById(R.id.consentText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    consentView.performClick();
                }
            });
            findViewById(R.id.consentArrow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    consentView.performClick();
                }
            });
        }
        //Invite user
        if (task == Task.newPatient) {
            // A new patient starts with the invite checkbox visible, and any empty phone country
            // code is prefilled from the logged-in user's country.
            inviteCheckbox.setVisibility(View.VISIBLE);
            findViewById(R.id.invitation_status_layout).setVisibility(View.GONE);
            try {
                String country = PageChangeClickListener.Current.getUser(this).getCountry();
                String code = UserInformationActivitySearchCountry.getCountryCode(this, country);
                if (workCountryCodeField != null && workCountryCodeField.getText().toString().isEmpty()) {
                    workCountryCodeField.setText(code);
                }
                if (personalCountryCodeField != null && personalCountryCodeField.getText().toString().isEmpty()) {
                    personalCountryCodeField.setText(code);
                }
                if (mobileCountryCodeField != null && mobileCountryCodeField.getText().toString().isEmpty()) {
                    mobileCountryCodeField.setText(code);
                }
                // Any exception in this block, for example no current user, is logged and the form
                // continues without the prefilled codes.
                countryAdapter.add(country);
            } catch (Exception e) {
                ParseUtils.log(this, e, getClass(), "caught exception while setting the patient country code when creating a new patient: " + e.getMessage(),
                        -1, "", ParseUtils.ActionType.create, SyncEntity.Type.PATIENT);
            }
        }

        if (WelleLorApplication.isSubmissionApp()) {
            setupDermtech();
            // mutate() gives this background its own drawable state, so the tint does not spread
            // to other views that share the same drawable.
            findViewById(R.id.profilePictureLayout).getBackground().mutate().setColorFilter(
                    new PorterDuffColorFilter(Utils.getAppColor(this), PorterDuff.Mode.SRC_IN));

            // setAppColor is posted on the toolbar with a 1 ms delay, so it runs on the UI thread
            // after setup() has returned.
            findViewById(R.id.toolbar).postDelayed(this::setAppColor, 1);
        }

    }


    private void setupDermtech() {
        //DermTech
        if (task == Task.newAccount || task == Task.socialAccount) {

            // Both buttons call submit(); the skin app shows the next button and other builds show
            // the register button.
            Button registerButton = findViewById(R.id.dermtech_confirm_registration);
            Button nextButton = findViewById(R.id.next_skinApp_button);
            registerButton.setOnClickListener(view -> submit());

            nextButton.setOnClickListener(view -> submit());
            if (WelleLorApplication.isSkin_app()) {
                findViewById(R.id.next_skinApp_button).setVisibility(View.VISIBLE);
                findViewById(R.id.register_button).setVisibility(View.GONE);
            } else {
                findViewById(R.id.register_button).setVisibility(View.VISIBLE);
                findViewById(R.id.next_skinApp_button).setVisibility(View.GONE);
            }

        }

        // add/edit/remove photos of the cards.
        if (cardViews != null) {
            // Each loop pass captures its own i, so the insurance action opens index 0 and the
            // secondary action opens index 1.
            int[] indices = {0, 1};
            for (int i : indices) {
                (cardViews.get(i).findViewById(R.id.action_text_layout)).setOnClickListener(view ->
                        addRemovePhotos(cardViews.get(i)));
            }
        }

        // Keep the card holder name in sync with the first and last name
        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The card holder field is kept as "first last", so first name A and last name B
                // give "A B".
                if ((findViewById(R.id.firstNameField) != null)
                        & (findViewById(R.id.lastNameField) != null)) {
                    String name = ((EditText) findViewById(R.id.firstNameField)).getText().toString();
                    String lastName = ((EditText) findViewById(R.id.lastNameField)).getText().toString();
                    EditText firstName = findViewById(R.id.cc_name_text);
                    if (firstName != null) {
                        firstName.setText(String.format("%s %s", name, lastName));
                    }
                }
            }
        };
        ((EditText) findViewById(R.id.firstNameField)).addTextChangedListener(tw);
        ((EditText) findViewById(R.id.lastNameField)).addTextChangedListener(tw);
    }

    protected void addRemovePhotos(View view) {
        // The label decides the mode: the take-photos label starts the camera, and any other
        // label, such as the delete label set by addCardImages, asks to delete the photos.
        CharSequence title = ((TextView) view.findViewById(R.id.action_text)).getText();
        if (title.equals(getString(R.string.take_photos))) {
            Intent cardIntent = new Intent(this, CameraXActivity.class);
            int requestCode;
            // The insurance layout sends card type 0 with its own request code; any other layout
            // is handled as the secondary card. The matching delete flag is cleared so new photos
            // are not sent together with a delete marker.
            if (view.getId() == R.id.insurance_card_layout) {
                cardIntent.putExtra("card type extra", 0);
                requestCode = REQUEST_CODE_INSURANCE_CARD_CAMERA;
                isDeleteInsurancePhotos = false;
            } else {
                cardIntent.putExtra("card type extra", 1);
                requestCode = REQUEST_CODE_SECOND_CARD_CAMERA;
                isDeleteSecondaryPhotos = false;
            }
            startActivityForResult(cardIntent, requestCode);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_delete_photos);
            builder.setPositiveButton(R.string.delete_photos,
                    (dialog, which) -> {
                        // The deleted card's paths are reset to two nulls, so the insurance check
                        // in submit no longer counts photos taken in this session.
                        int idx = view.getId() == R.id.insurance_card_layout ? 0 : 1;
                        cardPaths[idx] = new String[2];
                        if (view.getId() == R.id.insurance_card_layout) {
                            isDeleteInsurancePhotos = true;
                        } else if (view.getId() == R.id.secondary_card_layout) {
                            isDeleteSecondaryPhotos = true;
                        }
                        // On the user's own account the deletion is sent at once; other tasks
                        // carry the delete flags into the next submission through
                        // createPatientJson.
                        if (task == Task.updateAccount) {
                            deleteCardPhotos();
                        }
                        // update UI
                        (view.findViewById(R.id.image_layout)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.action_text)).setText(getString(R.string.take_photos));
                    });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            //show the alert
            builder.create().show();
        }
    }

    @Override
    public void submit() {
        // hideKeyboard also trims the health id and free-text ethnicity, so validation and the
        // saved values see trimmed text.
        hideKeyboard();
        if (!checkInvalid()) {
            if (WelleLorApplication.isSkin_app()) {
                // Medication info counts as added only when both lists came back, and for US users
                // a pharmacy as well.
                boolean medicationInfoAdded = (drugAllergyList != null) &&
                        (currentMedicationList != null) &&
                        (!fromUnitedStates || (pharmacyInfo != null));
                // A registration without e-prescription data first builds the patient and opens
                // the e-prescription screen with the address fields; its result lands in
                // onActivityResult, which stores the lists and calls continueSubmission.
                if (task == Task.newAccount || task == Task.socialAccount) {
                    if (!medicationInfoAdded) {
                        setPatient();
                        Intent intent = new Intent(this, EPrescriptionActivity.class);
                        intent.putExtra("NewPatientRegistration", true);
                        intent.putExtra("city", cityField.getText().toString());
                        intent.putExtra("postalCode", postalCodeField.getText().toString());
                        intent.putExtra("address", addressField.getText().toString());
                        intent.putExtra("province", provinceSelection.getSelectedItem().toString());
                        intent.putExtra("country", country_name);
                        intent.putExtra("fromUnitedStates", fromUnitedStates);
                        startActivityForResult(intent, REQUEST_CODE_EPRESCRIPTION);
                        return;
                    }
                    continueSubmission();
                } else {
                    continueSubmission();
                }
            } else if (WelleLorApplication.isDermTech()) {
                // The insurance card counts as present if both sides were captured in this session
                // or the stored patient's card already has images.
                boolean hasInsuranceCard = (cardPaths[0][0] != null && cardPaths[0][1] != null)
                        || (patient != null && patient.getInsurance_card() != null
                        && patient.getInsurance_card().hasImages());
                boolean profileIncompleteSubmission = getIntent().getBooleanExtra(getString(R.string.intent_profile_incomplete_for_submission), false);


                // The insurance dialog interrupts only when the card is missing and the profile
                // was sent back as incomplete.
                if (!hasInsuranceCard && profileIncompleteSubmission) {

                    showInsuranceImageDialog();
                } else {
                    continueSubmission();
                }
            } else {
                continueSubmission();
            }
        }
    }

    private void showInsuranceImageDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(R.string.insurance_dialog_title);
        builder.setMessage(R.string.insurance_dialog_body);
        // The camera result is handled in onActivityResult, which shows the card but does not call
        // continueSubmission, so the user submits again afterwards.
        builder.setPositiveButton(R.string.add_insurance, (dialog, which) -> {
            dialog.dismiss();
            Intent cardIntent = new Intent(this, CameraXActivity.class);
            cardIntent.putExtra("card type extra", 0);
            startActivityForResult(cardIntent, REQUEST_CODE_INSURANCE_CARD_CAMERA);
        });

        // A skip button is offered only when the intent does not mark insurance as required.
        if (!getIntent().getBooleanExtra("insurance_required_extra", false)) {
            builder.setNeutralButton(R.string.skip_for_now, (dialog, which) -> {
                dialog.dismiss();
                continueSubmission();
            });
        }

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(dialogInterface -> {

            // The divider is looked up by name in the platform package; getIdentifier returns 0
            // when no such id exists, findViewById then returns null, and the null check covers
            // that case.
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = ((androidx.appcompat.app.AlertDialog) dialogInterface).findViewById(dividerId);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }

        });
        dialog.show();
    }

    private void continueSubmission() {
        // isDermTech() registrations stop here until the location step has run; the location
        // result sets geoLocationState and calls this method again, which then passes the check.
        if (WelleLorApplication.isDermTech()) {
            if ((task == Task.newAccount ||
                    task == Task.socialAccount) &&
                    (geoLocationState == null)) {
                Intent locationIntent = new Intent(this, LocationActivity.class);
                SubmissionUtils.checkLocationPermission(this, locationIntent, REQUEST_CODE_LOCATION, true);
                return;
            }
        }
        // The patient is rebuilt from the form on every pass, so edits made after a detour are
        // included.
        setPatient();
        boolean isGuestRegister = getIntent().getBooleanExtra("guest_register_extra", false);
        // Social sign-up is sent only in submission builds; an exception while starting the task
        // is logged and the activity result is set to cancelled.
        if (task == Task.socialAccount) {
            Intent intent = new Intent();
            try {
                if (WelleLorApplication.isSubmissionApp()) {
                    HttpRequest.connectServer(this, new PatientInfoTask(this, patient, task, null, cardPaths, true, isGuestRegister), true);
                }
            } catch (Exception e) {
                ParseUtils.log(this,e,getClass(),"caught exception when submitting user info in PatientInformationActivity. Exception is: "+e.getMessage(),
                        -1,"", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
                setResult(RESULT_CANCELED, intent);
            }
        } else if (task != Task.newAccount) {
            if (pathProfilePicture != null)
                HttpRequest.connectServer(this, new PatientInfoTask(this, patient, task, pathProfilePicture, cardPaths, true));
            if (pathConsentSignature != null) {
                HttpRequest.connectServer(this, new PatientInfoTask(this, patient, task, pathConsentSignature, cardPaths, true));
            }
            if ((pathProfilePicture == null) && (pathConsentSignature == null)) {
                HttpRequest.connectServer(this, new PatientInfoTask(this, patient, task, null, cardPaths, true));
            }
        } else {
            // A new account is sent in one task that also carries the guest registration flag.
            HttpRequest.connectServer(this, new PatientInfoTask(this, patient, task, null, cardPaths, true, isGuestRegister));
        }
    }

    @Override
    void submitProfilePicture(String pathProfilePicture) {
        // A new profile picture is uploaded at once with closeActivityOnFinish false, so the
        // screen stays open; this constructor sends no card paths.
        this.pathProfilePicture = pathProfilePicture;
        if (this.pathProfilePicture != null)
            HttpRequest.connectServer(this, new PatientInfoTask(this, patient, task, this.pathProfilePicture, false));
    }

    void deleteCardPhotos() {
        // Empty byte arrays replace the deleted sides on the patient before the upload that
        // carries the delete markers.
        if (isDeleteInsurancePhotos) {
            patient.getInsurance_card().setFrontImage(new byte[0]);
            patient.getInsurance_card().setBackImage(new byte[0]);
        }
        if (isDeleteSecondaryPhotos) {
            patient.getSecondary_card().setFrontImage(new byte[0]);
            patient.getSecondary_card().setBackImage(new byte[0]);
        }
        HttpRequest.connectServer(PatientInformationActivity.this,
                new PatientInfoTask(PatientInformationActivity.this, patient, task, null, cardPaths, true));
    }

    private void setPatient() {
        // The patient is always a new object; for edits, fields the form does not show are copied
        // from the stored row so the submission keeps them.
        Patient p = new Patient();
        if (task == Task.updatePatient || task == Task.updateAccount) {
            Patient tempPatient = patientDB.getPatient(patient);
            if (tempPatient != null && (!tempPatient.getIs_deleted())) {
                p.setId(tempPatient.getId());
                p.setSsid(tempPatient.getSsid());
                p.setProfile_picture(tempPatient.getProfile_picture());
                p.setProfile_picture_url(tempPatient.getProfile_picture_url());
                p.setLast_date(tempPatient.getLast_date());
                p.setEmail(tempPatient.getEmail());
                p.setConsent_signature(tempPatient.getConsent_signature());
                p.setConsent_signature_url(tempPatient.getConsent_signature_url());
                p.setIs_activated(tempPatient.getIs_activated());
                p.setSerial_number(tempPatient.getSerial_number());
                p.setHas_temp_pw(tempPatient.getHas_temp_pw());
                // Once invited, a patient stays invited; otherwise the flag becomes true only when
                // the invite checkbox is both enabled and checked.
                p.setIs_invited(tempPatient.getIs_invited() || (inviteCheckbox.isEnabled() && inviteCheckbox.isChecked()));
                p.setLast_checked_date(tempPatient.getLast_checked_date());
                p.setTotal_body(tempPatient.getTotal_body());
                p.setDrugAllergy(tempPatient.getDrugAllergyItemsString());
                p.setCurrentMedication(tempPatient.getCurrentMedicationString());
                p.setPharmacy(tempPatient.getPharmacyString());
                p.setCommunication_preference(tempPatient.getCommunication_preference());
            }
        } else if (WelleLorApplication.isSubmissionApp() && task == Task.socialAccount) {
            Patient tempPatient = PageChangeClickListener.Current.getPatient(this);
            if (tempPatient != null && (!tempPatient.getIs_deleted())) {
                p.setSsid(tempPatient.getSsid());
                p.setFirst_name(tempPatient.getFirst_name());
                p.setLast_name(tempPatient.getLast_name());
                p.setCountry(tempPatient.getCountry());
                p.setEmail(tempPatient.getEmail());
            }
        }
        // Form values are applied after the copied fields, so any field set both ways ends with
        // the form's value.
        setUserFromForm(p);
        p.setInsurance_card(cardImages[0]);
        p.setSecondary_card(cardImages[1]);
        p.setHealth_no(healthIdField.getText().toString());
        // The blank row 0 is saved as -1, and fillForm adds one back when loading.
        p.setEthnicity(ethnicitySelection.getSelectedItemPosition() - 1);
        p.setEthnicity_other(ethnicityOther.getText().toString());
        p.setSkin_type(skinTypeSelection.getSelectedItemPosition() - 1);
        p.setCancer_history(getToggled(chNoButton, chYesButton));
        p.setFamily_cancer_history(getToggled(fchNoButton, fchYesButton));
        p.setNon_melanoma_cancer_history(getToggled(nmhNoButton, nmhYesButton));

        // Saved as 1 or 0; onPostExecute marks the patient invited when this is 1, and
        // createPatientJson sends it for new or edited patients that have an email.
        boolean sendInvitationEmail = inviteCheckbox.isEnabled() && inviteCheckbox.isChecked();
        p.setSend_invitation_email(sendInvitationEmail ? 1 : 0);
        p.setAccount_id(this);

        CheckBox smsCheckBox = findViewById(R.id.checkbox_sms);
        CheckBox emailCheckBox = findViewById(R.id.checkbox_email);
        CheckBox phoneCheckBox = findViewById(R.id.checkbox_phone);

        // The preference is overwritten only when all three checkboxes are in the layout; for
        // edits it otherwise keeps the value copied from the stored row.
        if (smsCheckBox != null && emailCheckBox != null && phoneCheckBox != null)
            p.setCommunication_preference(this, smsCheckBox.isChecked(),
                    emailCheckBox.isChecked(), phoneCheckBox.isChecked());

        // Stored last; the upload tasks, consent fragment and photo deletion read this field.
        patient = p;
    }

    @Override
    protected void hideKeyboard() {
        super.hideKeyboard();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // setText with the trimmed value also fires the text watchers registered on these two
        // fields.
        EditText[] editTexts = new EditText[]{healthIdField, ethnicityOther};
        for (EditText editText : editTexts) {
            editText.setText(editText.getText().toString().trim());
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    protected boolean checkInvalid() {
        View focusView = null;
        // Starts from the parent's result and adds this screen's checks; focusView keeps the view
        // that should receive focus at the end.
        boolean invalid = super.checkInvalid();

        healthIdField.setError(null);

        // When a health id is entered for an existing patient, the name errors are cleared and the
        // result is replaced by the email-error check alone.
        if (task == Task.updatePatient) {
            if (!healthIdField.getText().toString().isEmpty()) {
                firstNameField.setError(null);
                lastNameField.setError(null);
                invalid = emailField.getError() != null;
                if (invalid)
                    focusView = emailField;
                else if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
            }
        } else if (task == Task.newPatient && healthIdField.getCompoundDrawables()[2] != null) {
            // The health id asterisk, the end compound drawable at index 2 set by setRequiredField
            // option 1, makes names optional and the health id required for a new patient.
            firstNameField.setError(null);
            lastNameField.setError(null);
            invalid = emailField.getError() != null;
            if (invalid)
                focusView = emailField;

            if (healthIdField.getText().toString().isEmpty()) {
                healthIdField.setError(String.format(getString(R.string.error_field_required), healthIdField.getHint()));
                invalid = true;
                if (focusView == null)
                    focusView = healthIdField;
            }
        }

        // Gender is required except for guest registration; the label is made focusable so
        // requestFocus can show its error, and it takes focus only if no earlier check failed.
        if (!guestRegister && !fButton.isChecked() && !mButton.isChecked()) {
            genderText.setClickable(true);
            genderText.setFocusable(true);
            genderText.setFocusableInTouchMode(true);
            genderText.setError(String.format(getString(R.string.error_not_selected), genderText.getText().toString()));
            if (!invalid)
                focusView = genderText;
            invalid = true;
        }

        // A throwaway Patient computes the age. Accounts must reach min_age, and patients added by
        // other users must not have a negative age; with min_age 18 and a computed age of 17 the
        // error names 18.
        if (getDOB() != null) {
            Patient p = new Patient();
            p.setDob(getDOB());
            // -1 means no error; any value of 0 or more is the age placed in the error message.
            int error_message = -1;
            if ((task == Task.updateAccount || task == Task.newAccount || task == Task.socialAccount)
                    && (p.getAge() < getResources().getInteger(R.integer.min_age))) {
                error_message = getResources().getInteger(R.integer.min_age);
            } else if ((task == Task.updatePatient || task == Task.newPatient) && (p.getAge() < 0)) {
                error_message = 0;
            }

            if (error_message >= 0) {
                dateOfBirthField.setError(String.format(getString(R.string.error_age),
                        error_message));
                if (!invalid)
                    focusView = dateOfBirthField;
                invalid = true;

            } else
                dateOfBirthField.setError(null);
        }

        if (WelleLorApplication.isSubmissionApp()) {
            // In submission builds a missing date of birth is an error whenever the field is in
            // the layout, and this check takes focus even if an earlier check already set
            // focusView.
            if (getDOB() == null && findViewById(dateOfBirthField.getId()) != null) {
                dateOfBirthField.setError(String.format(getString(R.string.error_not_selected),
                        getString(R.string.form_dob)));
                focusView = dateOfBirthField;
                invalid = true;
            }

            // The three card text views are made focusable and each receives its own error or
            // null; focus then goes to the first failing part in the order number, month, expiry
            // date, CVC.
            if (requirePaymentCard) {
                com.stripe.android.model.Card card = paymentCardInfoFragment.getCard();

                if (WelleLorApplication.isSubmissionApp()) {
                    for (TextView textView :
                            new TextView[]{paymentCardInfoFragment.numberText, paymentCardInfoFragment.expiryText, paymentCardInfoFragment.cvvText}) {
                        textView.setClickable(true);
                        textView.setFocusable(true);
                        textView.setFocusableInTouchMode(true);
                    }

                    paymentCardInfoFragment.numberText.setError(card.validateNumber() ? null : getString(R.string.invalid_card_number));
                    paymentCardInfoFragment.expiryText.setError(card.validateExpMonth() && card.validateExpiryDate() ? null : getString(R.string.invalid_card_expiry));
                    paymentCardInfoFragment.cvvText.setError(card.validateCVC() ? null : getString(R.string.invalid_card_cvv));
                }

                if (!card.validateNumber()) {
                    focusView = paymentCardInfoFragment.creditCardForm;
                    invalid = true;
                } else if (!card.validateExpMonth()) {
                    focusView = paymentCardInfoFragment.expiryMonthForm;
                    invalid = true;
                } else if (!card.validateExpiryDate()) {
                    focusView = paymentCardInfoFragment.expiryYearForm;
                    invalid = true;
                } else if (!card.validateCVC()) {
                    focusView = paymentCardInfoFragment.cvvForm;
                    invalid = true;
                }
            }

        }

        // status 3: the clinic requires the field
        if (WelleLorApplication.isSkin_app() && clinic != null) {
            // An empty selected item means the blank row is chosen; these two checks request focus
            // directly instead of going through focusView.
            if (clinic.getSkin_type_status(getApplicationContext()) == 3 &&
                    TextUtils.isEmpty((CharSequence) skinTypeSelection.getSelectedItem())) {
                ((TextView) findViewById(R.id.skin_type_error_field)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.skin_type_error_field)).setError(String.format(getString(R.string.error_field_required), getString(R.string.form_skin_type)));
                skinTypeSelection.requestFocus();
                invalid = true;
            }
            if (clinic.getEthnicity_status(getApplicationContext()) == 3 &&
                    TextUtils.isEmpty((CharSequence) ethnicitySelection.getSelectedItem())) {
                ((TextView) findViewById(R.id.ethnicity_error_field)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.ethnicity_error_field)).setError(String.format(getString(R.string.error_field_required), getString(R.string.form_ethnicity)));

                ethnicitySelection.requestFocus();
                invalid = true;
            }
        }

        // A single focus request at the end, so the field chosen above is the one that gets focus.
        if (invalid && focusView != null)
            focusView.requestFocus();

        return invalid;
    }

    private boolean checkInvalidHealthId() {
        // Runs on the background thread of PatientInfoTask because it makes a network request;
        // only new or edited patients with a non-empty health id are checked.
        if ((patient.getHealth_no() != null) && (!patient.getHealth_no().equals("")
        ) && (task == Task.newPatient || task == Task.updatePatient)) {
            // check if info was changed in PatientInformationActivity
            Patient p = patientDB.getPatient(patient);
            // The lookup is skipped when the health id equals the stored copy, so resaving an
            // unchanged patient raises no duplicate.
            if ((p == null) || (!patient.getHealth_no().equals(p.getHealth_no()))) {
                // check if patient with health id is in local db
                p = patientDB.getPatient(getString(R.string.health_no), patient.getHealth_no());
                // A different local record with the same health id is a duplicate.
                if ((p != null) && (!p.equals(patient))) {
                    showErrorDuplicateHealthId(p);
                    return true;
                }

                // The server search is an exact match on the health id field, scoped to the
                // current clinic id, for example ?q=<encoded id>&fields=healthNo&exact=1&<account
                // id key>=<clinic id>.
                String url = WelleLorApplication.BASE_URL + getString(R.string.url_patient_search);
                // get patient with health id from other accounts
                url += "?q=" + Uri.encode(patient.getHealth_no());
                url += "&fields=healthNo";
                url += "&exact=1";
                url += "&" + getString(R.string.account_id) + "=";

                // A null result or a JSON error counts as no duplicate, and the method falls
                // through to false.
                JSONObject result = HttpRequest.get(this, url + ClinicSelectionFragment.getCurrentClinicId(this,
                        PageChangeClickListener.Current.getUserId(this)));
                if (result != null) {
                    try {
                        JSONArray jsonPatientObject = result.getJSONArray(getString(R.string.object));
                        if (jsonPatientObject.length() > 0) {
                            GetUserTask getUserTask = new GetUserTask(this);
                            p = new Patient();
                            JSONObject jsonObject = jsonPatientObject.getJSONObject(0);
                            // Only the first result is checked; a missing is_deleted key counts as
                            // not deleted, and its thumbnail is cached before the dialog opens.
                            if (!jsonObject.has(getString(R.string.is_deleted)) || !jsonObject.getBoolean(getString(R.string.is_deleted))) {
                                getUserTask.getUserInfo(p, jsonObject);
                                getUserTask.getPatientInfo(p, jsonObject);
                                if ((p.getProfile_picture_url() != null) && (p.getProfile_picture_url().length() > 0)) {
                                    UserDatabaseUtil.setThumbnail(this, patientDB, p, false);
                                }
                                showErrorDuplicateHealthId(p);
                                return true;
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return false;
    }

    private void showErrorDuplicateHealthId(final Patient patient) {
        // Logs the duplicate as a warning and then offers view, continue or cancel.
        ParseUtils.log(this, "Duplicate patient health id in PatientInformationActivity",
                ParseUtils.ActionType.none, SyncEntity.Type.PATIENT, patient.getSsid(), patient.getUuid(),
                "failure", ParseUtils.Level.warning);
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(PatientInformationActivity.this,
                R.style.AlertDialogStyle);
        builder.setTitle(R.string.error_health_no_title);
        builder.setMessage(R.string.error_health_no);
        // View saves the found patient locally, makes it the current patient and opens its wound
        // list.
        builder.setNegativeButton(R.string.view,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // save patient to database
                        patientDB.addPatient(patient);

                        // load wound list to show information of populated patient
                        PageChangeClickListener.Current.setPatient(PatientInformationActivity.this, patient);
                        startActivity(new Intent(PatientInformationActivity.this, WoundListActivity.class));
                    }
                });
        // Continue turns off the health id check and runs submit() again, so validation and
        // continueSubmission repeat without the lookup.
        builder.setPositiveButton(R.string.continue_notification, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkHealthId = false;
                submit();
            }
        });
        builder.setNeutralButton(android.R.string.cancel, null);

        // The dialog is built on the UI thread because this method is called from doInBackground.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                        View divider = ((androidx.appcompat.app.AlertDialog) dialog).findViewById(dividerId);
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void toggle(View view) {
        // The keyboard is hidden and focus cleared before a toggle, so a half-typed field is
        // trimmed first.
        int id = view.getId();
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            hideKeyboard();
            currentFocus.clearFocus();
        }
        // Pressing one button of a pair checks it and clears the other, and removes the error from
        // the pair's label.
        if (id == R.id.chNoButton) {
            toggle(chNoButton, chYesButton);
            chText.setError(null);
        } else if (id == R.id.chYesButton) {
            toggle(chYesButton, chNoButton);
            chText.setError(null);
        } else if (id == R.id.fchNoButton) {
            toggle(fchNoButton, fchYesButton);
            fchText.setError(null);
        } else if (id == R.id.fchYesButton) {
            toggle(fchYesButton, fchNoButton);
            fchText.setError(null);
        } else if (id == R.id.nmhNoButton) {
            toggle(nmhNoButton, nmhYesButton);
            nmhText.setError(null);
        } else if (id == R.id.nmhYesButton) {
            toggle(nmhYesButton, nmhNoButton);
            nmhText.setError(null);
        } else if (id == R.id.fullNameButton) {
            // The preference buttons store 0 or 1 and refresh the required marks at once;
            // sharedPreferences is assigned only in onCreate's newPatient branch, the same branch
            // that shows these buttons.
            toggle(fullNameButton, healthIdButton);
            sharedPreferences.edit().putInt(getString(R.string.key_add_patient_preference), 0).apply();
            setRequiredField(0);
        } else if (id == R.id.healthIdButton) {
            toggle(healthIdButton, fullNameButton);
            sharedPreferences.edit().putInt(getString(R.string.key_add_patient_preference), 1).apply();
            setRequiredField(1);
        }

        // Gender buttons go through checkForGenderAlert instead of toggling directly.
        if (id == R.id.fButton || id == R.id.mButton) {
            checkForGenderAlert(view);
        }
    }

    public void setRequiredField(int option) {
        // This drawable paints a red asterisk at the size_text dimension and ignores alpha and
        // color filters; it becomes the end compound drawable of required EditTexts.
        Drawable requiredFieldDrawable = new Drawable() {
            public void draw(@NonNull Canvas canvas) {
                Paint paint = new Paint();
                paint.setColor(Color.RED);
                paint.setTextSize(getResources().getDimension(R.dimen.size_text));
                canvas.drawText("*", 0, 0, paint);
            }

            public void setAlpha(int alpha) {
            }

            public void setColorFilter(ColorFilter cf) {
            }

            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };

        // The gender label gets the bitmap asterisk as an ImageSpan over one trailing space: a
        // six-character label becomes seven characters with the span on index 6 to 7.
        Bitmap drawAsteriskBitmap = createAsteriskBitmap();
        ImageSpan imageSpan = new ImageSpan(this, drawAsteriskBitmap);
        // The span covers a plain space that trim() removes on a later call, so calling this
        // method again does not stack asterisks.
        String genderTxt = genderText.getText().toString().trim();
        SpannableStringBuilder builder = new SpannableStringBuilder(genderTxt + " ");
        builder.setSpan(imageSpan, genderTxt.length(), genderTxt.length() + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        genderText.setText(builder);

        // Incomplete-profile mode marks a fixed list of fields, with extra labels for mole types
        // and the two error fields when the clinic requires them.
        if (option == INCOMPLETE_PROFILE_OPTION) {
            Integer[] arrayView = new Integer[]{R.id.firstNameField, R.id.lastNameField,
                    R.id.emailField, R.id.genderText, R.id.dateOfBirthText,
                    R.id.addressField, R.id.cityField, R.id.postalCodeField,
                    R.id.countryText, R.id.provinceText};
            ArrayList<Integer> viewList = new ArrayList<>();
            Collections.addAll(viewList, arrayView);
            // The mole-type extra adds the ethnicity, skin type and two history labels to the
            // list.
            if (getIntent().getBooleanExtra(IS_MOLE_TYPE_MOLE, false)) {
                Collections.addAll(viewList, new Integer[]{R.id.ethnicityText, R.id.skinTypeText, R.id.cancerHistoryText, R.id.familyCancerHistoryText});
            }

            // status 3: the clinic requires the field
            if (WelleLorApplication.isSkin_app() && clinic != null) {
                // A clinic requirement shows the field's error view and marks it as well.
                if (clinic.getEthnicity_status(getApplicationContext()) == 3) {
                    ((TextView) findViewById(R.id.ethnicity_error_field)).setVisibility(View.VISIBLE);
                    viewList.add(R.id.ethnicity_error_field);
                }
                if (clinic.getSkin_type_status(getApplicationContext()) == 3) {
                    ((TextView) findViewById(R.id.skin_type_error_field)).setVisibility(View.VISIBLE);
                    viewList.add(R.id.skin_type_error_field);
                }
            }

            // Each id must resolve to a TextView; EditTexts get the drawable and other labels get
            // the span.
            for (int i : viewList) {
                TextView textView = findViewById(i);
                if (textView instanceof EditText) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, requiredFieldDrawable, null);
                } else {
                    String textContent = textView.getText().toString().trim();
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(textContent + " ");
                    spannableStringBuilder.setSpan(imageSpan, textContent.length(), textContent.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(spannableStringBuilder);
                }
            }
        } else if (option == 0) {
            // Option 0 marks the names; any other value that is not 2 marks only the health id.
            firstNameField.setCompoundDrawablesWithIntrinsicBounds(null, null, requiredFieldDrawable, null);
            lastNameField.setCompoundDrawablesWithIntrinsicBounds(null, null, requiredFieldDrawable, null);
            healthIdField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            firstNameField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            lastNameField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            healthIdField.setCompoundDrawablesWithIntrinsicBounds(null, null, requiredFieldDrawable, null);
        }
    }

    // draws a red asterisk into a square bitmap sized to the text size
    Bitmap createAsteriskBitmap() {
        // A square bitmap with sides of the size_text dimension in pixels; with a size of 40 the
        // asterisk is drawn at x 10 on baseline 30.
        int size = (int) getResources().getDimension(R.dimen.size_text);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(getResources().getDimension(R.dimen.size_text));
        // Integer arithmetic sets the position: x is a quarter of the size and the baseline three
        // quarters down.
        canvas.drawText("*", size / 4, size * 3 / 4, paint);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmap;
    }

    /**
     * Renders the closed spinner and its dropdown through one getRow method; getView and
     * getDropDownView differ only in the dropDown flag.
     */
    private class EthnicityAdapter extends ArrayAdapter<CharSequence> {

        /**
         * A copy of the label array taken in the constructor; rows read their text from here by
         * position.
         */
        private CharSequence[] list;
        private LayoutInflater inflater;

        public EthnicityAdapter(Activity ctx, int simpleSpinnerItemSelectedTick,
                                int textValue, CharSequence[] array) {
            super(ctx, simpleSpinnerItemSelectedTick, textValue, array);
            inflater = ctx.getLayoutInflater();
            list = array.clone();
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getRow(convertView, position, false);
        }

        private class ViewHolder {
            TextView txtTitle;
            ImageView icon;
        }

        private View getRow(View convertView, int position, boolean dropDown) {
            View view;
            ViewHolder holder = null;

            // A new row stores its two child views in a ViewHolder tag; a reused row takes them
            // from that tag, so every row must have been made by this method.
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.simple_spinner_item_selected_tick, null, false);
                holder.txtTitle = (TextView) view.findViewById(R.id.text_value);
                holder.icon = (ImageView) view.findViewById(R.id.tick_icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // Row 0 of the dropdown hides both text and tick and shows as a blank entry, while the
            // closed spinner still shows row 0's text.
            if (dropDown && position == 0) {
                holder.icon.setVisibility(View.GONE);
                holder.txtTitle.setVisibility(View.GONE);
            } else {
                holder.txtTitle.setVisibility(View.VISIBLE);

                // The tick appears only in the dropdown, beside the selected position, tinted with
                // the app color.
                if (ethnicitySelection.getSelectedItemPosition() == position && dropDown) {
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
                holder.icon.setColorFilter(Utils.getAppColor(getContext()));
            }

            holder.txtTitle.setText(list[position]);

            return view;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getRow(convertView, position, true);
        }
    }

    private void checkForGenderAlert(View view) {
        // Gender Warning when considered a Mole Type
        if (task == Task.updatePatient || task == Task.updateAccount) {
            // Changing gender on an existing patient who has moles asks for confirmation first;
            // every other case toggles directly.
            if (WoundDatabaseHandler.getInstance(this).getMoleList(patient).size() > 0) {
                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.warning_message_patient_gender);
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming toggles the gender and resets the body map for the
                                // patient's ssid, or for 0 without a patient.
                                togglePatientGender(view);
                                BodyMapUtils.reset(patient != null ? patient.getSsid() : 0);
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ToggleButton) view).toggle(); // the tap already switched the button: the gender stays
                                dialog.dismiss();
                            }
                        });
                builder.show();
            } else togglePatientGender(view);
        } else togglePatientGender(view);
    }

    private void togglePatientGender(View view) {
        // Checks the pressed gender button, clears the other and removes the gender error.
        if (view.getId() == R.id.fButton) {
            toggle(fButton, mButton);
            genderText.setError(null);
        } else if (view.getId() == R.id.mButton) {
            toggle(mButton, fButton);
            genderText.setError(null);
        }
    }

    private void setupHealthIdClicked() {
        // Tapping the health id image opens the barcode scanner; its result is handled under
        // REQUEST_CODE_BARCODE_SCANNER.
        ImageView healthIdImage = findViewById(R.id.healthIdImage);
        healthIdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PatientInformationActivity.this, BarcodeScanner.class);
                startActivityForResult(intent, REQUEST_CODE_BARCODE_SCANNER);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BARCODE_SCANNER) {
            if (resultCode == RESULT_OK) {
                // The scanned raw value replaces the health id text, which also fires its text
                // watcher.
                Barcode barcode = (Barcode) data.getExtras().get("Barcode");
                healthIdField.setText(barcode.rawValue);
            }
        } else if ((requestCode == REQUEST_CODE_INSURANCE_CARD_CAMERA // back from capturing images
                || requestCode == REQUEST_CODE_SECOND_CARD_CAMERA)
                && resultCode == RESULT_OK) {
            // Front and back paths come from the card_front and card_back extras in the same
            // [front, back] order that cardPaths uses.
            String[] paths = new String[2];
            paths[0] = data.getStringExtra(getString(R.string.card_front));
            paths[1] = data.getStringExtra(getString(R.string.card_back));
            // Insurance photos also fire two analytics calls; secondary photos only update the
            // view.
            if (requestCode == REQUEST_CODE_INSURANCE_CARD_CAMERA) {
                addCardImages(cardViews.get(0), paths);
                MixpanelUtil.insuranceCardAdded();
                MarketoUtil.provideInsuranceImages();
            } else {
                addCardImages(cardViews.get(1), paths);
            }
            // On the user's own account the new photos are copied onto the patient and uploaded at
            // once with the screen kept open, unless the profile is in incomplete mode, where they
            // wait for the next submit.
            if (task == Task.updateAccount) {
                Card card = new Card(PatientInformationActivity.this, paths);
                if (requestCode == REQUEST_CODE_INSURANCE_CARD_CAMERA) {
                    patient.getInsurance_card().setFrontImage(card.getFrontImage());
                    patient.getInsurance_card().setBackImage(card.getBackImage());
                } else {
                    patient.getSecondary_card().setFrontImage(card.getFrontImage());
                    patient.getSecondary_card().setBackImage(card.getBackImage());
                }
                boolean profileIncompleteSubmission = getIntent().getBooleanExtra(getString(R.string.intent_profile_incomplete_for_submission), false);
                if (!profileIncompleteSubmission)
                    HttpRequest.connectServer(PatientInformationActivity.this,
                            new PatientInfoTask(PatientInformationActivity.this, patient, task, null, cardPaths, false));
            }
        } else if (requestCode == REQUEST_CODE_LOGIN) {
            //When patient register via DermTech -> Login. If login = successful -> the second register will add the patient to the users table.
            if (resultCode == RESULT_OK) {
                // After signing in from the email-taken dialog, the registration is sent again
                // with loggedIn true, so the task fetches the server's patient JSON and skips its
                // own login step.
                HttpRequest.connectServer(PatientInformationActivity.this,
                        new PatientInfoTask(PatientInformationActivity.this, patient, task, null, cardPaths, true, true, true));
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled sign-in shows the returned message on the email field and focuses
                // it.
                EditText emailField = findViewById(R.id.emailField);
                if (data != null) {
                    emailField.setError(data.getStringExtra(getString(R.string.message)));
                }
                emailField.requestFocus();
            }
        } else if (requestCode == REQUEST_CODE_EPRESCRIPTION) {
            if (resultCode == RESULT_OK) {
                // The lists are stored for createPatientJson and medicationInfoAdded, and the
                // submission continues; a cancelled result leaves the user on this screen.
                drugAllergyList = (List<DrugAllergyItems>) data.getSerializableExtra("DrugAllergiesList");
                currentMedicationList = (List<CurrentMedicationItems>) data.getSerializableExtra("CurrentMedicationList");
                pharmacyInfo = (PharmacyInfo) data.getSerializableExtra(getString(R.string.selected_pharmacy));
                pharmacy = data.getStringExtra("Pharmacy");
                continueSubmission();
            }
        } else if (requestCode == REQUEST_CODE_LOCATION) {
            // Either outcome leaves geoLocationState non-null, so continueSubmission gets past the
            // location step.
            if (resultCode == RESULT_OK) {
                geoLocationState = data.getStringExtra(getString(R.string.policy_state));
            } else {
                geoLocationState = "";
            }
            continueSubmission();
        }

    }

    protected void addCardImages(View cardLayout, String[] images) {
        // The path array is recreated if it was cleared, before the Card is built.
        if (cardPaths == null) {
            cardPaths = new String[2][2];
        }
        // The slot is chosen by comparing the layout's id with cardViews.get(0); any other layout
        // fills slot 1, and the caller's array itself is stored, not a copy.
        Card card = new Card(this, images);
        if (cardLayout.getId() == cardViews.get(0).getId()) {
            cardImages[0] = card;
            cardPaths[0] = images;
        } else {
            cardImages[1] = card;
            cardPaths[1] = images;
        }
        addCardImages(cardLayout, card);
    }

    protected void addCardImages(View cardLayout, Card card) {
        // These locals shadow the cardImages and cardViews fields only inside this method.
        Bitmap[] cardImages = new Bitmap[2];
        View[] cardViews = new View[2];
        cardViews[0] = cardLayout.findViewById(R.id.card_image_front);
        cardViews[1] = cardLayout.findViewById(R.id.card_image_back);
        //card images and stored and are displayed with front first, back second.
        if (card != null && card.hasImages()) {
            // Side 0 is the front and side 1 the back, matching the two image views.
            int[] indices = {0, 1};
            for (int i : indices) {
                cardImages[i] = BitmapFactory.decodeByteArray(
                        card.getImages()[i], 0, card.getImages()[i].length);
                cardViews[i].setBackground(new BitmapDrawable(getResources(), cardImages[i]));
            }
            cardLayout.findViewById(R.id.image_layout).findViewById(R.id.image_layout).setVisibility(View.VISIBLE);
            ((TextView) cardLayout.findViewById(R.id.action_text)).setText(getString(R.string.delete_photos));
        } else {
            cardLayout.findViewById(R.id.image_layout).findViewById(R.id.image_layout).setVisibility(View.GONE);
            ((TextView) cardLayout.findViewById(R.id.action_text)).setText(getString(R.string.take_photos));

        }
    }

    public class PatientInfoTask extends AsyncTask<Void, Void, Boolean> implements Serializable {

        /**
         * Everything the request needs is captured at construction; the fields below also carry
         * the server message, the posted URL and JSON, and the username used for login and
         * logging.
         */
        private Activity context;
        private Patient patient;
        private UserInformationActivity.Task task;
        /**
         * path is the single file sent with this request, a profile picture or a consent
         * signature, or null.
         */
        private String path, message, url, json, username;
        private boolean closeActivityOnFinish;
        private String[][] cardPaths;
        private boolean loggedIn;
        private boolean isGuestRegister;
        /**
         * Set in onPreExecute; true means a null response must not be queued for later sync and
         * that a failure without a message shows a registration error.
         */
        private boolean newPatientWithEmail;

        /*
          Used when editing a patient without insurance card images or editing patient profile
          picture.
         */
        public PatientInfoTask(Activity context, Patient patient,
                               UserInformationActivity.Task task, String path, boolean closeActivityOnFinish) {
            this.context = context;
            this.patient = patient;
            this.task = task;
            this.path = path;
            this.closeActivityOnFinish = closeActivityOnFinish;
            this.loggedIn = false;
        }

        /*
        Used when registering a new patient without insurance card images
         */
        public PatientInfoTask(Activity context, Patient patient,
                               UserInformationActivity.Task task, String path, boolean closeActivityOnFinish,
                               boolean isGuestRegister) {
            this.context = context;
            this.patient = patient;
            this.task = task;
            this.path = path;
            this.closeActivityOnFinish = closeActivityOnFinish;
            this.isGuestRegister = isGuestRegister;
            this.loggedIn = false;
        }

        /*
        Used when editing a patient with insurance card images
         */
        public PatientInfoTask(Activity context, Patient patient,
                               UserInformationActivity.Task task, String path, String[][] cardPaths,
                               boolean closeActivityOnFinish) {
            this.context = context;
            this.patient = patient;
            this.task = task;
            this.path = path;
            this.cardPaths = cardPaths;
            this.closeActivityOnFinish = closeActivityOnFinish;
            this.loggedIn = false;
        }

        /*
        Used when registering a new patient with insurance card images
         */
        public PatientInfoTask(Activity context, Patient patient,
                               UserInformationActivity.Task task, String path, String[][] cardPaths,
                               boolean closeActivityOnFinish, boolean isGuestRegister) {
            this.context = context;
            this.patient = patient;
            this.task = task;
            this.path = path;
            this.cardPaths = cardPaths;
            this.closeActivityOnFinish = closeActivityOnFinish;
            this.isGuestRegister = isGuestRegister;
            this.loggedIn = false;
        }

        /**
         * Used after sign-in from the email-taken dialog with loggedIn true.
         */
        public PatientInfoTask(Activity context, Patient patient,
                               UserInformationActivity.Task task, String path, String[][] cardPaths,
                               boolean closeActivityOnFinish, boolean isGuestRegister, boolean loggedIn) {
            this.context = context;
            this.patient = patient;
            this.task = task;
            this.path = path;
            this.cardPaths = cardPaths;
            this.closeActivityOnFinish = closeActivityOnFinish;
            this.isGuestRegister = isGuestRegister;
            this.loggedIn = loggedIn;
        }


        @Override
        protected void onPreExecute() {
            // The registration text shows only for a new or social account that is not already
            // logged in.
            if ((task == Task.newAccount || task == Task.socialAccount) && !loggedIn) {
                showProgress(context.getString(R.string.registering_new_account));
            } else {
                showProgress(context.getString(R.string.updating_profile));
            }
            // Social sign-ups take the username from the intent's email extra; all other tasks use
            // the patient's email.
            username = task == Task.socialAccount ?
                    getIntent().getStringExtra(context.getString(R.string.email)) :
                    patient.getEmail();
            // submitting is set and the menu refreshed before the request starts; the failure
            // branch of onPostExecute resets it.
            submitting = true;
            context.invalidateOptionsMenu();

            // && binds tighter than ||, so this is four alternatives: any new account; a new
            // patient with an email; or an edit of a patient or account whose non-empty email
            // differs from the current user's. Editing with an unchanged email gives false.
            newPatientWithEmail =
                    task == Task.newAccount
                            || ((task == Task.newPatient)
                            && !(emailField.getText().toString().isEmpty()))
                            || (task == Task.updatePatient)
                            && !(emailField.getText().toString().isEmpty())
                            && !(emailField.getText().toString().equals(user.getEmail()))
                            || (task == Task.updateAccount
                            && !(emailField.getText().toString().isEmpty())
                            && !(emailField.getText().toString().equals(user.getEmail())));
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            // A duplicate health id ends the task with newPatientWithEmail cleared, so
            // onPostExecute shows no registration error; the duplicate dialog handles the rest.
            if (checkHealthId) {
                if (checkInvalidHealthId()) {
                    newPatientWithEmail = false;
                    return false;
                }
            }

            // A social sign-up first completes the social registration and stops on failure.
            if (task == Task.socialAccount && WelleLorApplication.isSubmissionApp()) {
                if (!registerDermtechSocial()) {
                    return false;
                }
            }

            // The modification time is stamped before the JSON is built, so it is part of the
            // posted body.
            patient.setLast_modified(DateUtil.getDate(0));
            json = createPatientJson();
            url = WelleLorApplication.BASE_URL + context.getString(R.string.url_patient);
            ParseUtils.log(this.context, "Updating Patient information on server", ParseUtils.ActionType.update,
                    SyncEntity.Type.PATIENT, patient.getSsid(),
                    patient.getUuid(), "none", ParseUtils.Level.information, json);

            // Already logged in: the body is replaced by one carrying the server's ssid and
            // user_id and no uuid.
            if (loggedIn) {
                json = getSyncedPatientJson(json);
            }

            // The body is posted with the optional file and card paths; the last argument is true
            // only for social sign-ups.
            String response = HttpRequest.post(context, url, json, path,
                    cardPaths, task == Task.socialAccount);

            // A submission-build new account must be accepted by the server and then logged in
            // with the same email and password; either failure ends the task.
            if (WelleLorApplication.isSubmissionApp()
                    && task == Task.newAccount
                    && !loggedIn) {
                if (checkSuccess(response)) {
                    showProgress(context.getString(R.string.logging_in));
                    if (!synchronizedLogin(patient)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            boolean isSuccess = false;
            // With no response on a path without email registration, the update is queued for
            // later sync and counted as success, and a new patient takes the queue's ssid; email
            // registration with no response fails.
            if (response == null && !newPatientWithEmail) {
                // keep the update to sync it later
                NotSyncedObject object = new NotSyncedObject(url, json, path, SyncEntity.Type.PATIENT);
                if (task == Task.newPatient)
                    patient.setSsid(object.getSsid());
                SyncDatabaseHandler.getInstance(context).addObject(object);
                isSuccess = true;
            } else if (response != null) {
                try {
                    // Success means response.result equals the success string; a JSON error keeps
                    // whatever was parsed before it.
                    JSONObject result = new JSONObject(response);
                    JSONObject jsonResponse = result.getJSONObject(context.getString(R.string.response));
                    message = jsonResponse.getString(context.getString(R.string.message));
                    isSuccess = jsonResponse.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
                    // The server ssid is kept for new patients and for patients that still had
                    // ssid 0.
                    if (isSuccess && (task == Task.newPatient || patient.getSsid() == 0)) {
                        patient.setSsid(jsonResponse.getInt(context.getString(R.string.ssid)));
                    }
                    // A username returned by the server replaces the patient's email.
                    if (result.has(context.getString(R.string.object)) &&
                            result.getJSONObject(context.getString(R.string.object)).has(context.getString(R.string.username))) {
                        String email = result.getJSONObject(context.getString(R.string.object)).getString(context.getString(R.string.username));
                        patient.setEmail(email);
                    }
                } catch (JSONException ignored) {
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The pending path on the activity is cleared by matching the resource name in this
            // task's path, so the same file is not uploaded again.
            if (path != null && path.contains(getString(R.string.profile_picture))) {
                pathProfilePicture = null;
            } else if (path != null && path.contains(getString(R.string.consent_signature))) {
                pathConsentSignature = null;
            }
            path = null;

            // Submission builds hide their full-screen progress view; other builds hide the
            // progress bar.
            if (WelleLorApplication.isSubmissionApp()) {
                context.findViewById(R.id.progress_view).setVisibility(View.GONE);
            } else {
                HttpRequest.showProgress(progressBar, false);
            }
            // On success, the profile is pushed to analytics with the location state, and new
            // accounts are also recorded as registrations.
            if (success) {
                MarketoUtil.updateProfile(context, this.patient, geoLocationState);

                if (task == Task.newAccount) {
                    MixpanelUtil.registered("Password");
                    MarketoUtil.createAccount();
                }
                // Submission-build registrations, social sign-ups and guest registrations skip the
                // local database and reload the user from the server with GetUserTask.
                if (WelleLorApplication.isSubmissionApp() &&
                        (task == Task.socialAccount || task == Task.newAccount || isGuestRegister)) {

                    // A guest registration validates the payment card once the account exists.
                    if (isGuestRegister) {
                        if (context instanceof PatientInformationActivity) {
                            ((PatientInformationActivity) context).validateCard();
                        }
                    }


                    JSONObject newInfo = new JSONObject();
                    try {
                        newInfo.accumulate(getString(R.string.username), this.patient.email);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    HttpRequest.connectServer(context, new GetUserTask(context, username, newInfo, isGuestRegister, false, true));

                    // A non-guest registration stores the new user as current and restarts
                    // LoginActivity in a cleared task.
                    if ((task == Task.socialAccount || task == Task.newAccount) && !isGuestRegister) {

                        PageChangeClickListener.Current.setUser(context, this.patient);
                        PageChangeClickListener.Current.setPatient(context, this.patient);
                        Intent socialLoginIntent = new Intent(context, LoginActivity.class);
                        socialLoginIntent.putExtra(getString(R.string.intent_social), task == Task.socialAccount);
                        socialLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(socialLoginIntent);
                        context.finish();
                    }
                } else {
                    // The activity's own handler is reused unless the task is newAccount; one is
                    // opened only when none is held yet.
                    if ((!(context instanceof PatientInformationActivity)
                            || task == Task.newAccount
                    ) && patientDB == null) {
                        patientDB = new PatientDatabaseHandler(context);
                    } else if ((context instanceof PatientInformationActivity)
                            && !(task == Task.newAccount)) {
                        patientDB = ((PatientInformationActivity) context).getPatientDB();
                    }
                    // Except for new accounts, pending picture and signature bytes and the invited
                    // flag go onto the patient, which is then saved, inserted when it is a new
                    // patient, and given a permission row.
                    if (task != Task.newAccount) {
                        if (profilePicture != null)
                            patient.setProfile_picture(profilePicture);
                        if (consentSignature != null)
                            patient.setConsent_signature(consentSignature);
                        if (patient.getSend_invitation_email() == 1)
                            patient.setIs_invited(true);
                        // add user (new user -> insert else update) to local database
                        patientDB.addPatient(patient, task == Task.newPatient);
                        if (LoginActivity.getRole() == User.Role.DOCTOR) {
                            patient.setAccount_id(ClinicSelectionFragment.getCurrentClinicId(
                                    context, PageChangeClickListener.Current.getUserId(context)));
                        }
                        PermissionsDatabaseHandler.getInstance(context).addPermission(
                                patient, SyncEntity.Type.PATIENT);
                        if (task == Task.newPatient)
                            MixpanelUtil.patientAdded();
                    } else if (cardImages != null) {
                        // For a new account only the card images are written to the local
                        // database.
                        if (cardImages[0] != null) {
                            patient.setInsurance_card(cardImages[0]);
                        }
                        if (cardImages[1] != null) {
                            patient.setSecondary_card(cardImages[1]);
                        }
                        patientDB.addPatient(patient); // update card images in local db
                    }
                    if (LoginActivity.getRole() == User.Role.DOCTOR) {
                        patient.setAccount_id(ClinicSelectionFragment.getCurrentClinicId(
                                context, PageChangeClickListener.Current.getUserId(context)));
                    }
                    PermissionsDatabaseHandler.getInstance(context).addPermission(
                            patient, SyncEntity.Type.PATIENT);
                    // A handler is closed here only when the task's context is not this activity.
                    if (!(context instanceof PatientInformationActivity))
                        patientDB.close();
                    Intent intent = null;
                    // New account goes to login with the email; new patient becomes current and
                    // loads consent forms; edits close the screen when asked to; own-account edits
                    // either open the dashboard or return RESULT_OK in incomplete mode.
                    switch (task) {
                        case newAccount:
                            intent = new Intent(context, LoginActivity.class);
                            intent.putExtra(context.getString(R.string.intent_new_patient), patient.getEmail());
                            break;
                        case newPatient:
                            PageChangeClickListener.Current.setPatient(context, patient);
                            HttpRequest.connectServer(context, new GetAvailableConsentForms(context, patient.getSsid(), progressBar, true));
                            break;
                        case updatePatient:
                            if (closeActivityOnFinish)
                                context.finish();
                            break;
                        case updateAccount:
                            PageChangeClickListener.Current.setUser(context, patient);
                            PageChangeClickListener.Current.setPatient(context, patient);

                            // Incomplete-profile mode returns RESULT_OK to the caller instead of
                            // opening the dashboard.
                            boolean profileIncompleteRequiredSubmission = getIntent().getBooleanExtra(context.getString(R.string.intent_profile_incomplete_for_submission), false);
                            if ((WelleLorApplication.isSubmissionApp() && (!profileIncompleteRequiredSubmission))) {
                                MarketoUtil.providePatientInfo(context);
                                intent = new Intent(context, PatientDashboardActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            } else if (profileIncompleteRequiredSubmission) {
                                setResult(RESULT_OK);
                            }
                            if (closeActivityOnFinish)
                                context.finish();
                            break;
                        case socialAccount:
                            if (WelleLorApplication.isSubmissionApp()) {
                                PageChangeClickListener.Current.setUser(context, patient);
                                PageChangeClickListener.Current.setPatient(context, patient);
                                intent = new Intent(context, PatientDashboardActivity.class);
                            }
                            break;
                    }

                    if (intent != null) {
                        context.startActivity(intent);
                        context.finish();
                    }
                }
            } else {
                // Failure feedback is shown only when this activity owns the task; a guest
                // registration also signs out of both social logins.
                if (context instanceof PatientInformationActivity) {
                    if (isGuestRegister) {
                        LoginGoogleFragment.logout(context);
                        LoginFacebookFragment.logout(context, true);
                        MixpanelUtil.loginFailed();
                    }
                    // In submission builds the email-taken message opens the sign-in dialog; any
                    // other server message is shown on the email field.
                    if (message != null) {
                        if (WelleLorApplication.isSubmissionApp()
                        && message.equals(getString(R.string.email_taken_error))) {
                            showEmailTakenDialog();
                        } else {
                            EditText emailField = context.findViewById(R.id.emailField);
                            emailField.setError(message);
                            emailField.requestFocus();
                        }

                    } else if (this.newPatientWithEmail) {
                        // With no message after an email registration, two toasts are shown, the
                        // failure is logged, and a new account also forgets its stored username.
                        message = getString(R.string.error_user_registration);
                        ParseUtils.log(context, message, ParseUtils.ActionType.create, SyncEntity.Type.PATIENT, -1,
                                "", "failure", ParseUtils.Level.error, json);
                        Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        if (task == Task.newAccount) {
                            SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.shared_preferences),
                                    Context.MODE_PRIVATE);
                            sp.edit().remove(context.getString(R.string.username)).apply();
                        }
                    }
                    // The menu is enabled again so the user can retry.
                    submitting = false;
                    context.invalidateOptionsMenu();
                }
            }
        }

        private boolean synchronizedLogin(Patient patient) {
            String synchURL = WelleLorApplication.BASE_URL + getString(R.string.url_login);
            try {
                // The offset is sent in minutes with the sign flipped: UTC+10 without daylight
                // time gives 36000000 ms / 60000 = 600, sent as -600.
                TimeZone timezone = TimeZone.getDefault();
                String timeZoneName = timezone.getID();

                int timezoneMin = timezone.getRawOffset() / 60000;
                if (timezone.inDaylightTime(new Date())) {
                    timezoneMin += timezone.getDSTSavings() / 60000; // daylight savings time
                }
                // At UTC-5 in daylight time with one hour of savings, -300 + 60 = -240 becomes
                // 240.
                timezoneMin = timezoneMin * -1;

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate(getString(R.string.username), patient.email);
                jsonObject.accumulate(getString(R.string.password), getPassword());
                jsonObject.accumulate(getString(R.string.timezone), timezoneMin);
                jsonObject.accumulate(getString(R.string.timezone_name), timeZoneName);
                // Role 1 is sent as a fixed value with the username, password and timezone fields.
                jsonObject.accumulate(getString(R.string.role), 1);

                String jsonSynchedLogin = jsonObject.toString();
                return checkSuccess(HttpRequest.login(context, synchURL, jsonSynchedLogin));
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "caught JSONException at synchronizedLogin: " + e.getMessage(),
                        patient.email, ParseUtils.ActionType.login, "", synchURL);
            }
            return false;
        }

        private String getSyncedPatientJson(String json) {
            try {
                // Fetches the patient by email; on success the server ssid is written into both
                // ssid and user_id and uuid is removed, and any failure returns null.
                String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_get_patient);

                JSONObject jsonSurgeon = new JSONObject();
                jsonSurgeon.accumulate(context.getString(R.string.username), patient.email);
                String jsonString = jsonSurgeon.toString();

                String response = HttpRequest.post(context, url, jsonString, null);
                if (response != null) {
                    JSONObject result = new JSONObject(response);
                    if (checkSuccess(result)) {
                        JSONObject object = result.getJSONObject(context.getString(R.string.object));
                        JSONObject jsonObject = new JSONObject(json);
                        jsonObject.put(context.getString(R.string.ssid), object.get(context.getString(R.string.ssid)));
                        jsonObject.put(context.getString(R.string.user_id), object.get(context.getString(R.string.ssid)));
                        jsonObject.remove(context.getString(R.string.uuid));
                        return jsonObject.toString();
                    }
                }
            } catch (JSONException ignored) {
            }
            return null;
        }

        private boolean checkSuccess(String jsonString) {
            // A null or unparsable string counts as failure.
            if (jsonString != null) {
                try {
                    JSONObject result = new JSONObject(jsonString);
                    return checkSuccess(result);
                } catch (JSONException e) {
                    ParseUtils.log(context, e, getClass(), "caught JSONException at checkSuccess: " +
                                    e.getMessage(),
                            username, ParseUtils.ActionType.none, "", "");
                }
            }
            return false;
        }

        private boolean checkSuccess(JSONObject result) {
            try {
                if (result == null) {
                    ParseUtils.log(context, "checkSuccess, jsonResult is null", username,
                            ParseUtils.ActionType.none, SyncEntity.Type.PATIENT, ParseUtils.Level.warning);
                    return false;
                }

                // message is read with optString, so it is empty rather than missing when absent,
                // and is kept for onPostExecute.
                JSONObject response = result.getJSONObject(context.getString(R.string.response));
                message = response.optString(context.getString(R.string.message));
                return response.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "caught JSONException at checkSuccess: " +
                                e.getMessage(),
                        username, ParseUtils.ActionType.none, "", "");
            }
            return false;
        }

        protected void showProgress(final String progressText) {
            // Posted to the UI thread because doInBackground calls it; only submission builds
            // whose context is a UserInformationActivity show anything.
            runOnUiThread(() -> {
                if (context instanceof UserInformationActivity && WelleLorApplication.isSubmissionApp()) {
                    context.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
                    HttpRequest.showProgress(context.findViewById(R.id.progressBar), true, !WelleLorApplication.isSubmissionApp() ? "" : progressText);
                }
            });
        }

        //Dermtech
        private boolean registerDermtechSocial() {
            // The social login URL comes from the intent extra, which must be present.
            String url = context.getIntent().getStringExtra(context.getString(R.string.url));
            // A country parameter is appended only when missing: the United States string for US
            // users, otherwise the first country in the adapter.
            if(!url.contains("&" + context.getString(R.string.country) + "=")) {
                String countryName;
                if(fromUnitedStates) {
                    countryName = getString(R.string.united_states);
                } else {
                    countryName = countryAdapter.getItem(0);
                }
                url += "&" + context.getString(R.string.country) + "=" + countryName;
            }
            // If the social login succeeds, the auth source is recorded and the patient is fetched
            // by username.
            boolean result = checkSuccess(HttpRequest.login(context, url, null));
            if (result) {
                try {
                    setSocialAuthSource(url);
                    String patientUrl = WelleLorApplication.BASE_URL + context.getString(R.string.url_get_patient);
                    String usernameJson = new JSONObject()
                            .put(context.getString(R.string.username), String.valueOf(username)).toString();

                    String responseString = HttpRequest.post(context, patientUrl, usernameJson, null, true);
                    result = checkSuccess(responseString);
                    if (!result) {
                        return false;
                    }
                    JSONObject jsonResponse = new JSONObject(responseString);
                    JSONObject jsonObject = jsonResponse.getJSONObject(context.getString(R.string.object));
                    // A deleted patient fails the registration.
                    if (jsonObject.optString(context.getString(R.string.is_deleted)).equals("true")) {
                        return false;
                    }
                    if (WelleLorApplication.isSkin_app()) {
                        patient.setFirst_name(jsonObject.optString(getString(R.string.first_name), ""));
                        patient.setLast_name(jsonObject.optString(getString(R.string.last_name), ""));
                    }
                    // The server ssid is copied, or -1 when the field is missing; the skin app
                    // also copies both names.
                    patient.setSsid(jsonObject.optInt(getString(R.string.ssid), -1));

                } catch (JSONException e) {
                    ParseUtils.log(context, e, getClass(), "caught JSONException at registerDermtechSocial: " +
                            e.getMessage(),
                            username, ParseUtils.ActionType.none, "", "");
                    return false;
                }
            }

            return result;
        }

        public String createPatientJson() {
            // Common fields are written first, then patient fields, then the invitation and card
            // delete markers.
            JSONObject jsonObject = new JSONObject();
            try {
                setJson(jsonObject, patient);
                UserDatabaseUtil.setJsonPatient(context, jsonObject, patient);
                // The invitation flag is sent as a string only for new or edited patients that
                // have an email.
                if ((task == Task.newPatient || task == Task.updatePatient) && patient.getEmail() != null) {
                    jsonObject.accumulate(context.getString(R.string.send_invitation_email),
                            String.valueOf(patient.getSend_invitation_email()));
                }
                if (isDeleteInsurancePhotos) {
                    jsonObject.accumulate(getString(R.string.deleteInsuranceCard), true);
                }
                if (isDeleteSecondaryPhotos) {
                    jsonObject.accumulate(getString(R.string.deleteSecondaryCard), true);
                }

                // Builds other than the skin app stop here without any e-prescription or pharmacy
                // data.
                if (!WelleLorApplication.isSkin_app()) {
                    return jsonObject.toString();
                }

                UserDatabaseUtil.setJsonErx(context, jsonObject, patient, drugAllergyList, currentMedicationList);

                // A pharmacy picked in this session is sent as an object; otherwise the stored
                // pharmacy string is sent.
                if (pharmacyInfo != null) {
                    JSONObject pharmacyInfoJSONObject = new JSONObject();
                    pharmacyInfoJSONObject.put(getString(R.string.address1), pharmacyInfo.getAddress1());
                    pharmacyInfoJSONObject.put(getString(R.string.city_name), pharmacyInfo.getCity());
                    pharmacyInfoJSONObject.put(getString(R.string.pharmacy_latitude), pharmacyInfo.getLatitude());
                    pharmacyInfoJSONObject.put(getString(R.string.pharmacy_longitude), pharmacyInfo.getLongitude());
                    pharmacyInfoJSONObject.put(getString(R.string.pharmacyID), pharmacyInfo.getPharmacyID());
                    pharmacyInfoJSONObject.put(getString(R.string.pharmacyPrimaryPhone), pharmacyInfo.getPrimaryPhone());
                    pharmacyInfoJSONObject.put(getString(R.string.state_name), pharmacyInfo.getState());
                    pharmacyInfoJSONObject.put(getString(R.string.store_name), pharmacyInfo.getStoreName());
                    pharmacyInfoJSONObject.put(getString(R.string.zip_code), pharmacyInfo.getZipCode());

                    jsonObject.accumulate(context.getString(R.string.pharmacy), pharmacyInfoJSONObject);
                } else {
                    jsonObject.accumulate(context.getString(R.string.pharmacy), patient.getPharmacyString());
                }

            } catch (JSONException e) {
                // A JSON error is printed and the method returns whatever was built before it.
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        public void showEmailTakenDialog() {
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogStyle);
            builder.setMessage(R.string.email_taken_error);
            // Sign-in opens LoginActivity with the request kind and username; its result returns
            // under REQUEST_CODE_LOGIN.
            builder.setPositiveButton(R.string.action_sign_in_short,
                    (dialog, which) -> {
                        Intent intent = new Intent(context, LoginActivity.class);
                        LoginRequest loginRequest = isGuestRegister ? LoginRequest.GUEST : LoginRequest.NORMAL;
                        intent.putExtra(getString(R.string.login_from_register), loginRequest);
                        intent.putExtra(getString(R.string.username), username);
                        startActivityForResult(intent, REQUEST_CODE_LOGIN);
                        dialog.dismiss();
                    });
            // Choosing a different email puts the server message on the email field and focuses
            // it.
            builder.setNeutralButton(R.string.use_different_email,
                    (dialog, which) -> {
                        EditText emailField = context.findViewById(R.id.emailField);
                        emailField.setError(message);
                        emailField.requestFocus();
                        dialog.dismiss();
                    });

            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(dialogInterface -> {

                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                View divider = ((androidx.appcompat.app.AlertDialog) dialogInterface).findViewById(dividerId);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            });
            dialog.show();
        }
    }

    /**
     * Sent to LoginActivity under the login_from_register extra to tell guest registration from
     * normal registration.
     */
    public enum LoginRequest {
        GUEST,
        NORMAL
    }

    private void setImageView(View view, byte[] pic) {
        // A null view is ignored, which covers consentView outside patient edits; empty or null
        // bytes show the unsigned text on white.
        if (view != null) {
            if (pic == null || pic.length <= 0) {
                if (view instanceof TextView) {
                    ((TextView) view).setText(getString(R.string.consent_unsigned));
                    view.setBackgroundColor(Color.WHITE);
                }
            } else {
                // Signature bytes are decoded into the view's background and its text is cleared.
                Bitmap bitmap = BitmapFactory.decodeByteArray(pic, 0, pic.length);
                view.setBackground(new BitmapDrawable(getResources(), bitmap));

                if (view instanceof TextView) {
                    ((TextView) view).setText("");
                }
            }
        }
    }

    public void setConsentSignature(String consentSignaturePath, byte[] pic) {
        // The path is kept for the next upload and the bytes for onPostExecute, and the signature
        // is shown at once.
        this.pathConsentSignature = consentSignaturePath;
        this.consentSignature = pic;
        setImageView(consentView, pic);
    }

    public void showConsentPopup(View view, String url) {
        final String urlf = url;

        // Installs the listener that opens the consent fragment on a click of the given view.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The patient is rebuilt from the form first, so the fragment receives the current
                // edits.
                setPatient();

                // create fragment for consent signature
                consentFragment = new ConsentSignatureFragment(patient, urlf, false, null);
                findViewById(R.id.consentFragmentLayout).setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction().
                        add(R.id.consentFragmentLayout, consentFragment).commit();

            }
        });
    }

    public void showAvailableConsentForms(ArrayList<ConsentForm> consentForms) {
        // With no fragment open, an empty list skips signing and opens the wound list; otherwise a
        // fragment is created with the forms and the current user's signature URL.
        if (consentFragment == null) {
            if (consentForms.size() == 0) {
                skipConsentSignature();
            } else {
                User user = PageChangeClickListener.Current.getUser(this);
                String url = WelleLorApplication.BASE_URL + user.getConsent_signature_url();
                findViewById(R.id.consentFragmentLayout).setVisibility(View.VISIBLE);
                consentFragment = new ConsentSignatureFragment(patient, url, false, consentForms);
                getSupportFragmentManager().beginTransaction().
                        add(R.id.consentFragmentLayout, consentFragment).commit();
            }
        } else {
            // An open fragment just receives the new list.
            consentFragment.showListOfAvailableForms(consentForms);
        }
    }

    public void removeConsentFragment() {
        // Clearing the field makes onBackPressed and showAvailableConsentForms treat the fragment
        // as closed.
        consentFragment = null;
        findViewById(R.id.consentFragmentLayout).setVisibility(View.GONE);
    }

    public void skipConsentSignature() {
        // Makes the patient current, opens its wound list and closes this screen.
        PageChangeClickListener.Current.setPatient(this, patient);
        startActivity(new Intent(this, WoundListActivity.class));
        consentFragment = null;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Backing out of a guest registration keeps guest mode, stores a blank patient with the
        // gender extra (-1 by default) and returns RESULT_CANCELED.
        if (getIntent().getBooleanExtra("guest_register_extra", false)) {
            PageChangeClickListener.Current.setGuest(this);
            Patient patient = new Patient();
            patient.setGender(getIntent().getIntExtra(getString(R.string.gender), -1));
            PageChangeClickListener.Current.setPatient(this, patient);
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else if (consentFragment == null) {
            super.onBackPressed();
        } else {
            // A negative result from the fragment's back handling closes it; for a new patient the
            // flow then continues to the wound list.
            if (consentFragment.onBackPressed() < 0) {
                removeConsentFragment();
                if (task == Task.newPatient) {
                    skipConsentSignature();
                }
            }
        }
    }

    @Override
    protected void updateContent() {
        // Refresh hook: the local row with the user's ssid replaces user when one exists, and the
        // form is filled again.
        if (user != null) {
            if (patientDB == null)
                patientDB = new PatientDatabaseHandler(this);
            Patient patient = patientDB.getPatient(user.getSsid());
            if (patient != null)
                user = patient;
            fillForm(user);
        }
    }
}
