package com.wellelor;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.TimeZone;

/**
 * Puts the active reminders where the user chose to get them (R.string.key_preference_reminder_type:
 * 0 notifications, 1 the device calendar, 2 both): an alarm that posts a notification
 * (ReminderNotification), and an event with an alert in the device calendar, kept by its ids in
 * the reminder.
 * <p>
 * Creating it brings the alarms and calendar events in line with the stored reminders, e.g. at app
 * start (alarms do not survive the app being stopped) or after reminders changed. Nothing is done
 * while reminders are turned off.
 * </p>
 */
public class ReminderCalendar {

    private static final int METHOD_NOTIFICATION = 0;
    private static final int METHOD_CALENDAR = 1;
    private static final int METHOD_BOTH = 2;
    /**
     * Length of a calendar event.
     */
    private static final long EVENT_LENGTH = 30 * 60 * 1000L;

    private final Context context;

    public ReminderCalendar(Context context) {
        this.context = context;
        if (Reminder.isDeleted()) {
            return;
        }
        int method = getMethod();
        if (method == METHOD_NOTIFICATION || method == METHOD_BOTH) {
            ReminderNotification.addNotification(context);
        }
        if (method == METHOD_CALENDAR || method == METHOD_BOTH) {
            addCalendar();
        }
    }

    private int getMethod() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(preferences.getString(context.getString(R.string.key_preference_reminder_type),
                context.getString(R.string.default_value)));
    }

    private static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Makes (or moves to its next fire date) the calendar event of every active reminder.
     */
    public void addCalendar() {
        if (!hasPermission(context)) {
            return;
        }
        ReminderDatabaseHandler reminderDB = new ReminderDatabaseHandler(context);
        List<Reminder> reminders = reminderDB.getActiveReminderList();
        long calendarId = -1;
        for (Reminder reminder : reminders) {
            long start = Reminder.getFireDateInMillis(reminder.getFireDate());
            if (start <= 0) {
                continue;
            }
            if (reminder.getEventIdentifier() > 0 && moveEvent(reminder.getEventIdentifier(), start)) {
                continue;
            }
            if (calendarId < 0) {
                calendarId = getCalendarId();
                if (calendarId < 0) {
                    return;
                }
            }
            long eventId = insertEvent(calendarId, reminder, start);
            if (eventId > 0) {
                reminder.setEventIdentifier(eventId);
                reminder.setReminderIdentifier(insertAlert(eventId));
                reminderDB.editReminder(reminder);
            }
        }
    }

    /**
     * Removes the calendar events of the active reminders.
     */
    public void deleteCalendar() {
        if (!hasPermission(context)) {
            return;
        }
        for (Reminder reminder : new ReminderDatabaseHandler(context).getActiveReminderList()) {
            deleteEvent(context, reminder);
        }
    }

    /**
     * Removes the reminder's calendar event, e.g. when the reminder is turned off.
     */
    public static void deleteEvent(Context context, Reminder reminder) {
        if (!hasPermission(context) || reminder.getEventIdentifier() <= 0) {
            return;
        }
        // the event's alert goes with it
        context.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, reminder.getEventIdentifier()), null, null);
        reminder.setEventIdentifier(0);
        reminder.setReminderIdentifier(0);
        new ReminderDatabaseHandler(context).editReminder(reminder);
    }

    /**
     * @return the id of the first visible calendar the app may add events to, -1 if none
     */
    private long getCalendarId() {
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + " = ? AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{"1", String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars.IS_PRIMARY + " DESC");
        if (cursor == null) {
            return -1;
        }
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return id;
    }

    /**
     * @return whether the event still exists and now starts at start
     */
    private boolean moveEvent(long eventId, long start) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, start + EVENT_LENGTH);
        return context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                values, null, null) > 0;
    }

    /**
     * @return the new event's id, -1 if it could not be made
     */
    private long insertEvent(long calendarId, Reminder reminder, long start) {
        String title;
        String description = context.getString(R.string.reminder_description_default);
        if (reminder.getMole_id() > 0) {
            title = context.getString(reminder.getType() == 2 ? R.string.reminder_title_followUp : R.string.reminder_title_moleSpecific);
            Wound wound = WoundDatabaseHandler.getInstance(context).getMole(reminder.getMole_id());
            if (wound != null) {
                description = wound.getBody_site(context) + '\n' + wound.getTag();
            }
        } else {
            title = context.getString(R.string.reminder_title_default);
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, start + EVENT_LENGTH);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * Adds an alert at the start of the event.
     * @return the alert's id, 0 if it could not be made
     */
    private long insertAlert(long eventId) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, 0);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        Uri uri = context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, values);
        return uri == null ? 0 : ContentUris.parseId(uri);
    }
}
