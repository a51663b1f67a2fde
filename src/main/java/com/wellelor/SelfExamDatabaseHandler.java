package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Database handler for the patients' ABCD self exams of checkups
 */
public class SelfExamDatabaseHandler extends DatabaseHandler
{
	private static SelfExamDatabaseHandler db = null;

	/**
	 * Column names of the nine steps, in order.
	 */
	private static final int[] STEPS = {R.string.step1, R.string.step2, R.string.step3, R.string.step4,
			R.string.step5, R.string.step6, R.string.step7, R.string.step8, R.string.step9};

	public static synchronized SelfExamDatabaseHandler getInstance(final Context context)
	{
		if (db == null)
		{
			db = new SelfExamDatabaseHandler(context);
		}
		return db;
	}

	private SelfExamDatabaseHandler(final Context context)
	{
		super(context);
	}

	/**
	 * Builds the statement that creates the self exam table. Column order is load-bearing:
	 * getSelfExamList reads by index in this order.
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTable(final Context context)
	{
		StringBuilder steps = new StringBuilder();
		for (int step : STEPS)
			steps.append(",").append(context.getString(step)).append(" INTEGER");     // 8 to 16
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_self_exam) + "(" +
				getSyncColumns(context) +
				context.getString(R.string.patient_id) + " INTEGER," +              // 5
				context.getString(R.string.checkup_id) + " INTEGER," +
				context.getString(R.string.date) + " TEXT" +
				steps +
				")";
	}

	/**
	 * @return true when the self exam was written
	 */
	public synchronized boolean addSelfExam(final SelfExam selfExam)
	{
		return addSelfExam(selfExam, false);
	}

	/**
	 * @param isNew true for a self exam just made, which is inserted directly
	 * @return true when the self exam was written
	 */
	public synchronized boolean addSelfExam(final SelfExam selfExam, final boolean isNew)
	{
		final int[] steps = {selfExam.getStep1(), selfExam.getStep2(), selfExam.getStep3(), selfExam.getStep4(),
				selfExam.getStep5(), selfExam.getStep6(), selfExam.getStep7(), selfExam.getStep8(), selfExam.getStep9()};

		final ContentValues values = new ContentValues();
		putSyncValues(values, selfExam);
		values.put(context.getString(R.string.patient_id), selfExam.getPatient_id());
		values.put(context.getString(R.string.checkup_id), selfExam.getCheckup_id());
		values.put(context.getString(R.string.date), selfExam.getDate());
		for (int i = 0; i < STEPS.length; i++)
			values.put(context.getString(STEPS[i]), steps[i]);

		return add(selfExam, values, isNew, table_self_exam);
	}

	/**
	 * @return true when the self exam's row was removed
	 */
	public synchronized boolean removeSelfExam(final SelfExam selfExam)
	{
		return delete(selfExam, table_self_exam);
	}

	/**
	 * @return the checkup's self exams not marked deleted, newest first
	 */
	public synchronized List<SelfExam> getSelfExamList(final Checkup checkup)
	{
		final List<SelfExam> list = new ArrayList<>();
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_self_exam, null,
					context.getString(R.string.checkup_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?",
					new String[] {String.valueOf(checkup.getSsid()), String.valueOf(false)},
					null, null, context.getString(R.string.date) + " DESC", null);
			if (cursor.moveToFirst())
			{
				do
				{
					SelfExam selfExam = new SelfExam();
					selfExam.setId(getInteger(cursor, 0));
					setSyncEntity(cursor, selfExam);
					selfExam.setPatient_id(getInteger(cursor, 5));
					selfExam.setCheckup_id(getInteger(cursor, 6));
					selfExam.setDate(cursor.getString(7));
					selfExam.setStep1(getInteger(cursor, 8));
					selfExam.setStep2(getInteger(cursor, 9));
					selfExam.setStep3(getInteger(cursor, 10));
					selfExam.setStep4(getInteger(cursor, 11));
					selfExam.setStep5(getInteger(cursor, 12));
					selfExam.setStep6(getInteger(cursor, 13));
					selfExam.setStep7(getInteger(cursor, 14));
					selfExam.setStep8(getInteger(cursor, 15));
					selfExam.setStep9(getInteger(cursor, 16));
					list.add(selfExam);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getSelfExamList in SelfExamDatabaseHandler: " + e.getMessage(),
					checkup.getSsid(), checkup.getUuid() == null ? "" : checkup.getUuid(), ParseUtils.ActionType.read, SyncEntity.Type.SELF_EXAM);
		}
		if (db != null) db.close();
		return list;
	}
}
