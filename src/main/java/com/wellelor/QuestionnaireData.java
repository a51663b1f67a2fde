package com.wellelor;

/**
 * A questionnaire read from a policy: the form with its sections, and all its questions in one
 * list.
 */
public class QuestionnaireData {
    private Form form;
    private Question[] questions;

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public Question[] getQuestions() {
        return questions;
    }

    public void setQuestions(Question[] questions) {
        this.questions = questions;
    }
}
