package com.wellelor;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The active full-body (TBP) template of each user, kept as the server's JSON text (read with
 * Gson into a TbpTemplate). Lives in the doctor database.
 */
public class TbpTemplateDatabaseHandler extends DoctorDatabaseHandler {

    public TbpTemplateDatabaseHandler(Context context) {
        super(context);
    }

    /**
     * One row per user.
     */
    public static String createTable(Context context) {
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_tbp_template) + "(" +
                context.getString(R.string.user_ssid) + " INTEGER PRIMARY KEY," +
                context.getString(R.string.template) + " TEXT" +
                ")";
    }

    /**
     * Stores the user's active template, replacing the one stored before.
     * @param template the template as JSON text
     * @return true when it was stored
     */
    public synchronized boolean addTbpTemplate(int userSsid, String template) {
        boolean stored = false;
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(context.getString(R.string.user_ssid), userSsid);
                values.put(context.getString(R.string.template), template);
                int rows = db.update(context.getString(R.string.table_tbp_template), values,
                        context.getString(R.string.user_ssid) + " = ?", new String[]{String.valueOf(userSsid)});
                stored = rows > 0 || db.insert(context.getString(R.string.table_tbp_template), null, values) != -1;
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "Exception at addTbpTemplate in TbpTemplateDatabaseHandler: " + e.getMessage(),
                        userSsid, "", ParseUtils.ActionType.create, SyncEntity.Type.DOCTOR);
            }
            db.close();
        }
        return stored;
    }

    /**
     * @return the user's active template as JSON text, null when none is stored or the database
     * is unavailable
     */
    public synchronized String getTbpTemplate(int userSsid) {
        String template = null;
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                Cursor cursor = db.query(context.getString(R.string.table_tbp_template),
                        new String[]{context.getString(R.string.template)},
                        context.getString(R.string.user_ssid) + " = ?", new String[]{String.valueOf(userSsid)},
                        null, null, null);
                if (cursor.moveToFirst())
                    template = cursor.getString(0);
                cursor.close();
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "Exception at getTbpTemplate in TbpTemplateDatabaseHandler: " + e.getMessage(),
                        userSsid, "", ParseUtils.ActionType.read, SyncEntity.Type.DOCTOR);
            }
            db.close();
        }
        return template;
    }
}
