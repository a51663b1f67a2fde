/*
 * Stores each user's clinics in an encrypted SQLCipher table and reads them back as Clinic
 * objects, with joined clinics first. createClinicTable supplies the schema, and its column order
 * fixes the cursor indices used by getClinicList and getClinic. addClinic updates a row and falls
 * back to an insert, and removeClinic deletes rows. setLogoThumbnail starts a background thread
 * that downloads and shrinks a missing logo, stores it through updateLogoThumbnailInDB, and then
 * refreshes the clinic selection fragment and navigation on the UI thread. The database methods
 * are synchronized on the handler, each fetches an instance from getDatabaseInstance, and most
 * close it before returning.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Database handler for clinics.
 */
class ClinicDatabaseHandler extends DoctorDatabaseHandler {

    ClinicDatabaseHandler(Context context) {
        super(context);
    }

    /**
     * Builds the CREATE TABLE statement, taking every column name from string resources. The
     * composite primary key (user_ssid, clinic_id) lets the same clinic appear once per user. The
     * column order here fixes the cursor indices 0 to 8 read by getClinicList and getClinic, so a
     * new column must go after profile_field_requirements or those reads shift. IF NOT EXISTS
     * makes running the statement again a no-op once the table exists.
     */
    static String createClinicTable(Context context){
        String CREATE_CLINIC_TABLE = "CREATE TABLE IF NOT EXISTS " +
                context.getString(R.string.table_clinic) + "(" +
                context.getString(R.string.user_ssid) + " INTEGER," +
                context.getString(R.string.clinic_id) + " INTEGER," +
                context.getString(R.string.name) + " TEXT," +
                context.getString(R.string.is_joined) + " TEXT," +
                context.getString(R.string.last_login) + " TEXT," +
                context.getString(R.string.joined_date) + " TEXT," +
                context.getString(R.string.logo_url) + " TEXT," +
                context.getString(R.string.logo_thumbnail) + " BLOB," +
                context.getString(R.string.profile_field_requirements) + " TEXT DEFAULT ''," +
                " PRIMARY KEY (" + context.getString(R.string.user_ssid) +
                ", " + context.getString(R.string.clinic_id) + "))";

        return CREATE_CLINIC_TABLE;
    }

    /**
     * Update a clinic in database, inserting it if no row matched.
     * @return true if no existing row was updated, false otherwise.
     */
    synchronized boolean addClinic(Clinic clinic, int userSsid) {
        // Starts at -1 so that a missing database, or an exception before the update returns,
        // makes the method return false.
        int result = -1;
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(context.getString(R.string.user_ssid), userSsid);
                cv.put(context.getString(R.string.clinic_id), clinic.getClinicId());
                cv.put(context.getString(R.string.name), clinic.getName());
                // is_joined is stored as the text "true" or "false". The readers compare it with
                // String.valueOf(true), and the list query sorts it descending, which puts "true"
                // before "false".
                cv.put(context.getString(R.string.is_joined), String.valueOf(clinic.isIs_joined()));
                cv.put(context.getString(R.string.last_login), clinic.getLastLogin());
                cv.put(context.getString(R.string.joined_date), clinic.getJoinDate());
                cv.put(context.getString(R.string.logo_url), clinic.getLogoUrl());

                // The thumbnail is put only when it is non-empty. An update for a clinic without a
                // loaded logo therefore keeps the blob already stored instead of clearing it.
                if (clinic.getLogoThumbnail() != null
                        && clinic.getLogoThumbnail().length > 0) {
                    cv.put(context.getString(R.string.logo_thumbnail),clinic.getLogoThumbnail());
                }

                cv.put(context.getString(R.string.profile_field_requirements),clinic.getProfile_field_requirements());

                String clause = context.getString(R.string.clinic_id) + " = ? AND " +
                        context.getString(R.string.user_ssid) + " = ?";

                String whereArgs[] = new String[]{String.valueOf(clinic.getClinicId()), String.valueOf(userSsid)};
                // If the update throws IllegalStateException, it is retried once on a fresh
                // instance from getDatabaseInstance. A second failure reaches the outer catch and
                // is only logged.
                try {
                    result = db.update(context.getString(R.string.table_clinic), cv, clause, whereArgs);
                } catch (IllegalStateException e) {
                    db = getDatabaseInstance();
                    result = db.update(context.getString(R.string.table_clinic), cv, clause, whereArgs);
                }

                // Zero rows updated means no row exists yet for this clinic and user, so the same
                // values are inserted. The insert's outcome does not change the return value.
                if (result == 0) {
                    try {
                        db.insert(context.getString(R.string.table_clinic), null, cv);
                    } catch (IllegalStateException e) {
                        db = getDatabaseInstance();
                        db.insert(context.getString(R.string.table_clinic), null, cv);
                    }
                }
            } catch (Exception e) {
                ParseUtils.log(context, "Caught exception while trying to add clinic " +
                        clinic.getClinicId() + " to database. Exception is: " + e.getMessage());
            }

            if (db.isOpen())
                db.close();
        }

        // Example: a clinic not yet stored gives update 0, then an insert, and returns true. A
        // clinic already stored gives update 1 and returns false.
        return result == 0;
    }

    /**
     * Matches on clinic_id alone, so the clinic's rows for every user are removed. Errors are
     * logged, not thrown.
     */
    synchronized void removeClinic(int clinicId) {
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                try {
                    db.delete(context.getString(R.string.table_clinic),
                            context.getString(R.string.clinic_id) + " = ?",
                            new String[]{String.valueOf(clinicId)});
                } catch (IllegalStateException e) {
                    db = getDatabaseInstance();
                    db.delete(context.getString(R.string.table_clinic),
                            context.getString(R.string.clinic_id) + " = ?",
                            new String[]{String.valueOf(clinicId)});
                }
            } catch (Exception e) {
                ParseUtils.log(context, "Caught exception while trying to remove clinic " +
                        clinicId + " from database. Exception is: " + e.getMessage());
            }
        }
    }

    /**
     * Get all clinics of a user, joined clinics first, then sorted
     * by last login time.
     *
     * @param userSsid - main user's SSID.
     * @return clinic list of a particular user.
     */
    synchronized ArrayList<Clinic> getClinicList(int userSsid) {
        ArrayList<Clinic> clinicList = new ArrayList<>();
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                String clause = context.getString(R.string.user_ssid) + " = ?";
                String whereArgs[] = new String[]{String.valueOf(userSsid)};

                // A null projection returns all columns in table order, which is what the fixed
                // indices below rely on. Rows with is_joined "true" come first, and ties are
                // ordered by the last_login text, descending.
                Cursor cu = db.query(context.getString(R.string.table_clinic),
                        null,
                        clause,
                        whereArgs,
                        null, null,
                        context.getString(R.string.is_joined) + " DESC," +
                                context.getString(R.string.last_login) + " DESC",
                        null);

                // Any exception while reading rows ends the loop. The catch logs it, and the
                // method returns the rows read so far.
                if (cu.moveToFirst()) {
                    do {
                        Clinic clinic = new Clinic();
                        clinic.setUser_ssid(cu.getInt(0));
                        clinic.setClinicId(cu.getInt(1));
                        clinic.setName(cu.getString(2));
                        clinic.setIs_joined(cu.getString(3).equals(String.valueOf(true)));
                        clinic.setLastLogin(cu.getString(4));
                        clinic.setJoinDate(cu.getString(5));
                        clinic.setLogoUrl(cu.getString(6));
                        clinic.setLogoThumbnail(cu.getBlob(7));
                        clinic.setProfile_field_requirements(cu.getString(8));
                        clinicList.add(clinic);
                    } while (cu.moveToNext());
                }
                cu.close();
            } catch (Exception e) {
                ParseUtils.log(context,
                        "Caught exception while getting clinic list for user " +
                                userSsid + ". Exception is: " + e.getMessage());
            }
            db.close();
        }
        return clinicList;
    }

    /**
     * Get a specific clinic.
     * @param userSsid - id of the user.
     * @param clinicId - clinic id.
     * @return matching retrieved clinic.
     */
    synchronized Clinic getClinic(int userSsid, int clinicId) {
        // Returns null when the database is unavailable, when no row matches, or when reading
        // fails. On a match, the cursor and database are closed before the early return.
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                String clause = context.getString(R.string.user_ssid) + " = ? AND " +
                        context.getString(R.string.clinic_id) + " = ?";
                String whereArgs[] = new String[]{String.valueOf(userSsid), String.valueOf(clinicId)};
                Cursor cu = db.query(context.getString(R.string.table_clinic),
                        null,
                        clause,
                        whereArgs,
                        null, null, null, null);

                if (cu.moveToFirst()) {
                    Clinic clinic = new Clinic();
                    clinic.setUser_ssid(cu.getInt(0));
                    clinic.setClinicId(cu.getInt(1));
                    clinic.setName(cu.getString(2));
                    clinic.setIs_joined(cu.getString(3).equals(String.valueOf(true)));
                    clinic.setLastLogin(cu.getString(4));
                    clinic.setJoinDate(cu.getString(5));
                    clinic.setLogoUrl(cu.getString(6));
                    clinic.setLogoThumbnail(cu.getBlob(7));
                    clinic.setProfile_field_requirements(cu.getString(8));
                    cu.close();
                    db.close();
                    return clinic;
                }
                cu.close();
            } catch (Exception e) {
                ParseUtils.log(context,
                        "Caught exception while getting clinic " +
                                clinicId + ". Exception is: " + e.getMessage());
            }
            db.close();
        }

        return null;
    }

    /**
     * Update logo thumbnail for a clinic in database.
     * @param context - caller context.
     * @param clinic - clinic.
     * @return true if successful, false otherwise.
     */
    private synchronized boolean updateLogoThumbnailInDB(Context context, Clinic clinic) {
        // Starts at 0 so that every failure path returns false.
        int rows = 0;
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(context.getString(R.string.logo_thumbnail), clinic.getLogoThumbnail());
                try {
                    // The match uses clinic.getUser_ssid(), so the clinic must already carry its
                    // user id, as the objects built by getClinic and getClinicList do.
                    rows = db.update(context.getString(R.string.table_clinic), cv,
                            context.getString(R.string.clinic_id) + " = ? AND " +
                                    context.getString(R.string.user_ssid) + " = ?",
                            new String[]{String.valueOf(clinic.getClinicId()),
                                    String.valueOf(clinic.getUser_ssid())});
                } catch (IllegalStateException e) {
                    db = getDatabaseInstance();
                    rows = db.update(context.getString(R.string.table_clinic), cv,
                            context.getString(R.string.clinic_id) + " = ? AND " +
                                    context.getString(R.string.user_ssid) + " = ?",
                            new String[]{String.valueOf(clinic.getClinicId()),
                                    String.valueOf(clinic.getUser_ssid())});
                }
            } catch (Exception e) {
                ParseUtils.log(context, "Caught exception while trying to update logo thumbnail " +
                        "for clinic " + clinic.getClinicId() +
                        " from database. Exception is: " + e.getMessage());
                rows = 0;
            }
            if (db.isOpen())
            db.close();
        }
        return rows != 0;
    }

    /**
     * Fetch thumbnail for a clinic if it does not exist in database.
     * @param context - caller activity.
     * @param clinic - clinic.
     */
    synchronized void setLogoThumbnail(final FragmentActivity context, final Clinic clinic) {
        // Only a clinic with no stored thumbnail triggers a download. The work runs on a new
        // thread because setThumbnailInBackground does download and database I/O.
        if (clinic.getLogoThumbnail() == null || clinic.getLogoThumbnail().length == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final byte[] thumbnail = setThumbnailInBackground(context, clinic);
                    // View updates must run on the main thread. thumbnail is null when the
                    // download failed, and it is still handed to the fragment.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment is looked up by its tag and may not be attached, hence
                            // the null check.
                            ClinicSelectionFragment list = (ClinicSelectionFragment)context.
                                    getSupportFragmentManager().findFragmentByTag("Clinic Selection Fragment");
                            if (list != null)
                                list.updateClinicThumbnail(clinic.getClinicId(), thumbnail);

                            // Only BaseActivity hosts get their navigation menu reset, and in the
                            // skin app they also refresh their content.
                            if (context instanceof BaseActivity){
                                NavigationMenu.reset((BaseActivity) context);
                                if (WelleLorApplication.isSkin_app()) {
                                    BaseActivity baseActivity = (BaseActivity) context;
                                    baseActivity.updateContent();
                                }
                            }

                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Fetch the thumbnail in the background thread and store in database.
     * @param context - caller activity.
     * @param clinic - clinic.
     * @return downloaded thumbnail as byte array.
     */
    private synchronized byte[] setThumbnailInBackground(Context context, Clinic clinic) {
        // Stays null when no bitmap is returned, so the caller gets null and the database is left
        // unchanged.
        byte logoThumbnail[] = null;

        // Download and generate thumbnail of the configured thumbnail size.
        String logoUrl = clinic.getLogoUrl();
        float size = context.getResources().getDimension(R.dimen.thumbnail_size);
        Bitmap bitmap = HttpRequest.getImage(context, logoUrl, size);

        if (bitmap != null) {
            Bitmap thumbnailBitmap;
            // Landscape images keep their aspect ratio, with width set to size and height scaled
            // to match. For example, with size 100 a 400x200 image becomes 100x50. Portrait and
            // square images are cropped around the centre to size by size.
            if (bitmap.getWidth() > bitmap.getHeight()){
                thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap,
                        (int)size,
                        (int)(size * 1f * bitmap.getHeight() / bitmap.getWidth()));
            } else {
                thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap,
                        (int)size,
                        (int)size);
            }


            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Logos from URLs ending in .png stay lossless PNG, where the quality value has no
            // effect. All others are compressed as JPEG at quality 80.
            if (logoUrl.endsWith(".png")) {
                thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            } else {
                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            }
            // The compressed bytes are already in bos, so the thumbnail's pixel memory can be
            // released here.
            thumbnailBitmap.recycle();
            logoThumbnail = bos.toByteArray();
            // The bytes are also set on the passed clinic, so the caller's object holds them. They
            // are then written to the database, and the result of that write is ignored.
            clinic.setLogoThumbnail(logoThumbnail);
            updateLogoThumbnailInDB(context, clinic);
        }
        return logoThumbnail;
    }
}
