package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Database handler for the gallery: photos taken with QuickSnap (or received from the server) and
 * not yet assigned to a spot. Photo bytes are stored encrypted, as in ImageDatabaseHandler.
 */
public class GalleryDatabaseHandler extends DatabaseHandler
{
	private static GalleryDatabaseHandler db = null;

	/**
	 * Number of image migrations still running; the last to finish continues the login.
	 */
	private static int migrations = 0;

	public static synchronized GalleryDatabaseHandler getInstance(final Context context)
	{
		if (db == null)
		{
			db = new GalleryDatabaseHandler(context);
		}
		return db;
	}

	private GalleryDatabaseHandler(final Context context)
	{
		super(context);
	}

	/**
	 * Builds the statement that creates the gallery table. Column order is load-bearing:
	 * getImage(Cursor) reads by index, and the list leaves out the last column (fullsize).
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTable(final Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_gallery) + "(" +
				getSyncColumns(context) +
				context.getString(R.string.patient_id) + " INTEGER," +        // 5
				context.getString(R.string.image) + " TEXT," +
				context.getString(R.string.date) + " TEXT," +
				context.getString(R.string.specs) + " TEXT," +
				context.getString(R.string.image_type) + " INTEGER," +
				context.getString(R.string.thumbnail) + " BLOB," +            // 10
				context.getString(R.string.fullsize) + " BLOB" +
				")";
	}

	private String[] getListColumns()
	{
		return new String[] {
				context.getString(R.string.id), context.getString(R.string.ssid), context.getString(R.string.uuid),
				context.getString(R.string.last_modified), context.getString(R.string.is_deleted),
				context.getString(R.string.patient_id), context.getString(R.string.image), context.getString(R.string.date),
				context.getString(R.string.specs), context.getString(R.string.image_type), context.getString(R.string.thumbnail)};
	}

	/**
	 * Reads one row; the full-size bytes only when the cursor has that column.
	 */
	private GalleryImage getImage(final Cursor cursor)
	{
		GalleryImage image = new GalleryImage();
		image.setId(getInteger(cursor, 0));
		setSyncEntity(cursor, image);
		image.setPatient_id(getInteger(cursor, 5));
		image.setImage(cursor.getString(6));
		image.setDate(cursor.getString(7));
		image.setSpecs(cursor.getString(8));
		image.setImage_type(getInteger(cursor, 9));
		image.setThumbnail(decrypt(getBlob(cursor, 10)));
		if (cursor.getColumnCount() > 11)
			image.setFullsize(decrypt(getBlob(cursor, 11)));
		return image;
	}

	/**
	 * @param image to store; its photo bytes are written only when present, so a copy without
	 *              them keeps the stored ones
	 * @return true when the image was written
	 */
	public synchronized boolean addImage(final GalleryImage image)
	{
		final ContentValues values = new ContentValues();
		putSyncValues(values, image);
		values.put(context.getString(R.string.patient_id), image.getPatient_id());
		values.put(context.getString(R.string.image), image.getImage());
		values.put(context.getString(R.string.date), image.getDate());
		values.put(context.getString(R.string.specs), image.getSpecs());
		values.put(context.getString(R.string.image_type), image.getImage_type().ordinal());
		if (image.getThumbnail() != null && image.getThumbnail().length > 0)
			values.put(context.getString(R.string.thumbnail), encrypt(image.getThumbnail()));
		if (image.getFullsize() != null && image.getFullsize().length > 0)
			values.put(context.getString(R.string.fullsize), encrypt(image.getFullsize()));

		return add(image, values, false, table_gallery);
	}

	/**
	 * @return the image with its full-size bytes, null when it is not stored
	 */
	public synchronized GalleryImage getImage(final int ssid)
	{
		return getImage(context.getString(R.string.ssid), String.valueOf(ssid));
	}

	/**
	 * @return the stored image with the ssid of the given one, or with its uuid when no row has
	 * the ssid; null when neither is stored or the argument is null
	 */
	public synchronized GalleryImage getImage(final GalleryImage image)
	{
		if (image == null) return null;
		GalleryImage result = getImage(context.getString(R.string.ssid), String.valueOf(image.getSsid()));
		if (result == null && image.getUuid() != null)
			result = getImage(context.getString(R.string.uuid), image.getUuid());
		return result;
	}

	private synchronized GalleryImage getImage(final String title, final String value)
	{
		GalleryImage result = null;
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_gallery, null, title + " = ?", new String[] {value},
					null, null, null, String.valueOf(1));
			if (cursor.moveToFirst())
				result = getImage(cursor);
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getImage in GalleryDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.GALLERY_IMAGE);
		}
		if (db != null) db.close();
		return result;
	}

	/**
	 * @param isCameraAssignment true when the camera picks a photo to assign, then only photos of
	 *                           imageType are listed
	 * @param imageType ordinal of GalleryImage.Type, -1 for any
	 * @return the gallery's photos not marked deleted, newest first, without full-size bytes
	 */
	public synchronized List<GalleryImage> getImageList(final boolean isCameraAssignment, final int imageType)
	{
		final List<GalleryImage> list = new ArrayList<>();
		String selection = context.getString(R.string.is_deleted) + " = ?";
		String[] args = new String[] {String.valueOf(false)};
		if (isCameraAssignment && imageType >= 0)
		{
			selection += " AND " + context.getString(R.string.image_type) + " = ?";
			args = new String[] {String.valueOf(false), String.valueOf(imageType)};
		}

		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_gallery, getListColumns(), selection, args,
					null, null, context.getString(R.string.date) + " DESC", null);
			if (cursor.moveToFirst())
			{
				do
				{
					list.add(getImage(cursor));
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at getImageList in GalleryDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.GALLERY_IMAGE);
		}
		if (db != null) db.close();
		return list;
	}

	/**
	 * Migration for versions before 27: writes every gallery photo again in the current form
	 * (bytes encrypted with the user's key). When the last running migration has finished, the
	 * login continues (LoginActivity.redirect), which LoginActivity.checkForMigrations left out.
	 * The patient permission migration, started before it, runs first on the serial executor.
	 */
	public class MigrationForImagesTask extends AsyncTask<Void, Void, Void>
	{
		private final LoginActivity activity;

		public MigrationForImagesTask(final LoginActivity activity)
		{
			this.activity = activity;
			synchronized (GalleryDatabaseHandler.class)
			{
				migrations++;
			}
		}

		@Override
		protected Void doInBackground(final Void... params)
		{
			final List<GalleryImage> images = new ArrayList<>();
			synchronized (GalleryDatabaseHandler.this)
			{
				SQLiteDatabase db = null;
				try
				{
					db = getReadableDatabase();
					final Cursor cursor = db.query(table_gallery, null, null, null, null, null, null);
					if (cursor.moveToFirst())
					{
						do
						{
							images.add(getImage(cursor));
						}
						while (cursor.moveToNext());
					}
					cursor.close();
				}
				catch (Exception e)
				{
					ParseUtils.log(context, e, getClass(), "Exception at MigrationForImagesTask in GalleryDatabaseHandler: " + e.getMessage(),
							-1, "", ParseUtils.ActionType.read, SyncEntity.Type.GALLERY_IMAGE);
				}
				if (db != null) db.close();
			}
			for (GalleryImage image : images)
				addImage(image);
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			boolean last;
			synchronized (GalleryDatabaseHandler.class)
			{
				last = --migrations == 0;
			}
			if (last && activity != null && !activity.isFinishing())
				activity.redirect();
		}
	}
}
