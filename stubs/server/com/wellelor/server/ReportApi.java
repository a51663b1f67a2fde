/*
 * Part of the stand-in for the app's own server (see StandInServer): reports as PDF.
 */
package com.wellelor.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * GET /api/authorize_token_next/{token}/{app's base URL}/{next}/: for the account of a valid
 * single sign-on token (see /api/request_token/), the report that next names, as a PDF:
 * /api/authorize_token_diagnosis/{diagnosis ssid}/ a diagnosis of one of the account's patients
 * (title "Diagnosis report"; doctor, date, diagnosis, notes); /api/health_record_report/ the
 * account's health record (title "Health record"; a line per spot, with its number of checkups and
 * its last diagnosis). The PDF's lines are written from the stored records.
 */
public final class ReportApi {

    private static final String NEXT = "/api/authorize_token_next/";
    private static final String DIAGNOSIS = "/api/authorize_token_diagnosis/";
    private static final String HEALTH_RECORD = "/api/health_record_report/";

    private ReportApi() {
    }

    static void register() {
        StandInServer.route(NEXT, ReportApi::next);
    }

    static Reply next(Request request) throws JSONException {
        String rest = request.path.substring(NEXT.length());
        String token = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        Store.Account account = Store.tokenAccount(token);
        if (account == null) {
            return Reply.fail(401, "This link has expired. Please sign in again.", "invalid_token");
        }
        if (rest.contains(HEALTH_RECORD)) {
            return Reply.bytes("application/pdf", healthRecord(account));
        }
        int next = rest.indexOf(DIAGNOSIS);
        if (next < 0) {
            return Reply.fail(404, "Report not found.", "not_found");
        }
        String ssid = rest.substring(next + DIAGNOSIS.length()).replaceAll("/+$", "");
        synchronized (Store.class) {
            JSONObject diagnosis = ssid.matches("\\d+") ? RecordsApi.get(RecordsApi.DIAGNOSIS, Integer.parseInt(ssid)) : null;
            Store.Account patient = diagnosis == null ? null : Store.accounts.get(diagnosis.optInt("patient_id"));
            if (patient == null || diagnosis.optBoolean("is_deleted") || !Store.mayAccess(account, patient)) {
                return Reply.fail(404, "Report not found.", "not_found");
            }
            return Reply.bytes("application/pdf", pdf("Diagnosis report", "Doctor: " + diagnosis.optString("doctor"),
                    "Date: " + diagnosis.optString("date"), "Diagnosis: " + diagnosis.optString("primary_diagnosis_name"),
                    "Notes: " + diagnosis.optString("notes")));
        }
    }

    /** The patient's spots, oldest first: name and site, number of checkups, last diagnosis. */
    private static byte[] healthRecord(Store.Account patient) throws JSONException {
        List<String> lines = new ArrayList<>();
        for (JSONObject spot : RecordsApi.list(RecordsApi.MOLE, patient.ssid)) {
            if (spot.optBoolean("is_deleted")) continue;
            int checkups = 0;
            String diagnosis = "none";
            for (JSONObject checkup : RecordsApi.list(RecordsApi.CHECKUP, patient.ssid)) {
                if (checkup.optBoolean("is_deleted") || checkup.optInt("mole_id") != spot.optInt("ssid")) continue;
                checkups++;
                for (JSONObject made : RecordsApi.list(RecordsApi.DIAGNOSIS, patient.ssid)) {
                    if (!made.optBoolean("is_deleted") && made.optInt("checkup_id") == checkup.optInt("ssid")) {
                        diagnosis = made.optString("primary_diagnosis_name");
                    }
                }
            }
            lines.add(String.format(Locale.US, "Spot %d: %s, %s - checkups: %d, diagnosis: %s", spot.optInt("spot_order_json"),
                    spot.optString("tag"), spot.optString("body_site"), checkups, diagnosis));
        }
        if (lines.isEmpty()) lines.add("No spots recorded.");
        return pdf("Health record", lines.toArray(new String[0]));
    }

    /** A one-page PDF with the title in its information and the lines on the page. */
    static byte[] pdf(String title, String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 72 720 Td (" + escape(title) + ") Tj ET");
        for (int i = 0; i < lines.length; i++) {
            text.append("\nBT /F1 12 Tf 72 ").append(690 - 20 * i).append(" Td (").append(escape(lines[i])).append(") Tj ET");
        }
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Title (" + escape(title) + ") >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R /Info 6 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
