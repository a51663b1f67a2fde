package com.wellelor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

/**
 * Lets a doctor pick when a spot should be seen again: one of the intervals of
 * R.array.followUp_array, or a day of their own (the custom entry), picked in a date picker. The
 * choice goes to DiagnosisActivity.setFollowupIntervalSelection, which closes this dialog.
 */
public class FollowupSelectionFragment extends DialogFragment {

    /**
     * Index of the custom entry in R.array.followUp_array (the same as in DiagnosisActivity).
     */
    private static final int CUSTOM_INDEX = 8;

    private int interval = -1;
    private String customFollowupDate;

    public FollowupSelectionFragment() {
    }

    /**
     * @param interval           the index chosen so far, -1 for none
     * @param customFollowupDate the custom day chosen so far ("yyyy-MM-dd"), or empty
     */
    public FollowupSelectionFragment(int interval, String customFollowupDate) {
        this.interval = interval;
        this.customFollowupDate = customFollowupDate;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = getResources().getStringArray(R.array.followUp_array).clone();
        if (CUSTOM_INDEX < items.length && customFollowupDate != null && !customFollowupDate.isEmpty()) {
            items[CUSTOM_INDEX] = String.format(Locale.getDefault(), "%s (%s)", items[CUSTOM_INDEX],
                    DateUtil.getDatePickerDateFormatted(customFollowupDate));
        }
        return new AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle)
                .setSingleChoiceItems(items, interval, (dialog, which) -> {
                    if (which == CUSTOM_INDEX) {
                        pickCustomDate();
                    } else {
                        select(which, "");
                    }
                })
                .setNeutralButton(android.R.string.cancel, (dialog, which) -> dismiss())
                .create();
    }

    /**
     * Opens a date picker for the custom day, from tomorrow on.
     */
    private void pickCustomDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog picker = new DatePickerDialog(requireActivity(), (view, year, month, dayOfMonth) ->
                select(CUSTOM_INDEX, String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.getDatePicker().setMinDate(calendar.getTimeInMillis() - 1000);
        picker.show();
    }

    private void select(int index, String date) {
        if (getActivity() instanceof DiagnosisActivity) {
            ((DiagnosisActivity) getActivity()).setFollowupIntervalSelection(index, date);
        } else {
            dismiss();
        }
    }
}
