package com.wellelor;

import android.content.Context;

import org.json.JSONObject;

/**
 * A consent form a patient can be asked to agree to: its name, the url of its information sheet
 * (a PDF), the questionnaire that goes with it (-1 when none), whether a signature is required and
 * whether the patient has already given consent.
 */
public class ConsentForm {
    private int id;
    private String name;
    private String information_sheet;
    private int questionnaire_id = -1;
    private boolean required_to_sign;
    private boolean obtained;

    /**
     * Reads a consent form from the server's JSON. Missing values keep their defaults.
     */
    public static ConsentForm getConsentForm(Context context, JSONObject json) {
        ConsentForm form = new ConsentForm();
        form.id = json.optInt(context.getString(R.string.id));
        form.name = json.optString(context.getString(R.string.name));
        form.information_sheet = json.optString("information_sheet");
        form.questionnaire_id = json.optInt("questionnaire_id", -1);
        form.required_to_sign = json.optBoolean("required_to_sign");
        form.obtained = json.optBoolean(context.getString(R.string.obtained));
        return form;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the url of the form's PDF
     */
    public String getInformationSheet() {
        return information_sheet;
    }

    public int getQuestionnaireId() {
        return questionnaire_id;
    }

    public boolean isRequired_to_sign() {
        return required_to_sign;
    }

    public boolean isObtained() {
        return obtained;
    }

    public void setObtained(boolean obtained) {
        this.obtained = obtained;
    }
}
