/*
 * Shows a form one section at a time in a list, blocks forward moves until the visible mandatory
 * questions are answered, and hands the finished answers to whichever activity hosts it. The view
 * setup builds a first adapter and steps forward from index -1. Both buttons then go through
 * goInDirection, which validates, skips sections that show no question and either displays the
 * next section or, past the last one, checks every section and submits. The current index, form,
 * policy and adapter are shared by all these steps, and validation writes the adapter's answers
 * back into the policy or the form. A static helper turns the answered questions into JSON keyed
 * by section and question uuid.
 */
package com.wellelor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireFragment extends Fragment implements QuestionnaireAdapterInterface {
    /**
     * Index into form.getSections() of the section on screen; -1 before the first navigation, so a
     * forward step of +1 starts the search at section 0.
     */
    protected int currentSectionIndex;
    protected Task task;
    /**
     * Rebuilt for every section shown; canShowSection asks it which questions are visible, so it
     * must exist before any section search runs.
     */
    private QuestionAdapter questionsAdapter;
    /**
     * Source of the sections; checkQuestionAnswers replaces it with the adapter's copy when there
     * is no policy or the task is IntakeForm. When null, getQuestions falls back to the policy's
     * questions.
     */
    private Form form;
    /**
     * Kept as a field so the dialog listener in checkAllSections can read it after the loop has
     * returned; since the loop returns on the first failure, it then holds that failing section's
     * index.
     */
    private int validationSectionIndex;
    /**
     * Direction values are added to the section index as the step of the search loop.
     */
    protected static final int DIRECTION_FORWARD = 1;
    protected static final int DIRECTION_BACKWARD = -1;
    private ListView questionsListView;
    private TextView questionsTitleView;
    private Button nextButton;
    private Button backButton;
    private SubmissionPolicy policy;
    /**
     * Label for the next button once no later section can be shown; null or empty falls back to
     * role-based labels.
     */
    private String finalStepName;
    private RelativeLayout progressBarView;
    private ProgressBar progressBar;
    private Unregistrar keyboardUnregistrar;

    /**
     * Static, so shared by every instance; reset to false each time a view is built.
     */
    static public boolean any_section_to_show = false;


    /**
     * The form is taken from the policy, so later answer write-backs go through the policy.
     */
    QuestionnaireFragment(SubmissionPolicy policy, Task task) {
        this.task = task;
        this.policy = policy;
        form = policy.getForm();
    }

    QuestionnaireFragment(SubmissionPolicy policy, Task task, String nextBtnStr) {
        this.task = task;
        this.policy = policy;
        form = policy.getForm();
        finalStepName = nextBtnStr;
    }

    /**
     * No policy is given here, so checkQuestionAnswers stores the adapter's answers in the form
     * field instead.
     */
    QuestionnaireFragment(Form form, String nextTitle, Task task) {
        this.task = task;
        this.form = form;
        this.finalStepName = nextTitle;
    }

    QuestionnaireFragment(SubmissionPolicy p, Form form, String nextTitle, Task task) {
        this.task = task;
        this.policy = p;
        this.form = form;
        this.finalStepName = nextTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_questionnaire, container, false);
        questionsListView = (ListView) rootView.findViewById(R.id.questionsList);
        nextButton = (Button) rootView.findViewById(R.id.questionnaire_next_btn);
        backButton = (Button) rootView.findViewById(R.id.questionnaire_back_btn);
        progressBarView = (RelativeLayout) rootView.findViewById(R.id.questionnaire_progress_bar_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.questionnaire_progress_bar);

        questionsListView.setVisibility(View.VISIBLE);
        questionsTitleView = (TextView) rootView.findViewById(R.id.section_title);

        // INVISIBLE keeps the back button's space, so the 0.5 and 1.5 weights set how the row is
        // split; for other non-doctor roles the button is GONE and next fills the row, while
        // doctors keep both buttons.
        if (WelleLorApplication.isSkin_app()) {
            backButton.setVisibility(View.INVISIBLE);

            LinearLayout.LayoutParams nextParam = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
            LinearLayout.LayoutParams backParam = (LinearLayout.LayoutParams) backButton.getLayoutParams();
            nextParam.weight = 0.5f;
            backParam.weight = 1.5f;
            nextButton.setLayoutParams(nextParam);
            backButton.setLayoutParams(backParam);
        } else if (LoginActivity.getRole() != User.Role.DOCTOR) {
            backButton.setVisibility(View.GONE);

            LinearLayout.LayoutParams nextParam = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
            nextParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
            nextButton.setLayoutParams(nextParam);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goInDirection(DIRECTION_BACKWARD);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goInDirection(DIRECTION_FORWARD);
            }
        });

        any_section_to_show = false;
        currentSectionIndex = -1;    /*Resetting currentSectionIndex to -1, which is used for showing the first section.*/
        // The adapter for section 0 has to exist before the first step, because canShowSection
        // returns false while the adapter is null and the forward search would then find nothing.
        Question[] questions = getQuestions(0);
        questionsAdapter = new QuestionAdapter(getContext(), R.layout.list_item_question, questions, form, questionsListView, this);
        // With the index at -1, checkQuestionAnswers skips validation and the forward search lands
        // on the first section with a visible question.
        goInDirection(DIRECTION_FORWARD);
        /*Keyboard visibility listener is used to refresh the list views after hiding the keyboard.
        * */
        keyboardUnregistrar = KeyboardVisibilityEvent.registerEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (!isOpen) {
                            questionsListView.invalidateViews();
                        }
                    }
                });

        Utils.setAppColor(getContext(), rootView);

        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Unregistering stops the listener from touching this view's list after it is gone;
        // nulling the field makes a repeated call a no-op.
        if (keyboardUnregistrar != null) {
            keyboardUnregistrar.unregister();
            keyboardUnregistrar = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns false only when a backward search runs past section 0; a failed validation still
     * returns true and leaves the current section on screen. Example: at section 2 of 4 going
     * forward with section 3 hiding all its questions, the loop stops at 4, which equals the size,
     * so every section is checked and then submitted.
     */
    protected boolean goInDirection(int iDirection) {
        closeKeyboard(getView());
        // Going back never validates, so unanswered questions do not block a return to an earlier
        // section.
        if (iDirection == DIRECTION_BACKWARD || checkQuestionAnswers(currentSectionIndex)) {
            int nextSectionIndex = currentSectionIndex;
            // getQuestions returns null for indexes outside the list, so canShowSection is false
            // there and the range checks end the loop.
            do {
                nextSectionIndex += iDirection;
            } while (!canShowSection(nextSectionIndex) && nextSectionIndex >= 0 && nextSectionIndex < form.getSections().size());

            // One past the last section means the form is finished; submission still waits on
            // checkAllSections, and the method returns true either way.
            if (nextSectionIndex == form.getSections().size()) {
                if (checkAllSections()) {
                    submitQuestionnaire();
                }
                return true;
            } else if (nextSectionIndex == 0) {
                // Back is disabled on the first section, since nothing lies before it.
                backButton.setEnabled(false);
                showQuestions(nextSectionIndex);
                return true;
            } else if (nextSectionIndex < 0) {
                return false;
            } else {
                backButton.setEnabled(true);
                showQuestions(nextSectionIndex);
                return true;
            }
        } else {
            return true;
        }
    }

    private void showQuestions(int gotoIndex) {
        Question[] questions = getQuestions(gotoIndex);
        // Missing questions end the hosting activity with an error toast; the index and adapter
        // assignments below still run.
        if (questions == null) {
            Toast.makeText(getActivity(), R.string.error_questionnaire, Toast.LENGTH_LONG).show();
            getActivity().finish();
        } else {
            questionsAdapter = new QuestionAdapter(getContext(), R.layout.list_item_question, questions, form, questionsListView, this);
        }
        // Set before the title and button label are computed, because both read the current index.
        currentSectionIndex = gotoIndex;
        questionsListView.setAdapter(questionsAdapter);
        String sectionTitle = getSectionTitle();
        if (sectionTitle != null && !sectionTitle.isEmpty()) {
            questionsTitleView.setVisibility(View.VISIBLE);
            questionsTitleView.setText(getSectionTitle());
        } else {
            questionsTitleView.setVisibility(View.GONE);
        }
        setNextButtonText();
    }

    /**
     * A section is showable when at least one of its questions is reported as showing by the
     * current adapter; a null or empty section never is.
     */
    private boolean canShowSection(int sectionIndex) {
        Question[] questions = getQuestions(sectionIndex);
        if (questions != null && questionsAdapter != null) {
            for (Question q : questions) {
                if (questionsAdapter.isQuestionShowing(q)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only the sections after currentIndex, so the result decides whether the next button
     * reads as a step or as the final action.
     */
    private boolean validSectionsFollow(int currentIndex) {
        for (int i = currentIndex + 1; i < form.getSections().size(); i++)
            if (canShowSection(i)) {
                return true;
            }
        return false;
    }

    @Override
    public void onQuestionsUpdate() {
        setNextButtonText();
    }


    /**
     * Three cases: later sections exist, there is a given final label, or neither; the label in
     * the first and last cases depends on the app kind and the user's role, and doctors get the
     * submit label only on the last section.
     */
    private void setNextButtonText() {
        if (validSectionsFollow(currentSectionIndex)) {
            if (WelleLorApplication.isSkin_app() || WelleLorApplication.isWelleLorApp() || LoginActivity.getRole() == User.Role.DOCTOR) {
                nextButton.setText(R.string.action_next);
            } else {
                nextButton.setText(R.string.continue_notification);
            }
        } else if (finalStepName != null && !finalStepName.isEmpty()) {
            nextButton.setText(finalStepName);
        } else {
            if (LoginActivity.getRole() == User.Role.DOCTOR) {
                nextButton.setText(R.string.submit);
            } else if (WelleLorApplication.isSkin_app() || WelleLorApplication.isWelleLorApp() || LoginActivity.getRole() == User.Role.DOCTOR) {
                nextButton.setText(R.string.action_next);
            } else {
                nextButton.setText(R.string.continue_notification);
            }
        }

    }

    /**
     * Returns null when the form, its sections or the section itself is missing, or when the index
     * is past the end; it is called only after showQuestions has set a valid index.
     */
    private String getSectionTitle() {
        if (form != null) {
            List<FormSection> sections = form.getSections();
            if (sections != null) {
                if (currentSectionIndex < sections.size()) {
                    FormSection section = sections.get(currentSectionIndex);
                    if (section != null) {
                        return section.getTitle();
                    }
                }
            }
        }
        return null;
    }

    private boolean checkQuestionAnswers(int currentSectionIndex) {
        if (questionsAdapter != null && currentSectionIndex >= 0) {
            // Answers live in the adapter while editing, so they are copied back before checking:
            // into the policy for policy-based tasks, otherwise into the form field, which an
            // intake task also passes on to the policy.
            if (policy != null && task != Task.IntakeForm) {
                policy.setQuestions(questionsAdapter.getQuestions());
                policy.setForm(questionsAdapter.getFormQuestionnaire(currentSectionIndex));
            } else {
                form = questionsAdapter.getFormQuestionnaire(currentSectionIndex);
                if (policy != null && task == Task.IntakeForm) {
                    policy.setIntakeForm(form);
                }
            }
            // A section without questions has nothing to check and counts as complete.
            Question[] questions = getQuestions(currentSectionIndex);
            if (questions == null) {
                return true;
            }
            List<String> unansweredQuestions = new ArrayList<String>();
            int fistUnansweredPos = -1;
            for (int i = 0; i < questions.length; i++) {
                Question question = questions[i];
                // A question fails when it is mandatory and visible, and either has blank text and
                // no chosen option, or allows "Other", has "Other" in its answer and has no other
                // text.
                if (question.getIs_mandatory() && questionsAdapter.isQuestionShowing(question) &&
                        ((question.getAnswer().trim().equals("") && question.getAnswerOptionIds().size() == 0)
                                || (question.getAllows_other() && question.getAnswer().contains("Other")
                                && (question.getAnswerOther() == null || question.getAnswerOther().isEmpty())))) {
                    // The number shown to the user comes from the adapter's visible numbering,
                    // which ignores hidden questions.
                    unansweredQuestions.add(String.valueOf(questionsAdapter.getVisibleIndex(i)));
                    if (fistUnansweredPos < 0)
                        fistUnansweredPos = i - questionsListView.getHeaderViewsCount();
                }
            }
            if (!unansweredQuestions.isEmpty()) {
                // Example: failures at visible numbers 2, 5 and 7 give a single plural message
                // listing all three.
                String msg = joinMessage(getContext(), unansweredQuestions, R.plurals.error_answer_question_to_continue);

                ParseUtils.log(getActivity(), "in checkQuestionAnswers: " + msg, ParseUtils.ActionType.none, SyncEntity.Type.QUESTION, Integer.valueOf(-1), "", "failure", ParseUtils.Level.warning);
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
                alert.setTitle(R.string.question_incomplete);
                alert.setMessage(msg);
                // The lambda needs an effectively final copy of the position.
                int finalFistUnansweredPos = fistUnansweredPos;
                alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                    // OK scrolls to the first failing question and refreshes the rows so they
                    // redraw.
                    questionsListView.smoothScrollToPosition(finalFistUnansweredPos);
                    questionsAdapter.notifyDataSetChanged();
                });
                alert.create().show();
                // False keeps the user on this section; goInDirection then does not move.
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Joins numbers as "a, b and c" using the localized word for "and", then picks the plural form
     * by count. Example: ["2","5","7"] gives "2, 5 and 7" with count 3; ["4"] gives "4" with count
     * 1. A null context or an empty list gives "".
     */
    private String joinMessage(Context context, List<String> answeredQuestions, int pluralRes) {
        if (context == null || answeredQuestions.isEmpty()) return "";
        String questionListString = "";
        if (answeredQuestions.size() > 1) {
            questionListString = TextUtils.join(", ", answeredQuestions.subList(0, answeredQuestions.size() - 1))
                    .concat(" ").concat(context.getString(R.string.and)).concat(" ");
        }
        questionListString += answeredQuestions.get(answeredQuestions.size() - 1);
        return context.getResources().getQuantityString(pluralRes,
                answeredQuestions.size(), questionListString);
    }

    private boolean checkAllSections() {
        // Stops at the first failing section and returns false, so submission waits until that
        // section is fixed.
        for (validationSectionIndex = 0; validationSectionIndex < form.getSections().size(); validationSectionIndex++) {
            if (!validateSection(validationSectionIndex)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
                builder.setTitle(R.string.error);
                builder.setMessage(getString(R.string.section_not_completed));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK jumps to the failing section; cancel only closes the dialog and
                        // leaves the current section shown.
                        currentSectionIndex = validationSectionIndex;
                        showQuestions(currentSectionIndex);
                    }
                });
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                // Touches outside are ignored, so the user has to choose one of the two buttons.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                return false;
            }
        }
        return true;
    }

    private Question[] getQuestions(int index) {
        try {
            // Without a form, the policy's own question list is returned for every index.
            if (form == null) {
                return policy.getQuestions();
            }
            List<FormSection> questionnaireSections = form.getSections();
            // An index at or past the size gives null; a negative index makes get throw, which is
            // logged below and also gives null.
            if (questionnaireSections != null && index < questionnaireSections.size()) {
                List<Question> sectionQuestions = questionnaireSections.get(index).getFields();
                // The section's fields are copied into a new array of the same length.
                Question[] questions = new Question[sectionQuestions.size()];
                sectionQuestions.toArray(questions);
                return questions;
            }
        } catch (Exception e) {
            ParseUtils.log(getActivity(), e, this.getClass(), "caught exception in getQuestions. Exception is: " + e.getMessage(), Integer.valueOf(-1), "", ParseUtils.ActionType.none, SyncEntity.Type.QUESTION);
        }
        return null;
    }

    private void submitQuestionnaire() {
        // The route depends on the hosting activity and the task; in the wizard, tasks other than
        // spot submission, intake and consent submit nothing.
        if (getContext() instanceof DiagnosisActivity) {
            // Next is disabled first so a second tap cannot send the diagnosis twice.
            nextButton.setEnabled(false);
            ((DiagnosisActivity) getActivity()).submitDiagnosis(policy);
        } else if (getActivity() instanceof SubmissionWizardActivity) {
            if (task == Task.SpotSubmission || task == Task.IntakeForm) {
                ((SubmissionWizardActivity) getActivity()).submitPolicy(policy);

                // Spot submission and intake record different completion events through the
                // analytics helpers.
                if (task == Task.SpotSubmission) {
                    MixpanelUtil.spotQuestionnaireCompleted();
                    MarketoUtil.questionsAnswered();
                }

                if (task == Task.IntakeForm) {
                    MixpanelUtil.intakeFormCompleted();
                }
            } else if (task == Task.ConsentForm) {
                ((SubmissionWizardActivity) getActivity()).submitQuestionnaire(form);
                MixpanelUtil.consentFormCompleted();
            }
        } else if (getActivity() instanceof PatientInformationActivity) {
            // The consent form is submitted only while the consent fragment is attached.
            if (((PatientInformationActivity) getActivity()).consentFragment.isAdded()) {
                ((PatientInformationActivity) getActivity()).consentFragment.submitForm(form);
            }
        }
    }

    /**
     * Shows or hides the overlay and the spinner together.
     */
    void showProgressBar(boolean set) {
        progressBarView.setVisibility(set ? View.VISIBLE : View.GONE);
        HttpRequest.showProgress(progressBar, set);
    }

    /**
     * Only questions whose dependency names a field id above 0 are checked. Such a question counts
     * as shown when a question with that id, in this section or in the section the dependency
     * names, meets the rule. A shown mandatory question fails on blank text with no option, on
     * text but no option for option types 2, 3 or 4, or on a chosen "Other" left empty.
     */
    private boolean validateSection(int index) {
        Question[] questions = getQuestions(index);
        for (Question q : questions) {
            FormDependency d = q.getDependency();
            if (d == null || d.getField_id() <= 0) continue;
            boolean showDependent = false;
            for (Question dep_q : questions) {
                if (dep_q.getSsid() == d.getField_id() && checkDependencyRule(d, dep_q)) {
                    showDependent = true;
                }
            }
            for (FormSection section : form.getSections()) {
                if (d.getSection_id() != section.getId()) continue;
                for (Question dep_q : section.getFields()) {
                    if (dep_q.getSsid() == d.getField_id() && checkDependencyRule(d, dep_q)) {
                        showDependent = true;
                    }
                }
            }
            if (showDependent) {
                if (q.getIs_mandatory()) {
                    if ((q.getAnswer().trim().equals("") && q.getAnswerOptionIds().size() == 0) ||
                            (!q.getAnswer().trim().equals("") && (q.getType() == 2 || q.getType() == 4 || q.getType() == 3) && q.getAnswerOptionIds().size() == 0) ||
                            (q.getAllows_other() && q.getAnswer().contains("Other") && (q.getAnswerOther() == null || q.getAnswerOther().isEmpty()))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Rules: 0 equals, 1 differs, 2 contains, 3 doesn't contain, 6 any answer. With no
     * answer (no chosen option, or empty text) the result is always false.
     */
    private boolean checkDependencyRule(FormDependency d, Question dep_q) {
        try {
            List<Integer> optionsSelected = dep_q.getAnswerOptionIds();
            boolean optionType = dep_q.getType() == 3 || dep_q.getType() == 2 || dep_q.getType() == 4;
            // Option types 2, 3 and 4 count as answered by chosen ids, other types by trimmed
            // text; an unanswered question meets no rule.
            if (optionType ? optionsSelected.size() == 0 : dep_q.getAnswer().trim().isEmpty()) return false;

            int optionId = -1;
            if (optionsSelected.size() > 0) {
                // The dependency value is read as an option id only when options are chosen; a
                // non-numeric value throws, is caught below and gives false.
                optionId = Integer.parseInt(d.getValue());
            }
            // Questions without answer options are compared by their answer text
            if (dep_q.getType() != 3 && dep_q.getType() != 2 && dep_q.getType() != 4) {
                // Text answers use case-insensitive equality for rules 0 and 1 but case-sensitive
                // contains for 2 and 3. Example: answer "Yes", value "yes": rule 0 is true, rule 2
                // is false.
                return (d.getRule() == 0 && dep_q.getAnswer().equalsIgnoreCase(d.getValue()))
                        || (d.getRule() == 1 && !dep_q.getAnswer().equalsIgnoreCase(d.getValue()))
                        || (d.getRule() == 2 && dep_q.getAnswer().contains(d.getValue()))
                        || (d.getRule() == 3 && !dep_q.getAnswer().contains(d.getValue()))
                        || (d.getRule() == 6 && !dep_q.getAnswer().equals(""));
            }
            // Rule 0 needs exactly one chosen option equal to the id and rule 1 is its negation;
            // rules 2 and 3 test membership. Example: chosen [4, 7] with value "4": rule 0 false,
            // rule 1 true, rule 2 true.
            if ((d.getRule() == 0 && optionsSelected.size() == 1 && optionsSelected.get(0) == optionId) ||
                    (d.getRule() == 1 && !(optionsSelected.size() == 1 && optionsSelected.get(0) == optionId)) ||
                    (d.getRule() == 2 && optionsSelected.contains(optionId)) ||
                    (d.getRule() == 3 && !optionsSelected.contains(optionId)) ||
                    (d.getRule() == 6 && optionsSelected.size() > 0)) {
                return true;
            }
        } catch (Exception e) {
            ParseUtils.log(getContext(), e, this.getClass(), "caught exception at checkDependencyRule in QuestionAdapter. Exception is: " + e.getMessage(), dep_q.getSsid(), dep_q.getUuid(), ParseUtils.ActionType.none, SyncEntity.Type.QUESTION);
        }
        return false;
    }

    /**
     * Called first by goInDirection; during view creation getView() is still null, so nothing is
     * hidden then. Any failure is logged instead of thrown.
     */
    private void closeKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != view) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            ParseUtils.log(getContext(), e, this.getClass(), "caught exception at closeKeyboard in QuestionAdapter. Exception is: " + e.getMessage(), Integer.valueOf(-1), "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }

    /**
     * Builds {sectionUuid: {questionUuid: value}} from answered questions: type 7 gives true,
     * types 0, 1 and 6 give the answer text, type 2 gives the first chosen id, and types 3 and 4
     * give an array of ids. Other types add nothing. accumulate turns a repeated key into an
     * array. A JSON error skips only its question.
     */
    static JSONObject getJSONForm(Context context, Form form, Class clazz) {
        JSONObject questionnaireFormObject = new JSONObject();

        try {
            for (FormSection section : form.getSections()) {
                JSONObject sectionObject = new JSONObject();
                for (Question question : section.getFields()) {
                    try {
                        // Unanswered questions are skipped entirely
                        if (question.getAnswer().isEmpty() && question.getAnswerOptionIds().size() == 0) {
                            continue;
                        }
                        List<Integer> selectedOptions = question.getAnswerOptionIds();
                        if (question.getType() == 7) {
                            sectionObject.accumulate(question.getUuid(), true);
                        } else if (question.getType() == 0
                                || question.getType() == 1
                                || question.getType() == 6) {
                            sectionObject.accumulate(question.getUuid(), question.getAnswer());
                        } else if (question.getType() != 4 && question.getType() != 3) {
                            if (question.getType() == 2) {
                                if (selectedOptions.size() > 0) {
                                    // Only the first chosen id is written for type 2.
                                    sectionObject.accumulate(question.getUuid(), selectedOptions.get(0));
                                }
                            }
                        } else {
                            JSONArray answers = new JSONArray();
                            for (Integer optionId : selectedOptions) {
                                // Ids of 0 or below are dropped; the other text is added as an
                                // object keyed by the localized "other" label.
                                if (optionId > 0) answers.put(optionId);
                            }
                            if (question.getAnswerOther() != null && !question.getAnswerOther().isEmpty()) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.accumulate(context.getString(R.string.field_option_other), question.getAnswerOther());
                                answers.put(jsonObject);
                            }
                            if (answers.length() > 0) {
                                sectionObject.accumulate(question.getUuid(), answers);
                            }
                        }

                    } catch (JSONException e) {
                        ParseUtils.log(context, e, clazz, "caught JSONException while editing policy json form object. Exception is: " + e.getMessage(), question.getSsid(), question.getUuid(), ParseUtils.ActionType.none, SyncEntity.Type.QUESTION);
                    }
                    try {
                        // Every question that reaches this point is logged, answered or not.
                        ParseUtils.log(context, "in Diagnosis Activity, answered question: " + question.getDescription(), ParseUtils.ActionType.none, SyncEntity.Type.QUESTION, question.getSsid(), question.getUuid(), "success", ParseUtils.Level.information);
                    } catch (Exception e) {
                        ParseUtils.log(context, e, clazz, "caught exception while accessing question fields in questionnaire. Exception is: " + e.getMessage(), Integer.valueOf(-1), "", ParseUtils.ActionType.none, SyncEntity.Type.QUESTION);
                    }

                }
                // Sections with no answered question are left out of the result.
                if (sectionObject.length() > 0) {
                    questionnaireFormObject.accumulate(section.getUuid(), sectionObject);
                }
            }
        } catch (Exception e) {
            ParseUtils.log(context, e, clazz, "caught exception while creating the Questionnaire form json object. Exception is: " + e.getMessage(), Integer.valueOf(-1), "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
        return questionnaireFormObject;
    }

    /**
     * Chooses the submission route and whether answers are written into the policy or the form.
     */
    enum Task {
        ConsentForm,
        SpotSubmission,
        Referral, DermTechSpotSubmission, IntakeForm
    }
}
