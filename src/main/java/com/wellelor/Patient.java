/*
 * Holds a patient's profile as a User with role PATIENT and the Gson @Expose markings that control
 * what toJson writes. Fields with @Expose are written, those with serialize = false are left out
 * of the output, and fields with no annotation are also left out; the output then gains a user_id
 * taken from ssid. Several getters fill in a default on first read and store it, and getName falls
 * back from the names to the email, health number or ssid. Communication preferences are kept as
 * one JSON string whose entries default to true.
 */
package com.wellelor;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Patient extends User {
    @Expose
    private String health_no;
    @Expose
    private int cancer_history;
    @Expose
    private int family_cancer_history;
    @Expose
    private int non_melanoma_cancer_history;
    @Expose
    private int skin_type;
    @Expose
    private int ethnicity;
    @Expose
    private String ethnicity_other;
    @Expose
    private int send_invitation_email;
    /**
     * Fields with serialize = false are dropped from toJson's output but remain open to Gson
     * deserialization.
     */
    @Expose(serialize = false)
    private boolean is_invited;
    @Expose(serialize = false)
    private boolean is_user_active;
    @Expose(serialize = false)
    private transient String last_date;
    @Expose(serialize = false)
    private String last_date_fbi;
    @Expose(serialize = false)
    private String last_visited_date;
    private String last_checked_date;
    private String mobile_phone;

    @Expose(serialize = false)
    private Card insurance_card;

    @Expose(serialize = false)
    private Card secondary_card;

    @Expose(serialize = false)
    private String[][] card_urls;

    public void setDrugAllergy(String drugAllergyString) {
        this.drugAllergyItemsString = drugAllergyString;
    }

    public String getDrugAllergyItemsString() {
        return drugAllergyItemsString;
    }

    public void setCurrentMedication(String currentMedicationString){
        this.currentMedicationString = currentMedicationString;
    }

    public String getCurrentMedicationString(){
        return this.currentMedicationString;
    }

    public void setPharmacy(String pharmacyString){
        this.pharmacyString = pharmacyString;
    }

    public String getPharmacyString(){
        return this.pharmacyString;
    }

    private String drugAllergyItemsString;
    private String currentMedicationString;
    private String pharmacyString;
    private PharmacyInfo pharmacy;

    @Expose(serialize = false)
    private boolean has_valid_password;

    /**
     * A JSON object string keyed by the sms, email and phone resource strings, holding booleans.
     */
    private String communication_preference;

    public Patient() {
        super();
        // Fixes the role after User's constructor has run.
        this.role = Role.PATIENT;
    }

    @Override
    public String getName() {
        // A null name part becomes the text "null" here, so this fallback is reached only when
        // both parts are empty or blank.
        String name = this.first_name + " " + this.last_name;
        // With blank names, the email is used; if the email has no '@' and the health number is
        // set and not the text "null", the health number is used instead; with no email, the
        // health number is used.
        if (name.trim().equals("")) {
            name = this.email;
            if (name != null) {
                if (name.equals(this.email) && !this.email.contains("@")) {
                    if (this.health_no != null && !this.health_no.equals("null"))
                        name = this.health_no;
                }
            } else {
                name = this.health_no;
            }
        }

        // When both name fields are null, ssid replaces whatever was chosen above; for example
        // null names with ssid 42 give "42".
        if (this.first_name == null && this.last_name == null) {
            name = String.valueOf(ssid);
        }
        return name;
    }

    public String getLast_visited_date() {
        if (last_visited_date == null || last_visited_date.equals("") ||
                last_visited_date.equals("null")) {
            // An empty value, or the text "null", is replaced by getLast_modified() and kept, so
            // later calls return that stored value.
            last_visited_date = getLast_modified();
        }
        return last_visited_date;
    }

    public void setLast_visited_date(String last_visited_date) {
        this.last_visited_date = last_visited_date;
    }


    public String getLast_date() {
        if (last_date == null) {
            // Filled lazily from DateUtil.getDate(1) and kept in the field, so later calls return
            // the same string until setLast_date changes it.
            last_date = DateUtil.getDate(1);
        }
        return last_date;
    }

    public void setLast_date(String last_date) {
        this.last_date = last_date;
    }

    public String getMobile_phone() {
        return mobile_phone;
    }

    public void setMobile_phone(String mobile_phone) {
        this.mobile_phone = mobile_phone;
    }

    public String getLast_date_fbi() {
        if (last_date_fbi == null) {
            // Same lazy default as getLast_date, stored on first read.
            this.last_date_fbi = DateUtil.getDate(1);
        }
        return last_date_fbi;
    }

    public void setLast_date_fbi(String last_date_fbi) {
        this.last_date_fbi = last_date_fbi;
    }

    public String getHealth_no() {
        return health_no;
    }


    public int getCancer_history() {
        return cancer_history;
    }

    public int getFamily_cancer_history() {
        return family_cancer_history;
    }

    public int getNon_melanoma_cancer_history() {
        return non_melanoma_cancer_history;
    }

    public int getSkin_type() {
        return skin_type;
    }

    public int getEthnicity() {
        return ethnicity;
    }

    public String getEthnicity_other() {
        return ethnicity_other;
    }

    public int getSend_invitation_email() {
        return send_invitation_email;
    }

    public boolean getIs_invited() {
        return is_invited;
    }

    public void setHealth_no(String health_no) {
        this.health_no = health_no;
    }

    public void setCancer_history(int cancer_history) {
        this.cancer_history = cancer_history;
    }

    public void setFamily_cancer_history(int family_cancer_history) {
        this.family_cancer_history = family_cancer_history;
    }

    public void setNon_melanoma_cancer_history(int non_melanoma_cancer_history) {
        this.non_melanoma_cancer_history = non_melanoma_cancer_history;
    }

    public void setSkin_type(int skin_type) {
        this.skin_type = skin_type;
    }

    public void setEthnicity(int ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setEthnicity_other(String ethnicity_other) {
        this.ethnicity_other = ethnicity_other;
    }

    public void setSend_invitation_email(int send_invitation_email) {
        this.send_invitation_email = send_invitation_email;
    }

    public void setIs_invited(boolean is_invited) {
        this.is_invited = is_invited;
    }

    @Override
    public boolean equals(Object object) {
        // The casts throw for null or non-Patient arguments, and every such exception ends in
        // false.
        try {
            // Health numbers are compared only when the other patient has one; if this one's is
            // then null, the resulting exception also gives false.
            if (((Patient) object).getHealth_no() != null) {
                return super.equals(object) && health_no.equals(((Patient) object).getHealth_no());
            } else {
                return super.equals(object);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getIs_user_active() {
        return is_user_active;
    }

    public void setIs_user_active(boolean is_active) {
        this.is_user_active = is_active;
    }

    public String getLast_checked_date() {
        return last_checked_date;
    }

    public void setLast_checked_date(String last_checked_date) {
        this.last_checked_date = last_checked_date;
    }

    public void setInsurance_card(Card card) {
        this.insurance_card = card;
    }

    public Card getInsurance_card() {
        return insurance_card;
    }

    public void setSecondary_card(Card card) {
        this.secondary_card = card;
    }

    public Card getSecondary_card() {
        return secondary_card;
    }

    public ArrayList<Card> getCardImages() {
        // Always two entries, primary then secondary, either of which may be null; the list is a
        // new ArrayList, so callers can resize it.
        return new ArrayList<>(Arrays.asList(insurance_card, secondary_card));
    }

    public void setCard_urls(String[][] card_urls) {
        this.card_urls = card_urls;
    }

    public String[][] getCard_urls() {
        return this.card_urls;
    }

    // Serializes only the @Expose fields and adds the user id.
    public String toJson() {
        // Keeps only @Expose fields that allow serialization, so unannotated fields and serialize
        // = false fields are absent.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        String json = gson.toJson(this);
        try {
            JSONObject jsonObj = new JSONObject(json);
            // The inherited ssid is written as user_id; if the JSON step fails, the Gson output
            // without user_id is returned.
            jsonObj.put("user_id", this.ssid);
            json = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public boolean getHas_valid_password() {
        return has_valid_password;
    }

    public void setHas_valid_password(boolean has_valid_password) {
        this.has_valid_password = has_valid_password;
    }

    public String getCommunication_preference() {
        return communication_preference;
    }

    public void setCommunication_preference(String communication_preference) {
        // The value is stored only when WelleLorApplication.isDermTech() is true; otherwise the
        // call leaves the field unchanged.
        if (WelleLorApplication.isDermTech()) {
            this.communication_preference = communication_preference;
        }
    }

    public void setCommunication_preference(Context context, boolean text, boolean email, boolean voice) {
        JSONObject communication_preference = new JSONObject();
        try {
            // The object starts empty, so accumulate stores each key once as a plain value rather
            // than building an array.
            communication_preference.accumulate(context.getString(R.string.sms), text);
            communication_preference.accumulate(context.getString(R.string.email), true);
            communication_preference.accumulate(context.getString(R.string.phone), voice);
        } catch (JSONException ex) {
            ParseUtils.log(context, ex, getClass(), "Exception in communication_preference: " + ex.getMessage(), -1,
                    "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }

        // Goes through the one-argument setter, so the built JSON is kept only under the same
        // isDermTech check.
        setCommunication_preference(communication_preference.toString());
    }

    public boolean getCommunication_preference(Context context, int resId) {
        // The email channel is always reported as enabled, whatever is stored.
        if (resId == R.string.email) {
            return true;
        } else {
            try {
                JSONObject communication_preference;
                if (this.communication_preference != null) {
                    communication_preference = new JSONObject(this.communication_preference);
                } else {
                    communication_preference = new JSONObject();
                }
                // An empty or missing preference object falls through to true, and a missing key
                // also defaults to true through optBoolean.
                if (communication_preference.length() > 0) {
                    return communication_preference.optBoolean(context.getString(resId), true);
                }
            } catch (JSONException ex) {
                ParseUtils.log(context, ex, getClass(), "Exception in communication_preference: " + ex.getMessage(), -1,
                        "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            }
            // Reached for empty preferences and after a parse error is logged, so any channel with
            // no readable setting counts as enabled.
            return true;
        }
    }


}
