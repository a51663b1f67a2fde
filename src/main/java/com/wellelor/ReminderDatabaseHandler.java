package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Database handler for the reminders to check the skin: the patient's general reminder (type 0)
 * and the reminders of single spots (type 1, and 2 for a doctor's follow-up)
 */
public class ReminderDatabaseHandler extends DatabaseHandler
{
	public ReminderDatabaseHandler(final Context context)
	{
		super(context);
	}

	/**
	 * Builds the statement that creates the reminder table. Column order is load-bearing:
	 * getReminder(Cursor) reads by index in this order. active is stored as the TEXT "true" or
	 * "false".
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTable(final Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_reminder) + "(" +
				context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				context.getString(R.string.user_id) + " INTEGER," +
				context.getString(R.string.mole_id) + " INTEGER," +
				context.getString(R.string.type) + " INTEGER," +
				context.getString(R.string.frequency) + " INTEGER," +
				context.getString(R.string.active) + " TEXT," +
				context.getString(R.string.start_date) + " TEXT," +
				context.getString(R.string.fire_date) + " TEXT," +
				context.getString(R.string.event_identifier) + " INTEGER," +
				context.getString(R.string.reminder_identifier) + " INTEGER" +
				")";
	}

	/**
	 * Removes every reminder, e.g. those of a previous user.
	 */
	public static void reset(final Context context)
	{
		ReminderDatabaseHandler handler = new ReminderDatabaseHandler(context);
		SQLiteDatabase db = null;
		try
		{
			db = handler.getWritableDatabase();
			db.delete(handler.table_reminder, null, null);
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, ReminderDatabaseHandler.class, "Exception at reset in ReminderDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.delete, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		handler.close();
	}

	private Reminder getReminder(final Cursor cursor)
	{
		Reminder reminder = new Reminder();
		reminder.setId(getInteger(cursor, 0));
		reminder.setUser_id(getInteger(cursor, 1));
		reminder.setMole_id(getInteger(cursor, 2));
		reminder.setType(getInteger(cursor, 3));
		reminder.setFrequency(getInteger(cursor, 4));
		reminder.setActive(getString(cursor, 5).equals(String.valueOf(true)));
		reminder.setStartDate(getString(cursor, 6));
		reminder.setFireDate(getString(cursor, 7));
		reminder.setEventIdentifier(cursor.isNull(8) ? 0 : cursor.getLong(8));
		reminder.setReminderIdentifier(cursor.isNull(9) ? 0 : cursor.getLong(9));
		return reminder;
	}

	private ContentValues getValues(final Reminder reminder)
	{
		final ContentValues values = new ContentValues();
		values.put(context.getString(R.string.user_id), reminder.getUser_id());
		values.put(context.getString(R.string.mole_id), reminder.getMole_id());
		values.put(context.getString(R.string.type), reminder.getType());
		values.put(context.getString(R.string.frequency), reminder.getFrequency());
		values.put(context.getString(R.string.active), String.valueOf(reminder.isActive()));
		values.put(context.getString(R.string.start_date), reminder.getStartDate());
		values.put(context.getString(R.string.fire_date), reminder.getFireDate());
		values.put(context.getString(R.string.event_identifier), reminder.getEventIdentifier());
		values.put(context.getString(R.string.reminder_identifier), reminder.getReminderIdentifier());
		return values;
	}

	/**
	 * Updates the reminder with the reminder's id, or inserts it when there is none (a new
	 * reminder has id -1); a new one gets its id. Its alarm and calendar event follow: an active
	 * reminder is scheduled (see ReminderCalendar), an inactive one's alarm and calendar event are
	 * removed.
	 */
	public synchronized void addReminder(final Reminder reminder)
	{
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			final ContentValues values = getValues(reminder);
			int rows = 0;
			if (reminder.getId() > 0)
				rows = db.update(table_reminder, values, context.getString(R.string.id) + " = ?", new String[] {String.valueOf(reminder.getId())});
			if (rows <= 0)
			{
				long id = db.insert(table_reminder, null, values);
				if (id != -1)
					reminder.setId((int) id);
			}
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at addReminder in ReminderDatabaseHandler: " + e.getMessage(),
					reminder.getId(), "", ParseUtils.ActionType.create, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		if (reminder.isActive())
			new ReminderCalendar(context);
		else
		{
			ReminderNotification.deleteNotification(context, reminder);
			ReminderCalendar.deleteEvent(context, reminder);
		}
	}

	/**
	 * @return the number of rows updated, 0 when no reminder has the id
	 */
	public synchronized int editReminder(final Reminder reminder)
	{
		int rows = 0;
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			rows = db.update(table_reminder, getValues(reminder), context.getString(R.string.id) + " = ?",
					new String[] {String.valueOf(reminder.getId())});
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at editReminder in ReminderDatabaseHandler: " + e.getMessage(),
					reminder.getId(), "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		return rows;
	}

	/**
	 * @return the first reminder matching the condition, null when there is none
	 */
	private synchronized Reminder getReminder(final String selection, final String[] args)
	{
		final List<Reminder> list = getReminderList(selection, args, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	private synchronized List<Reminder> getReminderList(final String selection, final String[] args, final int limit)
	{
		final List<Reminder> list = new ArrayList<>();
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_reminder, null, selection, args, null, null,
					context.getString(R.string.fire_date) + " ASC", limit > 0 ? String.valueOf(limit) : null);
			if (cursor.moveToFirst())
			{
				do
				{
					list.add(getReminder(cursor));
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getReminderList in ReminderDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		return list;
	}

	/**
	 * @return the reminder with the id, null when there is none
	 */
	public synchronized Reminder getReminder(final int id)
	{
		return getReminder(context.getString(R.string.id) + " = ?", new String[] {String.valueOf(id)});
	}

	/**
	 * @return the user's general reminder (type 0); null when there is none. A null user stands
	 * for no user (user id -1).
	 */
	public synchronized Reminder getReminder(final User user)
	{
		return getReminder(context.getString(R.string.user_id) + " = ? AND " + context.getString(R.string.type) + " = ?",
				new String[] {String.valueOf(user != null ? user.getSsid() : -1), String.valueOf(0)});
	}

	/**
	 * @return the spot's own reminder (type 1), null when there is none or no spot is given
	 */
	public synchronized Reminder getReminder(final Wound mole)
	{
		if (mole == null) return null;
		return getReminder(context.getString(R.string.mole_id) + " = ? AND " + context.getString(R.string.type) + " = ?",
				new String[] {String.valueOf(mole.getSsid()), String.valueOf(1)});
	}

	/**
	 * @return the active reminders, soonest first
	 */
	public synchronized List<Reminder> getActiveReminderList()
	{
		return getReminderList(context.getString(R.string.active) + " = ?", new String[] {String.valueOf(true)}, 0);
	}

	/**
	 * @param date1 one end of a window of fire dates, in stored form
	 * @param date2 the other end; either may be the later one
	 * @return the active reminders that go off within the window, soonest first
	 */
	public synchronized List<Reminder> getReminderList(final String date1, final String date2)
	{
		final boolean ordered = date1.compareTo(date2) <= 0;
		return getReminderList(context.getString(R.string.active) + " = ? AND " +
						context.getString(R.string.fire_date) + " >= ? AND " + context.getString(R.string.fire_date) + " <= ?",
				new String[] {String.valueOf(true), ordered ? date1 : date2, ordered ? date2 : date1}, 0);
	}

	/**
	 * Works out the fire date of every active reminder again, e.g. after the preferred day has
	 * changed, and schedules their notifications again when notifications are used.
	 *
	 * @param frequency new frequency for every reminder, -1 to keep each one's own
	 * @param preferredDay Calendar day of the week, 0 for any (see Reminder.getFireDate)
	 * @param method how reminders are given: 0 notification, 1 calendar, 2 both
	 */
	public void updateFireDates(final int frequency, final int preferredDay, final int method)
	{
		for (Reminder reminder : getActiveReminderList())
		{
			if (frequency >= 0)
				reminder.setFrequency(frequency);
			reminder.setFireDate(Reminder.getFireDate(context, reminder, preferredDay));
			editReminder(reminder);
		}
		if (method == 0 || method == 2)
			ReminderNotification.addNotification(context);
	}
}
