package com.wellelor;

import org.json.JSONException;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Database handler for the spots (moles) of the body map
 */
public class WoundDatabaseHandler extends DatabaseHandler
{
	private static WoundDatabaseHandler db = null;

	public static synchronized WoundDatabaseHandler getInstance(final Context context)
	{
		if (db == null)
		{
			db = new WoundDatabaseHandler(context);
		}
		return db;
	}

	private WoundDatabaseHandler(final Context context)
	{
		super(context);
	}

	/**
	 * Builds the statement that creates the mole table. Column order is load-bearing: getMole
	 * reads the columns by index in this order.
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTable(final Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_mole) + "(" +
				getSyncColumns(context) +
				context.getString(R.string.patient_id) + " INTEGER," +            // 5
				context.getString(R.string.x) + " REAL," +
				context.getString(R.string.y) + " REAL," +
				context.getString(R.string.facing) + " INTEGER," +
				context.getString(R.string.body_side) + " INTEGER," +
				context.getString(R.string.body_site) + " TEXT," +                 // 10
				context.getString(R.string.body_site_main) + " TEXT," +
				context.getString(R.string.tag) + " TEXT," +
				context.getString(R.string.x3d) + " REAL," +
				context.getString(R.string.y3d) + " REAL," +
				context.getString(R.string.z3d) + " REAL," +                       // 15
				context.getString(R.string.xn) + " REAL," +
				context.getString(R.string.yn) + " REAL," +
				context.getString(R.string.zn) + " REAL," +
				context.getString(R.string.mole_type) + " INTEGER," +
				context.getString(R.string.spot_order) + " INTEGER," +             // 20
				context.getString(R.string.creation_date) + " TEXT," +
				context.getString(R.string.color) + " TEXT," +
				context.getString(R.string.color_label) + " TEXT," +
				context.getString(R.string.is_custom_color) + " TEXT," +
				context.getString(R.string.icon) + " TEXT," +                      // 25
				context.getString(R.string.mole_skin_condition) + " TEXT," +
				context.getString(R.string.mole_skin_condition_other) + " TEXT," +
				context.getString(R.string.can_edit) + " TEXT," +
				context.getString(R.string.creator) + " TEXT" +                    // 29
				")";
	}

	/**
	 * Reads one row of the mole table.
	 */
	private Wound getMole(final Cursor cursor)
	{
		Wound mole = new Wound();
		mole.setId(getInteger(cursor, 0));
		setSyncEntity(cursor, mole);
		mole.setPatient_id(getInteger(cursor, 5));
		mole.setX(cursor.getFloat(6));
		mole.setY(cursor.getFloat(7));
		mole.setFacing(getInteger(cursor, 8));
		mole.setBody_side(getInteger(cursor, 9));
		mole.setBody_site(cursor.getString(10));
		mole.setBody_site_main(cursor.getString(11));
		mole.setTag(cursor.getString(12));
		mole.setX3d(cursor.getFloat(13));
		mole.setY3d(cursor.getFloat(14));
		mole.setZ3d(cursor.getFloat(15));
		mole.setXn(cursor.getFloat(16));
		mole.setYn(cursor.getFloat(17));
		mole.setZn(cursor.getFloat(18));
		mole.setType(getInteger(cursor, 19));
		mole.setSpot_order(getInteger(cursor, 20));
		mole.setCreation_date(cursor.getString(21));
		mole.setColor(cursor.getString(22));
		mole.setColor_label(cursor.getString(23));
		mole.setIs_custom_color(getString(cursor, 24).equals(String.valueOf(true)));
		// The icon is compared with resource names by callers, so it is never null.
		mole.setIcon(getString(cursor, 25));
		mole.setSkin_condition(cursor.getString(26));
		mole.setSkin_condition_other(cursor.getString(27));
		mole.setCan_edit(getString(cursor, 28).equals(String.valueOf(true)));
		mole.setCreator(cursor.getString(29));
		return mole;
	}

	/**
	 * @param mole to store
	 * @return true when the mole was written
	 */
	public synchronized boolean addMole(final Wound mole)
	{
		return addMole(mole, false);
	}

	/**
	 * @param mole to store
	 * @param isNew true for a spot just added on the body map, which is inserted directly
	 * @return true when the mole was written
	 */
	public synchronized boolean addMole(final Wound mole, final boolean isNew)
	{
		final ContentValues values = new ContentValues();
		putSyncValues(values, mole);
		values.put(context.getString(R.string.patient_id), mole.getPatient_id());
		values.put(context.getString(R.string.x), mole.getX());
		values.put(context.getString(R.string.y), mole.getY());
		values.put(context.getString(R.string.facing), mole.getFacing());
		values.put(context.getString(R.string.body_side), mole.getBody_side());
		values.put(context.getString(R.string.body_site), mole.getBody_site());
		values.put(context.getString(R.string.body_site_main), mole.getBody_site_main());
		values.put(context.getString(R.string.tag), mole.getTag());
		values.put(context.getString(R.string.x3d), mole.getX3d());
		values.put(context.getString(R.string.y3d), mole.getY3d());
		values.put(context.getString(R.string.z3d), mole.getZ3d());
		values.put(context.getString(R.string.xn), mole.getXn());
		values.put(context.getString(R.string.yn), mole.getYn());
		values.put(context.getString(R.string.zn), mole.getZn());
		values.put(context.getString(R.string.mole_type), mole.getType());
		values.put(context.getString(R.string.spot_order), mole.getSpot_order());
		values.put(context.getString(R.string.creation_date), mole.getCreation_date());
		values.put(context.getString(R.string.color), mole.getColor());
		values.put(context.getString(R.string.color_label), mole.getColor_label());
		values.put(context.getString(R.string.is_custom_color), String.valueOf(mole.isIs_custom_color()));
		values.put(context.getString(R.string.icon), mole.getIcon());
		values.put(context.getString(R.string.mole_skin_condition), mole.getSkin_condition());
		values.put(context.getString(R.string.mole_skin_condition_other), mole.getSkin_condition_other());
		values.put(context.getString(R.string.can_edit), String.valueOf(mole.isCan_edit()));
		values.put(context.getString(R.string.creator), mole.getCreator());

		return add(mole, values, isNew, table_mole);
	}

	/**
	 * @return true when the mole's row was removed
	 */
	public synchronized boolean removeMole(final Wound mole)
	{
		return delete(mole, table_mole);
	}

	/**
	 * @param ssid of the mole
	 * @return the mole, deleted or not, null when it is not stored
	 */
	public synchronized Wound getMole(final int ssid)
	{
		return getMole(context.getString(R.string.ssid), String.valueOf(ssid));
	}

	/**
	 * @return the stored mole with the ssid of the given one, or with its uuid when no row has the
	 * ssid; null when neither is stored or the argument is null
	 */
	public synchronized Wound getMole(final Wound mole)
	{
		if (mole == null) return null;
		Wound result = getMole(context.getString(R.string.ssid), String.valueOf(mole.getSsid()));
		if (result == null && mole.getUuid() != null)
			result = getMole(context.getString(R.string.uuid), mole.getUuid());
		return result;
	}

	/**
	 * @param title column name; it is put into the SQL, only value is bound
	 * @param value to match
	 * @return first mole whose column matches, null when there is none
	 */
	public synchronized Wound getMole(final String title, final String value)
	{
		Wound result = null;
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_mole, null, title + " = ?", new String[] {value},
					null, null, null, String.valueOf(1));
			if (cursor.moveToFirst())
				result = getMole(cursor);
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getMole in WoundDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.MOLE);
		}
		if (db != null) db.close();
		return result;
	}

	/**
	 * @return the patient's moles not marked deleted, grouped by main body site and then in spot
	 * order
	 */
	public synchronized ArrayList<Wound> getMoleList(final Patient patient)
	{
		return getMoleList(patient, context.getString(R.string.body_site_main) + " ASC, " +
				context.getString(R.string.spot_order) + " ASC");
	}

	/**
	 * @return the patient's moles, most recently updated first; a mole counts as updated by its
	 * own changes and those of its last checkup and diagnosis (Mole.getLastUpdateDate)
	 */
	public synchronized ArrayList<Wound> getMoleListByDate(final Patient patient)
	{
		final ArrayList<Wound> list = getMoleList(patient, context.getString(R.string.last_modified) + " DESC");
		final Map<Wound, String> dates = new IdentityHashMap<>();
		for (Wound mole : list)
			dates.put(mole, mole.getLastUpdateDate(context));
		// Stable sort, so moles with equal dates keep their last_modified order.
		Collections.sort(list, (a, b) -> {
			String dateA = dates.get(a), dateB = dates.get(b);
			if (DateUtil.isDateAfter(dateA, dateB)) return -1;
			if (DateUtil.isDateAfter(dateB, dateA)) return 1;
			return 0;
		});
		return list;
	}

	/**
	 * @return the patient's moles, newest first
	 */
	public synchronized ArrayList<Wound> getMoleListByDateCreated(final Patient patient)
	{
		return getMoleList(patient, context.getString(R.string.creation_date) + " DESC");
	}

	/**
	 * @return the patient's moles grouped by spot color, each group in spot order
	 */
	public synchronized ArrayList<Wound> getMoleListBySpotColor(final Patient patient)
	{
		return getMoleList(patient, context.getString(R.string.color_label) + " ASC, " +
				context.getString(R.string.spot_order) + " ASC");
	}

	private synchronized ArrayList<Wound> getMoleList(final Patient patient, final String orderBy)
	{
		final ArrayList<Wound> list = new ArrayList<>();
		if (patient == null) return list;

		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_mole, null,
					context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?",
					new String[] {String.valueOf(patient.getSsid()), String.valueOf(false)},
					null, null, orderBy, null);
			if (cursor.moveToFirst())
			{
				do
				{
					list.add(getMole(cursor));
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getMoleList in WoundDatabaseHandler: " + e.getMessage(),
					patient.getSsid(), "", ParseUtils.ActionType.read, SyncEntity.Type.MOLE);
		}
		if (db != null) db.close();
		return list;
	}

	/**
	 * @return the spot order for a new mole of the patient: one more than the highest in use, 1
	 * for the first mole
	 * @throws JSONException declared for BodyMapActivity's caller, which handles it; not thrown here
	 */
	public synchronized int getOrder(final Patient patient) throws JSONException
	{
		int order = 1;
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.rawQuery("SELECT MAX(" + context.getString(R.string.spot_order) + ") FROM " + table_mole +
					" WHERE " + context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?",
					new String[] {String.valueOf(patient.getSsid()), String.valueOf(false)});
			if (cursor.moveToFirst() && !cursor.isNull(0))
				order = cursor.getInt(0) + 1;
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getOrder in WoundDatabaseHandler: " + e.getMessage(),
					patient.getSsid(), "", ParseUtils.ActionType.read, SyncEntity.Type.MOLE);
		}
		if (db != null) db.close();
		return order;
	}
}
