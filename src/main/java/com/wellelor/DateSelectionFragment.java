package com.wellelor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker dialog for a form field. The picked date goes to the DateSelectorInterface, as text
 * in the app's date of birth format (R.string.dob_format); the listener closes the dialog.
 */
public class DateSelectionFragment extends DialogFragment {

    /**
     * What the date is for.
     */
    public enum DateRequest {
        /**
         * A date of birth: no day after today can be picked.
         */
        DATE_OF_BIRTH_REQUEST
    }

    /**
     * Receives the picked date.
     */
    public interface DateSelectorInterface {
        /**
         * @param date the picked date in the R.string.dob_format form
         */
        void setDate(String date);
    }

    private DateRequest request = DateRequest.DATE_OF_BIRTH_REQUEST;
    private DateSelectorInterface listener;
    private String date;

    public DateSelectionFragment() {
    }

    /**
     * @param date the date to open on, in the R.string.dob_format form; null opens on today
     */
    public DateSelectionFragment(DateRequest request, DateSelectorInterface listener, String date) {
        this.request = request;
        this.listener = listener;
        this.date = date;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SimpleDateFormat format = new SimpleDateFormat(getString(R.string.dob_format), Locale.US);
        Calendar calendar = Calendar.getInstance();
        if (date != null && !date.isEmpty()) {
            try {
                calendar.setTime(format.parse(date));
            } catch (ParseException ignored) {
                // opens on today
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), (view, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(year, month, dayOfMonth);
            DateSelectorInterface receiver = listener != null ? listener
                    : getActivity() instanceof DateSelectorInterface ? (DateSelectorInterface) getActivity() : null;
            if (receiver != null) {
                receiver.setDate(format.format(picked.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (request == DateRequest.DATE_OF_BIRTH_REQUEST) {
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        return dialog;
    }
}
