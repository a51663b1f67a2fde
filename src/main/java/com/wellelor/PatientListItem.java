/*
 * Shows one patient as a row of the doctor's list and reacts to taps on it. getView fills the
 * recycled row's holder from the Patient and registers this item as the click listener of the row,
 * the small icon and the delete button. onClick chooses by view id: the small icon goes to
 * ViewHolder.setDeleteButton, the delete button asks for confirmation, and any other tap opens the
 * patient. canDelete and openPatient are the protected hooks a subclass overrides to change
 * deleting and opening.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Row of the doctor's patient list: profile picture, name, health number and last visit. Tapping
 * it opens the patient's spots; in delete mode, patients the clinic may change can be deleted.
 */
class PatientListItem extends ListItem {

    protected Patient patient;

    PatientListItem(Activity context, Patient patient) {
        this.context = context;
        this.patient = patient;
    }

    public Patient getPatient() {
        return patient;
    }

    @Override
    public int getViewType(int position) {
        return ListViewAdapter.RowType.PATIENT_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // Stored first because setHolder takes no arguments and the row is returned from this
        // field.
        this.convertView = convertView;
        ListViewAdapter.ViewHolder holder = setHolder();

        holder.name.setVisibility(View.VISIBLE);
        holder.name.setText(patient.getName());
        // The health number identifies the patient; without one the email is shown.
        String subtitle = UserDatabaseUtil.isMissing(patient.getHealth_no()) ? patient.getEmail()
                : context.getString(R.string.form_health_no) + " " + patient.getHealth_no();
        ListViewHelper.setTextView(holder.subtitle, subtitle);
        String lastVisit = patient.getLast_visited_date();
        ListViewHelper.setTextView(holder.date, UserDatabaseUtil.isMissing(lastVisit) ? null
                : String.format(context.getString(R.string.updated), DateUtil.getDate(lastVisit)));

        Bitmap picture = null;
        byte[] profile = patient.getProfile_picture();
        // Null or empty bytes are not decoded, and decodeByteArray yields null for bytes it cannot
        // read, so both cases fall through to the placeholder below.
        if (profile != null && profile.length > 0)
            picture = BitmapFactory.decodeByteArray(profile, 0, profile.length);
        if (picture != null)
            holder.thumbnailImage.setImageBitmap(ImageUtils.createCircularBorderedBitmap(context, picture));
        else
            holder.thumbnailImage.setImageResource(R.drawable.profile_placeholder);
        // convertView may be a reused row, so every optional view is set here explicitly instead
        // of being left from an earlier patient.
        holder.extraImage.setVisibility(View.GONE);
        holder.extraImage1.setVisibility(View.GONE);

        // Only patients the current clinic may change can be deleted.
        if (ListViewAdapter.showDelete && canDelete()) {
            holder.smallIcon.setVisibility(View.VISIBLE);
            holder.smallIcon.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);
        } else {
            holder.smallIcon.setVisibility(View.GONE);
            // In delete mode the delete button keeps its current visibility; it is only given its
            // listener above.
            holder.deleteButton.setVisibility(View.GONE);
        }
        holder.layout.setOnClickListener(this);

        Utils.setAppColor(context, this.convertView);
        return this.convertView;
    }

    protected boolean canDelete() {
        // Only the exact change permission value allows deleting; any other value, including a
        // missing one, hides the delete controls.
        return patient.getPermission() == PermissionsDatabaseHandler.change_permission;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.list_smallIcon) {
            ListViewAdapter.ViewHolder.setDeleteButton(view, SyncEntity.Type.PATIENT);
        } else if (view.getId() == R.id.list_buttonDelete) {
            confirmDelete();
        } else if (!ListViewAdapter.showDelete) {
            openPatient();
        }
    }

    /**
     * Makes the patient current and opens the list of the patient's spots.
     */
    protected void openPatient() {
        PageChangeClickListener.Current.setPatient(context, patient);
        context.startActivity(new Intent(context, WoundListActivity.class));
    }

    private void confirmDelete() {
        // The null cancel listener only closes the dialog; the server delete starts only from the
        // positive button.
        new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(patient.getName())
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) ->
                        HttpRequest.connectServer(context, new DeleteListener(context, patient).new DeleteTask()))
                .show();
    }
}
