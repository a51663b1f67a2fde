package com.wellelor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Shown when the clinic has no patients yet. Tapping it starts adding a patient.
 */
class PlaceholderPatientListItem extends PlaceholderListItem {

    PlaceholderPatientListItem(Activity context) {
        super(context, context.getString(R.string.help_add_patient));
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = super.getView(inflater, convertView);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (context instanceof PatientListActivity)
            ((PatientListActivity) context).addPatient();
    }
}
