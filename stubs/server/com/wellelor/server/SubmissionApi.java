/*
 * Part of the stand-in for the app's own server (see StandInServer): the submission apps' cases
 * (skin conditions, doctors' submission policies with their prices, coupons and questionnaires,
 * and the submitted cases themselves).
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
 * <ul>
 * <li>GET /api/condition_list/: object = the skin conditions, [[key, value], ...].</li>
 * <li>GET /api/policy/?policy_city&amp;policy_state&amp;policy_country&amp;policy_latitude&amp;policy_longitude[&amp;skin_condition]:
 * object = {policies: the policies serving that place (and condition), company_questionnaire};
 * a failure when none does. A policy serves the countries and states it names (none: everywhere)
 * and the conditions it names (none: all).</li>
 * <li>POST /api/submission/ {checkup_ids, doctor_id, clinic_id, policy_id, price_item_id, coupon_id,
 * total_amount, questionnaire_answers, patient_intake_answers, use_medical_insurance}: checks the
 * case against the policy (the price package for the number of checkups, the coupon, a free retake
 * from a doctor who asked for one, the total, the payment method, the required answers of the
 * questionnaire) and takes the payment: insurance needs the patient's insurance card on file; a
 * card payment follows the payment rule ({@link #charge}): a card on file (ProfileApi), charged
 * through the payment service, which this server cannot reach, so the charge fails (unpaid).
 * A case taken gets a placeholder diagnosis (status -1, "submitted") on each checkup, from the
 * doctor; object = those diagnoses.</li>
 * </ul>
 */
public final class SubmissionApi {

    public static final String CONDITIONS = "/api/condition_list/";
    public static final String POLICY = "/api/policy/";
    public static final String SUBMISSION = "/api/submission/";

    private static final List<String[]> conditions = new ArrayList<>();
    /** policies by ssid: the JSON as served, plus the server-only keys "countries", "states", "conditions" */
    private static final Map<Integer, JSONObject> policies = new LinkedHashMap<>();
    private static final List<JSONObject> submissions = new ArrayList<>();
    private static JSONObject companyQuestionnaire;
    /** The payment service's charge, which this server cannot reach: every charge fails. */
    static final PaymentService UNREACHABLE = (account, amount) -> false;
    static PaymentService paymentService = UNREACHABLE;
    private static int nextSsid = 500;

    private SubmissionApi() {
    }

    static void register() {
        StandInServer.route(CONDITIONS, SubmissionApi::conditions);
        StandInServer.route(POLICY, SubmissionApi::policy);
        StandInServer.route(SUBMISSION, SubmissionApi::submit);
    }

    /* ---------- for tests ---------- */

    public static synchronized void addCondition(String key, String value) {
        conditions.add(new String[]{key, value});
    }

    /**
     * Adds a doctor's policy.
     * @param fields bundle_prices [{number_of_moles, currency, price}], coupons [{code,
     *               discount_percent}], questionnaire (a form: {id, title, sections [{id, form_uuid,
     *               title, fields [{id, form_uuid, title, type, is_required, allows_other,
     *               field_options [{id, value}], internal_name, dependency {field_id, section_id,
     *               value, rule}}]}]}), payment methods as "credit_card" / "insurance" booleans, and the
     *               places and conditions it serves as "countries", "states", "conditions" arrays
     * @return its ssid; bundle prices and coupons get ssids too
     */
    public static synchronized int addPolicy(int doctorSsid, JSONObject fields) throws JSONException {
        Store.Account doctor = Store.accounts.get(doctorSsid);
        JSONObject policy = new JSONObject(fields.toString());
        int ssid = nextSsid++;
        policy.put("ssid", ssid);
        policy.put("doctor_ssid", doctor.ssid);
        for (String list : new String[]{"bundle_prices", "coupons"}) {
            JSONArray items = policy.optJSONArray(list);
            for (int i = 0; items != null && i < items.length(); i++) items.getJSONObject(i).put("ssid", nextSsid++);
        }
        JSONArray methods = new JSONArray();
        methods.put(new JSONObject().put("id", "payment_method_credit_card").put("payment_active", policy.optBoolean("credit_card")));
        methods.put(new JSONObject().put("id", "payment_method_insurance").put("payment_active", policy.optBoolean("insurance")));
        policy.put("payment_methods", methods);
        policy.remove("credit_card");
        policy.remove("insurance");
        policies.put(ssid, policy);
        return ssid;
    }

    /** The questionnaire the DermTech app asks with every case, whoever the doctor. */
    public static synchronized void setCompanyQuestionnaire(JSONObject form) {
        companyQuestionnaire = form;
    }

    /** @return copies of the cases taken, oldest first, with the patient's ssid as "patient_id" */
    public static synchronized List<JSONObject> submissions() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject submission : submissions) list.add(new JSONObject(submission.toString()));
        return list;
    }

    public static synchronized void reset() {
        conditions.clear();
        policies.clear();
        submissions.clear();
        companyQuestionnaire = null;
        paymentService = UNREACHABLE;
    }

    /* ---------- endpoints ---------- */

    static Reply conditions(Request request) {
        request.requireAccount();
        synchronized (SubmissionApi.class) {
            JSONArray array = new JSONArray();
            for (String[] condition : conditions) array.put(new JSONArray().put(condition[0]).put(condition[1]));
            return Reply.ok("success", array);
        }
    }

    static Reply policy(Request request) throws JSONException {
        Store.Account caller = request.requireAccount();
        String country = request.query.getOrDefault("policy_country", "");
        String state = request.query.getOrDefault("policy_state", "");
        String condition = request.query.getOrDefault("skin_condition", "");
        // Store first, then this class, as in submit
        synchronized (Store.class) {
            synchronized (SubmissionApi.class) {
                JSONArray served = new JSONArray();
                for (JSONObject policy : policies.values()) {
                    Store.Account doctor = Store.accounts.get(policy.getInt("doctor_ssid"));
                    if (doctor == null || doctor.deleted || !serves(policy, "countries", country)
                            || !serves(policy, "states", state) || !serves(policy, "conditions", condition)) {
                        continue;
                    }
                    served.put(output(policy, doctor, caller));
                }
                if (served.length() == 0) {
                    return Reply.fail(404, "No doctor reviews cases from your region yet.", "region_not_served");
                }
                JSONObject object = new JSONObject().put("policies", served);
                if (companyQuestionnaire != null) object.put("company_questionnaire", ordered(new JSONObject(companyQuestionnaire.toString())));
                return Reply.ok("success", object);
            }
        }
    }

    static Reply submit(Request request) throws JSONException {
        if (!"POST".equals(request.method)) {
            return Reply.fail(405, "Method not allowed.", "method_not_allowed");
        }
        Store.Account patient = request.requireAccount();
        JSONObject json = request.json();
        synchronized (Store.class) {
            synchronized (SubmissionApi.class) {
                JSONObject policy = policies.get(json.optInt("policy_id"));
                if (patient.role != Store.PATIENT) {
                    return Reply.fail(403, "Only patients can submit cases.", "forbidden");
                }
                if (policy == null || policy.getInt("doctor_ssid") != json.optInt("doctor_id")
                        || json.optInt("clinic_id") != clinicId(Store.accounts.get(policy.getInt("doctor_ssid")))) {
                    return Reply.fail(400, "This doctor does not take cases under this policy.", "policy_mismatch");
                }
                JSONArray checkupIds = json.optJSONArray("checkup_ids");
                List<JSONObject> checkups = new ArrayList<>();
                for (int i = 0; checkupIds != null && i < checkupIds.length(); i++) {
                    JSONObject checkup = RecordsApi.get(RecordsApi.CHECKUP, checkupIds.optInt(i));
                    if (checkup == null || checkup.optBoolean("is_deleted") || checkup.optInt("patient_id") != patient.ssid) {
                        return Reply.fail(404, "This checkup does not exist.", "not_found");
                    }
                    checkups.add(checkup);
                }
                if (checkups.isEmpty()) {
                    return Reply.fail(400, "A case needs a checkup.", "checkup_required");
                }
                // the price package for the number of spots: the largest that does not exceed it
                JSONObject bundle = null;
                JSONArray bundles = policy.optJSONArray("bundle_prices");
                for (int i = 0; bundles != null && i < bundles.length(); i++) {
                    JSONObject candidate = bundles.getJSONObject(i);
                    int moles = candidate.optInt("number_of_moles");
                    if (moles > 0 && moles <= checkups.size() && (bundle == null || moles > bundle.optInt("number_of_moles"))) {
                        bundle = candidate;
                    }
                }
                if (bundle == null || bundle.getInt("ssid") != json.optInt("price_item_id")) {
                    return Reply.fail(400, "This price does not apply to this case.", "price_mismatch");
                }
                JSONObject coupon = entry(policy, "coupons", json.optInt("coupon_id"));
                if (coupon == null && json.optInt("coupon_id") != 0) {
                    return Reply.fail(400, "This coupon is not valid.", "coupon_invalid");
                }
                double expected = price(bundle, coupon);
                if (freeRetake(policy.getInt("doctor_ssid"), checkups)) expected = 0;
                boolean insurance = json.optBoolean("use_medical_insurance");
                double total = json.optDouble("total_amount", -1);
                if (insurance) {
                    if (!paymentMethod(policy, "payment_method_insurance")) {
                        return Reply.fail(400, "This doctor does not accept insurance.", "insurance_not_accepted");
                    }
                    if (patient.profile.optString("insurance_card_front", "").isEmpty()
                            || patient.profile.optString("insurance_card_back", "").isEmpty()) {
                        return Reply.fail(400, "Both sides of your insurance card are needed.", "insurance_card_required");
                    }
                    if (total != 0) {
                        return Reply.fail(400, "An insurance case has no amount to pay.", "amount_mismatch");
                    }
                } else {
                    if (Math.abs(total - expected) > 0.005) {
                        return Reply.fail(400, String.format(java.util.Locale.US, "The amount %.2f does not match the price %.2f.", total, expected), "amount_mismatch");
                    }
                    if (expected > 0 && !paymentMethod(policy, "payment_method_credit_card")) {
                        return Reply.fail(400, "This doctor does not accept card payments.", "card_not_accepted");
                    }
                }
                String unanswered = unanswered(json.optJSONObject("questionnaire_answers"), policy.optJSONObject("questionnaire"));
                if (unanswered == null && json.has("questionnaire_answers")) {
                    unanswered = unanswered(json.optJSONObject("questionnaire_answers"), companyQuestionnaire);
                }
                if (unanswered != null) {
                    return Reply.fail(400, "The questionnaire is incomplete: " + unanswered + ".", "questionnaire_incomplete");
                }
                Reply unpaid = insurance || expected <= 0 ? null : charge(patient, expected);
                if (unpaid != null) return unpaid;
                JSONObject submission = new JSONObject(json.toString()).put("ssid", nextSsid++).put("patient_id", patient.ssid)
                        .put("amount_charged", insurance ? 0 : expected).put("date", Store.now());
                submissions.add(submission);
                Store.Account doctor = Store.accounts.get(policy.getInt("doctor_ssid"));
                JSONArray diagnoses = new JSONArray();
                for (JSONObject checkup : checkups) {
                    JSONObject diagnosis = new JSONObject().put("checkup_id", checkup.getInt("ssid")).put("doctor_id", doctor.ssid)
                            .put("status_id", -1).put("doctor", name(doctor)).put("date", Store.now())
                            .put("uuid", java.util.UUID.randomUUID().toString());
                    diagnoses.put(RecordsApi.get(RecordsApi.DIAGNOSIS, RecordsApi.add(RecordsApi.DIAGNOSIS, patient.ssid, diagnosis)));
                }
                return Reply.ok("Your case was submitted.", diagnoses).with("ssid", submission.getInt("ssid"));
            }
        }
    }

    /* ---------- rules ---------- */

    /** Charges an account an amount. */
    interface PaymentService {
        boolean charge(Store.Account account, double amount);
    }

    /**
     * The payment rule of a case or a priced referral: the payer needs a card on file (ProfileApi),
     * charged through the payment service. @return the refusal, or null when paid
     */
    static Reply charge(Store.Account payer, double amount) {
        synchronized (ProfileApi.class) {
            if (!ProfileApi.cards.containsKey(payer.ssid)) {
                return Reply.fail(402, "There is no card on file to pay with.", "card_required");
            }
        }
        if (!paymentService.charge(payer, amount)) {
            return Reply.fail(402, "Your card could not be charged: the payment service is not available.", "payment_failed");
        }
        return null;
    }

    /** @return the entry of the policy's list (bundle_prices, coupons) with that ssid, or null */
    static JSONObject entry(JSONObject policy, String list, int ssid) {
        JSONArray entries = policy.optJSONArray(list);
        for (int i = 0; entries != null && i < entries.length(); i++) {
            if (entries.optJSONObject(i).optInt("ssid") == ssid) return entries.optJSONObject(i);
        }
        return null;
    }

    /** @return the price item's price, less the coupon's discount (if any) */
    static double price(JSONObject bundle, JSONObject coupon) {
        double price = bundle.optDouble("price", 1.0);
        return coupon == null ? price : price - coupon.optDouble("discount_percent") * 0.01 * price;
    }

    /** A policy lists the places and conditions it serves; an empty list serves all. */
    private static boolean serves(JSONObject policy, String key, String value) {
        JSONArray list = policy.optJSONArray(key);
        if (list == null || list.length() == 0) return true;
        for (int i = 0; i < list.length(); i++) {
            if (list.optString(i).equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static boolean paymentMethod(JSONObject policy, String id) {
        JSONArray methods = policy.optJSONArray("payment_methods");
        for (int i = 0; methods != null && i < methods.length(); i++) {
            JSONObject method = methods.optJSONObject(i);
            if (id.equals(method.optString("id"))) return method.optBoolean("payment_active");
        }
        return false;
    }

    /**
     * A retake is free when the doctor's first diagnosis of the spot (over all its checkups) asked
     * for one (status 1).
     */
    private static boolean freeRetake(int doctor, List<JSONObject> checkups) throws JSONException {
        for (JSONObject checkup : checkups) {
            int mole = checkup.optInt("mole_id");
            JSONObject first = null;
            for (JSONObject other : RecordsApi.list(RecordsApi.CHECKUP, checkup.getInt("patient_id"))) {
                if (other.optInt("mole_id") != mole || other.optBoolean("is_deleted")) continue;
                for (JSONObject diagnosis : RecordsApi.list(RecordsApi.DIAGNOSIS, checkup.getInt("patient_id"))) {
                    if (diagnosis.optInt("checkup_id") == other.getInt("ssid") && diagnosis.optInt("doctor_id") == doctor
                            && !diagnosis.optBoolean("is_deleted") && diagnosis.optInt("status_id") != -1
                            && (first == null || diagnosis.getInt("ssid") < first.getInt("ssid"))) {
                        first = diagnosis;
                    }
                }
            }
            if (first != null && first.optInt("status_id") == 1) return true;
        }
        return false;
    }

    /**
     * The required questions of the form (answers sent for it, by section and field uuid) left
     * unanswered, as their titles; a question that depends on another's answer is required only
     * while that answer shows it. Answers sent for another form are not checked here.
     * @return null when none, or when the answers are for another form
     */
    static String unanswered(JSONObject answers, JSONObject form) {
        if (form == null) return null;
        if (answers != null && answers.optJSONObject("meta") != null && answers.optJSONObject("meta").optInt("form_id") != form.optInt("id")) {
            return null;
        }
        List<String> missing = new ArrayList<>();
        JSONArray sections = form.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            JSONArray fields = section.optJSONArray("fields");
            for (int j = 0; fields != null && j < fields.length(); j++) {
                JSONObject field = fields.optJSONObject(j);
                if (field.optBoolean("is_required") && shown(field, form, answers) && answer(answers, section, field) == null) {
                    missing.add(field.optString("title"));
                }
            }
        }
        return missing.isEmpty() ? null : String.join(", ", missing);
    }

    /** Whether the field's dependency (0 equals, 1 differs, 2 contains, 3 lacks, 6 answered) is met. */
    private static boolean shown(JSONObject field, JSONObject form, JSONObject answers) {
        JSONObject dependency = field.optJSONObject("dependency");
        if (dependency == null || dependency.optInt("field_id") <= 0) return true;
        JSONArray sections = form.optJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            JSONArray fields = section.optJSONArray("fields");
            for (int j = 0; fields != null && j < fields.length(); j++) {
                JSONObject other = fields.optJSONObject(j);
                if (other.optInt("id") != dependency.optInt("field_id")) continue;
                Object answer = answer(answers, section, other);
                if (answer == null) return false;
                List<String> chosen = new ArrayList<>();
                if (answer instanceof JSONArray) {
                    for (int k = 0; k < ((JSONArray) answer).length(); k++) chosen.add(((JSONArray) answer).opt(k).toString());
                } else {
                    chosen.add(answer.toString());
                }
                String value = dependency.optString("value");
                switch (dependency.optInt("rule")) {
                    case 0: return chosen.size() == 1 && chosen.get(0).equalsIgnoreCase(value);
                    case 1: return !(chosen.size() == 1 && chosen.get(0).equalsIgnoreCase(value));
                    case 2: return chosen.contains(value);
                    case 3: return !chosen.contains(value);
                    case 6: return true;
                    default: return true;
                }
            }
        }
        return true;
    }

    /** The answer sent for a field, or null when it was left empty. */
    private static Object answer(JSONObject answers, JSONObject section, JSONObject field) {
        JSONObject sectionAnswers = answers == null ? null : answers.optJSONObject(section.optString("form_uuid"));
        Object answer = sectionAnswers == null ? null : sectionAnswers.opt(field.optString("form_uuid"));
        if (answer == null || answer.toString().trim().isEmpty() || (answer instanceof JSONArray && ((JSONArray) answer).length() == 0)) {
            return null;
        }
        return answer;
    }

    /* ---------- output ---------- */

    private static JSONObject output(JSONObject policy, Store.Account doctor, Store.Account caller) throws JSONException {
        JSONObject json = new JSONObject(policy.toString());
        for (String key : new String[]{"doctor_ssid", "countries", "states", "conditions"}) json.remove(key);
        ordered(json.optJSONObject("questionnaire"));
        ordered(json.optJSONObject("patient_intake_form"));
        json.put("doctor", Store.userJson(doctor));
        if (!doctor.clinics.isEmpty()) {
            Store.Clinic clinic = Store.clinics.get(doctor.clinics.get(0));
            json.put("clinic", new JSONObject().put("id", clinic.id).put("name", clinic.name));
        }
        return json;
    }

    /** A form as served: its sections and each section's fields numbered in order from 0. */
    private static JSONObject ordered(JSONObject form) throws JSONException {
        JSONArray sections = form == null ? null : form.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i).put("order", i);
            JSONArray fields = section.optJSONArray("fields");
            for (int j = 0; fields != null && j < fields.length(); j++) fields.getJSONObject(j).put("order", j);
        }
        return form;
    }

    private static int clinicId(Store.Account doctor) {
        return doctor == null || doctor.clinics.isEmpty() ? -1 : doctor.clinics.get(0);
    }

    private static String name(Store.Account account) {
        String name = (account.profile.optString("first_name") + " " + account.profile.optString("last_name")).trim();
        return name.isEmpty() ? account.email : name;
    }
}
