package com.wellelor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <h1>Dates</h1>
 * Dates are kept and sent as UTC strings in {@link #getDateFormat()} form, e.g.
 * "2021-03-05T14:30:00Z". Dates coming from the server may also carry milliseconds or a "+00:00"
 * offset, or be a plain day; {@link #parse(String)} reads all of these. Dates shown to the user are
 * in the device's time zone and language.
 * <p>
 * As a fragment this is the date picker dialog: its argument R.string.id names the view the date
 * is for, whose text (a shown date) is the date the picker opens on, and the chosen date goes to
 * the activity's {@link DatePickerDialog.OnDateSetListener}.
 * </p>
 */
public class DateUtil extends DialogFragment {

    /**
     * The "empty" date: before anything the server holds, so a sync from it gets everything.
     */
    private static final long EMPTY_DATE = 0L;

    private static final String DATE_PICKER_FORMAT = "yyyy-MM-dd";

    private static final String[] PARSE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            DATE_PICKER_FORMAT
    };

    /**
     * Time between automatic updates from the server.
     */
    private static final long AUTO_UPDATE_INTERVAL = 5 * 60 * 1000L;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // open on the date the view shows already, if any
        if (getArguments() != null && getActivity() != null) {
            View view = getActivity().findViewById(getArguments().getInt(getString(R.string.id)));
            if (view instanceof TextView) {
                Date shown = parseShown(((TextView) view).getText().toString());
                if (shown != null) {
                    calendar.setTime(shown);
                }
            }
        }
        DatePickerDialog.OnDateSetListener listener = getActivity() instanceof DatePickerDialog.OnDateSetListener
                ? (DatePickerDialog.OnDateSetListener) getActivity() : null;
        return new DatePickerDialog(requireActivity(), listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /* ------------------------------ stored form ------------------------------- */

    /**
     * @return a new format of the stored form, in UTC
     */
    public static SimpleDateFormat getDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @param which 0 for now; any other value for the empty date (the start of 1970), which marks
     *              "never" (e.g. no sync yet)
     * @return the date in stored form
     */
    public static String getDate(int which) {
        return getDate(which == 0 ? System.currentTimeMillis() : EMPTY_DATE);
    }

    /**
     * @param millis milliseconds since 1970
     * @return the date in stored form
     */
    public static String getDate(long millis) {
        return getDateFormat().format(new Date(millis));
    }

    /**
     * @return today's midnight (device time zone) in stored form
     */
    public static String getMidnightDateToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return getDate(calendar.getTimeInMillis());
    }

    /**
     * Reads a stored or server date.
     * @return the date, or null when the text is null or not a date
     */
    static Date parse(String date) {
        if (date == null) {
            return null;
        }
        String text = date.trim().replace("+00:00", "Z");
        for (String pattern : PARSE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(DATE_PICKER_FORMAT.equals(pattern) ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * @return the date in the device's time zone, or null when the text is not a date
     */
    static Calendar getCalendar(String date) {
        Date parsed = parse(date);
        if (parsed == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsed);
        return calendar;
    }

    /**
     * @return whether date is the same as or later than dateToCompare; false when either is not a
     * date
     */
    public static boolean isDateAfter(String date, String dateToCompare) {
        Date first = parse(date);
        Date second = parse(dateToCompare);
        return first != null && second != null && !first.before(second);
    }

    /**
     * @param expiry expiry time in milliseconds since 1970, negative for none
     * @return whether the time has passed (or there is none)
     */
    public static boolean isExpired(long expiry) {
        return expiry < 0 || expiry <= System.currentTimeMillis();
    }

    /**
     * @param lastDate date of the last update in stored form
     * @return whether an automatic update is due: the last one is missing, is the empty date or
     * is older than five minutes
     */
    public static boolean updateAuto(String lastDate) {
        Date last = parse(lastDate);
        return last == null || last.getTime() <= EMPTY_DATE
                || System.currentTimeMillis() - last.getTime() > AUTO_UPDATE_INTERVAL;
    }

    /* ------------------------------ shown form -------------------------------- */

    private static DateFormat getShownFormat() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    }

    /**
     * @param date a stored or server date
     * @return the day to show, e.g. "Mar 5, 2021"; "" for no date, the text itself if it is not a
     * date
     */
    public static String getDate(String date) {
        if (date == null || date.isEmpty() || date.equals("null")) {
            return "";
        }
        Date parsed = parse(date);
        return parsed == null ? date : getShownFormat().format(parsed);
    }

    public static String getDate(GalleryImage image) {
        return getDate(image.getDate());
    }

    public static String getDate(Checkup checkup) {
        return getDate(checkup.getDate());
    }

    public static String getDate(Diagnosis diagnosis) {
        return getDate(diagnosis.getDate());
    }

    /**
     * @return the day the spot was last changed, or else created
     */
    public static String getDate(Wound wound) {
        String date = wound.getLast_modified();
        if (parse(date) == null) {
            date = wound.getCreation_date();
        }
        return getDate(date);
    }

    /**
     * @param shown a shown day, or a "yyyy-MM-dd" day (a stored date counts by its day)
     * @return the day at local midnight, or null when the text is not a day
     */
    private static Date parseShown(String shown) {
        if (shown == null || shown.isEmpty()) {
            return null;
        }
        try {
            return getShownFormat().parse(shown);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(DATE_PICKER_FORMAT, Locale.US).parse(shown);
            } catch (ParseException notADay) {
                return null;
            }
        }
    }

    /**
     * @param date a day as the date picker writes it, "yyyy-MM-dd"
     * @return the day to show; the text itself if it is not such a day
     */
    public static String getDatePickerDateFormatted(String date) {
        if (date == null) {
            return "";
        }
        try {
            return getShownFormat().format(new SimpleDateFormat(DATE_PICKER_FORMAT, Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The reverse of {@link #getDatePickerDateFormatted(String)}.
     * @param shownDate a shown day (or already a "yyyy-MM-dd" day)
     * @return the day as "yyyy-MM-dd"; the text itself if it is not a day
     */
    public static String getDatePickerDate(String shownDate) {
        Date date = parseShown(shownDate);
        if (date == null) {
            return shownDate;
        }
        return new SimpleDateFormat(DATE_PICKER_FORMAT, Locale.US).format(date);
    }

    /* ------------------------- last dates of updates -------------------------- */

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
    }

    /**
     * @param key string resource of the preference key holding the date
     * @return the stored date, the empty date if none
     */
    public static String getLastDate(Context context, int key) {
        return getPreferences(context).getString(context.getString(key), getDate(1));
    }

    /**
     * @return date of the last news and notification update
     */
    public static String getLastDate(Context context) {
        return getLastDate(context, R.string.key_last_date_news);
    }

    /**
     * Stores now under the key.
     */
    public static void setLastDate(Context context, int key) {
        getPreferences(context).edit().putString(context.getString(key), getDate(0)).apply();
    }

    /**
     * Stores now as the date of the last news update.
     */
    public static void setLastDate(Context context) {
        setLastDate(context, R.string.key_last_date_news);
    }

    /**
     * Forgets the date of the last news update, so the next one gets everything.
     */
    public static void resetLastDate(Context context) {
        getPreferences(context).edit().remove(context.getString(R.string.key_last_date_news)).apply();
    }

    /**
     * Forgets the date of the last archiving.
     */
    public static void resetLastDateArchive(Context context) {
        getPreferences(context).edit().remove(context.getString(R.string.key_last_date_archive)).apply();
    }
}
