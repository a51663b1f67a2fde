/*
 * Part of the stand-in for the app's own server (see StandInServer): the state, in memory.
 */
package com.wellelor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Accounts (passwords stored as salted PBKDF2 hashes), sessions, clinics, one-time tokens, sent
 * emails, uploaded files, log entries, marketing events and push installations. All access is
 * synchronized on the class.
 */
public final class Store {

    public static final int PATIENT = 1;
    public static final int DOCTOR = 2;
    public static final String SESSION_COOKIE = "sessionid";
    public static final long SESSION_MILLIS = 48L * 60 * 60 * 1000;
    public static final long TOKEN_MILLIS = 60L * 60 * 1000;

    /** An account. profile holds the user fields as the app sends and reads them. */
    public static final class Account {
        public final int ssid;
        public final int role;
        public String uuid = UUID.randomUUID().toString();
        public String email;
        String passwordHash;
        public boolean tempPassword;
        public boolean deleted;
        public boolean deactivated;
        public boolean totalBody2 = true;
        public JSONObject profile = new JSONObject();
        public String lastModified = now();
        /** Clinics of a doctor, or the clinic of a patient (at most one). */
        public final List<Integer> clinics = new ArrayList<>();
        /** Preferences by key, values as JSON values. */
        public final Map<String, Object> preferences = new LinkedHashMap<>();
        /** Last selection of a clinic, by clinic id, in the app's date form. */
        public final Map<Integer, String> lastLogins = new LinkedHashMap<>();
        public int selectedClinic = -1;
        public boolean alwaysUseSelectedClinic;
        /** The account's plan: the images it allows, and whether going over them only flags the sign-in (soft) or refuses it; by default the allowance and softness the app itself assumes. */
        public int allowedImages = 200;
        public boolean softQuota = true;

        Account(int ssid, int role) {
            this.ssid = ssid;
            this.role = role;
        }
    }

    /** A clinic (account) of doctors and their patients. */
    public static final class Clinic {
        public final int id;
        public String name;
        public String logo = "";
        public String color = null;
        public final String joinDate = now();
        /** How the clinic's patients' profile fields are shown, by field: 1 hidden, 2 optional, 3 required. */
        public JSONObject requirements = new JSONObject();

        Clinic(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** An email the server sent. */
    public static final class Email {
        public final String to, subject, body;

        Email(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    public static final Map<Integer, Account> accounts = new LinkedHashMap<>();
    public static final Map<Integer, Clinic> clinics = new LinkedHashMap<>();
    /** session id -> ssid and expiry */
    static final Map<String, long[]> sessions = new LinkedHashMap<>();
    /** single sign-on token -> ssid and expiry */
    static final Map<String, long[]> tokens = new LinkedHashMap<>();
    /** password reset token -> ssid */
    static final Map<String, Integer> resetTokens = new LinkedHashMap<>();
    public static final List<Email> emails = new ArrayList<>();
    public static final List<JSONObject> logs = new ArrayList<>();
    public static final List<String> marketingEvents = new ArrayList<>();
    public static final Map<String, JSONObject> installations = new LinkedHashMap<>();
    /** uploaded files by their path below /media/ : content type and data */
    static final Map<String, Object[]> files = new LinkedHashMap<>();

    private static int nextSsid = 1;
    private static int nextClinic = 1;
    private static final SecureRandom random = new SecureRandom();

    private Store() {
    }

    public static synchronized void reset() {
        accounts.clear();
        clinics.clear();
        sessions.clear();
        tokens.clear();
        resetTokens.clear();
        emails.clear();
        logs.clear();
        marketingEvents.clear();
        installations.clear();
        files.clear();
        nextSsid = 1;
        nextClinic = 1;
    }

    /**
     * Adds an account. A doctor gets a clinic of their own.
     * @param password null for an account that cannot log in until its password is set
     */
    public static synchronized Account addAccount(String email, String password, int role) {
        if (email != null && find(email) != null) {
            throw new IllegalArgumentException("email taken: " + email);
        }
        Account account = new Account(nextSsid++, role);
        account.email = email == null ? null : email.toLowerCase(Locale.US);
        if (password != null) {
            account.passwordHash = hash(password);
        }
        try {
            account.profile.put("email", account.email);
            account.profile.put("first_name", "");
            account.profile.put("last_name", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (role == DOCTOR) {
            Clinic clinic = new Clinic(nextClinic++, (email == null ? "New" : email) + " clinic");
            clinics.put(clinic.id, clinic);
            account.clinics.add(clinic.id);
        }
        accounts.put(account.ssid, account);
        return account;
    }

    public static synchronized Account find(String email) {
        if (email == null) return null;
        for (Account account : accounts.values()) {
            if (email.equalsIgnoreCase(account.email) && !account.deleted) return account;
        }
        return null;
    }

    public static synchronized void setPassword(Account account, String password) {
        account.passwordHash = hash(password);
        account.tempPassword = false;
    }

    public static synchronized boolean checkPassword(Account account, String password) {
        if (account.passwordHash == null || password == null) return false;
        String[] parts = account.passwordHash.split("\\$");
        byte[] salt = Base64.getDecoder().decode(parts[2]);
        byte[] expected = Base64.getDecoder().decode(parts[3]);
        return MessageDigest.isEqual(expected, pbkdf2(password, salt, Integer.parseInt(parts[1])));
    }

    /** Starts a session. @return its id */
    public static synchronized String openSession(Account account) {
        String id = newToken();
        sessions.put(id, new long[]{account.ssid, System.currentTimeMillis() + SESSION_MILLIS});
        return id;
    }

    public static synchronized void closeSession(String id) {
        if (id != null) sessions.remove(id);
    }

    public static synchronized Account sessionAccount(String id) {
        long[] session = id == null ? null : sessions.get(id);
        if (session == null) return null;
        if (session[1] < System.currentTimeMillis()) {
            sessions.remove(id);
            return null;
        }
        Account account = accounts.get((int) session[0]);
        return account == null || account.deleted || account.deactivated ? null : account;
    }

    /** A single sign-on token of the account. @return token and its expiry */
    public static synchronized Object[] issueToken(Account account) {
        String token = newToken();
        long expiry = System.currentTimeMillis() + TOKEN_MILLIS;
        tokens.put(token, new long[]{account.ssid, expiry});
        // the app reads this date with milliseconds
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Object[]{token, format.format(new Date(expiry))};
    }

    /** The account of a valid single sign-on token, or null. */
    public static synchronized Account tokenAccount(String token) {
        long[] entry = token == null ? null : tokens.get(token);
        return entry == null || entry[1] < System.currentTimeMillis() ? null : accounts.get((int) entry[0]);
    }

    public static synchronized String issueResetToken(Account account) {
        String token = newToken();
        resetTokens.put(token, account.ssid);
        return token;
    }

    /** Uses up a reset token. @return its account, or null */
    public static synchronized Account useResetToken(String token) {
        Integer ssid = token == null ? null : resetTokens.remove(token);
        return ssid == null ? null : accounts.get(ssid);
    }

    public static synchronized void sendEmail(String to, String subject, String body) {
        emails.add(new Email(to, subject, body));
    }

    /** Keeps an uploaded file. @return its path, /media/... */
    public static synchronized String saveFile(String filename, String type, byte[] data) {
        String path = "/media/" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "_"
                + filename.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(path, new Object[]{type, data});
        return path;
    }

    public static synchronized Object[] file(String path) {
        return files.get(path);
    }

    /** The user as the app reads it (get_patient / get_doctor / login object). */
    public static synchronized JSONObject userJson(Account account) throws JSONException {
        JSONObject json = new JSONObject(account.profile.toString());
        json.put("ssid", account.ssid);
        json.put("uuid", account.uuid);
        json.put("username", account.email);
        json.put("email", account.email);
        json.put("role", account.role);
        json.put("has_temp_pw", account.tempPassword);
        json.put("is_deleted", account.deleted);
        // a device is activated by its maker's service, which can't be had here (ProfileApi.activateSerial)
        json.put("is_activated", 0);
        json.put("last_modified", account.lastModified);
        // choices the patient has not made yet are -1, as the app sends them
        for (String key : new String[]{"gender", "ethnicity", "skin_type", "cancer_history", "family_cancer_history", "non_melanoma_cancer_history"}) {
            if (account.role == PATIENT && !json.has(key)) json.put(key, -1);
        }
        if (account.role == DOCTOR) {
            if (!json.has("user_settings")) {
                json.put("user_settings", new JSONObject().put("is_skin_cancer", true)
                        .put("is_hair", false).put("is_general_dermatology", false));
            }
            int patients = 0;
            for (Account other : accounts.values()) {
                if (other.role == PATIENT && !other.deleted && !other.clinics.isEmpty()
                        && account.clinics.contains(other.clinics.get(0))) patients++;
            }
            json.put("total_patients", patients);
        }
        if (!account.clinics.isEmpty()) {
            json.put("clinic", clinicJson(clinics.get(account.clinics.get(0)), account));
        }
        return json;
    }

    /** Puts the account's plan and its usage, the images the server holds for it against the plan's allowance, in a sign-in answer. */
    static void putPlan(JSONObject object, Account account) throws JSONException {
        object.put("plan", new JSONObject().put("plan_id", 1).put("plan_name", "Standard"));
        object.put("plan_usage", new JSONObject().put("total_allowed_images", account.allowedImages)
                .put("total_current_usage", RecordsApi.imageCount(account)).put("is_soft_quota", account.softQuota));
    }

    /** A clinic as the app reads it, with the account's last selection of it. */
    public static synchronized JSONObject clinicJson(Clinic clinic, Account account) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("clinic_id", clinic.id);
        json.put("id", clinic.id);
        json.put("name", clinic.name);
        json.put("logo", clinic.logo);
        json.put("color", clinic.color == null ? JSONObject.NULL : clinic.color);
        json.put("is_joined", true);
        json.put("joined_date", clinic.joinDate);
        String lastLogin = account.lastLogins.get(clinic.id);
        json.put("last_login", lastLogin == null ? JSONObject.NULL : lastLogin);
        json.put("profile_field_requirements", clinic.requirements);
        return json;
    }

    public static synchronized JSONArray clinicsJson(Account account) throws JSONException {
        JSONArray array = new JSONArray();
        for (int id : account.clinics) array.put(clinicJson(clinics.get(id), account));
        return array;
    }

    /** Whether the account may read and change the patient. */
    public static synchronized boolean mayAccess(Account account, Account patient) {
        if (account.ssid == patient.ssid) return true;
        // a doctor the patient was referred to works on its records too (its profile stays view-only)
        return account.role == DOCTOR && !patient.clinics.isEmpty() && account.clinics.contains(patient.clinics.get(0))
                || ClinicApi.referred(account, patient);
    }

    /** Server time in the app's stored date form, UTC: 2024-01-31T12:00:00Z */
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String hash(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        int iterations = 10000;
        return "pbkdf2_sha256$" + iterations + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, iterations));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
