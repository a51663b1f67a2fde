/*
 * Holds one clinic the user belongs to, with its rules on which profile fields are hidden,
 * optional or required. The rules live in profile_field_requirements, a JSON object string keyed
 * by the text of field-name string resources. Each status getter reads its key through
 * getProfile_field_requirements_value and falls back to a per-field default when the JSON gives no
 * answer. getClinic reads the current user's clinics from the database.
 */
package com.wellelor;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Clinic {
    /**
     * NONE means the JSON gave no answer because it was empty or unreadable; HIDDEN, OPTIONAL and
     * REQUIRED are the statuses the getters return.
     */
    public static final int NONE = -1;
    public static final int HIDDEN = 1;
    public static final int OPTIONAL = 2;
    public static final int REQUIRED = 3;

    private int user_ssid;
    private int clinicId;
    private String name;
    private String logoUrl;
    private boolean is_joined;
    private String lastLogin;
    private String joinDate;
    private byte[] logoThumbnail;

    private int skin_type_status;
    private int ethnicity_status;
    private int drug_allergies_status;
    private int current_medications_status;
    private int preferred_pharmacy_status;
    private String profile_field_requirements;

    /**
     * Recomputes from the JSON on every call and stores the result in the field, so a value given
     * to setEthnicity_status lasts only until the next getter call. The default is OPTIONAL.
     */
    public int getEthnicity_status(Context context) {
        ethnicity_status = getProfile_field_requirements_value(context, R.string.ethnicity);
        if (ethnicity_status == NONE)
            ethnicity_status = OPTIONAL; // default value
        return ethnicity_status;
    }

    public void setEthnicity_status(int status) {
        ethnicity_status = status;
    }

    /**
     * Same recompute-and-store rule as ethnicity, also defaulting to OPTIONAL.
     */
    public int getSkin_type_status(Context context) {
        skin_type_status = getProfile_field_requirements_value(context, R.string.skin_type);
        if (skin_type_status == NONE)
            skin_type_status = OPTIONAL; // default value
        return skin_type_status;
    }

    public void setSkin_type_status(int status) {
        skin_type_status = status;
    }

    /**
     * Allergies and medications default to REQUIRED in the skin app and to HIDDEN elsewhere.
     */
    public int getDrug_allergies_status(Context context) {
        drug_allergies_status = getProfile_field_requirements_value(context, R.string.allergies);
        if (drug_allergies_status == NONE)
            drug_allergies_status = WelleLorApplication.isSkin_app() ? REQUIRED : HIDDEN; // default value
        return drug_allergies_status;
    }

    public void setDrug_allergies_status(int status) {
        drug_allergies_status = status;
    }

    public int getCurrent_medications_status(Context context) {
        current_medications_status = getProfile_field_requirements_value(context, R.string.medications);
        if (current_medications_status == NONE)
            current_medications_status = WelleLorApplication.isSkin_app() ? REQUIRED : HIDDEN; // default value
        return current_medications_status;
    }

    public void setCurrent_medications_status(int status) {
        current_medications_status = status;
    }

    /**
     * Pharmacy defaults to HIDDEN, or to REQUIRED in the skin app when country matches the
     * united_states string ignoring case.
     */
    public int getPreferred_pharmacy_status(Context context, String country) {
        preferred_pharmacy_status = getProfile_field_requirements_value(context, R.string.pharmacy);
        if (preferred_pharmacy_status == NONE) {  // default value
            preferred_pharmacy_status = HIDDEN;
            if (WelleLorApplication.isSkin_app()) {
                if (country.equalsIgnoreCase(context.getString(R.string.united_states)))
                    preferred_pharmacy_status = REQUIRED;
            }
        }
        return preferred_pharmacy_status;
    }

    public void setPreferred_pharmacy_status(int status) {
        preferred_pharmacy_status = status;
    }

    public String getProfile_field_requirements() {
        return profile_field_requirements;
    }

    /**
     * Traced cases: "{}" returns NONE, so each getter uses its default. A non-empty object lacking
     * the key returns HIDDEN, which overrides that default. A key holding 2 returns OPTIONAL. A
     * parse failure is logged and returns NONE.
     */
    public int getProfile_field_requirements_value(Context context, int field) {
        try {
            JSONObject profile_requirements = new JSONObject(profile_field_requirements);
            if (profile_requirements.length() > 0) {
                return profile_requirements.optInt(context.getString(field), HIDDEN);
            }
        } catch (JSONException e) {
            String error = e.getMessage();
            ParseUtils.log(context, e, Clinic.class,
                    "Caught exception on extracting preferred pharmacy clinic field. Exception is: " + error,
                    -1, "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
        }
        return NONE;
    }

    public void setProfile_field_requirements(String profile_field_requirements) {
        this.profile_field_requirements = profile_field_requirements;
    }

    public int getUser_ssid() {
        return user_ssid;
    }

    void setUser_ssid(int user_ssid) {
        this.user_ssid = user_ssid;
    }

    int getClinicId() {
        return clinicId;
    }

    void setClinicId(int clinicId) {
        this.clinicId = clinicId;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getLogoUrl() {
        return logoUrl;
    }

    void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    boolean isIs_joined() {
        return is_joined;
    }

    void setIs_joined(boolean is_joined) {
        this.is_joined = is_joined;
    }

    String getLastLogin() {
        return lastLogin;
    }

    void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    String getJoinDate() {
        return joinDate;
    }

    void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    byte[] getLogoThumbnail() {
        return logoThumbnail;
    }

    void setLogoThumbnail(byte[] logoThumbnail) {
        this.logoThumbnail = logoThumbnail;
    }

    /**
     * Uses none of this instance's fields; it returns the first clinic listed for the current user
     * id, or null when there are none.
     */
    public Clinic getClinic(Context context) {
        ArrayList<Clinic> clinics = new ClinicDatabaseHandler(context).getClinicList(
                PageChangeClickListener.Current.getUserId(context));
        return clinics.size() > 0 ? clinics.get(0) : null;
    }

}
