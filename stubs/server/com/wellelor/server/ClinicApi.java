/*
 * Part of the stand-in for the app's own server (see StandInServer): the doctor app's clinic work.
 */
package com.wellelor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A clinic's patients (its own, which its doctors may change, and those referred to it, which
 * they may only view), patient search, consent forms, the referral network of doctors and their
 * submission policies, diagnosis types and the clinic's note templates.
 * <ul>
 * <li>GET /api/patient/?last_date=&amp;user_id=&amp;account_id=[&amp;limit=][&amp;ssid=]: object = the
 * patients of clinic account_id changed at or after last_date (deleted ones flagged), each with
 * "permission" 2 (own) or 1 (referred); limit keeps the most recently changed ones. A patient
 * caller gets only itself. POST goes to AccountApi.patient.</li>
 * <li>GET /api/patient_search/?q=&amp;account_id=[&amp;fields=healthNo&amp;exact=1]: patients of the clinic
 * whose name, email or health number contains q; with fields=healthNo&amp;exact=1 every patient on
 * the server whose health number is q (a duplicate check across clinics).</li>
 * <li>GET /api/available_consents/{patient}/{n}/: object.available_consent_forms = the clinic's
 * forms with "obtained"; POST /api/obtain_consent/ {id, patient_id, questionnaire_data};
 * GET /api/consent_forms/{id}/: the form's questionnaire; the forms' information sheets are
 * PDFs below /media/.</li>
 * <li>GET /api/network/?last_date=: object = [{doctor_b, status}] for every other doctor (status 1,
 * 0 once deactivated); GET /api/doctor/?ssids=[{ssid, last_modified}]: those doctors;
 * GET /api/doctor_policy/?ssids=[...]: object.policies = their submission policies.</li>
 * <li>GET /api/diagnosis_search/?q=: diagnosis types whose name contains q;
 * GET /api/clinic_template_notes/?q=#tag: object.notes_templates of the caller's clinic;
 * GET /api/diagnosis_template/: object.templates = the notes each action starts from.</li>
 * </ul>
 */
public final class ClinicApi {

    // Keyed by the Store's own objects, so that state left from before a Store.reset() matches
    // nothing new.
    /** Clinics a patient was referred to (view permission there), with the time of the referral. */
    static final Map<Store.Account, Map<Store.Clinic, Long>> referredTo = new LinkedHashMap<>();
    /** Submission policies set for doctors. */
    static final Map<Store.Account, JSONObject> policies = new LinkedHashMap<>();
    /** Consent forms obtained by patients: form ids. */
    static final Map<Store.Account, Set<Integer>> consents = new LinkedHashMap<>();
    /** Each clinic's consent forms, the questionnaires of consent forms by id, and the answers sent with a consent. */
    static final Map<Store.Clinic, List<JSONObject>> consentForms = new LinkedHashMap<>();
    static final Map<Integer, JSONObject> questionnaires = new LinkedHashMap<>();
    static final Map<String, JSONObject> consentAnswers = new LinkedHashMap<>();

    /** Diagnosis types: id, name, category (1 malignant, 2 premalignant, 3 benign). */
    static final String[][] DIAGNOSIS_TYPES = {
            {"1", "Melanoma", "1"}, {"2", "Melanoma in situ", "1"}, {"3", "Basal cell carcinoma", "1"},
            {"4", "Squamous cell carcinoma", "1"}, {"5", "Actinic keratosis", "2"}, {"6", "Dysplastic nevus", "3"},
            {"7", "Benign nevus", "3"}, {"8", "Seborrheic keratosis", "3"}, {"9", "Dermatofibroma", "3"},
            {"10", "Solar lentigo", "3"}};
    static final String[][] NOTE_TEMPLATES = {
            {"1", "#benign", "Benign appearance, no change since last visit."},
            {"2", "#biopsy", "Suspicious features; biopsy recommended."},
            {"3", "#followup", "Monitor for changes; photograph again at follow-up."}};

    private ClinicApi() {
    }

    static void register() {
        StandInServer.route("/api/patient/", request -> "GET".equals(request.method) ? patients(request) : savePatient(request));
        StandInServer.route(RecordsApi.DIAGNOSIS, request -> "GET".equals(request.method)
                ? RecordsApi.list(request, RecordsApi.DIAGNOSIS) : saveDiagnosis(request));
        StandInServer.route("/api/patient_search/", ClinicApi::search);
        StandInServer.route("/api/available_consents/", ClinicApi::availableConsents);
        StandInServer.route("/api/obtain_consent/", ClinicApi::obtainConsent);
        StandInServer.route("/api/consent_forms/", ClinicApi::consentForm);
        StandInServer.route("/api/network/", ClinicApi::network);
        // GET lists doctors; a POST registers or updates one (ProfileApi)
        StandInServer.route("/api/doctor/", request -> "GET".equals(request.method) ? doctors(request) : ProfileApi.doctor(request));
        StandInServer.route("/api/doctor_policy/", ClinicApi::doctorPolicies);
        StandInServer.route("/api/diagnosis_search/", ClinicApi::diagnosisSearch);
        StandInServer.route("/api/clinic_template_notes/", ClinicApi::templateNotes);
        StandInServer.route("/api/diagnosis_template/", ClinicApi::diagnosisTemplates);
    }

    /* ---------- for tests and other areas of the stand-in ---------- */

    /** Gives the clinic view permission on the patient, as a referral to one of its doctors does. */
    public static void refer(int patientSsid, int clinicId) {
        synchronized (Store.class) {
            referredTo.computeIfAbsent(Store.accounts.get(patientSsid), k -> new LinkedHashMap<>())
                    .put(Store.clinics.get(clinicId), System.currentTimeMillis());
        }
    }

    /** Sets the submission policy (JSON as the app reads it) of a doctor. */
    public static void setPolicy(int doctorSsid, JSONObject policy) {
        synchronized (Store.class) {
            policies.put(Store.accounts.get(doctorSsid), policy);
        }
    }

    /** @return whether the consent form was obtained for the patient */
    public static boolean consentObtained(int patientSsid, int formId) {
        synchronized (Store.class) {
            return consents.getOrDefault(Store.accounts.get(patientSsid), new LinkedHashSet<>()).contains(formId);
        }
    }

    /** @return the permission clinic clinicId has on the patient: 2 change, 1 view, 0 none */
    public static int permission(int patientSsid, int clinicId) {
        synchronized (Store.class) {
            return permission(Store.accounts.get(patientSsid), clinicId);
        }
    }

    /** Whether the patient was referred to one of the doctor's clinics. */
    static boolean referred(Store.Account doctor, Store.Account patient) {
        Map<Store.Clinic, Long> referred = referredTo.get(patient);
        if (doctor.role != Store.DOCTOR || referred == null) return false;
        for (int clinic : doctor.clinics) if (referred.containsKey(Store.clinics.get(clinic))) return true;
        return false;
    }

    /** 2 for the clinic's own patient, 1 for one referred to it, 0 otherwise. */
    static int permission(Store.Account patient, int clinic) {
        if (!patient.clinics.isEmpty() && patient.clinics.get(0) == clinic) return 2;
        Map<Store.Clinic, Long> referred = referredTo.get(patient);
        return referred != null && referred.containsKey(Store.clinics.get(clinic)) ? 1 : 0;
    }

    /* ---------- patients ---------- */

    static Reply patients(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        long since = parseDate(request.query.get("last_date"));
        int only = intParam(request, "ssid", -1);
        int limit = intParam(request, "limit", -1);
        synchronized (Store.class) {
            JSONArray array = new JSONArray();
            if (caller.role != Store.DOCTOR) {
                if (only == -1 || only == caller.ssid) array.put(Store.userJson(caller));
                return Reply.ok("success", array);
            }
            int clinic = clinicOf(request, caller);
            List<Object[]> found = new ArrayList<>();
            for (Store.Account patient : Store.accounts.values()) {
                int permission = permission(patient, clinic);
                if (patient.role != Store.PATIENT || permission == 0 || (only != -1 && patient.ssid != only)) continue;
                long changed = Math.max(parseDate(patient.lastModified), referralTime(patient.ssid, clinic));
                if (changed >= since) found.add(new Object[]{changed, patientJson(patient, clinic)});
            }
            found.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
            for (int i = 0; i < found.size() && (limit <= 0 || i < limit); i++) array.put(found.get(i)[1]);
            return Reply.ok("success", array);
        }
    }

    /**
     * AccountApi.patient, but a doctor may not change a patient only referred to its clinic, and a
     * patient added or changed with send_invitation_email 1 and an email (and no password yet)
     * gets an invitation with a link to choose a password.
     */
    static Reply savePatient(Request request) throws JSONException {
        Store.Account caller = request.account();
        JSONObject json = request.json();
        synchronized (Store.class) {
            Store.Account patient = Store.accounts.get(json.optInt("ssid", -1));
            if (caller != null && patient != null && referred(caller, patient)
                    && !caller.clinics.contains(patient.clinics.isEmpty() ? -1 : patient.clinics.get(0))) {
                return Reply.fail(403, "This patient was referred to you: you may only view it.", "forbidden");
            }
            Reply reply = AccountApi.patient(request);
            String email = json.optString("email", "").trim();
            Store.Account saved = reply.status == 200 ? Store.find(email) : null;
            if (saved != null && json.optInt("send_invitation_email") == 1 && saved.passwordHash == null
                    && !saved.profile.optBoolean("is_invited")) {
                String link = request.baseUrl + "/api/password_reset/?token=" + Store.issueResetToken(saved);
                Store.sendEmail(saved.email, "Your skin records",
                        (caller == null ? "Your clinic" : caller.profile.optString("first_name") + " " + caller.profile.optString("last_name"))
                                + " invites you to see your skin records. Choose a password here: " + link);
                saved.profile.put("is_invited", true);
            }
            return reply;
        }
    }

    /**
     * RecordsApi's diagnosis records, as the doctor app sends them: the patient is the checkup's,
     * the visit type and diagnosis types are kept as the app reads them back
     * (diagnosis_visit_type, primary_diagnosis_name, ...), and a referral (status 4) gives the
     * referred doctor's clinic view permission on the patient. A referral under the referred
     * doctor's priced policy (policy_id, price_item_id, coupon_id) is paid by the referring doctor
     * as a case is (SubmissionApi.charge): unpaid, it is refused.
     */
    static Reply saveDiagnosis(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        JSONObject json = request.json();
        synchronized (Store.class) {
            JSONObject checkup = RecordsApi.get(RecordsApi.CHECKUP, json.optInt("checkup_id", -1));
            if (checkup != null && json.optInt("patient_id", -1) <= 0) json.put("patient_id", checkup.optInt("patient_id"));
            if (json.has("diagnosis_visit_type_post")) json.put("diagnosis_visit_type", json.get("diagnosis_visit_type_post"));
            JSONObject types = json.optJSONObject("diagnosis_type");
            for (String slot : new String[]{"primary", "secondary", "tertiary"}) {
                if (types != null && types.has(slot)) {
                    json.put(slot + "_diagnosis_name", types.get(slot));
                    json.put(slot + "_diagnosis_id", types.opt(slot + "_id"));
                }
            }
            Store.Account referred = Store.accounts.get(json.optInt("referred_doctor_id", -1));
            double price = price(policies.get(referred), json);
            Reply unpaid = price > 0 ? SubmissionApi.charge(caller, price) : null;
            if (unpaid != null) return unpaid;
            Reply reply = RecordsApi.save(request, RecordsApi.DIAGNOSIS);
            Store.Account patient = Store.accounts.get(json.optInt("patient_id", -1));
            if (reply.status == 200 && json.optInt("status_id") == 4 && referred != null && referred.role == Store.DOCTOR
                    && patient != null && permission(patient, referred.clinics.get(0)) == 0) {
                refer(patient.ssid, referred.clinics.get(0));
            }
            return reply;
        }
    }

    /** The price of the policy's price item that the referral names, less its coupon's discount; 0 for another policy. */
    private static double price(JSONObject policy, JSONObject referral) {
        if (policy == null || policy.optInt("ssid") != referral.optInt("policy_id", -1)) return 0;
        JSONObject bundle = SubmissionApi.entry(policy, "bundle_prices", referral.optInt("price_item_id", -1));
        return bundle == null ? 0 : SubmissionApi.price(bundle, SubmissionApi.entry(policy, "coupons", referral.optInt("coupon_id", -1)));
    }

    static Reply search(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        String q = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.US);
        boolean healthNoExact = "healthNo".equals(request.query.get("fields")) && "1".equals(request.query.get("exact"));
        synchronized (Store.class) {
            int clinic = clinicOf(request, caller);
            JSONArray array = new JSONArray();
            for (Store.Account patient : Store.accounts.values()) {
                if (patient.role != Store.PATIENT || patient.deleted || q.isEmpty()) continue;
                String healthNo = patient.profile.optString("health_no", "").toLowerCase(Locale.US);
                boolean match;
                if (healthNoExact) {
                    match = healthNo.equals(q);
                } else {
                    String name = (patient.profile.optString("first_name", "") + " " + patient.profile.optString("last_name", "")).toLowerCase(Locale.US);
                    match = permission(patient, clinic) > 0 && (name.contains(q) || healthNo.contains(q)
                            || (patient.email != null && patient.email.contains(q)));
                }
                if (match) array.put(patientJson(patient, clinic));
            }
            return Reply.ok("success", array);
        }
    }

    private static JSONObject patientJson(Store.Account patient, int clinic) throws JSONException {
        JSONObject json = Store.userJson(patient);
        // a patient added without an email has an empty one
        if (patient.email == null) json.put("email", "").put("username", "");
        json.put("permission", permission(patient, clinic));
        json.put("account_id", patient.clinics.isEmpty() ? JSONObject.NULL : patient.clinics.get(0));
        if (!json.has("is_invited")) json.put("is_invited", patient.email != null && patient.profile.optInt("send_invitation_email") == 1);
        json.put("is_user_active", !patient.tempPassword && patient.passwordHash != null);
        return json;
    }

    /* ---------- consent ---------- */

    /** The forms of a clinic: a photo consent that must be signed, then those added by addConsentForm. */
    private static List<JSONObject> clinicForms(int clinic) throws JSONException {
        List<JSONObject> forms = consentForms.computeIfAbsent(Store.clinics.get(clinic), k -> new ArrayList<>());
        if (forms.isEmpty()) forms.add(new JSONObject().put("id", clinic * 100 + 1).put("name", "Consent to photography")
                .put("information_sheet", "/media/consent_" + clinic + ".pdf").put("questionnaire_id", -1)
                .put("required_to_sign", true));
        return forms;
    }

    /**
     * Adds a consent form to the clinic, its information sheet a one-page PDF showing its name,
     * with the questionnaire (a form as SubmissionApi's) asked before consent, or null.
     * @return the form's id
     */
    public static int addConsentForm(int clinic, String name, boolean requiredToSign, JSONObject questionnaire) throws JSONException {
        synchronized (Store.class) {
            List<JSONObject> forms = clinicForms(clinic);
            int id = clinic * 100 + forms.size() + 1;
            if (questionnaire != null) questionnaires.put(questionnaire.getInt("id"), questionnaire);
            forms.add(new JSONObject().put("id", id).put("name", name).put("information_sheet", "/media/consent_form_" + id + ".pdf")
                    .put("questionnaire_id", questionnaire == null ? -1 : questionnaire.getInt("id")).put("required_to_sign", requiredToSign));
            consentSheet("/media/consent_form_" + id + ".pdf", name);
            return id;
        }
    }

    /** @return the consent form (as the app reads it, not obtained), as a doctor's submission policy names it */
    public static JSONObject consentForm(int formId) throws JSONException {
        synchronized (Store.class) {
            for (List<JSONObject> forms : consentForms.values())
                for (JSONObject form : forms) if (form.getInt("id") == formId) return new JSONObject(form.toString()).put("obtained", false);
            return null;
        }
    }

    /** Records the patient's consent to the form, as given before. */
    public static void giveConsent(int patientSsid, int formId) {
        synchronized (Store.class) {
            consents.computeIfAbsent(Store.accounts.get(patientSsid), k -> new LinkedHashSet<>()).add(formId);
        }
    }

    /** @return the questionnaire answers sent with the patient's consent to the form, or null */
    public static JSONObject consentAnswers(int patientSsid, int formId) {
        synchronized (Store.class) {
            return consentAnswers.get(Store.accounts.get(patientSsid) + "/" + formId);
        }
    }

    static Reply availableConsents(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        String[] parts = request.path.split("/");
        int patientSsid = Integer.parseInt(parts[3]);
        synchronized (Store.class) {
            Store.Account patient = Store.accounts.get(patientSsid);
            if (patient == null || patient.deleted) return Reply.fail(404, "Patient not found.", "not_found");
            if (!Store.mayAccess(caller, patient)) return Reply.fail(403, "You do not have permission to view this patient.", "forbidden");
            if (patient.clinics.isEmpty()) return Reply.ok("success", new JSONObject().put("available_consent_forms", new JSONArray()));
            consentSheet("/media/consent_" + patient.clinics.get(0) + ".pdf", "Consent to photography");
            Set<Integer> obtained = consents.getOrDefault(patient, new LinkedHashSet<>());
            JSONArray forms = new JSONArray();
            for (JSONObject form : clinicForms(patient.clinics.get(0))) {
                forms.put(new JSONObject(form.toString()).put("obtained", obtained.contains(form.getInt("id"))));
            }
            return Reply.ok("success", new JSONObject().put("available_consent_forms", forms));
        }
    }

    /** Records the consent to a clinic's form; a form with a questionnaire needs its required questions answered. */
    static Reply obtainConsent(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        JSONObject json = request.json();
        synchronized (Store.class) {
            Store.Account patient = Store.accounts.get(json.optInt("patient_id", -1));
            if (patient == null || patient.deleted) return Reply.fail(404, "Patient not found.", "not_found");
            if (!Store.mayAccess(caller, patient)) return Reply.fail(403, "You do not have permission to change this patient.", "forbidden");
            // the patient's clinic's forms, or one a doctor's submission policy asks for
            JSONObject form = null;
            for (List<JSONObject> forms : consentForms.values())
                for (JSONObject f : forms) if (f.getInt("id") == json.optInt("id")) form = f;
            if (form == null) return Reply.fail(404, "Consent form not found.", "not_found");
            JSONObject answers = json.optJSONObject("questionnaire_data");
            String unanswered = SubmissionApi.unanswered(answers, questionnaires.get(form.getInt("questionnaire_id")));
            if (unanswered != null) return Reply.fail(400, "The questionnaire is incomplete: " + unanswered + ".", "questionnaire_incomplete");
            consents.computeIfAbsent(patient, k -> new LinkedHashSet<>()).add(form.getInt("id"));
            consentAnswers.put(patient + "/" + form.getInt("id"), answers);
            return Reply.ok("Consent obtained.", null);
        }
    }

    /** GET /api/consent_forms/{questionnaire id}/: object.form = the questionnaire. */
    static Reply consentForm(Request request) throws JSONException {
        request.requireAccount();
        synchronized (Store.class) {
            JSONObject questionnaire = questionnaires.get(Integer.parseInt(request.path.split("/")[3]));
            if (questionnaire == null) return Reply.fail(404, "Form not found.", "not_found");
            return Reply.ok("success", new JSONObject().put("form", new JSONObject(questionnaire.toString())));
        }
    }

    /** Keeps a consent sheet, a one-page PDF showing the title, at the path below /media/. */
    private static void consentSheet(String path, String title) {
        if (Store.file(path) != null) return;
        String text = "BT /F1 18 Tf 72 720 Td (" + title + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        Store.files.put(path, new Object[]{"application/pdf", pdf.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)});
    }

    /* ---------- doctors ---------- */

    static Reply network(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        synchronized (Store.class) {
            JSONArray array = new JSONArray();
            for (Store.Account doctor : Store.accounts.values()) {
                if (doctor.role != Store.DOCTOR || doctor.ssid == caller.ssid) continue;
                array.put(new JSONObject().put("doctor_b", doctor.ssid).put("status", doctor.deactivated || doctor.deleted ? 0 : 1));
            }
            return Reply.ok("success", array);
        }
    }

    static Reply doctors(Request request) throws JSONException {
        if (!"GET".equals(request.method)) return Reply.fail(405, "Method not allowed.", "method_not_allowed");
        request.requireAccount();
        synchronized (Store.class) {
            JSONArray array = new JSONArray();
            for (Store.Account doctor : requested(request)) {
                JSONObject json = Store.userJson(doctor);
                json.put("is_deleted", doctor.deleted || doctor.deactivated);
                array.put(json);
            }
            return Reply.ok("success", array);
        }
    }

    static Reply doctorPolicies(Request request) throws JSONException {
        request.requireAccount();
        synchronized (Store.class) {
            JSONArray array = new JSONArray();
            for (Store.Account doctor : requested(request)) {
                JSONObject policy = policies.get(doctor);
                if (policy == null) {
                    policy = new JSONObject().put("ssid", 5000 + doctor.ssid).put("name", "Referral")
                            .put("bundle_prices", new JSONArray()).put("questions", new JSONArray());
                }
                array.put(new JSONObject(policy.toString()).put("doctor_ssid", doctor.ssid));
            }
            return Reply.ok("success", new JSONObject().put("policies", array));
        }
    }

    /** The doctors named by the ssids parameter, [{ssid, last_modified}]. */
    private static List<Store.Account> requested(Request request) throws JSONException {
        List<Store.Account> list = new ArrayList<>();
        String ssids = request.query.get("ssids");
        if (ssids == null) throw new Reply.Failure(Reply.fail(400, "ssids is required.", "ssids_required"));
        JSONArray array = new JSONArray(ssids);
        for (int i = 0; i < array.length(); i++) {
            Store.Account doctor = Store.accounts.get(array.getJSONObject(i).optInt("ssid"));
            if (doctor != null && doctor.role == Store.DOCTOR) list.add(doctor);
        }
        return list;
    }

    /* ---------- diagnosis types and notes ---------- */

    static Reply diagnosisSearch(Request request) throws JSONException {
        request.requireAccount();
        String q = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.US);
        JSONArray array = new JSONArray();
        for (String[] type : DIAGNOSIS_TYPES) {
            if (!q.isEmpty() && type[1].toLowerCase(Locale.US).contains(q)) {
                array.put(new JSONObject().put("diagnosis_type_id", Integer.parseInt(type[0]))
                        .put("diagnosis_type_name", type[1]).put("diagnosis_type_category", Integer.parseInt(type[2])));
            }
        }
        return Reply.ok("success", array);
    }

    /** The notes a doctor's actions start from, by template_option (0 follow-up, 1 retake, ... 6 other). */
    static final String[] DIAGNOSIS_TEMPLATES = {
            "Please send new photos of this spot in {follow_up}.",
            "{first_name}, please take the photos of this spot again: they are not sharp enough.",
            "{first_name}, please book a visit so that this spot can be examined.",
            "This spot looks normal.",
            "{first_name} {last_name} is referred for a further assessment of this spot.",
            "A biopsy of this spot is recommended.",
            ""};

    /** GET: object.templates = [{template_option, template, template_is_active}] of the caller. */
    static Reply diagnosisTemplates(Request request) throws JSONException {
        request.requireAccount();
        JSONArray templates = new JSONArray();
        for (int option = 0; option < DIAGNOSIS_TEMPLATES.length; option++) {
            templates.put(new JSONObject().put("template_option", option).put("template", DIAGNOSIS_TEMPLATES[option])
                    .put("template_is_active", true));
        }
        return Reply.ok("success", new JSONObject().put("templates", templates));
    }

    static Reply templateNotes(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        String q = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.US);
        JSONArray array = new JSONArray();
        for (String[] note : NOTE_TEMPLATES) {
            if (note[1].startsWith(q.startsWith("#") ? q : "#" + q)) {
                array.put(new JSONObject().put("id", Integer.parseInt(note[0])).put("tag", note[1]).put("description", note[2])
                        .put("creation_date", "2024-01-01T00:00:00Z").put("last_modified", "2024-01-01T00:00:00Z")
                        .put("user", caller.ssid));
            }
        }
        return Reply.ok("success", new JSONObject().put("notes_templates", array));
    }

    /* ---------- helpers ---------- */

    /** The clinic of account_id, which must be one of the caller's; else the caller's first. */
    private static int clinicOf(Request request, Store.Account caller) {
        int clinic = intParam(request, "account_id", -1);
        if (clinic <= 0) return caller.clinics.isEmpty() ? -1 : caller.clinics.get(0);
        if (!caller.clinics.contains(clinic)) {
            throw new Reply.Failure(Reply.fail(403, "You are not a member of this clinic.", "forbidden"));
        }
        return clinic;
    }

    private static long referralTime(int patient, int clinic) {
        Map<Store.Clinic, Long> referred = referredTo.get(Store.accounts.get(patient));
        Long time = referred == null ? null : referred.get(Store.clinics.get(clinic));
        return time == null ? Long.MIN_VALUE : time;
    }

    static int intParam(Request request, String key, int fallback) {
        try {
            String value = request.param(key);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A date of the app's forms in milliseconds; 0 (everything) when missing or unreadable. */
    static long parseDate(String date) {
        if (date == null) return 0;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(date.trim().replace("+00:00", "Z")).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }
}
