package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipher-backed helper for the patient table. The same encrypted file also holds the
 * permission table (see PermissionsDatabaseHandler). As in DoctorDatabaseHandler, every query
 * method opens the database with the user's key, does its work and closes it again.
 */
public class PatientDatabaseHandler extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    protected Context context;
    private SQLiteDatabase db;

    public PatientDatabaseHandler(Context context) {
        super(context, context.getString(R.string.database_patient), null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
        try {
            String key = UserDatabaseUtil.getEncryptionKey(context);
            // With no key the database is not opened and db stays null, so every method below
            // checks db before using it.
            if (key != null) {
                // As in DoctorDatabaseHandler, mirrored: a patient session shares one instance
                // through LoginActivity (GetUserTask's login succeeds only once it is set); other
                // roles get a temporary instance.
                if (LoginActivity.getRole() != User.Role.PATIENT) {
                    db = getWritableDatabase(key);
                } else if (LoginActivity.getUserDB() == null) {
                    db = getWritableDatabase(key);
                    LoginActivity.setUserDB(db);
                } else {
                    db = LoginActivity.getUserDB();
                }
            }
        } catch (SQLiteException e) {
            UserDatabaseUtil.checkDatabaseEncryptionError(context, e, this);
        }
    }

    protected void open() {
        try {
            String key = UserDatabaseUtil.getEncryptionKey(context);
            // Methods close db after each use, so it is reopened here whenever it is null or
            // closed. If no key is available, db stays as it was.
            if (db == null || !db.isOpen()) {
                if (key != null) {
                    db = getWritableDatabase(key);
                }
            }
        } catch (SQLiteException e) {
            ParseUtils.log(context, e, getClass(), "SQLiteException at open() in PatientDatabaseHandler: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }

    /**
     * May return null when no encryption key is available.
     */
    protected SQLiteDatabase getDatabaseInstance() {
        open();
        return db;
    }

    /**
     * Deletes the patient database (its key is lost or the user changes) and forgets the date of
     * the last patient list update, so the next update fetches the whole list.
     */
    public static void reset(Context context) {
        context.deleteDatabase(context.getString(R.string.database_patient));
        context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .remove(context.getString(R.string.key_last_date_patient)).apply();
        // The shared patient session handle points at the deleted file: close and forget it.
        if (LoginActivity.getRole() == User.Role.PATIENT && LoginActivity.getUserDB() != null) {
            LoginActivity.getUserDB().close();
            LoginActivity.setUserDB(null);
        }
    }

    public synchronized void rekey(String key) {
        open();
        if (db != null) {
            // The database is closed afterwards, so later calls reopen it through open() with
            // whatever key getEncryptionKey then returns.
            db.rawExecSQL(String.format("PRAGMA rekey  = \"%s\";", key));
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here must match the order read by getPatient(Cursor).
        String CREATE_TABLE = "CREATE TABLE " + context.getString(R.string.table_patient) + "(" +
                UserDatabaseUtil.getCreateTableString(context) + // user related
                context.getString(R.string.uuid) + " TEXT," +
                context.getString(R.string.has_temp_pw) + " TEXT," +
                context.getString(R.string.total_body) + " TEXT," +
                context.getString(R.string.permission) + " INTEGER," +
                context.getString(R.string.consent_signature) + " BLOB," +
                context.getString(R.string.consent_signature_url) + " TEXT," +
                context.getString(R.string.account_id) + " INTEGER," +
                context.getString(R.string.health_no) + " TEXT," +
                context.getString(R.string.cancer_history) + " INTEGER," +
                context.getString(R.string.family_cancer_history) + " INTEGER," +
                context.getString(R.string.non_melanoma_cancer_history) + " INTEGER," +
                context.getString(R.string.skin_type) + " INTEGER," +
                context.getString(R.string.ethnicity) + " INTEGER," +
                context.getString(R.string.ethnicity_other) + " TEXT," +
                context.getString(R.string.send_invitation_email) + " INTEGER," +
                context.getString(R.string.is_invited) + " TEXT," +
                context.getString(R.string.is_user_active) + " TEXT," +
                context.getString(R.string.last_date) + " TEXT," +
                context.getString(R.string.last_date_fbi) + " TEXT," +
                context.getString(R.string.last_visited_date) + " TEXT," +
                context.getString(R.string.last_checked_date) + " TEXT," +
                context.getString(R.string.mobile_phone) + " TEXT," +
                context.getString(R.string.insurance_card_front) + " BLOB," +
                context.getString(R.string.insurance_card_back) + " BLOB," +
                context.getString(R.string.secondary_card_front) + " BLOB," +
                context.getString(R.string.secondary_card_back) + " BLOB," +
                context.getString(R.string.allergies) + " TEXT," +
                context.getString(R.string.medications) + " TEXT," +
                context.getString(R.string.pharmacy) + " TEXT," +
                context.getString(R.string.has_valid_password) + " TEXT," +
                context.getString(R.string.communication_preference) + " TEXT)";
        db.execSQL(CREATE_TABLE);
        db.execSQL(PermissionsDatabaseHandler.createTable(context));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so there is nothing to upgrade yet.
    }

    /**
     * Reads one row of the patient table, in the column order of onCreate.
     */
    private Patient getPatient(Cursor cursor) {
        final String TRUE = String.valueOf(true);
        Patient patient = new Patient();
        int j = UserDatabaseUtil.setUserFromCursor(patient, cursor);
        patient.setUuid(cursor.getString(j++));
        patient.setHas_temp_pw(UserDatabaseUtil.getString(cursor, j++).equals(TRUE));
        patient.setTotal_body(UserDatabaseUtil.getString(cursor, j++).equals(TRUE));
        patient.setPermission(UserDatabaseUtil.getInteger(cursor.getString(j++)));
        patient.setConsent_signature(UserDatabaseUtil.getBlob(cursor, j++));
        patient.setConsent_signature_url(cursor.getString(j++));
        patient.setAccount_id(UserDatabaseUtil.getInteger(cursor.getString(j++)));
        patient.setHealth_no(cursor.getString(j++));
        patient.setCancer_history(UserDatabaseUtil.getInteger(cursor.getString(j++)));
        patient.setFamily_cancer_history(UserDatabaseUtil.getInteger(cursor.getString(j++)));
        patient.setNon_melanoma_cancer_history(UserDatabaseUtil.getInteger(cursor.getString(j++)));
        patient.setSkin_type(UserDatabaseUtil.getInteger(cursor.getString(j++)));
        patient.setEthnicity(UserDatabaseUtil.getInteger(cursor.getString(j++)));
        patient.setEthnicity_other(cursor.getString(j++));
        patient.setSend_invitation_email(UserDatabaseUtil.getInteger(cursor.getString(j++)));
        patient.setIs_invited(UserDatabaseUtil.getString(cursor, j++).equals(TRUE));
        patient.setIs_user_active(UserDatabaseUtil.getString(cursor, j++).equals(TRUE));
        patient.setLast_date(cursor.getString(j++));
        patient.setLast_date_fbi(cursor.getString(j++));
        patient.setLast_visited_date(cursor.getString(j++));
        patient.setLast_checked_date(cursor.getString(j++));
        patient.setMobile_phone(cursor.getString(j++));
        patient.setInsurance_card(getCard(cursor, j));
        j += 2;
        patient.setSecondary_card(getCard(cursor, j));
        j += 2;
        patient.setDrugAllergy(cursor.getString(j++));
        patient.setCurrentMedication(cursor.getString(j++));
        patient.setPharmacy(cursor.getString(j++));
        patient.setHas_valid_password(UserDatabaseUtil.getString(cursor, j++).equals(TRUE));
        // The last read does not advance j. Add a j++ here if more columns are appended.
        patient.setCommunication_preference(cursor.getString(j));
        return patient;
    }

    /**
     * @param column of the front image; the back image is in the next column
     * @return the card; a side that is not stored is null (as the app expects, there is always a
     * card, e.g. to put new photos in)
     */
    private static Card getCard(Cursor cursor, int column) {
        byte[] front = UserDatabaseUtil.getBlob(cursor, column);
        byte[] back = UserDatabaseUtil.getBlob(cursor, column + 1);
        return new Card(new byte[][]{front.length > 0 ? front : null, back.length > 0 ? back : null});
    }

    /**
     * Puts the card's images into the values; sides without an image (null) are left out, so an
     * update keeps the stored ones, and a removed photo (an empty array) is cleared.
     */
    private void putCard(ContentValues values, Card card, int frontKey, int backKey) {
        if (card == null)
            return;
        if (card.getFrontImage() != null)
            values.put(context.getString(frontKey), card.getFrontImage().length > 0 ? card.getFrontImage() : null);
        if (card.getBackImage() != null)
            values.put(context.getString(backKey), card.getBackImage().length > 0 ? card.getBackImage() : null);
    }

    private ContentValues getValues(Patient patient) {
        ContentValues values = new ContentValues();
        UserDatabaseUtil.setValuesFromUser(context, values, patient);
        if (patient.getUuid() != null)
            values.put(context.getString(R.string.uuid), patient.getUuid());
        values.put(context.getString(R.string.has_temp_pw), String.valueOf(patient.getHas_temp_pw()));
        values.put(context.getString(R.string.total_body), String.valueOf(patient.getTotal_body()));
        values.put(context.getString(R.string.permission), patient.getPermission());
        // Like the profile picture, the signature is written only when present.
        if (patient.getConsent_signature() != null && patient.getConsent_signature().length > 0)
            values.put(context.getString(R.string.consent_signature), patient.getConsent_signature());
        values.put(context.getString(R.string.consent_signature_url), patient.getConsent_signature_url());
        values.put(context.getString(R.string.account_id), patient.getAccount_id());
        values.put(context.getString(R.string.health_no), patient.getHealth_no());
        values.put(context.getString(R.string.cancer_history), patient.getCancer_history());
        values.put(context.getString(R.string.family_cancer_history), patient.getFamily_cancer_history());
        values.put(context.getString(R.string.non_melanoma_cancer_history), patient.getNon_melanoma_cancer_history());
        values.put(context.getString(R.string.skin_type), patient.getSkin_type());
        values.put(context.getString(R.string.ethnicity), patient.getEthnicity());
        values.put(context.getString(R.string.ethnicity_other), patient.getEthnicity_other());
        values.put(context.getString(R.string.send_invitation_email), patient.getSend_invitation_email());
        values.put(context.getString(R.string.is_invited), String.valueOf(patient.getIs_invited()));
        values.put(context.getString(R.string.is_user_active), String.valueOf(patient.getIs_user_active()));
        values.put(context.getString(R.string.last_date), patient.getLast_date());
        values.put(context.getString(R.string.last_date_fbi), patient.getLast_date_fbi());
        values.put(context.getString(R.string.last_visited_date), patient.getLast_visited_date());
        values.put(context.getString(R.string.last_checked_date), patient.getLast_checked_date());
        values.put(context.getString(R.string.mobile_phone), patient.getMobile_phone());
        putCard(values, patient.getInsurance_card(), R.string.insurance_card_front, R.string.insurance_card_back);
        putCard(values, patient.getSecondary_card(), R.string.secondary_card_front, R.string.secondary_card_back);
        values.put(context.getString(R.string.allergies), patient.getDrugAllergyItemsString());
        values.put(context.getString(R.string.medications), patient.getCurrentMedicationString());
        values.put(context.getString(R.string.pharmacy), patient.getPharmacyString());
        values.put(context.getString(R.string.has_valid_password), String.valueOf(patient.getHas_valid_password()));
        values.put(context.getString(R.string.communication_preference), patient.getCommunication_preference());
        return values;
    }

    public synchronized boolean addPatient(Patient patient) {
        return addPatient(patient, false);
    }

    /**
     * Updates the patient's row (found by ssid, then by uuid), inserting it when there is none.
     * @param isNew true for a patient just created here, which is inserted directly
     * @return true when a row was written
     */
    public synchronized boolean addPatient(Patient patient, boolean isNew) {
        boolean stored = false;
        open();
        if (db != null) {
            try {
                ContentValues values = getValues(patient);
                int rows = 0;
                if (!isNew) {
                    rows = db.update(context.getString(R.string.table_patient), values,
                            context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(patient.getSsid())});
                    if (rows == 0 && patient.getUuid() != null)
                        rows = db.update(context.getString(R.string.table_patient), values,
                                context.getString(R.string.uuid) + " = ?", new String[]{patient.getUuid()});
                }
                stored = rows > 0 || db.insert(context.getString(R.string.table_patient), null, values) != -1;
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "Exception at addPatient in PatientDatabaseHandler: " + e.getMessage(),
                        patient.getSsid(), patient.getUuid() == null ? "" : patient.getUuid(), ParseUtils.ActionType.create, SyncEntity.Type.PATIENT);
            }
            db.close();
        }
        return stored;
    }

    /**
     * @return the number of rows updated; 0 when no row has the patient's ssid or the database is
     * unavailable
     */
    public synchronized int editPatient(Patient patient) {
        int rows = 0;
        open();
        if (db != null) {
            try {
                rows = db.update(context.getString(R.string.table_patient), getValues(patient),
                        context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(patient.getSsid())});
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "Exception at editPatient in PatientDatabaseHandler: " + e.getMessage(),
                        patient.getSsid(), patient.getUuid() == null ? "" : patient.getUuid(), ParseUtils.ActionType.update, SyncEntity.Type.PATIENT);
            }
            db.close();
        }
        return rows;
    }

    public synchronized Patient getPatient(int ssid) {
        return getPatient(context.getString(R.string.ssid), String.valueOf(ssid));
    }

    /**
     * @return the stored patient with the ssid of the given one, or with its uuid when no row has
     * the ssid; null when neither is stored or the argument is null
     */
    public synchronized Patient getPatient(Patient patient) {
        if (patient == null) return null;
        Patient result = getPatient(context.getString(R.string.ssid), String.valueOf(patient.getSsid()));
        if (result == null && patient.getUuid() != null)
            result = getPatient(context.getString(R.string.uuid), patient.getUuid());
        return result;
    }

    /**
     * @param title column name; it is put into the SQL, only value is bound
     * @return the first patient whose column matches, null when there is none or the database is
     * unavailable
     */
    public synchronized Patient getPatient(String title, String value) {
        Patient patient = null;
        open();
        if (db != null) {
            try {
                Cursor cursor = db.query(context.getString(R.string.table_patient), null,
                        title + " = ?", new String[]{value}, null, null, null, String.valueOf(1));
                if (cursor.moveToFirst())
                    patient = getPatient(cursor);
                cursor.close();
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "Exception at getPatient in PatientDatabaseHandler: " + e.getMessage(),
                        -1, "", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
            }
            db.close();
        }
        return patient;
    }

    /**
     * Patients of the current clinic with the given permission (see PermissionsDatabaseHandler),
     * not marked deleted, by first and last name. The logged-in user is left out.
     */
    public synchronized List<Patient> getPatientList(int permission) {
        List<Patient> list = new ArrayList<>();
        int userId = PageChangeClickListener.Current.getUserId(context);
        int clinicId = ClinicSelectionFragment.getCurrentClinicId(context, userId);
        open();
        if (db != null) {
            String patient = context.getString(R.string.table_patient);
            String perm = context.getString(R.string.table_permission);
            String query = "SELECT DISTINCT " + patient + ".* FROM " + patient + " INNER JOIN " + perm +
                    " ON " + perm + "." + context.getString(R.string.ssid) + " = " + patient + "." + context.getString(R.string.ssid) +
                    " WHERE " + perm + "." + context.getString(R.string.type) + " = ? AND " +
                    perm + "." + context.getString(R.string.permission) + " = ? AND " +
                    patient + "." + context.getString(R.string.is_deleted) + " = ? AND " +
                    patient + "." + context.getString(R.string.ssid) + " != ?";
            List<String> args = new ArrayList<>();
            args.add(SyncEntity.Type.PATIENT.name());
            args.add(String.valueOf(permission));
            args.add(String.valueOf(false));
            args.add(String.valueOf(userId));
            // Without a selected clinic the permissions of every clinic count.
            if (clinicId > 0) {
                query += " AND " + perm + "." + context.getString(R.string.account_id) + " = ?";
                args.add(String.valueOf(clinicId));
            }
            query += " ORDER BY " + patient + "." + context.getString(R.string.first_name) + " COLLATE NOCASE ASC, " +
                    patient + "." + context.getString(R.string.last_name) + " COLLATE NOCASE ASC";
            try {
                Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));
                if (cursor.moveToFirst()) {
                    do {
                        Patient item = getPatient(cursor);
                        item.setPermission(permission);
                        list.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "Exception at getPatientList in PatientDatabaseHandler: " + e.getMessage(),
                        -1, "", ParseUtils.ActionType.read, SyncEntity.Type.PATIENT);
            }
            db.close();
        }
        return list;
    }

    /**
     * Keeps at most R.integer.limit_patient_list patients on the device: the ones visited least
     * recently above that number are removed (they stay on the server and come back through a
     * search or a change). The logged-in user is never removed.
     * @return the removed patients
     */
    public synchronized List<Patient> checkPatientLimit() {
        List<Patient> removed = new ArrayList<>();
        int limit = context.getResources().getInteger(R.integer.limit_patient_list);
        int userId = PageChangeClickListener.Current.getUserId(context);
        open();
        if (db != null) {
            String table = context.getString(R.string.table_patient);
            try {
                // Most recently visited first, so every row after the first limit ones goes.
                Cursor cursor = db.query(table, null, context.getString(R.string.ssid) + " != ?",
                        new String[]{String.valueOf(userId)}, null, null,
                        context.getString(R.string.last_visited_date) + " DESC", null);
                if (cursor.moveToPosition(limit)) {
                    do {
                        removed.add(getPatient(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                for (Patient patient : removed) {
                    db.delete(table, context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(patient.getSsid())});
                }
            } catch (Exception e) {
                ParseUtils.log(context, e, getClass(), "Exception at checkPatientLimit in PatientDatabaseHandler: " + e.getMessage(),
                        -1, "", ParseUtils.ActionType.delete, SyncEntity.Type.PATIENT);
            }
            db.close();
        }
        return removed;
    }

    /**
     * Sets a TEXT flag column of the user's row to "true" or "false".
     * @param key column name, e.g. has_valid_password; it is put into the SQL
     */
    public synchronized void setKey(User user, String key, boolean value) {
        open();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put(key, String.valueOf(value));
            db.update(context.getString(R.string.table_patient), values,
                    context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(user.getSsid())});
            db.close();
        }
    }

    /**
     * Does nothing if no patient row has the user's ssid.
     */
    public synchronized void updateThumbnailInDB(User user, byte[] thumbnail) {
        open();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.profile_picture), thumbnail);
            db.update(context.getString(R.string.table_patient), values,
                    context.getString(R.string.ssid) + " = ? ", new String[]{String.valueOf(user.getSsid())});
            db.close();
        }
    }

    /**
     * Removes what a guest left: the patients only known here (no server ssid yet).
     */
    public synchronized void resetGuest() {
        open();
        if (db != null) {
            db.delete(context.getString(R.string.table_patient), context.getString(R.string.ssid) + " <= ?",
                    new String[]{String.valueOf(0)});
            db.close();
        }
    }

    /**
     * Archives the patient list: removes every stored patient except the logged-in user. They
     * stay on the server; the date of the last patient list update is forgotten, so the next
     * update fetches the list again, and the archiving date is recorded. doInBackground may also
     * be called directly, to archive on the calling thread.
     */
    public class ArchivePatientListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (PatientDatabaseHandler.this) {
                open();
                if (db != null) {
                    try {
                        int removed = db.delete(context.getString(R.string.table_patient), context.getString(R.string.ssid) + " != ?",
                                new String[]{String.valueOf(PageChangeClickListener.Current.getUserId(context))});
                        ParseUtils.log(context, "Archived " + removed + " patients", ParseUtils.ActionType.delete,
                                SyncEntity.Type.PATIENT, -1, "");
                    } catch (Exception e) {
                        ParseUtils.log(context, e, getClass(), "Exception at ArchivePatientListTask in PatientDatabaseHandler: " + e.getMessage(),
                                -1, "", ParseUtils.ActionType.delete, SyncEntity.Type.PATIENT);
                    }
                    db.close();
                }
            }
            context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                    .remove(context.getString(R.string.key_last_date_patient)).apply();
            DateUtil.setLastDate(context, R.string.key_last_date_archive);
            return null;
        }
    }
}
