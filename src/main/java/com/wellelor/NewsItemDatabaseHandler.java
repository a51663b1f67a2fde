package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Database handler for the entries of the notification list: news from the server, doctors'
 * assessments and coming reminders (NewsItem). An entry is known by its id and type.
 */
public class NewsItemDatabaseHandler extends DatabaseHandler
{
	public NewsItemDatabaseHandler(final Context context)
	{
		super(context);
	}

	/**
	 * Builds the statement that creates the news table. Column order is load-bearing:
	 * getNewsList reads by index in this order.
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTable(final Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_news) + "(" +
				context.getString(R.string.id) + " INTEGER," +
				context.getString(R.string.patient_id) + " INTEGER," +
				context.getString(R.string.type) + " TEXT," +
				context.getString(R.string.title) + " TEXT," +
				context.getString(R.string.content) + " TEXT," +
				context.getString(R.string.date) + " TEXT," +
				context.getString(R.string.action) + " TEXT," +
				context.getString(R.string.image) + " BLOB" +
				")";
	}

	/**
	 * Removes every entry, e.g. those of a previous user.
	 */
	public static void reset(final Context context)
	{
		NewsItemDatabaseHandler handler = new NewsItemDatabaseHandler(context);
		SQLiteDatabase db = null;
		try
		{
			db = handler.getWritableDatabase();
			db.delete(handler.table_news, null, null);
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, NewsItemDatabaseHandler.class, "Exception at reset in NewsItemDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.delete, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		handler.close();
	}

	/**
	 * Stores an entry, replacing the stored entry with the same id and type. A new news item or
	 * assessment counts as unseen (key_notification_count, shown on the menu's home entry and
	 * cleared by the home page).
	 */
	public synchronized void addNews(final NewsItem item)
	{
		final ContentValues values = new ContentValues();
		values.put(context.getString(R.string.id), item.getId());
		values.put(context.getString(R.string.patient_id), item.getPatient_id());
		values.put(context.getString(R.string.title), item.getTitle());
		values.put(context.getString(R.string.content), item.getContent());
		values.put(context.getString(R.string.date), item.getDate());
		values.put(context.getString(R.string.action), item.getAction());
		values.put(context.getString(R.string.image), item.getImage());

		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			String type = item.getType() != null ? item.getType() : "";
			values.put(context.getString(R.string.type), type);
			if (db.update(table_news, values, context.getString(R.string.id) + " = ? AND " + context.getString(R.string.type) + " = ?",
					new String[] {String.valueOf(item.getId()), type}) <= 0
					&& db.insert(table_news, null, values) != -1 && !NewsItem.Type.reminder.name().equals(type))
			{
				SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
				preferences.edit().putInt(context.getString(R.string.key_notification_count),
						preferences.getInt(context.getString(R.string.key_notification_count), 0) + 1).apply();
			}
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at addNews in NewsItemDatabaseHandler: " + e.getMessage(),
					item.getId(), "", ParseUtils.ActionType.create, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
	}

	/**
	 * Removes the reminder entries that no longer fall in the window of dates between date1 and
	 * date2 (either may be the later one), so only the reminders around now stay listed.
	 */
	public synchronized void removeReminderNews(final String date1, final String date2)
	{
		final boolean ordered = date1.compareTo(date2) <= 0;
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			db.delete(table_news, context.getString(R.string.type) + " = ? AND (" +
							context.getString(R.string.date) + " IS NULL OR " +
							context.getString(R.string.date) + " < ? OR " + context.getString(R.string.date) + " > ?)",
					new String[] {NewsItem.Type.reminder.name(), ordered ? date1 : date2, ordered ? date2 : date1});
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at removeReminderNews in NewsItemDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.delete, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
	}

	/**
	 * The notification list: every stored entry, newest first (reset removes those of a previous
	 * user).
	 */
	public synchronized List<NewsItem> getNewsList()
	{
		final List<NewsItem> list = new ArrayList<>();
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_news, null, null, null, null, null,
					context.getString(R.string.date) + " DESC", null);
			if (cursor.moveToFirst())
			{
				do
				{
					NewsItem item = new NewsItem();
					item.setId(getInteger(cursor, 0));
					item.setPatient_id(getInteger(cursor, 1));
					item.setType(cursor.getString(2));
					item.setTitle(cursor.getString(3));
					item.setContent(cursor.getString(4));
					item.setDate(cursor.getString(5));
					item.setAction(cursor.getString(6));
					item.setImage(getBlob(cursor, 7));
					list.add(item);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getNewsList in NewsItemDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		return list;
	}
}
