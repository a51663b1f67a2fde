package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database handler for the photos of the spots, one row per photo of a checkup. The photo bytes
 * (thumbnail, full size, annotation) are stored encrypted with the user's key; the handlers of
 * the gallery and of the full-body images keep theirs the same way, and recrypt moves all of them
 * to a new key.
 */
public class ImageDatabaseHandler extends DatabaseHandler
{
	private static ImageDatabaseHandler db = null;

	/**
	 * Time of the last sync broadcast sent after a thumbnail download, see setThumbnail.
	 */
	private static long lastUpdateTime;

	public static synchronized ImageDatabaseHandler getInstance(final Context context)
	{
		if (db == null)
		{
			db = new ImageDatabaseHandler(context);
		}
		return db;
	}

	private ImageDatabaseHandler(final Context context)
	{
		super(context);
	}

	/**
	 * Builds the statement that creates the image table. Column order is load-bearing: the readers
	 * read by index in this order, and the lists leave out the last column (fullsize).
	 * @param context activity context
	 * @return string that creates the table
	 */
	public static String createTable(final Context context)
	{
		return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_image) + "(" +
				getSyncColumns(context) +
				context.getString(R.string.patient_id) + " INTEGER," +        // 5
				context.getString(R.string.checkup_id) + " INTEGER," +
				context.getString(R.string.image) + " TEXT," +
				context.getString(R.string.date) + " TEXT," +
				context.getString(R.string.specs) + " TEXT," +
				context.getString(R.string.image_type) + " INTEGER," +        // 10
				context.getString(R.string.annotation_image) + " TEXT," +
				context.getString(R.string.thumbnail) + " BLOB," +
				context.getString(R.string.annotation) + " BLOB," +
				context.getString(R.string.fullsize) + " BLOB" +              // 14
				")";
	}

	/**
	 * Removes the stored photos, which can no longer be decrypted when the key has been lost (see
	 * UserDatabaseUtil.changeEncryptionKey): spot photos, gallery photos and full-body photos with
	 * their lesions.
	 */
	public static void reset(final Context context)
	{
		ImageDatabaseHandler handler = getInstance(context);
		SQLiteDatabase db = null;
		try
		{
			db = handler.getWritableDatabase();
			db.delete(handler.table_image, null, null);
			db.delete(handler.table_gallery, null, null);
			db.delete(handler.table_body_part_image, null, null);
			db.delete(handler.table_body_part_mole, null, null);
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, ImageDatabaseHandler.class, "Exception at reset in ImageDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.delete, SyncEntity.Type.IMAGE);
		}
		if (db != null) db.close();
	}

	/**
	 * Columns of the lists: every column except the full-size bytes, which only the single-image
	 * lookups read.
	 */
	private String[] getListColumns()
	{
		return new String[] {
				context.getString(R.string.id), context.getString(R.string.ssid), context.getString(R.string.uuid),
				context.getString(R.string.last_modified), context.getString(R.string.is_deleted),
				context.getString(R.string.patient_id), context.getString(R.string.checkup_id),
				context.getString(R.string.image), context.getString(R.string.date), context.getString(R.string.specs),
				context.getString(R.string.image_type), context.getString(R.string.annotation_image),
				context.getString(R.string.thumbnail), context.getString(R.string.annotation)};
	}

	/**
	 * Reads one row; the full-size bytes only when the cursor has that column.
	 */
	private Image getImage(final Cursor cursor)
	{
		Image image = new Image();
		image.setId(getInteger(cursor, 0));
		setSyncEntity(cursor, image);
		image.setPatient_id(getInteger(cursor, 5));
		image.setCheckup_id(getInteger(cursor, 6));
		image.setImage(cursor.getString(7));
		image.setDate(cursor.getString(8));
		image.setSpecs(cursor.getString(9));
		image.setImage_type(getInteger(cursor, 10));
		image.setAnnotation_image(cursor.getString(11));
		image.setThumbnail(decrypt(getBlob(cursor, 12)));
		image.setAnnotation(decrypt(getBlob(cursor, 13)));
		if (cursor.getColumnCount() > 14)
			image.setFullsize(decrypt(getBlob(cursor, 14)));
		return image;
	}

	/**
	 * @param image to store; its photo bytes are written only when present, so a copy without
	 *              them keeps the stored ones
	 * @return true when the image was written
	 */
	public synchronized boolean addImage(final Image image)
	{
		final ContentValues values = new ContentValues();
		putSyncValues(values, image);
		values.put(context.getString(R.string.patient_id), image.getPatient_id());
		values.put(context.getString(R.string.checkup_id), image.getCheckup_id());
		values.put(context.getString(R.string.image), image.getImage());
		values.put(context.getString(R.string.date), image.getDate());
		values.put(context.getString(R.string.specs), image.getSpecs());
		values.put(context.getString(R.string.image_type), image.getImage_type().ordinal());
		values.put(context.getString(R.string.annotation_image), image.getAnnotation_image());
		if (image.getThumbnail() != null && image.getThumbnail().length > 0)
			values.put(context.getString(R.string.thumbnail), encrypt(image.getThumbnail()));
		if (image.getAnnotation() != null && image.getAnnotation().length > 0)
			values.put(context.getString(R.string.annotation), encrypt(image.getAnnotation()));
		if (image.getFullsize() != null && image.getFullsize().length > 0)
			values.put(context.getString(R.string.fullsize), encrypt(image.getFullsize()));

		return add(image, values, false, table_image);
	}

	/**
	 * @return true when the image's row was removed
	 */
	public synchronized boolean removeImage(final Image image)
	{
		return delete(image, table_image);
	}

	/**
	 * @return the stored image with the ssid of the given one, or with its uuid when no row has
	 * the ssid; null when neither is stored or the argument is null
	 */
	public synchronized Image getImage(final Image image)
	{
		if (image == null) return null;
		Image result = getImage(context.getString(R.string.ssid), String.valueOf(image.getSsid()));
		if (result == null && image.getUuid() != null)
			result = getImage(context.getString(R.string.uuid), image.getUuid());
		return result;
	}

	/**
	 * @param ssid of the image
	 * @return the image with its full-size bytes, null when it is not stored
	 */
	public synchronized Image getImage(final int ssid)
	{
		return getImage(context.getString(R.string.ssid), String.valueOf(ssid));
	}

	/**
	 * @param title column name; it is put into the SQL, only value is bound
	 * @param value to match
	 * @return the first matching image with its full-size bytes, null when there is none
	 */
	public synchronized Image getImage(final String title, final String value)
	{
		Image result = null;
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.query(table_image, null, title + " = ?", new String[] {value},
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
			ParseUtils.log(context, e, getClass(), "Exception at getImage in ImageDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.IMAGE);
		}
		if (db != null) db.close();
		return result;
	}

	/**
	 * Runs a list query on the image table, joined with the checkup table so that the images of
	 * a spot can be selected by the checkup's mole_id. Deleted images are left out.
	 *
	 * @param where extra condition on the joined tables, or null
	 * @param args  values of the condition's placeholders
	 * @param orderBy order, or null for the newest image first
	 * @param limit maximum number of images, 0 for all
	 */
	private synchronized ArrayList<Image> getImageList(final String where, final String[] args, final String orderBy, final int limit)
	{
		final ArrayList<Image> list = new ArrayList<>();
		final String[] columns = getListColumns();
		final StringBuilder query = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.length; i++)
			query.append(i > 0 ? "," : "").append(table_image).append(".").append(columns[i]);
		query.append(" FROM ").append(table_image).append(" LEFT JOIN ").append(table_checkup)
				.append(" ON ").append(table_image).append(".").append(context.getString(R.string.checkup_id))
				.append(" = ").append(table_checkup).append(".").append(context.getString(R.string.ssid))
				.append(" WHERE ").append(table_image).append(".").append(context.getString(R.string.is_deleted)).append(" = ?");
		if (where != null)
			query.append(" AND ").append(where);
		query.append(" ORDER BY ").append(orderBy != null ? orderBy : table_image + "." + context.getString(R.string.date) + " DESC");
		if (limit > 0)
			query.append(" LIMIT ").append(limit);

		final String[] allArgs = new String[(args == null ? 0 : args.length) + 1];
		allArgs[0] = String.valueOf(false);
		if (args != null)
			System.arraycopy(args, 0, allArgs, 1, args.length);

		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			final Cursor cursor = db.rawQuery(query.toString(), allArgs);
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
			ParseUtils.log(context, e, getClass(), "Exception at getImageList in ImageDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.IMAGE);
		}
		if (db != null) db.close();
		return list;
	}

	private String checkupColumn()
	{
		return table_image + "." + context.getString(R.string.checkup_id) + " = ?";
	}

	private String moleColumn()
	{
		return table_checkup + "." + context.getString(R.string.mole_id) + " = ?";
	}

	private String typeColumn()
	{
		return table_image + "." + context.getString(R.string.image_type) + " = ?";
	}

	/**
	 * @return every image of the checkup, newest first, without full-size bytes
	 */
	public synchronized List<Image> getImageListAll(final Checkup checkup)
	{
		return getImageListAll(checkup, 0);
	}

	/**
	 * @param limit maximum number of images, 0 for all
	 * @return the checkup's newest images, without full-size bytes
	 */
	public synchronized List<Image> getImageListAll(final Checkup checkup, final int limit)
	{
		return getImageList(checkupColumn(), new String[] {String.valueOf(checkup.getSsid())}, null, limit);
	}

	/**
	 * @return every image of the spot's checkups, newest first, without full-size bytes
	 */
	public synchronized List<Image> getImageListAll(final Wound mole)
	{
		return getImageList(moleColumn(), new String[] {String.valueOf(mole.getSsid())}, null, 0);
	}

	/**
	 * @param type ordinal of GalleryImage.Type
	 * @return the checkup's newest images of the type
	 */
	public synchronized List<Image> getImageListLimit(final Checkup checkup, final int type, final int limit)
	{
		return getImageList(checkupColumn() + " AND " + typeColumn(),
				new String[] {String.valueOf(checkup.getSsid()), String.valueOf(type)}, null, limit);
	}

	/**
	 * @param type ordinal of GalleryImage.Type
	 * @return the spot's images of the type, newest first
	 */
	public synchronized List<Image> getImageList(final Wound mole, final int type)
	{
		return getImageList(moleColumn() + " AND " + typeColumn(),
				new String[] {String.valueOf(mole.getSsid()), String.valueOf(type)}, null, 0);
	}

	/**
	 * @return the checkup's images other than clinical ones
	 */
	public synchronized List<Image> getImageList(final Checkup checkup)
	{
		return getImageList(checkupColumn() + " AND " + table_image + "." + context.getString(R.string.image_type) + " != ?",
				new String[] {String.valueOf(checkup.getSsid()), String.valueOf(GalleryImage.Type.CLINICAL.ordinal())}, null, 0);
	}

	/**
	 * @return the checkup's clinical images
	 */
	public synchronized List<Image> getImageListClinical(final Checkup checkup)
	{
		return getImageList(checkupColumn() + " AND " + typeColumn(),
				new String[] {String.valueOf(checkup.getSsid()), String.valueOf(GalleryImage.Type.CLINICAL.ordinal())}, null, 0);
	}

	/**
	 * @return the newest images of the spot, at most limit of them
	 */
	public synchronized List<Image> getImageListMoleLimit(final int mole_id, final int limit)
	{
		return getImageList(moleColumn(), new String[] {String.valueOf(mole_id)}, null, limit);
	}

	/**
	 * @return the images of the spot's latest checkup, i.e. those just taken with the camera
	 */
	public synchronized List<Image> getImageListFromCamera(final Wound mole)
	{
		final Checkup checkup = CheckupDatabaseHandler.getInstance(context).getLastCheckup(mole.getSsid());
		if (checkup == null)
			return new ArrayList<>();
		return getImageList(checkupColumn(), new String[] {String.valueOf(checkup.getSsid())}, null, 0);
	}

	/**
	 * @param date in the stored form; null gives every image of the spot
	 * @return the spot's images changed at or after the date
	 */
	public synchronized List<Image> getImageListAfterDate(final Wound mole, final String date)
	{
		if (date == null || date.isEmpty())
			return getImageListAll(mole);
		return getImageList(moleColumn() + " AND " + table_image + "." + context.getString(R.string.last_modified) + " >= ?",
				new String[] {String.valueOf(mole.getSsid()), date}, null, 0);
	}

	/**
	 * @param type ordinal of GalleryImage.Type
	 * @return the spot's newest image of the type, without full-size bytes; null when there is none
	 */
	public synchronized Image getLastImage(final int mole_id, final int type)
	{
		final List<Image> list = getImageList(moleColumn() + " AND " + typeColumn(),
				new String[] {String.valueOf(mole_id), String.valueOf(type)}, null, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the date of the spot's newest image, null when it has none
	 */
	public synchronized String getLastImageDate(final int mole_id)
	{
		final List<Image> list = getImageListMoleLimit(mole_id, 1);
		return list.isEmpty() ? null : list.get(0).getDate();
	}

	/**
	 * @param type  whose images: SyncEntity.Type.MOLE for a spot, CHECKUP for a checkup
	 * @param ssid  of the spot or checkup
	 * @param imageType ordinal of GalleryImage.Type
	 * @return the newest such image as a bitmap (its thumbnail, or its full size when it has no
	 * thumbnail), null when there is none
	 */
	public synchronized Bitmap getLastImageBitmap(final SyncEntity.Type type, final int ssid, final int imageType)
	{
		final String owner = type == SyncEntity.Type.CHECKUP ? checkupColumn() : moleColumn();
		final List<Image> list = getImageList(owner + " AND " + typeColumn(),
				new String[] {String.valueOf(ssid), String.valueOf(imageType)}, null, 1);
		if (list.isEmpty())
			return null;

		byte[] bytes = list.get(0).getThumbnail();
		if (bytes == null || bytes.length == 0)
		{
			final Image full = getImage(list.get(0).getSsid());
			bytes = full != null ? full.getFullsize() : null;
		}
		if (bytes == null || bytes.length == 0)
			return null;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * @return the position of the entry whose thumbnail is downloaded at once (the last one not
	 * deleted), -1 when there is none
	 */
	public int getLastThumbnailUpdate(final JSONArray images)
	{
		return UserDatabaseUtil.getLastThumbnailUpdate(images);
	}

	/**
	 * Fills an image from its server JSON (after setSyncEntity). The thumbnail of the recent
	 * image is downloaded right away, so the caller must be off the main thread; the others get
	 * theirs through setThumbnail when shown.
	 *
	 * @param recent true for the image whose thumbnail is downloaded now
	 */
	public void setImage(final JSONObject json, final Image image, final boolean recent)
	{
		if (json.has(context.getString(R.string.checkup_id)))
			image.setCheckup_id(json.optInt(context.getString(R.string.checkup_id)));
		if (json.has(context.getString(R.string.image_type)))
			image.setImage_type(json.optInt(context.getString(R.string.image_type)));
		image.setImage(optString(json, context.getString(R.string.image)));
		image.setDate(optString(json, context.getString(R.string.date)));
		image.setSpecs(optString(json, context.getString(R.string.specs)));
		image.setAnnotation_image(optString(json, context.getString(R.string.annotation_image)));

		if (recent)
			image.setThumbnail(downloadThumbnail(image));
	}

	private static String optString(final JSONObject json, final String key)
	{
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * Downloads an image's thumbnail from the server when it has none, in the background, and
	 * stores it. Like UserDatabaseUtil.setThumbnail, a sync broadcast refreshes the screens
	 * afterwards: always when forced, otherwise at most every 3 seconds.
	 */
	public void setThumbnail(final Image image, final boolean force)
	{
		if (image == null || (image.getThumbnail() != null && image.getThumbnail().length > 0))
			return;

		new Thread(new Runnable() {
			@Override
			public void run()
			{
				byte[] thumbnail = downloadThumbnail(image);
				if (thumbnail == null || thumbnail.length == 0)
					return;

				image.setThumbnail(thumbnail);
				updateThumbnail(image);

				long now = System.currentTimeMillis();
				if (force || Math.abs(now - lastUpdateTime) > 3000)
				{
					lastUpdateTime = now;
					context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
				}
			}
		}).start();
	}

	/**
	 * @return the JPEG thumbnail of the image on the server, null when it cannot be downloaded
	 */
	private byte[] downloadThumbnail(final Image image)
	{
		if (image.getImage() == null || image.getImage().isEmpty() || image.getImage().equals("null"))
			return null;

		final int width = context.getResources().getInteger(R.integer.sync_width_thumbnail);
		Bitmap bitmap = HttpRequest.getImage(context, WelleLorApplication.BASE_URL + image.getImage(), width);
		if (bitmap == null)
			return null;

		if (bitmap.getWidth() > width)
		{
			// The aspect ratio is kept, e.g. 1000x750 at width 200 becomes 200x150.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
			if (scaled != bitmap)
				bitmap.recycle();
			bitmap = scaled;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
		bitmap.recycle();
		return stream.toByteArray();
	}

	private synchronized void updateThumbnail(final Image image)
	{
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			final ContentValues values = new ContentValues();
			values.put(context.getString(R.string.thumbnail), encrypt(image.getThumbnail()));
			db.update(table_image, values, context.getString(R.string.ssid) + " = ?", new String[] {String.valueOf(image.getSsid())});
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at setThumbnail in ImageDatabaseHandler: " + e.getMessage(),
					image.getSsid(), image.getUuid() == null ? "" : image.getUuid(), ParseUtils.ActionType.update, SyncEntity.Type.IMAGE);
		}
		if (db != null) db.close();
	}

	/**
	 * First half of a key change: reads every stored photo (spot, gallery and full-body photos)
	 * with its bytes decrypted under the current key. After the key has changed, recrypt(List)
	 * writes them back under the new one.
	 *
	 * @param newConfirmation what the new key is made from; the photos are read with the current
	 *                        key, so it is not needed here
	 * @return the photos: Image, BodyPartImage or GalleryImage objects by their table
	 */
	public synchronized List<GalleryImage> recrypt(final String newConfirmation)
	{
		final List<GalleryImage> images = new ArrayList<>();
		SQLiteDatabase db = null;
		try
		{
			db = getReadableDatabase();
			readBytes(db, table_image, images, true);
			readBytes(db, table_gallery, images, false);
			readBytes(db, table_body_part_image, images, false);
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at recrypt in ImageDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.read, SyncEntity.Type.IMAGE);
		}
		if (db != null) db.close();
		return images;
	}

	/**
	 * Reads id, thumbnail, fullsize (and annotation for spot photos) of each row of a photo table.
	 */
	private void readBytes(final SQLiteDatabase db, final String table, final List<GalleryImage> images, final boolean annotation)
	{
		final String[] columns = annotation
				? new String[] {context.getString(R.string.id), context.getString(R.string.thumbnail), context.getString(R.string.fullsize), context.getString(R.string.annotation)}
				: new String[] {context.getString(R.string.id), context.getString(R.string.thumbnail), context.getString(R.string.fullsize)};
		final Cursor cursor = db.query(table, columns, null, null, null, null, null);
		if (cursor.moveToFirst())
		{
			do
			{
				GalleryImage image;
				if (table.equals(table_image))
				{
					image = new Image();
					((Image) image).setAnnotation(decrypt(getBlob(cursor, 3)));
				}
				else if (table.equals(table_body_part_image))
					image = new BodyPartImage();
				else
					image = new GalleryImage();
				image.setId(getInteger(cursor, 0));
				image.setThumbnail(decrypt(getBlob(cursor, 1)));
				image.setFullsize(decrypt(getBlob(cursor, 2)));
				images.add(image);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Second half of a key change: writes the photos read by recrypt(String) back, encrypted with
	 * the key now in use.
	 */
	public synchronized void recrypt(final List<GalleryImage> images)
	{
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			for (GalleryImage image : images)
			{
				final ContentValues values = new ContentValues();
				values.put(context.getString(R.string.thumbnail), encrypt(image.getThumbnail()));
				values.put(context.getString(R.string.fullsize), encrypt(image.getFullsize()));
				String table = table_gallery;
				if (image instanceof Image)
				{
					table = table_image;
					values.put(context.getString(R.string.annotation), encrypt(((Image) image).getAnnotation()));
				}
				else if (image instanceof BodyPartImage)
					table = table_body_part_image;
				db.update(table, values, context.getString(R.string.id) + " = ?", new String[] {String.valueOf(image.getId())});
			}
		}
		catch (Exception e)
		{
			ParseUtils.log(context, e, getClass(), "Exception at recrypt in ImageDatabaseHandler: " + e.getMessage(),
					-1, "", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE);
		}
		if (db != null) db.close();
	}
}
