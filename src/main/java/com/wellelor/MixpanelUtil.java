/*
 * Sends the app's analytics events to Mixpanel through one shared static MixpanelAPI instance.
 * initialize picks a project token from the checks on WelleLorApplication and the role from
 * LoginActivity, then registers a Device super property. It must run before any method that tracks
 * an event, because those methods all use the shared field. authenticated and loggedIn bind the
 * session to the user's email and fill in the people profile. The other methods each track one
 * named event, some with a single property built from an int code or a string by the private
 * lookup helpers, where unknown codes map to an empty string or, for spot types, to Mole.
 */
package com.wellelor;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelUtil {
    /**
     * Project tokens; each initialize call hands exactly one of these to MixpanelAPI.getInstance,
     * and that choice decides which project receives every event tracked afterwards.
     */
    private static final String DERMENGINE_PRODUCTION_TOKEN =
            "YOUR_DERMENGINE_PRODUCTION_MIXPANEL_TOKEN";
    private static final String DERMENGINE_DEV_TOKEN =
            "YOUR_DERMENGINE_DEV_MIXPANEL_TOKEN";
    private static final String SKINAPP_TOKEN =
            "YOUR_SKINAPP_MIXPANEL_TOKEN";
    private static final String DERMTECH_TOKEN =
            "YOUR_DERMTECH_MIXPANEL_TOKEN";
    private static final String WELLELOR_TOKEN =
            "YOUR_WELLELOR_MIXPANEL_TOKEN";

    /**
     * These strings are the event names sent to Mixpanel exactly as written, so changing one
     * changes the name recorded for that event from then on.
     */
    private static final String CLINIC_ID = "clinic_id";
    private static final String EVENT_AUTHENTICATED = "Authenticated";
    private static final String EVENT_CLINIC_SELECTED = "Clinic Selected";
    private static final String EVENT_CLINIC_SWITCHED = "Clinic Switched";
    private static final String EVENT_LOGGED_IN = "Logged In";
    private static final String EVENT_LOGGED_OUT = "Logged out";
    private static final String EVENT_CONTINUE_AS_GUEST = "User continuing as guest";
    private static final String EVENT_REGISTERED = "Registered";
    private static final String EVENT_LOGIN_FAILED = "Login Failed";
    private static final String EVENT_DIAGNOSIS_VIEWED = "Diagnosis Viewed";
    private static final String EVENT_DIAGNOSIS_ADDED = "Diagnosis Added";
    private static final String EVENT_PATIENT_ADDED = "Patient Added";
    private static final String EVENT_PATIENT_VIEWED = "Patient Viewed";
    private static final String EVENT_SPOT_ADDED = "Spot Added";
    private static final String EVENT_SPOT_VIEWED = "Spot Viewed";
    private static final String EVENT_TBP_IMAGE_ADDED = "TBP Image Added";
    private static final String EVENT_TBP_SINGLE_SPOT_MAPPED = "TBP Single Spot Mapped";
    private static final String EVENT_TBP_IMAGE_VIEWED = "TBP Image Viewed";
    private static final String EVENT_SMART_SNAP_USED = "Smart Snap";
    private static final String EVENT_SMART_SNAP_ASSIGNED = "Smart Snap Assigned";
    private static final String EVENT_SMART_SNAP_INTRO_SEEN = "Smart Snap Intro Seen";
    private static final String EVENT_SMART_SNAP_INTRO_SNOOZED = "Smart Snap Intro Snoozed";
    private static final String EVENT_SMART_SNAP_INTRO_DISMISSED = "Smart Snap Intro Dismissed";
    private static final String EVENT_IMAGE_ADDED = "Image Added";
    private static final String EVENT_IMAGE_VIEWED = "Image Viewed";
    private static final String EVENT_IMAGE_QUALITY_CHECKED = "ImageQualityChecked";

    /**
     * $email, $first_name and $last_name are Mixpanel's reserved profile fields; $UserType and
     * name are plain custom keys on the profile.
     */
    private static final String PEOPLE_PROPERTY_EMAIL = "$email";
    private static final String PEOPLE_PROPERTY_FIRST_NAME = "$first_name";
    private static final String PEOPLE_PROPERTY_LAST_NAME = "$last_name";
    private static final String PEOPLE_PROPERTY_NAME = "name";
    private static final String PEOPLE_PROPERTY_USER_TYPE = "$UserType";


    /**
     * Labels returned by getDiagnosisTypeString for the codes 0, 1 and 2.
     */
    private static final String DIAGNOSIS_TYPE_TELEDERM = "Telederm";
    private static final String DIAGNOSIS_TYPE_IN_OFFICE = "InOffice";
    private static final String DIAGNOSIS_TYPE_PATHOLOGY = "Pathology";
    /**
     * Package-visible so other classes in com.wellelor can use it; within this class it is the
     * property key in loggedIn and registered.
     */
    static final String PROPERTY_AUTH_SOURCE = "AuthSource";
    private static final String PROPERTY_NAME = "name";

    private static final String SOCIAL_AUTH_SELECTED = "Social Auth Selected";
    private static final String PROPERTY_PLAN_NAME = "PlanName";
    private static final String PROPERTY_PLAN_ID = "PlanId";
    private static final String PROPERTY_DIAGNOSIS_TYPE = "DiagnosisType";
    private static final String PROPERTY_IMAGE_TYPE = "ImageType";
    private static final String PROPERTY_SPOT_TYPE = "SpotType";
    private static final String PROPERTY_TBP_IMAGE_ADDED = "TBPImageAdded";
    /**
     * Package-visible so callers in the package can pass them; tbpImageAdded sends whatever string
     * it receives without checking it against these two.
     */
    static final String TBP_IMAGE_ADDED_SERIAL = "Serial";
    static final String TBP_IMAGE_ADDED_MANUAL = "Manual";
    private static final String IMAGE_TYPE_DERMOSCOPIC = "Dermoscopic";
    private static final String IMAGE_TYPE_CLINICAL = "Clinical";
    private static final String PROPERTY_SMART_SNAP_ORDER = "order";
    private static final String PROPERTY_BLUR_DETECTED = "BlurDetected";
    private static final String PROPERTY_NEXT_ACTION = "NextAction";
    /**
     * Continue is package-visible while Retake is private, but both end up as the NextAction value
     * in imageQualityChecked.
     */
    static final String PROPERTY_IMAGE_CONTINUE_ACTION = "Continue";
    private static final String PROPERTY_IMAGE_RETAKE_ACTION = "Retake";
    /**
     * getAuthSelectedString compares against these case-insensitively and returns the constant
     * itself, so "facebook" is reported as Facebook.
     */
    static final String AUTH_SOURCE_FACEBOOK = "Facebook";
    private static final String SKIN_CONDITION_SELECTED = "Skin Condition Selected";
    static final String AUTH_SOURCE_GOOGLE = "Google";
    private static final String EVENT_IMAGE_QUALITY_CONFIRMED = "Image Quality Confirmed";
    private static final String EVENT_IMAGE_RETAKE_SELECTED = "Image Retake Selected";
    private static final String EVENT_IMAGE_ANNOTATED = "Image Annotated";
    static final String AUTH_SOURCE_PASSWORD = "Password";
    private static final String SPOT_TYPE_MOLE = "Mole";
    private static final String SPOT_TYPE_TRICHO = "Tricho";
    private static final String SPOT_TYPE_GENERAL_DERM = "GeneralDerm";
    private static final String EVENT_TELEDERM_PROVIDER_SELECTED = "TeleDerm Provider Selected";
    private static final String INTAKE_FORM_COMPLETED = "Intake Form Completed";
    private static final String CONSENT_FORM_COMPLETED = "Consent Form Completed";
    private static final String SPOT_QUESTIONNAIRE_COMPLETED = "Spot Questionnaire Completed";
    private static final String CREDIT_CARD_ADDED = "Credit Card Added";
    private static final String INSURANCE_CARD_ADDED = "Insurance Card Added";
    private static final String TELEDERM_CASE_SUBMITTED = "TeleDerm Case Submitted";
    private static final String TELEDERM_RESULT_SEEN = "TeleDerm Result Seen";
    private static final String EVENT_IMAGE_DELETED = "Image Deleted";
    private static final String EVENT_PROFILE_ROW_TAPPED = "Profile Row Tapped";
    private static final String EVENT_E_PRESCRIPTION_ROW_TAPPED = "E-Prescription Row Tapped";
    private static final String EVENT_APPOINTMENTS_ROW_TAPPED = "Appointments Row Tapped";
    private static final String EVENT_SETTINGS_ROW_TAPPED = "Settings Row Tapped";
    private static final String EVENT_CREDIT_CARD_ROW_TAPPED = "Credit Card Row Tapped";
    private static final String EVENT_MEDICAL_INSURANCE_ROW_TAPPED = "Medical Insurance Row Tapped";
    private static final String EVENT_HOME_TAB_SELECTED = "Home Tab Selected";
    private static final String EVENT_RECORDS_TAB_SELECTED = "Records Tab Selected";
    private static final String EVENT_NOTIFICATIONS_TAB_SELECTED = "Notifications Tab Selected";
    private static final String EVENT_ACCOUNT_TAB_SELECTED = "Account Tab Selected";
    private static final String EVENT_BOOK_APPOINTMENT_BUTTON_TAPPED = "Book Appointment Button Tapped";
    private static final String EVENT_SUBMISSION_CANCELLED = "Submission Cancelled";
    private static final String DEVICE_ANDROID = "Android";
    private static final String PROPERTY_DEVICE = "Device";
    private static final String EVENT_APP_EXITED = "App Exited";


    /**
     * Set only by initialize and null until then; any tracking call made earlier throws
     * NullPointerException, and each later initialize call replaces the instance.
     */
    private static MixpanelAPI mixpanel;


    /**
     * The checks run in a fixed order and the first match wins: a PATIENT role with isSkin_app()
     * true still gets SKINAPP_TOKEN, because that test comes before the role test. The role is
     * read once per call, so a later role change only switches projects if initialize is called
     * again.
     */
    static void initialize(Context context) {
        if (WelleLorApplication.isDermTech()) {
            mixpanel = MixpanelAPI.getInstance(context, DERMTECH_TOKEN);
        } else if (WelleLorApplication.isSkin_app()) {
            mixpanel = MixpanelAPI.getInstance(context, SKINAPP_TOKEN);
        } else if (LoginActivity.getRole() == User.Role.PATIENT) {
            mixpanel = MixpanelAPI.getInstance(context, WELLELOR_TOKEN);
        } else {
            mixpanel = MixpanelAPI.getInstance(context, DERMENGINE_PRODUCTION_TOKEN);
        }

        JSONObject properties = new JSONObject();
        try {
            // JSONObject.put declares a checked JSONException, so the catch is needed even though
            // a constant key and string value cannot trigger it.
            properties.put(PROPERTY_DEVICE, DEVICE_ANDROID);
        } catch (JSONException ignored) {

        }
        // Super properties are merged into every event this instance tracks afterwards, which is
        // how Device=Android reaches all the events sent by the methods below.
        mixpanel.registerSuperProperties(properties);
    }

    /**
     * Identifies the user by email, fills the people profile, then tracks Authenticated with plan
     * and name. org.json's put removes the key when the value is null, so a null lastName leaves
     * $last_name out of the update rather than storing null.
     */
    static void authenticated(String email, String planName, int planId, String name, String firstName,
                              String lastName, String role) {

        JSONObject properties = new JSONObject();
        JSONObject peopleProperties = new JSONObject();
        try {
            properties.put(PROPERTY_PLAN_NAME, planName);
            properties.put(PROPERTY_PLAN_ID, planId);
            properties.put(PROPERTY_NAME, name);

            peopleProperties.put(PEOPLE_PROPERTY_EMAIL, email);
            peopleProperties.put(PROPERTY_NAME, name);
            peopleProperties.put(PEOPLE_PROPERTY_FIRST_NAME, firstName);
            peopleProperties.put(PEOPLE_PROPERTY_LAST_NAME, lastName);
            peopleProperties.put(PEOPLE_PROPERTY_USER_TYPE, role);

        } catch (JSONException ignored) {}
        // identify must come first: getDistinctId on the next line then returns this email, so the
        // people profile and the event below are both tied to it.
        mixpanel.identify(email);
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        mixpanel.getPeople().set(peopleProperties);
        // Tracked after identify, so the Authenticated event is attributed to the email just set
        // rather than to any earlier id.
        mixpanel.track(EVENT_AUTHENTICATED, properties);
    }

    /**
     * With a null email, only the Logged In event is tracked, under whatever distinct id the
     * instance already holds; the people profile is not touched.
     */
    static void loggedIn(String authSource, String email) {
        JSONObject properties = new JSONObject();
        JSONObject peopleProperties = new JSONObject();
        try {
            properties.put(PROPERTY_AUTH_SOURCE, authSource);
            if (email != null) {
                peopleProperties.put(PEOPLE_PROPERTY_EMAIL, email);
            }
        } catch (JSONException ignored) {}
        // Same identify, people identify, set order as in authenticated, kept so the profile
        // update goes to the email id.
        if (email != null) {
            mixpanel.identify(email);
            mixpanel.getPeople().identify(mixpanel.getDistinctId());
            mixpanel.getPeople().set(peopleProperties);
        }
        mixpanel.track(EVENT_LOGGED_IN, properties);
    }

    /**
     * The int code passes through getDiagnosisTypeString, for example 1 becomes InOffice; an
     * unmatched code such as 5 sends DiagnosisType as an empty string.
     */
    static void diagnosisViewed(int diagnosisType) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PROPERTY_DIAGNOSIS_TYPE, getDiagnosisTypeString(diagnosisType));
        } catch (JSONException ignored) {}
        mixpanel.track(EVENT_DIAGNOSIS_VIEWED, properties);
    }

    static void diagnosisAdded(int diagnosisType) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PROPERTY_DIAGNOSIS_TYPE, getDiagnosisTypeString(diagnosisType));
        } catch (JSONException ignored) {}
        mixpanel.track(EVENT_DIAGNOSIS_ADDED, properties);
    }

    /**
     * The code is matched against GalleryImage.Type ordinals; a value matching neither MICROIMAGE
     * nor CLINICAL sends ImageType as an empty string.
     */
    static void imageAdded(int imageType) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PROPERTY_IMAGE_TYPE, getImageTypeString(imageType));
        } catch (JSONException ignored) {}
        mixpanel.track(EVENT_IMAGE_ADDED, properties);
    }

    static void imageViewed(int imageType) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PROPERTY_IMAGE_TYPE, getImageTypeString(imageType));
        } catch (JSONException ignored) {}
        mixpanel.track(EVENT_IMAGE_VIEWED, properties);
    }

    static void patientAdded() {
        mixpanel.track(EVENT_PATIENT_ADDED, null);
    }

    static void patientViewed() {
        mixpanel.track(EVENT_PATIENT_VIEWED, null);
    }

    /**
     * Unknown spot codes are reported as Mole, since getSpotTypeString starts from that value.
     */
    static void spotAdded(int spotType) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PROPERTY_SPOT_TYPE, getSpotTypeString(spotType));
        } catch (JSONException ignored) {}
        mixpanel.track(EVENT_SPOT_ADDED, properties);
    }

    static void spotViewed(int spotType) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PROPERTY_SPOT_TYPE, getSpotTypeString(spotType));
        } catch (JSONException ignored) {}
        mixpanel.track(EVENT_SPOT_VIEWED, properties);
    }

    /**
     * The type string is stored as given; a null type leaves the TBPImageAdded key out of the
     * properties.
     */
    static void tbpImageAdded(String type) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PROPERTY_TBP_IMAGE_ADDED, type);
        } catch (JSONException ignored) {}
        mixpanel.track(EVENT_TBP_IMAGE_ADDED, properties);
    }

    static void tbpImageViewed() {
        mixpanel.track(EVENT_TBP_IMAGE_VIEWED, null);
    }

    static void tbpSingleSpotMapped() {
        mixpanel.track(EVENT_TBP_SINGLE_SPOT_MAPPED, null);
    }

    static void smartSnapUsed() {
        mixpanel.track(EVENT_SMART_SNAP_USED, null);
    }

    /**
     * order is stored as a JSON number under the key "order".
     */
    static void smartSnapAssigned(int order) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PROPERTY_SMART_SNAP_ORDER, order);
        } catch (JSONException ignored) {

        }
        mixpanel.track(EVENT_SMART_SNAP_ASSIGNED, properties);
    }

    static void smartSnapIntroSeen() {
        mixpanel.track(EVENT_SMART_SNAP_INTRO_SEEN, null);
    }

    static void smartSnapIntroSnoozed() {
        mixpanel.track(EVENT_SMART_SNAP_INTRO_SNOOZED, null);
    }

    static void smartSnapIntroDismissed() {
        mixpanel.track(EVENT_SMART_SNAP_INTRO_DISMISSED, null);
    }

    /**
     * The flag picks the event name, for example first=false with clinicId 12 tracks Clinic
     * Switched with clinic_id 12; the property is the same in both cases.
     */
    static void clinicSelected(boolean first, int clinicId) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(CLINIC_ID, clinicId);
        } catch (JSONException ignored) {

        }
        String event = first ? EVENT_CLINIC_SELECTED : EVENT_CLINIC_SWITCHED;
        mixpanel.track(event, properties);
    }

    /**
     * Compares against enum ordinals, so the mapping depends on the declaration order of
     * GalleryImage.Type; reordering those constants changes which label each int gets.
     */
    private static String getImageTypeString(int imageType) {
        if (imageType == GalleryImage.Type.MICROIMAGE.ordinal())
            return IMAGE_TYPE_DERMOSCOPIC;
        else if (imageType == GalleryImage.Type.CLINICAL.ordinal())
            return IMAGE_TYPE_CLINICAL;
        else
            return "";
    }

    /**
     * Values written for BlurDetected by imageQualityChecked.
     */
    private static final String PROPERTY_YES = "Yes";
    private static final String PROPERTY_NO = "No";

    static void skinConditionSelected() {
        mixpanel.track(SKIN_CONDITION_SELECTED, null);
    }

    /**
     * On the path without blur no properties are sent, so imageType only matters when blur is
     * detected.
     */
    static void imageQualityConfirmed(boolean isBlurDetected, int imageType) {
        // With blur detected, a quality-checked event is sent instead.
        if (isBlurDetected) {
            imageQualityChecked(true, imageType, PROPERTY_IMAGE_CONTINUE_ACTION);
        } else {
            mixpanel.track(EVENT_IMAGE_QUALITY_CONFIRMED, null);
        }

    }

    static void imageAnnotated() {
        mixpanel.track(EVENT_IMAGE_ANNOTATED, null);
    }

    /**
     * As in imageQualityConfirmed, imageType is used only on the blur path, where the next action
     * is recorded as Retake.
     */
    static void imageRetakeSelected(boolean isBlurDetected, int imageType) {
        // With blur detected, a quality-checked event is sent instead.
        if (isBlurDetected) {
            imageQualityChecked(true, imageType, PROPERTY_IMAGE_RETAKE_ACTION);
        } else {
            mixpanel.track(EVENT_IMAGE_RETAKE_SELECTED, null);
        }

    }

    /**
     * Builds three properties before tracking. For example blur true, the CLINICAL ordinal and
     * "Retake" give BlurDetected Yes, NextAction Retake, ImageType Clinical. Package-visible, so
     * it can also be called directly with false, which records No.
     */
    static void imageQualityChecked(boolean isBlurDetected, int imageType, String nextAction) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PROPERTY_BLUR_DETECTED, isBlurDetected ? PROPERTY_YES : PROPERTY_NO);
            properties.put(PROPERTY_NEXT_ACTION, nextAction);
            properties.put(PROPERTY_IMAGE_TYPE, getImageTypeString(imageType));
        } catch (JSONException ignored) {
        }
        mixpanel.track(EVENT_IMAGE_QUALITY_CHECKED, properties);
    }

    /**
     * The mapped provider label is stored under a key equal to the event name, so the event
     * carries one property named TeleDerm Provider Selected.
     */
    static void teledermProviderSelected(String method) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(EVENT_TELEDERM_PROVIDER_SELECTED, getPaymentMethodString(method));
        } catch (JSONException ignored) {}
        mixpanel.track(EVENT_TELEDERM_PROVIDER_SELECTED, properties);

    }
    /**
     * Matching ignores case, so "CREDIT_CARD" gives CreditCard; any other string gives an empty
     * string. method must be non-null because equalsIgnoreCase is called on it.
     */
    private static String getPaymentMethodString(String method) {
        if (method.equalsIgnoreCase("credit_card"))
            return "CreditCard";
        else if (method.equalsIgnoreCase("insurance_card"))
            return "InsuranceCard";
        else
            return "";
    }

    /**
     * These form, payment and case milestones are tracked with no per-call properties; only the
     * Device super property registered in initialize is attached.
     */
    static void intakeFormCompleted() {
        mixpanel.track(INTAKE_FORM_COMPLETED, null);
    }

    static void consentFormCompleted() {
        mixpanel.track(CONSENT_FORM_COMPLETED, null);
    }

    static void spotQuestionnaireCompleted() {
        mixpanel.track(SPOT_QUESTIONNAIRE_COMPLETED, null);
    }

    static void creditCardAdded() {
        mixpanel.track(CREDIT_CARD_ADDED, null);
    }

    static void insuranceCardAdded() {
        mixpanel.track(INSURANCE_CARD_ADDED, null);
    }

    static void teledermCaseSubmitted() {
        mixpanel.track(TELEDERM_CASE_SUBMITTED, null);
    }

    static void teledermResultSeen() {
        mixpanel.track(TELEDERM_RESULT_SEEN, null);
    }

    static void imageDeleted() {
        mixpanel.track(EVENT_IMAGE_DELETED, null);
    }

    static void profileRowTapped() {
        mixpanel.track(EVENT_PROFILE_ROW_TAPPED, null);
    }

    static void ePrescriptionRowTapped() {
        mixpanel.track(EVENT_E_PRESCRIPTION_ROW_TAPPED, null);
    }

    static void appointmentsRowTapped() {
        mixpanel.track(EVENT_APPOINTMENTS_ROW_TAPPED, null);
    }

    static void settingsRowTapped() {
        mixpanel.track(EVENT_SETTINGS_ROW_TAPPED, null);
    }

    static void creditCardRowTapped() {
        mixpanel.track(EVENT_CREDIT_CARD_ROW_TAPPED, null);
    }

    static void medicalInsuranceViewTapped() {
        mixpanel.track(EVENT_MEDICAL_INSURANCE_ROW_TAPPED, null);
    }

    /**
     * Each tab has its own event name rather than one event with a tab property, so each tab shows
     * up as a separate event.
     */
    static void homeTabSelected() {
        mixpanel.track(EVENT_HOME_TAB_SELECTED, null);
    }

    static void recordsTabSelected() {
        mixpanel.track(EVENT_RECORDS_TAB_SELECTED, null);
    }

    static void notificationsTabSelected() {
        mixpanel.track(EVENT_NOTIFICATIONS_TAB_SELECTED, null);
    }

    static void accountTabSelected() {
        mixpanel.track(EVENT_ACCOUNT_TAB_SELECTED, null);
    }

    static void bookAppointmentButtonTapped() {
        mixpanel.track(EVENT_BOOK_APPOINTMENT_BUTTON_TAPPED, null);
    }

    static void submissionCancelled() {
        mixpanel.track(EVENT_SUBMISSION_CANCELLED, null);
    }

    /**
     * The normalized source is stored under a key equal to the event name; only Facebook and
     * Google are recognised, so "Password" is sent as an empty string.
     */
    static void socialAuthSelected(String authSource) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(SOCIAL_AUTH_SELECTED, getAuthSelectedString(authSource));
        } catch (JSONException ignored) {
        }
        mixpanel.track(SOCIAL_AUTH_SELECTED, properties);
    }

    /**
     * authSource must be non-null, since equalsIgnoreCase is called on it before any comparison
     * can fail.
     */
    private static String getAuthSelectedString(String authSource) {
        if (authSource.equalsIgnoreCase(AUTH_SOURCE_FACEBOOK))
            return AUTH_SOURCE_FACEBOOK;
        if (authSource.equalsIgnoreCase(AUTH_SOURCE_GOOGLE))
            return AUTH_SOURCE_GOOGLE;
        return "";
    }

    static void appExited() {
        mixpanel.track(EVENT_APP_EXITED, null);
    }

    /**
     * Only tracks the event; the distinct id set by authenticated or loggedIn stays in place for
     * later events.
     */
    static void loggedOut() {
        mixpanel.track(EVENT_LOGGED_OUT, null);
    }

    /**
     * Unlike socialAuthSelected, the source is sent as given without normalization, so its case
     * and spelling reach the event unchanged.
     */
    static void registered(String authSource) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PROPERTY_AUTH_SOURCE, authSource);
        } catch (JSONException ignored) {

        }
        mixpanel.track(EVENT_REGISTERED, properties);
    }

    static void continueAsGuest() {
    }

    static void loginFailed() {
        mixpanel.track(EVENT_LOGIN_FAILED, null);
    }

    /**
     * Codes other than 0, 1 and 2, including negatives, keep the initial empty string, so the
     * property is still sent but has an empty value.
     */
    private static String getDiagnosisTypeString(int diagnosisType) {
        String dType = "";
        switch (diagnosisType) {
            case 0:
                dType = DIAGNOSIS_TYPE_TELEDERM;
                break;
            case 1:
                dType = DIAGNOSIS_TYPE_IN_OFFICE;
                break;
            case 2:
                dType = DIAGNOSIS_TYPE_PATHOLOGY;
                break;
        }
        return dType;
    }

    /**
     * Starting from Mole makes code 0 and every unmatched code, for example -1 or 7, report Mole;
     * only 1 and 2 change the result.
     */
    private static String getSpotTypeString(int spotType) {
        String sType = SPOT_TYPE_MOLE;
        switch (spotType) {
            case 0:
                sType = SPOT_TYPE_MOLE;
                break;
            case 1:
                sType = SPOT_TYPE_TRICHO;
                break;
            case 2:
                sType = SPOT_TYPE_GENERAL_DERM;
                break;

        }
        return sType;

    }
}
