package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Database handler for the full-body (body part) photos and the lesions marked on them. Photo
 * bytes are stored encrypted, as in ImageDatabaseHandler.
 */
public class BodyPartDatabaseHandler extends DatabaseHandler
{
	private static BodyPartDatabaseHandler db = null;

	public static synchronized BodyPartDatabaseHandler getInstance(final Context context)
	{
		if (db == null)
		{
			db = new BodyPartDatabaseHandler(context);
		}
		return db;
	}

	private BodyPartDatabaseHandler(final Context context)
	{
		super(context);
	}

	/**
	 * Builds the statement that creates the body part image table. Column order is load-bearing:
	 * getImage(Cursor) reads by index, and the lists leave out the last column (fullsize).
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTableImage(final Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_body_part_image) + "(" +
				getSyncColumns(context) +
				context.getString(R.string.patient_id) + " INTEGER," +        // 5
				context.getString(R.string.image) + " TEXT," +
				context.getString(R.string.date) + " TEXT," +
				context.getString(R.string.specs) + " TEXT," +
				context.getString(R.string.image_type) + " INTEGER," +
				context.getString(R.string.body_site) + " INTEGER," +         // 10
				context.getString(R.string.facing) + " INTEGER," +
				context.getString(R.string.body_side) + " INTEGER," +
				context.getString(R.string.thumbnail) + " BLOB," +
				context.getString(R.string.fullsize) + " BLOB" +              // 14
				")";
	}

	/**
	 * Builds the statement that creates the table of lesions marked on body part photos.
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTableMole(final Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_body_part_mole) + "(" +
				getSyncColumns(context) +
				context.getString(R.string.image_id) + " INTEGER," +          // 5
				context.getString(R.string.mole_id) + " INTEGER," +
				context.getString(R.string.x) + " REAL," +
				context.getString(R.string.y) + " REAL," +
				context.getString(R.string.date) + " TEXT" +                  // 9
				")";
	}

	private String[] getListColumns()
	{
		return new String[] {
				context.getString(R.string.id), context.getString(R.string.ssid), context.getString(R.string.uuid),
				context.getString(R.string.last_modified), context.getString(R.string.is_deleted),
				context.getString(R.string.patient_id), context.getString(R.string.image), context.getString(R.string.date),
				context.getString(R.string.specs), context.getString(R.string.image_type), context.getString(R.string.body_site),
				context.getString(R.string.facing), context.getString(R.string.body_side), context.getString(R.string.thumbnail)};
	}

	/**
	 * Reads one row; the full-size bytes only when the cursor has that column.
	 */
	private BodyPartImage getImage(final Cursor cursor)
	{
		BodyPartImage image = new BodyPartImage();
		image.setId(getInteger(cursor, 0));
		setSyncEntity(cursor, image);
		image.setPatient_id(getInteger(cursor, 5));
		image.setImage(cursor.getString(6));
		image.setDate(cursor.getString(7));
		image.setSpecs(cursor.getString(8));
		image.setImage_type(getInteger(cursor, 9));
		image.setBody_site(getInteger(cursor, 10));
		image.setFacing(getInteger(cursor, 11));
		image.setBody_side(getInteger(cursor, 12));
		image.setThumbnail(decrypt(getBlob(cursor, 13)));
		if (cursor.getColumnCount() > 14)
			image.setFullsize(decrypt(getBlob(cursor, 14)));
		return image;
	}

	/**
	 * @param image to store; its photo bytes are written only when present, so a copy without
	 *              them keeps the stored ones
	 * @return true when the image was written
	 */
	public synchronized boolean addImage(final BodyPartImage image)
	{
		final ContentValues values = new ContentValues();
		putSyncValues(values, image);
		values.put(context.getString(R.string.patient_id), image.getPatient_id());
		values.put(context.getString(R.string.image), image.getImage());
		values.put(context.getString(R.string.date), image.getDate());
		values.put(context.getString(R.string.specs), image.getSpecs());
		values.put(context.getString(R.string.image_type), image.getImage_type().ordinal());
		values.put(context.getString(R.string.body_site), image.getBody_site());
		values.put(context.getString(R.string.facing), image.getFacing());
		values.put(context.getString(R.string.body_side), image.getBody_side());
		if (image.getThumbnail() != null && image.getThumbnail().length > 0)
			values.put(context.getString(R.string.thumbnail), encrypt(image.getThumbnail()));
		if (image.getFullsize() != null && image.getFullsize().length > 0)
			values.put(context.getString(R.string.fullsize), encrypt(image.getFullsize()));

		return add(image, values, false, table_body_part_image);
	}

	/**
	 * @return the image with its full-size bytes, null when it is not stored
	 */
	public synchronized BodyPartImage getImage(final int ssid)
	{
		return getImage(context.getString(R.string.ssid), String.valueOf(ssid));
	}

	/**
	 * @return the stored image with the ssid of the given one, or with its uuid when no row has
	 * the ssid; null when neither is stored or the argument is null
	 */
	public synchronized BodyPartImage getImage(final BodyPartImage image)
	{
		if (image == null) return null;
		BodyPartImage result = getImage(context.getString(R.string.ssid), String.valueOf(image.getSsid()));
		if (result == null && image.getUuid() != null)
			result = getImage(context.getString(R.string.uuid), image.getUuid());
		return result;
	}

	/**
	 * @param title column name; it is put into the SQL, only value is bound
	 * @return the first matching image with its full-size bytes, null when there is none
	 */
	public synchronized BodyPartImage getImage(final String title, final String value)
	{
		BodyPartImage result = null;
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_body_part_image, null, title + " = ?", new String[] {value},
					null, null, null, String.valueOf(1));
			try
			{
				if (cursor.moveToFirst())
					result = getImage(cursor);
			}
			finally
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getImage in BodyPartDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.BODY_PART_IMAGE);
		}
		if (db != null) db.close();
		return result;
	}

	/**
	 * Condition selecting the patient's images that are not deleted, placed on the given body
	 * part. -1 for site, facing or side matches any value.
	 */
	private String getSelection(final int patient_id, final int body_site, final int facing, final int body_side, final List<String> args)
	{
		String selection = context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?";
		args.add(String.valueOf(patient_id));
		args.add(String.valueOf(false));
		selection += getPartSelection(body_site, facing, body_side, args);
		return selection;
	}

	private String getPartSelection(final int body_site, final int facing, final int body_side, final List<String> args)
	{
		String selection = "";
		if (body_site >= 0)
		{
			selection += " AND " + context.getString(R.string.body_site) + " = ?";
			args.add(String.valueOf(body_site));
		}
		if (facing >= 0)
		{
			selection += " AND " + context.getString(R.string.facing) + " = ?";
			args.add(String.valueOf(facing));
		}
		if (body_side >= 0)
		{
			selection += " AND " + context.getString(R.string.body_side) + " = ?";
			args.add(String.valueOf(body_side));
		}
		return selection;
	}

	/**
	 * Condition selecting the patient's images that are not deleted, placed on any of the template
	 * parts. Each part is {facing, side, site} as in TbpActivity.groupToAllFacingSideSite, with
	 * side -1 for any side; no parts selects every image of the patient.
	 */
	private String getSelectionTBP(final int patient_id, final List<int[]> parts, final List<String> args)
	{
		String selection = context.getString(R.string.patient_id) + " = ? AND " + context.getString(R.string.is_deleted) + " = ?";
		args.add(String.valueOf(patient_id));
		args.add(String.valueOf(false));
		if (parts == null || parts.isEmpty())
			return selection;

		StringBuilder any = new StringBuilder();
		for (int[] part : parts)
		{
			// The part's conditions start with " AND ", which is dropped inside the brackets.
			String condition = getPartSelection(part[2], part[0], part[1], args);
			any.append(any.length() > 0 ? " OR " : "").append("(").append(condition.isEmpty() ? "1" : condition.substring(5)).append(")");
		}
		return selection + " AND (" + any + ")";
	}

	private synchronized List<BodyPartImage> getImageList(final String selection, final List<String> args)
	{
		final List<BodyPartImage> list = new ArrayList<>();
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_body_part_image, getListColumns(), selection, args.toArray(new String[0]),
					null, null, context.getString(R.string.date) + " DESC", null);
			try
			{
				if (cursor.moveToFirst())
				{
					do
					{
						list.add(getImage(cursor));
					}
					while (cursor.moveToNext());
				}
			}
			finally
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getImageList in BodyPartDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.BODY_PART_IMAGE);
		}
		if (db != null) db.close();
		return list;
	}

	private synchronized long getCount(final String selection, final List<String> args)
	{
		long count = 0;
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			count = DatabaseUtils.queryNumEntries(db, table_body_part_image, selection, args.toArray(new String[0]));
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getCount in BodyPartDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.BODY_PART_IMAGE);
		}
		if (db != null) db.close();
		return count;
	}

	/**
	 * @return the patient's images of the body part, newest first, without full-size bytes; -1
	 * for site, facing or side matches any value
	 */
	public synchronized List<BodyPartImage> getImageList(final int patient_id, final int body_site, final int facing, final int body_side)
	{
		final List<String> args = new ArrayList<>();
		return getImageList(getSelection(patient_id, body_site, facing, body_side, args), args);
	}

	/**
	 * @param parts {facing, side, site} of each part of a template group; empty for every image
	 * @return the patient's images of the parts, newest first, without full-size bytes
	 */
	public synchronized List<BodyPartImage> getImageListTBP(final int patient_id, final List<int[]> parts)
	{
		final List<String> args = new ArrayList<>();
		return getImageList(getSelectionTBP(patient_id, parts, args), args);
	}

	/**
	 * @return the number of the patient's images of the body part; -1 matches any value
	 */
	public synchronized long getCount(final int patient_id, final int body_site, final int facing, final int body_side)
	{
		final List<String> args = new ArrayList<>();
		return getCount(getSelection(patient_id, body_site, facing, body_side, args), args);
	}

	/**
	 * @param parts {facing, side, site} of each part of a template group; empty for every image
	 * @return the number of the patient's images of the parts
	 */
	public synchronized long getCountTBP(final int patient_id, final List<int[]> parts)
	{
		final List<String> args = new ArrayList<>();
		return getCount(getSelectionTBP(patient_id, parts, args), args);
	}

	/**
	 * @return true when the lesion was written
	 */
	public synchronized boolean addMole(final BodyPartMole mole)
	{
		final ContentValues values = new ContentValues();
		putSyncValues(values, mole);
		values.put(context.getString(R.string.image_id), mole.getImage_id());
		values.put(context.getString(R.string.mole_id), mole.getMole_id());
		values.put(context.getString(R.string.x), mole.getX());
		values.put(context.getString(R.string.y), mole.getY());
		values.put(context.getString(R.string.date), mole.getDate());

		return add(mole, values, false, table_body_part_mole);
	}

	/**
	 * @return the lesions marked on the photo
	 */
	public synchronized List<BodyPartMole> getMoleList(final BodyPartImage image)
	{
		return getMoleList(context.getString(R.string.image_id), image.getSsid());
	}

	/**
	 * @return the lesions linked to the spot
	 */
	public synchronized List<BodyPartMole> getMoleList(final Wound mole)
	{
		return getMoleList(context.getString(R.string.mole_id), mole.getSsid());
	}

	private synchronized List<BodyPartMole> getMoleList(final String title, final int value)
	{
		final List<BodyPartMole> list = new ArrayList<>();
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_body_part_mole, null,
					title + " = ? AND " + context.getString(R.string.is_deleted) + " = ?",
					new String[] {String.valueOf(value), String.valueOf(false)},
					null, null, context.getString(R.string.date) + " DESC", null);
			if (cursor.moveToFirst())
			{
				do
				{
					BodyPartMole mole = new BodyPartMole();
					mole.setId(getInteger(cursor, 0));
					setSyncEntity(cursor, mole);
					mole.setImage_id(getInteger(cursor, 5));
					mole.setMole_id(getInteger(cursor, 6));
					mole.setX(cursor.getFloat(7));
					mole.setY(cursor.getFloat(8));
					mole.setDate(cursor.getString(9));
					list.add(mole);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getMoleList in BodyPartDatabaseHandler: " + e.getMessage(),
					value, "", ParseUtils.ActionType.read, SyncEntity.Type.BODY_PART_MOLE);
		}
		if (db != null) db.close();
		return list;
	}
}
