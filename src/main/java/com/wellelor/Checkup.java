package com.wellelor;

/**
 * One visit of a spot: the images, questions, self exam and diagnoses of a spot taken on one date
 * hang off a checkup. mole_id and patient_id hold the ssids of the spot and the patient.
 */
public class Checkup extends SyncEntity {
    private int id;
    private String date;
    private boolean is_diagnosis_requested;
    private int mole_id;
    private int patient_id;
    private int clinical_image_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean getIs_diagnosis_requested() {
        return is_diagnosis_requested;
    }

    public void setIs_diagnosis_requested(boolean is_diagnosis_requested) {
        this.is_diagnosis_requested = is_diagnosis_requested;
    }

    public int getMole_id() {
        return mole_id;
    }

    public void setMole_id(int mole_id) {
        this.mole_id = mole_id;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    public int getClinical_image_id() {
        return clinical_image_id;
    }

    public void setClinical_image_id(int clinical_image_id) {
        this.clinical_image_id = clinical_image_id;
    }
}
