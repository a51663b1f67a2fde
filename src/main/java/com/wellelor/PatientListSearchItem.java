package com.wellelor;

import android.app.Activity;

/**
 * Row for a patient found by the server search that is not stored on this device yet. Opening it
 * stores the patient first, so the clinic's list keeps it.
 */
class PatientListSearchItem extends PatientListItem {

    PatientListSearchItem(Activity context, Patient patient) {
        super(context, patient);
    }

    /**
     * A patient that is not stored here cannot be deleted from this list.
     */
    @Override
    protected boolean canDelete() {
        return false;
    }

    @Override
    protected void openPatient() {
        PatientDatabaseHandler patientDB = context instanceof PatientListActivity
                ? ((PatientListActivity) context).getPatientDB() : new PatientDatabaseHandler(context);
        patientDB.addPatient(patient);
        patient.setAccount_id(ClinicSelectionFragment.getCurrentClinicId(context,
                PageChangeClickListener.Current.getUserId(context)));
        PermissionsDatabaseHandler.getInstance(context).addPermission(patient, SyncEntity.Type.PATIENT);
        super.openPatient();
    }
}
