/*
 * Holds one synced diagnosis record and turns its numeric status, diagnosis types and submission
 * state into display text and icon resources. Status codes are the int constants declared first.
 * getActionName maps them to strings, and getDiagnosisName overrides that for the dermtech status
 * when the checkup's wound carries the assay-result icon. getDiagnosisNameOrRecommendation then
 * chooses between the submitted-to label, that name and the primary diagnosis, depending on the
 * app flavour. The three diagnosis-type getters pass through getDiagnosisType, so blank or "null"
 * names read as absent, while getDoctor(Context) and getSubmissionDate query local database
 * handlers and need a live Context.
 */
package com.wellelor;

import android.content.Context;

public class Diagnosis extends SyncEntity {
    /**
     * Status codes stored in status_id; several names share a value (followup and teleconsult are
     * 0, retake and clinical 1, physicalexam and pathology 2), so comparing against either alias
     * matches the same records, and pathology is also compared with diagnosis_type in
     * getDiagnosisImage.
     */
    public static final int none = -2; // unknown
    public static final int placeholder = -1;
    public static final int teleconsult = 0;
    public static final int followup = 0;
    public static final int retake = 1;
    public static final int clinical = 1;
    public static final int physicalexam = 2;
    public static final int pathology = 2;
    public static final int normal = 3;
    public static final int referral = 4;
    public static final int biopsiedexcised = 5;
    public static final int other = 6;
    public static final int dermtech = 7;

    /**
     * Gets a diagnosis status name from its id
     */
    public static String getDiagnosisName(Context context, int diagnosisStatusId) {
        // Builds a throwaway instance holding only the status, so every other field keeps its
        // default (ints 0, strings null) when the instance method runs.
        Diagnosis diagnosis = new Diagnosis();
        diagnosis.setStatus_id(diagnosisStatusId);

        return diagnosis.getDiagnosisName(context);
    }

    public String getDiagnosisName(Context context) {
        // if a Dermtech result is available, use this. Otherwise, use the diagnosis status
        if (status_id == Diagnosis.dermtech) {
            Checkup checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(checkup_id);
            if (checkup != null) {
                Wound wound = WoundDatabaseHandler.getInstance(context).getMole(checkup.getMole_id());

                if (wound != null) {
                    if (wound.getIcon().equals(context.getString(R.string.ic_dermtech_assay_result))) {
                        return context.getString(R.string.dermtech_result_available);
                    }
                }
            }
        }

        return getActionName(context);
    }

    // name of the action actioned by the diagnosis e.g. Referral/Biopsy/Excision
    public String getActionName(Context context) {
        // Because aliases share values, each case names one alias per value (followup also covers
        // teleconsult, retake covers clinical, physicalexam covers pathology); none, placeholder
        // and any unknown code reach default and yield an empty string, which
        // getDiagnosisNameOrRecommendation treats as no name.
        switch (status_id) {
            case followup:
                return context.getString(R.string.diagnosis_followUp);
            case retake:
                return context.getString(R.string.diagnosis_retake);
            case physicalexam:
                return context.getString(R.string.diagnosis_physicalExam);
            case normal:
                return context.getString(R.string.diagnosis_normal);
            case referral:
                return context.getString(R.string.diagnosis_referral);
            case biopsiedexcised:
                return context.getString(R.string.diagnosis_biopsy);
            case other:
                return context.getString(R.string.diagnosis_other);
            case dermtech:
                return context.getString(R.string.diagnosis_dermtech);
            default:
                return "";
        }
    }

    /**
     * Gets the diagnosis name or if on site, the doctor's recommendation
     */
    public String getDiagnosisNameOrRecommendation(Context context) {
        // A null context returns an empty string before any resource lookup.
        if (context == null) {
            return "";
        }

        String name = "";

        // The submitted-to label wins only in the submission app, for a submission placeholder
        // that has a doctor name; the DermTech flavour prefers the status name and falls back to
        // the primary type, and every other flavour does the reverse, so a referral with primary
        // type "Nevus" shows "Nevus" there but the referral text under DermTech.
        if (WelleLorApplication.isSubmissionApp() && isSubmissionPlaceholder() && doctor != null) {
            // shows the doctor that the case was submitted to
            name = context.getString(R.string.submitted_to) + " " + doctor;
        } else if (WelleLorApplication.isDermTech()) {
            // use the diagnosis name
            name = getDiagnosisName(context);

            // fall back to primary diagnosis
            if (name.isEmpty()) {
                // getPrimary_diagnosis_name may return null here; the null check before returning
                // turns that into an empty string.
                name = getPrimary_diagnosis_name();
            }
        } else {
            // give preference to the primary diagnosis
            name = getPrimary_diagnosis_name();

            if (name == null || name.isEmpty()) {
                name = getDiagnosisName(context);
            }
        }

        if (name != null) {
            return name;
        }

        return "";
    }

    private int id;
    private int checkup_id;
    private int patient_id;
    private int doctor_id;
    private int referred_doctor_id;
    /**
     * A parent_diagnosis_id of 0 or -1 together with the placeholder status marks a submission
     * placeholder, see isSubmissionPlaceholder.
     */
    private int parent_diagnosis_id;
    /**
     * One of the status constants above; drives getActionName, getDiagnosisName and
     * getDiagnosisImage.
     */
    private int status_id;
    private int interval;
    private boolean is_on_site;
    private String doctor;
    private String notes;
    private String date;
    private boolean is_office_visit;
    /**
     * Compared with the pathology constant in getDiagnosisImage, where a value of 2 overrides the
     * status-based icon.
     */
    private int diagnosis_type;
    private String biopsy_type;
    /**
     * Stored as set but read only through getDiagnosisType, so a type whose name is empty or the
     * literal "null" reads back as null.
     */
    private DiagnosisType primary_diagnosis;
    private DiagnosisType secondary_diagnosis;
    private DiagnosisType tertiary_diagnosis;
    private String biopsy_date;
    private String result_date;
    private String access_token;
    private String customFollowupDate;
    private int amended_diagnosis_id;
    private String prescriptions;
    private String lab_report_url;
    private String creation_date;

    public int getId() {
        return id;
    }
    public int getCheckup_id() {
        return checkup_id;
    }
    public int getPatient_id() {
        return patient_id;
    }
    public int getDoctor_id() {
        return doctor_id;
    }
    public int getReferred_doctor_id() {
        return referred_doctor_id;
    }
    public int getParent_diagnosis_id() {
        return parent_diagnosis_id;
    }
    public int getStatus_id() {
        return status_id;
    }
    public int getInterval() {
        return interval;
    }
    public boolean getIs_on_site() {
        return is_on_site;
    }
    public String getDoctor() {
        return doctor;
    }
    public String getDoctor(Context context) {
        // Only users in the doctor role look up the local doctor record; every other role gets the
        // stored name.
        if (LoginActivity.getRole() == User.Role.DOCTOR) {
            try {
                Doctor doc = new DoctorDatabaseHandler(context).getDoctor(doctor_id);

                // only use the doctor details if they were updated more recently than the diagnosis
                if (doc.getLast_modified().compareTo(getLast_modified()) > 0) {
                    return doc.getName();
                }
            } catch (Exception e) {
            }
        }

        return doctor;
    }

    public String getNotes() {
        return notes;
    }
    public String getDate() { return date; }
    public boolean getIs_office_visit() {
        return is_office_visit;
    }
    public int getDiagnosis_type() { return diagnosis_type; }
    public String getBiopsy_type() {
        return biopsy_type;
    }
    public DiagnosisType getPrimary_diagnosis() {
        return getDiagnosisType(primary_diagnosis);
    }
    /**
     * Returns null, not an empty string, when there is no usable primary type, so callers check
     * for both.
     */
    public String getPrimary_diagnosis_name() {
        DiagnosisType diagnosisType = getPrimary_diagnosis();
        if (diagnosisType != null) {
            return diagnosisType.getName();
        }
        return null;
    }

    public DiagnosisType getSecondary_diagnosis() {
        return getDiagnosisType(secondary_diagnosis);
    }
    public DiagnosisType getTertiary_diagnosis() {
        return getDiagnosisType(tertiary_diagnosis);
    }

    public String getBiopsy_date() {
        return biopsy_date;
    }
    public String getResult_date() { return result_date; }
    public String getAccess_token() { return access_token; }

    public void setId(int id) {
        this.id = id;
    }
    public void setCheckup_id(int checkup_id) {
        this.checkup_id = checkup_id;
    }
    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }
    public void setDoctor_id(int doctor_id) {
        this.doctor_id = doctor_id;
    }
    public void setReferred_doctor_id(int referred_doctor_id) {
        this.referred_doctor_id = referred_doctor_id;
    }
    public void setParent_diagnosis_id(int parent_diagnosis_id) {
        this.parent_diagnosis_id = parent_diagnosis_id;
    }
    public void setStatus_id(int status_id) { this.status_id = status_id;
    }
    public void setInterval(int interval) {
        this.interval = interval;
    }
    public void setIs_on_site(boolean is_on_site) {
        this.is_on_site = is_on_site;
    }
    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }
    public void setNotes(String notes) {
        this.notes = notes;
    }
    public void setDate(String date) {
        this.date = date;
    }
    public void setIs_office_visit(boolean is_office_visit) { this.is_office_visit = is_office_visit; }
    public void setDiagnosis_type(int diagnosis_type) { this.diagnosis_type = diagnosis_type; }
    public void setBiopsy_type(String biopsy_type) {
        this.biopsy_type = biopsy_type;
    }
    public void setPrimary_diagnosis(DiagnosisType primary_diagnosis) {
        this.primary_diagnosis = primary_diagnosis;
    }
    public void setSecondary_diagnosis(DiagnosisType secondary_diagnosis) { this.secondary_diagnosis = secondary_diagnosis; }
    public void setTertiary_diagnosis(DiagnosisType tertiary_diagnosis) { this.tertiary_diagnosis = tertiary_diagnosis; }
    public void setBiopsy_date(String biopsy_date) {
        this.biopsy_date = biopsy_date;
    }
    public void setResult_date(String result_date) { this.result_date = result_date; }
    public void setAccess_token(String access_token) { this.access_token = access_token; }
    public String getCustomFollowupDate() { return customFollowupDate; }
    public void setCustomFollowupDate(String customFollowupDate) { this.customFollowupDate = customFollowupDate; }
    public int getAmended_diagnosis_id() {
        return amended_diagnosis_id;
    }
    public void setAmended_diagnosis_id(int amended_diagnosis_id) {
        this.amended_diagnosis_id = amended_diagnosis_id;
    }

    /**
     * A placeholder diagnosis used for case submission
     */
    public boolean isSubmissionPlaceholder() {
        // Parent values 0 and -1 both count as having no parent, so a placeholder with either is a
        // submission placeholder, while a placeholder with a real parent id is not.
        if (status_id == placeholder && parent_diagnosis_id == 0)
            return true;

        return status_id == placeholder && parent_diagnosis_id == -1;
    }

    /**
     * Checks run in priority order and the first match returns: no icon, upload icon,
     * final-diagnosis icon, pathology type, then status. For example, status referral (4) with
     * diagnosis_type 2 returns the pathology icon, because that test comes before the status
     * chain. Statuses with no branch, such as none (-2), or dermtech outside the submission app,
     * keep the implicit-other default.
     */
    public int getDiagnosisImage(){
        int img = R.drawable.ic_diagnosis_implicit_other;

        // won't show any icon for other submission placeholders diagnoses
        if (isSubmissionPlaceholder() && WelleLorApplication.isSubmissionApp()) {
            return 0;
        }

        // show upload icon for other diagnoses that are placeholders
        if (isSubmissionPlaceholder())
            return R.drawable.upload;

        // if the doctor has given a final diagnosis, show the derm icon
        if (WelleLorApplication.isSkin_app() && getPrimary_diagnosis_name() != null) {
            return R.drawable.ic_dx;
        }

        if (status_id != Diagnosis.placeholder) {
            if (this.diagnosis_type == Diagnosis.pathology) {
                return R.drawable.ic_diagnosis_pathology_action;
            } else if(status_id == Diagnosis.teleconsult){
                img = R.drawable.ic_diagnosis_followup;
            } else if(status_id == Diagnosis.retake){
                img = R.drawable.ic_diagnosis_low_image_quality;
            } else if(status_id == Diagnosis.physicalexam){
                img = R.drawable.ic_diagnosis_physical_exam;
            } else if(status_id == Diagnosis.normal){
                img = R.drawable.ic_diagnosis_normal;
            } else if(status_id == Diagnosis.referral){
                img = R.drawable.ic_diagnosis_referral;
            } else if(status_id == Diagnosis.biopsiedexcised){
                img = R.drawable.ic_diagnosis_biopsy_excision;
            } else if(status_id == Diagnosis.other){
                img = R.drawable.ic_diagnosis_explicit_other;
            } else if(status_id == Diagnosis.dermtech && WelleLorApplication.isSubmissionApp()){
                img = R.drawable.app_icon;
            }
        } else {
            // non-submission placeholders use the referral icon
            img = R.drawable.ic_diagnosis_referral;
        }

        return img;
    }

    private DiagnosisType getDiagnosisType(DiagnosisType diagType){
        // Rejects null types and names that are null, empty or the literal text "null", returning
        // null so all three type getters treat these cases alike.
        if(diagType != null && diagType.getName() != null && !diagType.getName().equals("") && !diagType.getName().equals("null")){
            return diagType;
        }
        return null;
    }

    public String getPrescriptions() { return prescriptions; }
    public void setPrescriptions(String prescriptions) { this.prescriptions = prescriptions; }

    public String getLab_report_url() { return lab_report_url; }
    public void setLab_report_url(String lab_report_url) { this.lab_report_url = lab_report_url; }

    public String getCreation_date() { return creation_date; }
    public void setCreation_date(String creation_date) { this.creation_date = creation_date; }

    /**
     * Gets this diagnosis' submission date.
     */
    public String getSubmissionDate(Context context) {
        // recursively search for an amendment of this amendment
        Diagnosis amendment = DiagnosisDatabaseHandler.getInstance(context).getDiagnosis(context.getString(R.string.amendment_tag), String.valueOf(ssid));
        if (amendment != null) {
            return amendment.getSubmissionDate(context);
        }

        // An empty creation_date counts as absent, the same as null.
        if (creation_date != null && !creation_date.isEmpty()) {
            return creation_date;
        }

        return date;
    }
}
