/*
 * Builds the patient account screen and runs its close-account flow. onCreateView loads the
 * current patient, shows or hides rows from two app flags and the clinic's statuses, fills in the
 * picture, name and email, and wires each row to an activity, a fragment transaction or a
 * background task, mostly with a tracking call first. The close-account row opens
 * closeAccountAlert, whose Confirm button stays disabled until the typed text matches a string
 * resource. closeAccount then posts the deactivation on a worker thread and either clears the user
 * and logs out, or returns to the UI thread to undo the busy state and show an error.
 */
package com.wellelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONObject;

/***
 * Fragment for patient account page.
 */
public class AccountFragment extends Fragment {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getActivity is null while the fragment is detached, and every later step needs a
        // context, so no view is built in that case.
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // The handler is only passed to the lookup of the current patient below.
        PatientDatabaseHandler dbHandler = new PatientDatabaseHandler(getActivity());
        final Patient patient = PageChangeClickListener.Current.getPatient(getActivity(), dbHandler);
        // Without a current patient the screen is left at once and no view is returned.
        if (patient == null) {
            activity.onBackPressed();
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_dermtech_account, container, false);
        LinearLayout profileRow = view.findViewById(R.id.profile_button);
        LinearLayout ePrescriptionRow = view.findViewById(R.id.ePrescription_button);
        final TextView name = view.findViewById(R.id.name_text_view);
        final TextView emailText = view.findViewById(R.id.email_text_view);
        Button logout = view.findViewById(R.id.logout_button);
        LinearLayout settingsRow = view.findViewById(R.id.settings_button);
        LinearLayout medicalLicenseRow = view.findViewById(R.id.licenses_button);
        LinearLayout creditCardRow = view.findViewById(R.id.credit_card_button);
        LinearLayout insuranceRow = view.findViewById(R.id.insurance_card_button);
        LinearLayout versionButton = view.findViewById(R.id.versionButton);
        LinearLayout appointment = view.findViewById(R.id.appointment_button);
        View healthRecord = view.findViewById(R.id.health_record_button);
        View closeAccount = view.findViewById(R.id.button_deactivate);

        // In the skin app the e-prescription row is hidden only when the clinic exists and all
        // three statuses equal 1, with pharmacy checked for the patient's country. A missing
        // clinic or any other value shows it, and the appointment row is shown only in this
        // branch.
        if (WelleLorApplication.isSkin_app()) {
            Clinic clinic = new Clinic().getClinic(getContext());
            if (clinic != null) {
                if (clinic.getDrug_allergies_status(getContext()) == 1 &&
                        clinic.getCurrent_medications_status(getContext()) == 1 &&
                        clinic.getPreferred_pharmacy_status(getContext(), patient.getCountry()) == 1) {
                    ePrescriptionRow.setVisibility(View.GONE);
                } else
                    ePrescriptionRow.setVisibility(View.VISIBLE);
            } else
                ePrescriptionRow.setVisibility(View.VISIBLE);
            appointment.setVisibility(View.VISIBLE);
        }
        else {
            ePrescriptionRow.setVisibility(View.GONE);
            appointment.setVisibility(View.GONE);
        }

        // This check is independent of the skin-app check above, so both sets of rules can apply.
        // DermTech shows version, health record and close account and hides credit card and
        // insurance; any other build does the reverse.
        if(WelleLorApplication.isDermTech()) {
            versionButton.setVisibility(View.VISIBLE);
            creditCardRow.setVisibility(View.GONE);
            insuranceRow.setVisibility(View.GONE);
            healthRecord.setVisibility(View.VISIBLE);
            closeAccount.setVisibility(View.VISIBLE);
        } else {
            versionButton.setVisibility(View.GONE);
            creditCardRow.setVisibility(View.VISIBLE);
            insuranceRow.setVisibility(View.VISIBLE);
            healthRecord.setVisibility(View.GONE);
            closeAccount.setVisibility(View.GONE);
        }

        byte[] imageBytes = patient.getProfile_picture();
        // An empty array skips decoding, so the layout's default background stays in place.
        if (imageBytes.length > 0) {
            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            // The decoded bitmap goes through ImageUtils.createCircularBitmap, and that result
            // becomes the background of the picture view.
            Bitmap profilePicture = ImageUtils.createCircularBitmap(decodedImage);
            View circleView = view.findViewById(R.id.profilePictureView);
            Drawable d = new BitmapDrawable(getResources(), profilePicture);
            circleView.setBackground(d);
        }

        profileRow.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), PatientInformationActivity.class);
            intent.putExtra(getString(R.string.intent_parent_class_patient), true);

            // Tracking event
            MixpanelUtil.profileRowTapped();
            MarketoUtil.secondaryNavigation(MarketoUtil.METADATA_TYPE_SECONDARY_NAVIGATION_PATIENT_INFO);
            startActivity(intent);
        });

        ePrescriptionRow.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), EPrescriptionActivity.class);
            intent.putExtra(getString(R.string.intent_parent_class_patient), true);
            MixpanelUtil.ePrescriptionRowTapped();
            startActivity(intent);
        });

        // Populate patient data.
        name.setText(String.format("%s", patient.getName()));
        // The email is read straight from the patient field, while the name goes through the
        // getter and a format.
        emailText.setText(patient.email);

        // On click: log out.
        logout.setOnClickListener(v -> {
            // The tracking call comes first, then the Facebook and Google sign-outs, and
            // HttpRequest.logout runs last.
            MarketoUtil.logout();
            LoginFacebookFragment.logout(getActivity(), true);
            LoginGoogleFragment.logout(getActivity());
            HttpRequest.logout(getActivity());
        });

        // On click: go to settings page.
        settingsRow.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);

            // Tracking event
            MixpanelUtil.settingsRowTapped();
            MarketoUtil.secondaryNavigation(MarketoUtil.METADATA_TYPE_SECONDARY_NAVIGATION_SETTINGS);
            startActivity(intent);
        });

        medicalLicenseRow.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SettingsLicensesActivity.class);
            startActivity(intent);
        });

        creditCardRow.setOnClickListener(v -> {
            MixpanelUtil.creditCardRowTapped();
            // Show the latest payment information
            PaymentCardFragment.getPaymentCard(getActivity());

            final Fragment infoFragment = new PaymentCardInfoFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Replacing android.R.id.content covers the whole activity content, and the back stack
            // entry lets Back return to this screen.
            transaction.replace(android.R.id.content, infoFragment, getString(R.string.payment_method_credit_card))
            .addToBackStack(null)
            .commit();
        });

        insuranceRow.setOnClickListener(v -> {
            // Open insurance card activity
            Intent intent = new Intent(getActivity(), InsuranceCardLayoutActivity.class);
            intent.putExtra(getString(R.string.intent_parent_class_patient), true);
            intent.putExtra(getString(R.string.insurance_card_info_only), true);

            // Tracking event
            MixpanelUtil.medicalInsuranceViewTapped();
            startActivity(intent);
        });

        appointment.setOnClickListener(v -> {
            MixpanelUtil.appointmentsRowTapped();
            // The fragment is added with a tag and no container id, so it is not placed in any
            // view group. Its named back stack entry lets Back remove it.
            PasswordPolicyFragment fragment = new PasswordPolicyFragment(getActivity(),
                    PasswordPolicyFragment.Type.APPOINTMENT, false);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(fragment, getString(R.string.appointment));
            transaction.addToBackStack(getString(R.string.appointment));
            transaction.commit();
        });

        TextView appVersion = view.findViewById(R.id.versionText);
        // Shows the app_version string with a fixed number in parentheses after it.
        appVersion.setText(String.format("%s (%s)", activity.getString(R.string.app_version), 4202));

        // Each tap starts a new ShareFileTask with the health-record URL and title strings.
        healthRecord.setOnClickListener( v ->
                new ShareFileTask(activity, activity.getString(R.string.url_health_record_report),
                        activity.getString(R.string.my_health_records)).execute()
        );

        closeAccount.setOnClickListener( v -> closeAccountAlert());

        return view;
    }

    /**
     * Returns quietly when detached, because the dialog needs the activity as its context.
     */
    private void closeAccountAlert () {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Confirm closing account dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity,
                R.style.AlertDialogStyle);
        dialogBuilder.setTitle(R.string.close_account_title);

        View dialogLayout = LayoutInflater.from(activity)
                .inflate(R.layout.fragment_dermtech_account_close, null);
        EditText editText = dialogLayout.findViewById(R.id.text_close_account);

        // A null listener here is replaced in the show listener. Setting the click listener on the
        // button itself keeps the dialog open when the text does not match, and getButton only
        // returns the button once the dialog is shown.
        dialogBuilder.setPositiveButton(R.string.confirm, null);
        dialogBuilder.setNeutralButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        // Not cancelable, so only Cancel or a matching Confirm closes the dialog.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(dialogLayout);
        AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.setOnShowListener(dialogInterface -> {
            Button deactivateOkBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            deactivateOkBtn.setTextColor(ContextCompat.getColorStateList(activity,
                    R.color.clickable_text_color));
            // Starts disabled because the field is empty when the dialog opens.
            deactivateOkBtn.setEnabled(false);

            deactivateOkBtn.setOnClickListener(view -> {
                // The match ignores case, so any casing of the close_account string passes. On a
                // match the dialog is dismissed before the request starts.
                if (editText != null && editText.getText().toString().equalsIgnoreCase(
                        activity.getString(R.string.close_account))) {
                    alertDialog.dismiss();
                    closeAccount(activity);
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, so deleting a character from a matching text disables
                    // the button again.
                    deactivateOkBtn.setEnabled(editText != null && editText.getText().toString()
                            .equalsIgnoreCase(activity.getString(R.string.close_account)));
                }
            });
        });
        alertDialog.show();
    }

    /**
     * Reached only from the Confirm button. The activity is passed in because the worker thread
     * uses it after this method returns.
     */
    private void closeAccount (Activity activity) {
        if (activity == null) {
            return;
        }

       // The progress bar is looked up in the activity's layout, not in this fragment's view.
       View progress = activity.findViewById(R.id.progressBar);
       HttpRequest.showProgress(progress, true, activity.getString(R.string.processing));

        // Disable touch events while the request is running
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setDisableTouchEvent(true);
        }

        // The URL is built on the calling thread so that the worker and every log call share it.
        String url = WelleLorApplication.BASE_URL + activity.getString(R.string.url_deactivate);
        try {
            new Thread(() -> {
                // The default of false sends any exception, such as a network or JSON failure,
                // into the error branch.
                boolean status = false;
                String deactivateMessage = null;
                try {
                    JSONObject object = new JSONObject();
                    // The request body is one JSON object whose is_deactivated key maps to true.
                    object.accumulate(activity.getString(R.string.is_deactivated), true);
                    String responseStr = HttpRequest.post(activity, url, object.toString(), null);
                    // The reply must hold a nested response object with result and message fields.
                    // Success means result equals the success string exactly.
                    JSONObject responseObject = new JSONObject(responseStr)
                            .getJSONObject(activity.getString(R.string.response));

                    status = responseObject.getString(activity.getString(R.string.result))
                            .equals(activity.getString(R.string.success));
                    // The status is set before the message is read, so a reply that succeeds but
                    // lacks a message still counts as success, with a null message.
                    deactivateMessage = responseObject.getString(activity.getString(R.string.message));
                }
                catch (Exception e) {
                    ParseUtils.log(activity, e, getClass(),
                            "Exception in deactivate account", "",
                            ParseUtils.ActionType.delete, "", url);
                }

                if (status) {
                    // The current user is cleared before logout. Both run on the worker thread.
                    PageChangeClickListener.Current.setUser(activity, null);
                    HttpRequest.logout(activity, deactivateMessage);
                } else {
                    // Without a server message, for example after an exception, the connection
                    // error string is shown instead.
                    final String alertMessage = deactivateMessage == null
                            ? activity.getString(R.string.error_connection) : deactivateMessage;

                    // The progress bar, touch state and dialog are view work, so they are posted
                    // back to the main thread.
                    activity.runOnUiThread(() -> {
                        try {
                            HttpRequest.showProgress(progress, false);
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).setDisableTouchEvent(false);
                            }

                            // Show error alert dialog
                            new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                                    .setTitle(R.string.error)
                                    .setMessage(alertMessage)
                                    .setNeutralButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        } catch (Exception e) {
                            ParseUtils.log(activity, e, getClass(),
                                    "Exception in deactivate account", "",
                                    ParseUtils.ActionType.delete, "", url);
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            // Covers only the creation and start of the thread. Failures inside it are caught in
            // the lambda.
            ParseUtils.log(activity, e, getClass(),
                    "Exception in deactivate account", "",
                    ParseUtils.ActionType.delete, "", url);
        }
    }
}
