/*
 * Finds the device's location, asks the server which submission policies apply there, lists the
 * doctors a wound checkup may be sent to, and walks the user through choosing a doctor, a payment
 * method and an optional coupon before submitting. onStart reads the intent extras and calls
 * setup, which builds the list. confirmPayment records the card on file and then starts the
 * location client; each location fix from startLocationUpdates launches SubmissionPolicyTask,
 * which reverse-geocodes, fetches and filters policies and fills the adapter. The shared fields
 * policy, totalAmount, hasSelectedPayment, useInsurance and paymentInfoAvailable drive both the
 * order button label and what completeOrder does next, and the wizard, insurance-camera and
 * guest-login results re-enter through onActivityResult. Every error goes through showError, whose
 * dismissal either retries the policy fetch or leaves the screen.
 */
package com.wellelor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.gson.Gson;
import com.wellelor.ParseUtils.ActionType;
import com.wellelor.ParseUtils.Level;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to handle all submission information such as Doctors list
 * and pricing for user to submit to doctor for a review on an Wound
 */
public class SubmissionActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Intent key for the wound serialised as JSON; onCreate stores it and showWizard passes it on
     * unchanged.
     */
    private static final String ARG_MOLE = "mole";

    /**
     * Request code for guest registration in LoginActivity; onActivityResult treats RESULT_OK and
     * GUEST_USER_HAS_ACCOUNT the same way, apart from a toast for the latter.
     */
    public static final int GUEST_REGISTER_REQUEST_CODE = 105;
    /**
     * Request code for the system dialog that resolves location settings, started from onConnected
     * when the settings check needs user action.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Used both for the runtime permission request and for the app-details settings screen opened
     * from the permission error dialog, so it reaches onRequestPermissionsResult as well as
     * onActivityResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 2;
    private static final int REQUEST_PROFILE = 3;
    /**
     * A result code, not a request code. Its value 2 equals REQUEST_LOCATION_PERMISSION, but the
     * two are compared in different switches, so they never collide.
     */
    public static final int GUEST_USER_HAS_ACCOUNT = 2;
    /**
     * The wizard answers with RESULT_OK, 4 (close this screen), 5 (questionnaire answered, policy
     * JSON in "policy extra") or RESULT_CANCELED.
     */
    public static final int SUBMISSION_WIZARD_REQUEST_CODE = 102;
    public static final int INSURANCE_CARD_REQUEST_CODE = 106;

    /**
     * onActivityResult sets this extra to true on wizard result 5, so later runs of onStart
     * neither show the questionnaire again nor refetch the payment card.
     */
    public static final String HAS_ANSWERED_QUESTIONNARE_EXTRA = "has answered questionnaire";
    /**
     * True when the intent says the questionnaire was not answered. onPostExecute clears it after
     * opening the questionnaire once.
     */
    private boolean showQuestionnaireForDermTech;

    /**
     * Built in onConnected. startLocationUpdates adds a one-minute expiration before requesting
     * updates.
     */
    private LocationRequest mLocationRequest;
    /**
     * lat and lng stay 0 until the first fix. The expiration runnable and getLocation treat 0 in
     * either one as "no location".
     */
    private double lat;
    private double lng;

    /**
     * Created lazily in startLocationAPI. It is disconnected in onStop and again as soon as a
     * policy task starts, so it only serves one fix at a time.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * -1 until resolved in onStart from the id extra or, failing that, from the wound uuid.
     */
    private int moleId;
    /**
     * Questionnaire fetched with the DERMTECH_SUBMISSION task or restored from a wizard result.
     * updateSelectedDoctor copies it onto the chosen policy when isDermTech() is true.
     */
    private Form companyQuestionnaire;
    private Question[] companyQuestions;
    /**
     * Doctors whose first diagnosis for this wound has status 1. An empty set means no filtering,
     * and members are charged 0 in showPrice.
     */
    private HashSet<Integer> freeRetakeDoctorSsids;
    /**
     * Set when the user taps the settings button in the permission dialog, so the dialog's later
     * dismissal neither retries the fetch nor closes the screen.
     */
    private boolean onErrorRedirect;
    /**
     * Chosen in onStart: CHECK_SUBMISSION_AVAILABLE only reports back whether policies exist; the
     * other two values run the full submission flow.
     */
    private TASK task;
    private String moleGson;
    /**
     * Checkups that go into the submission. Stays null only when the intent has no extras, which
     * makes onStart show the submission error.
     */
    private List<Integer> checkupIds;
    /**
     * When non-empty, it is appended to the policy URL as the skin-condition parameter; the value
     * is only passed on to the wizard.
     */
    private String conditionKey;
    private String conditionValue;

    enum TASK { DERMTECH_SUBMISSION, WELLELOR_SUBMISSION, CHECK_SUBMISSION_AVAILABLE }

    private Button orderButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Policies from the latest successful fetch; updateSelectedDoctor looks up the chosen doctor's
     * policy here.
     */
    private SubmissionPolicy[] policies;
    /**
     * Formatted fee, such as "40.00 USD", shown inside the cash radio button label of the selected
     * row.
     */
    private String price = "";
    private ArrayAdapter<Doctor> doctorsAdapter;
    private ListView doctorsListView;
    private int gender;
    private String state, city, country;
    /**
     * Only one error dialog exists at a time; showError returns early while it is showing.
     */
    private AlertDialog errorDialog;
    private boolean hasLocationPermission;
    /**
     * Policy of the selected doctor, null until a doctor is selected. shouldShowQuestionnaire,
     * needConsent and showPrice dereference it directly, so they expect it to be set.
     */
    private SubmissionPolicy policy;
    /**
     * Bundle price after any coupon, or 0 for a free-retake doctor; computed by showPrice.
     */
    private float totalAmount;
    /**
     * Last four card digits from confirmPayment, shown in the card details of the selected row.
     */
    private String cardNumberLast4;
    /**
     * Reset to false every time a doctor is selected, so a payment method must be chosen again for
     * each doctor.
     */
    private boolean hasSelectedPayment;
    /**
     * True once confirmPayment gets a non-empty last four, or once the wizard reports that a card
     * was entered.
     */
    private boolean paymentInfoAvailable;
    private boolean useInsurance;
    /**
     * Holder most recently bound by getView; it is reassigned for every row that gets drawn.
     */
    ViewHolder viewHolder;
    /**
     * Index into viewHolderList of the last tapped row, set at the end of the tap handler; 0 until
     * the first tap.
     */
    int _position;
    /**
     * Adapter position of the last tapped doctor; 0 until a row is tapped.
     */
    private int selectedDoctorPosition;
    /**
     * One holder per inflated row, in inflation order. Recycled rows reuse their holder, so the
     * list only grows when new views are inflated.
     */
    List<ViewHolder> viewHolderList = new ArrayList<>();

    /**
     * Only stores the patient's gender, used for guest registration, and the wound JSON. The
     * layout is built in onStart, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Patient patient = PageChangeClickListener.Current.getPatient(this);
        if (patient != null) {
            gender = patient.getGender();
        }
        moleGson= getIntent().getStringExtra(ARG_MOLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again at the moment the submission task is chosen; this early read covers the
        // availability-check path, which returns before that point.
        moleId = getIntent().getIntExtra(getString(R.string.mole_id), -1);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            checkupIds = getIntent().getExtras().getIntegerArrayList(getString(R.string.checkup_id));
            if (checkupIds == null) {
                checkupIds = new ArrayList<>();
            }

            // The availability check builds the screen and fetches the payment card, then returns,
            // skipping the wound and checkup lookup below.
            if (getIntent().getBooleanExtra(getString(R.string.intent_check_submission_available), false)) {
                task = TASK.CHECK_SUBMISSION_AVAILABLE;
                setup();
                PaymentCardFragment.getPaymentCard(this);
                return;
            }

            task = WelleLorApplication.isDermTech() ? TASK.DERMTECH_SUBMISSION : TASK.WELLELOR_SUBMISSION;
            conditionKey = getIntent().getStringExtra(getString(R.string.selectedConditionKey));
            conditionValue = getIntent().getStringExtra(getString(R.string.selectedConditionValue));

            moleId = getIntent().getIntExtra(getString(R.string.mole_id), -1);
            // A missing id extra falls back to the wound stored under the uuid extra, and its
            // server id is used.
            if (moleId <= -1) {
                String moleUuid = getIntent().getStringExtra(getString(R.string.mole_uuid));
                Wound mole = WoundDatabaseHandler.getInstance(this).getMole(getString(R.string.uuid), moleUuid);
                moleId = mole.getSsid();
            }
            Checkup checkup = CheckupDatabaseHandler.getInstance(this).getLastCheckup(moleId);
            // With no checkup ids in the intent, the wound's latest checkup is submitted alone.
            if (checkupIds.isEmpty() && checkup != null) {
                checkupIds.add(checkup.getSsid());
            }

            boolean hasAnswered = getIntent().getBooleanExtra(HAS_ANSWERED_QUESTIONNARE_EXTRA, false);
            showQuestionnaireForDermTech = !hasAnswered;
        }

        // Reached with null only when the intent had no extras at all on this run.
        if (checkupIds == null) {
            showError(R.string.error_submission);
        } else {
            // A non-null swipeRefreshLayout means setup already ran. Skipping it on a restart
            // keeps the adapter, selection and retake set built the first time.
            if (this.swipeRefreshLayout == null) {
                freeRetakeDoctorSsids = findRetakeDoctorSsids();
                setup();
            }

            // Before the questionnaire result is stored, each start fetches the payment card
            // again; after it, restarts skip that step.
            boolean hasAnswered = getIntent().getBooleanExtra(HAS_ANSWERED_QUESTIONNARE_EXTRA, false);
            if (!hasAnswered) {
                PaymentCardFragment.getPaymentCard(this);
            }
        }
    }

    /**
     * Payment, insurance or profile state may have changed in another screen, so the label is
     * recomputed on every return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setOrderButtonText();
    }

    /**
     * Stops updates and disconnects so no location work runs while the screen is hidden;
     * startLocationAPI reconnects the same client later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Cancels the pending one-minute timeout. Dropping the handler makes the policy task's own
     * cancel a no-op, and startLocationUpdates creates a new handler.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(expirationRunnable);
        }
        handler = null;
    }

    /**
     * Single dispatch point for every child screen. useSavedQuestionnaire also calls it directly
     * with result 5 to reuse the same handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Patient patient;
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    // The user accepted the settings change, so updates can start now;
                    // startLocationUpdates still rechecks the permission and the connection.
                    case RESULT_OK:
                        startLocationUpdates();
                        break;
                    case RESULT_CANCELED:
                        ParseUtils.log(this, "SubmissionActivity: LocationSettingsRequest cancelled", ActionType.none, SyncEntity.Type.OTHER, -1, "", "failure", Level.warning);
                        showError(R.string.error_location);
                        break;
                }
                break;
            case SUBMISSION_WIZARD_REQUEST_CODE:
                // Brings the list back, because setup hides it when isDermTech() is true until a
                // questionnaire result arrives.
                findViewById(R.id.swipeRefreshLayout).setVisibility(View.VISIBLE);
                switch (resultCode) {
                    case RESULT_OK:
                        // The DERMTECH_SUBMISSION task counts consent as obtained whatever the
                        // extra says; other tasks need the wizard's flag. The form is only marked
                        // if the policy has one.
                        boolean consentObtained = task == TASK.DERMTECH_SUBMISSION || intent.getBooleanExtra("is consent obtained", false);
                        if (consentObtained && policy.getConsentForm() != null) {
                            policy.getConsentForm().setObtained(true);
                        }
                        boolean creditCardRequired = intent.getBooleanExtra("credit card obtained", false);
                        // A card entered in the wizard marks payment info available. The card is
                        // refetched only for cash payment, and the card details row is revealed
                        // only when a payment was already chosen and isDermTech() is true.
                        if (creditCardRequired) {
                            paymentInfoAvailable = true;
                            if (!useInsurance) {
                                if (hasSelectedPayment && WelleLorApplication.isDermTech()) {
                                    findViewById(R.id.layout_doctor_payment_information).setVisibility(View.VISIBLE);
                                }
                                PaymentCardFragment.getPaymentCard(this);
                            }
                            MixpanelUtil.creditCardAdded();
                            MarketoUtil.provideFeePaymentInfo(this);
                        }
                        setOrderButtonText();
                        break;
                    // Result 4 closes this screen without setting a result.
                    case 4:
                        finish();
                        break;
                    case 5:
                        // Result 5 carries the whole policy, questionnaire answers included, as
                        // JSON. The form and questions are copied out so updateSelectedDoctor can
                        // attach them to the matching fetched policy.
                        policy = new Gson().fromJson(intent.getStringExtra("policy extra"), SubmissionPolicy.class);
                        if (policy != null) {
                            companyQuestionnaire = policy.getForm();
                            companyQuestions = policy.getQuestions();
                        }
                        findViewById(R.id.layout).setVisibility(View.VISIBLE);
                        // Marking the intent keeps later onStart runs from reopening the
                        // questionnaire or refetching the card.
                        getIntent().putExtra(HAS_ANSWERED_QUESTIONNARE_EXTRA, true);
                        updateSelectedDoctor();
                        break;
                    case RESULT_CANCELED:
                        // When isDermTech() is true, the screen closes (returning RESULT_CANCELED)
                        // only if the wizard was cancelled on the spot questionnaire; cancelling
                        // elsewhere keeps it open. Otherwise a cancel always closes it.
                        if (WelleLorApplication.isDermTech() && intent != null
                                && intent.getBooleanExtra("was on spot questionnaire", false)) {
                            setResult(RESULT_CANCELED);
                            finish();
                        } else if (!WelleLorApplication.isDermTech()) {
                            finish();
                        }
                        break;
                }
                break;
            case INSURANCE_CARD_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        patient = PageChangeClickListener.Current.getPatient(this);
                        // The insurance card is built from the front and back extras the camera
                        // screen returns, saved on the current patient and stored in the database.
                        Card insuranceCardTemp = new Card(this, new String[]{
                                intent.getStringExtra(getString(R.string.card_front)),
                                intent.getStringExtra(getString(R.string.card_back))
                        });
                        patient.setInsurance_card(insuranceCardTemp);
                        PageChangeClickListener.Current.setPatient(this, patient);
                        new PatientDatabaseHandler(this).addPatient(patient);
                        setOrderButtonText();
                        // When isDermTech() is false, the order continues at once; otherwise the
                        // user taps the order button again.
                        if (!WelleLorApplication.isDermTech()) {
                            completeOrder(orderButton);
                        }
                        MixpanelUtil.insuranceCardAdded();
                        MarketoUtil.provideInsuranceImages();
                        break;
                }
                break;
            case GUEST_REGISTER_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                    case GUEST_USER_HAS_ACCOUNT:
                        if (resultCode == GUEST_USER_HAS_ACCOUNT) {
                            Toast.makeText(this, getString(R.string.signed_into_existing), Toast.LENGTH_LONG).show();
                        }
                        // After registering, insurance users only need the label refreshed; card
                        // users get their card fetched for the new account.
                        if (useInsurance) {
                            setOrderButtonText();
                        } else {
                            PaymentCardFragment.getPaymentCard(this);
                        }
                        break;
                }
                break;
            case REQUEST_PROFILE:
                switch (resultCode) {
                    case RESULT_OK:
                        MarketoUtil.providePatientInfo(this);
                        break;
                }
                break;
            case REQUEST_LOCATION_PERMISSION:
                // Returning from the app settings screen: if permission was granted there, the
                // permission error dialog is closed. Because onErrorRedirect is true, its
                // dismissal does nothing further.
                hasLocationPermission = SubmissionUtils.hasLocationPermission(this);
                if (hasLocationPermission && errorDialog != null) {
                    errorDialog.dismiss();
                }
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mLocationRequest = new LocationRequest();
        // Updates every 10000 ms, and at most every 10000 / 2 = 5000 ms when fixes come faster.
        long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // setAlwaysShow makes the resolution dialog offer the change directly, without a "never"
        // option.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .setAlwaysShow(true)
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        final SubmissionActivity context = this;
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final int statusCode = status.getStatusCode();
                // Status codes other than these three are ignored, so no updates start and no
                // error is shown.
                switch (statusCode) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        startLocationUpdates();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // The answer arrives in onActivityResult under REQUEST_CHECK_SETTINGS.
                            status.startResolutionForResult(context, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException se) {
                            ParseUtils.log(context, se, this.getClass(), "caught IntentSender.SendIntentException in func onConnected. Exception is: " + se.getLocalizedMessage(), -1, "", ActionType.none, SyncEntity.Type.OTHER);
                            showError(R.string.error_location);
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        ParseUtils.log(context, "in onConnected func in SubmissionActivity: LocationSettingsRequest unavailable", ActionType.none, SyncEntity.Type.OTHER, -1, "", "failure", Level.warning);
                        showError(R.string.error_location);
                        break;
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // A cancelled request delivers an empty grantResults, which counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
            }
            startLocationAPI();
        }
        if (!hasLocationPermission) {
            ParseUtils.log(this, "onRequestPermissionsResult in SubmissionActivity, Location permission not allowed", ActionType.none, SyncEntity.Type.OTHER, -1, "", "failure", Level.warning);
            showError(R.string.error_location);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        ParseUtils.log(this, "onConnectionSuspended in SubmissionActivity, GoogleApiClient connection suspended with cause: " + cause, ActionType.none, SyncEntity.Type.OTHER, -1, "", "failure", Level.warning);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        ParseUtils.log(this, "onConnectionFailed in SubmissionActivity, GoogleApiClient connection failed with message: " + result.getErrorMessage(), ActionType.none, SyncEntity.Type.OTHER, -1, "", "failure", Level.warning);
        showError(R.string.error_location);
    }

    /**
     * Non-null only between startLocationUpdates and either onPause or the start of a policy task.
     */
    private Handler handler;
    /**
     * Fires one minute after updates start. If no fix set both coordinates, it shows the location
     * error; dismissing that error still starts the policy fetch, where blank city, state and
     * country are sent.
     */
    private Runnable expirationRunnable = new Runnable() {
        @Override
        public void run() {
            if (lat == 0 || lng == 0) {
                ParseUtils.log(SubmissionActivity.this, "in SubmissionActivity: LocationRequest expired", ActionType.none, SyncEntity.Type.OTHER, -1, "", "failure", Level.warning);
                showError(R.string.error_location);
            }
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
            HttpRequest.connectServer(this, new SubmissionPolicyTask());
        }
    }

    /**
     * Turns the current coordinates into a policy request, filters the returned doctors into the
     * adapter, and on the UI thread decides what to show next from the task type and result.
     */
    private class SubmissionPolicyTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The outer activity, used as the context for database, network and string lookups.
         */
        private final SubmissionActivity context;

        SubmissionPolicyTask() {
            context = SubmissionActivity.this;
        }

        /**
         * A fix has arrived, so the pending one-minute timeout is cancelled before the network
         * work begins.
         */
        @Override
        protected void onPreExecute() {
            if (handler != null) {
                handler.removeCallbacks(expirationRunnable);
            }
            handler = null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            getLocation();
            try {
                // A failure here is logged and does not stop the policy fetch.
                MarketoUtil.updateProfile(context, PageChangeClickListener.Current.getPatient(context), state);
            } catch (Exception e) {
                ParseUtils.log(context, e, this.getClass(), "Exception " + e.getMessage(), "", ActionType.update, "", "");
            }

            // Stops further fixes so no second policy task starts from this location request.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, context);
                mGoogleApiClient.disconnect();
            }

            // Query parameter names come from string resources. With lat 37.5 and lng -122.1, the
            // tail reads "&<latitude name>=37.5&<longitude name>=-122.1".
            String urlString = WelleLorApplication.BASE_URL + getString(R.string.url_policy);
            urlString += "?" + getString(R.string.policy_city) + "=" + city;
            urlString += "&" + getString(R.string.policy_state) + "=" + state;
            urlString += "&" + getString(R.string.policy_country) + "=" + country;
            urlString += "&" + getString(R.string.policy_latitude) + "=" + lat;
            urlString += "&" + getString(R.string.policy_longitude) + "=" + lng;
            if (conditionKey != null && !conditionKey.isEmpty()) {
                urlString += "&" + getString(R.string.skin_condition) + "=" + conditionKey;
            }
            JSONObject json = HttpRequest.get(context, urlString, true);
            try {
                // With no response, the connection error is shown and the task is cancelled, so
                // onPostExecute never runs and the controls stay disabled until the dialog is
                // dismissed.
                if (json == null) {
                    showError(R.string.error_connection);
                    cancel(true);
                    return false;
                } else {
                    // The response object's result must equal the success string. showError always
                    // returns false, so any other value ends the task with false.
                    String result = json.getJSONObject(getString(R.string.response)).getString(getString(R.string.result));
                    if (!result.equals(getString(R.string.success))) {
                        return showError(R.string.error_not_available_region);
                    }
                }
            } catch (JSONException e) {
                return false;
            }

            // The DERMTECH_SUBMISSION task prices a single checkup; other tasks price one per
            // checkup id.
            int total = (task == TASK.DERMTECH_SUBMISSION) ? 1 : checkupIds.size();
            policies = SubmissionPolicy.getPolicies(context, json, total);
            List<Doctor> doctors = new ArrayList<>();
            for (SubmissionPolicy policy : policies) {
                Doctor doctor = policy.getDoctor();
                // A doctor is added once, on the first checkup that exists locally, allows a
                // referral to that doctor and passes the retake filter. Example: with two checkups
                // where only the second allows doctor 9, doctor 9 is added on the second pass.
                for (int checkupId : checkupIds) {
                    Checkup checkup = CheckupDatabaseHandler
                            .getInstance(context).getCheckup(checkupId);
                    if (!doctors.contains(doctor) && checkup != null
                            && DiagnosisDatabaseHandler.getInstance(context)
                            .checkReferralAllowed(doctor.getSsid(), 0, checkup)
                            && checkForRetakeDoctor(doctor.getSsid())) {
                        doctors.add(doctor);
                    }
                }
            }
            // Adapter changes touch views, so the adds are posted to the UI thread.
            runOnUiThread(() -> {
                for (Doctor doctor : doctors) {
                    // Skips doctors already listed by an earlier fetch, for example a retry after
                    // an error, so repeat fetches do not duplicate rows.
                    if (doctorsAdapter.getPosition(doctor) < 0) {
                        doctorsAdapter.add(doctor);
                    }
                }
            });

            if (task == TASK.DERMTECH_SUBMISSION) {
                try {
                    // optJSONObject yields null when the key is absent, and getQuestionnaireData
                    // receives that null as it is. A missing object key throws and is only
                    // printed.
                    JSONObject formsJson = json.getJSONObject(context.getString(R.string.object)).optJSONObject("company_questionnaire");
                    QuestionnaireData questionnaireData = SubmissionPolicy.getQuestionnaireData(SubmissionActivity.this, formsJson);
                    companyQuestionnaire = questionnaireData.getForm();
                    companyQuestions = questionnaireData.getQuestions();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An empty policy array yields false, which onPostExecute turns into the region error.
            return policies.length > 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            context.findViewById(R.id.progress_view).setVisibility(View.GONE);
            setButtonEnabled(!PageChangeClickListener.Current.isGuest(context) && hasSelectedPayment);
            doctorsListView.setEnabled(true);
            findViewById(R.id.cc_edit_button).setEnabled(true);
            findViewById(R.id.couponButton).setEnabled(true);
            swipeRefreshLayout.setRefreshing(false);

            // == binds tighter than &, so this reads result & (task ==
            // CHECK_SUBMISSION_AVAILABLE); with two booleans the non-short-circuit & gives the
            // same value as &&.
            if (result & task == TASK.CHECK_SUBMISSION_AVAILABLE) {
                returnSubmissionAvailable(true);
            } else if (result && doctorsAdapter.getCount() <= 0) {
                showError(R.string.error_no_doctor);
            } else if (result && task == TASK.DERMTECH_SUBMISSION) {
                // Answers stored for this wound skip the questionnaire and go through the same
                // path as a wizard result 5.
                String answers = CheckupDatabaseHandler.getInstance(context).getPolicyAnswer(moleId);
                if (answers != null) {
                    useSavedQuestionnaire(answers);
                } else if (showQuestionnaireForDermTech) {
                    // Selects the tapped doctor, the first one on first load, before the wizard
                    // opens on its questionnaire.
                    updateSelectedDoctor();
                    // A policy with a form opens the wizard on its questionnaire. Without one, the
                    // policy is serialised and handled as if the questionnaire had already been
                    // answered.
                    if (policy != null && policy.getForm() != null) {
                        showWizard(false, false, true);
                    } else {
                        String policyGson = new Gson().toJson(policy);
                        useSavedQuestionnaire(policyGson);
                    }
                    showQuestionnaireForDermTech = false;
                }
            } else {
                // Other tasks show the main layout, and pick a doctor only when none is selected
                // yet, so a refetch keeps the user's current choice.
                if (result) {
                    findViewById(R.id.layout).setVisibility(View.VISIBLE);
                    if (policy == null) {
                        updateSelectedDoctor();
                    }
                } else {
                    showError(R.string.error_not_available_region);
                }
            }
        }

        /**
         * Reverse-geocodes the fix into country, city and a two-letter state, and leaves all three
         * as empty strings when the fix is 0 or nothing is found.
         */
        private void getLocation() {
            if (lat != 0 && lng != 0) {
                try {
                    Geocoder gcd = new Geocoder(context, Locale.US);
                    // Only the first match is used; with an empty result, all three fields end up
                    // blank.
                    List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
                    if (!addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        country = address.getCountryName();

                        String last2InAddress = null;
                        if (address.getMaxAddressLineIndex() >= 0) {
                            String fullAddress = "";
                            for (int index = 0; index <= address.getMaxAddressLineIndex(); index++) {
                                if (address.getAddressLine(index) != null) {
                                    fullAddress += " " + address.getAddressLine(index);
                                }
                            }
                            // The state is the last stand-alone token of exactly two capitals in
                            // the joined address lines. Example: " 1 Main St, Springfield, IL
                            // 62701, USA" yields "IL", because "St" is not all capitals and
                            // neither "US" nor "SA" stands alone inside "USA".
                            Pattern pattern = Pattern.compile("(?<![A-Za-z0-9])([A-Z]{2})(?![A-Za-z0-9])");
                            Matcher matcher = pattern.matcher(fullAddress);
                            while (matcher.find()) {
                                String groupStr = matcher.group().trim();
                                last2InAddress = groupStr;
                            }
                            // Overwrites any state kept from an earlier call, with null if no
                            // token matched, so the admin-area fallback below can apply.
                            state = last2InAddress;
                        }

                        // The locality is preferred; the sub-admin area is used when it is absent.
                        // When both are absent, any city kept from an earlier call is reused.
                        if (address.getLocality() != null) {
                            city = address.getLocality();
                        } else if (address.getSubAdminArea() != null) {
                            city = address.getSubAdminArea();
                        }

                        if (state == null) {
                            state = address.getAdminArea();
                        }
                    }
                } catch (IOException ioe) {
                    ParseUtils.log(context, ioe, this.getClass(), "caught IOException while reading from Geocoder instance in getLocation in SubmissionActivity. Exception is: " + ioe.getMessage(), -1, "", ActionType.none, SyncEntity.Type.OTHER);
                    showError(R.string.error_location);
                }
            }
            // Blanks replace nulls because concatenating null into the URL would send the text
            // "null".
            if (country == null) {
                country = "";
            }
            if (state == null) {
                state = "";
            }
            if (city == null) {
                city = "";
            }
        }
    }

    /**
     * With no free-retake doctors, every doctor passes; otherwise only listed doctors do. Example:
     * set {12} lets doctor 12 through and filters out doctor 15.
     */
    private boolean checkForRetakeDoctor(int doctorSsId) {
        return freeRetakeDoctorSsids == null || freeRetakeDoctorSsids.isEmpty()
                || freeRetakeDoctorSsids.contains(doctorSsId);
    }

    /**
     * Replays the wizard's result 5 with stored answers, so saved and fresh questionnaire results
     * share one code path.
     */
    private void useSavedQuestionnaire(String answers) {
        policy = new Gson().fromJson(answers, SubmissionPolicy.class);
        Intent intent = new Intent();
        intent.putExtra("policy extra", answers);
        onActivityResult(SUBMISSION_WIZARD_REQUEST_CODE,
                5,
                intent);
    }

    /**
     * Selects the doctor at selectedDoctorPosition, which starts at 0, so the first listed doctor
     * by default.
     */
    private void updateSelectedDoctor() {
        if (doctorsAdapter != null && doctorsAdapter.getCount() > 0) {
            Doctor doctor = doctorsAdapter.getItem(selectedDoctorPosition);
            updateSelectedDoctor(doctor);
        }
    }

    /**
     * Makes the given doctor's policy current. The old policy's coupon is dropped. When
     * isDermTech() is false, the old policy is also cleared, so a doctor without a matching policy
     * leaves none selected; when it is true, the previous one stays.
     */
    private void updateSelectedDoctor(Doctor doctor) {
        if (policy != null) {
            policy.setCoupon(null);
        }

        if (!WelleLorApplication.isDermTech()) {
            policy = null;
        }
        for (SubmissionPolicy policyTemp : policies) {
            if (policyTemp.getDoctor().equals(doctor)) {
                if (WelleLorApplication.isDermTech()) {
                    // The shared company questionnaire travels on whichever policy is selected, so
                    // it is reattached on every change of doctor.
                    policyTemp.setForm(companyQuestionnaire);
                    policyTemp.setQuestions(companyQuestions);
                }
                policy = policyTemp;
                // The screen is refreshed only for a doctor present in the list. This also clears
                // the payment choice, so the button stays disabled until a method is picked again.
                if (doctorsAdapter.getPosition(doctor) >= 0) {
                    TextView specialist = findViewById(R.id.specialist);
                    specialist.setText(policy.getDoctor().getName());
                    showPrice();
                    doctorsAdapter.notifyDataSetChanged();
                    orderButton.setEnabled(false);
                    hasSelectedPayment = false;
                    setOrderButtonText();
                    setAppColor();
                }
                break;
            }
        }
    }

    /**
     * True only when isDermTech() is false, the list is visible and the policy has at least one
     * question.
     */
    private boolean shouldShowQuestionnaire() {
        return !WelleLorApplication.isDermTech() && doctorsListView.getVisibility() == View.VISIBLE &&
                policy.getQuestions() != null && policy.getQuestions().length > 0;
    }

    /**
     * True only when isDermTech() is false and the policy has a consent form not yet marked
     * obtained.
     */
    private boolean needConsent() {
        return !WelleLorApplication.isDermTech() && policy.getConsentForm() != null &&
                !policy.getConsentForm().isObtained();
    }

    /**
     * The helper returns true when the profile is complete, so the result is negated.
     */
    private boolean isMissingProfileInformation() {
        Patient patient = PageChangeClickListener.Current.getPatient(this);
        Wound mole = WoundDatabaseHandler.getInstance(this).getMole(moleId);
        boolean complete = UserDatabaseUtil.checkMissingProfileInformation(this, patient, mole);
        return !complete;
    }

    /**
     * False for guests; for signed-in users, true when the stored insurance card has images.
     */
    private boolean insuranceInfoReady() {
        return !PageChangeClickListener.Current.isGuest(this) && PageChangeClickListener.Current
                .getPatient(this).getInsurance_card().hasImages();
    }

    /**
     * Chooses between the "next" label and "submit". When isDermTech() is false, the label is
     * always "next". Otherwise it reads "submit" when the profile is complete and either a
     * card-paid fee is due, a cash choice costs 0, or insurance is chosen with its card ready.
     * Example: totalAmount 0, cash chosen, profile complete gives "submit".
     */
    private void setOrderButtonText() {
        if (orderButton == null) {
            return;
        }

        // The "next" label differs by app: action_next for the skin and main apps,
        // continue_notification for the others.
        String nextButtonText = getString(WelleLorApplication.isSkin_app() || WelleLorApplication.isWelleLorApp() ?
                R.string.action_next : R.string.continue_notification);
        if (policy == null) {
            orderButton.setText(nextButtonText);
            return;
        }

        boolean showQuestionnaire = shouldShowQuestionnaire();
        boolean needConsent = needConsent();
        boolean insuranceInfoReady = insuranceInfoReady();
        boolean hasSubmissionFee = paymentInfoAvailable && hasSelectedPayment && totalAmount > 0;

        if (!WelleLorApplication.isDermTech() && (showQuestionnaire || needConsent)) {
            orderButton.setText(nextButtonText);
        } else if (!WelleLorApplication.isDermTech()) {
            orderButton.setText(nextButtonText);
        } else if (isMissingProfileInformation()) {
            orderButton.setText(nextButtonText);
        } else if (hasSubmissionFee) {
            orderButton.setText(getString(R.string.submit));
        } else if ((hasSelectedPayment && totalAmount == 0 && !useInsurance) ||
                (insuranceInfoReady && useInsurance)) {
            orderButton.setText(getString(R.string.submit));
        } else {
            orderButton.setText(nextButtonText);
        }
    }

    /**
     * Shows at most one error dialog at a time and can be called from any thread, because the
     * dialog is built on the UI thread. It always returns false, so callers can write return
     * showError(...).
     */
    private boolean showError(int resourceId) {
        if (errorDialog != null && errorDialog.isShowing()) {
            return false;
        }

        // Without location permission, every error becomes the permission error, whose buttons
        // lead to the app settings.
        resourceId = !hasLocationPermission ? R.string.error_permission_location : resourceId;

        final int res = resourceId;
        runOnUiThread(() -> {
            onErrorRedirect = false;
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both the no-doctor and the region errors get the no-doctor title.
                if (res == R.string.error_no_doctor || res == R.string.error_not_available_region) {
                    builder.setTitle(R.string.error_no_doctor_title);
                }
                builder.setMessage(res);
                // On dismissal, the location error retries the policy fetch, and a dialog left
                // through the settings button does nothing. Any other error ends the flow: the
                // availability check returns false, isDermTech() true opens the dashboard on
                // fragment 1, otherwise the screen closes. Cancelling the permission dialog
                // therefore closes the screen.
                builder.setOnDismissListener(di -> {
                    if (res == R.string.error_location || onErrorRedirect) {
                        if (!onErrorRedirect) {
                            HttpRequest.connectServer(this, new SubmissionPolicyTask());
                        }
                    } else {
                        if (task == TASK.CHECK_SUBMISSION_AVAILABLE) {
                            returnSubmissionAvailable(false);
                        } else if (WelleLorApplication.isDermTech()) {
                            Intent intent = new Intent(this, PatientDashboardActivity.class);
                            intent.putExtra("fragment_extra", 1);
                            startActivity(intent);
                            finish();
                        } else {
                            finish();
                        }
                    }
                });
                if (res == R.string.error_permission_location) {
                    builder.setTitle(R.string.error);
                    // The positive button gets a null listener here and is rewired in the show
                    // listener, so tapping it opens the settings without dismissing the dialog.
                    builder.setPositiveButton(R.string.reminder_settings_go, null);
                    builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                } else {
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                }
                // Not cancelable, so only its buttons can dismiss it and trigger the dismiss
                // logic.
                errorDialog = builder.setCancelable(false).create();
                errorDialog.setOnShowListener(dialog -> {
                    if (res == R.string.error_permission_location) {
                        Button okayButton = errorDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        okayButton.setOnClickListener(v -> {
                            onErrorRedirect = true;
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_LOCATION_PERMISSION);
                        });
                    }
                });
                errorDialog.show();
            } catch (Exception e) {
                // Failures while building or showing the dialog are logged and otherwise ignored.
                ParseUtils.log(this, e, this.getClass(), "Exception showing error", "", ActionType.none, "", "");
            }
        });
        return false;
    }

    private void showPrice() {
        // A policy without a bundle price leaves totalAmount, the fee text and the label
        // unchanged.
        BundlePrice bundle_price = policy.getBundle_price();
        if (bundle_price != null) {
            String currency = bundle_price.getCurrency();
            float bundlePrice = bundle_price.getPrice();
            if (policy.getCoupon() != null) {
                // A percent coupon reduces the price. Example: 50.00 with a 20% coupon gives 50 -
                // 20 * 0.01 * 50 = 40.00.
                bundlePrice = bundlePrice - (policy.getCoupon().getDiscount_percent() * 0.01f * bundlePrice);
            }

            // user has a free retake?
            totalAmount = freeRetakeDoctorSsids.contains(policy.getDoctor().getSsid()) ? 0 : bundlePrice;

            // Two fixed decimals plus the upper-cased currency, for example 40 and "usd" giving
            // "40.00 USD"; the same string feeds the cash radio label and the fee view.
            final String formattedPrice = new DecimalFormat("0.00").format(totalAmount) + " " + currency.toUpperCase();
            price = formattedPrice;
            doctorsAdapter.notifyDataSetChanged();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.fee)).setText(formattedPrice);
                }
            });
        }
    }

    /**
     * The first tap reveals the coupon field and turns the button into "apply"; the same tap then
     * tries the still-empty code. Matching ignores case. Example: codes [A, B] and input "b" set
     * the coupon to null on A, then to B and stop. A code matching none leaves null and shows an
     * error.
     */
    public void addCoupon(View view) {
        EditText couponEditText = findViewById(R.id.coupon);
        String couponCode = couponEditText.getText().toString();

        if (couponEditText.getVisibility() == View.GONE) {
            couponEditText.setVisibility(View.VISIBLE);
            couponEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(couponEditText, InputMethodManager.SHOW_IMPLICIT);
            ((TextView) view).setText(getString(R.string.button_coupon_apply));
        }

        Coupon[] coupons = policy.getCoupons();
        if (coupons != null && coupons.length > 0) {
            for (Coupon coupon : coupons) {
                if (coupon.getCode().equalsIgnoreCase(couponCode)) {
                    policy.setCoupon(coupon);
                    break;
                }
                policy.setCoupon(null);
            }
        }

        // An empty code clears any coupon without an error; only a non-empty code with no match is
        // flagged.
        if (!couponCode.isEmpty() && policy.getCoupon() == null) {
            ParseUtils.log(this, "in addCoupon in SubmissionActivity, " + getString(R.string.error_discount_code) + ": " + couponEditText.getText().toString(), ActionType.authentication, SyncEntity.Type.OTHER, -1, "", "failure", Level.warning);
            couponEditText.setError(getString(R.string.error_discount_code));
        }
        showPrice();
    }

    /**
     * Applies a coupon typed in a list row. An empty code only shows the error. On a match, the
     * row at _position is locked and its button shows "applied"; otherwise the coupon is cleared
     * and, for a non-empty code, the error is shown.
     */
    public void addCoupon(View view, String couponCode, EditText couponEditText) {
        if (couponEditText.getVisibility() == View.GONE) {
            couponEditText.setVisibility(View.VISIBLE);
            couponEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(couponEditText, InputMethodManager.SHOW_IMPLICIT);
            ((TextView) view).setText(getString(R.string.button_coupon_apply));
        }

        // Both parts test the same thing: the code is empty.
        if (couponCode.isEmpty() && couponCode.equals("")) {
            couponEditText.setError(getString(R.string.error_discount_code));
        } else {
            Coupon[] coupons = policy.getCoupons();
            if (coupons != null && coupons.length > 0) {
                for (Coupon coupon : coupons) {
                    if (coupon.getCode().equalsIgnoreCase(couponCode)) {
                        policy.setCoupon(coupon);
                        viewHolderList.get(_position).couponCodeEditText.setEnabled(false);
                        viewHolderList.get(_position).couponCodeEditText.setTextColor(getResources().getColor(R.color.tbp_mapping_tip_title_color));
                        viewHolderList.get(_position).applyCoupon.setText(getString(R.string.button_coupon_applied));
                        viewHolderList.get(_position).applyCoupon.setTextColor(getResources().getColor(R.color.tbp_mapping_tip_title_color));
                        break;
                    }
                    policy.setCoupon(null);
                }
            }

            if (!couponCode.isEmpty() && policy.getCoupon() == null) {
                ParseUtils.log(this, "in addCoupon in SubmissionActivity, " + getString(R.string.error_discount_code) + ": " + couponEditText.getText().toString(), ActionType.authentication, SyncEntity.Type.OTHER, -1, "", "failure", Level.warning);
                couponEditText.setError(getString(R.string.error_discount_code));
            }
            showPrice();
        }
    }


    /**
     * Continues the order one step at a time. Any coupon still in the field is applied first, and
     * an invalid code stops the order silently through the field's error. Guests register first.
     * Otherwise the order is: insurance card, wizard for card, questionnaire or consent, profile,
     * then confirmation when isDermTech() is true, or the plain wizard.
     */
    public void completeOrder(View v) {
        TextView couponEditText = findViewById(R.id.coupon);
        if (couponEditText.getVisibility() == View.VISIBLE) {
            // Applying the coupon runs before the error check below, so a freshly typed bad code
            // blocks this tap.
            findViewById(R.id.couponButton).performClick();
        }

        if (PageChangeClickListener.Current.isGuest(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("guest_register_extra", true);
            intent.putExtra(getString(R.string.gender), gender);
            intent.putExtra("insurance_required_extra", useInsurance);
            intent.putExtra("payment_card_required_extra", !useInsurance);
            startActivityForResult(intent, GUEST_REGISTER_REQUEST_CODE);
        } else {
            if (couponEditText.getError() == null) {
                // A card is needed when none is on file, a fee is due and insurance is not used.
                // Example: 40.00 due, no card and cash chosen gives true.
                boolean creditCardRequired = !paymentInfoAvailable && totalAmount > 0 && !useInsurance;
                boolean showQuestionnaire = shouldShowQuestionnaire();
                boolean needConsent = needConsent();
                boolean insuranceInfoNeeded = useInsurance && !insuranceInfoReady();
                if (insuranceInfoNeeded) {
                    Intent intent = new Intent(this, CameraXActivity.class);
                    intent.putExtra("card type extra", 0);
                    intent.putExtra("send images", true);
                    startActivityForResult(intent, INSURANCE_CARD_REQUEST_CODE);
                } else if (creditCardRequired || showQuestionnaire || needConsent) {
                    showWizard(creditCardRequired, false, showQuestionnaire);
                } else if (isMissingProfileInformation()) {
                    SubmissionUtils.completeProfile(this);
                } else if (WelleLorApplication.isDermTech()) {
                    confirmOrder();
                } else {
                    showWizard(false, false, false);
                }
            }
        }
    }

    /**
     * Takes the last four card digits (null or empty means no card), refreshes the list and label,
     * then starts location or asks for permission. Below Android M, permissions are granted at
     * install, so the check there passes and no request is needed.
     */
    void confirmPayment(String lastFour) {
        paymentInfoAvailable = lastFour != null && !lastFour.isEmpty();
        if (paymentInfoAvailable) {
            cardNumberLast4 = lastFour;
            doctorsAdapter.notifyDataSetChanged();
            setOrderButtonText();
        }
        hasLocationPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (hasLocationPermission) {
            startLocationAPI();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * Builds the client only once and reconnects it on later calls; the connect call ends in
     * onConnected or onConnectionFailed.
     */
    private void startLocationAPI() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(SubmissionActivity.this)
                    .addConnectionCallbacks(SubmissionActivity.this)
                    .addOnConnectionFailedListener(SubmissionActivity.this)
                    .addApi(LocationServices.API)
                    .build();
        }
        mGoogleApiClient.connect();
    }

    /**
     * Needs both the permission and a connected client; otherwise it shows the location error,
     * whose dismissal fetches policies without a fresh fix.
     */
    private void startLocationUpdates() {
        if (hasLocationPermission && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            try {
                // give up waiting for a location after one minute
                handler = new Handler();
                // One minute, 60000 ms, is applied both to the request's own expiration and to the
                // local timer that shows the error.
                long expirationMillis = TimeUnit.MINUTES.toMillis(1);
                mLocationRequest.setExpirationDuration(expirationMillis);
                handler.postDelayed(expirationRunnable, expirationMillis);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            } catch (SecurityException se) {
                ParseUtils.log(this, se, this.getClass(), "caught SecurityException in startLocationUpdates in SubmissionActivity. Exception is: " + se.getLocalizedMessage(), -1, "", ActionType.none, SyncEntity.Type.OTHER);
                showError(R.string.error_location);
            }
        } else {
            ParseUtils.log(this, "in startLocationUpdates in SubmissionActivity, location permissions not granted or mGoogleApiClient not connected", ActionType.none, SyncEntity.Type.OTHER, -1, "", "failure", Level.warning);
            showError(R.string.error_location);
        }
    }

    /**
     * Asks for confirmation. The submission task reads policy, totalAmount and useInsurance when
     * the user confirms, not when the dialog opens.
     */
    public void confirmOrder() {
        String moleUuid = getIntent().getStringExtra(getString(R.string.mole_uuid));
        SubmissionUtils
                .showConfirmSubmissionDialog(
                        this,
                        (dialog, which) -> {
                            SubmissionTask task = new SubmissionTask(this, policy, totalAmount, moleId, moleUuid, checkupIds, useInsurance);
                            HttpRequest.connectServer(this, task);
                        },
                        (dialog, which) -> dialog.dismiss());
    }

    /**
     * Records the chosen payment method; getView also calls it while binding the selected row.
     * Insurance hides the coupon controls of the row at _position. Cash shows the "add coupon"
     * link only when a fee is due and the coupon entry is closed.
     */
    public void onPaymentRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        if (view.getId() == R.id.medical_insurance && checked) {
            hasSelectedPayment = true;
            useInsurance = true;
            viewHolderList.get(_position).couponCodeLayout.setVisibility(View.GONE);
            viewHolderList.get(_position).addCouponTextView.setVisibility(View.GONE);
            MixpanelUtil.teledermProviderSelected("insurance_card");
        } else if (view.getId() == R.id.cash_hsa && checked) {
            hasSelectedPayment = true;
            useInsurance = false;
            boolean showLayout = totalAmount > 0 && viewHolderList.get(_position).couponCodeLayout.getVisibility() == View.GONE;
            viewHolderList.get(_position).addCouponTextView.setVisibility(showLayout ? View.VISIBLE : View.GONE);
            MixpanelUtil.teledermProviderSelected("credit_card");
        }
        setOrderButtonText();
        // Expects the radio button's grandparent to be the LinearLayout that holds the card
        // details, so the row layout must keep that nesting.
        LinearLayout paymentOptions = (LinearLayout) view.getParent().getParent();
        RelativeLayout cardHsaDetails = paymentOptions.findViewById(R.id.layout_doctor_payment_information);
        // Card details are shown only for cash with a fee due and a card on file.
        cardHsaDetails.setVisibility((totalAmount > 0 && !useInsurance && paymentInfoAvailable) ?
                View.VISIBLE : View.GONE);
        setButtonEnabled(true);
    }

    /**
     * Cached views of one doctor row, stored as the row's tag and collected in viewHolderList so
     * code outside getView can reach a row by index.
     */
    class ViewHolder {
        TextView doctorNameTextView;
        TextView specialityTextView;
        TextView clinicTextView;
        TextView cityTextView;
        TextView stateTextView;
        ImageView tickIcon;
        LinearLayout paymentOptions;
        RadioButton cashHsaRadioButton;
        RadioButton insuranceRadioButton;
        RelativeLayout cardHsaDetails;
        LinearLayout couponCodeLayout;
        TextView addCouponTextView;
        EditText couponCodeEditText;
        TextView applyCoupon;
    }

    /**
     * At the row-tap call, _position still points at the previously tapped row, so that row's
     * coupon entry is cleared, unlocked and hidden; the tapped view only gets the app colour.
     * Nothing happens without a policy.
     */
    protected void resetCoupon(View view){
        if (policy!=null) {
            viewHolderList.get(_position).couponCodeEditText.setEnabled(true);
            viewHolderList.get(_position).couponCodeEditText.setText("");
            viewHolderList.get(_position).couponCodeEditText.setTextColor(getResources().getColor(R.color.black_transparent));
            viewHolderList.get(_position).applyCoupon.setText(getString(R.string.button_coupon_apply));
            viewHolderList.get(_position).applyCoupon.setTextColor(getResources().getColor(R.color.app_color));
            viewHolderList.get(_position).couponCodeLayout.setVisibility(View.GONE);
            Utils.setAppColor(this, view);
        }
    }

    public void setButtonEnabled(boolean active) {
        // Nothing becomes usable without a selected policy, whatever the caller passes.
        boolean enabled = policy != null && active;
        orderButton.setClickable(enabled);
        findViewById(R.id.couponButton).setClickable(enabled);
        findViewById(R.id.coupon).setEnabled(enabled);
        findViewById(R.id.doctorsList).setEnabled(enabled);
        orderButton.setEnabled(enabled);
        setAppColor();
    }

    /**
     * Builds the screen with everything disabled and the spinner on, until the policy task
     * finishes. When isDermTech() is true, the list is hidden behind a progress view while the
     * questionnaire loads.
     */
    private void setup() {
        setContentView(R.layout.activity_submission);
        findViewById(R.id.specialist_info).setVisibility(View.GONE);

        if (WelleLorApplication.isDermTech()) {
            TextView progress_text = findViewById(R.id.progress_text);
            progress_text.setText(R.string.retrieving_questionnaire);
            findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
            findViewById(R.id.swipeRefreshLayout).setVisibility(View.GONE);
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The swipe layout only serves as a spinner; pulling is turned off.
        swipeRefreshLayout.setEnabled(false);
        // Posted so the spinner starts after the layout pass, when it can be drawn.
        swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(true));
        orderButton = findViewById(R.id.orderButton);
        setOrderButtonText();
        orderButton.setEnabled(false);
        findViewById(R.id.cc_edit_button).setEnabled(false);
        findViewById(R.id.couponButton).setEnabled(false);
        // The availability check shows no list or toolbar, only a cancel button that closes the
        // screen.
        if (task == TASK.CHECK_SUBMISSION_AVAILABLE) {
            findViewById(R.id.layout).setVisibility(View.GONE);
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            findViewById(R.id.cancel_button).setOnClickListener(v -> finish());
        } else {
            findViewById(R.id.cancel_button).setVisibility(View.GONE);
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle(null);
                findViewById(R.id.title_toolbar_textView).setVisibility(View.VISIBLE);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                Utils.setToolbarLight(this);
            }
        }

        findViewById(R.id.cc_edit_button).setOnClickListener(v -> showWizard(true, true, false));

        doctorsListView = findViewById(R.id.doctorsList);
        doctorsAdapter = new ArrayAdapter<Doctor>(this, R.layout.list_item_submission_doctors, new ArrayList<Doctor>()) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(SubmissionActivity.this)
                            .inflate(R.layout.list_item_submission_doctors, parent, false);
                    viewHolder.doctorNameTextView = convertView.findViewById(R.id.doctor_name_text_view);
                    viewHolder.specialityTextView = convertView.findViewById(R.id.doctor_speciality_text_view);
                    viewHolder.clinicTextView = convertView.findViewById(R.id.doctor_clinic_text_view);
                    viewHolder.cityTextView = convertView.findViewById(R.id.doctor_city_text_view);
                    viewHolder.stateTextView = convertView.findViewById(R.id.doctor_state_text_view);
                    viewHolder.tickIcon = convertView.findViewById(R.id.selected_tick_icon);
                    viewHolder.paymentOptions = convertView.findViewById(R.id.payment_options);
                    viewHolder.cashHsaRadioButton = convertView.findViewById(R.id.cash_hsa);
                    viewHolder.insuranceRadioButton = convertView.findViewById(R.id.medical_insurance);
                    viewHolder.cardHsaDetails = convertView.findViewById(R.id.layout_doctor_payment_information);
                    viewHolder.couponCodeLayout = convertView.findViewById(R.id.addCouponLayout);
                    viewHolder.addCouponTextView = convertView.findViewById(R.id.addCouponTextView);
                    viewHolder.couponCodeEditText = convertView.findViewById(R.id.couponCodeEditText);
                    viewHolder.applyCoupon = convertView.findViewById(R.id.applyButton);
                    viewHolderList.add(viewHolder);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                Doctor doctor = getItem(position);
                viewHolder.doctorNameTextView.setText(doctor.getName());
                ListViewHelper.setTextView(viewHolder.specialityTextView, doctor.getSpecialty(SubmissionActivity.this));
                ListViewHelper.setTextView(viewHolder.clinicTextView, doctor.getClinic());
                ListViewHelper.setTextView(viewHolder.cityTextView, doctor.getCity());
                // With a city present, the name is constrained to end where the state view starts,
                // so the two do not overlap.
                if (!UserDatabaseUtil.isMissing(doctor.getCity())) {
                    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.doctorNameTextView.getLayoutParams();
                    lp.addRule(RelativeLayout.START_OF, viewHolder.stateTextView.getId());
                    viewHolder.doctorNameTextView.setLayoutParams(lp);
                }
                ListViewHelper.setTextView(viewHolder.stateTextView, doctor.getProvince());
                if (policy != null && policy.getDoctor().equals(doctor)) {
                    viewHolder.paymentOptions.setVisibility(View.VISIBLE);
                    boolean cash = policy.hasPaymentMethodCreditCard();
                    viewHolder.cashHsaRadioButton.setVisibility(cash ? View.VISIBLE : View.GONE);
                    boolean insurance = policy.hasPaymentMethodInsurance();
                    viewHolder.insuranceRadioButton.setVisibility(insurance ? View.VISIBLE : View.GONE);
                    RadioGroup radioGroup = convertView.findViewById(R.id.payment_radio_group);
                    // Cleared first so a recycled row does not keep another doctor's choice before
                    // the rules below apply.
                    radioGroup.clearCheck();
                    // The only offered method, or the one already chosen, is checked and handled
                    // as if tapped. Example: a card-only policy checks cash, which sets
                    // hasSelectedPayment.
                    if ((cash && !insurance) || (hasSelectedPayment && !useInsurance)) {
                        viewHolder.cashHsaRadioButton.setChecked(true);
                        onPaymentRadioButtonClicked(viewHolder.cashHsaRadioButton);
                    } else if ((insurance && !cash) || (hasSelectedPayment && useInsurance)) {
                        viewHolder.insuranceRadioButton.setChecked(true);
                        onPaymentRadioButtonClicked(viewHolder.insuranceRadioButton);
                    } else if (!cash && !insurance && totalAmount == 0) {
                        viewHolder.paymentOptions.setVisibility(View.GONE);
                        hasSelectedPayment = true;
                        setButtonEnabled(true);
                    } else if (!hasSelectedPayment) {
                        viewHolder.cashHsaRadioButton.setChecked(false);
                        viewHolder.insuranceRadioButton.setChecked(false);
                        viewHolder.cardHsaDetails.setVisibility(View.GONE);
                    }
                    viewHolder.tickIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tickIcon.setVisibility(View.INVISIBLE);
                    viewHolder.paymentOptions.setVisibility(View.GONE);
                }

                // Every row's cash label shows the selected policy's fee, because price holds only
                // one value.
                viewHolder.cashHsaRadioButton.setText(String.format(getString(R.string.cash_hsa_payment), price));

                SubmissionPolicy policy = policies[position];

                // These listeners go on the holder at _position, the last tapped row (index 0
                // before any tap), whenever any row is bound.
                viewHolderList.get(_position).addCouponTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolderList.get(_position).couponCodeLayout.setVisibility(View.VISIBLE);
                        viewHolderList.get(_position).couponCodeEditText.setError(null);
                        viewHolderList.get(_position).addCouponTextView.setVisibility(View.GONE);
                    }
                });

                View finalConvertView = convertView;
                viewHolderList.get(_position).applyCoupon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String couponCode = viewHolderList.get(_position).couponCodeEditText.getText().toString();
                        addCoupon(finalConvertView, couponCode, viewHolderList.get(_position).couponCodeEditText);
                    }
                });

                // Card details appear only with a fee due, a card on file and cash chosen; the
                // edit button reopens the wizard in card-edit mode.
                if (totalAmount > 0 && paymentInfoAvailable && cardNumberLast4 != null) {
                    if (!useInsurance && hasSelectedPayment) {
                        viewHolder.cardHsaDetails.setVisibility(View.VISIBLE);
                    }
                    ((TextView) viewHolder.cardHsaDetails.findViewById(R.id.cc_number_text_view)).setText(cardNumberLast4);
                    viewHolder.cardHsaDetails.findViewById(R.id.cc_edit_button).setOnClickListener(v ->
                            showWizard(true, true, false));
                }

                Utils.setAppColor(SubmissionActivity.this, convertView);

                return convertView;
            }
        };

        doctorsListView.setAdapter(doctorsAdapter);
        // On a tap, the position is stored, the doctor is selected, the previous row's coupon is
        // reset, and only then is _position moved to the tapped row's holder.
        doctorsListView.setOnItemClickListener((parent, view, position, id) -> {
            selectedDoctorPosition = position;
            updateSelectedDoctor(doctorsAdapter.getItem(position));
            resetCoupon(view);
            _position = viewHolderList.indexOf(view.getTag());
        });
    }

    /**
     * Counts only each doctor's first diagnosis in checkup and diagnosis order, and keeps that
     * doctor if the status is 1. Example: doctor 7 with status 1 then 2 is kept; doctor 8 with
     * status 2 then 1 is not.
     */
    private HashSet<Integer> findRetakeDoctorSsids() {
        CheckupDatabaseHandler checkupDh = CheckupDatabaseHandler.getInstance(this);
        DiagnosisDatabaseHandler diagnosisDh = DiagnosisDatabaseHandler.getInstance(this);
        HashSet<Integer> resultSet = new HashSet<>();
        HashSet<Integer> doctorSet = new HashSet<>();

        // A bare wound holding only the server id is enough for the checkup lookup.
        Wound wound = new Wound();
        wound.setSsid(moleId);

        List<Checkup> checkups = checkupDh.getCheckupList(wound);
        for (Checkup ch : checkups) {
            List<Diagnosis> diagnosisList = diagnosisDh.getDiagnosisList(ch);
            for (Diagnosis diag : diagnosisList) {
                if (!doctorSet.contains(diag.getDoctor_id()) &&
                        diag.getStatus_id() == 1) {
                    resultSet.add(diag.getDoctor_id());
                }
                doctorSet.add(diag.getDoctor_id());
            }
        }

        return resultSet;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Sends the whole current state to the wizard, the selected policy as JSON included; its
     * answer comes back under SUBMISSION_WIZARD_REQUEST_CODE.
     */
    private void showWizard(boolean creditCardInfoRequired, boolean isCreditCardInfo, boolean showQuestionnaire) {
        String policyGson = new Gson().toJson(policy);
        Intent intent = new Intent(this, SubmissionWizardActivity.class);
        intent.putExtra("credit card edit request", isCreditCardInfo);
        intent.putExtra("credit card info required", creditCardInfoRequired);
        intent.putExtra("policy extra", policyGson);
        intent.putExtra("total amount extra", totalAmount);
        intent.putExtra("mole id extra", moleId);
        intent.putExtra(getString(R.string.mole_uuid), getIntent().getStringExtra(getString(R.string.mole_uuid)));
        // The cast holds because checkupIds comes either from getIntegerArrayList or from a new
        // ArrayList in onStart.
        intent.putIntegerArrayListExtra("checkupIds extra", (ArrayList<Integer>) checkupIds);
        // The fee is sent as the text on screen, not recomputed.
        intent.putExtra("fee extra", ((TextView) findViewById(R.id.fee)).getText());
        // The task is sent by ordinal, so reordering the TASK constants changes what the wizard
        // receives.
        intent.putExtra("task extra", task.ordinal());
        intent.putExtra("should show questionnaire", showQuestionnaire);
        intent.putExtra(getString(R.string.use_medical_insurance),  useInsurance);
        intent.putExtra(getString(R.string.selectedConditionKey),  conditionKey);
        intent.putExtra(getString(R.string.selectedConditionValue),  conditionValue);
        intent.putExtra(ARG_MOLE,moleGson);
        startActivityForResult(intent, SUBMISSION_WIZARD_REQUEST_CODE);
    }

    @Override
    public void onBackPressed() {
        boolean canReturnToForm = WelleLorApplication.isDermTech() &&
                policy != null && policy.getForm() != null;
        if (canReturnToForm) {
            showWizard(false, false, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reports the availability check as RESULT_OK or RESULT_CANCELED with an empty intent, then
     * closes.
     */
    private void returnSubmissionAvailable(boolean available) {
        int result = available ? RESULT_OK : RESULT_CANCELED;
        Intent intent = new Intent();
        setResult(result, intent);
        finish();
    }

}
