/*
 * Binds an array of form questions to a ListView, one row per question, each with a numbered
 * title, a red asterisk when mandatory, and either a text field or a column of checkable choices
 * chosen by question type. Answers flow back into the Question objects: the text watcher writes on
 * each edit, focus loss writes again and recomputes visibility, and choice taps rebuild the
 * selected option ids before the list is redrawn. Visibility comes from each question's dependency
 * on another question's answer (checkDependencyRule), and a failed dependency clears the dependent
 * answers. questionVisibilities caches that result for numbering and is refreshed on every bind
 * and on focus loss. getFormQuestionnaire copies the collected answers back into one form section.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the focus, editor-action and click listener for the rows it builds, so every answer
 * field and choice view shares this one set of handlers.
 */
public class QuestionAdapter extends ArrayAdapter<Question> implements View.OnFocusChangeListener, TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Carried in each choice's tag: SINGLE replaces the answer with the tapped option, MULTIPLE
     * toggles it among the others.
     */
    enum ChoiceMode {
        MULTIPLE,
        SINGLE,
    }

    /**
     * Attached to each choice view so onClick can find the question by its row position, which
     * option was tapped and how to apply it.
     */
    private class ChoiceQuestionTag {
        int questionIndex;
        int choiceIndex;
        ChoiceMode choiceMode;
    }

    /**
     * Sole label given to type 7 questions so they render as one checkbox.
     */
    private final String[] singleCheckboxChoices = {" "};
    /**
     * Backing array; the text watcher also indexes it directly by list position.
     */
    private Question[] questions;
    /**
     * Answer field that most recently gained focus; the drag handler and
     * closeKeyboard(InputMethodManager) hide the keyboard through its window.
     */
    private View currentQuestionView;
    private ListView questionsListView;
    /**
     * When true, questions whose dependency fails are still laid out; the shown code only assigns
     * it false, in the constructor.
     */
    private boolean showDependentQuestions;
    /**
     * Searched for controlling questions outside this adapter and filled with answers by
     * getFormQuestionnaire.
     */
    private Form form;
    private final String separator = "\n\n";
    /**
     * Parallel to questions: entry i says whether question i counts as visible when
     * getVisibleIndex numbers the titles.
     */
    private boolean[] questionVisibilities;
    private Context context;
    /**
     * Told through onQuestionsUpdate after a choice tap and when a vertical drag passes the
     * threshold.
     */
    private QuestionnaireAdapterInterface mListner;

    QuestionAdapter(Context context, int viewResourceId, Question[] questions, Form form, ListView listView,
                    QuestionnaireAdapterInterface qListner) {
        super(context, viewResourceId, questions);
        this.questions = questions;
        this.questionsListView = listView;
        this.context = context;
        // Dividers are removed for every app flavour except DERM_TECH.
        if (WelleLorApplication.app != WelleLorApplication.App.DERM_TECH) {
            questionsListView.setDivider(null);
        }

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeightSmall, typedValue, true);
        this.form = form;

        showDependentQuestions = false;
        mListner = qListner;
        questionVisibilities = new boolean[questions.length];

        listView.setOnTouchListener(new View.OnTouchListener() {
            // Closes the keyboard when the list is dragged vertically
            private PointF start = new PointF();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking with ACTION_MASK strips the pointer index, so down and move events from
                // multi-touch gestures still match.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        start.set(event.getX(), event.getY());
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The threshold is raw pixels from the down point and the check repeats on
                        // every move event, so a drag from y=200 to y=350 runs the update and
                        // keyboard hide on each move past y=300.
                        if (Math.abs(event.getY() - start.y) > 100) {
                            mListner.onQuestionsUpdate();
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm.isActive()) {
                                if (currentQuestionView != null) {
                                    closeKeyboard(imm);
                                }
                            }
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the list still scrolls.
                return false;
            }
        });
    }

    public Question[] getQuestions() {
        return questions;
    }

    /**
     * Pairs field k of the section at index position with questions[k] by index, so questions must
     * hold at least as many entries as that section has fields. A showing field with a matching
     * ssid takes the answer and other text, a hidden field is blanked, and a showing field with a
     * different ssid keeps its own answer. A missing form or out-of-range position returns the
     * form unchanged.
     */
    Form getFormQuestionnaire(int position) {
        if (form != null && form.getSections() != null && position < form.getSections().size()) {
            FormSection section = form.getSections().get(position);

            int i = 0;
            for (Question field : section.getFields()) {
                Question question = questions[i];

                // isQuestionShowing may itself clear the field's answers when its dependency
                // fails.
                if (field.getSsid() == question.getSsid() && isQuestionShowing(field)) {
                    field.setAnswer(question.getAnswer());
                    field.setAnswerOther(question.getAnswerOther());
                } else if (!isQuestionShowing(field)) {
                    field.setAnswer("");
                    field.setAnswerOther("");
                }
                i++;
            }
        }

        return form;
    }

    /**
     * Treats the argument as a question's order, not an array index: the first question with that
     * order wins, and only when none matches does it fall back to the array position. getView and
     * onClick pass list positions here, so rows line up while orders equal positions.
     */
    @Override
    public Question getItem(int order) {
        for (Question x : questions) {
            if (x.getOrder() == order) {
                return x;
            }
        }
        return super.getItem(order);
    }

    /**
     * Counterpart of getItem: a question's position is its order value.
     */
    @Override
    public int getPosition(Question question) {
        return question.getOrder();
    }

    /**
     * Decides whether a question is shown, with side effects: the skin condition question is
     * hidden but gets its answer filled in, any other question sets the fragment's
     * any_section_to_show flag, and a question whose rule fails has its answers cleared. A
     * question with no dependency, or whose controlling question is not found, is shown.
     */
    boolean isQuestionShowing(Question question) {
        try {
            if (isSkinConditionQuestion(question)) {
                return false;
            }

            QuestionnaireFragment.any_section_to_show = true;

            FormDependency dependency = question.getDependency();

            // A field id of zero or below means there is no dependency.
            if (dependency == null || dependency.getField_id() <= 0) {
                return true;
            }

            // The controlling question is matched by ssid, first among this adapter's questions,
            // then across every section of the form.
            for (Question x : questions) {
                if (x.getSsid() == dependency.getField_id()) {
                    boolean match = checkDependencyRule(dependency, x);
                    if (!match) {
                        clearQuestionAnswers(question);
                    }
                    return match;
                }
            }

            for (FormSection section : form.getSections()) {
                for (Question x : section.getFields()) {
                    if (x.getSsid() == dependency.getField_id()) {
                        boolean match = checkDependencyRule(dependency, x);
                        if (!match) {
                            clearQuestionAnswers(question);
                        }

                        return match;
                    }
                }
            }
        }
        catch (Exception e){
            // Any exception, such as one from a null form, is logged and the question is treated
            // as showing.
            ParseUtils.log(getContext(), e,
                    getClass(),
                    "caught exception at isQuestionShowing in QuestionAdapter. Exception is: " +
                            e.getMessage(),
                    question.getSsid(),
                    question.getUuid(),
                    ParseUtils.ActionType.none,
                    SyncEntity.Type.QUESTION);
        }

        return true;
    }

    /**
     * Compound drawable for mandatory titles: draws a red asterisk at the size_text dimension, at
     * the canvas origin with y 0 as the text baseline.
     */
    private Drawable drawable = new Drawable() {

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setTextSize(QuestionAdapter.this.getContext().getResources().getDimension(R.dimen.size_text));
            canvas.drawText("*", 0, 0, paint);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;
        // position is looked up as an order value; see getItem.
        Question question = getItem(position);

        if (convertView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_question, null);
            holder = new ViewHolder();
            holder.layout = rowView.findViewById(R.id.layout);
            holder.questionText = rowView.findViewById(R.id.list_question);
            holder.answerText = rowView.findViewById(R.id.list_answer_text);
            holder.scaleView = rowView.findViewById(R.id.scale);
            holder.answerText.addTextChangedListener(new FormFieldTextWatcher(holder.layout));
            holder.answerText.setOnEditorActionListener(this);
            holder.choiceSelection = rowView.findViewById(R.id.list_choice_select);
            holder.answerText.setOnFocusChangeListener(this);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        // A null question returns the row untouched, still holding whatever it last showed.
        if (question == null) {
            return rowView;
        }

        if (question.getDescription() != null) {
            // The number uses questionVisibilities as computed before this bind, since
            // updateQuestionVisibilities runs further down.
            holder.questionText.setText(String.format("%d. %s", getVisibleIndex(position), question.getDescription()));
        }

        showScaleQuestionView(question, holder.scaleView);

        if (question.getIs_mandatory()) {
            holder.questionText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            int interval = (int) getContext().getResources().getDimension(R.dimen.text_margin);
            holder.questionText.setCompoundDrawablePadding(interval);
            holder.questionText.setPadding(0, interval, interval, interval);
        } else {
            holder.questionText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // type 7 is a single checkbox
        if (question.getType() == 7) {
            // Replaces the question's choices so exactly one checkbox is drawn.
            question.setChoices(singleCheckboxChoices);
        }

        boolean isShowing = isQuestionShowing(question);
        // Hidden only when the dependency fails and showDependentQuestions is off.
        if (!(isShowing || showDependentQuestions)) {
            holder.layout.setVisibility(View.GONE);
            holder.questionText.setVisibility(View.GONE);
        }
        else {
            holder.layout.setVisibility(View.VISIBLE);
            holder.questionText.setVisibility(View.VISIBLE);
        }

        // Rechecks every question on each bind, so binding one row costs one dependency check per
        // question.
        updateQuestionVisibilities();

        if (!isShowing) {
            // A hidden question loses its text answer; when its rule failed isQuestionShowing has
            // already cleared the rest.
            question.setAnswer("");
        }

        // types 0, 1 and 6 are answered with text
        if (question.getType() == 0 ||
                question.getType() == 1 ||
                question.getType() == 6
                ) {
            // The answer field follows the row's visibility so it stays hidden with a hidden
            // question.
            holder.answerText.setVisibility(holder.layout.getVisibility());
            holder.choiceSelection.setVisibility(View.GONE);
            holder.answerText.setText(question.getAnswer());
            holder.answerText.setMinLines(4);

            if (question.getType() == 6) {
                holder.answerText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            } else if (question.getType() == 0) {
                holder.answerText.setInputType(InputType.TYPE_CLASS_TEXT);

            } else if (question.getType() == 1) {
                holder.answerText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            // Only type 1 may wrap; numeric and plain text fields are single line.
            holder.answerText.setSingleLine(question.getType() != 1);
        }
        // types 2, 3, 4 and 7 are answered by picking choices
        else if (question.getType() == 3 ||
                 question.getType() == 2 ||
                 question.getType() == 4 ||
                 question.getType() == 7
                ) {
            // For choice questions the text field is the free-text box of the other option and
            // holds answerOther.
            if (question.getAllows_other()) {
                holder.answerText.setText(question.getAnswerOther());
                holder.answerText.setInputType(InputType.TYPE_CLASS_TEXT);
                holder.answerText.setSingleLine(true);

                List<Integer> choices = question.getAnswerOptionIds();
                // The other option is recognised by id -1 in last place among selected ids, e.g.
                // [4, -1] shows the box but [-1, 4] does not; multiple-choice ids are built in
                // display order, so this holds when the other option is listed last.
                boolean hasOther = !choices.isEmpty() && choices.get(choices.size() - 1) == -1;

                if (hasOther) {
                    holder.answerText.setVisibility(holder.layout.getVisibility());

                } else {
                    // Without the other option selected, stored free text is dropped.
                    question.setAnswerOther(null);
                    holder.answerText.setVisibility(View.GONE);
                }
            }
            else {
                holder.answerText.setVisibility(View.GONE);
            }

            holder.choiceSelection.setVisibility(holder.layout.getVisibility());
            int layoutId = 0;
            // Types 2 and 3 use the single-choice row layout, 4 and 7 the multiple-choice one; the
            // mode travels in each choice's tag.
            ChoiceMode choiceMode = ChoiceMode.MULTIPLE;

            if (question.getType() == 3 ||
                    question.getType() == 2) {
                layoutId = R.layout.list_item_single_choice;
                choiceMode = ChoiceMode.SINGLE;
            } else if (question.getType() == 4 ||
                    question.getType() == 7) {
                layoutId = R.layout.list_item_multiple_choice;
                choiceMode = ChoiceMode.MULTIPLE;
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view;
            CheckedTextView choice;
            // Old choice views are removed because a recycled row may have shown a different
            // question.
            holder.choiceSelection.removeAllViews();

            for (int i = 0; i < question.getChoices().length; i++) {
                // onClick and the checked-state loop cast each child of choiceSelection to
                // CheckedTextView, which requires the inflated root of these layouts to be the
                // view with id choice.
                view = inflater.inflate(layoutId, null);
                choice = view.findViewById(R.id.choice);
                choice.setText(question.getChoices()[i]);
                int interval = (int) getContext().getResources().getDimension(R.dimen.text_margin);
                choice.setPadding(0, interval, 0, interval);

                ChoiceQuestionTag tag = new ChoiceQuestionTag();
                // Stores the list position, which onClick passes back to getItem.
                tag.questionIndex = position;
                tag.choiceIndex = i;
                tag.choiceMode = choiceMode;
                choice.setTag(tag);
                choice.setOnClickListener(this);

                holder.choiceSelection.addView(view);
            }

            holder.choiceSelection.setDividerDrawable(getContext().getDrawable(R.drawable.divider));

            List<Integer> answer = question.getAnswerOptionIds();
            List<FormOption> choices = question.getField_options();

            // Option i's checked state goes to the i-th choice view, so field options and choices
            // must share one order and field options must not outnumber choices.
            for (int i = 0; i < choices.size(); i++) {
                FormOption option = choices.get(i);
                CheckedTextView textView = (CheckedTextView) holder.choiceSelection.getChildAt(i);

                // For example selected ids [7, 9] check the options whose ids are 7 and 9.
                textView.setChecked(answer.contains(option.getId()));
            }
            // A single checkbox answered with true is shown checked
            if (question.getType() == 7 &&
                    question.getAnswer().equals(String.valueOf(true))) {
                ((CheckedTextView) holder.choiceSelection.getChildAt(0)).setChecked(true);

            }
        }
        else {
            // Any other type hides the row's answer layout.
            holder.layout.setVisibility(View.GONE);
        }
        Utils.setAppColor(context, rowView);
        return rowView;
    }

    /**
     * Refreshes questionVisibilities from isQuestionShowing, which also clears answers of
     * questions whose rule now fails.
     */
    private void updateQuestionVisibilities() {
        for (int i = 0; i < questions.length; i++) {
            Question question = questions[i];

            if (isQuestionShowing(question) || showDependentQuestions) {
                questionVisibilities[i] = true;
            }
            else {
                questionVisibilities[i] = false;
            }
        }
    }

    /**
     * For types 2, 3 and 4 the value is parsed as an option id: rule 0 needs exactly that one id
     * selected, 1 is its negation, 2 needs the id among others, 3 its absence, 6 any selection.
     * Other types compare text: 0 and 1 case-insensitive equal or not, 2 and 3 case-sensitive
     * contains or not, 6 non-empty. Any other rule number fails. Example: value "12" with ids [12,
     * 15] fails rule 0 and passes rule 2.
     */
    private boolean checkDependencyRule(FormDependency dependency, Question target) {
        try {
            List<Integer> answer = target.getAnswerOptionIds();
            boolean match = false;
            int value = -1;

            // The value is parsed only when something is selected; otherwise it stays -1, so for
            // choice types rules 1 and 3 pass and 0, 2 and 6 fail.
            if (answer.size() > 0) {
                value = Integer.parseInt(dependency.getValue());
            }

            if (target.getType() == 3 ||
                    target.getType() == 2 ||
                    target.getType() == 4) {
                if ((dependency.getRule() == 0 && answer.size() == 1 && answer.get(0) == value) ||
                        (dependency.getRule() == 1 && (answer.size() != 1 || answer.get(0) != value)) ||
                        (dependency.getRule() == 2 && answer.contains(value)) ||
                        (dependency.getRule() == 3 && !answer.contains(value)) ||
                        (dependency.getRule() == 6 && answer.size() > 0)
                ) {
                    match = true;
                }
            } else {
                // Type 7 lands here, so its dependency compares against "true" or an empty answer.
                if ((dependency.getRule() == 0 && target.getAnswer().equalsIgnoreCase(dependency.getValue())) ||
                        (dependency.getRule() == 1 && !target.getAnswer().equalsIgnoreCase(dependency.getValue())) ||
                        (dependency.getRule() == 2 && target.getAnswer().contains(dependency.getValue())) ||
                        (dependency.getRule() == 3 && !target.getAnswer().contains(dependency.getValue())) ||
                        (dependency.getRule() == 6 && !target.getAnswer().equals(""))
                ) {
                    match = true;

                }
            }

            return match;
        }
        catch (Exception e){
            // A non-numeric value, null answer or other failure is logged and counts as no match.
            ParseUtils.log(getContext(), e,
                    getClass(),
                    "caught exception at checkDependencyRule in QuestionAdapter. Exception is: " +
                            e.getMessage(),
                    target.getSsid(),
                    target.getUuid(),
                    ParseUtils.ActionType.none,
                    SyncEntity.Type.QUESTION);
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        ChoiceQuestionTag tag = (ChoiceQuestionTag) view.getTag();
        LinearLayout choiceLayout = (LinearLayout) view.getParent();

        Question question = getItem(tag.questionIndex);
        List<Integer> choices = new ArrayList<>();
        List<FormOption> formOptions =  question.getField_options();
        boolean other;

        CheckedTextView checkedTextView = (CheckedTextView)view;
        if(question.getType() == 7){
            // Type 7 toggles the text answer between "" and "true" and leaves option ids
            // untouched; other is true when the box is becoming checked.
            other = !checkedTextView.isChecked();
            question.setAnswer(checkedTextView.isChecked()? "" : String.valueOf(true));
            if(question.getAllows_other()){
                other = !checkedTextView.isChecked();
            }
        }
        else{
            // A single-choice tap always selects the tapped option; tapping the selected one again
            // does not clear it.
            if (tag.choiceMode == ChoiceMode.SINGLE) {
                choices.add(formOptions.get(tag.choiceIndex).getId());

            } else {
                // Rebuilds the id list in display order, flipping the tapped entry and keeping the
                // others checked, e.g. checked A and C plus a tap on B gives [A, B, C].
                for (int i = 0; i < choiceLayout.getChildCount(); i++) {
                    CheckedTextView child = (CheckedTextView) choiceLayout.getChildAt(i);

                    if (i == tag.choiceIndex && !child.isChecked()) {
                        choices.add(formOptions.get(i).getId());
                    }
                    // keep the other checked choices
                    else if (i != tag.choiceIndex && child.isChecked()) {
                        choices.add(formOptions.get(i).getId());
                    }
                }
            }
            Question oldItem = new Question();
            oldItem.setAnswerOptionIds(question.getAnswerOptionIds());
            oldItem.setField_options(question.getField_options());
            question.setAnswerOptionIds(choices);
            // Free text applies only when the last selected id is -1.
            other = question.getAllows_other() && !choices.isEmpty() && choices.get(choices.size() - 1) == -1;
        }

        if(question.getAllows_other()) {
            // The free-text field is found in the row that holds this choice column.
            View answerTextInput = ((ViewGroup) choiceLayout.getParent()).findViewById(R.id.list_answer_text);

            if (other) {
                answerTextInput.setVisibility(View.VISIBLE);
            } else {
                question.setAnswerOther(null);
                answerTextInput.setVisibility(View.GONE);
            }
        }
        else{
            // With no free-text field to type into, the keyboard is closed.
            closeKeyboard(view);
        }

        // Redraws visible rows so checked states and dependent questions reflect the new answer.
        questionsListView.invalidateViews();
        mListner.onQuestionsUpdate();
    }

    private boolean checkDependencyChanged(Question oldItem, Question newItem) {
        boolean showingNew = isQuestionShowing(newItem);
        boolean showingOld = isQuestionShowing(oldItem);

        return showingNew != showingOld;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            if ((!hasFocus) && questionsListView.getChildCount() > 0) {

                View view = (View) v.getParent();

                int index = questionsListView.indexOfChild(view) - questionsListView.getHeaderViewsCount();
                Question question = getItem(questionsListView.getFirstVisiblePosition() + index);
                Question oldItem = new Question();
                oldItem.setAnswer(question.getAnswer());
                oldItem.setAnswerOther(question.getAnswerOther());

                ParseUtils.log(getContext(),
                        "in QuestionAdapter, focus removed from question: " + question.getDescription(),
                        ParseUtils.ActionType.none,
                        SyncEntity.Type.OTHER,
                        question.getSsid(),
                        question.getUuid(),
                        "none",
                        ParseUtils.Level.information);

                Editable answerText = ((EditText) v).getText();
                setTextAnswer(question, answerText);
                // Snapshot taken before recomputing so an unchanged layout skips the full redraw.
                boolean[] visibilitiesBefore = questionVisibilities.clone();
                updateQuestionVisibilities();
                if (!Arrays.equals(visibilitiesBefore, questionVisibilities)) {
                    questionsListView.invalidateViews();
                }

            } else if (hasFocus) {
                currentQuestionView = v;
            }
        }
        catch(Exception e){
            // Failures are logged and the focus change is otherwise ignored.
            ParseUtils.log(getContext(), e,
                    getClass(),
                    "caught exception at onFocusChange in QuestionAdapter. Exception is: " +
                            e.getMessage(),
                    -1,
                    "",
                    ParseUtils.ActionType.none,
                    SyncEntity.Type.OTHER);
        }
    }

    /**
     * Text goes to answerOther for questions that allow other, and to answer otherwise.
     */
    private void setTextAnswer(Question item, Editable text) {
        if (item.getAllows_other()) {
            item.setAnswerOther(text.toString());
        } else {
            item.setAnswer(text.toString());
        }
    }

    /**
     * Hides the keyboard using the given view's window token; failures are logged.
     */
    private void closeKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception e){
            ParseUtils.log(getContext(), e,
                    getClass(),
                    "caught exception at closeKeyboard in QuestionAdapter. Exception is: " +
                            e.getMessage(),
                    -1,
                    "",
                    ParseUtils.ActionType.none,
                    SyncEntity.Type.OTHER);
        }
    }

    /**
     * Uses the last focused answer field's token; if no field has had focus the resulting
     * exception is logged.
     */
    void closeKeyboard(InputMethodManager imm) {
        try {
            imm.hideSoftInputFromWindow(currentQuestionView.getWindowToken(), 0);
        }
        catch (Exception e){
            ParseUtils.log(getContext(), e,
                    getClass(),
                    "caught exception at closeKeyboard in QuestionAdapter. Exception is: " +
                            e.getMessage(),
                    -1,
                    "",
                    ParseUtils.ActionType.none,
                    SyncEntity.Type.OTHER);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (TextViewCompat.getMinLines(v) <= 1) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_NEXT) {
                v.clearFocus();
                if(actionId != EditorInfo.IME_ACTION_NEXT) {
                    closeKeyboard(v);
                }
                questionsListView.invalidateViews();
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the answer on every edit, so typed text reaches the question even before focus is
     * lost.
     */
    private class FormFieldTextWatcher implements TextWatcher {
        private View layout;

        FormFieldTextWatcher(View v) {
            layout = v;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            try{
            // Maps the row layout to its list position and removes headers; the result indexes
            // questions directly rather than through getItem's order lookup.
            int position = questionsListView.getPositionForView(layout);

            // Rows not currently bound to a position are ignored.
            if (position != ListView.INVALID_POSITION) {
                position = position - questionsListView.getHeaderViewsCount();

                Question item = questions[position];
                setTextAnswer(item, editable);
            }
        }
        catch (Exception e){
            ParseUtils.log(getContext(), e,
                    getClass(),
                    "caught exception at afterTextChanged in FormFieldTextWatcher in QuestionAdapter. " +
                            "Exception is: " +
                            e.getMessage(),
                    -1,
                    "",
                    ParseUtils.ActionType.none,
                    SyncEntity.Type.OTHER);
        }
        }
    }

    /**
     * Empties text, other text and selected ids; the id list is cleared in place, so anyone
     * holding that list sees it emptied.
     */
    private void clearQuestionAnswers(Question item) {
        item.setAnswer("");
        item.getAnswerOptionIds().clear();
        item.setAnswerOther("");
    }

    /**
     * Returns one plus the count of visible questions before position, e.g. visibilities [true,
     * false, true] give 1, 2 and 2 for positions 0, 1 and 2; a position past the end gives one
     * plus all visible.
     */
    public int getVisibleIndex(int position) {
        int index = 1;

        for (int i = 0; i < questions.length; i++) {
            if (i == position) {
                return index;
            }

            index = index + (questionVisibilities[i] ? 1 : 0);
        }

        return index;
    }

    /**
     * Shows the scale only for the question whose internal name equals the size question string,
     * sizing five reference marks of 3, 5, 7, 9 and 12 millimetres.
     */
    private void showScaleQuestionView(Question question, View scaleView) {
        if (question != null && scaleView != null) {
            if (question.getInternal_name() != null && question.getInternal_name().equals(context.getString(R.string.size_question_internal_name))) {
                scaleView.setVisibility(View.VISIBLE);
                drawScaleView(scaleView.findViewById(R.id.scale_3), 3);
                drawScaleView(scaleView.findViewById(R.id.scale_5), 5);
                drawScaleView(scaleView.findViewById(R.id.scale_7), 7);
                drawScaleView(scaleView.findViewById(R.id.scale_9), 9);
                drawScaleView(scaleView.findViewById(R.id.scale_12), 12);
            } else {
                scaleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the view a square of size millimetres using densityDpi / 25.4 pixels per millimetre,
     * e.g. 420 dpi gives about 16.54 px/mm so 5 mm becomes 82 px after truncation, and tints its
     * background with the app colour. Needs LinearLayout parameters and a background.
     */
    private void drawScaleView(View view, int size) {
        if (context != null && view != null) {
            double ppmm = context.getResources().getDisplayMetrics().densityDpi / 25.4;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.width = params.height = (int) (ppmm * size);
            view.setLayoutParams(params);
            view.getBackground().setColorFilter(Utils.getAppColor(context), PorterDuff.Mode.SRC);
        }
    }

    /**
     * True only in the skin app for the question with the skin condition internal name; each such
     * check refills its answer from the launching intent.
     */
    private boolean isSkinConditionQuestion(Question question) {
        boolean isSkinCondition = WelleLorApplication.isSkin_app() && (question != null && question.getInternal_name() != null && question.getInternal_name().equals(context.getString(R.string.internal_name_skin_condition)));
        if(isSkinCondition) {
            setSkinConditionAnswer(question);
        }
        return isSkinCondition;
    }

    /**
     * Reads the selected condition and its value from the SubmissionWizardActivity intent. An
     * option whose value equals the input is chosen; otherwise, when the selection is the other
     * string, an option whose lowercased value equals it is chosen and the input also becomes free
     * text. If neither matches and no answer exists, the answer becomes the other string with the
     * input as free text, and the miss is logged.
     */
    private void setSkinConditionAnswer(Question question) {
        String selection = null;
        String input = null;
        if(WelleLorApplication.isSkin_app() && context instanceof SubmissionWizardActivity) {
            Intent intent = ((SubmissionWizardActivity)context).getIntent();
            if(intent != null) {
                selection = intent.getStringExtra(context.getString(R.string.selectedConditionKey));
                input = intent.getStringExtra(context.getString(R.string.selectedConditionValue));
            }

            if(selection != null && input != null){
                for(FormOption option : question.getField_options()) {
                    if (option.getValue().equals(input)) {
                        question.setAnswer(input);
                        question.setAnswerOptionIds(Collections.singletonList(option.getId()));
                        break;
                    }
                    else if (selection.equals(context.getString(R.string.field_option_other)) && (option.getValue().toLowerCase().equals(selection))) {
                        question.setAnswer(input);
                        question.setAnswerOptionIds(Collections.singletonList(option.getId()));
                        question.setAnswerOther(input);
                        break;
                    }
                }
                // An answer that is already set, such as one from an earlier pass, is kept.
                if(question.getAnswer() == null || question.getAnswer().isEmpty()) {
                    question.setAnswer(context.getString(R.string.field_option_other));
                    question.setAnswerOther(input);
                    ParseUtils.log(context, "Skin condition not in options: " + input);
                }
            }
        }
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView answerText;
        ViewGroup layout;
        LinearLayout choiceSelection;
        TextView questionText;
        public View scaleView;
    }
}
