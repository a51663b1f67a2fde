/*
 * Helpers for the app's SQLCipher-backed user data. They build the shared user column list, map
 * rows to User objects, ContentValues and JSON, download profile thumbnails and check whether a
 * patient profile is complete before submission. They also derive, cache and rotate the database
 * encryption key. The key is held in the static encryptionKey field: setEncryptionKey fills it
 * from a PBKDF2 hash of the username whose salt is kept in shared preferences, getEncryptionKey
 * returns it or starts a background user fetch, and changeEncryptionKey rekeys the databases and
 * re-encrypts images. The nested PasswordHash class produces the "iterations:salt:hash" hex
 * strings, and the hash part of that string serves as the AES key.
 */
package com.wellelor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDatabaseUtil {

    /**
     * Equals the number of columns declared in getCreateTableString and read by setUserFromCursor.
     */
    private static final int size = 21;
    /**
     * Full "1000:salt:hash" string from PasswordHash; null until setEncryptionKey runs with a
     * username or after it is cleared, and getAESKey decodes its third segment.
     */
    private static String encryptionKey;
    /**
     * Background user fetch started by getEncryptionKey; while non-null no second fetch is
     * started, and setEncryptionKey with a username sets it back to null.
     */
    private static GetUserTask task;
    /**
     * Time in milliseconds of the last sync broadcast from setThumbnail, used to limit broadcasts
     * to one per 3000 ms; starting at 0 lets the first one through.
     */
    private static long lastUpdateTime;

    /**
     * Column order here is the positional order setUserFromCursor reads, so adding, removing or
     * moving a column means changing both methods and the size field.
     */
    public static String getCreateTableString(final Context context) {
        String commaString = " INTEGER PRIMARY KEY AUTOINCREMENT,";
        return context.getString(R.string.id) + commaString
                + context.getString(R.string.ssid) + " INTEGER,"
                + context.getString(R.string.last_modified) + " TEXT,"
                + context.getString(R.string.is_deleted) + " TEXT,"
                + context.getString(R.string.username) + " TEXT,"
                + context.getString(R.string.email) + " TEXT,"
                + context.getString(R.string.first_name) + " TEXT,"
                + context.getString(R.string.last_name) + " TEXT,"
                + context.getString(R.string.gender) + " INTEGER,"
                + context.getString(R.string.dob) + " TEXT,"
                + context.getString(R.string.address) + " TEXT,"
                + context.getString(R.string.country) + " TEXT,"
                + context.getString(R.string.province) + " TEXT,"
                + context.getString(R.string.city) + " TEXT,"
                + context.getString(R.string.postal_code) + " TEXT,"
                + context.getString(R.string.personal_phone) + " TEXT,"
                + context.getString(R.string.work_phone) + " TEXT,"
                + context.getString(R.string.is_activated) + " INTEGER,"
                + context.getString(R.string.serial_number) + " TEXT,"
                + context.getString(R.string.profile_picture) + " BLOB,"
                + context.getString(R.string.profile_picture_url) + " TEXT,";
    }

    /**
     * Reads the 21 shared columns by position, from index 0 to 20, and returns 21, the index just
     * past them. Numeric columns go through getInteger, so a NULL or non-numeric value becomes -1
     * instead of throwing.
     */
    public static int setUserFromCursor(User user, Cursor cursor) {
        int i = 0;
        user.setId(getInteger(cursor.getString(i++)));
        user.setSsid(getInteger(cursor.getString(i++)));
        user.setLast_modified(cursor.getString(i++));
        // is_deleted is stored as the text "true" or "false" because setValuesFromUser writes
        // String.valueOf of the boolean.
        user.setIs_deleted(cursor.getString(i++).equals("true"));
        user.setUsername(cursor.getString(i++));
        user.setEmail(cursor.getString(i++));
        user.setFirst_name(cursor.getString(i++));
        user.setLast_name(cursor.getString(i++));
        user.setGender(UserDatabaseUtil.getInteger(cursor.getString(i++)));
        user.setDob(cursor.getString(i++));
        user.setAddress(cursor.getString(i++));
        user.setCountry(cursor.getString(i++));
        user.setProvince(cursor.getString(i++));
        user.setCity(cursor.getString(i++));
        user.setPostal_code(cursor.getString(i++));
        user.setPersonal_phone(cursor.getString(i++));
        user.setWork_phone(cursor.getString(i++));
        user.setIs_activated(getInteger(cursor.getString(i++)));
        user.setSerial_number(cursor.getString(i++));
        // getBlob turns a NULL picture column into an empty array rather than null.
        user.setProfile_picture(getBlob(cursor, i++));
        user.setProfile_picture_url(cursor.getString(i++));
        return i;
    }

    /**
     * The id column is left out so the autoincrement primary key is assigned by the database on
     * insert and is not overwritten on update.
     */
    public static void setValuesFromUser(Context context, ContentValues values,
                                         User user) {
        values.put(context.getString(R.string.ssid), user.getSsid());
        values.put(context.getString(R.string.last_modified),
                user.getLast_modified());
        values.put(context.getString(R.string.is_deleted), String
                .valueOf(user.getIs_deleted()));
        values.put(context.getString(R.string.username), user.getUsername());
        values.put(context.getString(R.string.email), user.getEmail());
        values.put(context.getString(R.string.first_name), user.getFirst_name());
        values.put(context.getString(R.string.last_name), user.getLast_name());
        values.put(context.getString(R.string.gender), user.getGender());
        values.put(context.getString(R.string.dob), user.getDob());
        values.put(context.getString(R.string.address), user.getAddress());
        values.put(context.getString(R.string.country), user.getCountry());
        values.put(context.getString(R.string.province), user.getProvince());
        values.put(context.getString(R.string.city), user.getCity());
        values.put(context.getString(R.string.postal_code),
                user.getPostal_code());
        values.put(context.getString(R.string.personal_phone),
                user.getPersonal_phone());
        values.put(context.getString(R.string.work_phone), user.getWork_phone());
        values.put(context.getString(R.string.is_activated),
                user.getIs_activated());
        values.put(context.getString(R.string.serial_number),
                user.getSerial_number());
        // The picture is only put when non-empty, so an update built from a user without a
        // downloaded picture leaves any stored blob in place.
        if (user.getProfile_picture() != null
                && user.getProfile_picture().length > 0) {
            values.put(context.getString(R.string.profile_picture),
                    user.getProfile_picture());
        }
        values.put(context.getString(R.string.profile_picture_url),
                user.getProfile_picture_url());
    }

    /**
     * Returns -1 for null or unparsable text, because Integer.parseInt throws
     * NumberFormatException for both: "42" gives 42, while "abc" and null give -1. isMissing
     * treats "-1" as missing, which ties this default to the profile checks.
     */
    public static int getInteger(String string) {
        int entry = -1;
        try {
            entry = Integer.parseInt(string);
        } catch (NumberFormatException ignored) {
        }
        return entry;
    }

    /**
     * Returns an empty array, never null, when the column is NULL or reading it throws anything.
     */
    public static byte[] getBlob(final Cursor cursor, final int column) {
        byte[] blob = new byte[0];
        try {
            if (!cursor.isNull(column)) {
                blob = cursor.getBlob(column);
            }
        } catch (Throwable t) {}

        return blob;
    }

    /**
     * Same contract as getBlob for text: "" for a NULL column or any failure.
     */
    public static String getString(final Cursor cursor, final int column) {
        String string = "";
        try {
            if (!cursor.isNull(column)) {
                string = cursor.getString(column);
            }
        } catch (Throwable t) {}

        return string;
    }

    /**
     * Returns the cached key when there is one; every other path returns null, so callers must
     * cope with null on this call even when a fetch has just been started.
     */
    public static String getEncryptionKey(final Context context) {
        // No key is available before login or during guest registration;
        // otherwise the user is fetched in the background so the key can be set.

        if (encryptionKey != null) {
            return encryptionKey;
        }

        // The login screen and guest registration, flagged by the intent extra, return null
        // without starting a fetch.
        if (context instanceof LoginActivity ||
                (context instanceof Activity &&
                        ((Activity) context).getIntent().getBooleanExtra("guest_register_extra", false))) {
            return null;
        }

        // A PatientInformationActivity running the socialAccount task is excluded from starting a
        // fetch, and so is any context that is not an Activity.
        if (context instanceof Activity &&
                !(context instanceof PatientInformationActivity
                        && ((PatientInformationActivity) context).task == UserInformationActivity.Task.socialAccount)) {

            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String username = prefs.getString(context.getString(R.string.username), null);

            // A fetch starts only when a username is stored in preferences and no fetch is
            // pending. doInBackground is run directly on a plain thread.
            if (task == null && username != null) {
                task = new GetUserTask(context, username, true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        task.doInBackground();
                    }
                }).start();
            }
        }

        return null;
    }

    /**
     * Hex-decodes the hash segment of the cached key; with 24-byte hashes this yields 24 key
     * bytes. A key must already be cached, since a null from getEncryptionKey makes split throw
     * NullPointerException.
     */
    public static byte[] getAESKey(final Context context) {
        return PasswordHash.fromHex(getEncryptionKey(context).split(":")[2]);
    }

    /**
     * A null username clears the cached key. Otherwise the key is derived through PasswordHash,
     * and task is reset so a later getEncryptionKey can start a new fetch if the key is cleared
     * again.
     */
    public static void setEncryptionKey(final Context context, final String username) {
        if (username == null) {
            encryptionKey = null;
        } else {
            encryptionKey = PasswordHash.setEncryptionKey(context, username);
            task = null;
        }
    }

    /**
     * Rotates the key derived from newConfirmation. Without a current key the patient, doctor and
     * image databases are reset and a fresh key is derived. With a key, images and databases are
     * moved to the new one and the cache is updated only after the rekey calls return.
     */
    public static void changeEncryptionKey(final Context context, final String newConfirmation) {
        if (context == null) {
            return;
        }

        // Dropping the stored salt makes PasswordHash.setEncryptionKey generate and save a new
        // random salt, so the new key does not reuse the old salt. commit writes synchronously
        // before the derivation below reads preferences.
        context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .remove(context.getString(R.string.key_salt)).commit();
        ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(context);

        // With no cached key the existing encrypted data cannot be carried over, so the databases
        // are reset instead of rekeyed.
        if (encryptionKey == null) {
            PatientDatabaseHandler.reset(context);
            DoctorDatabaseHandler.reset(context);
            ImageDatabaseHandler.reset(context);
            setEncryptionKey(context, newConfirmation);
        } else {
            // The image list returned here is handed to ImageRecryptTask after the database rekey.
            List<GalleryImage> images = imageDB.recrypt(newConfirmation);

            String newKey = PasswordHash.setEncryptionKey(context, newConfirmation);

            // The doctor role rekeys both the patient and doctor databases, and every other role
            // only rekeys the patient database.
            if (LoginActivity.getRole() == User.Role.DOCTOR) {
                PatientDatabaseHandler patientDB = new PatientDatabaseHandler(context);
                patientDB.rekey(newKey);
                patientDB.close();
                new DoctorDatabaseHandler(context).rekey(newKey);
                encryptionKey = newKey;
            } else {
                new PatientDatabaseHandler(context).rekey(newKey);
                encryptionKey = newKey;
            }

            // Image re-encryption runs on an AsyncTask after the key change, so this method
            // returns before it finishes.
            new ImageRecryptTask(imageDB, images).execute();
        }
    }

    /**
     * Downloads and stores a user's thumbnail on a new thread, then writes it through whichever
     * handler type db is. It also notifies listeners with the sync broadcast, subject to the
     * throttle below.
     */
    protected static void setThumbnail(final Context context, final SQLiteOpenHelper db, final User user, final boolean force) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                byte[] profilePicture = setThumbnailInBackground(context, user);

                // Nothing is stored or broadcast when no picture was downloaded, which includes
                // the case where the user already had one.
                if (profilePicture != null && profilePicture.length > 0) {
                    if (db instanceof PatientDatabaseHandler) {
                        ((PatientDatabaseHandler) db).updateThumbnailInDB(user, profilePicture);
                    } else if (db instanceof DoctorDatabaseHandler) {
                        ((DoctorDatabaseHandler) db).updateThumbnailInDB(user, profilePicture);
                    }

                    long now = System.currentTimeMillis();

                    // Throttle: if the last broadcast was at 10000 ms, a picture at 12000 is
                    // skipped (difference 2000) and one at 13500 broadcasts (3500 > 3000) and
                    // records 13500. force bypasses the check, and Math.abs also lets a clock
                    // moved backwards by over 3000 ms through.
                    if (force || Math.abs(now - lastUpdateTime) > 3000) {
                        lastUpdateTime = now;
                        context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                    }
                }
            }

        }).start();
    }

    /**
     * Fetches a picture only when the URL is non-empty and not the literal "null" and the user has
     * no picture yet; otherwise it returns an empty array. On success it also stores the bytes on
     * the user, so a second call does not download again.
     */
    public static byte[] setThumbnailInBackground(final Context context, final User user) {
        byte[] profilePicture = new byte[0];

        if (user.getProfile_picture_url() != null
                && user.getProfile_picture_url().length() > 0
                && !user.getProfile_picture_url().equals("null")
                && (user.getProfile_picture() == null
                || user.getProfile_picture().length == 0)) {

            String url = WelleLorApplication.BASE_URL + user.getProfile_picture_url();
            float scaleWidth = context.getResources().getDimension(R.dimen.header_image_size);

            Bitmap image = HttpRequest.getImage(context, url, scaleWidth);

            if (image != null) {
                // Crops and scales to a square whose side is the header_image_size dimension
                // truncated to int pixels.
                image = ThumbnailUtils.extractThumbnail(image, (int) scaleWidth, (int) scaleWidth);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The JPEG bytes are taken before recycle, which frees the bitmap's pixels; the
                // bitmap cannot be used after that call.
                image.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                image.recycle();
                profilePicture = stream.toByteArray();
                user.setProfile_picture(profilePicture);
            }
        }

        return profilePicture;
    }

    /**
     * Scans from the end and returns the index of the last change whose is_deleted is false or
     * absent, since optBoolean defaults to false. Entries that are not JSON objects are skipped.
     * For [{is_deleted:false},{is_deleted:true}] the result is 0, and an empty or all-deleted
     * array gives -1.
     */
    public static int getLastThumbnailUpdate(final JSONArray changes) {
        JSONObject change;
        int index = -1;

        for (int i = changes.length() - 1; i >= 0; i--) {
            try {
                change = changes.getJSONObject(i);
                if (!change.optBoolean("is_deleted")){
                    index = i;
                    break;
                }
            } catch (JSONException e) {}
        }

        return index;
    }

    /**
     * Returns hex ciphertext, or "" for empty data or any failure.
     */
    protected static String encrypt(final String key, final String data) {
        return PasswordHash.encryptDecrypt(key, data, Cipher.ENCRYPT_MODE);
    }

    /**
     * Expects hex ciphertext from encrypt and returns the plaintext, or "" for empty input or any
     * failure.
     */
    protected static String decrypt(final String key, final String data) {
        return PasswordHash.encryptDecrypt(key, data, Cipher.DECRYPT_MODE);
    }

    /**
     * Treats null, "", the literal "null" and "-1" as missing. The last two catch String.valueOf
     * of null fields and the -1 default from getInteger, so an unset gender stringified as "-1"
     * counts as missing.
     */
    public static boolean isMissing(final String entry) {
        if (entry == null || entry.isEmpty() || entry.equals("null") || entry.equals("-1")) {
            return true;
        }

        return false;
    }

    public static boolean checkMissingProfileInformation(final Context context, final Patient patient) {
        return checkMissingProfileInformation(context, patient, null);
    }

    /**
     * Returns true only when nothing is missing, and returns false with no dialog for a null
     * patient. Basic fields are checked first. Only when all of them are present are the
     * e-prescription fields checked, through clinic statuses or by country. Any gap is logged and,
     * in the WelleLor and skin apps, shown in a dialog that opens the screen where it can be
     * filled.
     */
    public static boolean checkMissingProfileInformation(final Context context, final Patient patient, final Mole mole) {
        if (patient == null) {
            return false;
        }

        List<String> missing = new ArrayList<>();
        // Keyed by label resource, so ethnicity and skin type put twice under the same keys stay
        // single entries; HashMap order is unspecified, so the order of names in the message is
        // not fixed.
        HashMap<Integer, String> entries = new HashMap<>();
        entries.put(R.string.form_first_name, patient.getFirst_name());
        entries.put(R.string.form_last_name, patient.getLast_name());
        entries.put(R.string.form_dob, patient.getDob());
        entries.put(R.string.form_gender, String.valueOf(patient.getGender()));
        entries.put(R.string.form_address, patient.getAddress());
        entries.put(R.string.form_city, patient.getCity());
        entries.put(R.string.form_province, patient.getProvince());
        entries.put(R.string.form_postal_code, patient.getPostal_code());
        entries.put(R.string.form_email, patient.getEmail());
        if (WelleLorApplication.isSkin_app()) {
            entries.put(R.string.mobilePhone, patient.getMobile_phone());
        }

        Clinic clinic = new Clinic().getClinic(context);

        // With a clinic, ethnicity and skin type are required only when the clinic reports status
        // 3 for them.
        if (WelleLorApplication.isSkin_app() && clinic != null) {
            int ethnicity = clinic.getEthnicity_status(context);
            int skinType = clinic.getSkin_type_status(context);
            if (ethnicity == 3) {
                entries.put(R.string.form_ethnicity, String.valueOf(patient.getEthnicity()));
            }
            if (skinType == 3) {
                entries.put(R.string.form_skin_type, String.valueOf(patient.getSkin_type()));
            }

        }

        // For moles of type 0 the WelleLor app also requires the risk-related fields.
        if (WelleLorApplication.isWelleLorApp() && mole != null && mole.getType() == 0) {
            entries.put(R.string.form_ethnicity, String.valueOf(patient.getEthnicity()));
            entries.put(R.string.form_skin_type, String.valueOf(patient.getSkin_type()));
            entries.put(R.string.form_cancer_history, String.valueOf(patient.getCancer_history()));
            entries.put(R.string.form_family_cancer_history, String.valueOf(patient.getFamily_cancer_history()));
        }

        for (Map.Entry<Integer, String> entry : entries.entrySet()) {
            if (isMissing(entry.getValue())) {
                missing.add(context.getString(entry.getKey()).toLowerCase());
            }
        }

        String example = null;
        Intent profileActivity;
        if (missing.size() > 0) {
            // Builds a readable list: missing [a, b, c] gives "a, b" + " " + and + " " + "c", that
            // is "a, b and c", while a single entry gives just "c".
            example = missing.size() > 1 ? TextUtils.join(", ", missing.subList(0, missing.size()-1)) + " " + context.getString(R.string.and) + " " : "";
            example += missing.get(missing.size()-1);
            profileActivity = new Intent(context, PatientInformationActivity.class);
            profileActivity.putExtra(context.getString(R.string.intent_profile_incomplete_for_submission), true);
        }
        else if (WelleLorApplication.isSkin_app() && clinic != null) {
            int drugAllergies = clinic.getDrug_allergies_status(context);
            int medications = clinic.getCurrent_medications_status(context);
            int pharmacy = clinic.getPreferred_pharmacy_status(context, patient.getCountry());
            if((drugAllergies == 3 && isMissing(patient.getDrugAllergyItemsString())) ||
                    (medications == 3 && isMissing(patient.getCurrentMedicationString())) ||
                    (pharmacy == 3 && isMissing(patient.getPharmacyString()))) {
                missing.add(context.getString(R.string.erx_information));
                example = context.getString(R.string.erx_information);
                profileActivity = new Intent(context, EPrescriptionActivity.class);
                profileActivity.putExtra(context.getString(R.string.overview_update), true);
            }
            else {
                profileActivity = null;
            }

        } else if (WelleLorApplication.isSkin_app() && context.getString(R.string.united_states).equalsIgnoreCase(patient.getCountry()) &&
                (isMissing(patient.getDrugAllergyItemsString()) || isMissing(patient.getCurrentMedicationString()) || isMissing(patient.getPharmacyString()))) {
            missing.add(context.getString(R.string.erx_information));
            example = context.getString(R.string.erx_information);
            profileActivity = new Intent(context, EPrescriptionActivity.class);
            profileActivity.putExtra(context.getString(R.string.overview_update), true);
        } else if (WelleLorApplication.isSkin_app() && !context.getString(R.string.united_states).equalsIgnoreCase(patient.getCountry()) &&
                (isMissing(patient.getDrugAllergyItemsString()) || isMissing(patient.getCurrentMedicationString()))) {
            missing.add(context.getString(R.string.erx_information));
            example = context.getString(R.string.erx_information);
            profileActivity = new Intent(context, EPrescriptionActivity.class);
            profileActivity.putExtra(context.getString(R.string.overview_update), true);
        }
        else {
            profileActivity = null;
        }

        // Every branch that sets example also creates profileActivity, so the intent is non-null
        // inside this block.
        if (example != null) {
            // The plural form is chosen from the number of missing entries, and the message is
            // logged as a warning before any app-specific replacement.
            String errorMissing = context.getResources().getQuantityString(R.plurals.message_missing_information, missing.size(), example);

            ParseUtils.log(context, errorMissing, ParseUtils.ActionType.create, SyncEntity.Type.PATIENT, patient.getSsid(),
                    patient.getUuid(), "failure", ParseUtils.Level.warning);

            // The WelleLor app shows a generic incomplete-profile message instead, and passes the
            // mole flag only for moles of type 0.
            if (WelleLorApplication.isWelleLorApp()) {
                errorMissing = context.getResources().getString(R.string.error_incomplete_profile);

                if (mole != null && mole.getType() == 0) {
                    profileActivity.putExtra("mole_type_mole", mole.getType() == 0);
                }
            }

            profileActivity.putExtra(context.getString(R.string.intent_parent_class_patient), true);

            // Other apps only log, but the method still returns false below.
            if (WelleLorApplication.isWelleLorApp() || WelleLorApplication.isSkin_app()) {
                showErrorMissingInformation(context, errorMissing, profileActivity);
            }
        }

        // The e-prescription branches add an entry to missing, so a gap there also yields false.
        return missing.size() == 0;
    }

    /**
     * Shows a modal dialog whose Next button dismisses it and starts profileActivity; the message
     * is centred in the show listener because the message view is only found once the dialog is
     * shown.
     */
    private static void showErrorMissingInformation(final Context context, final String errorMissing, final Intent profileActivity) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);

        alertDialog.setTitle(WelleLorApplication.isSkin_app() ? R.string.title_missing_information : R.string.error_incomplete_profile_title);
        alertDialog.setMessage(errorMissing);

        alertDialog.setPositiveButton(R.string.next, (dialog, which) -> {
            dialog.dismiss();
            context.startActivity(profileActivity);
        });

        AlertDialog dialog = alertDialog.create();
        dialog.setOnShowListener(dialogInterface -> {
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
        });

        dialog.show();
    }

    /**
     * Always logs the exception. State is cleared only when the handler type matches the logged-in
     * role and the message contains the encryption error text. In that case the cached key is
     * cleared, the patient database reset, the session id removed and the user logged out, so a
     * doctor handler failing under the patient role is only logged.
     */
    public static void checkDatabaseEncryptionError(final Context context, final Exception exception, final SQLiteOpenHelper db) {
        String errorMessage = exception.getMessage();
        ParseUtils.log(context, exception, UserDatabaseUtil.class, "caught SQLiteException while getting database: " + errorMessage, -1, "",
                ParseUtils.ActionType.read, SyncEntity.Type.OTHER);

        boolean isDoc = (db instanceof DoctorDatabaseHandler && LoginActivity.getRole() == User.Role.DOCTOR);
        boolean isPat = (db instanceof PatientDatabaseHandler && LoginActivity.getRole() == User.Role.PATIENT);
        if (isDoc || isPat) {
            if (exception.getMessage() != null && exception.getMessage().contains(context.getString(R.string.error_database_encryption))) {
                setEncryptionKey(context, null);
                PatientDatabaseHandler.reset(context);
                context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                        .remove(context.getString(R.string.key_sessionid)).apply();
                HttpRequest.logout(context);
            }
        }
    }

    /**
     * Uses accumulate, which adds a value under a new key but turns a repeated key into an array,
     * so calling this twice on one object doubles every field. A null or "null" dob is sent as "".
     */
    public static void setJsonUser(final Context context, final JSONObject jsonData, final User user) throws JSONException {
        jsonData.accumulate(context.getString(R.string.first_name), user.getFirst_name());
        jsonData.accumulate(context.getString(R.string.last_name), user.getLast_name());
        jsonData.accumulate(context.getString(R.string.last_modified), user.getLast_modified());
        jsonData.accumulate(context.getString(R.string.gender), user.getGender());
        jsonData.accumulate(context.getString(R.string.dob), user.getDob() == null || user.getDob().equals("null") ? "" : user.getDob());
        jsonData.accumulate(context.getString(R.string.work_phone), user.getWork_phone());
        // Emails containing "@" are sent lowercased; otherwise only the patient role sends the raw
        // value and other roles omit the field.
        if (user.getEmail() != null && user.getEmail().contains("@")) {
            jsonData.accumulate(context.getString(R.string.email), user.getEmail().toLowerCase());
        }
        else if (LoginActivity.getRole() == User.Role.PATIENT) {
            jsonData.accumulate(context.getString(R.string.email), user.getEmail());
        }
    }

    /**
     * ethnicity_other is sent only when ethnicity is 8, and the communication preference only when
     * isMissing rejects it.
     */
    public static void setJsonPatient(final Context context, final JSONObject jsonData, final Patient patient) throws JSONException {
        jsonData.accumulate(context.getString(R.string.health_no), patient.getHealth_no() == null || patient.getHealth_no().equals("null") ? "" : patient.getHealth_no());
        jsonData.accumulate(context.getString(R.string.ethnicity), patient.getEthnicity());
        if (patient.getEthnicity() == 8) {
            jsonData.accumulate(context.getString(R.string.ethnicity_other), patient.getEthnicity_other());
        }
        jsonData.accumulate(context.getString(R.string.skin_type), patient.getSkin_type());
        jsonData.accumulate(context.getString(R.string.cancer_history), patient.getCancer_history());
        jsonData.accumulate(context.getString(R.string.family_cancer_history), patient.getFamily_cancer_history());
        jsonData.accumulate(context.getString(R.string.non_melanoma_cancer_history), patient.getNon_melanoma_cancer_history());
        if (!isMissing(patient.getCommunication_preference())) {
            jsonData.accumulate(context.getString(R.string.communication_preference), patient.getCommunication_preference());
        }
    }

    /**
     * Mobile phone exists only on Patient, so it is added only for Patient instances.
     */
    public static void setJsonLocation(final Context context, final JSONObject jsonData, final User user) throws JSONException {
        jsonData.accumulate(context.getString(R.string.address), user.getAddress());
        jsonData.accumulate(context.getString(R.string.province), user.getProvince());
        jsonData.accumulate(context.getString(R.string.city), user.getCity());
        jsonData.accumulate(context.getString(R.string.postal_code), user.getPostal_code());
        jsonData.accumulate(context.getString(R.string.personal_phone), user.getPersonal_phone());
        jsonData.accumulate(context.getString(R.string.serial_number), user.getSerial_number());
        if (user instanceof Patient) {
            jsonData.accumulate(context.getString(R.string.mobile_phone), ((Patient) user).getMobile_phone());
        }
    }

    /**
     * Does nothing outside the skin app. Each item list becomes an array of objects, with an empty
     * list giving an empty array. A null list falls back to the patient's stored string for that
     * field.
     */
    public static void setJsonErx(final Context context, final JSONObject jsonData, final Patient patient, final List<DrugAllergyItems> drugAllergyItems, final List<CurrentMedicationItems> currentMedicationItems) throws JSONException {
        if (WelleLorApplication.isSkin_app()) {
            if (drugAllergyItems != null) {
                JSONArray allergies = new JSONArray();
                for (int i = 0; i < drugAllergyItems.size(); i++) {
                    JSONObject jsonAllergy = new JSONObject();
                    jsonAllergy.put(context.getString(R.string.name_eprescription), drugAllergyItems.get(i).getName());
                    jsonAllergy.put(context.getString(R.string.code_drug_allergy_name), drugAllergyItems.get(i).getCode());
                    jsonAllergy.put(context.getString(R.string.code_type_drug_allergy_name), drugAllergyItems.get(i).getCodeType());
                    jsonAllergy.put(context.getString(R.string.rxcui), drugAllergyItems.get(i).getRxCUI());
                    allergies.put(jsonAllergy);
                }
                jsonData.accumulate(context.getString(R.string.allergies), allergies);
            } else {
                jsonData.accumulate(context.getString(R.string.allergies), patient.getDrugAllergyItemsString());
            }

            if (currentMedicationItems != null) {
                JSONArray medications = new JSONArray();
                for (int i = 0; i < currentMedicationItems.size(); i++) {
                    JSONObject jsonMedication = new JSONObject();
                    jsonMedication.put(context.getString(R.string.name_eprescription), currentMedicationItems.get(i).getName());
                    jsonMedication.put(context.getString(R.string.lexiGenDrugId), currentMedicationItems.get(i).getLexiGenDrugId());
                    jsonMedication.put(context.getString(R.string.lextDrugSynId), currentMedicationItems.get(i).getLexiDrugSynId());
                    jsonMedication.put(context.getString(R.string.rxcui), currentMedicationItems.get(i).getRxCUI());
                    medications.put(jsonMedication);
                }
                jsonData.accumulate(context.getString(R.string.medications), medications);
            } else {
                jsonData.accumulate(context.getString(R.string.medications), patient.getCurrentMedicationString());
            }
        }
    }

    /**
     * Runs imageDB.recrypt on the list prepared by changeEncryptionKey off the main thread.
     */
    private static class ImageRecryptTask extends AsyncTask<Void, Void, Void> {
        private ImageDatabaseHandler imageDB;
        private List<GalleryImage> images;

        public ImageRecryptTask(final ImageDatabaseHandler imageDB, final List<GalleryImage> images) {
            this.imageDB = imageDB;
            this.images = images;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            imageDB.recrypt(images);
            return null;
        }
    }

    /**
     * Salted password hashing with PBKDF2-SHA1.
     */
    public static class PasswordHash {
        /**
         * 24-byte salt and hash each become 48 hex characters; the 24-byte hash is what getAESKey
         * returns as key material.
         */
        public static final int SALT_BYTE_SIZE = 24;
        public static final int HASH_BYTE_SIZE = 24;
        public static final int PBKDF2_ITERATIONS = 1000;
        public static final String AES_ALGORITHM = "AES";
        public static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";

        /**
         * Positions of the iteration count, salt and hash in the colon-separated string.
         */
        public static final int ITERATION_INDEX = 0;
        public static final int SALT_INDEX = 1;
        public static final int PBKDF2_INDEX = 2;

        /**
         * Returns null for a null context. The first call generates a random salt and saves its
         * hex form; later calls reuse it, so the same username always yields the same key until
         * the salt is removed. On an algorithm error it logs and returns null.
         */
        public static String setEncryptionKey(final Context context, final String username) {
            String hashKey = null;

            if (context == null) {
                return null;
            }

            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String salt = settings.getString(context.getString(R.string.key_salt), null);

            try {
                if (salt == null) {
                    hashKey = PasswordHash.createHash(username.toCharArray());
                    // The salt is recovered from the hash string itself, so it is stored exactly
                    // as hex.
                    salt = hashKey.split(":")[SALT_INDEX];
                    settings.edit().putString(context.getString(R.string.key_salt), salt).apply();
                } else {
                    hashKey = PasswordHash.createHash(username.toCharArray(), PasswordHash.fromHex(salt));
                }
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                String errorMessage = e.getMessage();
                ParseUtils.log(context, e, UserDatabaseUtil.class, "caught NoSuchAlgorithmException | InvalidKeySpecException at setEncryptionKey in UserDatabaseUtil. Exception is: " +
                        errorMessage, -1, "", ParseUtils.ActionType.update, SyncEntity.Type.OTHER);
            }
            return hashKey;
        }

        /**
         * Stores the full hash string of p under key_password; if hashing throws, null is written
         * instead.
         */
        public static void createHash(final Context context, final String p) {
            String hash = null;
            try {
                hash = PasswordHash.createHash(p.toCharArray());
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            }

            if (context != null) {
                context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                        .edit().putString(context.getString(R.string.key_password), hash).commit();
            }
        }

        /**
         * Returns a salted PBKDF2 hash of the input `password`;
         * format for storage in the database `1000:salt:hash`
         *
         * @param password the password to hash
         * @return a salted PBKDF2 hash of the password
         */
        public static String createHash(char[] password)
                throws NoSuchAlgorithmException, InvalidKeySpecException {
            // A fresh random salt per call means two hashes of the same password differ.
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_BYTE_SIZE];
            random.nextBytes(salt);
            return createHash(password, salt);
        }

        /**
         * Produces "1000:" + 48 hex salt characters + ":" + 48 hex hash characters.
         */
        public static String createHash(char[] password, byte[] salt)
                throws NoSuchAlgorithmException, InvalidKeySpecException {
            byte[] hash = pbkdf2(password, salt, PBKDF2_ITERATIONS, HASH_BYTE_SIZE);
            return String.valueOf(PBKDF2_ITERATIONS) + ":" + toHex(salt) + ":" + toHex(hash);
        }

        /**
         * Validates a `password` against an `existing` hash.
         *
         * @param password to be hashed and validated
         * @param existing lookup key in the following format: 1000:salt:hash
         * @return true if hash(password) matches the `key`, and false otherwise
         */
        public static boolean validatePassword(String password, String existing)
                throws NoSuchAlgorithmException, InvalidKeySpecException {
            return validatePassword(password.toCharArray(), existing);
        }

        /**
         * Reads the iteration count and hash length from the stored string, not from the
         * constants, so stored hashes made with other settings still validate.
         */
        public static boolean validatePassword(char[] password, String existing)
                throws NoSuchAlgorithmException, InvalidKeySpecException {
            String[] params = existing.split(":");
            int iterations = Integer.parseInt(params[ITERATION_INDEX]);
            byte[] salt = fromHex(params[SALT_INDEX]);
            byte[] hash = fromHex(params[PBKDF2_INDEX]);
            byte[] testHash = pbkdf2(password, salt, iterations, hash.length);
            return slowEquals(hash, testHash);
        }

        /**
         * Compares two byte buffers in a time-constant manner.
         *
         * @param first enclosed bytes
         * @param second enclosed bytes
         * @return true if both arrays are equal, false otherwise
         */
        private static boolean slowEquals(byte[] first, byte[] second) {
            // Seeds diff with the XOR of the lengths and ORs in the XOR of each byte pair over the
            // shorter length without exiting early. Any length or byte difference leaves a
            // non-zero bit, for example 0x0a against 0x0b gives 1.
            int diff = first.length ^ second.length;
            for (int i = 0; i < first.length && i < second.length; i++) {
                diff |= first[i] ^ second[i];
            }
            return diff == 0;
        }

        /**
         * Computes the PBKDF2 hash of a password.
         *
         * @param password char array of the password to hash
         * @param salt of the hash
         * @param iterations the number of iterations of the algorithm
         * @param bytes the length of the hash to compute in bytes
         * @return the PBDKF2 hash of the password
         */
        private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes)
                throws NoSuchAlgorithmException, InvalidKeySpecException {
            // The key length is given in bits, so 24 bytes request 192 bits.
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
            SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
            return skf.generateSecret(spec).getEncoded();
        }

        /**
         * Converts a string of hexadecimal characters into a byte array.
         *
         * @param hex the hex string
         * @return the hex string decoded into a byte array
         */
        private static byte[] fromHex(String hex) {
            // Reads two characters per byte and ignores an odd trailing character: "0aff" gives
            // {0x0a, -1}, since parseInt of "ff" is 255 and the cast to byte gives -1.
            byte[] binary = new byte[hex.length() / 2];
            for (int i = 0; i < binary.length; i++) {
                binary[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return binary;
        }

        /**
         * Converts a byte array into a hexadecimal string.
         *
         * @param array the byte array to convert
         * @return a length*2 character string encoding the byte array
         */
        private static String toHex(byte[] array) {
            // BigInteger with signum 1 reads the bytes as a positive number but drops leading zero
            // bytes, so zeros are padded back to length*2. For {0x00, 0x0f}, "f" needs padding 3,
            // and "%03d" of 0 gives "000", so the result is "000f".
            BigInteger bi = new BigInteger(1, array);
            String hex = bi.toString(16);
            int paddingLength = (array.length * 2) - hex.length();
            if (paddingLength > 0) {
                return String.format("%0" + paddingLength + "d", 0) + hex;
            } else {
                return hex;
            }
        }

        /**
         * Empty or null data returns "" without touching the cipher. Encryption hex-encodes the
         * ciphertext of data's bytes in the default charset, and decryption hex-decodes the input
         * first and builds a String from the result. Any exception, including a wrong key or
         * malformed hex, also yields "".
         */
        private static String encryptDecrypt(final String key, final String data, final int cipherMode) {
            try {
                if (data == null || data.length() <= 0) {
                    return "";
                }
                Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
                // The AES key is the PBKDF2 hash of the key string with an all-zero salt
                String hash = PasswordHash.createHash(key.toCharArray(), new byte[24]);
                // The hash segment decodes to 24 bytes, the key size used with SecretKeySpec.
                byte[] keyBytes = PasswordHash.fromHex(hash.split(":")[PBKDF2_INDEX]);
                Key secretKey = new SecretKeySpec(keyBytes, AES_ALGORITHM);
                cipher.init(cipherMode, secretKey);
                String text;
                if (cipherMode == Cipher.ENCRYPT_MODE) {
                    text = PasswordHash.toHex(cipher.doFinal(data.getBytes()));
                } else
                    text = new String(cipher.doFinal(PasswordHash.fromHex(data)));
                return text;
            } catch (Exception e) {
                return "";
            }
        }
    }

}
