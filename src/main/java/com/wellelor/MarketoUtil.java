/*
 * Sends app usage events and patient profile data to Marketo, and single named events to Facebook
 * App Events, only when WelleLorApplication.isDermTech() returns true. Most methods are thin
 * wrappers. Each pairs a fixed action group (UI, Account, Submit Lesion, Records) with a metadata
 * type string, sometimes adds a detail value, and passes everything to the three-argument
 * reportAction. That method builds the metadata, reports it and flushes the queue. updateProfile
 * copies a Patient into a MarketoLead and associates it with the Marketo singleton. initialize
 * configures that singleton with the account id and secret from string resources, and the other
 * methods use it without checking whether that happened.
 */
package com.wellelor;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.marketo.Marketo;
import com.marketo.MarketoActionMetaData;
import com.marketo.MarketoLead;
import com.marketo.errors.MktoException;

/**
 * Nothing reaches Marketo or Facebook unless WelleLorApplication.isDermTech() is true. In every
 * other case each entry point returns early.
 */
public class MarketoUtil
{
    // Marketo actions
    static String ACTION_STRING_UI                      = "UI";
    static String ACTION_STRING_ACCOUNT                 = "Account";
    static String ACTION_STRING_SUBMIT_LESION           = "Submit Lesion";
    static String ACTION_STRING_RECORDS                 = "Records";
    static String ACTION_STRING_NOTIFICATIONS           = "Notifications";

    // UI Actions
    static String METADATA_TYPE_LAUNCH_APP                          = "launch";
    static String METADATA_TYPE_EXIT_APP                            = "exit";
    static String METADATA_TYPE_TOP_LEVEL_NAVIGATION                = "nav_top";
    static String METADATA_TYPE_TOP_LEVEL_NAVIGATION_HOME           = "home";
    static String METADATA_TYPE_TOP_LEVEL_NAVIGATION_NOTIFICATIONS  = "notifications";
    static String METADATA_TYPE_TOP_LEVEL_NAVIGATION_RECORDS        = "records";
    static String METADATA_TYPE_TOP_LEVEL_NAVIGATION_ACCOUNT        = "account";
    static String METADATA_TYPE_SECONDARY_NAVIGATION                = "nav_account";
    static String METADATA_TYPE_SECONDARY_NAVIGATION_PATIENT_INFO   = "patient info";
    static String METADATA_TYPE_SECONDARY_NAVIGATION_SETTINGS       = "settings";

    // Account actions
    static String METADATA_DETAILS_ACCOUNT_GOOGLE   = "Google";
    static String METADATA_DETAILS_ACCOUNT_FACEBOOK = "Facebook";
    static String METADATA_TYPE_ENABLE_MOLE_REMINDER        = "settings_mole_remind";
    static String METADATA_TYPE_ENABLE_IMAGE_ENHANCE        = "settings_image_enhance";
    static String METADATA_TYPE_ENABLE_IMAGE_AUTO_CROP      = "settings_image_autocrop";
    static String METADATA_TYPE_CREATE_SOCIAL               = "create_social";
    static String METADATA_TYPE_LOGIN_FAIL                  = "login_fail";
    static String METADATA_TYPE_LOGOUT                      = "logout";
    static String METADATA_TYPE_CREATE                      = "create";
    static String METADATA_TYPE_LOGIN                       = "login";
    static String METADATA_TYPE_LOGIN_SOCIAL                = "login_social";
    static String METADATA_TYPE_LOGIN_SOCIAL_FAIL           = "login_social_fail";
    static String METADATA_TYPE_PROVIDE_INSURANCE_IMAGES    = "pay_details_insurance";
    static String METADATA_TYPE_PROVIDE_FEE_PAYMENT_INFO    = "pay_details_evaluation";
    static String METADATA_TYPE_PROVIDE_PATIENT_INFO        = "patient_details";

    // Lesion workflow actions
    static String METADATA_TYPE_CAPTURE_IMAGE       = "image_capture";
    static String METADATA_TYPE_VERIFY_IMAGE_QUALITY= "image_verify";
    static String METADATA_TYPE_RECAPTURE_IMAGE     = "image_capture_redo";
    static String METADATA_TYPE_QUESTIONS_ANSWERED  = "questions_complete";
    static String METADATA_TYPE_SUBMIT_LESION_CASE  = "submit_complete";
    static String METADATA_TYPE_CIRCLE_LESION       = "image_annotate";
    static String METADATA_TYPE_SELECT_SPOT_LOCATION= "spot_location_select";
    static String METADATA_TYPE_SELECT_DOCTOR       = "doctor_select";

    // Record actions
    static String METADATA_TYPE_VIEW_RECORD_DETAIL          = "view_detail";
    static String METADATA_TYPE_VIEW_TEST_RESULTS           = "view_test_results";
    static String METADATA_TYPE_VIEW_EVALUATION_REPORT      = "view_evaluation_report";


    /**
     * Keys passed to setCustomField in updateProfile. PROFILE_MOBILE is filled from the patient's
     * mobile phone and PROFILE_LANDLINE from the personal phone.
     */
    public static final String PROFILE_MOBILE           = "Phone";
    public static final String PROFILE_LANDLINE         = "landlinePhoneNumber";
    public static final String PROFILE_GEOLOCATION_STATE= "geolocationState";
    public static final String PROFILE_COMMNICATION_PREFERENCE_EMAIL     = "commPreferenceTelehealthEmail";
    public static final String PROFILE_COMMNICATION_PREFERENCE_PHONE     = "commPreferenceTelehealthPhone";
    public static final String PROFILE_COMMNICATION_PREFERENCE_SMS       = "commPreferenceTelehealthSMS";


    /**
     * The only two values setGender ever receives, so gender codes other than 1 all end up as
     * Female.
     */
    public static final String PROFILE_GENDER_MALE      = "Male";
    public static final String PROFILE_GENDER_FEMALE    = "Female";

    /**
     * Outside DermTech builds this returns without touching the SDK. Otherwise it fetches the
     * Marketo singleton for this context and initializes it with the account id and secret key
     * read from string resources.
     */
    static void initialize(Context context)
    {
        // return if not dermtech
       if ((!WelleLorApplication.isDermTech()))
       {
           return;
       }

        Marketo marketo = Marketo.getInstance(context);
        marketo.initializeSDK(context.getString(R.string.marketo_account_id),context.getString(R.string.marketo_secret_key));
    }

    /**
     * Builds a fresh MarketoLead from the patient, associates it with the Marketo singleton, then
     * logs the lead's text. It returns silently when not DermTech, or when context or patient is
     * null. geoLocationState is optional: null leaves the geolocation field unset instead of
     * sending null.
     */
    static void updateProfile(Context context, Patient patient, String geoLocationState)
    {
        // return if not dermtech
        if ((!WelleLorApplication.isDermTech()))
        {
            return;

        }

        if (context == null || patient == null )
        {
            return;
        }

        MarketoLead marketoLead = new com.marketo.MarketoLead();
        // All setters share one try block. If any of them throws MktoException, the remaining
        // fields are skipped and the error is logged. The lead is still associated below, carrying
        // only the fields set before the failure.
        try
        {
            marketoLead.setEmail( patient.getEmail());
            marketoLead.setFirstName(patient.getFirst_name());
            marketoLead.setLastName(patient.getLast_name());
            marketoLead.setAddress(patient.getAddress());
            marketoLead.setCity(patient.getCity());
            marketoLead.setState(patient.getProvince());
            marketoLead.setPostalCode(patient.getPostal_code());
            // Gender code 1 maps to "Male"; any other value, for example 0 or 2, maps to "Female".
            marketoLead.setGender( patient.getGender() == 1 ? PROFILE_GENDER_MALE:PROFILE_GENDER_FEMALE);
            marketoLead.setBirthDay(patient.getDob());
            marketoLead.setCustomField(PROFILE_MOBILE, patient.getMobile_phone());
            marketoLead.setCustomField(PROFILE_LANDLINE, patient.getPersonal_phone());
            if (geoLocationState!=null)
            {
                marketoLead.setCustomField(PROFILE_GEOLOCATION_STATE, geoLocationState);

            }
            // Each preference is looked up by the string resource id of its channel. It is
            // converted with String.valueOf, so the custom field always receives text whatever
            // type getCommunication_preference returns.
            marketoLead.setCustomField(PROFILE_COMMNICATION_PREFERENCE_SMS,
                    String.valueOf(patient.getCommunication_preference(context, R.string.sms)));
            marketoLead.setCustomField(PROFILE_COMMNICATION_PREFERENCE_EMAIL,
                    String.valueOf(patient.getCommunication_preference(context, R.string.email)));
            marketoLead.setCustomField(PROFILE_COMMNICATION_PREFERENCE_PHONE,
                    String.valueOf(patient.getCommunication_preference(context, R.string.phone)));

        }
        catch(MktoException e)
        {
            ParseUtils.log(context, "MktoException:" + e.getMessage());

        }

        // Sits outside the try, so the association happens even after a MktoException.
        Marketo.getInstance(context).associateLead(marketoLead);

        ParseUtils.log(context, "Marketo event: " + marketoLead.toString());
    }

    /**
     * The null detail makes the three-argument overload skip setActionDetails, so the action goes
     * out with a type only.
     */
    static void reportAction(String actionName, String actionType)
    {
        reportAction(actionName, actionType, null);
    }

    /**
     * Integer details are sent as decimal text; a doctor id of 42 becomes "42".
     */
    static void reportAction(String actionName, String actionType, int actionDetails)
    {
        reportAction(actionName, actionType, String.valueOf(actionDetails));
    }

    /**
     * Every wrapper below ends here. The method builds metadata from the type and the optional
     * details, reports it under actionName, and then calls reportAll after each single action.
     */
    static void reportAction(String actionName, String actionType, String actionDetails)
    {
        {
            if (!WelleLorApplication.isDermTech())
            {
                return;
            }

            MarketoActionMetaData actionMetaData = new MarketoActionMetaData();
            actionMetaData.setActionType(actionType);
            // Null details are left unset rather than handed to the SDK.
            if (actionDetails != null)
            {
                actionMetaData.setActionDetails(actionDetails);
            }
            Marketo.reportAction(actionName,actionMetaData);
            Marketo.reportAll();

}
    }

    /**
     * Creates a new logger from the context on every call and logs one event under the given name,
     * only in DermTech builds.
     */
    static void logFacebookEvent(Context context, String event)
    {
        // Facebook App Events are only logged for dermtech
        if (!WelleLorApplication.isDermTech())
        {
            return;
        }

        AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
        appEventsLogger.logEvent(event);
    }

    static void createAccount()
    {
        reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_CREATE);
    }
    static void createAccountSocial(String socialAccountType) {
        reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_CREATE_SOCIAL, socialAccountType);
    }

    /**
     * actionDetails must be non-null because equals is called on it. "Google" or "Facebook"
     * reports login_social with the provider name as the detail. Any other value reports a plain
     * login whose detail is the fixed literal below, not actionDetails.
     */
    static void login(String actionDetails)
    {
        if (actionDetails.equals(METADATA_DETAILS_ACCOUNT_GOOGLE) ||
            actionDetails.equals(METADATA_DETAILS_ACCOUNT_FACEBOOK))
        {
            reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_LOGIN_SOCIAL, actionDetails);
        }
        else
        {
            reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_LOGIN, "Android 4202");
        }
    }

    /**
     * Uses the same provider split as login, but neither branch sends details. The report shows
     * that a social login failed, not which provider.
     */
    static void loginFailed(String actionDetails)
    {
        if (actionDetails.equals(METADATA_DETAILS_ACCOUNT_GOOGLE) ||
            actionDetails.equals(METADATA_DETAILS_ACCOUNT_FACEBOOK))
        {
            reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_LOGIN_SOCIAL_FAIL);
        }
        else
        {
            reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_LOGIN_FAIL);
        }
    }

    static void selectSpotLocation()
    {
        reportAction(ACTION_STRING_SUBMIT_LESION, METADATA_TYPE_SELECT_SPOT_LOCATION);
    }

    static void captureImage()
    {
        reportAction(ACTION_STRING_SUBMIT_LESION, METADATA_TYPE_CAPTURE_IMAGE);
    }

    static void verifyImageQuality()
    {
        reportAction(ACTION_STRING_SUBMIT_LESION, METADATA_TYPE_VERIFY_IMAGE_QUALITY);
    }

    static void circleLesion()
    {
        reportAction(ACTION_STRING_SUBMIT_LESION, METADATA_TYPE_CIRCLE_LESION);
    }

    static void recaptureImage()
    {
        reportAction(ACTION_STRING_SUBMIT_LESION, METADATA_TYPE_RECAPTURE_IMAGE);
    }

    static void questionsAnswered()
    {
        reportAction(ACTION_STRING_SUBMIT_LESION, METADATA_TYPE_QUESTIONS_ANSWERED);
    }

    /**
     * The doctor id becomes the detail through the int overload.
     */
    static void selectDoctor(int doctor_id)
    {
        reportAction(ACTION_STRING_SUBMIT_LESION, METADATA_TYPE_SELECT_DOCTOR, doctor_id);
    }

    /**
     * The calling screen picks the action group. A SubmissionActivity or SubmissionWizardActivity
     * context reports under Submit Lesion. Any other context, including null (instanceof is false
     * for null), reports under Account.
     */
    static void provideFeePaymentInfo(Context context)
    {
        String actionName = ACTION_STRING_SUBMIT_LESION;
        if (! (context instanceof SubmissionActivity ||
               context instanceof SubmissionWizardActivity))
        {
            actionName = ACTION_STRING_ACCOUNT;
        }
        reportAction(actionName, METADATA_TYPE_PROVIDE_FEE_PAYMENT_INFO);
    }


    /**
     * Chooses the group by screen exactly as provideFeePaymentInfo does, then reports
     * patient_details.
     */
    static void providePatientInfo( Context context)
    {
        String actionName = ACTION_STRING_SUBMIT_LESION;
        if (! (context instanceof SubmissionActivity ||
                context instanceof SubmissionWizardActivity))
        {
            actionName = ACTION_STRING_ACCOUNT;
        }
        reportAction(actionName, METADATA_TYPE_PROVIDE_PATIENT_INFO);
    }

    static void submitLesionCase()
    {
        reportAction(ACTION_STRING_SUBMIT_LESION, METADATA_TYPE_SUBMIT_LESION_CASE);
    }

    /**
     * Records events carry the mole id as their detail.
     */
    static void viewRecordDetail(int mole_id)
    {
        reportAction(ACTION_STRING_RECORDS, METADATA_TYPE_VIEW_RECORD_DETAIL, mole_id);
    }


    /**
     * Reuses the spot-location type from the lesion workflow. It differs from selectSpotLocation
     * only by the Records group and the mole id detail.
     */
    static void adjustSpotLocation(int mole_id)
    {
        reportAction(ACTION_STRING_RECORDS, METADATA_TYPE_SELECT_SPOT_LOCATION, mole_id);
    }


    /**
     * Same pairing as adjustSpotLocation, here with the capture-image type.
     */
    static void captureAdditionalImages(int mole_id)
    {
        reportAction(ACTION_STRING_RECORDS, METADATA_TYPE_CAPTURE_IMAGE, mole_id);
    }

    /**
     * Unlike most wrappers, the caller supplies the action name. Nothing is reported if context,
     * checkup or diagnosis is null. The type is decided by plain string equality between the
     * diagnosis display name and the text of the dermtech_result_available resource. Both outcomes
     * send the checkup's mole id as detail, and the DermTech check happens inside reportAction.
     */
    static void viewReport(Context context, Checkup checkup, Diagnosis diagnosis, String action)
    {

        if (context == null || checkup == null || diagnosis == null)
        {
            return;
        }

        int moleId = checkup.getMole_id();

        // available DermTech results are reported as "View test results", all others as "View evaluation report"
        if (diagnosis.getDiagnosisName(context).equals(context.getString(R.string.dermtech_result_available)))
        {
            reportAction(action, METADATA_TYPE_VIEW_TEST_RESULTS, moleId);
        }
        else
        {
            reportAction(action, METADATA_TYPE_VIEW_EVALUATION_REPORT, moleId);
        }

    }


    /**
     * Account event with no details.
     */
    static void logout()
    {
        reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_LOGOUT);
    }

    static void provideInsuranceImages() {
        reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_PROVIDE_INSURANCE_IMAGES);
    }

    /**
     * The flag is sent as the text "true" or "false".
     */
    static void enableMoleReminder(boolean enabled) {
        reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_ENABLE_MOLE_REMINDER, String.valueOf(enabled));
    }
    /**
     * mode is passed through unchanged; a null mode reports the type with no details.
     */
    static void enableImageEnhance(String mode) {
        reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_ENABLE_IMAGE_ENHANCE, mode);
    }
    /**
     * Same "true"/"false" text as enableMoleReminder, under the autocrop type.
     */
    static void enableImageAutoCrop(boolean enabled) {
        reportAction(ACTION_STRING_ACCOUNT, METADATA_TYPE_ENABLE_IMAGE_AUTO_CROP, String.valueOf(enabled));
    }

    /**
     * UI group event with no details, as is exitApp below.
     */
    static void launchApp()
    {
        reportAction(ACTION_STRING_UI, METADATA_TYPE_LAUNCH_APP);
    }
    static void exitApp()
    {
        reportAction(ACTION_STRING_UI, METADATA_TYPE_EXIT_APP);
    }
    /**
     * nextActivity becomes the detail of a nav_top event, and secondaryNavigation below does the
     * same under nav_account.
     */
    static void topLevelNavigation(String nextActivity) {
        reportAction(ACTION_STRING_UI, METADATA_TYPE_TOP_LEVEL_NAVIGATION, nextActivity);
    }

    static void secondaryNavigation(String nextActivity) {
        reportAction(ACTION_STRING_UI, METADATA_TYPE_SECONDARY_NAVIGATION, nextActivity);
    }

}
