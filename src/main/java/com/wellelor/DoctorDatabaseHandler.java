/*
 * Keeps doctor records in an encrypted SQLCipher database opened with a key from UserDatabaseUtil,
 * and creates or migrates the doctor, template, referral and clinic tables up to schema version
 * 12. The query and write methods are mostly synchronized. Each calls open() to reopen the shared
 * db field when it is null or closed, runs its statement, and then closes the database, so the
 * next call reopens it. For the DOCTOR role the constructor reuses or publishes the handle kept in
 * LoginActivity, and reset() deletes the file and clears that handle. Rows are matched by the ssid
 * column, and booleans are stored as the text "true" or "false".
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorDatabaseHandler extends SQLiteOpenHelper {
    /**
     * Holds the application context rather than the caller's context, so the helper keeps no
     * reference to a short-lived Activity; it is used for every table and column name lookup.
     */
    protected Context context;
    /**
     * Handle shared by all methods and refilled by open(). It stays null when no key is available
     * or opening failed, so every method checks it after calling open().
     */
    private SQLiteDatabase db;
    /**
     * Limits getReferralDoctorList to one nested retry after an IllegalStateException; it is reset
     * in a finally block once that retry returns.
     */
    private boolean referralRetrying;
    /**
     * Page value that restricts the referral list to doctors with a non-null last_referred_on.
     */
    public static final int RECENT_REFERRAL_DOCTORS_REQUEST = -1;
    /**
     * Not compared anywhere here: any page value other than RECENT_REFERRAL_DOCTORS_REQUEST,
     * including this one, gives the unfiltered referral list.
     */
    public static final int ALL_REFERRAL_DOCTORS_REQUEST = -2;
    public DoctorDatabaseHandler(Context context) {
        // Schema version 12 is what onUpgrade steps toward, one case per version, so raising it
        // needs a matching new case there.
        super(context, context.getString(R.string.database_doctor), null, 12);
        this.context = context.getApplicationContext();
        try {
            // With a null key, db stays null, and the methods below then return empty lists, null,
            // false or 0.
            String key = UserDatabaseUtil.getEncryptionKey(context);
            if(key != null) {
                // Roles other than DOCTOR get a handle of their own that is never stored in
                // LoginActivity.
                if(LoginActivity.getRole() != User.Role.DOCTOR) {
                    db = getWritableDatabase(key); // get temporary instance...don't put into LoginActivity
                } else {
                    // For doctors, the first helper opens the database and stores the handle in
                    // LoginActivity, and later helpers take that same handle. open() later refills
                    // only this helper's field, not the stored one.
                    if(LoginActivity.getUserDB() == null) {
                        db =getWritableDatabase(key);
                        LoginActivity.setUserDB(db);
                    } else {
                        db = LoginActivity.getUserDB();
                    }
                }
            }
        } catch (SQLiteException e) {
            // Encryption failures while opening are passed, with this helper, to UserDatabaseUtil
            // for handling instead of propagating out of the constructor.
            UserDatabaseUtil.checkDatabaseEncryptionError(context, e, this);
        }
    }

    /**
     * Reopens only when the handle is null or closed. A null key leaves db unchanged, and a
     * SQLiteException is logged and leaves db as it was, so callers must still test db for null.
     */
    protected void open() {
        try {
            String key = UserDatabaseUtil.getEncryptionKey(context);
            if (db == null || !db.isOpen()) {
                if(key != null) {
                    db = getWritableDatabase(key);
                }
            }
        } catch (SQLiteException e) {
            ParseUtils.log(context, e, getClass(), "SQLiteException at open() in DoctorDatabaseHandler: " + e.getMessage(), Integer.valueOf(-1), "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }

    /**
     * Deletes the database file and the stored last date. For a doctor, it also closes and clears
     * the shared handle so the next constructor opens a new file instead of reusing a handle to
     * the deleted one.
     */
    public static void reset(Context context) {
        context.deleteDatabase(context.getString(R.string.database_doctor));
        DateUtil.resetLastDate(context);
        if(LoginActivity.getRole() == User.Role.DOCTOR && LoginActivity.getUserDB() != null) {
            LoginActivity.getUserDB().close();
            LoginActivity.setUserDB(null);
        }
    }

    public synchronized void rekey(String key) {
        open();
        db.rawExecSQL(String.format("PRAGMA rekey  = \"%s\";", key));
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the complete current schema for a new install, where onUpgrade never runs. The
        // shared user columns come first and the doctor columns follow in the same order in which
        // the upgrade cases append them, because getDoctor reads these columns by position.
        String CREATE_TABLE = "CREATE TABLE " + context.getString(R.string.table_doctor) + "(" +
                UserDatabaseUtil.getCreateTableString(context) + // user related
                context.getString(R.string.license_id) + " TEXT," +
                context.getString(R.string.billing_no) + " TEXT," +
                context.getString(R.string.specialty) + " TEXT," +
                context.getString(R.string.consent_signature_url) + " TEXT," +
                context.getString(R.string.total_body) + " TEXT," + // v3
                context.getString(R.string.total_patients) + " INTEGER," + // v4
                context.getString(R.string.policy) + " TEXT," + // v5
                context.getString(R.string.is_skin_cancer) + " TEXT," + // v6
                context.getString(R.string.is_hair) + " TEXT," + // v6
                context.getString(R.string.is_general_dermatology) + " TEXT," + // v6
                context.getString(R.string.has_temp_pw) + " TEXT," + // v7
                context.getString(R.string.total_body_2) + " TEXT," + // v8
                context.getString(R.string.selected_clinic_id) + " INTEGER," + // v11
                context.getString(R.string.always_use_this_clinic) + " TEXT DEFAULT 'false')"; // v11
        db.execSQL(CREATE_TABLE);
        // A new install also gets the template, referral and clinic tables directly, matching
        // upgrade cases 9 to 11.
        db.execSQL(TbpTemplateDatabaseHandler.createTable(context)); //v9
        db.execSQL(DoctorReferralDatabase.createTable(context)); // v10
        db.execSQL(ClinicDatabaseHandler.createClinicTable(context)); // v11

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is incremented before the switch, so each case applies the step that reaches
        // its version. For example, an upgrade from 8 to 12 runs cases 9, 10, 11 and 12 in that
        // order. ALTER TABLE appends columns at the end, which keeps the column order equal to
        // onCreate's order.
        while(oldVersion < newVersion) {
            switch(++oldVersion) {
                case 2:
                    String ADD_2 = "ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.consent_signature_url)
                            + " TEXT;";
                    db.execSQL(ADD_2);
                    break;
                // The 'false' default makes existing rows read as false in getDoctor's comparison
                // with "true".
                case 3:
                    String ADD_3 = "ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.total_body)
                            + " TEXT DEFAULT 'false';";
                    db.execSQL(ADD_3);
                    break;
                // Existing rows get 0 patients instead of NULL.
                case 4:
                    String ADD_4 = "ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.total_patients)
                            + " INTEGER DEFAULT 0;";
                    db.execSQL(ADD_4);
                    break;
                case 5:
                    String ADD_5 = "ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.policy)
                            + " TEXT;";
                    db.execSQL(ADD_5);
                    break;
                // Adds three columns in one step. Existing rows default to true for is_skin_cancer
                // and to false for is_hair and is_general_dermatology.
                case 6:
                    String ADD_6 = "ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.is_skin_cancer)
                            + " TEXT DEFAULT 'true';";
                    db.execSQL(ADD_6);
                    ADD_6 ="ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.is_hair)
                            + " TEXT DEFAULT 'false';";
                    db.execSQL(ADD_6);
                    ADD_6 = "ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.is_general_dermatology)
                            + " TEXT DEFAULT 'false';";
                    db.execSQL(ADD_6);
                    break;
                case 7:
                    String ADD_7 = "ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.has_temp_pw)
                            + " TEXT DEFAULT 'false';";
                    db.execSQL(ADD_7);
                    break;
                case 8:
                    String ADD_8 = "ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.total_body_2)
                            + " TEXT DEFAULT 'false';";
                    db.execSQL(ADD_8);
                    break;
                // Creates the template and referral tables that onCreate makes for new installs.
                case 9:
                    db.execSQL(TbpTemplateDatabaseHandler.createTable(context));
                    db.execSQL(DoctorReferralDatabase.createTable(context));
                    break;
                case 10:
                    db.execSQL(DoctorReferralDatabase.createTable(context));
                    break;
                // Adds the selected clinic columns, with a clinic id of 0 and a 'false' flag for
                // existing rows, and then creates the clinic table.
                case 11:
                    String ADD_11 = "ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.selected_clinic_id)
                            + " INTEGER DEFAULT 0;";
                    db.execSQL(ADD_11);
                    ADD_11 = "ALTER TABLE " + context.getString(R.string.table_doctor)
                            + " ADD COLUMN " + context.getString(R.string.always_use_this_clinic)
                            + " TEXT DEFAULT 'false';";
                    db.execSQL(ADD_11);
                    db.execSQL(ClinicDatabaseHandler.createClinicTable(context));
                    break;
                case 12:
                    // Adds profile_field_requirements to the clinic table with an empty-text
                    // default.
                    String ADD_12 = "ALTER TABLE " + context.getString(R.string.table_clinic)
                            + " ADD COLUMN " + context.getString(R.string.profile_field_requirements)
                            + " TEXT DEFAULT ''";
                    // A SQLiteException from this ALTER is swallowed, so the upgrade still
                    // completes at version 12 instead of aborting.
                    try {
                        db.execSQL(ADD_12);
                    } catch (SQLiteException e) {
                        // step 11 of this same upgrade made the table with the column already
                    }
                    break;
                default: break;
            }
        }
    }

    /**
     * Lists the non-deleted doctors other than the current user, left-joined with the current
     * user's referral rows so that each doctor carries the last_referred_on value of the user's
     * referral to them, or NULL when none exists. The list is sorted by that value, newest first.
     */
    synchronized List<Doctor> getReferralDoctorList(int page) {
        List<Doctor> doctors = new ArrayList<>();
        open();

        if(db != null) {
            Cursor cursor = null;
            try {
                // The three placeholders take, in order, the current user's ssid for
                // doctor_a_ssid, the text "false" for is_deleted, and the current user's ssid
                // again so the user is left out of the list.
                String SELECT = "SELECT " +
                        context.getString(R.string.ssid) + ", " + context.getString(R.string.is_deleted) + ", " +
                        context.getString(R.string.email) + ", " + context.getString(R.string.first_name) + ", " + context.getString(R.string.last_name) + ", " +
                        context.getString(R.string.specialty) + ", " + context.getString(R.string.city) + ", " +
                        context.getString(R.string.province) + ", " + context.getString(R.string.profile_picture) + ", " + context.getString(R.string.last_modified) + ", " + context.getString(R.string.policy) + " FROM " + context.getString(R.string.table_doctor)
                        + " LEFT JOIN (SELECT * FROM " + context.getString(R.string.table_doctor_referral)
                        + " WHERE " + context.getString(R.string.doctor_a_ssid) + " = ?) ON " + context.getString(R.string.doctor_b_ssid)
                        + " = " + context.getString(R.string.ssid) + " " +
                        "WHERE " + context.getString(R.string.is_deleted) + " = ? AND " + context.getString(R.string.ssid) + " != ?";

                if(page == RECENT_REFERRAL_DOCTORS_REQUEST)
                    SELECT += " AND " + context.getString(R.string.last_referred_on) + " IS NOT NULL"; // recent doctors - those that user has referred to at least once
                // SQLite sorts NULL below every other value, so DESC puts doctors who were never
                // referred after all referred doctors in the unfiltered list.
                SELECT += " ORDER BY " + context.getString(R.string.last_referred_on) + " DESC";

                cursor = db.rawQuery(SELECT, new String[]{String.valueOf(PageChangeClickListener.Current.getUser(context).ssid),
                        String.valueOf(false), String.valueOf(PageChangeClickListener.Current.getUser(context).ssid)});

                if (cursor.moveToFirst()) {
                    do {
                        Doctor doctor = new Doctor();
                        // Columns are read by index in the order of the SELECT list, so the select
                        // string and these indexes must change together.
                        doctor.setSsid(UserDatabaseUtil.getInteger(cursor.getString(0)));
                        // is_deleted is stored as text, so only the exact string "true" marks a
                        // doctor as deleted.
                        doctor.setIs_deleted(cursor.getString(1).equals(String.valueOf(true)));
                        doctor.setEmail(cursor.getString(2));
                        doctor.setFirst_name(cursor.getString(3));
                        doctor.setLast_name(cursor.getString(4));
                        doctor.setSpecialty(cursor.getString(5));
                        doctor.setCity(cursor.getString(6));
                        doctor.setProvince(cursor.getString(7));
                        doctor.setProfile_picture(UserDatabaseUtil.getBlob(cursor, 8));
                        doctor.setLast_modified(cursor.getString(9));
                        doctor.setPolicy(cursor.getString(10));

                        // A missing or empty picture triggers a thumbnail load, with a flag that
                        // is true only for the last row of the cursor.
                        if (doctor.getProfile_picture() == null || doctor.getProfile_picture().length == 0)
                            UserDatabaseUtil.setThumbnail(context, this, doctor, cursor.getPosition() == cursor.getCount() - 1); // load thumbnail

                        doctors.add(doctor);
                    } while (cursor.moveToNext()); //loop through result set, add to list to return
                }

                cursor.close();
                // Closing here means the next call goes through open() again.
                db.close();
            } catch(IllegalStateException e) {
                if(cursor != null) {
                    cursor.close();
                }
                doctors.clear();
                if(!referralRetrying) {
                    referralRetrying = true;
                    try {
                        return getReferralDoctorList(page);
                    } finally {
                        referralRetrying = false;
                    }
                }
            }
        }
        return doctors;
    }

    /**
     * Returns every non-deleted doctor except the current user, sorted by first name ascending,
     * with no referral data joined in.
     */
    public synchronized List<Doctor> getDoctorList() {
        List<Doctor> doctors = new ArrayList<>();
        open();
        if(db != null) {

            // return all doctors
            String[] includedColumns = {  context.getString(R.string.ssid), context.getString(R.string.is_deleted),
                    context.getString(R.string.email),  context.getString(R.string.first_name), context.getString(R.string.last_name),
                     context.getString(R.string.specialty),  context.getString(R.string.city),
                    context.getString(R.string.province), context.getString(R.string.profile_picture), context.getString(R.string.last_modified),
            context.getString(R.string.policy)};

            // is_deleted is matched against the text "false", and the current user's id fills the
            // second placeholder to leave the user out.
            Cursor cursor = db.query(context.getString(R.string.table_doctor), includedColumns,
             context.getString(R.string.is_deleted) + "= ? AND " +  context.getString(R.string.ssid) + " != ?", new String[]{String.valueOf(false),
                    String.valueOf(PageChangeClickListener.Current.getUserId(context))},
                    null, null, context.getString(R.string.first_name) + " ASC", null); // sort by ascending order

            // Reads the same eleven columns, in the same positions, as the referral list.
            if (cursor.moveToFirst()) {
                do {
                    Doctor doctor = new Doctor();
                    doctor.setSsid(UserDatabaseUtil.getInteger(cursor.getString(0)));
                    doctor.setIs_deleted(cursor.getString(1).equals(String.valueOf(true)));
                    doctor.setEmail(cursor.getString(2));
                    doctor.setFirst_name(cursor.getString(3));
                    doctor.setLast_name(cursor.getString(4));
                    doctor.setSpecialty(cursor.getString(5));
                    doctor.setCity(cursor.getString(6));
                    doctor.setProvince(cursor.getString(7));
                    doctor.setProfile_picture(UserDatabaseUtil.getBlob(cursor, 8));
                    doctor.setLast_modified(cursor.getString(9));
                    doctor.setPolicy(cursor.getString(10));

                    // Loads a thumbnail for any doctor without a stored picture, flagging the last
                    // row the same way getReferralDoctorList does.
                    if(doctor.getProfile_picture() == null || doctor.getProfile_picture().length == 0) // load thumbnail
                        UserDatabaseUtil.setThumbnail(context, this, doctor, cursor.getPosition() == cursor.getCount() - 1);

                    doctors.add(doctor);
                } while (cursor.moveToNext()); // loop through result set, add to list to return
            }

            cursor.close();
            db.close();
        }
        return doctors;
    }

    // returns true if doctor is added - do not allow duplicates, returns false it has already been added
    public synchronized boolean addDoctor(Doctor doctor) {
        open();
        int rowCount = -1;
        if(db != null) {
            ContentValues values = new ContentValues();

            UserDatabaseUtil.setValuesFromUser(context, values, doctor);

            values.put(context.getString(R.string.license_id), doctor.getLicense_id());
            values.put(context.getString(R.string.billing_no), doctor.getBilling_no());
            values.put(context.getString(R.string.specialty), doctor.getSpecialty());
            values.put(context.getString(R.string.consent_signature_url), doctor.getConsent_signature_url());
            values.put(context.getString(R.string.total_body), String.valueOf(doctor.getTotal_body())); // v3
            values.put(context.getString(R.string.total_patients), doctor.getTotal_patients()); // v4
            values.put(context.getString(R.string.policy), doctor.getPolicy());
            values.put(context.getString(R.string.is_skin_cancer), String.valueOf(doctor.getIs_skin_cancer())); // v6
            values.put(context.getString(R.string.is_hair), String.valueOf(doctor.getIs_hair())); // v6
            values.put(context.getString(R.string.is_general_dermatology), String.valueOf(doctor.getIs_general_dermatology())); // v6
            values.put(context.getString(R.string.has_temp_pw), String.valueOf(doctor.getHas_temp_pw())); // v7

            rowCount = db.update(context.getString(R.string.table_doctor), values,  context.getString(R.string.ssid) + " = ?",
                    new String[]{String.valueOf(doctor.getSsid())});

            if(rowCount == 0) {
                try {
                    // If the insert throws, open() is called and the insert is tried once more; a
                    // second failure propagates to the caller.
                    db.insert(context.getString(R.string.table_doctor), null, values);
                } catch(Exception e) {
                    open();
                    db.insert(context.getString(R.string.table_doctor), null, values);
                }
            }
            db.close();
        }
        return rowCount == 0;
    }

    /**
     * Updates only; it never inserts. Unlike addDoctor it also writes total_body_2. It returns the
     * number of rows changed, which is 0 when no row has this ssid or db is unavailable.
     */
    public synchronized int editDoctor(Doctor doctor) {
        int rowCount = 0;
        open();
        if(db != null) {
            ContentValues values = new ContentValues();

            UserDatabaseUtil.setValuesFromUser(context, values, doctor);

            values.put(context.getString(R.string.license_id), doctor.getLicense_id());
            values.put(context.getString(R.string.billing_no), doctor.getBilling_no());
            values.put(context.getString(R.string.specialty), doctor.getSpecialty());
            values.put(context.getString(R.string.consent_signature_url), doctor.getConsent_signature_url());
            values.put(context.getString(R.string.total_body), String.valueOf(doctor.getTotal_body())); // v3
            values.put(context.getString(R.string.total_patients), doctor.getTotal_patients()); // v4
            values.put(context.getString(R.string.policy), doctor.getPolicy());
            values.put(context.getString(R.string.is_skin_cancer), String.valueOf(doctor.getIs_skin_cancer())); // v6
            values.put(context.getString(R.string.is_hair), String.valueOf(doctor.getIs_hair())); // v6
            values.put(context.getString(R.string.is_general_dermatology), String.valueOf(doctor.getIs_general_dermatology())); // v6
            values.put(context.getString(R.string.has_temp_pw), String.valueOf(doctor.getHas_temp_pw())); // v7
            values.put(context.getString(R.string.total_body_2), String.valueOf(doctor.getTotal_body_2())); // v8

            rowCount = db.update(context.getString(R.string.table_doctor), values,  context.getString(R.string.ssid) + " = ?",
                    new String[]{String.valueOf(doctor.getSsid())});
            db.close();
        }
        return rowCount;
    }

    // returns true if doctor is removed successfully
    public synchronized boolean removeDoctor(Doctor doctor) {
        open();
        if(db != null) {
            boolean result = db.delete(context.getString(R.string.table_doctor),  context.getString(R.string.ssid)
                    + " = ?", new String[]{String.valueOf(doctor.getSsid())}) > 0;
            db.close();
            return result;
        }
        return false;
    }

    /**
     * Returns the full doctor row for the ssid, or null when no row matches or db is unavailable.
     * setUserFromCursor fills the shared user fields and returns the index of the first doctor
     * column; each j++ then advances through the doctor columns in onCreate's order. For example,
     * if it returns 10, license_id is read from 10 and always_use_this_clinic from 23.
     */
    public synchronized Doctor getDoctor(int ssid) {
        Doctor doctor = null;
        open();
        if(db != null) {
            Cursor cursor = db.query(context.getString(R.string.table_doctor), null,
                    context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(ssid)}, null, null,
                    null, null);

            if (cursor.moveToFirst()) {
                doctor = new Doctor();
                int j = UserDatabaseUtil.setUserFromCursor(doctor, cursor);
                doctor.setLicense_id(cursor.getString(j++));
                doctor.setBilling_no(cursor.getString(j++));
                doctor.setSpecialty(cursor.getString(j++));
                doctor.setConsent_signature_url(cursor.getString(j++));
                // Boolean columns are text, so only the exact value "true" gives true.
                doctor.setTotal_body(cursor.getString(j++).equals("true")); // v3
                doctor.setTotal_patients(UserDatabaseUtil.getInteger(cursor.getString(j++))); // v4
                doctor.setPolicy(cursor.getString(j++)); // v5
                doctor.setIs_skin_cancer(cursor.getString(j++).equals("true")); // v6
                doctor.setIs_hair(cursor.getString(j++).equals("true")); // v6
                doctor.setIs_general_dermatology(cursor.getString(j++).equals("true")); // v6
                doctor.setHas_temp_pw(cursor.getString(j++).equals("true")); // v7
                // The two newest text columns are read through UserDatabaseUtil.getString instead
                // of cursor.getString directly.
                doctor.setTotal_body_2(UserDatabaseUtil.getString(cursor, j++).equals("true")); // v8
                // The clinic id is stored as an INTEGER, so it is read with getInt; rows migrated
                // from before version 11 hold the default 0.
                doctor.setSelectedClinicId(cursor.getInt(j++)); // v11
                doctor.setAlwaysUseSameClinic(UserDatabaseUtil.getString(cursor, j).equals("true")); // v11
            }
            cursor.close();
            db.close();
        }

        return doctor;
    }

    /**
     * Stores the thumbnail bytes in profile_picture for the user's ssid; if no row has that ssid,
     * nothing changes.
     */
    public synchronized void updateThumbnailInDB(User user, byte[] thumbnail) {
        open();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.profile_picture), thumbnail);

            db.update(context.getString(R.string.table_doctor), values,
                   context.getString(R.string.ssid) + " = ? ", new String[]{String.valueOf(user.getSsid())});
            db.close();
        }
    }

    /**
     * Logs the permission change and then stores the flag as "true" or "false" on the user's row.
     */
    public synchronized void setTotal_body_2(User user, boolean permitted) {
        ParseUtils.log(context, "set permission total_body_2 ", ParseUtils.ActionType.update, SyncEntity.Type.DOCTOR, user.getSsid(), user.getUuid());
        open();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.total_body_2), String.valueOf(permitted));

            db.update(context.getString(R.string.table_doctor), values,
                    context.getString(R.string.ssid) + " = ? ", new String[]{String.valueOf(user.getSsid())});
            db.close();
        }
    }

    /**
     * Reads the policy text for the ssid and parses it as JSON into a SubmissionPolicy. It returns
     * null when no row exists, the column is null, the JSON is invalid or db is unavailable. JSON
     * errors are logged with the raw text; any other exception is logged and the database is
     * closed.
     */
    public synchronized SubmissionPolicy getPolicy(int doctorSsid) {
        open();
        SubmissionPolicy policy = null;
        try {
            if (db != null) {
                Cursor cursor = db.query(context.getString(R.string.table_doctor), new String[]{context.getString(R.string.policy)},
                        context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(doctorSsid)}, null, null,
                        null, null);

                String policyString = null;

                if (cursor.moveToFirst()) {
                    policyString = cursor.getString(0);
                }
                cursor.close();

                if (policyString != null) {
                    try {
                        JSONObject policyJSON = new JSONObject(policyString);

                        policy = SubmissionPolicy.getPolicy(context, policyJSON, 1);
                    } catch (JSONException e) {
                        ParseUtils.log(context, e, getClass(), "JSONException while creating policy JSON object at getPolicy in DoctorDatabaseHandler: " + e.getMessage(),
                                Integer.valueOf(-1), "", ParseUtils.ActionType.create, SyncEntity.Type.OTHER,
                                policyString, "");
                    }
                }
                db.close();
            }
        } catch(Exception e) {
            ParseUtils.log(context, e, getClass(), "Exception at getPolicy in DoctorDatabaseHandler: " + e.getMessage(),
                        Integer.valueOf(-1), "", ParseUtils.ActionType.create,
                        SyncEntity.Type.OTHER);
            if(db != null) {
                db.close();
            }
        }
        return policy;
    }

    /**
     * Unlike the query methods, this leaves the handle open when it returns it. The result is null
     * if open() could not obtain one.
     */
    protected SQLiteDatabase getDatabaseInstance() {
        open();
        return db;
    }

    /**
     * Saves the doctor's clinic choice and the always-use flag, and records a last login on the
     * matching clinic row. A clinicId of 0 leaves the stored clinic unchanged and updates only the
     * flag. It returns true when the doctor row was updated; the result of the clinic update is
     * ignored.
     */
    synchronized boolean setSelectedClinic(int doctorId, int clinicId, boolean fromSettings) {
        int rowCount = 0;
        open();
        if(db != null) {
            ContentValues values = new ContentValues();
            if(clinicId != 0) {
                values.put(context.getString(R.string.selected_clinic_id), clinicId);
            }
            values.put(context.getString(R.string.always_use_this_clinic), String.valueOf(fromSettings));

            rowCount = db.update(context.getString(R.string.table_doctor), values,
                    context.getString(R.string.ssid) + " = ?", new String[]{String.valueOf(doctorId)});

            ContentValues clinicValues = new ContentValues();
            clinicValues.put(context.getString(R.string.last_login), DateUtil.getDate(0));
            // Only the clinic row that belongs to both this clinic id and this doctor gets the new
            // last_login value.
            db.update(context.getString(R.string.table_clinic), clinicValues,
                    context.getString(R.string.clinic_id) + " = ? AND " + context.getString(R.string.user_ssid) + " = ?",
                    new String[]{String.valueOf(clinicId), String.valueOf(doctorId)});
            db.close();
        }
        return rowCount > 0;
    }
}
