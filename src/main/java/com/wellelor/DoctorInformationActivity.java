/*
 * Drives the doctor profile screen, used both to register a new doctor and to edit the signed-in
 * one; onCreate picks the mode from an intent extra and stores it in the inherited task field.
 * setup wires the doctor-specific fields on top of the parent form, fillForm loads a stored Doctor
 * into them, and submit validates through checkInvalid before building a Doctor and handing a
 * DoctorInfoTask to HttpRequest.connectServer. The task builds JSON before running, posts it in
 * the background, and on completion either opens login, saves the doctor locally, or reports the
 * failure. The task shares the outer task, submitting, pathProfilePicture and profilePicture
 * fields with the activity.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User information form for the doctor
 */
public class DoctorInformationActivity extends UserInformationActivity {

    /**
     * Position 0 holds the blank entry inserted in setup, so each spinner position is one more
     * than its index in specialty_array_values.
     */
    private Spinner specialtyTypeSelection;
    private EditText clinicField;
    private EditText billingNoField;
    private EditText licenseIdField;
    private ArrayAdapter<String> specialtyAdapter;

    /**
     * Holds the doctor most recently loaded by fillForm or built by submit; submitProfilePicture
     * sends this object, and the exception log in checkInvalid reads its ids.
     */
    private Doctor doctor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_information);


        //check if this is a new account
        Intent intent = getIntent();
        // The extra defaults to false, so a launch without it opens in update mode.
        if(intent.getBooleanExtra(getString(R.string.intent_new_doctor), false))
            this.task = Task.newAccount;
        else
            this.task = Task.updateAccount;

        // Both branches below use views that setup looks up, so it has to run first.
        setup();

        if(task == Task.newAccount){

            // Registration starts with the current user set to null.
            PageChangeClickListener.Current.setUser(this, null);

            setupRegistrationPassword();

            // The work phone layout and clinic field are appended to the end of the layout,
            // followed by the password fields and then the checkbox.
            ViewGroup layout = (ViewGroup) findViewById(R.id.layout);

            layout.addView(workPhoneFieldLayout);
            layout.addView(clinicField);
            layout.removeView(newPassword); layout.removeView(confirmPassword); // moved below the clinic: setupRegistrationPassword added them already
            layout.addView(newPassword);
            // Resets the typeface so the password fields use the default font like the other
            // fields.
            newPassword.setTypeface(Typeface.DEFAULT);
            layout.addView(confirmPassword);
            confirmPassword.setTypeface(Typeface.DEFAULT);

            setupCheckbox(layout);

        }

        else{

            final User user = PageChangeClickListener.Current.getUser(this);

            // A missing or deleted user closes the screen, and the return keeps fillForm from
            // running on it.
            if (user == null || user.getIs_deleted()) {
                finish();
                return;
            }


            fillForm(user);

            // Pull-to-refresh is enabled only in update mode.
            final SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setEnabled(true);

            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The current user is checked again when the refresh fires, while the
                            // request uses the email of the user captured when the screen opened.
                            if(PageChangeClickListener.Current.getUser(DoctorInformationActivity.this) != null)
                                HttpRequest.connectServer(DoctorInformationActivity.this, new GetUserTask(DoctorInformationActivity.this, user.getEmail()));

                        }
                    }
            );
        }

    }

    @Override
    protected void setup(){
        super.setup();

        clinicField = (EditText) findViewById(R.id.clinicField);
        clinicField.addTextChangedListener(this);

        billingNoField = (EditText) findViewById(R.id.billingNoField);
        billingNoField.addTextChangedListener(this);

        licenseIdField = (EditText) findViewById(R.id.licenseIdField);
        licenseIdField.addTextChangedListener(this);

        specialtyTypeSelection = (Spinner) findViewById(R.id.specialtySelection);

        // The resource array is copied into an ArrayList because insert below needs a list that
        // can grow, which the fixed-size list from Arrays.asList is not.
        specialtyAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.specialty_array))))
        {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // The blank placeholder at position 0 is drawn with getDropDownViewEmpty; other
                // rows get a null convertView, so a recycled placeholder view is never reused as a
                // normal row.
                if (position == 0) {
                    return getDropDownViewEmpty();
                } else {
                    return super.getDropDownView(position, null, parent);
                }
            }
        };

        specialtyAdapter.insert("", 0);
        specialtyAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        specialtyTypeSelection.setAdapter(specialtyAdapter);

        setDialogListener(specialtyTypeSelection, findViewById(R.id.specialtyText), billingNoField);

    }

    @Override
    public void fillForm(User user){
        super.fillForm(user);

        doctor = (Doctor) user;
        // The clinic is hidden when editing, because onPreExecute sends the clinic only for a new
        // account.
        clinicField.setVisibility(View.GONE);

        // Maps the stored specialty value through specialty_array_values to a spinner position.
        setSpinnerSelection(specialtyTypeSelection, specialtyAdapter, doctor.getSpecialty(),
                R.array.specialty_array_values);

        // Skips both a null value and the literal text "null", so neither shows up in the field.
        if(doctor.getBilling_no() != null && !doctor.getBilling_no().equals("null"))
            billingNoField.setText(doctor.getBilling_no());

        if(doctor.getLicense_id() != null && !doctor.getLicense_id().equals("null"))
            licenseIdField.setText(doctor.getLicense_id());

    }

    /**
     * Launches HTTP request to update user information if update is valid
     */
    @Override
    public void submit() {

        // hideKeyboard trims the fields first, so validation and setUserFromForm see the trimmed
        // text.
        hideKeyboard();

        if (checkInvalid())
            return;

        // A fresh Doctor is built on each submit; in update mode the values the form does not show
        // are copied from the current user, so the copy saved locally in onPostExecute keeps them.
        doctor = new Doctor();
        setUserFromForm(doctor);

        if (task != Task.newAccount) {

            String[] specialty_array = getResources().getStringArray(R.array.specialty_array_values);
            // Subtracting one skips the blank entry: position 3 reads specialty_array_values[2],
            // while position 0 leaves the specialty unset.
            if(specialtyTypeSelection.getSelectedItemPosition() > 0)
                doctor.setSpecialty(specialty_array[specialtyTypeSelection.getSelectedItemPosition() - 1]);
            doctor.setBilling_no(billingNoField.getText().toString());
            doctor.setLicense_id(licenseIdField.getText().toString());
            // Assumes the current user is a Doctor, as the cast fails otherwise.
            Doctor doc = (Doctor) PageChangeClickListener.Current.getUser(this);
            doctor.setId(doc.getId());
            doctor.setSsid(doc.getSsid());
            doctor.setProfile_picture(doc.getProfile_picture());
            doctor.setProfile_picture_url(doc.getProfile_picture_url());
            doctor.setIs_activated(doc.getIs_activated());
            doctor.setSerial_number(doc.getSerial_number());
            doctor.setConsent_signature_url(doc.getConsent_signature_url());
            doctor.setTotal_patients(doc.getTotal_patients());
            doctor.setTotal_body(doc.getTotal_body());
            doctor.setIs_skin_cancer(doc.getIs_skin_cancer());
            doctor.setIs_hair(doc.getIs_hair());
            doctor.setIs_general_dermatology(doc.getIs_general_dermatology());
            doctor.setHas_temp_pw(doc.getHas_temp_pw());
            doctor.setTotal_body_2(doc.getTotal_body_2());

            // Both branches run the same task and close the activity once it succeeds.
            HttpRequest.connectServer(this, new DoctorInfoTask(this, doctor, true));

        }
        else{
            HttpRequest.connectServer(this, new DoctorInfoTask(this, doctor, true));
        }
    }

    @Override
    void submitProfilePicture(String path) {

        // Stored in the outer field, which doInBackground reads for the upload and clears after
        // the post.
        this.pathProfilePicture = path;

        // Passes false so the screen stays open after a picture-only upload.
        if (this.pathProfilePicture != null)
            HttpRequest.connectServer(this, new DoctorInfoTask(this, doctor, false));

    }

    @Override
    public void toggle(View v) {

        final int id = v.getId();

        hideKeyboard();

        // The tapped button is passed first and the other button second.
        if (id == R.id.fButton) {
            toggle(fButton, mButton);
        } else if ( id == R.id.mButton) {
            toggle(mButton, fButton);
        }

    }

    /**
     * Trims the doctor fields and closes the keyboard
     */
    @Override
    protected void hideKeyboard(){
        super.hideKeyboard();

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        EditText[] fields = {
                billingNoField,
                licenseIdField,
                clinicField
        };

        for(EditText field: fields){
            // Writing the trimmed text back fires the text watchers registered in setup.
            field.setText(field.getText().toString().trim());
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }

    }

    /**
     * Checks if there is something wrong with the form—ensures all relevant fields are filled in,
     */
    @Override
    protected boolean checkInvalid() {

        // Starts from the parent's verdict and only ever sets it to true with the doctor's own
        // checks, apart from the exception path below.
        boolean cancel = super.checkInvalid();

        View focusView = null;

        // The work phone checks apply only at registration.
        if(task == Task.newAccount) {

            try {
                // Check for a valid phone number
                if (TextUtils.isEmpty(workPhoneField.getText().toString())) {
                    workPhoneField.setError(String.format(getString(R.string.error_field_required),
                            getString(R.string.form_work_phone)));

                    focusView = workPhoneField;
                    cancel = true;
                } else if (TextUtils.isEmpty(workCountryCodeField.getText().toString()) ||
                        workCountryCodeField.getText().toString().replace(" ","").equals("+") ||
                        !workCountryCodeField.getText().toString().contains("+")) {
                    workCountryCodeField.setError(String.format(getString(R.string.error_field_required),
                            getString(R.string.form_country_code_hint)));
                    focusView = workCountryCodeField;
                    cancel = true;
                }
            } catch (Exception e) {
                ParseUtils.log(this, e, getClass(), "Exception caught while validating the phone " +
                        "number in the DoctorInformationActivity: " +e.getMessage(),
                        doctor.getSsid(), doctor.getUuid(), ParseUtils.ActionType.update,
                        SyncEntity.Type.DOCTOR);
                cancel = false;
            }

        }

        // The date of birth is checked only when one was entered; a date that gives a negative age
        // is rejected.
        if (!dateOfBirthField.getText().toString().isEmpty()){

            Doctor user2 = new Doctor();
            user2.setDob(dateOfBirthField.getText().toString());
            if (user2.getAge() < 0) {
                dateOfBirthField.setError(String.format(getString(R.string.error_age), 0));
                // Keeps focus on the first field that failed, here the phone field when both fail.
                if(focusView == null)
                    focusView = dateOfBirthField;
                cancel = true;
            }
        }



        if (focusView != null)
            focusView.requestFocus();

        DoctorInfoTask task = new DoctorInfoTask(this, doctor, true);

        return cancel;

    }

    @Override
    protected void updateContent(){

        // Reloads the doctor from the local database by ssid and refills the form with it.
        if(user != null) {
            DoctorDatabaseHandler dbh = new DoctorDatabaseHandler(this);
            user = dbh.getDoctor(user.getSsid());
            fillForm(user);
        }

    }

    /**
     * Sends one doctor to the server, with the picture at pathProfilePicture when one is set, and
     * applies the result on the UI thread.
     */
    public class DoctorInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String url;
        private String json;
        private String message;
        private Activity context;
        private Doctor doctor;
        /**
         * Whether the activity finishes after a successful request.
         */
        private boolean closeActivityOnFinish;

        public DoctorInfoTask(Activity context, Doctor doctor, boolean closeActivityOnFinish) {
            this.context = context;
            this.doctor = doctor;
            this.closeActivityOnFinish = closeActivityOnFinish;
        }

        /**
         * Builds the JSON request body and the request URL
         */
        @Override
        protected void onPreExecute() {

            try {

                // Marks a request as in progress and redraws the options menu; onPostExecute
                // clears the mark on failure.
                submitting = true;
                context.invalidateOptionsMenu();

                json = "";

                JSONObject jsonObject = new JSONObject();

                setJson(jsonObject, doctor);

                // A new account also sends an empty serial number and the clinic text, read
                // straight from the view because the Doctor does not carry it.
                if (task == Task.newAccount) {
                    jsonObject.accumulate(context.getString(R.string.serial_number), "");
                    jsonObject.accumulate(context.getString(R.string.clinic),
                            ((EditText) context.findViewById(R.id.clinicField)).getText().toString());
                }

                jsonObject.accumulate(context.getString(R.string.specialty), doctor.getSpecialty());
                jsonObject.accumulate(context.getString(R.string.billing_no), doctor.getBilling_no());
                jsonObject.accumulate(context.getString(R.string.license_id), doctor.getLicense_id());


                json = jsonObject.toString();

                // Every request is posted to the same doctor endpoint for both registration and
                // updates.
                url = WelleLorApplication.BASE_URL + context.getString(R.string.url_doctor);

            } catch (JSONException e){}

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = false;

            try {

                ParseUtils.log(context, "Doctor information task", json, url,
                        ParseUtils.ActionType.update, SyncEntity.Type.DOCTOR,
                        ParseUtils.Level.information, "success", false);

                String string = HttpRequest.post(context, url, json, pathProfilePicture);

                // A null reply to an update counts as success and is queued as a NotSyncedObject
                // with the same url, body and picture path for a later sync, while a null reply to
                // a registration stays false.
                if (string == null && task != Task.newAccount) {
                    result = true;
                    NotSyncedObject notSyncedObject = new NotSyncedObject(url, json, pathProfilePicture, SyncEntity.Type.DOCTOR);
                    SyncDatabaseHandler dbh = SyncDatabaseHandler.getInstance(context);
                    dbh.addObject(notSyncedObject);

                } else if (string != null) {


                    // The reply holds a response object with result and message, plus an optional
                    // object whose url, when present, becomes the profile picture URL.
                    JSONObject jsonObject = new JSONObject(string);
                    JSONObject response = jsonObject.getJSONObject(context.getString(R.string.response));
                    String result_code = response.getString(context.getString(R.string.result));

                    // Succeeds only when the result code equals the success string; the message is
                    // kept for onPostExecute either way.
                    result = result_code.equals(context.getString(R.string.success));
                    message = response.getString(context.getString(R.string.message));

                    if (jsonObject.has(context.getString(R.string.object))) {

                        JSONObject patient_object = jsonObject.getJSONObject(context.getString(R.string.object));
                        if(patient_object.has(context.getString(R.string.url)))
                            doctor.setProfile_picture_url(patient_object.getString(context.getString(R.string.url)));

                    }

                }

                // Clearing the path keeps a later submit from sending the same picture again.
                pathProfilePicture = null;


            } catch(JSONException e){

            }

            return result;
        }

        /**
         * On success, opens the login screen for a new account or stores the updated doctor,
         * and finishes the activity if requested. On failure, removes the stored username
         * and shows the error.
         *
         * @param success whether the DoctorInfoTask completed successfully
         */
        @Override
        protected void onPostExecute(final Boolean success){

            if (success) {

                // A new account goes to the login screen with the new-doctor extra set.
                if (task == Task.newAccount) {

                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra(context.getString(R.string.intent_new_doctor), true);
                    context.startActivity(intent);

                    if (closeActivityOnFinish)
                        context.finish();

                } else {

                    // An update is saved to the local database and becomes the current user, with
                    // profilePicture attached when the activity holds one.
                    if(profilePicture != null)
                        doctor.setProfile_picture(profilePicture);
                    DoctorDatabaseHandler dbh = new DoctorDatabaseHandler(context);
                    dbh.addDoctor(doctor);
                    PageChangeClickListener.Current.setUser(context, doctor);

                    if (closeActivityOnFinish)
                        context.finish();

                }

            } else {

                // On failure the stored username is removed from the shared preferences.
                if (context instanceof DoctorInformationActivity) {

                    SharedPreferences settings = context.getSharedPreferences(
                            context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

                    settings.edit()
                            .remove(context.getString(R.string.username))
                            .apply();

                    // A registration failure with a server message shows it on the email field;
                    // without a message, usually because no reply came, a connection error toast
                    // appears instead.
                    if(task == Task.newAccount && message != null) {
                        EditText emailField = (EditText) context.findViewById(R.id.emailField);
                        emailField.setError(message);
                        emailField.requestFocus();
                    } else if (task == Task.newAccount)
                            Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();

                    // Clearing the flag and redrawing the menu lets the user submit again.
                    submitting = false;
                    context.invalidateOptionsMenu();

                }

            }

        }

    }

}
