package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Database handler for the doctors' diagnoses of checkups and the diagnosis types (names of
 * conditions) used in them
 */
public class DiagnosisDatabaseHandler extends DatabaseHandler
{
	private static DiagnosisDatabaseHandler db = null;

	public static synchronized DiagnosisDatabaseHandler getInstance(final Context context)
	{
		if (db == null)
		{
			db = new DiagnosisDatabaseHandler(context);
		}
		return db;
	}

	private DiagnosisDatabaseHandler(final Context context)
	{
		super(context);
	}

	/**
	 * Builds the statement that creates the diagnosis table. Column order is load-bearing: the
	 * readers read by index in this order. The columns carry the names of the server's JSON keys
	 * (e.g. amendment_tag holds the ssid of the diagnosis an amendment replaces). Booleans are
	 * stored as the TEXT "true" or "false".
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTable(final Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_diagnosis) + "(" +
				getSyncColumns(context) +
				context.getString(R.string.checkup_id) + " INTEGER," +              // 5
				context.getString(R.string.patient_id) + " INTEGER," +
				context.getString(R.string.doctor_id) + " INTEGER," +
				context.getString(R.string.referred_doctor_id) + " INTEGER," +
				context.getString(R.string.parent_diagnosis_id) + " INTEGER," +
				context.getString(R.string.status_id) + " INTEGER," +               // 10
				context.getString(R.string.interval) + " INTEGER," +
				context.getString(R.string.is_on_site) + " TEXT," +
				context.getString(R.string.doctor) + " TEXT," +
				context.getString(R.string.notes) + " TEXT," +
				context.getString(R.string.date) + " TEXT," +                       // 15
				context.getString(R.string.is_office_visit) + " TEXT," +
				context.getString(R.string.diagnosis_visit_type) + " INTEGER," +
				context.getString(R.string.biopsy_type) + " TEXT," +
				context.getString(R.string.primary_diagnosis_id) + " INTEGER," +
				context.getString(R.string.primary_diagnosis_name) + " TEXT," +     // 20
				context.getString(R.string.secondary_diagnosis_id) + " INTEGER," +
				context.getString(R.string.secondary_diagnosis_name) + " TEXT," +
				context.getString(R.string.tertiary_diagnosis_id) + " INTEGER," +
				context.getString(R.string.tertiary_diagnosis_name) + " TEXT," +
				context.getString(R.string.biopsy_date) + " TEXT," +                // 25
				context.getString(R.string.result_date) + " TEXT," +
				context.getString(R.string.access_token) + " TEXT," +
				context.getString(R.string.custom_date_key) + " TEXT," +
				context.getString(R.string.amendment_tag) + " INTEGER," +
				context.getString(R.string.diagnosis_prescriptions) + " TEXT," +    // 30
				context.getString(R.string.lab_report_url) + " TEXT," +
				context.getString(R.string.creation_date) + " TEXT" +               // 32
				")";
	}

	/**
	 * Builds the statement that creates the diagnosis type table; a type is known by its name.
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTableType(final Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_diagnosis_type) + "(" +
				context.getString(R.string.id) + " INTEGER," +
				context.getString(R.string.name) + " TEXT," +
				context.getString(R.string.category) + " INTEGER" +
				")";
	}

	/**
	 * Reads one row of the diagnosis table.
	 */
	private Diagnosis getDiagnosis(final Cursor cursor)
	{
		final String TRUE = String.valueOf(true);
		Diagnosis diagnosis = new Diagnosis();
		diagnosis.setId(getInteger(cursor, 0));
		setSyncEntity(cursor, diagnosis);
		diagnosis.setCheckup_id(getInteger(cursor, 5));
		diagnosis.setPatient_id(getInteger(cursor, 6));
		diagnosis.setDoctor_id(getInteger(cursor, 7));
		diagnosis.setReferred_doctor_id(getInteger(cursor, 8));
		diagnosis.setParent_diagnosis_id(getInteger(cursor, 9));
		diagnosis.setStatus_id(getInteger(cursor, 10));
		diagnosis.setInterval(getInteger(cursor, 11));
		diagnosis.setIs_on_site(getString(cursor, 12).equals(TRUE));
		diagnosis.setDoctor(cursor.getString(13));
		diagnosis.setNotes(cursor.getString(14));
		diagnosis.setDate(cursor.getString(15));
		diagnosis.setIs_office_visit(getString(cursor, 16).equals(TRUE));
		diagnosis.setDiagnosis_type(getInteger(cursor, 17));
		diagnosis.setBiopsy_type(cursor.getString(18));
		diagnosis.setPrimary_diagnosis(getDiagnosisType(cursor, 19));
		diagnosis.setSecondary_diagnosis(getDiagnosisType(cursor, 21));
		diagnosis.setTertiary_diagnosis(getDiagnosisType(cursor, 23));
		diagnosis.setBiopsy_date(cursor.getString(25));
		diagnosis.setResult_date(cursor.getString(26));
		diagnosis.setAccess_token(cursor.getString(27));
		diagnosis.setCustomFollowupDate(cursor.getString(28));
		diagnosis.setAmended_diagnosis_id(getInteger(cursor, 29));
		diagnosis.setPrescriptions(cursor.getString(30));
		diagnosis.setLab_report_url(cursor.getString(31));
		diagnosis.setCreation_date(cursor.getString(32));
		return diagnosis;
	}

	/**
	 * @param column of the type's id; its name is in the next column
	 * @return the type, null when no name is stored
	 */
	private DiagnosisType getDiagnosisType(final Cursor cursor, final int column)
	{
		if (cursor.isNull(column + 1))
			return null;
		DiagnosisType type = new DiagnosisType();
		type.setId(getInteger(cursor, column));
		type.setName(cursor.getString(column + 1));
		return type;
	}

	private void putDiagnosisType(final ContentValues values, final int idKey, final int nameKey, final DiagnosisType type)
	{
		values.put(context.getString(idKey), type != null ? type.getId() : 0);
		values.put(context.getString(nameKey), type != null ? type.getName() : null);
	}

	/**
	 * @return true when the diagnosis was written
	 */
	public synchronized boolean addDiagnosis(final Diagnosis diagnosis)
	{
		return addDiagnosis(diagnosis, false);
	}

	/**
	 * @param isNew true for a diagnosis just made, which is inserted directly
	 * @return true when the diagnosis was written
	 */
	public synchronized boolean addDiagnosis(final Diagnosis diagnosis, final boolean isNew)
	{
		final ContentValues values = new ContentValues();
		putSyncValues(values, diagnosis);
		values.put(context.getString(R.string.checkup_id), diagnosis.getCheckup_id());
		values.put(context.getString(R.string.patient_id), diagnosis.getPatient_id());
		values.put(context.getString(R.string.doctor_id), diagnosis.getDoctor_id());
		values.put(context.getString(R.string.referred_doctor_id), diagnosis.getReferred_doctor_id());
		values.put(context.getString(R.string.parent_diagnosis_id), diagnosis.getParent_diagnosis_id());
		values.put(context.getString(R.string.status_id), diagnosis.getStatus_id());
		values.put(context.getString(R.string.interval), diagnosis.getInterval());
		values.put(context.getString(R.string.is_on_site), String.valueOf(diagnosis.getIs_on_site()));
		values.put(context.getString(R.string.doctor), diagnosis.getDoctor());
		values.put(context.getString(R.string.notes), diagnosis.getNotes());
		values.put(context.getString(R.string.date), diagnosis.getDate());
		values.put(context.getString(R.string.is_office_visit), String.valueOf(diagnosis.getIs_office_visit()));
		values.put(context.getString(R.string.diagnosis_visit_type), diagnosis.getDiagnosis_type());
		values.put(context.getString(R.string.biopsy_type), diagnosis.getBiopsy_type());
		// The getters give null for a type without a name, which is then stored as none.
		putDiagnosisType(values, R.string.primary_diagnosis_id, R.string.primary_diagnosis_name, diagnosis.getPrimary_diagnosis());
		putDiagnosisType(values, R.string.secondary_diagnosis_id, R.string.secondary_diagnosis_name, diagnosis.getSecondary_diagnosis());
		putDiagnosisType(values, R.string.tertiary_diagnosis_id, R.string.tertiary_diagnosis_name, diagnosis.getTertiary_diagnosis());
		values.put(context.getString(R.string.biopsy_date), diagnosis.getBiopsy_date());
		values.put(context.getString(R.string.result_date), diagnosis.getResult_date());
		values.put(context.getString(R.string.access_token), diagnosis.getAccess_token());
		values.put(context.getString(R.string.custom_date_key), diagnosis.getCustomFollowupDate());
		values.put(context.getString(R.string.amendment_tag), diagnosis.getAmended_diagnosis_id());
		values.put(context.getString(R.string.diagnosis_prescriptions), diagnosis.getPrescriptions());
		values.put(context.getString(R.string.lab_report_url), diagnosis.getLab_report_url());
		values.put(context.getString(R.string.creation_date), diagnosis.getCreation_date());

		return add(diagnosis, values, isNew, table_diagnosis);
	}

	/**
	 * @return true when the diagnosis's row was removed
	 */
	public synchronized boolean removeDiagnosis(final Diagnosis diagnosis)
	{
		return delete(diagnosis, table_diagnosis);
	}

	/**
	 * Runs a query on the diagnosis table joined with the checkup table (so that the diagnoses of
	 * a spot can be selected by the checkup's mole_id). Deleted diagnoses are left out.
	 *
	 * @param where   condition on the joined tables, values as ? placeholders
	 * @param orderBy order of the result
	 * @param limit   maximum number of diagnoses, 0 for all
	 */
	private synchronized List<Diagnosis> getDiagnosisList(final String where, final String[] args, final String orderBy, final int limit)
	{
		final List<Diagnosis> list = new ArrayList<>();
		String query = "SELECT " + table_diagnosis + ".* FROM " + table_diagnosis +
				" LEFT JOIN " + table_checkup + " ON " + table_diagnosis + "." + context.getString(R.string.checkup_id) +
				" = " + table_checkup + "." + context.getString(R.string.ssid) +
				" WHERE " + table_diagnosis + "." + context.getString(R.string.is_deleted) + " = ? AND " + where +
				" ORDER BY " + orderBy;
		if (limit > 0)
			query += " LIMIT " + limit;

		final String[] allArgs = new String[args.length + 1];
		allArgs[0] = String.valueOf(false);
		System.arraycopy(args, 0, allArgs, 1, args.length);

		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.rawQuery(query, allArgs);
			if (cursor.moveToFirst())
			{
				do
				{
					list.add(getDiagnosis(cursor));
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getDiagnosisList in DiagnosisDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS);
		}
		if (db != null) db.close();
		return list;
	}

	private String column(final int key)
	{
		return table_diagnosis + "." + context.getString(key);
	}

	/**
	 * Newest diagnosis first: by date, then by last change.
	 */
	private String newestFirst()
	{
		return column(R.string.date) + " DESC, " + column(R.string.last_modified) + " DESC";
	}

	/**
	 * @return the checkup's diagnoses, newest first
	 */
	public synchronized List<Diagnosis> getDiagnosisList(final Checkup checkup)
	{
		return getDiagnosisList(column(R.string.checkup_id) + " = ?", new String[] {String.valueOf(checkup.getSsid())}, newestFirst(), 0);
	}

	/**
	 * @param checkup_ssid ssid of the checkup
	 * @return the checkup's newest diagnosis, placeholders included; null when it has none
	 */
	public synchronized Diagnosis getLastDiagnosis(final int checkup_ssid)
	{
		return getLastDiagnosis(context.getString(R.string.checkup_id), checkup_ssid, true);
	}

	/**
	 * @param title column name of the diagnosis table; it is put into the SQL, only value is bound
	 * @param include_temporary false to leave out placeholder diagnoses (status -1), which stand
	 *                          for a submission not yet assessed
	 * @return the newest matching diagnosis, null when there is none
	 */
	public synchronized Diagnosis getLastDiagnosis(final String title, final int value, final boolean include_temporary)
	{
		String where = table_diagnosis + "." + title + " = ?";
		String[] args = new String[] {String.valueOf(value)};
		if (!include_temporary)
		{
			where += " AND " + column(R.string.status_id) + " != ?";
			args = new String[] {String.valueOf(value), String.valueOf(Diagnosis.placeholder)};
		}
		final List<Diagnosis> list = getDiagnosisList(where, args, newestFirst(), 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param title column name of the diagnosis table; it is put into the SQL, only value is bound
	 * @return the most recently changed matching diagnosis, null when there is none
	 */
	public synchronized Diagnosis getLatestDiagnosis(final String title, final String value)
	{
		final List<Diagnosis> list = getDiagnosisList(table_diagnosis + "." + title + " = ?", new String[] {value},
				column(R.string.last_modified) + " DESC, " + column(R.string.date) + " DESC", 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the newest diagnosis over all checkups of the spot, placeholders included; null
	 * when the spot has none
	 */
	public synchronized Diagnosis getLastDiagnosisStatus(final Mole mole)
	{
		final List<Diagnosis> list = getDiagnosisList(table_checkup + "." + context.getString(R.string.mole_id) + " = ?",
				new String[] {String.valueOf(mole.getSsid())}, newestFirst(), 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the biopsy date of the checkup's newest diagnosis that has one, as the date picker
	 * shows it; "" when there is none
	 */
	public synchronized String getLastDateBiopsyDiagnosis(final Checkup checkup)
	{
		final List<Diagnosis> list = getDiagnosisList(column(R.string.checkup_id) + " = ? AND " +
						column(R.string.biopsy_date) + " IS NOT NULL AND " + column(R.string.biopsy_date) + " NOT IN (?, ?)",
				new String[] {String.valueOf(checkup.getSsid()), "", "null"}, newestFirst(), 1);
		return list.isEmpty() ? "" : DateUtil.getDatePickerDateFormatted(list.get(0).getBiopsy_date());
	}

	/**
	 * @return the stored diagnosis with the ssid of the given one, or with its uuid when no row
	 * has the ssid; null when neither is stored or the argument is null
	 */
	public synchronized Diagnosis getDiagnosis(final Diagnosis diagnosis)
	{
		if (diagnosis == null) return null;
		Diagnosis result = getDiagnosis(context.getString(R.string.ssid), String.valueOf(diagnosis.getSsid()));
		if (result == null && diagnosis.getUuid() != null)
			result = getDiagnosis(context.getString(R.string.uuid), diagnosis.getUuid());
		return result;
	}

	public synchronized Diagnosis getDiagnosis(final int ssid)
	{
		return getDiagnosis(context.getString(R.string.ssid), String.valueOf(ssid));
	}

	/**
	 * @param title column name of the diagnosis table; it is put into the SQL, only value is bound
	 * @return the first matching diagnosis that is not deleted, null when there is none
	 */
	public synchronized Diagnosis getDiagnosis(final String title, final String value)
	{
		final List<Diagnosis> list = getDiagnosisList(table_diagnosis + "." + title + " = ?", new String[] {value}, newestFirst(), 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the name of the doctor who made the diagnosis (see Diagnosis.getDoctor(Context))
	 */
	public String getDoctorName(final Diagnosis diagnosis)
	{
		return diagnosis.getDoctor(context);
	}

	/**
	 * A referral from one doctor to another is allowed unless the first has already referred the
	 * checkup to the second, which keeps a case from going round in circles. With to_doctor 0 it
	 * tells whether the doctor has not yet assessed the checkup without a referral.
	 */
	public synchronized boolean checkReferralAllowed(final int from_doctor, final int to_doctor, final Checkup checkup)
	{
		final List<Diagnosis> list = getDiagnosisList(column(R.string.checkup_id) + " = ? AND " +
						column(R.string.doctor_id) + " = ? AND " + column(R.string.referred_doctor_id) + " = ?",
				new String[] {String.valueOf(checkup.getSsid()), String.valueOf(from_doctor), String.valueOf(to_doctor)},
				newestFirst(), 1);
		return list.isEmpty();
	}

	/**
	 * Adds the diagnoses changed on the server since the patient's previous sync to the news, as
	 * assessments to read. Nothing is added before the first sync (no date yet), when every
	 * diagnosis is old.
	 *
	 * @param last_date the patient's last sync date before this sync, in stored form
	 * @return the news items added
	 */
	public List<NewsItem> getNews(final String last_date)
	{
		final List<NewsItem> news = new ArrayList<>();
		if (last_date == null || last_date.isEmpty() || last_date.equals("null") || last_date.equals(DateUtil.getDate(1)))
			return news;

		// The query holds this handler only while reading; the names are worked out afterwards,
		// since they may read other handlers.
		final List<Diagnosis> diagnoses = getDiagnosisList(column(R.string.last_modified) + " > ? AND " +
				column(R.string.status_id) + " != ?", new String[] {last_date, String.valueOf(Diagnosis.placeholder)}, newestFirst(), 0);
		final NewsItemDatabaseHandler newsDB = new NewsItemDatabaseHandler(context);
		for (Diagnosis diagnosis : diagnoses)
		{
			NewsItem item = new NewsItem();
			item.setId(diagnosis.getSsid());
			item.setPatient_id(diagnosis.getPatient_id());
			item.setType(NewsItem.Type.diagnosis.name());
			item.setAction(String.valueOf(diagnosis.getSsid()));
			item.setTitle(diagnosis.getDiagnosisNameOrRecommendation(context));
			item.setContent(diagnosis.getNotes());
			item.setDate(diagnosis.getDate());
			item.setImage(new byte[0]);
			newsDB.addNews(item);
			news.add(item);
		}
		return news;
	}

	/**
	 * Stores a diagnosis type, or updates the stored type of the same name.
	 */
	public synchronized void addDiagnosisType(final DiagnosisType type)
	{
		if (type == null || type.getName() == null) return;

		final ContentValues values = new ContentValues();
		values.put(context.getString(R.string.id), type.getId());
		values.put(context.getString(R.string.name), type.getName());
		values.put(context.getString(R.string.category), type.getCategory());

		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			if (db.update(table_diagnosis_type, values, context.getString(R.string.name) + " = ?", new String[] {type.getName()}) <= 0)
				db.insert(table_diagnosis_type, null, values);
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at addDiagnosisType in DiagnosisDatabaseHandler: " + e.getMessage(),
					type.getId(), "", ParseUtils.ActionType.create, SyncEntity.Type.DIAGNOSIS);
		}
		if (db != null) db.close();
	}

	/**
	 * @return the stored diagnosis types by name
	 */
	public synchronized List<DiagnosisType> getDiagnosisTypeList()
	{
		final List<DiagnosisType> list = new ArrayList<>();
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_diagnosis_type,
					new String[] {context.getString(R.string.id), context.getString(R.string.name), context.getString(R.string.category)},
					null, null, null, null, context.getString(R.string.name) + " COLLATE NOCASE ASC");
			if (cursor.moveToFirst())
			{
				do
				{
					DiagnosisType type = new DiagnosisType();
					type.setId(getInteger(cursor, 0));
					type.setName(cursor.getString(1));
					type.setCategory(getInteger(cursor, 2));
					list.add(type);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getDiagnosisTypeList in DiagnosisDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS);
		}
		if (db != null) db.close();
		return list;
	}
}
