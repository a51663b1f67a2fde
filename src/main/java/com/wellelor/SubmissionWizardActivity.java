/*
 * Runs a multi-step submission wizard inside one activity: onCreate reads the options and a JSON
 * policy from the launching intent, builds an ordered list of step fragments, and shows them one
 * at a time in a single container. currentStep indexes that list. goForward and goBackwards move
 * through it, and stepping past the last entry hands over to confirmOrder, which checks the
 * profile and then shows an overview page. Package-private methods such as confirmPayment,
 * finishConsentTask and submitPolicy take a step's outcome and either advance or finish. Finishing
 * sets a result code and extras for the caller: RESULT_FINISHED, RESULT_SUBMIT_DERMTECH_QUESTION,
 * or a consent or card flag.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SubmissionWizardActivity extends BaseActivity {

    // Extras to be able to read the policy from the activity
    public static final String POLICY_EXTRA = "policy extra";
    // Extra to find out which mole is being submitted
    public static final String MOLE_ID_EXTRA = "mole id extra";
    /**
     * Boolean extra; the spot questionnaire step is added only when it is true and the policy also
     * has a form.
     */
    public static final String SHOULD_SHOW_QUESTIONNAIRE = "should show questionnaire";

    // Extras to know the task and compute some strings
    public static final String WAS_ON_SPOT_QUESTIONNAIRE = "was on spot questionnaire";
    /**
     * Int extra holding a SubmissionActivity.TASK ordinal, which onCreate maps to one of the two
     * tasks.
     */
    public static final String TASK_EXTRA = "task extra";
    public static final String FEE_EXTRA = "fee extra";
    public static final String TOTAL_AMOUNT_EXTRA = "total amount extra";
    public static final String CHECKUP_IDS_EXTRA = "checkupIds extra";

    public static final String CREDIT_CARD_INFO_REQUIRED_EXTRA = "credit card info required";
    public static final String CREDIT_CARD_EDIT_REQUEST_EXTRA = "credit card edit request";

    /**
     * Result extra telling the caller whether the consent form is obtained; it is set whenever
     * back navigation closes the wizard.
     */
    public static final String IS_CONSENT_OBTAINED = "is consent obtained";

    // Extra to know whether the credit card info is obtained
    public static final String CREDIT_CARD_OBTAINED = "credit card obtained";
    /**
     * Result code set by finishOrder.
     */
    public static final int RESULT_FINISHED = 4;

    // Main fragment container
    private RelativeLayout fragmentContainer;
    /**
     * Steps in display order, built once by setupFragments; currentStep indexes it and starts at
     * -1 until goForward shows the first entry.
     */
    private ArrayList<Fragment> fragments;
    private int currentStep;
    /**
     * Set when a consent step is added; together with an obtained consent it makes back navigation
     * close the wizard instead of stepping back.
     */
    boolean contains_consent_fragment;

    private SubmissionPolicy policy;
    /**
     * Decides in submitPolicy whether the answers are stored and returned or the wizard just
     * advances.
     */
    private SubmissionActivity.TASK task;

    private boolean isCreditCardInfoRequired;
    private boolean isCreditCardEditRequest;
    private boolean shouldShowQuestionnaire;
    private boolean useInsurance;

    // returns the policy back to the parent activity
    public static final int RESULT_SUBMIT_DERMTECH_QUESTION = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission_wizard);

        Gson gson = new Gson();

        this.isCreditCardInfoRequired = this.getIntent().getBooleanExtra(CREDIT_CARD_INFO_REQUIRED_EXTRA, false);
        this.isCreditCardEditRequest = this.getIntent().getBooleanExtra(CREDIT_CARD_EDIT_REQUEST_EXTRA, false);

        this.shouldShowQuestionnaire = this.getIntent().getBooleanExtra(SHOULD_SHOW_QUESTIONNAIRE, false);
        this.useInsurance = this.getIntent().getBooleanExtra(this.getString(R.string.use_medical_insurance), false);

        // Gson yields null for a missing extra, and setupFragments reads the policy for every step
        // list except the card-edit one.
        this.policy = gson.fromJson(this.getIntent().getStringExtra(POLICY_EXTRA), SubmissionPolicy.class);
        // A missing task defaults to the WelleLor submission. Any other value counts as a
        // DermTech submission.
        this.task = this.getIntent().getIntExtra(TASK_EXTRA, SubmissionActivity.TASK.WELLELOR_SUBMISSION.ordinal()) == SubmissionActivity.TASK.WELLELOR_SUBMISSION.ordinal() ? SubmissionActivity.TASK.WELLELOR_SUBMISSION : SubmissionActivity.TASK.DERMTECH_SUBMISSION;

        this.fragmentContainer = findViewById(R.id.wizard_fragment_container);
        // Order matters here: currentStep starts before the first entry so goForward lands on
        // index 0, and setupHeader must come after it because getTitleString reads the fragment at
        // currentStep.
        this.currentStep = -1;
        this.setupFragments();
        this.goForward();
        this.setupHeader();

        ParseUtils.log(this, "Showing submission wizard. Steps: " + this.fragments.size());
    }

    /**
     * The order of additions is the step order. Example: card required, an unobtained consent
     * outside DermTech, an intake form and no spot questionnaire give [payment, consent, intake,
     * overview]; the same inputs in DermTech drop both consent and overview, giving [payment,
     * intake].
     */
    private void setupFragments() {
        this.fragments = new ArrayList<>();

        // A card-edit request yields a one-step wizard and skips every policy check below.
        if (this.isCreditCardEditRequest) {
            // Only the payment information page
            this.fragments.add(new PaymentCardInfoFragment());
            return;
        }

        // The first fragment has to be payment information page
        if (this.isCreditCardInfoRequired) {
            this.fragments.add(new PaymentCardInfoFragment());
        }

        // Consent form
        if ((this.policy.getConsentForm() != null) && (!this.policy.getConsentForm().isObtained()) && (!WelleLorApplication.isDermTech())) {
            ArrayList<ConsentForm> consentForm = new ArrayList<>();
            consentForm.add(this.policy.getConsentForm());
            Patient patient = (Patient) PageChangeClickListener.Current.getUser(this);
            // contains only one consent form
            ConsentSignatureFragment consentSignatureFragment = new ConsentSignatureFragment(patient, "", false, consentForm);
            contains_consent_fragment = true;
            this.fragments.add(consentSignatureFragment);
        }

        // is showing the spot questionnaire
        boolean isShowSpotQuestionnaire = this.policy.getForm() != null && this.shouldShowQuestionnaire;

        // Intake Form
        if (this.policy.getIntakeForm() != null) {
            this.fragments.add(new QuestionnaireFragment(this.policy, this.policy.getIntakeForm(), null, QuestionnaireFragment.Task.IntakeForm));
        }

        // Spot Questionnaire
        if (isShowSpotQuestionnaire) {
            this.fragments.add(new QuestionnaireFragment(this.policy, QuestionnaireFragment.Task.SpotSubmission, null));
        }

        // Overview page
        if (!WelleLorApplication.isDermTech() || !this.isCreditCardInfoRequired){
            // In DermTech the overview step is left out whenever card info is required.
            this.fragments.add(new OverviewPageFragment(this.policy, getApplicationContext(), this.useInsurance));
        }
    }

    /**
     * @param fragment Displays the given fragment
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // Removes any views left in the container, not only those of the fragment the transaction
        // replaces.
        this.fragmentContainer.removeAllViews();

        transaction.replace(R.id.wizard_fragment_container, fragment);
        transaction.commit();

        ParseUtils.log(this, "Showing submission wizard step: " + this.getTitleString());
    }

    /**
     * Sets up the header
     */
    private void setupHeader() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        TextView titleTextView = findViewById(R.id.title_toolbar_textView);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(this.getTitleString());
    }

    /**
     * The title is chosen by the type of the fragment at currentStep. A spot questionnaire uses
     * the policy form's title and falls back to the generic string when that title is null or
     * empty. Any other fragment type gives an empty string.
     */
    private String getTitleString() {
        Fragment fragment = this.fragments.get(this.currentStep);

        String result = "";

        if (fragment instanceof PaymentCardInfoFragment) {
            result = this.getString(R.string.wizard_payment_information);
        } else if (fragment instanceof ConsentSignatureFragment) {
            result = this.getString(R.string.wizard_consent_form);
        } else if (fragment instanceof QuestionnaireFragment) {
            if (((QuestionnaireFragment) fragment).task == QuestionnaireFragment.Task.IntakeForm) {
                result = this.getString(R.string.wizard_intake_form);
            } else {
                if (this.policy != null && this.policy.getForm() != null) {
                    String title = this.policy.getForm().getTitle();
                    if (title != null && !title.isEmpty()) {
                        result = title;
                    } else {
                        // fallback if this is null
                        result = this.getString(R.string.wizard_spot_questionnaire);
                    }
                } else {
                    result = this.getString(R.string.wizard_spot_questionnaire);
                }

            }
        } else if (fragment instanceof OverviewPageFragment) {
            result = this.getString(R.string.complete_submission);
        }

        return result;
    }

    /**
     * Goes to the next fragment and updates the header
     */
    private void goForward() {
        // Reaching the end hands over to confirmOrder without moving currentStep. For example,
        // with 3 steps at index 2, this call and every later call go to confirmOrder.
        if (this.currentStep + 1 == this.fragments.size()) {
            this.confirmOrder();
        } else {
            this.currentStep++;
            this.showFragment(this.fragments.get(currentStep));
            this.setupHeader();
        }
    }

    // Redirect back to the previous fragment
    private void goBackwards() {
        // The wizard closes at the first step, or when a consent step exists and consent is
        // already obtained, so going back never returns to a signed consent step. DermTech callers
        // get RESULT_CANCELED and others RESULT_OK, both with the consent flag and, when leaving
        // from a questionnaire, whether it was the spot one.
        boolean is_obtained = this.policy != null && this.policy.getConsentForm() != null && policy.getConsentForm().isObtained();

        if (this.currentStep - 1 == -1 || (this.contains_consent_fragment && is_obtained)) {
            Intent intent = new Intent();
            intent.putExtra(IS_CONSENT_OBTAINED, is_obtained);
            Fragment fragment = this.fragments.get(this.currentStep);

            if (fragment instanceof QuestionnaireFragment) {
                intent.putExtra(WAS_ON_SPOT_QUESTIONNAIRE, ((QuestionnaireFragment) fragment).task == QuestionnaireFragment.Task.SpotSubmission);
            }

            this.setResult(WelleLorApplication.isDermTech() ? RESULT_CANCELED : RESULT_OK, intent);
            this.finish();
        } else {
            this.currentStep--;
            this.showFragment(this.fragments.get(this.currentStep));
            this.setupHeader();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first lets the current step handle it. An obtained consent closes the wizard with
        // RESULT_OK. An open consent form steps back internally and leaves the wizard step only
        // when the returned position is before the PDF page. A questionnaire that moved back a
        // section keeps the wizard where it is.
        if (this.fragments.get(this.currentStep) instanceof ConsentSignatureFragment) {
            if ((this.policy.getConsentForm() != null) && (this.policy.getConsentForm().isObtained())) {
                Intent intent = new Intent();
                intent.putExtra(IS_CONSENT_OBTAINED, true);
                this.setResult(RESULT_OK, intent);
                this.finish();
            } else {
                ConsentSignatureFragment consentSignatureFragment = ((ConsentSignatureFragment) this.fragments.get(this.currentStep));
                int location = consentSignatureFragment.onBackPressed();

                if (!(location <  ConsentSignatureFragment.ConsentFormStep.ConsentFormPdf.ordinal())) {
                    return;
                }

                this.goBackwards();
            }
        } else if ((this.fragments.get(this.currentStep) instanceof QuestionnaireFragment) && ((QuestionnaireFragment) this.fragments.get(this.currentStep)).goInDirection(-1)) {
            return;
        } else if ((this.fragments.get(this.currentStep) instanceof QuestionnaireFragment) && !QuestionnaireFragment.any_section_to_show) {
            // With no questionnaire section to show, the index drops by one first so goBackwards
            // moves back one more. From index 2 it lands on 0; from 1 or 0 it closes the wizard.
            this.currentStep = Math.max(this.currentStep - 1, 0);
            this.goBackwards();
        } else {
            this.goBackwards();
        }
    }

    // when no fragments are left then finish the activity
    void confirmPayment(boolean confirmed) {
        // Any confirmation clears the card requirement, which isCreditCardInfoRequired then
        // reports.
        if (confirmed) {
            this.isCreditCardInfoRequired = false;
        }

        // With several steps, a confirmed payment stops the payment spinner and advances. With at
        // most one step, a card edit or DermTech returns CREDIT_CARD_OBTAINED, unless an overview
        // step exists, in which case nothing happens; any other confirmation goes to confirmOrder.
        // A refusal only stops the spinner.
        if ((this.fragments.size() > 1) && confirmed) {
            for (Fragment fragment : this.fragments) {
                if (fragment instanceof PaymentCardInfoFragment) {
                    ((PaymentCardInfoFragment) fragment).showSpinner(false);
                }
            }

            this.goForward();
        } else if (confirmed && (this.isCreditCardEditRequest || WelleLorApplication.isDermTech())) {
            for (Fragment fragment : this.fragments) {
                if (fragment instanceof OverviewPageFragment) {
                    return;
                }
            }

            Intent intent = new Intent();
            intent.putExtra(CREDIT_CARD_OBTAINED, true);
            this.setResult(RESULT_OK, intent);
            this.finish();
        } else if (confirmed) {
            this.confirmOrder();
        } else {
            for (Fragment fragment : this.fragments) {
                if (fragment instanceof PaymentCardInfoFragment) {
                    ((PaymentCardInfoFragment) fragment).showSpinner(false);
                }
            }
        }
    }

    void finishConsentTask(boolean success) {
        if (success) {
            // The flag is set on the in-memory policy, and it later makes back navigation close
            // the wizard rather than reopen the consent step.
            this.policy.getConsentForm().setObtained(true);
            goForward();
        } else {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    void submitQuestionnaire(Form form) {
        for (Fragment fragment : this.fragments) {
            // Only a consent fragment currently added to the activity receives the form.
            if ((fragment instanceof ConsentSignatureFragment) && fragment.isAdded()) {
                ((ConsentSignatureFragment) fragment).submitForm(form);
            }
        }
    }

    void showPdfView(Bitmap image, int width, int height) {
        // Forwarded to every consent step in the list, whether added or not; setupFragments adds
        // at most one.
        for (Fragment fragment : this.fragments) {
            if (fragment instanceof ConsentSignatureFragment) {
                ((ConsentSignatureFragment) fragment).showPdfView(image, width, height);
            }
        }
    }

    void enableSignatureDoneBtn(boolean enable) {
        for (Fragment fragment : this.fragments) {
            if (fragment instanceof ConsentSignatureFragment) {
                ((ConsentSignatureFragment) fragment).enableSignDoneBtn(enable);
            }
        }
    }

    /**
     * The returned policy replaces the stored one. For a DermTech task its JSON is saved against
     * the mole id extra (0 when absent) and also returned to the caller with
     * RESULT_SUBMIT_DERMTECH_QUESTION. A WelleLor task just advances.
     */
    void submitPolicy(SubmissionPolicy policy) {
        this.policy = policy;
        if (this.task == SubmissionActivity.TASK.DERMTECH_SUBMISSION) {
            Gson gson = new Gson();
            String policyJson = gson.toJson(policy);
            CheckupDatabaseHandler dbHandler = CheckupDatabaseHandler.getInstance(this);
            dbHandler.addPolicyAnswer(policyJson, this.getIntent().getIntExtra(MOLE_ID_EXTRA, 0));
            Intent intent = new Intent();
            intent.putExtra(POLICY_EXTRA, policyJson);
            this.setResult(RESULT_SUBMIT_DERMTECH_QUESTION, intent);
            this.finish();
        } else {
            this.goForward();
        }
    }

    // Shows the overview page, or asks to complete the profile first
    public void confirmOrder() {
        ParseUtils.log(this, "Confirm Order in submission wizard");

        // The profile result comes back through onActivityResult, which calls goForward. That runs
        // this check again. WelleLor and the skin app open no profile screen, so the user stays
        // on the current step.
        if (this.isMissingProfileInformation()) {
            SubmissionUtils.completeProfile(this);
            return;
        }

        // The overview shown here is a new fragment outside the list, so currentStep still points
        // at the last list step. The title in the log below and the step helpers further down keep
        // acting on that step.
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        this.fragmentContainer.removeAllViews();
        transaction.replace(R.id.wizard_fragment_container, new OverviewPageFragment(this.policy, getApplicationContext(), this.useInsurance));
        transaction.commit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(this.getString(R.string.complete_submission));

        ParseUtils.log(this, "Showing OverView Page" + this.getTitleString());
    }


    void setButtonEnabled(boolean enable) {
        // Only a questionnaire at the current step reacts, and the flag is passed unchanged to its
        // progress bar.
        if (this.fragments.get(this.currentStep) instanceof QuestionnaireFragment) {
            ((QuestionnaireFragment) this.fragments.get(this.currentStep)).showProgressBar(enable);
        }
    }

    void showProgressView(boolean show) {
        Fragment fragment = this.fragments.get(this.currentStep);
        // Fragment-specific progress is used while the current list step is visible. When that
        // step is neither an overview nor visible, as after confirmOrder has replaced a
        // non-overview step, the activity's own progress bar is toggled instead. An overview step
        // matches none of the inner cases.
        if (fragment instanceof OverviewPageFragment || fragment.isVisible()) {
            if (fragment instanceof PaymentCardInfoFragment) {
                ((PaymentCardInfoFragment) this.fragments.get(this.currentStep)).showSpinner(show);
            } else if (fragment instanceof ConsentSignatureFragment) {
                ((ConsentSignatureFragment) this.fragments.get(this.currentStep)).showProgress(show);
            } else if (fragment instanceof QuestionnaireFragment) {
                ((QuestionnaireFragment) this.fragments.get(this.currentStep)).showProgressBar(show);
            }
        } else {
            HttpRequest.showProgress(findViewById(R.id.progressBar), show);
        }
    }

    void finishOrder() {
        this.setResult(RESULT_FINISHED);
        this.finish();
    }

    public boolean isCreditCardInfoRequired() {
        return this.isCreditCardInfoRequired;
    }

    /**
     * We might need to ask for more profile information
     *
     * @return True if we do and false if not
     */
    boolean isMissingProfileInformation() {
        // A missing mole extra leaves -1 for the lookup. The result is the inverse of
        // UserDatabaseUtil.checkMissingProfileInformation for the current patient and that mole.
        Patient patient = PageChangeClickListener.Current.getPatient(this);

        // mole being submitted, -1 when not given
        int mole_id = -1;
        if (this.getIntent() != null) {
            mole_id = this.getIntent().getIntExtra(MOLE_ID_EXTRA, -1);
        }

        WoundDatabaseHandler handler = WoundDatabaseHandler.getInstance(this);
        Wound mole = handler.getMole(mole_id);

        // check if all is complete
        return !UserDatabaseUtil.checkMissingProfileInformation(this, patient, mole);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful profile result resumes. When the wizard was at its end, goForward
        // re-enters confirmOrder, which checks the profile again. Any other result leaves the
        // current screen in place.
        if (requestCode == SubmissionUtils.REQUEST_CODE_PROFILE && resultCode == RESULT_OK) {
            goForward();
        }
    }
}
