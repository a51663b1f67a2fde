/*
 * Part of the stand-in for the app's own server (see StandInServer): doctor profiles, device
 * (dermatoscope) activation, which it always refuses, and the saved payment card.
 */
package com.wellelor.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The doctor endpoint (registration and profile updates), serial number activation, and the
 * payment card on file. A device is activated by its maker's service, which can't be had here:
 * every serial number is refused. Card tokens come from the payment service, which this server
 * cannot reach either: a new card is refused, so no account has a card on file here.
 */
public final class ProfileApi {

    /** Card on file by account ssid: {last4, brand}. */
    static final Map<Integer, String[]> cards = new LinkedHashMap<>();

    /** Body keys that are not doctor profile fields. */
    private static final String[] NOT_PROFILE = {"ssid", "uuid", "user_id", "account_id", "password", "username"};

    private ProfileApi() {
    }

    static void register() {
        StandInServer.route("/api/activate_serial/", ProfileApi::activateSerial);
        StandInServer.route("/api/payment/", ProfileApi::payment);
    }

    public static synchronized void reset() {
        cards.clear();
    }

    /**
     * POST the doctor JSON (or multipart: "json" part and "file" = profile picture). ssid -1 with
     * a password registers a doctor (a clinic is made from "clinic"); any other ssid updates that
     * doctor, which must be the session's account. Answers object = the user, with "url" the
     * profile picture's path.
     */
    static Reply doctor(Request request) throws JSONException {
        if (!"POST".equals(request.method)) {
            return Reply.fail(405, "Method not allowed.", "method_not_allowed");
        }
        JSONObject json = request.json();
        String email = json.optString("email", "").trim().toLowerCase(Locale.US);
        synchronized (Store.class) {
            Store.Account doctor;
            String message;
            if (json.optInt("ssid", -1) <= 0) {
                String password = json.optString("password", "");
                if (email.isEmpty() || email.equals("null") || password.isEmpty()) {
                    return Reply.fail(400, "An email and a password are required.", "email_required");
                }
                if (Store.find(email) != null) {
                    return Reply.fail(400, AccountApi.EMAIL_TAKEN, "email_taken");
                }
                doctor = Store.addAccount(email, password, Store.DOCTOR);
                String clinic = json.optString("clinic", "");
                if (!clinic.isEmpty()) Store.clinics.get(doctor.clinics.get(0)).name = clinic;
                message = "Doctor registered.";
            } else {
                doctor = request.requireAccount();
                if (doctor.ssid != json.optInt("ssid") || doctor.role != Store.DOCTOR) {
                    return Reply.fail(403, "You do not have permission to change this doctor.", "forbidden");
                }
                if (!email.isEmpty() && !email.equals("null") && !email.equals(doctor.email)) {
                    if (Store.find(email) != null) {
                        return Reply.fail(400, AccountApi.EMAIL_TAKEN, "email_taken");
                    }
                    doctor.email = email;
                }
                message = "Doctor information updated.";
            }
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                boolean field = true;
                for (String other : NOT_PROFILE) field &= !other.equals(key);
                if (field) doctor.profile.put(key, json.get(key));
            }
            doctor.profile.put("email", doctor.email);
            Request.Part picture = request.files.get("file");
            if (picture != null) {
                doctor.profile.put("profile_picture", Store.saveFile(picture.filename, picture.type, picture.data));
            }
            doctor.lastModified = json.optString("last_modified", Store.now());
            JSONObject object = Store.userJson(doctor);
            if (doctor.profile.has("profile_picture")) object.put("url", doctor.profile.get("profile_picture"));
            return Reply.ok(message, object).with("ssid", doctor.ssid);
        }
    }

    /**
     * POST {user_id, serial_number}: the session's account asks to activate its device. Only the
     * device maker's service can tell a serial number from a made-up one, and it can't be reached
     * from here: the activation is refused.
     */
    static Reply activateSerial(Request request) {
        request.requireAccount();
        return Reply.fail(503, "Your device could not be activated: the activation service is not available.", "activation_unavailable");
    }

    /**
     * GET: object = the card on file {last4, brand}, or null. POST {stripe_token}: a new card,
     * which needs the payment service; it cannot be reached, so the card is refused.
     */
    static Reply payment(Request request) throws JSONException {
        Store.Account account = request.requireAccount();
        if ("POST".equals(request.method)) {
            if (request.json().optString("stripe_token", "").isEmpty()) {
                return Reply.fail(400, "A card token is required.", "token_required");
            }
            return Reply.fail(402, "Your card could not be saved: the payment service is not available.", "payment_unavailable");
        }
        synchronized (ProfileApi.class) {
            String[] card = cards.get(account.ssid);
            return Reply.ok("success", card == null ? null : new JSONObject().put("last4", card[0]).put("brand", card[1]));
        }
    }
}
