/*
 * Holds one self exam's answers as plain fields and turns the first four into a coloured summary.
 * getStep reads a question by its letter, and getStringResult lays four copies of the flag text
 * side by side and gives each copy the colour of its answer, so the flags read left to right as A
 * to D. SelfExamDatabaseHandler fills the fields through the setters from columns read by index,
 * and reads them back through the getters to write them.
 */
package com.wellelor;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

/**
 * The patient's ABCD self exam of a checkup. Each step holds the answer to one question: -1 not
 * answered, 0 no, 1 not sure, 2 yes. Steps 1 to 4 are the questions A to D; steps 5 to 9 are
 * sent to the server as -1.
 */
public class SelfExam extends SyncEntity {
    private int id;
    private int patient_id;
    private int checkup_id;
    private String date;
    /**
     * Every step starts at -1, so a self exam built without setting a step counts it as
     * unanswered; Java's default of 0 would mean no.
     */
    private int step1 = -1;
    private int step2 = -1;
    private int step3 = -1;
    private int step4 = -1;
    private int step5 = -1;
    private int step6 = -1;
    private int step7 = -1;
    private int step8 = -1;
    private int step9 = -1;

    /**
     * @param step the question letter, 'A' to 'D'
     * @return the answer to that question, -1 for any other letter
     */
    public int getStep(char step) {
        // Letters match exactly, so a lower-case 'a' falls to the default and returns -1, the same
        // value as an unanswered question.
        switch (step) {
            case 'A':
                return step1;
            case 'B':
                return step2;
            case 'C':
                return step3;
            case 'D':
                return step4;
            default:
                return -1;
        }
    }

    /**
     * @return one flag per question A to D, coloured by its answer (grey when not answered)
     */
    public SpannableString getStringResult(Context context) {
        String flag = context.getString(R.string.flag);
        // Only questions A to D go into the summary; steps 5 to 9 never appear in it.
        int[] steps = {step1, step2, step3, step4};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < steps.length; i++)
            text.append(flag);
        SpannableString result = new SpannableString(text.toString());
        // Each answer colours its own slice of the text: with a one-character flag the spans are 0
        // to 1, 1 to 2, 2 to 3 and 3 to 4; with a two-character flag they are 0 to 2, 2 to 4, 4 to
        // 6 and 6 to 8.
        for (int i = 0; i < steps.length; i++) {
            int color;
            switch (steps[i]) {
                case 0:
                    color = R.color.color_no;
                    break;
                case 1:
                    color = R.color.color_notSure;
                    break;
                case 2:
                    color = R.color.color_yes;
                    break;
                // Any value outside 0 to 2, including the unanswered -1, shows as grey.
                default:
                    color = R.color.grey;
                    break;
            }
            result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)),
                    i * flag.length(), (i + 1) * flag.length(), 0);
        }
        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    public int getCheckup_id() {
        return checkup_id;
    }

    public void setCheckup_id(int checkup_id) {
        this.checkup_id = checkup_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getStep1() {
        return step1;
    }

    public void setStep1(int step1) {
        this.step1 = step1;
    }

    public int getStep2() {
        return step2;
    }

    public void setStep2(int step2) {
        this.step2 = step2;
    }

    public int getStep3() {
        return step3;
    }

    public void setStep3(int step3) {
        this.step3 = step3;
    }

    public int getStep4() {
        return step4;
    }

    public void setStep4(int step4) {
        this.step4 = step4;
    }

    public int getStep5() {
        return step5;
    }

    public void setStep5(int step5) {
        this.step5 = step5;
    }

    public int getStep6() {
        return step6;
    }

    public void setStep6(int step6) {
        this.step6 = step6;
    }

    public int getStep7() {
        return step7;
    }

    public void setStep7(int step7) {
        this.step7 = step7;
    }

    public int getStep8() {
        return step8;
    }

    public void setStep8(int step8) {
        this.step8 = step8;
    }

    public int getStep9() {
        return step9;
    }

    public void setStep9(int step9) {
        this.step9 = step9;
    }
}
