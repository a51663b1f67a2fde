/*
 * Runs a patient through giving consent: picking a form from a list, viewing a page of its
 * information sheet, optionally answering a questionnaire, drawing a signature and confirming it,
 * then saving the patient and posting the consent to the server. The current step is kept in
 * consentFormStep as a ConsentFormStep ordinal. Each show method sets it and swaps what sits
 * inside the shared annotationView container, and onBackPressed reads it to step back one stage.
 * Which branches run depends on the type of the hosting activity. Two inner tasks connect to the
 * server: ConsentQuestionnaireTask fills the shared form field and then opens the questionnaire,
 * and ObtainConsentTask posts the consent with any answers and reports back to the host.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every button, including the ones in the confirmation layout that is inflated
 * later, so button ids decide the action.
 */
public class ConsentSignatureFragment extends Fragment implements View.OnClickListener{

    /*
     * Modes are:
     * 0. List of available forms
     * 1. Consent form pdf view
     * 2. Consent form questionnaire
     * 3. Signature view
     * 4. Signature confirmation
     */
    enum ConsentFormStep {
        /**
         * The ordinals 0 to 4 are the literal cases in onBackPressed, so reordering these
         * constants changes back navigation.
         */
        ConsentFormList, ConsentFormPdf, Questionnaire, Signature, SignConfirmation;
    }

    /**
     * Held as an int ordinal, so comparisons use ordinal() and onBackPressed switches on plain
     * numbers.
     */
    private int consentFormStep;
    /**
     * annotationView is the container each step fills with its content at index 0: the form list,
     * the page view, the signature pad or the confirmation layout.
     */
    private ViewGroup annotationView, header;
    private View placeholder, line, headerBackground, clearButton, saveButton, drawHelpText;
    /**
     * The signature pad created by showSignView; the clear and save clicks act on it.
     */
    private AnnotationView consentSignatureView;
    private TextView patientName;
    private TextView patientHealthID;
    private TextView patientAge;
    private TextView patientDob;
    private ImageView patientGenderIcon;
    private ImageView profileThumbnail;
    private Button signButton;

    private Form form;
    /**
     * Non-null only while the questionnaire step is showing; submitForm and back navigation drop
     * it.
     */
    private QuestionnaireFragment questionnaireFragment;
    private ProgressBar progressView;
    private Button skipButton;
    private TextView consentsListHeader;
    private RelativeLayout questionnaireLayout;
    private RelativeLayout signButtonContainer;

    /**
     * The last rendered page with its count and index, kept so back navigation from the
     * questionnaire or signature step can rebuild the page view without loading it again.
     */
    private Bitmap consentFormPdf;
    private int consentFormPdfPageCount;
    private int currentPdfPage;

    /**
     * isNewPatient is decided in onCreate. isSignOnly makes a PatientInformationActivity host skip
     * the list and page and go straight to the signature pad.
     */
    private boolean isNewPatient, isSignOnly;
    private Patient patient;
    /**
     * File path returned when the drawn signature is saved; null until then and reset by the
     * re-obtain button, and confirm branches on it.
     */
    private String pathConsentSignature;
    private ArrayList<ConsentForm> availableForms;
    private ConsentForm currentConsentForm;
    /**
     * Address of the information sheet being loaded, overwritten whenever a form is chosen.
     */
    private String url;

    /**
     * Starts at the form list step; forms may be null, and onCreate replaces a null list with an
     * empty one outside the submission wizard.
     */
    ConsentSignatureFragment(Patient patient, String url, boolean isSignOnly, ArrayList<ConsentForm> forms) {
        consentFormStep = ConsentFormStep.ConsentFormList.ordinal();
        this.url = url;
        this.patient = patient;
        this.isSignOnly = isSignOnly;
        this.availableForms = forms;
    }

    /**
     * Lets each AnnotationView child call finish before the view goes away, clears isSignOnly so
     * the flag does not carry into a later view of this instance, and hides the consent layout in
     * a PatientInformationActivity host.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        for(int i = 0; i<annotationView.getChildCount();i++) {
            View v = annotationView.getChildAt(i);
            if (v instanceof AnnotationView) {
                ((AnnotationView) v).finish();
            }
        }
        isSignOnly = false;
        if (getContext() instanceof PatientInformationActivity) {
            ((PatientInformationActivity) getContext()).findViewById(R.id.consentFragmentLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example, a wizard host gives false; another host with no forms passed gets an empty
        // list so later size checks see zero, and false; a host that supplied a list gives true,
        // which shows the skip button.
        if (getContext() instanceof SubmissionWizardActivity) {
            isNewPatient = false;
        } else if (availableForms == null) {
            availableForms = new ArrayList<>();
            isNewPatient = false;
        } else {
            isNewPatient = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Width follows the parent and height follows the content.
        View v = inflater.inflate(R.layout.activity_patient_information_consent, container, false);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        final FragmentActivity activity = getActivity();

        progressView = v.findViewById(R.id.progressBar);
        // Only one of the two sign buttons stays visible; onClick treats both ids alike.
        if (WelleLorApplication.isSkin_app()) {
            signButton = v.findViewById(R.id.buttonSign_skin_app);
            v.findViewById(R.id.buttonSign).setVisibility(View.GONE);
        } else {
            signButton = v.findViewById(R.id.buttonSign);
            v.findViewById(R.id.buttonSign_skin_app).setVisibility(View.GONE);
        }
        signButtonContainer = v.findViewById(R.id.buttonSignContainer);
        annotationView = v.findViewById(R.id.annotationView);
        placeholder = v.findViewById(R.id.placeholderConsent);
        drawHelpText = v.findViewById(R.id.drawSignatureText);
        saveButton = v.findViewById(R.id.buttonSave);
        clearButton = v.findViewById(R.id.buttonClear);
        header = v.findViewById(R.id.consentHeader);
        headerBackground = v.findViewById(R.id.bodyMapView);
        line = v.findViewById(R.id.line);
        profileThumbnail = v.findViewById(R.id.consentSignatureProfileImage);
        patientName = v.findViewById(R.id.headerName);
        patientHealthID = v.findViewById(R.id.headerHealthID);
        patientAge = v.findViewById(R.id.headerAgeField);
        patientDob = v.findViewById(R.id.headerDobField);
        patientGenderIcon = v.findViewById(R.id.headerGenderIcon);
        skipButton = v.findViewById(R.id.skip_btn);
        questionnaireLayout = v.findViewById(R.id.questionnaire_layout);
        consentsListHeader = v.findViewById(R.id.consent_list_header);

        // An existing patient in PatientInformationActivity outside sign-only mode asks the server
        // for the forms available to the patient's ssid instead of using a supplied list.
        if ((activity instanceof PatientInformationActivity) && !isSignOnly && !isNewPatient) {
            GetAvailableConsentForms task = new GetAvailableConsentForms(activity, patient.getSsid(), progressView, false);
            HttpRequest.connectServer(activity, task);
        }

        clearButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Once laid out, show the signature view directly for push notifications and sign-only consents,
        // or download and display the consent form in PreviousDiagnosesActivity.
        v.post(new Runnable() {
            public void run() {
                if ((getActivity() instanceof PushNotificationActivity) ||
                        (isSignOnly && (getActivity() instanceof PatientInformationActivity))) {
                    showSignView();
                } else if ((getActivity() instanceof PreviousDiagnosesActivity) && url != null && !url.isEmpty()) {
                    // Below API 21 the sheet address is handed to an external viewer through
                    // ACTION_VIEW instead of being shown here.
                    if (Build.VERSION.SDK_INT >= 21) {
                        HttpRequest.showProgress(progressView, true);
                        ConsentPdfView.getFile(ConsentSignatureFragment.this, url);
                    } else {
                        // Open the form in an external viewer for API < 21
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            }
        });


        // In the submission wizard, open the first available form directly
        if (getContext() instanceof SubmissionWizardActivity) {
            // In the wizard availableForms must be non-null and hold at least one form, because
            // get(0) is read with no size check.
            url = availableForms.get(0).getInformationSheet();
            HttpRequest.showProgress(progressView, true);
            currentConsentForm = availableForms.get(0);
            if (Build.VERSION.SDK_INT >= 21) {
                HttpRequest.showProgress(progressView, true);
                ConsentPdfView.getFile(ConsentSignatureFragment.this, url);
            } else {
                // Open the form in an external viewer for API < 21
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } else if (availableForms.size() > 0) {
            showListOfAvailableForms(availableForms);
        }

        Utils.setAppColor(activity, v);
        return v;
    }

    /**
     * Resets the step to the list, shows the skip button only for new patients and adopts the
     * given list. A non-empty list is shown in a new ListView whose item clicks open that form's
     * sheet; an empty list shows the placeholder instead.
     */
    void showListOfAvailableForms(final ArrayList<ConsentForm> availableForms){
        ParseUtils.log(getContext(), "In ConsentSignatureFragment, in function showListOfAvailableForms." +
                " Available forms: " + availableForms.size() + ", isNewPatient: " + isNewPatient);
        consentFormStep = ConsentFormStep.ConsentFormList.ordinal();
        if (isNewPatient) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(this);
        } else {
            skipButton.setVisibility(View.GONE);
        }
        this.availableForms = availableForms;

        if (availableForms.size() > 0) {
            ListView listView = new ListView(getActivity());
            consentsListHeader.setVisibility(View.VISIBLE);
            listView.setAdapter(new ConsentsListAdapter(availableForms, getActivity()));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    preparePdfView(availableForms, position);
                }
            });
            // Inserted at index 0 of the container. The back path from the page view clears the
            // container first, so lists do not pile up.
            annotationView.addView(listView,0);
            annotationView.setVisibility(View.VISIBLE);
            annotationView.setClickable(false);
            annotationView.setFocusable(false);
        } else {
            placeholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the chosen form and its sheet address, then loads the sheet. form is cleared so
     * answers from an earlier form are not sent with this one, because getQuestionnaireData sends
     * an empty object when form is null.
     */
    private void preparePdfView(ArrayList<ConsentForm> availableForms, int position) {
        url = availableForms.get(position).getInformationSheet();
        HttpRequest.showProgress(progressView, true);
        currentConsentForm = availableForms.get(position);
        form = null;
        if (Build.VERSION.SDK_INT >= 21) {
            HttpRequest.showProgress(progressView, true);
            ConsentPdfView.getFile(ConsentSignatureFragment.this, url);
        } else {
            // Open the form in an external viewer for API < 21
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Shows one page of the sheet and stores the page data for back navigation. Coming back from
     * the signature step first undoes that step's layout: side header hidden and container margins
     * set to zero_margin.
     */
    void showPdfView(Bitmap consentFormPdf, int consentFormPdfPageCount, int currentPdfPage) {
        ParseUtils.log(getContext(), "In ConsentSignatureFragment, in function showPdfView." +
                " pageCount: " + consentFormPdfPageCount + ", currentPage: " + currentPdfPage);

        if (this.consentFormStep == ConsentFormStep.Signature.ordinal()) {
            header.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            drawHelpText.setVisibility(View.GONE);
            headerBackground.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) annotationView.getLayoutParams();
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.zero_margin);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.zero_margin);
        }
        this.consentFormStep = ConsentFormStep.ConsentFormPdf.ordinal();
        this.consentFormPdf = consentFormPdf;
        this.consentFormPdfPageCount = consentFormPdfPageCount;
        this.currentPdfPage = currentPdfPage;
        skipButton.setVisibility(View.GONE);
        consentsListHeader.setVisibility(View.GONE);
        HttpRequest.showProgress(progressView, false);

        // In PatientInformationActivity or the wizard, outside sign-only mode, the page gets a
        // fresh AnnotationView and the sign button, whose label matches the branch onClick will
        // take.
        if (consentFormPdf != null && (getActivity() instanceof SubmissionWizardActivity ||
               (getActivity() instanceof PatientInformationActivity)) && !isSignOnly) {
            annotationView.removeAllViews();
            annotationView.setVisibility(View.VISIBLE);
            AnnotationView view = new AnnotationView(getActivity(),
                    consentFormPdf, consentFormPdfPageCount, currentPdfPage);
            annotationView.addView(view,0);

            signButtonContainer.setVisibility(View.VISIBLE);

            // For example, a questionnaire id of 5 gives "next". With no questionnaire, a form
            // that must be signed gives "use previous signature" when the patient has a signature
            // address or stored bytes, otherwise "next". A form that need not be signed gives
            // "agree".
            if (currentConsentForm.getQuestionnaireId() > 0) {
                signButton.setText(getString(R.string.next));
            } else if (currentConsentForm.isRequired_to_sign()) {
                if ((patient.getConsent_signature_url() != null && !patient.getConsent_signature_url().isEmpty())
                        || patient.getConsent_signature().length > 0) {
                    signButton.setText(getString(R.string.use_previous_signature));
                } else {
                    signButton.setText(getString(R.string.next));
                }
            } else {
                signButton.setText(getString(R.string.agree));
            }
            signButton.setOnClickListener(this);
        } else if (consentFormPdf != null && (!(getActivity() instanceof PatientInformationActivity) ||
                (signButton.getVisibility() == View.VISIBLE))) {
            annotationView.removeAllViews();
            AnnotationView view = new AnnotationView(getActivity(),
                    consentFormPdf, consentFormPdfPageCount, currentPdfPage);
            annotationView.addView(view, 0);
        } else if (signButton.getVisibility() == View.VISIBLE) {
            placeholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Consent form questionnaire page
     */
    private void showQuestionnaire() {

        ParseUtils.log(getContext(), "In ConsentSignatureFragment, in function showQuestionnaire.");

        // Same undo of the signature layout as in showPdfView, for the back path from the
        // signature step.
        if (this.consentFormStep == ConsentFormStep.Signature.ordinal()) {
            header.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            drawHelpText.setVisibility(View.GONE);
            headerBackground.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) annotationView.getLayoutParams();
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.zero_margin);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.zero_margin);
        }
        this.consentFormStep = ConsentFormStep.Questionnaire.ordinal();
        annotationView.removeAllViews();
        signButtonContainer.setVisibility(View.GONE);
        questionnaireLayout.setVisibility(View.VISIBLE);
        // The submit label stays only when a signature still has to be drawn; otherwise the label
        // is agree. This matches submitForm, which opens the signature pad only in that remaining
        // case.
        String agreeText = getContext().getString(R.string.submit);
        if (currentConsentForm.isRequired_to_sign() && ((patient.getConsent_signature_url() != null && !patient.getConsent_signature_url().isEmpty())
                || patient.getConsent_signature().length > 0)) {
            agreeText = getContext().getString(R.string.agree);
        } else if (!currentConsentForm.isRequired_to_sign()) {
            agreeText = getContext().getString(R.string.agree);
        }

        if (form == null) {
            // Unable to download consent questionnaire form. Close the view with a failure message.
            Toast.makeText(getActivity(), R.string.error_questionnaire, Toast.LENGTH_LONG).show();
            getActivity().finish();
        } else {
            // Uses the child fragment manager so the questionnaire's lifecycle follows this
            // fragment; replace drops any earlier questionnaire in the same layout.
            questionnaireFragment = new QuestionnaireFragment(form, agreeText, QuestionnaireFragment.Task.ConsentForm);
            FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction().replace(R.id.questionnaire_layout, questionnaireFragment).commit();
        }
    }

    /**
     * View for drawing the consent form signature
     */
    private void showSignView() {
        ParseUtils.log(getContext(), "In ConsentSignatureFragment, in function showSignView.");

        // Hides the soft keyboard before drawing, using the root window token of the activity.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The full screen height in pixels becomes the height of the signature pad.
        int height = displaymetrics.heightPixels;

        this.consentFormStep = ConsentFormStep.Signature.ordinal();

        HttpRequest.showProgress(progressView, false);
        signButtonContainer.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);
        header.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        drawHelpText.setVisibility(View.VISIBLE);
        headerBackground.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);
        // The header is turned 90 degrees to run along the side. For example, a container 1000 px
        // wide with a 120 px header gives annotationWidth 880, so the header moves 440 px right;
        // with a 1920 px screen and an 800 px header it moves (1920 - 800) / 2 = 560 px down, plus
        // text_margin.
        header.setRotation(90);
        int annotationWidth = annotationView.getWidth() - header.getHeight();
        header.setTranslationX(annotationWidth/2f);
        header.setTranslationY((height - header.getWidth())/2f +
                getResources().getDimensionPixelSize(R.dimen.text_margin));
        // Side margins on the container leave room for the rotated header next to the pad.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) annotationView.getLayoutParams();
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.header_offset);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.consent_header_size);
        setPatientInfoBar(patient);
        annotationView.setVisibility(View.VISIBLE);
        annotationView.removeAllViews();
        // The pad is annotationWidth by screen height. Save starts disabled and is turned on again
        // only through enableSignDoneBtn.
        consentSignatureView = new AnnotationView(getActivity(), annotationWidth, height);
        annotationView.addView(consentSignatureView, 0);
        enableSignDoneBtn(false);
    }

    /**
     * Shows the saved signature with the date and the confirm and re-obtain buttons. The header's
     * rotation and offset from the signature step are undone, and the container margins are set to
     * zero.
     */
    private void showConfirmationView(){
        ParseUtils.log(getContext(), "In ConsentSignatureFragment, in function showConfirmationView.");

        consentFormStep = ConsentFormStep.SignConfirmation.ordinal();
        saveButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        drawHelpText.setVisibility(View.GONE);
        headerBackground.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        header.setRotation(0);
        header.setTranslationX(0);
        header.setTranslationY(getResources().getDimensionPixelSize(R.dimen.height_text));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) annotationView.getLayoutParams();
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        annotationView.removeAllViews();
        // Inflating with annotationView as root attaches the layout and returns the container
        // itself, so the lookups below search inside it.
        View confirmationView = LayoutInflater.
                from(getActivity()).inflate(R.layout.activity_patient_information_consent_confirmation, annotationView);
        View background = confirmationView.findViewById(R.id.background_header_confirmation);
        // Gender 1 selects the male background; anything else, or a null patient, selects the
        // female one.
        if ((patient != null) && (patient.getGender()==1))
            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.consent_signature_background_male_vertical));
        else
            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.consent_signature_background_female_vertical));
        ImageView imageView = confirmationView.findViewById(R.id.consentImageView);
        // Besides scaling the saved file for display, this stores the compressed bytes on the
        // patient.
        Bitmap bitmap = setConsentSignature(pathConsentSignature);
        imageView.setImageBitmap(bitmap);
        TextView date = confirmationView.findViewById(R.id.consentDateText);
        date.setText(DateUtil.getDate(DateUtil.getDate(0)));
        confirmationView.findViewById(R.id.reobtainButton).setOnClickListener(this);
        confirmationView.findViewById(R.id.confirmButton).setOnClickListener(this);
        Utils.setAppColor(getContext(), confirmationView);
    }

    /**
     * Receives the answered questionnaire and keeps it in form, which ObtainConsentTask sends
     * later. A signature is requested only when the form must be signed and the patient has no
     * signature address or bytes.
     */
    void submitForm(Form data) {
        ParseUtils.log(getContext(), "In ConsentSignatureFragment, submitForm: Questionnaire submitted.");

        this.form = data;
        questionnaireLayout.setVisibility(View.GONE);
        questionnaireFragment.onDetach();
        questionnaireFragment = null;

        if (!currentConsentForm.isRequired_to_sign()) {
            confirm();
        } else if ((patient.getConsent_signature_url() != null && !patient.getConsent_signature_url().isEmpty())
                || patient.getConsent_signature().length > 0) {
            confirm();
        } else {
            showSignView();
        }
    }

    /**
     * Sends the consent according to the host. In PatientInformationActivity a new signature path
     * goes to the activity with its image bytes scaled to height_text_edit; outside sign-only mode
     * the patient is saved and the consent posted, while sign-only mode only removes the fragment.
     * Without a new path the patient is saved and the consent posted.
     */
    private void confirm() {
        ParseUtils.log(getContext(), "In ConsentSignatureFragment, submitForm: Questionnaire submitted.");
        FragmentActivity activity = getActivity();
        int requiredSignatureHeight = (int) getResources().getDimension(R.dimen.height_text_edit);
        if (getActivity() instanceof PatientInformationActivity) {
            if (pathConsentSignature != null) {
                byte[] consentSignature = ImageUtils.getImageBytes(activity, pathConsentSignature, requiredSignatureHeight);
                ((PatientInformationActivity) activity).setConsentSignature(pathConsentSignature, consentSignature);
                if (!isSignOnly) {
                    SavePatientInfoTask task = new SavePatientInfoTask(getActivity(), patient, pathConsentSignature, progressView);
                    HttpRequest.connectServer(getActivity(), task);
                    obtainConsent();
                } else {
                    ((PatientInformationActivity) activity).removeConsentFragment();
                }
            } else {
                SavePatientInfoTask task = new SavePatientInfoTask(getActivity(), patient, pathConsentSignature, progressView);
                HttpRequest.connectServer(getActivity(), task);
                obtainConsent();
            }
        } else if (activity instanceof PushNotificationActivity) {
            SavePatientInfoTask task = new SavePatientInfoTask(getActivity(), patient, pathConsentSignature, progressView);
            HttpRequest.connectServer(getActivity(), task);
        } else if (activity instanceof SubmissionWizardActivity) {
            // The wizard reloads the patient from the local database, and later tasks use that
            // object. It saves the patient only when a new signature exists, but posts the consent
            // either way.
            patient = new PatientDatabaseHandler(activity).getPatient(patient);
            if (pathConsentSignature != null) {
                SavePatientInfoTask task = new SavePatientInfoTask(getActivity(), patient, pathConsentSignature, progressView);
                HttpRequest.connectServer(getActivity(), task);
                obtainConsent();
            } else {
                obtainConsent();
            }
        }
    }

    /**
     * Called by the activity when the back button is pressed.
     * @return: Current page in the list of:
     * 0. List of available forms
     * 1. Consent form pdf view
     * 2. Consent form questionnaire
     * 3. Signature view
     * 4. Signature confirmation
     * Return -1 if the back button press should be handled by the activity.
     */
    public int onBackPressed() {
        ParseUtils.log(getContext(), "In ConsentSignatureFragment, back button pressed");

        switch(consentFormStep) {
            case 4: // From signature confirm to signature view
                showSignView();
                // Clearing the stored bytes means a later previous-signature check relies only on
                // the signature address.
                patient.setConsent_signature(new byte[0]);
                return consentFormStep;
            case 3: // From signature view to questionnaire (optional) or to pdf
                if (currentConsentForm.getQuestionnaireId() > 0) {
                    showQuestionnaire();
                } else {
                    showPdfView(consentFormPdf, consentFormPdfPageCount, currentPdfPage);
                }
                return consentFormStep;
            case 2: // To the previous questionnaire section, or to pdf view from the questionnaire's first section
                if (questionnaireFragment.currentSectionIndex > 0) {
                    questionnaireFragment.goInDirection(-1);
                } else {
                    questionnaireLayout.setVisibility(View.GONE);
                    if (questionnaireFragment != null) {
                        questionnaireFragment.onDetach();
                    }
                    questionnaireFragment = null;
                    showPdfView(consentFormPdf, consentFormPdfPageCount, currentPdfPage);
                }
                return consentFormStep;
            case 1:
                // From pdf view back to consent form list
                annotationView.removeAllViews();
                signButtonContainer.setVisibility(View.GONE);
                showListOfAvailableForms(availableForms);
                consentFormPdf = null;
                return consentFormStep;
            default:  // The back button should be handled by the activity
                return -1;
        }
    }

    /**
     * Populate the patient header
     */
    private void setPatientInfoBar(Patient patient) {
        Bitmap resizedBitmap;
        if (patient != null) {
            // Show the patient's main picture, or the placeholder bitmap if not available
            if (patient.getProfile_picture() == null || patient.getProfile_picture().length <= 0) {
                int profileThumbnailsSize = (int) getActivity().getResources().getDimension(R.dimen.consent_thumbnail_size);
                resizedBitmap = ((BaseActivity) getActivity()).getResourceBitmap(R.drawable.profile_placeholder, profileThumbnailsSize);
            } else {
                resizedBitmap = BitmapFactory.decodeByteArray(patient.getProfile_picture(), 0, patient.getProfile_picture().length);
            }
            profileThumbnail.setImageBitmap(resizedBitmap);

            String name = patient.getFirst_name() + " " + patient.last_name;
            String health = getString(R.string.form_health_no) + " " + (((patient.getHealth_no() != null) &&
                    !patient.getHealth_no().equals("null")) ? patient.getHealth_no() : "-");
            patientName.setText(name);
            patientHealthID.setText(health);
            patientAge.setText(String.valueOf((patient.getAge() == 0) ? "-" : patient.getAge()));
            patientDob.setText(((patient.getDob() != null) && !patient.getDob().equals("null")) ? patient.getDob() : "-");

            if (patient.getGender() == 1) {
                headerBackground.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.consent_signature_background_male));
                patientGenderIcon.setImageResource(R.drawable.ic_male);
            } else {
                headerBackground.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.consent_signature_background_female));
                patientGenderIcon.setImageResource(R.drawable.ic_female);
            }
        }
    }

    /**
     * Resize and set the consent form signature bitmap
     */
    private Bitmap setConsentSignature(String pathConsentSignature) {
        int requiredSignatureHeight = getResources().getDimensionPixelSize(R.dimen.height_text);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(pathConsentSignature, options);
        float heightRatio = 1f * options.outWidth / options.outHeight;
        int requiredWidth = (int) (heightRatio * requiredSignatureHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = options.outHeight / requiredSignatureHeight;

        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(pathConsentSignature, options),
                requiredWidth, requiredSignatureHeight, true);

        ByteArrayOutputStream bitmapData = new ByteArrayOutputStream();
        if (pathConsentSignature.contains(getString(R.string.consent))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapData);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bitmapData);
        }
        byte[] consentSignature = bitmapData.toByteArray();
        patient.setConsent_signature(consentSignature);
        return bitmap;
    }

    /**
     * Send the consent of the patient for the current consent form to the server
     */
    private void obtainConsent() {
        ObtainConsentTask task = new ObtainConsentTask(getActivity(), progressView,
                patient.getSsid(), currentConsentForm.getId());
        HttpRequest.connectServer(getActivity(), task);
    }

    /**
     * Obtain consent form server task
     */
    private class ObtainConsentTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private ProgressBar progressBar;
        private int patientId, consentId;

        ObtainConsentTask(Context context, ProgressBar progressBar, int patientId, int consentId) {
            this.context = context;
            this.progressBar = progressBar;
            this.patientId = patientId;
            this.consentId = consentId;
        }

        @Override
        protected void onPreExecute() {
            HttpRequest.showProgress(progressBar, true);
        }

        /**
         * Prepare a JSON object and send it to the server
         */
        protected Boolean doInBackground(Void... params) {
            ParseUtils.log(getContext(), "In ConsentSignatureFragment, ObtainConsentTask: doInBackground");
            boolean sent = false;
            String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_obtain_consent);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.accumulate(context.getString(R.string.id), consentId);
                jsonObject.accumulate(context.getString(R.string.patient_id), patientId);
                JSONObject questionaireData = getQuestionnaireData();
                jsonObject.accumulate(context.getString(R.string.questionnaire_data), questionaireData);
                String jsonData = jsonObject.toString();
                String response = HttpRequest.post(context, url, jsonData, null);
                // Success means the response text contains "success"; a JSONException leaves the
                // result false.
                sent = (response.contains("success"));
            } catch (JSONException jsonException) {
                ParseUtils.log(context, jsonException, this.getClass(), "Caught Exception at doInBackground of ObtainConsentTask." +
                        " Exception is: " + jsonException.getMessage(), patient.getSsid(), patient.getUuid(),
                        ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            }
            return sent;
        }

        /**
         * Hide progress bar. Inform the parent activity that the task was completed.
         */
        protected void onPostExecute(Boolean result) {
            HttpRequest.showProgress(progressBar, false);
            if (context instanceof PatientInformationActivity) {
                if (isNewPatient) {
                    ((PatientInformationActivity) context).skipConsentSignature();
                } else {
                    ((PatientInformationActivity) context).removeConsentFragment();
                }
            } else if (context instanceof SubmissionWizardActivity) {
                ((SubmissionWizardActivity) context).finishConsentTask(result);
            }
        }

        /**
         * Prepare the consent questionnaire data along with its form ID for the server.
         */
        private JSONObject getQuestionnaireData() {
            // Reads the outer fragment's form, so answers are sent only when a questionnaire was
            // submitted for the current form.
            if (form == null) return new JSONObject();
            JSONObject formData = QuestionnaireFragment.getJSONForm(context, form, getClass());
            try {
                formData.accumulate(context.getString(R.string.form_id), form.getId());
            } catch (JSONException jsonException) {
                ParseUtils.log(context, jsonException, this.getClass(), "Caught Exception at " +
                        "getQuestionnaireData of ObtainConsentTask. Exception is: " + jsonException.getMessage(),
                        form.getId(), null, ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            }
            return formData;
        }
    }

    /**
     * Enable/disable the done button
     */
    void enableSignDoneBtn(boolean enable){
        saveButton.setEnabled(enable);
    }

    /**
     * Show/hide the progress bar
     */
    void showProgress(boolean show) {
        HttpRequest.showProgress(progressView, show);
    }

    /**
     * Handles different button clicks
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.skip_btn:
                if (getActivity() instanceof PatientInformationActivity) {
                    ((PatientInformationActivity) getActivity()).skipConsentSignature();
                }
                break;
            case R.id.buttonSign:
            case R.id.buttonSign_skin_app:
                // Download the Consent Questionnaire if declared for the consent form.
                if (currentConsentForm.getQuestionnaireId() > 0) {
                    ConsentQuestionnaireTask task = new ConsentQuestionnaireTask(getActivity(),
                            progressView, currentConsentForm.getQuestionnaireId());
                    HttpRequest.connectServer(getActivity(), task);
                    break;
                }
                if (currentConsentForm.isRequired_to_sign()) {
                    if ((patient.getConsent_signature_url() != null && !patient.getConsent_signature_url().isEmpty())
                            || patient.getConsent_signature().length > 0) {
                        confirm();
                    } else {
                        showSignView();
                    }
                } else {
                    confirm();
                }
                break;
            case R.id.reobtainButton:
                pathConsentSignature = null;
                showSignView();
                break;
            case R.id.confirmButton:
                confirm();
                break;
            case R.id.buttonClear:
                enableSignDoneBtn(false);
                consentSignatureView.clear();
                break;
            case R.id.buttonSave:
                pathConsentSignature = consentSignatureView.saveProfile();
                showConfirmationView();
                break;
        }
    }

    /**
     * Obtain the consent form questionnaire
     */
    private class ConsentQuestionnaireTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private ProgressBar progressBar;
        private int formId;

        ConsentQuestionnaireTask(Context context, ProgressBar progressBar, int formId) {
            this.context = context;
            this.progressBar = progressBar;
            this.formId = formId;
        }

        @Override
        protected void onPreExecute() {
            HttpRequest.showProgress(progressBar, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            String url = WelleLorApplication.BASE_URL +
                    context.getString(R.string.url_consent_forms, formId);
            JSONObject jsonObject = HttpRequest.get(context, url);
            try {
                // The download succeeds only when response.result equals the success string. Only
                // then is the object parsed into the shared form field, on the background thread.
                if (jsonObject != null) {
                    JSONObject responseJson = jsonObject.getJSONObject(context.getString(R.string.response));
                    String responseResult = responseJson.getString(context.getString(R.string.result));
                    result = (responseResult.equals(context.getString(R.string.success)));
                }
                if (result) {
                    JSONObject object = jsonObject.getJSONObject(context.getString(R.string.object));
                    form = Form.getForm(context, object);
                } else {
                    Log.i("TEST", "consent forms questionnaire download error");
                }
            } catch (JSONException jsonException) {
                ParseUtils.log(context, jsonException, this.getClass(), "Caught Exception at doInBackground of ConsentQuestionnaireTask." +
                        " Exception is: " + jsonException.getMessage(), formId, "",
                        ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            HttpRequest.showProgress(progressBar, false);
            showQuestionnaire();
        }
    }

    /**
     * Adapter for the list of consent forms to choose from
     */
    private class ConsentsListAdapter extends ArrayAdapter<ConsentForm> {

        private Context mContext;
        private ArrayList<ConsentForm> consents;

        public ConsentsListAdapter(ArrayList<ConsentForm> consents, Context context) {
            super(context, R.layout.list_item_quicksnap, consents);
            this.consents = consents;
            this.mContext = context;
        }

        /**
         * A new row is inflated only when none is recycled, and its name view is cached in the tag
         * so reused rows skip the lookup.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            String name = consents.get(position).getName();
            View v;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                v = LayoutInflater.from(mContext).inflate(R.layout.list_item_consent_forms, parent, false);
                viewHolder.nameTextView = v.findViewById(R.id.nameView);
                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (ViewHolder) v.getTag();
            }
            viewHolder.nameTextView.setText(name);
            return v;
        }

        private class ViewHolder {
            TextView nameTextView;
        }
    }
}
