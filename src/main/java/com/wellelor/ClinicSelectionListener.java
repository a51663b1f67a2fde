package com.wellelor;

/**
 * Screens that let a doctor with several clinics pick the clinic to work in. The clinic picker
 * (ClinicSelectionFragment) and the task saving the choice (SaveSelectedClinic) report to it.
 */
public interface ClinicSelectionListener {

    /**
     * Checks whether the user has to pick a clinic, and lets them pick one if so.
     * @param userId ssid of the user
     */
    void checkSelectedClinic(int userId);

    /**
     * The user closed the picker without picking.
     */
    void cancelClinicSelection();

    /**
     * Shows or hides the "loading clinic" view while the choice is saved.
     * @param clinic the clinic being loaded; only read when show is true
     */
    void showClinicSpinner(boolean show, Clinic clinic);

    /**
     * The chosen clinic is saved and is now the current one.
     */
    void finalizeClinicSelection();

    /**
     * Closes the picker.
     */
    void closeClinicSelection();
}
