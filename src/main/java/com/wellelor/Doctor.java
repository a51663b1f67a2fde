package com.wellelor;

import android.content.Context;

/**
 * A doctor account: a user with professional details, the clinic (account) the doctor works for,
 * the doctor's submission policy (JSON text) and the kinds of cases the doctor takes.
 */
public class Doctor extends User {
    private String license_id;
    private String billing_no;
    private String specialty;
    private String clinic;
    private String policy;
    private int total_patients;
    private boolean is_skin_cancer;
    private boolean is_hair;
    private boolean is_general_dermatology;
    private int selectedClinicId;
    private boolean alwaysUseSameClinic;

    public Doctor() {
        super();
        this.role = Role.DOCTOR;
    }

    public String getLicense_id() {
        return license_id;
    }

    public void setLicense_id(String license_id) {
        this.license_id = license_id;
    }

    public String getBilling_no() {
        return billing_no;
    }

    public void setBilling_no(String billing_no) {
        this.billing_no = billing_no;
    }

    /**
     * @return the stored specialty value (one of R.array.specialty_array_values)
     */
    public String getSpecialty() {
        return specialty;
    }

    /**
     * @return the specialty as shown to the user (from R.array.specialty_array), the stored value
     * when it is not in the list, or null when there is none
     */
    public String getSpecialty(Context context) {
        if (specialty == null || specialty.isEmpty() || specialty.equals("null"))
            return null;

        String[] names = context.getResources().getStringArray(R.array.specialty_array);
        String[] values = context.getResources().getStringArray(R.array.specialty_array_values);
        for (int i = 0; i < values.length && i < names.length; i++) {
            if (specialty.equalsIgnoreCase(values[i]))
                return names[i];
        }
        return specialty;
    }

    public void setSpecialty(String specialty) {
        this.specialty = specialty;
    }

    /**
     * @return the name of the doctor's clinic
     */
    public String getClinic() {
        return clinic;
    }

    public void setClinic(String clinic) {
        this.clinic = clinic;
    }

    /**
     * @return the doctor's submission policy as JSON text, read by SubmissionPolicy.getPolicy
     */
    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public int getTotal_patients() {
        return total_patients;
    }

    public void setTotal_patients(int total_patients) {
        this.total_patients = total_patients;
    }

    public boolean getIs_skin_cancer() {
        return is_skin_cancer;
    }

    public void setIs_skin_cancer(boolean is_skin_cancer) {
        this.is_skin_cancer = is_skin_cancer;
    }

    public boolean getIs_hair() {
        return is_hair;
    }

    public void setIs_hair(boolean is_hair) {
        this.is_hair = is_hair;
    }

    public boolean getIs_general_dermatology() {
        return is_general_dermatology;
    }

    public void setIs_general_dermatology(boolean is_general_dermatology) {
        this.is_general_dermatology = is_general_dermatology;
    }

    /**
     * @return the clinic the doctor last chose to work in
     */
    public int getSelectedClinicId() {
        return selectedClinicId;
    }

    public void setSelectedClinicId(int selectedClinicId) {
        this.selectedClinicId = selectedClinicId;
    }

    /**
     * @return true when the doctor asked to always use the selected clinic without asking
     */
    public boolean isAlwaysUseSameClinic() {
        return alwaysUseSameClinic;
    }

    public void setAlwaysUseSameClinic(boolean alwaysUseSameClinic) {
        this.alwaysUseSameClinic = alwaysUseSameClinic;
    }
}
