/*
 * Stores referrals between two doctors in an SQLCipher table, one row per ordered pair of ssids,
 * with the last referral time and an office-visit flag kept as text. addReferral updates the
 * pair's row and inserts one only when no row matched. getLastReferrals reads the rows for a pair
 * back, newest first. Both methods are synchronized and use the parent handler's database
 * instance, doing nothing when it is null.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DoctorReferralDatabase extends DoctorDatabaseHandler {

    DoctorReferralDatabase(Context context) {
        super(context);
    }

    /**
     * The composite primary key allows one row per ordered pair, so (1, 2) and (2, 1) are separate
     * rows.
     */
    public static String createTable(Context context) {
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_doctor_referral) + " (" +
                context.getString(R.string.doctor_a_ssid) + " INTEGER, " +
                context.getString(R.string.doctor_b_ssid) + " INTEGER, " +
                context.getString(R.string.last_referred_on) + " TEXT, " +
                context.getString(R.string.is_office_visit) + " TEXT, " +
                "PRIMARY KEY(" + context.getString(R.string.doctor_a_ssid) + ", " + context.getString(R.string.doctor_b_ssid) + ")" +
                ")";
    }

    /**
     * @param referral doctor
     * @return true if no existing row was updated and an insert was made, false otherwise
     */
    public synchronized boolean addReferral(Referral referral) {
        // Stays -1 when there is no database, so the method then returns false.
        int retValue = -1;
        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            ContentValues values = new ContentValues();

            values.put(context.getString(R.string.doctor_a_ssid), referral.getDoctor_a_ssid());
            values.put(context.getString(R.string.doctor_b_ssid), referral.getDoctor_b_ssid());
            values.put(context.getString(R.string.last_referred_on), referral.getLast_referred_on());
            // The boolean is stored as "true" or "false", and getLastReferrals turns it back by
            // comparing with String.valueOf(true).
            values.put(context.getString(R.string.is_office_visit), String.valueOf(referral.getIs_office_visit()));

            // update returns the number of rows it changed. An insert follows only when that
            // number is 0.
            retValue = db.update(context.getString(R.string.table_doctor_referral), values,
                    context.getString(R.string.doctor_a_ssid) + " = ? AND " + context.getString(R.string.doctor_b_ssid) + " = ? ",
                    new String[]{String.valueOf(referral.getDoctor_a_ssid()), String.valueOf(referral.getDoctor_b_ssid())});

            if (retValue == 0)
                db.insert(context.getString(R.string.table_doctor_referral), null, values);
        }
        // True means the update matched no row and an insert was attempted. The insert's own
        // result is not read.
        return retValue == 0;
    }

    /**
     * Returns an empty list when there is no database or no row for the pair. Because of the
     * primary key, at most one row can match.
     */
    synchronized List<Referral> getLastReferrals(int doctorASsid, int doctorBSsid) {
        List<Referral> referralList = new ArrayList<>();

        String[] columns = {
                context.getString(R.string.doctor_a_ssid),
                context.getString(R.string.doctor_b_ssid),
                context.getString(R.string.last_referred_on),
                context.getString(R.string.is_office_visit)
        };

        SQLiteDatabase db = getDatabaseInstance();
        if (db != null) {
            Cursor cursor = db.query(context.getString(R.string.table_doctor_referral),
                    columns,
                    context.getString(R.string.doctor_a_ssid) + " = ? AND " + context.getString(R.string.doctor_b_ssid) + " = ?",
                    new String[]{String.valueOf(doctorASsid), String.valueOf(doctorBSsid)},
                    null, null,
                    context.getString(R.string.last_referred_on) + " DESC",
                    null);
            // Columns are read by their position in the columns array.
            if (cursor.moveToFirst()) {
                do {
                    Referral referral = new Referral();
                    referral.setDoctor_a_ssid(UserDatabaseUtil.getInteger(cursor.getString(0)));
                    referral.setDoctor_b_ssid(UserDatabaseUtil.getInteger(cursor.getString(1)));
                    referral.setLast_referred_on(cursor.getString(2));
                    referral.setIs_office_visit(cursor.getString(3).equals(String.valueOf(true)));

                    referralList.add(referral);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return referralList;
    }
}
