/*
 * Binds one checkup row of a records list and sets up the bottom buttons of a result screen.
 * getView fills the row from two lookups: the checkup's first images by mole id and its last
 * diagnosis by checkup ssid. Its click handlers store the chosen image or diagnosis as current and
 * then open a viewer activity. updateSubmitButton picks one of three button setups from the last
 * diagnosis. Its view-result path reloads the checkup, records the view, and then either starts a
 * lab report fetch or shows the error dialog.
 */
package com.wellelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public class RecordsDetailView {


    public static void getView(final Activity context, ListViewAdapter.ViewHolder holder,
                        final Checkup checkup) {


        // Returning true consumes every touch that reaches the row layout itself, so the layout's
        // own touch handling never runs for them.
        holder.layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                return true;
            }
        });


        // At most two images are fetched, one per image slot. Any slot past the list size is
        // cleared: one image fills slot 0 and sets slot 1 to null, so no bitmap from an earlier
        // bind of this holder remains.
        final List<Image> images = ImageDatabaseHandler.getInstance(context).getImageListMoleLimit(checkup.getMole_id(), 2);
        for (int i = 0; i < 2; i++) {
            if (images.size() > i) {
                holder.images[i].setImageBitmap(ImageUtils.getImageFullsizeBitmap(context, images.get(i)));
            } else {
                holder.images[i].setImageBitmap(null);
            }
        }

        // Tapping anywhere on the image strip opens only the first image; with no images the
        // listener is removed, so a tap does nothing.
        if (!images.isEmpty()) {
            holder.layout.findViewById(R.id.list_images).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageChangeClickListener.Current.setImage(context, images.get(0));
                    context.startActivity(new Intent(context, ImageViewActivity.class));
                }
            });
        } else {
            holder.layout.findViewById(R.id.list_images).setOnClickListener(null);
        }

        final View diagnosisLayout = (View) holder.layout.findViewById(R.id.list_diagnosis);
        // The row text comes from the newest diagnosis for this checkup; with none, name and
        // subtitle are blanked and the diagnosis panel is hidden.
        final Diagnosis lastDiagnosis = DiagnosisDatabaseHandler.getInstance(context).getLastDiagnosis(checkup.getSsid());


        if (lastDiagnosis != null) {
            holder.name.setText(String.format("%s %s", context.getString(R.string.submitted_to), lastDiagnosis.getDoctor()));
            holder.subtitle.setText(String.format("%s %s", context.getString(R.string.submission_date), DateUtil.getDate(lastDiagnosis.getSubmissionDate(context))));

            // A status id of -1 keeps the submitted-to and date lines but hides the diagnosis
            // panel and attaches no click to it.
            if (lastDiagnosis.getStatus_id() != -1) {
                diagnosisLayout.setVisibility(View.VISIBLE);
                String diagnosisString = lastDiagnosis.getActionName(context);
                // Icon and action text are shown or hidden together, so an empty action name
                // leaves neither visible.
                if (!diagnosisString.isEmpty()) {
                    int diagnosisImage = lastDiagnosis.getDiagnosisImage();
                    holder.extraImage.setImageResource(diagnosisImage);
                    holder.diagnosisText.setText(diagnosisString);
                    holder.extraImage.setVisibility(View.VISIBLE);
                    holder.diagnosisText.setVisibility(View.VISIBLE);
                } else {
                    holder.extraImage.setVisibility(View.GONE);
                    holder.diagnosisText.setVisibility(View.GONE);
                }


                String report = lastDiagnosis.getPrimary_diagnosis_name();
                // The report line and its icon appear only for a primary diagnosis name that is
                // neither null nor empty.
                if (report != null && !report.isEmpty()) {
                    holder.reportText.setText(report);
                    holder.reportText.setVisibility(View.VISIBLE);
                    holder.reportIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.reportText.setVisibility(View.GONE);
                    holder.reportIcon.setVisibility(View.GONE);
                }

                diagnosisLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap records the report view, then stores this diagnosis as current
                        // before starting the activity that lists previous diagnoses.
                        MarketoUtil.viewReport(context, checkup, lastDiagnosis, MarketoUtil.ACTION_STRING_RECORDS);
                        PageChangeClickListener.Current.setDiagnosis(context, lastDiagnosis);
                        context.startActivity(new Intent(context, PreviousDiagnosesActivity.class));
                    }
                });
            } else {
                diagnosisLayout.setVisibility(View.GONE);
            }

        } else {
            holder.name.setText("");
            holder.subtitle.setText("");
            diagnosisLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Does nothing for a null activity or when the application flag check fails, and a missing
     * diagnosis counts as status -1. Status 2 turns the main button into find-a-specialist.
     * Otherwise, a diagnosis named with the result-available string gets a view-result main button
     * plus a find-a-specialist secondary button. Any other status except 1 hides the button
     * container; status 1 without that name leaves the buttons untouched.
     */
    static void updateSubmitButton(final Activity context, final Diagnosis lastDiagnosis) {
        if (context != null && WelleLorApplication.isDermTech()) {
            int diagnosisStatus = -1;
            if (lastDiagnosis != null) {
                diagnosisStatus = lastDiagnosis.getStatus_id();
            }

            Button button = (Button) context.findViewById(R.id.button_dermtech_submit);
            if (diagnosisStatus == 2) {
                setFindSpecialistButton(context, button);
            } else if (lastDiagnosis != null && (lastDiagnosis.getDiagnosisName(context).equals(context.getString(R.string.dermtech_result_available)))) {
                button.setText(R.string.view_dermtech_test_result);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewResult(context, lastDiagnosis);
                    }
                });

                setFindSpecialistButton(context, (Button) context.findViewById(R.id.button_secondary));
            } else if (diagnosisStatus != 1) {
                context.findViewById(R.id.bottom_button_container).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shows the button, relabels it, and on tap sends an ACTION_VIEW intent for the specialist URL
     * taken from string resources.
     */
    private static void setFindSpecialistButton(final Activity context, Button button) {
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.find_a_specialist);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri url = Uri.parse(context.getString(R.string.url_find_a_specialist));
                final Intent intent = new Intent(Intent.ACTION_VIEW, url);
                context.startActivity(intent);
            }
        });
    }


    private static void viewResult(Activity context, Diagnosis lastDiagnosis) {
        if (context == null) {
            return;
        }
        CheckupDatabaseHandler db = CheckupDatabaseHandler.getInstance(context);
        Checkup checkup = db.getCheckup(lastDiagnosis.getCheckup_id());
        MarketoUtil.viewReport(context, checkup, lastDiagnosis, MarketoUtil.ACTION_STRING_RECORDS);


        // A null or empty lab report URL shows the error dialog instead of starting the background
        // fetch task.
        if (lastDiagnosis.getLab_report_url() != null && !lastDiagnosis.getLab_report_url().isEmpty()) {
            RetrievePDFStream asyncTask = new RetrievePDFStream(context, lastDiagnosis, lastDiagnosis.getLab_report_url());
            asyncTask.execute();
        } else {
            showErrorLabResult(context);
        }
    }


    /**
     * Error dialog with a single OK button that only dismisses it.
     */
    public static void showErrorLabResult(Activity context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);

        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(R.string.error_view_test_result);

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
