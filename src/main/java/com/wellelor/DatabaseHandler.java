package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Base of the handlers of the patient-data database: spots (moles), checkups and their questions,
 * images, diagnoses and diagnosis types, self exams, full-body images and their lesions, gallery
 * images, the queue of changes not yet sent to the server, reminders and news. All of them share
 * one database file; each subclass is a helper of its own on that file, and every method opens
 * the database, does its work and closes it again.
 * <p>
 * Rows of synced objects (see SyncEntity) keep ssid, uuid, last_modified and is_deleted, with the
 * deleted flag stored as the text "true" or "false". Deleted rows stay in the tables and the
 * readers leave them out.
 * </p>
 * <p>
 * Photos are kept encrypted with the user's AES key (UserDatabaseUtil.getAESKey), see
 * encrypt/decrypt. The rest of the data is plain.
 * </p>
 */
public class DatabaseHandler extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION = 1;
	private static final String AES = "AES";

	protected Context context;

	/**
	 * Table names, read once from the resources.
	 */
	protected String table_mole;
	protected String table_checkup;
	protected String table_question;
	protected String table_image;
	protected String table_diagnosis;
	protected String table_diagnosis_type;
	protected String table_self_exam;
	protected String table_body_part_image;
	protected String table_body_part_mole;
	protected String table_gallery;
	protected String table_not_synced;
	protected String table_reminder;
	protected String table_news;

	protected DatabaseHandler(final Context context)
	{
		super(context.getApplicationContext(), context.getString(R.string.database_data), null, DATABASE_VERSION);
		// The handlers are kept as singletons, so only the application context is held.
		this.context = context.getApplicationContext();

		table_mole = context.getString(R.string.table_mole);
		table_checkup = context.getString(R.string.table_checkup);
		table_question = context.getString(R.string.table_question);
		table_image = context.getString(R.string.table_image);
		table_diagnosis = context.getString(R.string.table_diagnosis);
		table_diagnosis_type = context.getString(R.string.table_diagnosis_type);
		table_self_exam = context.getString(R.string.table_self_exam);
		table_body_part_image = context.getString(R.string.table_body_part_image);
		table_body_part_mole = context.getString(R.string.table_body_part_mole);
		table_gallery = context.getString(R.string.table_gallery);
		table_not_synced = context.getString(R.string.table_not_synced);
		table_reminder = context.getString(R.string.table_reminder);
		table_news = context.getString(R.string.table_news);
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		db.execSQL(WoundDatabaseHandler.createTable(context));
		db.execSQL(CheckupDatabaseHandler.createTable(context));
		db.execSQL(CheckupDatabaseHandler.createTableQuestion(context));
		db.execSQL(ImageDatabaseHandler.createTable(context));
		db.execSQL(DiagnosisDatabaseHandler.createTable(context));
		db.execSQL(DiagnosisDatabaseHandler.createTableType(context));
		db.execSQL(SelfExamDatabaseHandler.createTable(context));
		db.execSQL(BodyPartDatabaseHandler.createTableImage(context));
		db.execSQL(BodyPartDatabaseHandler.createTableMole(context));
		db.execSQL(GalleryDatabaseHandler.createTable(context));
		db.execSQL(SyncDatabaseHandler.createTable(context));
		db.execSQL(ReminderDatabaseHandler.createTable(context));
		db.execSQL(NewsItemDatabaseHandler.createTable(context));
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// Only version 1 exists, so there is nothing to upgrade yet. Later versions add their
		// steps here, as DoctorDatabaseHandler does.
	}

	/**
	 * Columns every synced row starts with, in this order: id, ssid, uuid, last_modified,
	 * is_deleted. Readers of a table created with this prefix find its own columns from index 5.
	 */
	protected static String getSyncColumns(final Context context)
	{
		return context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				context.getString(R.string.ssid) + " INTEGER," +
				context.getString(R.string.uuid) + " TEXT," +
				context.getString(R.string.last_modified) + " TEXT," +
				context.getString(R.string.is_deleted) + " TEXT,";
	}

	/**
	 * Reads the columns written by getSyncColumns (indices 1 to 4) into the entity.
	 */
	protected void setSyncEntity(final Cursor cursor, final SyncEntity entity)
	{
		entity.setSsid(getInteger(cursor, 1));
		entity.setUuid(cursor.isNull(2) ? null : cursor.getString(2));
		entity.setLast_modified(getString(cursor, 3));
		entity.setIs_deleted(getString(cursor, 4).equals(String.valueOf(true)));
	}

	/**
	 * Puts the synced fields (except uuid, which add writes) into the values.
	 */
	protected void putSyncValues(final ContentValues values, final SyncEntity entity)
	{
		values.put(context.getString(R.string.ssid), entity.getSsid());
		values.put(context.getString(R.string.last_modified), entity.getLast_modified());
		values.put(context.getString(R.string.is_deleted), String.valueOf(entity.getIs_deleted()));
	}

	/**
	 * Fills the synced fields of an object from its server JSON: ssid, uuid, last_modified, the
	 * deleted flag and, when given, the account (clinic) id. The caller fills in the rest.
	 */
	public void setSyncEntity(final JSONObject json, final SyncEntity entity)
	{
		entity.setSsid(json.optInt(context.getString(R.string.ssid), -1));
		String uuid = json.optString(context.getString(R.string.uuid), "");
		entity.setUuid(uuid.isEmpty() || uuid.equals("null") ? null : uuid);
		entity.setLast_modified(json.optString(context.getString(R.string.last_modified)));
		entity.setIs_deleted(json.optBoolean(context.getString(R.string.is_deleted), false));
		if (json.has(context.getString(R.string.account_id)))
			entity.setAccount_id(json.optInt(context.getString(R.string.account_id), -1));
	}

	/**
	 * Stores a synced object. A new object is inserted; otherwise the row with its ssid is
	 * updated, then the row with its uuid (an object saved offline under a temporary ssid that
	 * the server has now numbered), and the object is inserted when neither exists.
	 *
	 * @param isNew true when the object is known not to be stored yet
	 * @return true when a row was written
	 */
	protected synchronized boolean add(final SyncEntity entity, final ContentValues values, final boolean isNew, final String table)
	{
		final String column_ssid = context.getString(R.string.ssid);
		final String column_uuid = context.getString(R.string.uuid);
		// A missing uuid is not written, so an update keeps the one already stored.
		if (entity.getUuid() != null)
			values.put(column_uuid, entity.getUuid());

		boolean stored = false;
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			int rows = 0;
			if (!isNew)
			{
				rows = db.update(table, values, column_ssid + " = ?", new String[] {String.valueOf(entity.getSsid())});
				if (rows == 0 && entity.getUuid() != null)
					rows = db.update(table, values, column_uuid + " = ?", new String[] {entity.getUuid()});
			}
			stored = rows > 0 || db.insert(table, null, values) != -1;
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(),
					"Exception while adding an object to database in table " + table + " in DatabaseHandler: " + e.getMessage(),
					entity.getSsid(), entity.getUuid() == null ? "" : entity.getUuid(), ParseUtils.ActionType.create, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		return stored;
	}

	/**
	 * Removes the row of a synced object, found by its ssid, or by its uuid when no row has the
	 * ssid.
	 *
	 * @return true when a row was removed
	 */
	protected synchronized boolean delete(final SyncEntity entity, final String table)
	{
		int deletes = 0;
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			deletes = db.delete(table, context.getString(R.string.ssid) + " = ?", new String[] {String.valueOf(entity.getSsid())});
			if (deletes == 0 && entity.getUuid() != null)
				deletes = db.delete(table, context.getString(R.string.uuid) + " = ?", new String[] {entity.getUuid()});
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(),
					"Exception while deleting an object from database in table " + table + " in DatabaseHandler: " + e.getMessage(),
					entity.getSsid(), entity.getUuid() == null ? "" : entity.getUuid(), ParseUtils.ActionType.delete, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();
		return deletes > 0;
	}

	/**
	 * @return the integer in the column, -1 when it is null or not a number
	 */
	protected int getInteger(final Cursor cursor, final int column)
	{
		try
		{
			if (!cursor.isNull(column))
				return cursor.getInt(column);
		}
		catch (Exception ignored) {}
		return -1;
	}

	/**
	 * @return the text in the column, "" when it is null
	 */
	protected String getString(final Cursor cursor, final int column)
	{
		String string = "";
		try
		{
			if (!cursor.isNull(column))
				string = cursor.getString(column);
		}
		catch (Exception ignored) {}
		return string;
	}

	/**
	 * @return the bytes in the column, an empty array when it is null
	 */
	protected byte[] getBlob(final Cursor cursor, final int column)
	{
		byte[] blob = new byte[0];
		try
		{
			if (!cursor.isNull(column))
				blob = cursor.getBlob(column);
		}
		catch (Exception ignored) {}
		return blob;
	}

	/**
	 * @return the number in a JSON text such as "0.25", 0 when it is empty or not a number
	 */
	public float getFloat(final String string)
	{
		try
		{
			return Float.parseFloat(string);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Encrypts photo bytes with the user's AES key. Without a key (before login) the bytes are
	 * kept as they are.
	 */
	protected byte[] encrypt(final byte[] data)
	{
		return crypt(data, Cipher.ENCRYPT_MODE);
	}

	/**
	 * Decrypts photo bytes written by encrypt. Bytes that do not decrypt with the current key
	 * (written before there was a key) are returned as they are.
	 */
	protected byte[] decrypt(final byte[] data)
	{
		return crypt(data, Cipher.DECRYPT_MODE);
	}

	private byte[] crypt(final byte[] data, final int mode)
	{
		if (data == null || data.length == 0 || UserDatabaseUtil.getEncryptionKey(context) == null)
			return data;
		try
		{
			Key key = new SecretKeySpec(UserDatabaseUtil.getAESKey(context), AES);
			Cipher cipher = Cipher.getInstance(AES);
			cipher.init(mode, key);
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			return data;
		}
	}
}
