/*
 * Part of the stand-in for the app's own server (see StandInServer): total-body photography.
 */
package com.wellelor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Total-body photography templates and the lesions marked on total-body photos (the photos
 * themselves are images of image_type 2, kept by RecordsApi).
 * <ul>
 * <li>GET /api/tbp_template/?user_id=&amp;account_id=: object = the clinic's templates, each {id, name,
 * internal_name, active_pose, template_is_active, groups: [{id, label, facing, body_parts,
 * is_excluded}]}; body parts are the app's numbers 1..32, a label is "site - facing" in the
 * app's keys. Every clinic has the "simplified" and the "extended" template; the clinic's choice
 * (simplified unless set) is the active one.</li>
 * <li>GET /api/lesion/?image_id=&amp;user_id=: object = the lesions marked on the image.</li>
 * <li>POST /api/lesion/ {ssid, uuid, image_id, mole_id, mole_uuid, x, y, date, last_modified}: a new
 * lesion (ssid below 1, unless its uuid is known) or a change; a mole_id that names no spot is
 * looked up by mole_uuid, now or once that spot is sent. Answers response.ssid.</li>
 * <li>GET /api/lesion/pairs/?patient_id=&amp;user_id=: the serial imaging data a push names in its
 * lesion_data_url: object = {lesions: {ssid: {image_id, mole_id, image_date}}, pairs: [{pair_id,
 * before_lesion_id, after_lesion_id}]}, response.message "success". Of two photos of a region taken
 * on different dates, one after the other, a lesion of the later photo is paired with the nearest
 * lesion of the earlier one within PAIR_DISTANCE (in fractions of the photo), as the same lesion.</li>
 * </ul>
 */
public final class TbpApi {

    public static final String TEMPLATE = "/api/tbp_template/";
    public static final String LESION = "/api/lesion/";
    public static final String PAIRS = "/api/lesion/pairs/";
    /** How far apart (in fractions of the photo) two lesions may be to be paired. */
    static final double PAIR_DISTANCE = 0.05;

    /** {facing, name} of each body part 1..32, for the labels of the extended template. */
    private static final String[] PART_NAMES = {"head_neck", "trunk", "genitals", "right_arm", "left_arm", "thighs", "thighs",
            "lower_legs", "lower_legs", "head_neck", "back", "buttocks", "right_arm", "left_arm", "thighs", "thighs", "lower_legs",
            "lower_legs", "head_neck", "trunk", "thighs", "thighs", "lower_legs", "lower_legs", "head_neck", "trunk", "thighs",
            "thighs", "lower_legs", "lower_legs", "scalp", "soles"};
    private static final String[] FACINGS = {"anterior", "posterior", "right", "left", "top", "bottom"};

    /** The clinic's active template by internal name (a patient of no clinic has the simplified one). */
    private static final Map<Store.Clinic, String> active = new java.util.IdentityHashMap<>();
    private static final Map<Integer, JSONObject> lesions = new LinkedHashMap<>();
    private static int nextLesion = 5000;

    private TbpApi() {
    }

    static void register() {
        StandInServer.route(TEMPLATE, TbpApi::templates);
        StandInServer.route(LESION, request -> "GET".equals(request.method) ? lesions(request) : saveLesion(request));
        StandInServer.route(PAIRS, TbpApi::pairs);
    }

    /* ---------- for tests ---------- */

    /** Makes the template with this internal name the clinic's active one. */
    public static synchronized void activate(int clinic, String internalName) {
        active.put(Store.clinics.get(clinic), internalName);
    }

    /** @return copies of the lesions marked on the image */
    public static List<JSONObject> lesions(int imageSsid) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (Store.class) {
            try {
                forget();
                for (JSONObject lesion : lesions.values()) {
                    if (lesion.optInt("image_id") == imageSsid) list.add(new JSONObject(lesion.toString()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    /** Adds a lesion as the app would send it. @return its ssid */
    public static int addLesion(int imageSsid, int moleSsid, double x, double y) throws JSONException {
        synchronized (Store.class) {
            return store(null, new JSONObject().put("image_id", imageSsid).put("mole_id", moleSsid).put("x", x).put("y", y)
                    .put("date", Store.now())).getInt("ssid");
        }
    }

    /* ---------- templates ---------- */

    static Reply templates(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        int clinic;
        try {
            clinic = Integer.parseInt(request.query.get("account_id"));
        } catch (RuntimeException e) {
            clinic = -1;
        }
        synchronized (Store.class) {
            if (clinic <= 0 || !caller.clinics.contains(clinic)) clinic = caller.clinics.isEmpty() ? 0 : caller.clinics.get(0);
            String chosen;
            synchronized (TbpApi.class) {
                chosen = clinic == 0 ? "simplified" : active.getOrDefault(Store.clinics.get(clinic), "simplified");
            }
            JSONArray array = new JSONArray();
            array.put(simplified().put("template_is_active", "simplified".equals(chosen)));
            array.put(extended().put("template_is_active", "extended".equals(chosen)));
            return Reply.ok("success", array);
        }
    }

    /** A few groups of several parts; the right side's head is left out of serial imaging. */
    public static JSONObject simplified() throws JSONException {
        JSONObject template = new JSONObject().put("id", 1).put("name", "Simplified").put("internal_name", "simplified")
                .put("active_pose", 0);
        JSONArray groups = new JSONArray();
        Object[][] rows = {
                {"head_neck - anterior", 0, new int[]{1}}, {"trunk - anterior", 0, new int[]{2, 3}},
                {"arms - anterior", 0, new int[]{4, 5}}, {"legs - anterior", 0, new int[]{6, 7, 8, 9}},
                {"head_neck - posterior", 1, new int[]{10}}, {"back - posterior", 1, new int[]{11, 12}},
                {"arms - posterior", 1, new int[]{13, 14}}, {"legs - posterior", 1, new int[]{15, 16, 17, 18}},
                {"head_neck - right", 2, new int[]{19}, true}, {"trunk - right", 2, new int[]{20, 21, 22, 23, 24}},
                {"trunk - left", 3, new int[]{25, 26, 27, 28, 29, 30}}, {"scalp - top", 4, new int[]{31}},
                {"soles - bottom", 5, new int[]{32}}};
        for (int i = 0; i < rows.length; i++) {
            groups.put(group(100 + i, (String) rows[i][0], (Integer) rows[i][1], (int[]) rows[i][2], rows[i].length > 3));
        }
        return template.put("groups", groups);
    }

    /** One group for each body part. */
    static JSONObject extended() throws JSONException {
        JSONObject template = new JSONObject().put("id", 2).put("name", "Extended").put("internal_name", "extended")
                .put("active_pose", 1);
        JSONArray groups = new JSONArray();
        for (int part = 1; part <= 32; part++) {
            int facing = part <= 9 ? 0 : part <= 18 ? 1 : part <= 24 ? 2 : part <= 30 ? 3 : part == 31 ? 4 : 5;
            groups.put(group(200 + part, PART_NAMES[part - 1] + " - " + FACINGS[facing], facing, new int[]{part}, false));
        }
        return template.put("groups", groups);
    }

    private static JSONObject group(int id, String label, int facing, int[] parts, boolean excluded) throws JSONException {
        JSONArray bodyParts = new JSONArray();
        for (int part : parts) bodyParts.put(part);
        return new JSONObject().put("id", id).put("label", label).put("facing", facing).put("body_parts", bodyParts)
                .put("is_excluded", excluded);
    }

    /* ---------- lesions ---------- */

    static Reply lesions(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        int image = Integer.parseInt(request.query.getOrDefault("image_id", "-1"));
        synchronized (Store.class) {
            Reply denied = checkImage(caller, image);
            if (denied != null) return denied;
            JSONArray array = new JSONArray();
            for (JSONObject lesion : lesions(image)) array.put(lesion);
            return Reply.ok("success", array);
        }
    }

    static Reply saveLesion(Request request) throws JSONException {
        if (!"POST".equals(request.method)) return Reply.fail(405, "Method not allowed.", "method_not_allowed");
        Store.Account caller = request.requireAccount();
        JSONObject json = request.json();
        synchronized (Store.class) {
            forget();
            int ssid = json.optInt("ssid", -1);
            JSONObject existing = ssid > 0 ? lesions.get(ssid) : null;
            if (existing == null && ssid <= 0) {
                for (JSONObject lesion : lesions.values()) {
                    if (lesion.optString("uuid").equals(json.optString("uuid", null))) existing = lesion;
                }
            }
            if (ssid > 0 && existing == null) return Reply.fail(404, "This lesion does not exist.", "not_found");
            Reply denied = checkImage(caller, json.optInt("image_id", existing == null ? -1 : existing.optInt("image_id")));
            if (denied != null) return denied;
            if (RecordsApi.get(RecordsApi.MOLE, json.optInt("mole_id")) == null && json.has("mole_uuid")) {
                for (JSONObject mole : RecordsApi.list(RecordsApi.MOLE, patientOf(json.optInt("image_id")))) {
                    if (mole.optString("uuid").equals(json.optString("mole_uuid"))) json.put("mole_id", mole.getInt("ssid"));
                }
            }
            JSONObject saved = store(existing, json);
            return Reply.ok(existing == null ? "Created." : "Updated.", saved).with("ssid", saved.getInt("ssid"));
        }
    }

    private static JSONObject store(JSONObject existing, JSONObject json) throws JSONException {
        JSONObject lesion = existing;
        if (lesion == null) {
            lesion = new JSONObject().put("ssid", nextLesion++).put("is_deleted", false)
                    .put("uuid", java.util.UUID.randomUUID().toString());
            lesions.put(lesion.getInt("ssid"), lesion);
        }
        for (String key : new String[]{"uuid", "image_id", "mole_id", "mole_uuid", "x", "y", "date", "is_deleted"}) {
            if (json.has(key) && !json.isNull(key)) lesion.put(key, json.get(key));
        }
        lesion.put("last_modified", Store.now());
        return new JSONObject(lesion.toString());
    }

    /** @return the failure when the caller may not see the image, else null */
    private static Reply checkImage(Store.Account caller, int image) throws JSONException {
        JSONObject json = RecordsApi.get(RecordsApi.IMAGE, image);
        Store.Account patient = json == null ? null : Store.accounts.get(json.optInt("patient_id"));
        if (patient == null || json.optBoolean("is_deleted")) return Reply.fail(404, "Image not found.", "not_found");
        if (!Store.mayAccess(caller, patient)) return Reply.fail(403, "You do not have permission to view this image.", "forbidden");
        return null;
    }

    private static int patientOf(int image) throws JSONException {
        JSONObject json = RecordsApi.get(RecordsApi.IMAGE, image);
        return json == null ? -1 : json.optInt("patient_id");
    }

    /**
     * Lesions of photos that are gone (the server's state was reset since) are forgotten; a lesion
     * linked to a spot the app had not sent yet (mole_id names none) is linked once the spot with
     * its mole_uuid is there.
     */
    private static void forget() throws JSONException {
        lesions.values().removeIf(lesion -> {
            try {
                return RecordsApi.get(RecordsApi.IMAGE, lesion.optInt("image_id")) == null;
            } catch (JSONException e) {
                return true;
            }
        });
        for (JSONObject lesion : lesions.values()) {
            if (!lesion.has("mole_uuid") || RecordsApi.get(RecordsApi.MOLE, lesion.optInt("mole_id")) != null) continue;
            for (JSONObject mole : RecordsApi.list(RecordsApi.MOLE, patientOf(lesion.optInt("image_id")))) {
                if (mole.optString("uuid").equals(lesion.optString("mole_uuid"))) lesion.put("mole_id", mole.getInt("ssid"));
            }
        }
    }

    /* ---------- serial imaging data ---------- */

    static Reply pairs(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        int patientId = Integer.parseInt(request.query.getOrDefault("patient_id", "-1"));
        synchronized (Store.class) {
            forget();
            Store.Account patient = Store.accounts.get(patientId);
            if (patient == null) return Reply.fail(404, "Patient not found.", "not_found");
            if (!Store.mayAccess(caller, patient)) return Reply.fail(403, "You do not have permission to view this patient.", "forbidden");
            JSONObject byLesion = new JSONObject();
            // the patient's photos by region, oldest first, each with its lesions
            Map<String, List<JSONObject>> regions = new LinkedHashMap<>();
            Map<Integer, List<JSONObject>> onImage = new LinkedHashMap<>();
            for (JSONObject image : RecordsApi.list(RecordsApi.IMAGE, patientId)) {
                if (image.optInt("image_type") != 2 || image.optBoolean("is_deleted")) continue;
                regions.computeIfAbsent(image.optInt("body_site") + "/" + image.optInt("facing") + "/" + image.optInt("body_side"),
                        key -> new ArrayList<>()).add(image);
                onImage.put(image.getInt("ssid"), new ArrayList<>());
            }
            for (JSONObject lesion : lesions.values()) {
                JSONObject image = RecordsApi.get(RecordsApi.IMAGE, lesion.optInt("image_id"));
                if (lesion.optBoolean("is_deleted") || !onImage.containsKey(lesion.optInt("image_id"))) continue;
                onImage.get(lesion.getInt("image_id")).add(lesion);
                byLesion.put(String.valueOf(lesion.getInt("ssid")), new JSONObject().put("image_id", lesion.getInt("image_id"))
                        .put("mole_id", lesion.optInt("mole_id")).put("image_date", image.optString("date")));
            }
            // a lesion of a region's photo is the nearest one of its photo before (another date), if near enough
            JSONArray pairs = new JSONArray();
            for (List<JSONObject> photos : regions.values()) {
                photos.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
                for (int i = 1; i < photos.size(); i++) {
                    if (photos.get(i - 1).optString("date").equals(photos.get(i).optString("date"))) continue;
                    for (JSONObject after : onImage.get(photos.get(i).getInt("ssid"))) {
                        JSONObject before = null;
                        double best = PAIR_DISTANCE;
                        for (JSONObject candidate : onImage.get(photos.get(i - 1).getInt("ssid"))) {
                            double distance = Math.hypot(candidate.optDouble("x") - after.optDouble("x"), candidate.optDouble("y") - after.optDouble("y"));
                            if (distance <= best) {
                                best = distance;
                                before = candidate;
                            }
                        }
                        if (before != null) pairs.put(new JSONObject().put("pair_id", pairs.length() + 1)
                                .put("before_lesion_id", before.getInt("ssid")).put("after_lesion_id", after.getInt("ssid")));
                    }
                }
            }
            return Reply.ok("success", new JSONObject().put("lesions", byLesion).put("pairs", pairs));
        }
    }
}
