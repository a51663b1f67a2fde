package com.wellelor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

/**
 * Submission util class
 */
public class SubmissionUtils {
    // request code to check if we can submit cases
    public final static int SUBMISSION_AVAILABLE_REQUEST_CODE = 100;

    // extra to show the success dialog
    public static final String SUCCESS_EXTRA = "success extra";

    // request code for saving the profile
    public static final int REQUEST_CODE_PROFILE = 3;

    /**
     * Opens the correct activity to start the submission process
     *
     * @param context context
     */
    static void startSubmissionFull(Context context) {
        // The skin app starts at condition selection. Every other flavour goes straight to the
        // body map.
        if (WelleLorApplication.isSkin_app()) {
            Intent intent = new Intent(context, ConditionSelectionActivity.class);
            context.startActivity(intent);
        } else {
            startBodyMap(context, new Intent(context, BodyMapActivity.class));
        }
    }

    /**
     * Opens the body map for a submission
     */
    static void startBodyMap(Context context, Intent intent) {
        // The skin app opens the body map with the DERM_TECH_REQUEST task and other flavours with
        // ADD. The submission flag and the requestCode extra are the same for both.
        intent.putExtra("task", WelleLorApplication.isSkin_app() ? BodyMapActivity.DERM_TECH_REQUEST : BodyMapActivity.ADD);
        intent.putExtra("dermtech submission", true);
        intent.putExtra("requestCode", BodyMapActivity.DERM_TECH_REQUEST);

        // This uses startActivity, so no result comes back to the caller. "requestCode" is only an
        // extra for the body map to read.
        context.startActivity(intent);
    }

    /**
     * Shows success dialog
     */
    static void showSuccessDialog(Activity activity) {
        // only show if we have the extra
        if (!activity.getIntent().getBooleanExtra(SUCCESS_EXTRA, false)) {
            // restartSubmission sets this extra to true only when showSuccess is true.
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        alertDialogBuilder.setTitle(activity.getString(R.string.dtech_case_submitted_title));
        alertDialogBuilder.setMessage(activity.getString(R.string.dtech_case_submitted_body));
        // Yes starts a new submission right away. No only closes the dialog.
        alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> startSubmissionFull(activity));
        alertDialogBuilder.setNeutralButton(R.string.no, (dialog, which) -> {});
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(dialog1 -> {
            // This hides the platform title divider. getIdentifier returns 0 for an unknown id,
            // and the null check covers themes that have no such view.
            int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
            View divider = ((AlertDialog) dialog1).findViewById(dividerId);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        });

        dialog.show();
    }

    /**
     * Check if we can submit cases
     */
    static void checkSubmissionAvailable(Activity activity) {
        Intent intent = new Intent(activity, SubmissionActivity.class);
        intent.putExtra(activity.getString(R.string.intent_check_submission_available), true);

        // The availability check opens through the location permission prompt. Its result comes
        // back with SUBMISSION_AVAILABLE_REQUEST_CODE.
        checkLocationPermission(activity, intent, SUBMISSION_AVAILABLE_REQUEST_CODE);
    }

    /**
     * Makes sure the user has given location permission
     */
    static void checkLocationPermission(Activity activity, Intent intent, int requestCode) {
        // With this overload, pressing Cancel without the permission never starts the intent.
        checkLocationPermission(activity, intent, requestCode, false);
    }

    /**
     * Makes sure the user has given location permission
     */
    static void checkLocationPermission(Activity activity, Intent intent, int requestCode, boolean sendResultOnCancel) {
        // check if we have permission
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // build the permission dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // No runtime permission request is made here. OK launches the intent while the
            // permission is still not granted.
            builder.setTitle(activity.getString(R.string.location_permission));
            builder.setMessage(activity.getString(R.string.location_permission_explaination));
            // The dialog cannot be cancelled, so the user has to pick OK or Cancel before anything
            // is launched.
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                // launch
                activity.startActivityForResult(intent, requestCode);
            });

            builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> {
                Toast.makeText(activity, activity.getString(R.string.error_location), Toast.LENGTH_SHORT).show();

                // optionally launch anyway with a cancelled result
                if (sendResultOnCancel) {
                    // The cancellation is sent as an extra under R.string.result on the launched
                    // intent, not as a result code.
                    intent.putExtra(activity.getString(R.string.result), Activity.RESULT_CANCELED);
                    activity.startActivityForResult(intent, requestCode);
                }
            });

            // show dialog
            builder.create().show();

        } else {
            // launch
            activity.startActivityForResult(intent, requestCode);
        }


    }

    /**
     * Restarts the WelleLor or SubmissionApp
     *
     * @param context context
     */
    static void restartSubmission(Context context, boolean showSuccess) {
        // This stays null for a flavour that is neither the submission app nor WelleLor, and then
        // nothing is started.
        Intent intent = null;

        if (WelleLorApplication.isSubmissionApp()) {
            intent = new Intent(context, PatientDashboardActivity.class);
        } else if (WelleLorApplication.isWelleLorApp()) {
            intent = new Intent(context, WoundListActivity.class);
        }

        if (intent != null) {
            // CLEAR_TOP removes the activities above an existing dashboard or list instance, so
            // the user returns to it and not to a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (showSuccess) {
                // showSuccessDialog on the target activity reads this extra.
                intent.putExtra(SUCCESS_EXTRA, true);
            } else {
                // clear all activities
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            context.startActivity(intent);
        }
    }

    /**
     * Checks if the given date is recent (within 7 days or 10 days for derm tech)
     *
     * @param dateTimeString datetime string
     * @return recent or not
     */
    static boolean isRecentDate(String dateTimeString) {
        // A missing date never counts as recent.
        if (dateTimeString == null) {
            return false;
        }

        Calendar c = Calendar.getInstance();
        // The window is 10 days for DermTech and 7 otherwise. Example: at noon on the 20th with 7
        // days, the cutoff is noon on the 13th, so noon on the 14th is recent and noon on the 12th
        // is not.
        int numberOfDays = WelleLorApplication.isDermTech() ? 10 : 7;
        c.add(Calendar.DATE, numberOfDays * -1); // go back that many days
        // Calendar.before returns false for anything that is not a Calendar, so a null result here
        // counts as not recent.
        Calendar dateTime = DateUtil.getCalendar(dateTimeString);

        // check if the last image came before
        return c.before(dateTime);
    }

    /**
     * Opens the patient information screen to complete the profile
     *
     * @param activity activity
     */
    static void completeProfile(Activity activity) {
        if (activity == null) {
            // nothing to do
            return;
        }

        // Only flavours other than WelleLor and the skin app open the profile screen. For those
        // two nothing starts and no result comes back.
        if (!WelleLorApplication.isWelleLorApp() && !WelleLorApplication.isSkin_app()) {
            Intent intent = new Intent(activity, PatientInformationActivity.class);
            intent.putExtra(activity.getString(R.string.intent_profile_incomplete_for_submission), true);
            intent.putExtra(activity.getString(R.string.intent_parent_class_patient), true);
            // SINGLE_TOP reuses a PatientInformationActivity that is already on top instead of
            // stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // wait for result for the submission action
            activity.startActivityForResult(intent, REQUEST_CODE_PROFILE);
        }
    }

    /**
     * Shows dialog asking if the user wants to submit this wound
     *
     * @param activity   activity
     * @param onYesClick listener for the submit button
     * @param onNoClick  listener for the cancel button
     */
    static void showConfirmSubmissionDialog(final Activity activity, DialogInterface.OnClickListener onYesClick, DialogInterface.OnClickListener onNoClick) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        // An underage patient only gets an OK button, which restarts without the success dialog.
        // The listeners passed in are never attached in that case.
        if (showErrorDOB(activity)) {
            // cannot submit this patient
            builder.setMessage(String.format(activity.getString(R.string.error_age), activity.getResources().getInteger(R.integer.min_age)));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> restartSubmission(activity, false));
        } else {
            builder.setMessage(activity.getString(R.string.confirm_submission));
            builder.setPositiveButton(R.string.submit, onYesClick);
            builder.setNeutralButton(android.R.string.cancel, onNoClick);
        }

        AlertDialog dialog = builder.create();
        // Tapping outside must not dismiss the confirmation, unlike the success dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(dialog1 -> {
            int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
            View divider = ((AlertDialog) dialog1).findViewById(dividerId);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        });

        dialog.show();
    }

    /**
     * Checks if we have a patient object that is younger than the minimum age
     */
    static boolean showErrorDOB(Context context) {
        // The minimum age is enforced only in the submission app.
        if (!WelleLorApplication.isSubmissionApp()) {
            return false;
        }

        Patient patient = PageChangeClickListener.Current.getPatient(context);
        // When there is no current patient, no age error is shown.
        return patient != null && patient.getAge() < context.getResources().getInteger(R.integer.min_age);
    }

    /**
     * Checks for normal submission requirements
     *
     * @return valid or not
     */
    static boolean checkImagesStatus(Context context, Wound wound, Diagnosis diagnosis) {
        ImageDatabaseHandler dbHandler = ImageDatabaseHandler.getInstance(context);

        // Each lookup is null when the wound has no image of that type. For a WelleLor wound of
        // type 0, both the micro and the clinical image must be recent; otherwise only the
        // clinical one counts. A diagnosis newer than both last images decides by its status,
        // where any status other than -1 passes. Otherwise the result is true only when the images
        // are not recent.
        Image microlastImage = dbHandler.getLastImage(wound.getSsid(), GalleryImage.Type.MICROIMAGE.ordinal());
        Image clinicallastImage = dbHandler.getLastImage(wound.getSsid(), GalleryImage.Type.CLINICAL.ordinal());

        // if we don't have images we should not check for diagnosis
        boolean hasImages = microlastImage != null || clinicallastImage != null;
        // A wound with no images yet never blocks submission.
        if (!hasImages) {
            return true;
        }

        // true when there are no recent images
        boolean noRecentImage = !(WelleLorApplication.isWelleLorApp() && wound.getType() == 0 ? isRecentDate(microlastImage == null ? null : microlastImage.getDate()) && isRecentDate(clinicallastImage == null ? null : clinicallastImage.getDate()) : isRecentDate(clinicallastImage == null ? null : clinicallastImage.getDate()));

        // if the last images have been diagnosed, the diagnosis status decides
        return diagnosis != null && isDiagnosisAfterLastImage(diagnosis, microlastImage) && isDiagnosisAfterLastImage(diagnosis, clinicallastImage) ? diagnosis.getStatus_id() != -1 : noRecentImage;
    }

    /**
     * Checks if the diagnosis comes after the last image input display date that has been entered
     *
     * @param diagnosis the diagnosis
     * @param image    the image
     * @return true if the diagnosis was created after image input date, otherwise false
     */
    private static boolean isDiagnosisAfterLastImage(Diagnosis diagnosis, Image image) {
        // A missing image or an image without a date always counts as older than the diagnosis.
        return image == null || image.getDate() == null || DateUtil.isDateAfter(diagnosis.getLast_modified(), image.getDate());
    }

    /**
     * This is the same test checkLocationPermission makes, but it shows no dialog.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
