package com.wellelor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds what the user is working on across screens: the logged-in user and the patient, spot
 * (wound), checkup, diagnosis and image picked last. Screens set an item before starting the next
 * screen, and that screen reads it back.
 */
public class PageChangeClickListener {

    /**
     * The current selection. Each item is kept in memory and its ssid is stored in the shared
     * preferences, so a restarted process finds it again in the databases.
     * <p>
     * The items form a chain: patient, spot, checkup, then diagnosis and image. Setting an item
     * drops the items below it that do not belong to it, and the items above it that it does not
     * belong to. An item that is not set is worked out from the one below it, e.g. the spot from
     * the checkup of the current diagnosis.
     * </p>
     * <p>
     * A stored item is read again from its database on every get, so changes a sync wrote there
     * (dates, the deleted flag) show up; an item the database does not hold (a new one not yet
     * saved, or a guest's) is returned as it was set. The user is the exception: it is kept as set
     * and read from the database only when the process has none.
     * </p>
     */
    public static class Current {

        private static User user;
        private static Patient patient;
        private static Wound wound;
        private static Checkup checkup;
        private static Diagnosis diagnosis;
        private static Image image;

        private static SharedPreferences getPreferences(Context context) {
            return context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        }

        private static int getStoredId(Context context, int key) {
            return getPreferences(context).getInt(context.getString(key), -1);
        }

        /**
         * @return whether the ssid names an object: 0 and -1 mean "none yet"; objects not yet
         * uploaded have a temporary negative ssid
         */
        private static boolean hasId(int ssid) {
            return ssid != 0 && ssid != -1;
        }

        /**
         * @return whether the object can be looked up in its database (by ssid or uuid)
         */
        private static boolean isStored(SyncEntity entity) {
            return hasId(entity.getSsid()) || entity.getUuid() != null;
        }

        private static void storeId(Context context, int key, SyncEntity entity) {
            getPreferences(context).edit().putInt(context.getString(key), entity == null ? -1 : entity.getSsid()).apply();
        }

        /* ---------------------------------- user ---------------------------------- */

        /**
         * @return ssid of the logged-in user, -1 when nobody is logged in
         */
        public static int getUserId(Context context) {
            return getStoredId(context, R.string.key_current_user);
        }

        /**
         * @return the logged-in user, a Doctor or a Patient by the login role; null when nobody is
         * logged in or the user is not stored
         */
        public static User getUser(Context context) {
            int id = getUserId(context);
            if (user != null && user.getSsid() == id) {
                return withTotalBody2(context, user);
            }
            user = null;
            if (id > 0) {
                if (LoginActivity.getRole() == User.Role.DOCTOR) {
                    user = new DoctorDatabaseHandler(context).getDoctor(id);
                } else {
                    PatientDatabaseHandler patientDB = new PatientDatabaseHandler(context);
                    user = patientDB.getPatient(id);
                    patientDB.close();
                }
            }
            return withTotalBody2(context, user);
        }

        /**
         * A patient's total-body permission is not stored with the patient but as the flag the
         * login keeps (LoginFragment); a doctor's is stored with the doctor.
         */
        private static User withTotalBody2(Context context, User user) {
            if (user != null && LoginActivity.getRole() != User.Role.DOCTOR)
                user.setTotal_body_2(getPreferences(context).getBoolean(context.getString(R.string.total_body_2), false));
            return user;
        }

        /**
         * Sets the logged-in user, or clears it with null. Either way the session is no longer a
         * guest's.
         */
        public static void setUser(Context context, User newUser) {
            user = newUser;
            getPreferences(context).edit()
                    .putInt(context.getString(R.string.key_current_user), newUser == null ? -1 : newUser.getSsid())
                    .putBoolean(context.getString(R.string.key_guest), false)
                    .apply();
        }

        /**
         * @return whether the app is used without an account (see setGuest)
         */
        public static boolean isGuest(Context context) {
            return getPreferences(context).getBoolean(context.getString(R.string.key_guest), false);
        }

        /**
         * Starts a guest session: nobody is logged in, and the guest stays a guest until a user is
         * set (after registering or logging in).
         */
        public static void setGuest(Context context) {
            user = null;
            getPreferences(context).edit()
                    .putInt(context.getString(R.string.key_current_user), -1)
                    .putBoolean(context.getString(R.string.key_guest), true)
                    .apply();
        }

        /* -------------------------------- patient --------------------------------- */

        public static Patient getPatient(Context context) {
            PatientDatabaseHandler patientDB = new PatientDatabaseHandler(context);
            Patient result = getPatient(context, patientDB);
            patientDB.close();
            return result;
        }

        /**
         * @param patientDB the caller's handler, used for the lookup and left open
         */
        public static Patient getPatient(Context context, PatientDatabaseHandler patientDB) {
            Patient stored = null;
            if (patient != null) {
                stored = isStored(patient) ? patientDB.getPatient(patient) : null;
            } else {
                int id = getStoredId(context, R.string.key_current_patient);
                if (hasId(id)) {
                    stored = patientDB.getPatient(id);
                }
            }
            if (stored != null) {
                if (patient == null || patient.getSsid() != stored.getSsid()) {
                    // uploaded since: the server's ssid replaces the temporary one
                    storeId(context, R.string.key_current_patient, stored);
                }
                patient = stored;
                return patient;
            }
            if (patient != null) {
                return patient;
            }
            // worked out from the spot
            Wound currentWound = getWound(context);
            if (currentWound != null && hasId(currentWound.getPatient_id())) {
                return patientDB.getPatient(currentWound.getPatient_id());
            }
            return null;
        }

        /**
         * Sets the current patient; null clears it. The spot, checkup, diagnosis and image go with
         * it unless they may belong to the new patient.
         */
        public static void setPatient(Context context, Patient newPatient) {
            // a restarted process holds the spot and checkup only as stored ssids until read
            getWound(context);
            getCheckup(context);
            patient = newPatient;
            storeId(context, R.string.key_current_patient, newPatient);
            if (wound != null) {
                if (!belongs(wound.getPatient_id(), newPatient)) {
                    setWound(context, null);
                }
            } else if (checkup != null) {
                if (!belongs(checkup.getPatient_id(), newPatient)) {
                    setCheckup(context, null);
                }
            } else if (newPatient == null) {
                setDiagnosis(context, null);
                setImage(context, null);
            }
        }

        /**
         * @param parentId the parent ssid an item holds, 0 or -1 when not known yet
         * @return false when the parent is cleared or is known to be another one
         */
        private static boolean belongs(int parentId, SyncEntity parent) {
            return parent != null && (!hasId(parentId) || parentId == parent.getSsid());
        }

        /* ---------------------------------- spot ---------------------------------- */

        public static Wound getWound(Context context) {
            WoundDatabaseHandler woundDB = WoundDatabaseHandler.getInstance(context);
            Wound stored = null;
            if (wound != null) {
                stored = isStored(wound) ? woundDB.getMole(wound) : null;
            } else {
                int id = getStoredId(context, R.string.key_current_wound);
                if (hasId(id)) {
                    stored = woundDB.getMole(id);
                }
            }
            if (stored != null) {
                if (wound == null || wound.getSsid() != stored.getSsid()) {
                    // uploaded since: the server's ssid replaces the temporary one
                    storeId(context, R.string.key_current_wound, stored);
                }
                wound = stored;
                return wound;
            }
            if (wound != null) {
                return wound;
            }
            // worked out from the checkup
            Checkup currentCheckup = getCheckup(context);
            if (currentCheckup != null && hasId(currentCheckup.getMole_id())) {
                return woundDB.getMole(currentCheckup.getMole_id());
            }
            return null;
        }

        /**
         * Sets the current spot; null clears it. The checkup, diagnosis and image go unless they
         * belong to the new spot, and the patient goes when the spot is another patient's.
         */
        public static void setWound(Context context, Wound newWound) {
            wound = newWound;
            storeId(context, R.string.key_current_wound, newWound);
            if (newWound != null && patient != null && hasId(newWound.getPatient_id())
                    && newWound.getPatient_id() != patient.getSsid()) {
                patient = null;
                storeId(context, R.string.key_current_patient, null);
            }
            if (checkup != null) {
                if (!belongs(checkup.getMole_id(), newWound)) {
                    setCheckup(context, null);
                }
            } else if (newWound == null) {
                setDiagnosis(context, null);
                setImage(context, null);
            }
        }

        /* -------------------------------- checkup --------------------------------- */

        public static Checkup getCheckup(Context context) {
            CheckupDatabaseHandler checkupDB = CheckupDatabaseHandler.getInstance(context);
            Checkup stored = null;
            if (checkup != null) {
                stored = isStored(checkup) ? checkupDB.getCheckup(checkup) : null;
            } else {
                int id = getStoredId(context, R.string.key_current_checkup);
                if (hasId(id)) {
                    stored = checkupDB.getCheckup(id);
                }
            }
            if (stored != null) {
                if (checkup == null || checkup.getSsid() != stored.getSsid()) {
                    // uploaded since: the server's ssid replaces the temporary one
                    storeId(context, R.string.key_current_checkup, stored);
                }
                checkup = stored;
                return checkup;
            }
            if (checkup != null) {
                return checkup;
            }
            // worked out from the diagnosis, else from the image
            Diagnosis currentDiagnosis = getDiagnosis(context);
            if (currentDiagnosis != null && hasId(currentDiagnosis.getCheckup_id())) {
                return checkupDB.getCheckup(currentDiagnosis.getCheckup_id());
            }
            Image currentImage = getImage(context);
            if (currentImage != null && hasId(currentImage.getCheckup_id())) {
                return checkupDB.getCheckup(currentImage.getCheckup_id());
            }
            return null;
        }

        /**
         * Sets the current checkup; null clears it. The diagnosis and image go unless they belong
         * to the new checkup, and the spot and patient go when the checkup is another one's.
         */
        public static void setCheckup(Context context, Checkup newCheckup) {
            placeCheckup(context, newCheckup, newCheckup == null ? -1 : newCheckup.getSsid());
        }

        /**
         * @param checkupId ssid of the checkup the diagnosis and image must belong to to stay
         */
        private static void placeCheckup(Context context, Checkup newCheckup, int checkupId) {
            checkup = newCheckup;
            storeId(context, R.string.key_current_checkup, newCheckup);
            if (newCheckup != null) {
                if (wound != null && hasId(newCheckup.getMole_id()) && newCheckup.getMole_id() != wound.getSsid()) {
                    wound = null;
                    storeId(context, R.string.key_current_wound, null);
                }
                if (patient != null && hasId(newCheckup.getPatient_id()) && newCheckup.getPatient_id() != patient.getSsid()) {
                    patient = null;
                    storeId(context, R.string.key_current_patient, null);
                }
            } else if (hasId(checkupId)) {
                // the checkup of a diagnosis or image that is not stored here: its spot is unknown
                wound = null;
                storeId(context, R.string.key_current_wound, null);
            }
            if (diagnosis != null && diagnosis.getCheckup_id() != checkupId) {
                diagnosis = null;
                storeId(context, R.string.key_current_diagnosis, null);
            }
            if (image != null && image.getCheckup_id() != checkupId) {
                image = null;
                storeId(context, R.string.key_current_image, null);
            }
        }

        /**
         * Makes the checkup of a newly set diagnosis or image the current one, when another
         * checkup was current or the new one is stored here.
         */
        private static void followCheckup(Context context, int checkupId) {
            if (checkup != null && checkup.getSsid() == checkupId) {
                return;
            }
            Checkup owner = hasId(checkupId) ? CheckupDatabaseHandler.getInstance(context).getCheckup(checkupId) : null;
            if (owner != null || checkup != null) {
                placeCheckup(context, owner, checkupId);
            }
        }

        /* ------------------------------- diagnosis -------------------------------- */

        public static Diagnosis getDiagnosis(Context context) {
            DiagnosisDatabaseHandler diagnosisDB = DiagnosisDatabaseHandler.getInstance(context);
            Diagnosis stored = null;
            if (diagnosis != null) {
                stored = isStored(diagnosis) ? diagnosisDB.getDiagnosis(diagnosis) : null;
            } else {
                int id = getStoredId(context, R.string.key_current_diagnosis);
                if (hasId(id)) {
                    stored = diagnosisDB.getDiagnosis(id);
                }
            }
            if (stored != null) {
                if (diagnosis == null || diagnosis.getSsid() != stored.getSsid()) {
                    // uploaded since: the server's ssid replaces the temporary one
                    storeId(context, R.string.key_current_diagnosis, stored);
                }
                diagnosis = stored;
            }
            return diagnosis;
        }

        /**
         * Sets the current diagnosis; null clears it. Its checkup becomes the current one.
         */
        public static void setDiagnosis(Context context, Diagnosis newDiagnosis) {
            diagnosis = newDiagnosis;
            storeId(context, R.string.key_current_diagnosis, newDiagnosis);
            if (newDiagnosis != null) {
                followCheckup(context, newDiagnosis.getCheckup_id());
            }
        }

        /* --------------------------------- image ---------------------------------- */

        public static Image getImage(Context context) {
            ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(context);
            Image stored = null;
            if (image != null) {
                stored = isStored(image) ? imageDB.getImage(image) : null;
            } else {
                int id = getStoredId(context, R.string.key_current_image);
                if (hasId(id)) {
                    stored = imageDB.getImage(id);
                }
            }
            if (stored != null) {
                if (image == null || image.getSsid() != stored.getSsid()) {
                    // uploaded since: the server's ssid replaces the temporary one
                    storeId(context, R.string.key_current_image, stored);
                }
                image = stored;
            }
            return image;
        }

        /**
         * Sets the current image; null clears it. Its checkup becomes the current one.
         */
        public static void setImage(Context context, Image newImage) {
            image = newImage;
            storeId(context, R.string.key_current_image, newImage);
            if (newImage != null) {
                followCheckup(context, newImage.getCheckup_id());
            }
        }
    }
}
