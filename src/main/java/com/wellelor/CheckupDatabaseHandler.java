/*
 * Stores and reads checkup rows and their question-and-answer rows in SQLite through one shared
 * handler instance obtained with getInstance. The table layouts come from string resources in
 * createTable and createTableQuestion, and the readers map result columns by position, so every
 * Checkup cursor read depends on the column order declared there. Boolean fields are kept as the
 * text "true" or "false", and every is_deleted filter binds String.valueOf(false). Most methods
 * are synchronized on the instance, open their own database handle, catch any exception, log it
 * through ParseUtils and return a default such as an empty list, null or false. Policy answers
 * reuse the question table keyed by mole id and act only when WelleLorApplication.isDermTech()
 * holds.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Database handler for checkups and their questions
 */
public class CheckupDatabaseHandler extends DatabaseHandler
{
	/**
	 * Single shared instance, created on the first getInstance call and reused after that.
	 */
	private static CheckupDatabaseHandler db = null;
	
	/**
	 * Synchronized so that two threads calling at once cannot both see null and build two
	 * handlers. Once the instance exists, the context passed on later calls is ignored.
	 */
	public static synchronized CheckupDatabaseHandler getInstance (final Context context)
	{
		if (db == null)
		{
			db = new CheckupDatabaseHandler(context);
		}
		return db;
	}
	
	/**
	 * Private so that callers must go through getInstance.
	 */
	private CheckupDatabaseHandler(final Context context)
	{
		super(context);
	}
	
	/**
	 * Builds the statement that creates the checkup table
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTable(final Context context)
	{
		// The column order here fixes the cursor indexes used in getCheckupList and
		// getCheckup(String, String): id 0, ssid 1, last_modified 2, is_deleted 3, date 4,
		// is_diagnosis_requested 5, mole_id 6, patient_id 7, clinical_image_id 8, uuid 9. The
		// foreign key references the mole table's ssid, not its local id.
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_checkup) + "(" + 
				context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				context.getString(R.string.ssid) + " INTEGER," +  
				context.getString(R.string.last_modified) + " TEXT," + 
				context.getString(R.string.is_deleted) + " TEXT," + 
				context.getString(R.string.date) + " TEXT," +
				context.getString(R.string.is_diagnosis_requested) + " TEXT," + 
				context.getString(R.string.mole_id) + " INTEGER," + 
				context.getString(R.string.patient_id) + " INTEGER," + 
				context.getString(R.string.clinical_image_id) + " INTEGER," +
				context.getString(R.string.uuid) + " TEXT," +
				"FOREIGN KEY(" + context.getString(R.string.mole_id) + ") REFERENCES " + context.getString(R.string.table_mole) + "(" + context.getString(R.string.ssid) + ")" +
				")";
	}
	
	/**
	 * Builds the statement that creates the checkup question table
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTableQuestion(final Context context)
	{
		// Each question row links to its checkup through checkup_id, which references the checkup
		// table's ssid. The mole_id column is used separately by the policy-answer methods.
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_question) + "(" + 
				context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
				context.getString(R.string.ssid) + " INTEGER," + 
				context.getString(R.string.question_text) + " TEXT," + 
				context.getString(R.string.answer_text) + " TEXT," +
				context.getString(R.string.date) + " TEXT," + 
				context.getString(R.string.checkup_id) + " INTEGER," + 
				context.getString(R.string.mole_id) + " INTEGER," + 
				"FOREIGN KEY(" + context.getString(R.string.checkup_id) + ") REFERENCES " + context.getString(R.string.table_checkup) + "(" + context.getString(R.string.ssid) + ")" +
				")";
	}
	/**
	 * @param aGroup
	 * @return checkup list from mole id
	 */
	public synchronized List<Checkup> getCheckupList (final Wound aGroup)
	{
		// Matches the wound's ssid against the checkup mole_id column.
		return getCheckupList (context.getString(R.string.mole_id), aGroup.getSsid());
	}
	/**
	 * @param title
	 * @param value
	 * @return checkup list item colum with title and value
	 */
	private synchronized List<Checkup> getCheckupList (final String title, final int value)
	{
		final List<Checkup> checkupList = new ArrayList<>();
		SQLiteDatabase db = null;
		try
		{
			db = this.getReadableDatabase();
			
			// Selects all columns of non-deleted rows whose given column equals value, newest
			// last_modified first. The ordering compares text, so it is chronological only if the
			// stored timestamps sort lexically. The title goes into the SQL unbound and must be a
			// column name.
			final Cursor cursor = db.query(context.getString(R.string.table_checkup), 
					null, 
					title + " = ? AND " + context.getString(R.string.is_deleted) + " = ?", 
					new String[] {String.valueOf(value), String.valueOf(false)}, 
					null, 
					null, 
					context.getString(R.string.last_modified) + " DESC", 
					null); 
			
			if (cursor.moveToFirst())
			{
				do
				{
					// Columns are read by position, so this mapping must change together with
					// createTable. A flag becomes true only for the exact text "true".
					Checkup checkup = new Checkup();
					checkup.setId(getInteger(cursor, 0));
					checkup.setSsid(getInteger(cursor, 1));
					checkup.setLast_modified(getString(cursor, 2));
					checkup.setIs_deleted(getString(cursor, 3).equals("true"));
					checkup.setDate(getString(cursor, 4));
					checkup.setIs_diagnosis_requested(getString(cursor, 5).equals("true"));
					checkup.setMole_id(getInteger(cursor, 6));
					checkup.setPatient_id(getInteger(cursor, 7));
					checkup.setClinical_image_id(getInteger(cursor, 8));	
					checkup.setUuid(cursor.getString(9));
					checkupList.add(checkup);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			// On any failure the rows read so far are still returned, so callers get a partial or
			// empty list rather than an exception.
			ParseUtils.log(context, e, this.getClass(), 
					"Exception while getCheckupList in CheckupDatabaseHandler: " + e.getMessage(), 
					-1, "", ParseUtils.ActionType.none, SyncEntity.Type.CHECKUP);
		}
		// Closed after the catch so the handle is released whether the query succeeded or not.
		if (db != null) db.close();
		return checkupList;
	}
	/**
	 * @param mole id
	 * @return last checkup returned from a mole
	 */
	public synchronized Checkup getLastCheckup (final int mole_ID)
	{
		// An image type of -1 means no image filter and no date limit.
		return getLastCheckup(mole_ID, -1, null);
	}
	/**
	 * Finds the ssid of the most recently modified non-deleted checkup for a mole. It can limit
	 * the search to checkups that have an image of image_type dated on or before upTo_date. It
	 * then loads the full row through getCheckup(int).
	 */
	public synchronized Checkup getLastCheckup (final int mole_ID, final int image_type, final String upTo_date)
	{
		int last_ID = 0;
		SQLiteDatabase db = null;
		try 
		{
			db = this.getReadableDatabase();
			
			// The image table and the join on checkup_id are only added when
			// image_type >= 0. upTo_date is ignored unless image_type >= 0.
			String query =  "SELECT " + table_checkup + "." + context.getString(R.string.ssid) + 
					" FROM " + table_checkup + (image_type >= 0 ? "," + table_image : "") +
					" WHERE " + table_checkup + "." + context.getString(R.string.mole_id) + " = ? AND " + table_checkup + "." + context.getString(R.string.is_deleted) + " = ?";
			
			if (image_type >= 0)
			{
				// Joins each image to its checkup by the checkup ssid. The checkup table as
				// created has no image_type column, so the unqualified name resolves to the image
				// table.
				query += " AND " + table_image + "." + context.getString(R.string.checkup_id) + "=" + table_checkup + "." + context.getString(R.string.ssid);
				query += " AND " + context.getString(R.string.image_type) + " = ?";
				
				if (upTo_date != null)
				{
					// Dates compare as text, so <= follows calendar order only when the stored
					// format sorts lexically.
					query += " AND " + table_checkup + "." + context.getString(R.string.date) + " <= ?";
				}
			}
			
			query += " ORDER BY " + table_checkup + "." + context.getString(R.string.last_modified) + " DESC LIMIT 1";
			
			Cursor cursor = null;
			
			// The bound arguments must match the placeholders built above: four with both filters,
			// three with an image type only, two otherwise. For example, getLastCheckup(7, -1,
			// "x") binds only "7" and "false", because the date clause is never added when
			// image_type is negative.
			if (image_type >= 0 && upTo_date != null)
			{
				cursor = db.rawQuery(query, new String[] {
						String.valueOf(mole_ID), 
						String.valueOf(false),
						String.valueOf(image_type),
						upTo_date});
			}
			else if (image_type >= 0 && upTo_date == null)
			{
				cursor = db.rawQuery(query, new String[] {
						String.valueOf(mole_ID), 
						String.valueOf(false),
						String.valueOf(image_type)});
			}
			else
			{
				cursor = db.rawQuery(query, new String[] {
						String.valueOf(mole_ID), 
						String.valueOf(false)});
			}	
			
			if (cursor.moveToFirst()) 
			{
				last_ID = getInteger(cursor, 0);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, this.getClass(), 
					"Exception while getLastCheckup in CheckupDatabaseHandler: " + e.getMessage(), 
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
		}
		if (db != null) db.close();
		// If no row matched or the query failed, last_ID stays 0, so the result is whatever
		// getCheckup finds for ssid 0, which is null unless such a row exists. The read handle is
		// closed first, and getCheckup opens its own.
		return getCheckup(last_ID);
	}
	/**
	 * @param checkup ID
	 * @return checkup has image based on checkup id
	 */
	public synchronized boolean checkupHasImage (final int checkup_ID)
	{
		SQLiteDatabase db = null;

		boolean result = false;

		try 
		{
			db = this.getReadableDatabase();

			// Counts the checkup's non-deleted images. Any count above zero gives true, and a
			// failed query leaves false.
			if (DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_image), 
					context.getString(R.string.checkup_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?", new String[] {
							String.valueOf(checkup_ID),
							String.valueOf(false)}) > 0)
			{
				result = true;
			}			
		} 
		catch (Exception e) 
		{
			ParseUtils.log(context, e, getClass(), "Exception at checkupHasImage in CheckupImageDatabaseHandler:  " +
					e.getMessage(), checkup_ID, "",  ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
		}

		return result;
	}
	/**
	 * @param checkup_id
	 * @param include_temporary
	 * @return true/false that checkup has a diagnosis
	 */
	public synchronized boolean checkupHasDiagnosis (final int checkup_id, final boolean include_temporary)
	{
		// True when DiagnosisDatabaseHandler finds a last diagnosis whose checkup_id equals this
		// id. include_temporary is passed through unchanged.
		return (DiagnosisDatabaseHandler.getInstance(context).getLastDiagnosis(context.getString(R.string.checkup_id), checkup_id, include_temporary) != null);
	}
	/**
	 * @return checkup has image based on checkup id and image type
	 */
	public synchronized boolean checkupHasImage (final int checkup_ID, final int imageType)
	{
		SQLiteDatabase db = null;

		boolean result = false;

		try 
		{
			db = this.getReadableDatabase();

			// Same count as the single-argument version with an extra image_type match, so deleted
			// images of that type do not count.
			if (DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_image), 
					context.getString(R.string.checkup_id) + " = ? AND " + context.getString(R.string.image_type) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?", new String[] {
							String.valueOf(checkup_ID),
							String.valueOf(imageType),
							String.valueOf(false)}) > 0)
			{
				result = true;
			}			
		} 
		catch (Exception e) 
		{
			ParseUtils.log(context, e, getClass(), "Exception at checkupHasMicroImage (checkup) in CheckupImageDatabaseHandler:  " +
					e.getMessage(), checkup_ID, "",  ParseUtils.ActionType.delete, SyncEntity.Type.CHECKUP);
		}

		return result;
	}
	/**
	 * @param checkup item
	 * add checkup item
	 */
	public synchronized void addCheckup (final Checkup checkup)
	{
		addCheckup(checkup, false);
	}
	/**
	 * @param checkup object
	 * @param from_parse
	 * contentValues for checkup and gets added to database
	 */
	public synchronized void addCheckup (final Checkup checkup, final boolean from_parse)
	{		
		// Writes the ssid, not the local id, which is left to AUTOINCREMENT. The uuid is not part
		// of these values.
		final ContentValues values = new ContentValues();
		values.put(context.getString(R.string.ssid), checkup.getSsid());				
		values.put(context.getString(R.string.last_modified), checkup.getLast_modified());
		values.put(context.getString(R.string.is_deleted), String.valueOf(checkup.getIs_deleted()));
		values.put(context.getString(R.string.date), checkup.getDate());
		values.put(context.getString(R.string.is_diagnosis_requested), String.valueOf(checkup.getIs_diagnosis_requested()));
		values.put(context.getString(R.string.mole_id), checkup.getMole_id());
		values.put(context.getString(R.string.patient_id), checkup.getPatient_id());
		values.put(context.getString(R.string.clinical_image_id), checkup.getClinical_image_id());
		
		// Insertion and any handling of from_parse are done by the inherited add, using these
		// values and the checkup table name.
		add(checkup, values, from_parse, context.getString(R.string.table_checkup));
	}
	/**
	 * @param checkup
	 */
	public synchronized void removeCheckup (final Checkup checkup)
	{		
		// Removal is delegated to the inherited delete for the checkup table.
		delete(checkup, context.getString(R.string.table_checkup));
	}
	public synchronized Checkup getCheckup (final int ssid_)
	{
		// Looks up by ssid, binding the number as text.
		return getCheckup(context.getString(R.string.ssid), String.valueOf(ssid_));
	}
	/**
	 * @param checkup
	 * @return checkup information based on ssid, or on uuid if no ssid match
	 */
	public synchronized Checkup getCheckup (final Checkup checkup)
	{
		if (checkup == null) return null;
		
		// The ssid lookup runs first. The uuid lookup runs only when that finds nothing and the
		// checkup has a uuid.
		Checkup result = getCheckup(context.getString(R.string.ssid), String.valueOf(checkup.getSsid()));
		if (result == null && checkup.getUuid() != null) {
			result = getCheckup(context.getString(R.string.uuid), checkup.getUuid());
		}
		
		return result;
	}
	
	/**
	 * Loads one row whose named column equals id, whether or not it is deleted. The title goes
	 * into the SQL text unbound, so it must be a column name, while id is bound as an argument.
	 */
	public synchronized Checkup getCheckup (final String title, final String id)
	{
		SQLiteDatabase db = null;
		Checkup result = null;
		try 
		{
			db = this.getReadableDatabase();
			// With LIMIT 1 and no ORDER BY, SQLite picks which row comes back when several match.
			final Cursor cursor = db.query(context.getString(R.string.table_checkup), 
					null, 
					title + " = ?", 
					new String[] { id }, 
					null, 
					null, 
					null, 
					String.valueOf(1));
			
			if (cursor.moveToFirst()) 
			{
				// Same positional mapping as in getCheckupList.
				result = new Checkup();
				result.setId(getInteger(cursor, 0));
				result.setSsid(getInteger(cursor, 1));
				result.setLast_modified(getString(cursor, 2));
				result.setIs_deleted(getString(cursor, 3).equals("true"));
				result.setDate(getString(cursor, 4));
				result.setIs_diagnosis_requested(getString(cursor, 5).equals("true"));
				result.setMole_id(getInteger(cursor, 6));
				result.setPatient_id(getInteger(cursor, 7));
				result.setClinical_image_id(getInteger(cursor, 8));
				result.setUuid(cursor.getString(9));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			// Logging depends on the lookup column. A uuid is logged as the key with -1 as the
			// ssid, and an ssid is parsed back to an int. Lookups by any other column fail without
			// a log entry.
			if (title.equals(context.getString(R.string.uuid))) {
				ParseUtils.log(context, e, this.getClass(), 
						"Exception at getCheckup in CheckupDatabaseHandler: " + e.getMessage(),
						-1, id, ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
			}
			else if (title.equals(context.getString(R.string.ssid))) {
				ParseUtils.log(context, e, this.getClass(), 
						"Exception at getCheckup in CheckupDatabaseHandler: " + e.getMessage(), 
						Integer.valueOf(id), "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
			}
		}
		if (db != null) db.close();
		return result;
	}
	/**
	 * @param select checkup item
	 * @return first image position
	 */
	public synchronized int getFirstImagePosition (final Checkup selectedCheckup)
	{
		SQLiteDatabase db = null;
		int result = 0;
		try 
		{
			db = this.getReadableDatabase();
			
			// Walks the mole's non-deleted checkups from newest date to oldest, reading only their
			// ssid.
			final Cursor cursor = db.query(table_checkup, 
					new String[] {context.getString(R.string.ssid)} , 
					context.getString(R.string.mole_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?", 
					new String[] {String.valueOf(selectedCheckup.getMole_id()), String.valueOf(false)},
					null, 
					null,
					context.getString(R.string.date) + " DESC",
					null) ;

			// count micro images of the newer checkups until the selected one is reached
			while(cursor.moveToNext())
			{
				int checkupId = cursor.getInt(0);
				// Stops at the selected checkup, so only checkups listed before it are counted.
				// Example: two newer checkups with 3 and 2 micro images give 5. If the selected
				// ssid never appears, every checkup of the mole is counted.
				if(selectedCheckup.getSsid() == checkupId)
				{
					break;
				}
				else
				{
					// The micro-image type goes into the SQL as its enum ordinal, so stored
					// image_type values must use the same numbering. The long count is narrowed to
					// int by the compound +=.
					result += DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_image),
							context.getString(R.string.checkup_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ? AND " + context.getString(R.string.image_type) + " = " + GalleryImage.Type.MICROIMAGE.ordinal(),
							new String[] {String.valueOf(checkupId), String.valueOf(false)});
				}
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getFirstImagePosition in CheckupDatabasehandler: " +
					e.getMessage(), selectedCheckup.getSsid(), selectedCheckup.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
		}
		if (db != null) db.close();
		return result;
	}
	/**
	 * @param checkup
	 * @return question and answer list based on checkup id
	 */
	public synchronized List<Question> getQuestionsList (final Checkup checkup)
	{
		final List<Question> result = new ArrayList<>();
		SQLiteDatabase db = null;
		String date = "";
		try 
		{
			db = this.getReadableDatabase();
			
			// Finds the earliest date among the mole's checkups that have a diagnosis with
			// status_id -1. That date becomes the cut-off for which questions are returned.
			String query_wound = "SELECT DISTINCT " + table_checkup + "." + context.getString(R.string.date) +
					" FROM " + table_checkup + "," + table_diagnosis +
					" WHERE " + table_checkup + "." + context.getString(R.string.mole_id) + " = ? AND " +
					table_checkup + "." + context.getString(R.string.ssid) + " = " + table_diagnosis + "." + context.getString(R.string.checkup_id) + " AND " +
					table_diagnosis + "." + context.getString(R.string.status_id) + " = ?" +
					" ORDER BY " + table_checkup + "." + context.getString(R.string.date) + " ASC" + " LIMIT 1";
			final Cursor cursor = db.rawQuery(query_wound, new String[] {String.valueOf(checkup.getMole_id()), String.valueOf(-1)});
			
			// With no such diagnosis, the list stays empty and only the first cursor is closed.
			if (cursor.moveToFirst()) 
			{
				date = cursor.getString(0);
				cursor.close();

				// Pulls distinct question and answer text pairs from questions on the mole's
				// checkups dated on or after the cut-off, newest question date first, with ties
				// broken by question ssid ascending. The mole filter goes through the checkup
				// join, not through the question table's own mole_id.
				String query = "SELECT DISTINCT " + context.getString(R.string.question_text) + "," + context.getString(R.string.answer_text) +
						" FROM " + table_checkup + "," + context.getString(R.string.table_question) +
						" WHERE " + table_checkup + "." + context.getString(R.string.mole_id) + " = ? AND " + context.getString(R.string.table_question) + "." + context.getString(R.string.date) + " >= ? " +
						" AND " + table_checkup + "." + context.getString(R.string.ssid) + " = " + context.getString(R.string.table_question) + "." + context.getString(R.string.checkup_id) +
						" ORDER BY " + context.getString(R.string.table_question) + "." + context.getString(R.string.date) + " DESC" + ", " + 
						context.getString(R.string.table_question) + "." + context.getString(R.string.ssid) + " ASC";

				final Cursor cursor2 = db.rawQuery(query, new String[] {String.valueOf(checkup.getMole_id()), date});

				if (cursor2.moveToFirst()) 
				{
					do 
					{
						Question question = new Question();
						question.setDescription(cursor2.getString(0));
						question.setAnswer(cursor2.getString(1));
						result.add(question);
					} 
					while (cursor2.moveToNext());
				}
				cursor2.close();
			}
			else
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
			// The null checks let a failure caused by a null checkup still be logged, with -1 and
			// an empty uuid.
			ParseUtils.log(context, e, getClass(), "Exception at getQuestionsList in CheckupDatabaseHandler: " +
				e.getMessage(), checkup != null ? checkup.getSsid() : -1, checkup != null ? checkup.getUuid() : "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
		}
		if (db != null) db.close();
		return result;
	}
	/**
	 * @param question with answer
	 * updates the question, or adds it to the database if it is not there yet
	 */
	public synchronized void addQuestionAnswer (final Question question)
	{
		// The ssid is both written and used as the match key. mole_id is not set, so rows saved
		// here leave that column empty.
		final ContentValues values = new ContentValues();
		values.put(context.getString(R.string.ssid), question.getSsid());
		values.put(context.getString(R.string.checkup_id), question.getCheckup_id());
		values.put(context.getString(R.string.question_text), question.getDescription());
		values.put(context.getString(R.string.answer_text), question.getAnswer());
		values.put(context.getString(R.string.date), question.getDate());

		SQLiteDatabase db = null;

		try 
		{
			db = this.getWritableDatabase();

			// Updates first and inserts only when no row has this ssid, so there is one row per
			// question ssid. Example: a stored ssid gets its text replaced, rowsAffected is 1, and
			// no insert happens.
			final int  rowsAffected = db.update(context.getString(R.string.table_question), values, 
					context.getString(R.string.ssid) + " = ?", new String[] {String.valueOf(question.getSsid())});

			if (rowsAffected <= 0)
			{
				db.insert(context.getString(R.string.table_question), null, values);				
			} 
		}
		catch (Exception e) 
		{
			ParseUtils.log(context, e, getClass(), "Exception at addQuestionAnswer in CheckupDatabaseHandler: " +
					e.getMessage(), question.getSsid(), question.getUuid(), ParseUtils.ActionType.create, SyncEntity.Type.QUESTION);
		}

		if (db != null) db.close();
	}
	
	
	public synchronized void addPolicyAnswer(String text, final int mole_ID)
	{
		// Outside the DermTech build this does nothing.
		if (!WelleLorApplication.isDermTech()) return;
		
		// The policy answer is a question row keyed by mole_id, with no ssid or checkup_id, dated
		// with DateUtil.getDate(0).
		final ContentValues values = new ContentValues();
		values.put(context.getString(R.string.mole_id), mole_ID);
		values.put(context.getString(R.string.answer_text), text);
		values.put(context.getString(R.string.date), DateUtil.getDate(0));
		
		SQLiteDatabase db = null;
		try 
		{
			db = this.getWritableDatabase();

			// Every question row with this mole_id is overwritten, and an insert happens only when
			// none exists. Rows saved by addQuestionAnswer have no mole_id, so they are not
			// matched here.
			final int  rowsAffected = db.update(context.getString(R.string.table_question), values, 
					context.getString(R.string.mole_id) + " = ?", new String[] {String.valueOf(mole_ID)});

			if (rowsAffected <= 0)
			{
				db.insert(context.getString(R.string.table_question), null, values);				
			} 
		}
		catch (Exception e) 
		{
			ParseUtils.log(context, e, getClass(), "Exception at addQuestionAnswer in CheckupDatabaseHandler: " +
					e.getMessage(), -1, "", ParseUtils.ActionType.create, SyncEntity.Type.QUESTION);
		}

		if (db != null) db.close();
	}
	
	public synchronized String getPolicyAnswer(final int mole_ID)
	{
		if (!WelleLorApplication.isDermTech()) return null;
		
		String answer = null;
		
		SQLiteDatabase db = null;
		try
		{
			db = this.getReadableDatabase();
			
			// Takes only the row with the latest date for the mole.
			final Cursor cursor = db.query(context.getString(R.string.table_question), 
					new String[] {context.getString(R.string.answer_text), context.getString(R.string.date)}, 
					context.getString(R.string.mole_id) + " = ?", 
					new String[] {String.valueOf(mole_ID)}, 
					null, 
					null, 
					context.getString(R.string.date) + " DESC", 
					String.valueOf(1));
			
			if (cursor.moveToFirst())
			{
				// An answer whose date SubmissionUtils.isRecentDate rejects is treated as absent,
				// and null is returned.
				if (WelleLorApplication.isDermTech() && !SubmissionUtils.isRecentDate(getString(cursor, 1)))
				{
					answer = null;					
				}
				else
				{
					answer = getString(cursor, 0);	
				}
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, this.getClass(), 
					"Exception at getQuestionsList in CheckupDatabaseHandler: " + e.getMessage(), 
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.CHECKUP);
		}
		if (db != null) db.close();
		
		return answer;
	}
	
	/**
	 * Removes every question row for the mole and returns true only if at least one was deleted.
	 * Because deletes starts at -1, a failure also yields false.
	 */
	protected synchronized boolean deletePolicyAnswer(final int mole_ID)
	{
		if (!WelleLorApplication.isDermTech()) return false;
		
		int deletes = -1;

		SQLiteDatabase db = null;
		try 
		{
			db = this.getWritableDatabase();

			deletes = db.delete(context.getString(R.string.table_question), 
					context.getString(R.string.mole_id) + " = ? ", new String[] {String.valueOf(mole_ID)});
		}
		catch (Exception e) 
		{
			ParseUtils.log(context, e, this.getClass(), 
					"Exception while deleting an object from database in table question in DatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.delete, SyncEntity.Type.OTHER);
		}
		if (db != null) db.close();	
		return deletes > 0;
	}

	
}
