package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Database handler for the queue of changes that could not be sent to the server (no
 * connection): each NotSyncedObject waits here, in the order it was made, until it is sent.
 */
public class SyncDatabaseHandler extends DatabaseHandler
{
	private static SyncDatabaseHandler db = null;

	public static synchronized SyncDatabaseHandler getInstance(final Context context)
	{
		if (db == null)
		{
			db = new SyncDatabaseHandler(context);
		}
		return db;
	}

	private SyncDatabaseHandler(final Context context)
	{
		super(context);
	}

	/**
	 * Builds the statement that creates the queue table. Column order is load-bearing:
	 * getNotSyncedListFromDB reads by index in this order. The type is the SyncEntity.Type name.
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTable(final Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_not_synced) + "(" +
				context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				context.getString(R.string.ssid) + " INTEGER," +
				context.getString(R.string.url) + " TEXT," +
				context.getString(R.string.json) + " TEXT," +
				context.getString(R.string.path) + " TEXT," +
				context.getString(R.string.type) + " TEXT," +
				context.getString(R.string.date) + " TEXT" +
				")";
	}

	/**
	 * Puts a change at the end of the queue; the object gets its row id.
	 * @return true when it was stored
	 */
	public synchronized boolean addObject(final NotSyncedObject object)
	{
		final ContentValues values = new ContentValues();
		values.put(context.getString(R.string.ssid), object.getSsid());
		values.put(context.getString(R.string.url), object.getUrl());
		values.put(context.getString(R.string.json), object.getJson());
		values.put(context.getString(R.string.path), object.getPath());
		values.put(context.getString(R.string.type), object.getType() != null ? object.getType().name() : SyncEntity.Type.OTHER.name());
		values.put(context.getString(R.string.date), object.getDate());

		long id = -1;
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			id = db.insert(table_not_synced, null, values);
			if (id != -1)
				object.setId((int) id);
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at addObject in SyncDatabaseHandler: " + e.getMessage(),
					object.getSsid(), "", ParseUtils.ActionType.create, object.getType() != null ? object.getType() : SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		return id != -1;
	}

	/**
	 * Takes a sent (or refused) change off the queue.
	 * @return true when it was in the queue
	 */
	public synchronized boolean deleteObject(final NotSyncedObject object)
	{
		int deletes = 0;
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			deletes = db.delete(table_not_synced, context.getString(R.string.id) + " = ?", new String[] {String.valueOf(object.getId())});
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at deleteObject in SyncDatabaseHandler: " + e.getMessage(),
					object.getSsid(), "", ParseUtils.ActionType.delete, object.getType() != null ? object.getType() : SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		return deletes > 0;
	}

	/**
	 * Writes a queued change again (found by its row id), e.g. after its JSON has changed.
	 * @return true when it was in the queue
	 */
	public synchronized boolean updateObject(final NotSyncedObject object)
	{
		final ContentValues values = new ContentValues();
		values.put(context.getString(R.string.ssid), object.getSsid());
		values.put(context.getString(R.string.url), object.getUrl());
		values.put(context.getString(R.string.json), object.getJson());
		values.put(context.getString(R.string.path), object.getPath());

		int rows = 0;
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			rows = db.update(table_not_synced, values, context.getString(R.string.id) + " = ?", new String[] {String.valueOf(object.getId())});
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at updateObject in SyncDatabaseHandler: " + e.getMessage(),
					object.getSsid(), "", ParseUtils.ActionType.update, object.getType() != null ? object.getType() : SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		return rows > 0;
	}

	/**
	 * After the server has created an object queued under a temporary ssid, gives the local
	 * records its server ssid: the object's own row, the rows that refer to it (e.g. the checkups
	 * of a new spot, the images of a new checkup) and the rest of the queue.
	 *
	 * @param type the kind of object the server created
	 */
	public synchronized void replaceSsid(final SyncEntity.Type type, final int temporarySsid, final int serverSsid)
	{
		final String ssid = context.getString(R.string.ssid);
		final String patient_id = context.getString(R.string.patient_id);
		final String mole_id = context.getString(R.string.mole_id);
		final String checkup_id = context.getString(R.string.checkup_id);

		// table and column pairs holding the object's ssid
		final List<String[]> columns = new ArrayList<>();
		columns.add(new String[] {table_not_synced, ssid});
		switch (type)
		{
			case PATIENT:
				for (String table : new String[] {table_mole, table_checkup, table_image, table_diagnosis,
						table_self_exam, table_body_part_image, table_gallery})
					columns.add(new String[] {table, patient_id});
				columns.add(new String[] {table_reminder, context.getString(R.string.user_id)});
				replacePatientSsid(temporarySsid, serverSsid);
				break;
			case MOLE:
				columns.add(new String[] {table_mole, ssid});
				columns.add(new String[] {table_checkup, mole_id});
				columns.add(new String[] {table_question, mole_id});
				columns.add(new String[] {table_body_part_mole, mole_id});
				columns.add(new String[] {table_reminder, mole_id});
				break;
			case CHECKUP:
				columns.add(new String[] {table_checkup, ssid});
				columns.add(new String[] {table_question, checkup_id});
				columns.add(new String[] {table_image, checkup_id});
				columns.add(new String[] {table_diagnosis, checkup_id});
				columns.add(new String[] {table_self_exam, checkup_id});
				break;
			case IMAGE:
				columns.add(new String[] {table_image, ssid});
				break;
			case DIAGNOSIS:
			case DIAGNOSIS_IMAGE:
				columns.add(new String[] {table_diagnosis, ssid});
				columns.add(new String[] {table_diagnosis, context.getString(R.string.parent_diagnosis_id)});
				columns.add(new String[] {table_diagnosis, context.getString(R.string.amendment_tag)});
				break;
			case SELF_EXAM:
				columns.add(new String[] {table_self_exam, ssid});
				break;
			case BODY_PART_IMAGE:
				columns.add(new String[] {table_body_part_image, ssid});
				columns.add(new String[] {table_body_part_mole, context.getString(R.string.image_id)});
				break;
			case BODY_PART_MOLE:
				columns.add(new String[] {table_body_part_mole, ssid});
				break;
			case GALLERY_IMAGE:
				columns.add(new String[] {table_gallery, ssid});
				break;
			default:
				break;
		}

		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			for (String[] column : columns)
			{
				final ContentValues values = new ContentValues();
				values.put(column[1], serverSsid);
				db.update(column[0], values, column[1] + " = ?", new String[] {String.valueOf(temporarySsid)});
			}
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at replaceSsid in SyncDatabaseHandler: " + e.getMessage(),
					temporarySsid, "", ParseUtils.ActionType.update, type);
		}
		if (db != null) db.close();
	}

	/**
	 * The patient database is a file of its own: the patient's row and its permissions.
	 */
	private void replacePatientSsid(final int temporarySsid, final int serverSsid)
	{
		final PatientDatabaseHandler patientDB = new PatientDatabaseHandler(context);
		final net.sqlcipher.database.SQLiteDatabase db = patientDB.getDatabaseInstance();
		if (db != null)
		{
			try
			{
				final ContentValues values = new ContentValues();
				values.put(context.getString(R.string.ssid), serverSsid);
				for (String table : new String[] {context.getString(R.string.table_patient), context.getString(R.string.table_permission)})
					db.update(table, values, context.getString(R.string.ssid) + " = ?", new String[] {String.valueOf(temporarySsid)});
			}
			catch (Exception e)
			{
				ParseUtils.log(context, e, getClass(), "Exception at replaceSsid in SyncDatabaseHandler: " + e.getMessage(),
						temporarySsid, "", ParseUtils.ActionType.update, SyncEntity.Type.PATIENT);
			}
			db.close();
		}
		patientDB.close();
	}

	/**
	 * @return the queued changes, oldest first
	 */
	public synchronized List<NotSyncedObject> getNotSyncedListFromDB()
	{
		final List<NotSyncedObject> list = new ArrayList<>();
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_not_synced, null, null, null, null, null,
					context.getString(R.string.id) + " ASC");
			if (cursor.moveToFirst())
			{
				do
				{
					NotSyncedObject object = new NotSyncedObject();
					object.setId(getInteger(cursor, 0));
					object.setSsid(getInteger(cursor, 1));
					object.setUrl(cursor.getString(2));
					object.setJson(cursor.getString(3));
					object.setPath(cursor.getString(4));
					try
					{
						object.setType(SyncEntity.Type.valueOf(cursor.getString(5)));
					}
					catch (Exception e)
					{
						object.setType(SyncEntity.Type.OTHER);
					}
					object.setDate(cursor.getString(6));
					list.add(object);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getNotSyncedListFromDB in SyncDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		return list;
	}

	/**
	 * @param ssid of an image
	 * @return false while an upload of the image (which carries its full-size file) is queued
	 */
	public synchronized boolean checkImageFullsizeSynced(final int ssid)
	{
		long queued = 0;
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			queued = DatabaseUtils.queryNumEntries(db, table_not_synced,
					context.getString(R.string.ssid) + " = ? AND " + context.getString(R.string.type) + " = ?",
					new String[] {String.valueOf(ssid), SyncEntity.Type.IMAGE.name()});
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at checkImageFullsizeSynced in SyncDatabaseHandler: " + e.getMessage(),
					ssid, "", ParseUtils.ActionType.read, SyncEntity.Type.IMAGE);
		}
		if (db != null) db.close();
		return queued == 0;
	}

	/**
	 * Moves the user's queued changes to another clinic: every queued JSON body that names an
	 * account gets the clinic's id, unless it belongs to another user.
	 */
	public synchronized void updateClinicIds(final Context context, final int userId, final int clinicId)
	{
		final String key_account = context.getString(R.string.account_id);
		final String key_user = context.getString(R.string.user_id);
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			final Cursor cursor = db.query(table_not_synced,
					new String[] {context.getString(R.string.id), context.getString(R.string.json)},
					null, null, null, null, null);
			final List<String[]> changes = new ArrayList<>();
			if (cursor.moveToFirst())
			{
				do
				{
					try
					{
						JSONObject json = new JSONObject(cursor.getString(1));
						if (json.has(key_account) && json.optInt(key_user, userId) == userId)
						{
							json.put(key_account, clinicId);
							changes.add(new String[] {cursor.getString(0), json.toString()});
						}
					}
					catch (Exception ignored)
					{
						// a body that is not a JSON object names no account
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();

			for (String[] change : changes)
			{
				ContentValues values = new ContentValues();
				values.put(context.getString(R.string.json), change[1]);
				db.update(table_not_synced, values, context.getString(R.string.id) + " = ?", new String[] {change[0]});
			}
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at updateClinicIds in SyncDatabaseHandler: " + e.getMessage(),
					userId, "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
	}

	/**
	 * Empties the queue when a new guest session starts: a previous guest's changes have no
	 * account to be sent to.
	 */
	public synchronized void resetGuest(final Context context)
	{
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			db.delete(table_not_synced, null, null);
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at resetGuest in SyncDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.delete, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
	}
}
