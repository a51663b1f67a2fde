/*
 * Part of the stand-in for the app's own server (see StandInServer): a patient's records.
 */
package com.wellelor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Spots (moles), checkups, images, diagnoses and self exams of patients, and their deletion.
 * Each record is kept as the JSON the app sent (without user_id), with ssid, uuid, last_modified
 * and is_deleted added; a deleted record stays, flagged, so that a later sync removes it on the
 * device.
 * <ul>
 * <li>GET {path}?last_date=&amp;patient_id=&amp;user_id=[&amp;account_id=][&amp;image_type=]: object = the
 * patient's records changed at or after last_date (deleted ones too), oldest first. patient_id -1
 * lists the caller's gallery images (images of no patient).</li>
 * <li>POST {path} the record's JSON (images: multipart, "json" part and the photo as "file"; with
 * "annotation": true the file is the image's annotation). ssid -1 (or any number below 1) makes a
 * new record, unless one with the same uuid exists (a resent request), which is then updated;
 * another ssid updates that record. mole_id and checkup_id that name no record are looked up by
 * mole_uuid / checkup_uuid; without patient_id a record belongs to the patient of its checkup or
 * spot. A new spot gets the patient's next spot_order_json; a clinical photo (image_type 1) becomes
 * its checkup's clinical_image_id. Answers response.ssid and object = the record (a spot with
 * can_edit: whether the caller made it).</li>
 * <li>POST /api/delete/ {user_id, ssid, uuid, [account_id], type}: flags the record deleted, with
 * what hangs on it (a spot's checkups and their images and diagnoses, a checkup's images and
 * diagnoses, a patient's everything).</li>
 * </ul>
 * Files are served below /media/ (ServiceApi).
 */
public final class RecordsApi {

    public static final String MOLE = "/api/mole/";
    public static final String CHECKUP = "/api/checkup/";
    public static final String IMAGE = "/api/image/";
    public static final String DIAGNOSIS = "/api/diagnosis/";
    public static final String SELF_EXAM = "/api/self_exam/";
    public static final String DELETE = "/api/delete/";

    /** Keys of a request that are not part of the record. */
    private static final String[] NOT_STORED = {"ssid", "user_id", "annotation"};

    private static final class Record {
        final JSONObject json;
        /** The patient's account, or for a gallery image (patient_id -1) its owner's. */
        Store.Account owner;
        final int creator;
        long changed;

        Record(JSONObject json, Store.Account owner, int creator) {
            this.json = json;
            this.owner = owner;
            this.creator = creator;
        }
    }

    /** Records by path, then by ssid. */
    private static final Map<String, Map<Integer, Record>> records = new LinkedHashMap<>();
    private static int nextSsid = 1000;

    private RecordsApi() {
    }

    static void register() {
        for (String path : new String[]{MOLE, CHECKUP, IMAGE, DIAGNOSIS, SELF_EXAM}) {
            records.put(path, new LinkedHashMap<>());
            StandInServer.route(path, request -> "GET".equals(request.method) ? list(request, path) : save(request, path));
        }
        StandInServer.route(DELETE, RecordsApi::delete);
    }

    /* ---------- for tests and other areas of the stand-in ---------- */

    /**
     * Adds a record as if the patient's app had sent it (with patient_id -1 a gallery image of the account).
     * @param path one of MOLE, CHECKUP, IMAGE, DIAGNOSIS, SELF_EXAM
     * @return its ssid
     */
    public static int add(String path, int patientSsid, JSONObject fields) throws JSONException {
        synchronized (Store.class) {
            Store.Account patient = Store.accounts.get(patientSsid);
            JSONObject json = new JSONObject(fields.toString());
            // patient_id -1: a gallery image of the account
            if (!json.has("patient_id")) json.put("patient_id", patientSsid);
            if (patient == null) throw new IllegalArgumentException("no account " + patientSsid);
            return store(path, null, json, patient, patient).optInt("ssid");
        }
    }

    /** @return a copy of the record, or null */
    public static JSONObject get(String path, int ssid) throws JSONException {
        synchronized (Store.class) {
            Record record = live(path).get(ssid);
            return record == null ? null : new JSONObject(record.json.toString());
        }
    }

    /** Deletes a record as POST /api/delete/ does, e.g. from another device. */
    public static void delete(String path, int ssid) throws JSONException {
        synchronized (Store.class) {
            remove(path, live(path).get(ssid));
        }
    }

    /** @return the number of images the server holds for the account (of its own, or made by it), deleted ones left out */
    static int imageCount(Store.Account account) {
        synchronized (Store.class) {
            int count = 0;
            for (Record image : live(IMAGE).values()) {
                if ((image.owner == account || image.creator == account.ssid) && !image.json.optBoolean("is_deleted")) count++;
            }
            return count;
        }
    }

    /** @return copies of the patient's records, deleted ones too */
    public static List<JSONObject> list(String path, int patientSsid) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        synchronized (Store.class) {
            for (Record record : live(path).values()) {
                if (record.json.optInt("patient_id") == patientSsid) list.add(new JSONObject(record.json.toString()));
            }
        }
        return list;
    }

    /* ---------- endpoints ---------- */

    static Reply list(Request request, String path) throws JSONException {
        Store.Account caller = request.requireAccount();
        int patientId = intParam(request, "patient_id", -1);
        long since = parseDate(request.query.get("last_date"));
        String imageType = request.query.get("image_type");
        synchronized (Store.class) {
            Store.Account patient = patientId == -1 ? caller : Store.accounts.get(patientId);
            if (patient == null || patient.deleted) {
                return Reply.fail(404, "Patient not found.", "not_found");
            }
            if (!Store.mayAccess(caller, patient)) {
                return Reply.fail(403, "You do not have permission to view this patient's records.", "forbidden");
            }
            JSONArray array = new JSONArray();
            for (Record record : live(path).values()) {
                if (record.owner == patient && record.json.optInt("patient_id", -1) == patientId && record.changed >= since
                        && (imageType == null || imageType.equals(record.json.optString("image_type")))) {
                    array.put(output(path, record, caller));
                }
            }
            return Reply.ok("success", array);
        }
    }

    static Reply save(Request request, String path) throws JSONException {
        if (!"POST".equals(request.method)) {
            return Reply.fail(405, "Method not allowed.", "method_not_allowed");
        }
        Store.Account caller = request.requireAccount();
        JSONObject json = request.json();
        int ssid = json.optInt("ssid", -1);
        synchronized (Store.class) {
            Map<Integer, Record> kind = live(path);
            Record existing = ssid > 0 ? kind.get(ssid) : byUuid(kind, json.optString("uuid", null));
            if (ssid > 0 && existing == null) {
                return Reply.fail(404, "This record does not exist.", "not_found");
            }
            resolve(json, "mole_id", MOLE);
            resolve(json, "checkup_id", CHECKUP);
            int patientId = json.optInt("patient_id", existing != null ? existing.json.optInt("patient_id", -1) : -1);
            // a record of a spot or checkup belongs to its patient
            Record parent = json.has("checkup_id") ? live(CHECKUP).get(json.optInt("checkup_id")) : null;
            if (parent == null && json.has("mole_id")) parent = live(MOLE).get(json.optInt("mole_id"));
            if (patientId <= 0 && parent != null) patientId = parent.json.optInt("patient_id");
            if (patientId <= 0 && !IMAGE.equals(path)) {
                if (existing == null) return Reply.fail(400, "patient_id is required.", "patient_required");
                patientId = existing.json.optInt("patient_id");
            }
            // an image of no patient is a gallery image of its owner
            Store.Account owner = patientId > 0 ? Store.accounts.get(patientId)
                    : existing != null && existing.json.optInt("patient_id", -1) <= 0 ? existing.owner : caller;
            json.put("patient_id", patientId > 0 ? patientId : -1);
            if (existing != null && !Store.mayAccess(caller, existing.owner)) {
                return Reply.fail(403, "You do not have permission to change this record.", "forbidden");
            }
            if (owner == null || owner.deleted) {
                return Reply.fail(404, "Patient not found.", "not_found");
            }
            if (!Store.mayAccess(caller, owner)) {
                return Reply.fail(403, "You do not have permission to change this patient's records.", "forbidden");
            }
            if (existing != null && existing.json.optBoolean("is_deleted")) {
                return Reply.fail(410, "This record has been deleted.", "deleted");
            }
            Request.Part file = request.files.get("file");
            String filePath = file == null ? null : Store.saveFile(file.filename, file.type, file.data);
            if (filePath != null) json.put(json.optBoolean("annotation") ? "annotation_image" : "image", filePath);
            JSONObject saved = store(path, existing, json, owner, caller);
            return Reply.ok(existing == null ? "Created." : "Updated.", saved).with("ssid", saved.optInt("ssid"));
        }
    }

    /**
     * POST {user_id, ssid, uuid, [account_id], type}: type is the app's delete_type_* value.
     */
    static Reply delete(Request request) throws JSONException {
        if (!"POST".equals(request.method)) {
            return Reply.fail(405, "Method not allowed.", "method_not_allowed");
        }
        Store.Account caller = request.requireAccount();
        JSONObject json = request.json();
        String type = json.optString("type", "");
        int ssid = json.optInt("ssid", -1);
        String uuid = json.optString("uuid", null);
        synchronized (Store.class) {
            if (type.endsWith("patient")) {
                Store.Account patient = Store.accounts.get(ssid);
                if (patient == null || patient.deleted || patient.role != Store.PATIENT) {
                    return Reply.fail(404, "Patient not found.", "not_found");
                }
                if (caller.role != Store.DOCTOR || !Store.mayAccess(caller, patient)) {
                    return Reply.fail(403, "You do not have permission to delete this patient.", "forbidden");
                }
                for (Map<Integer, Record> kind : records.values()) {
                    for (Record record : kind.values()) {
                        if (record.owner == patient) flagDeleted(record);
                    }
                }
                patient.deleted = true;
                patient.lastModified = Store.now();
                return Reply.ok("Patient deleted.", null);
            }
            String path = type.endsWith("_mole") && !type.contains("body_part") ? MOLE
                    : type.endsWith("checkup") ? CHECKUP
                    : type.endsWith("image") ? IMAGE : null;
            if (path == null) {
                return Reply.fail(400, "Unknown record type: " + type, "unknown_type");
            }
            Map<Integer, Record> kind = live(path);
            Record record = ssid > 0 ? kind.get(ssid) : null;
            if (record == null) record = byUuid(kind, uuid);
            if (record == null) {
                return Reply.fail(404, "This record does not exist.", "not_found");
            }
            if (!Store.mayAccess(caller, record.owner)) {
                return Reply.fail(403, "You do not have permission to delete this record.", "forbidden");
            }
            remove(path, record);
            return Reply.ok("Deleted.", null);
        }
    }

    /* ---------- state ---------- */

    /**
     * @return the records of a path, without those of accounts that are gone (the server's
     * state was reset since)
     */
    private static Map<Integer, Record> live(String path) {
        Map<Integer, Record> kind = records.get(path);
        kind.values().removeIf(record -> record.owner == null || Store.accounts.get(record.owner.ssid) != record.owner);
        return kind;
    }

    private static Record byUuid(Map<Integer, Record> kind, String uuid) {
        if (uuid == null || uuid.isEmpty() || uuid.equals("null")) return null;
        for (Record record : kind.values()) {
            if (uuid.equals(record.json.optString("uuid", null))) return record;
        }
        return null;
    }

    /** A reference that names no record (e.g. sent before its parent was numbered) is found by uuid. */
    private static void resolve(JSONObject json, String key, String path) throws JSONException {
        if (!json.has(key) || live(path).containsKey(json.optInt(key))) return;
        String uuidKey = key.replace("_id", "_uuid");
        Record parent = byUuid(live(path), json.optString(uuidKey, null));
        if (parent != null) json.put(key, parent.json.optInt("ssid"));
    }

    private static JSONObject store(String path, Record existing, JSONObject json, Store.Account owner,
                                    Store.Account caller) throws JSONException {
        Record record = existing;
        if (record == null) {
            JSONObject fresh = new JSONObject();
            fresh.put("ssid", nextSsid++);
            fresh.put("is_deleted", false);
            fresh.put("creation_date", Store.now());
            if (path.equals(MOLE)) {
                int order = 0;
                for (Record mole : live(MOLE).values()) {
                    if (mole.owner == owner && !mole.json.optBoolean("is_deleted")) {
                        order = Math.max(order, mole.json.optInt("spot_order_json"));
                    }
                }
                fresh.put("spot_order_json", order + 1);
            }
            record = new Record(fresh, owner, caller.ssid);
            records.get(path).put(fresh.getInt("ssid"), record);
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            boolean stored = true;
            for (String other : NOT_STORED) stored &= !other.equals(key);
            if (stored && !(key.equals("uuid") && json.isNull(key))) record.json.put(key, json.get(key));
        }
        record.owner = owner;
        if (record.json.optString("uuid", "").isEmpty()) record.json.put("uuid", java.util.UUID.randomUUID().toString());
        if (!json.has("last_modified") || json.isNull("last_modified")) record.json.put("last_modified", Store.now());
        touch(record);
        // a clinical photo of a checkup becomes the checkup's clinical image
        if (path.equals(IMAGE) && record.json.optInt("image_type", -1) == 1) {
            Record checkup = live(CHECKUP).get(record.json.optInt("checkup_id"));
            if (checkup != null) {
                checkup.json.put("clinical_image_id", record.json.getInt("ssid"));
                touch(checkup);
            }
        }
        return output(path, record, caller);
    }

    private static void touch(Record record) {
        record.changed = System.currentTimeMillis();
    }

    private static void flagDeleted(Record record) throws JSONException {
        if (record.json.optBoolean("is_deleted")) return;
        record.json.put("is_deleted", true);
        record.json.put("last_modified", Store.now());
        touch(record);
    }

    private static void remove(String path, Record record) throws JSONException {
        if (path.equals(MOLE)) deleteMole(record);
        else if (path.equals(CHECKUP)) deleteCheckup(record);
        else flagDeleted(record);
    }

    private static void deleteMole(Record mole) throws JSONException {
        flagDeleted(mole);
        int ssid = mole.json.getInt("ssid");
        for (Record checkup : live(CHECKUP).values()) {
            if (checkup.json.optInt("mole_id") == ssid) deleteCheckup(checkup);
        }
    }

    private static void deleteCheckup(Record checkup) throws JSONException {
        flagDeleted(checkup);
        int ssid = checkup.json.getInt("ssid");
        for (String path : new String[]{IMAGE, DIAGNOSIS}) {
            for (Record record : live(path).values()) {
                if (record.json.optInt("checkup_id") == ssid) flagDeleted(record);
            }
        }
    }

    /** The record as the caller reads it: a spot says whether the caller may change it. */
    private static JSONObject output(String path, Record record, Store.Account caller) throws JSONException {
        JSONObject json = new JSONObject(record.json.toString());
        if (path.equals(MOLE)) json.put("can_edit", record.creator == caller.ssid);
        return json;
    }

    private static int intParam(Request request, String key, int fallback) {
        try {
            return Integer.parseInt(request.query.get(key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** @return the time of a date in the app's forms, 0 (everything) when there is none */
    private static long parseDate(String date) {
        if (date == null) return 0;
        String text = date.trim().replace(' ', 'T').replace("+00:00", "Z");
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }
}
