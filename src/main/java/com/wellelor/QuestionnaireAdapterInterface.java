package com.wellelor;

/**
 * Lets the question adapter tell its questionnaire that an answer changed, so that dependent
 * questions can be shown or hidden.
 */
interface QuestionnaireAdapterInterface {
    void onQuestionsUpdate();
}
