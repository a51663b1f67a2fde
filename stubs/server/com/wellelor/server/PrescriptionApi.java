/*
 * Part of the stand-in for the app's own server (see StandInServer): the e-prescription searches,
 * drug allergies, current medications and pharmacies, over the server's own small drug and pharmacy
 * data.
 */
package com.wellelor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each search answers object = {"Items": [...], "Result": {"ResultCode": "OK"}}, with the item
 * keys the app reads. Drug searches match names containing the query (at least three characters,
 * ignoring case); the pharmacy search gives the pharmacies in the area of a ZIP code (same first
 * three digits), or of the postal code of a patient.
 */
public final class PrescriptionApi {

    /** {name, code, code type, RxCUI} */
    private static final Object[][] ALLERGENS = {
            {"Penicillin G", "PENG", 1, "7980"}, {"Penicillin V", "PENV", 1, "7984"}, {"Amoxicillin", "AMOX", 1, "723"},
            {"Aspirin", "ASA", 1, "1191"}, {"Codeine", "COD", 1, "2670"}, {"Sulfamethoxazole", "SMX", 1, "10180"}};
    /** {name, Lexi generic drug id, Lexi drug synonym id, RxCUI} */
    private static final String[][] MEDICATIONS = {
            {"Lisinopril 10 MG Oral Tablet", "d00732", "18223", "314076"}, {"Metformin 500 MG Oral Tablet", "d03807", "24761", "861007"},
            {"Atorvastatin 20 MG Oral Tablet", "d04105", "26015", "617310"}, {"Amlodipine 5 MG Oral Tablet", "d03220", "21339", "197361"},
            {"Ibuprofen 200 MG Oral Tablet", "d00015", "10120", "310965"}};
    /** {id, store name, address, city, state, ZIP code, latitude, longitude, phone} */
    private static final Object[][] PHARMACIES = {
            {"1001", "Congress Avenue Pharmacy", "500 Congress Ave", "Austin", "TX", "73301", 30.2676, -97.7429, "512-555-0110"},
            {"1002", "Lamar Drug Store", "1200 N Lamar Blvd", "Austin", "TX", "73301", 30.2811, -97.7532, "512-555-0120"},
            {"1003", "Riverside Pharmacy", "85 Riverside Dr", "Austin", "TX", "73344", 30.2458, -97.7361, "512-555-0130"},
            {"2001", "Chelsea Pharmacy", "210 W 23rd St", "New York", "NY", "10011", 40.7440, -73.9960, "212-555-0140"}};

    /** The query of every drug search received, in order ("allergy:pen", "medication:lis"). */
    public static final List<String> searches = new ArrayList<>();

    private PrescriptionApi() {
    }

    static void register() {
        StandInServer.route("/api/eprescription_drug_allergy/", request -> drugs(request, true));
        StandInServer.route("/api/eprescription_current_medication/", request -> drugs(request, false));
        StandInServer.route("/api/pharmacy_search/", PrescriptionApi::pharmacies);
    }

    public static synchronized void reset() {
        searches.clear();
    }

    /** GET ?q=: the drug allergens or medications whose name contains q (also while registering, signed out). */
    static Reply drugs(Request request, boolean allergies) throws JSONException {
        String query = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.US);
        synchronized (PrescriptionApi.class) {
            searches.add((allergies ? "allergy:" : "medication:") + query);
        }
        if (query.length() < 3) {
            return Reply.fail(400, "Enter at least 3 characters.", "query_too_short");
        }
        JSONArray items = new JSONArray();
        for (Object[] drug : allergies ? ALLERGENS : MEDICATIONS) {
            if (!((String) drug[0]).toLowerCase(Locale.US).contains(query)) continue;
            items.put(allergies
                    ? new JSONObject().put("name_eprescription", drug[0]).put("code_drug_allergy_name", drug[1])
                            .put("code_type_drug_allergy_name", drug[2]).put("rxcui", drug[3])
                    : new JSONObject().put("name_eprescription", drug[0]).put("lexiGenDrugId", drug[1])
                            .put("lextDrugSynId", drug[2]).put("rxcui", drug[3]));
        }
        return result(items);
    }

    /**
     * GET ?zip=: the pharmacies in the area of the ZIP code (also while registering, signed out);
     * ?patient_id=: those of the patient's postal code, for a signed-in user.
     */
    static Reply pharmacies(Request request) throws JSONException {
        String zip = request.query.getOrDefault("zip", "").trim();
        String patientId = request.query.get("patient_id");
        if (patientId != null) {
            request.requireAccount();
            synchronized (Store.class) {
                Store.Account patient = patientId.matches("\\d+") ? Store.accounts.get(Integer.parseInt(patientId)) : null;
                if (patient == null) return Reply.fail(404, "No such patient.", "not_found");
                zip = patient.profile.optString("postal_code", "").trim();
            }
        }
        JSONArray items = new JSONArray();
        for (Object[] pharmacy : PHARMACIES) {
            if (zip.length() < 3 || !((String) pharmacy[5]).startsWith(zip.substring(0, 3))) continue;
            items.put(new JSONObject().put("pharmacyID", pharmacy[0]).put("store_name", pharmacy[1]).put("address1", pharmacy[2])
                    .put("city_name", pharmacy[3]).put("state_name", pharmacy[4]).put("zip_code", pharmacy[5])
                    .put("pharmacy_latitude", pharmacy[6]).put("pharmacy_longitude", pharmacy[7]).put("pharmacyPrimaryPhone", pharmacy[8]));
        }
        return result(items);
    }

    private static Reply result(JSONArray items) throws JSONException {
        return Reply.ok("success", new JSONObject().put("Items", items).put("Result", new JSONObject().put("ResultCode", "OK")));
    }
}
