package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * What a clinic (account) may do with an object, e.g. a patient: nothing, view it (a patient
 * referred to the clinic) or change it (the clinic's own patient). One row per object, kind of
 * object and clinic, in the patient database.
 */
public class PermissionsDatabaseHandler extends PatientDatabaseHandler {

    /**
     * Permission values, as the server sends them in a patient's "permission".
     */
    public static final int no_permission = 0;
    public static final int view_permission = 1;
    public static final int change_permission = 2;

    private static PermissionsDatabaseHandler handler = null;

    public static synchronized PermissionsDatabaseHandler getInstance(Context context) {
        if (handler == null) {
            handler = new PermissionsDatabaseHandler(context);
        }
        return handler;
    }

    private PermissionsDatabaseHandler(Context context) {
        super(context);
    }

    /**
     * The composite primary key allows one row per object, kind of object (SyncEntity.Type name)
     * and clinic.
     */
    public static String createTable(Context context) {
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_permission) + "(" +
                context.getString(R.string.ssid) + " INTEGER," +
                context.getString(R.string.type) + " TEXT," +
                context.getString(R.string.account_id) + " INTEGER," +
                context.getString(R.string.permission) + " INTEGER," +
                "PRIMARY KEY(" + context.getString(R.string.ssid) + ", " + context.getString(R.string.type) + ", " +
                context.getString(R.string.account_id) + "))";
    }

    /**
     * Stores the permission the object's clinic (its account id) has on it; the permission is
     * read from a patient, other objects get none.
     * @return true when the row was written
     */
    public synchronized boolean addPermission(SyncEntity entity, SyncEntity.Type type) {
        int permission = entity instanceof User ? ((User) entity).getPermission() : no_permission;
        return addPermission(entity.getSsid(), type, entity.getAccount_id(context), permission);
    }

    private synchronized boolean addPermission(int ssid, SyncEntity.Type type, int accountId, int permission) {
        boolean stored = false;
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(context.getString(R.string.ssid), ssid);
                values.put(context.getString(R.string.type), type.name());
                values.put(context.getString(R.string.account_id), accountId);
                values.put(context.getString(R.string.permission), permission);
                int rows = db.update(context.getString(R.string.table_permission), values,
                        context.getString(R.string.ssid) + " = ? AND " + context.getString(R.string.type) + " = ? AND " +
                                context.getString(R.string.account_id) + " = ?",
                        new String[]{String.valueOf(ssid), type.name(), String.valueOf(accountId)});
                stored = rows > 0 || db.insert(context.getString(R.string.table_permission), null, values) != -1;
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "Exception at addPermission in PermissionsDatabaseHandler: " + e.getMessage(),
                        ssid, "", ParseUtils.ActionType.create, type);
            }
            db.close();
        }
        return stored;
    }

    /**
     * Migration for versions before 20, which kept a patient's permission only in the patient
     * row: gives every stored patient a permission row for its clinic (the current clinic when
     * none is stored).
     */
    public class MigrationForPatientPermissionsTask extends AsyncTask<Void, Void, Void> {
        private final Context activity;

        public MigrationForPatientPermissionsTask(Context activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<Patient> patients = new ArrayList<>();
            synchronized (PermissionsDatabaseHandler.this) {
                SQLiteDatabase db = getDatabaseInstance();
                if (db != null) {
                    try {
                        Cursor cursor = db.query(context.getString(R.string.table_patient),
                                new String[]{context.getString(R.string.ssid), context.getString(R.string.permission),
                                        context.getString(R.string.account_id)},
                                null, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            do {
                                Patient patient = new Patient();
                                patient.setSsid(cursor.getInt(0));
                                patient.setPermission(cursor.getInt(1));
                                patient.setAccount_id(cursor.getInt(2));
                                patients.add(patient);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    } catch (Exception e) {
                        ParseUtils.log(context, e, getClass(), "Exception at MigrationForPatientPermissionsTask in PermissionsDatabaseHandler: " + e.getMessage(),
                                -1, "", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
                    }
                    db.close();
                }
            }
            for (Patient patient : patients) {
                // getAccount_id(Context) gives the current clinic for a patient without one.
                addPermission(patient.getSsid(), SyncEntity.Type.PATIENT, patient.getAccount_id(activity), patient.getPermission());
            }
            ParseUtils.log(context, "Migrated permissions of " + patients.size() + " patients", ParseUtils.ActionType.update,
                    SyncEntity.Type.PATIENT, -1, "");
            return null;
        }
    }
}
