package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A reminder to check the skin: a general one for the patient (user_id set, type 0), or one for a
 * spot (mole_id set, type 1 for a spot, 2 for a doctor's follow-up). It repeats every frequency
 * from its start date; fireDate is the next time it goes off, in DateUtil's stored form. The
 * calendar event and calendar reminder made for it are kept by their ids.
 *
 * Frequency codes (R.array.preference_frequency_values): 0 off, 1 one month, 2 three months,
 * 3 six months, 4 one year, 5 one week, 6 two weeks.
 */
public class Reminder {

    /**
     * Set while reminders are turned off in the settings; shared by all reminders.
     */
    private static boolean deleted;

    private int id;
    private int user_id;
    private int mole_id;
    private int type;
    private int frequency;
    private boolean active;
    private String startDate = "";
    private String fireDate = "";
    private long eventIdentifier;
    private long reminderIdentifier;

    public static boolean isDeleted() {
        return deleted;
    }

    public static void setDeleted(boolean isDeleted) {
        deleted = isDeleted;
    }

    /**
     * Stores a new general reminder for the patient, starting now, with the frequency chosen in
     * the settings.
     */
    public static void addReminder(Context context, Patient patient) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Reminder reminder = new Reminder();
        reminder.setUser_id(patient != null ? patient.getSsid() : -1);
        reminder.setMole_id(-1);
        reminder.setType(0);
        reminder.setFrequency(Integer.parseInt(preferences.getString(
                context.getString(R.string.key_preference_frequency_period), "3")));
        reminder.setStartDate(DateUtil.getDate(0));
        reminder.setActive(true);
        reminder.setFireDate(getFireDate(context, reminder, -1));
        new ReminderDatabaseHandler(context).addReminder(reminder);
    }

    /**
     * Works out when the reminder next goes off: the first repeat of its frequency after now,
     * counted from its start date (or from now without one), moved on to the preferred day of the
     * week if there is one.
     *
     * @param preferredDay Calendar day of the week (1 Sunday .. 7 Saturday), 0 for any day, or -1
     *                     for the day chosen in the settings
     * @return the date in DateUtil's stored form, or "" when the reminder does not repeat
     */
    public static String getFireDate(Context context, Reminder reminder, int preferredDay) {
        int field;
        int amount;
        switch (reminder.getFrequency()) {
            case 1:
                field = Calendar.MONTH;
                amount = 1;
                break;
            case 2:
                field = Calendar.MONTH;
                amount = 3;
                break;
            case 3:
                field = Calendar.MONTH;
                amount = 6;
                break;
            case 4:
                field = Calendar.YEAR;
                amount = 1;
                break;
            case 5:
                field = Calendar.WEEK_OF_YEAR;
                amount = 1;
                break;
            case 6:
                field = Calendar.WEEK_OF_YEAR;
                amount = 2;
                break;
            default:
                return "";
        }

        if (preferredDay < 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferredDay = Integer.parseInt(preferences.getString(
                    context.getString(R.string.key_preference_preferred_days),
                    context.getString(R.string.default_value)));
        }

        Calendar now = Calendar.getInstance();
        Calendar start = DateUtil.getCalendar(reminder.getStartDate());
        if (start == null)
            start = (Calendar) now.clone();
        Calendar fire;
        int steps = 0;
        do {
            fire = (Calendar) start.clone();
            fire.add(field, amount * ++steps);
        } while (!fire.after(now));

        if (preferredDay >= Calendar.SUNDAY && preferredDay <= Calendar.SATURDAY) {
            while (fire.get(Calendar.DAY_OF_WEEK) != preferredDay)
                fire.add(Calendar.DAY_OF_MONTH, 1);
        }
        return DateUtil.getDate(fire.getTimeInMillis());
    }

    /**
     * @param update true to work the date out from the reminder's current settings, false to use
     *               its stored fire date
     * @return the next fire date as a date in the device's language, or "" when there is none
     */
    public static String getFormattedFireDate(Context context, Reminder reminder, boolean update) {
        String date = update ? getFireDate(context, reminder, -1) : reminder.getFireDate();
        Date parsed = DateUtil.parse(date);
        if (parsed == null)
            return "";
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(parsed);
    }

    /**
     * @return the fire date in milliseconds since 1970, 0 when it is not a date
     */
    public static long getFireDateInMillis(String fireDate) {
        Date parsed = DateUtil.parse(fireDate);
        return parsed == null ? 0 : parsed.getTime();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getMole_id() {
        return mole_id;
    }

    public void setMole_id(int mole_id) {
        this.mole_id = mole_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getFireDate() {
        return fireDate;
    }

    public void setFireDate(String fireDate) {
        this.fireDate = fireDate;
    }

    /**
     * @return the id of the calendar event made for the reminder
     */
    public long getEventIdentifier() {
        return eventIdentifier;
    }

    public void setEventIdentifier(long eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }

    /**
     * @return the id of the calendar reminder (alert) of that event
     */
    public long getReminderIdentifier() {
        return reminderIdentifier;
    }

    public void setReminderIdentifier(long reminderIdentifier) {
        this.reminderIdentifier = reminderIdentifier;
    }
}
