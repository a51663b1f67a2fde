/*
 * Part of the stand-in for the app's own server (see StandInServer): accounts and sessions.
 */
package com.wellelor.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/**
 * Login, logout, users, patient registration and profile updates, single sign-on tokens,
 * password reset, user preferences and clinics.
 */
final class AccountApi {

    /** Message of a registration with an email that has an account. */
    static final String EMAIL_TAKEN = "An account with this email already exists.";
    /** Message of a failed login; the app marks the email field for messages with "incorrect". */
    static final String INCORRECT_LOGIN = "Incorrect username or password.";
    /** Type the password reset pages post to the app once the request is done. */
    static final String RESET_REQUESTED = "reset_password_request_success";
    static final String PASSWORD_CHANGED = "change_password_success";

    /** Body keys that are not profile fields. */
    private static final String[] NOT_PROFILE = {"ssid", "uuid", "user_id", "account_id", "password", "username",
            "deleteInsuranceCard", "deleteSecondaryCard"};

    private AccountApi() {
    }

    static void register() {
        StandInServer.route("/api/login/", AccountApi::login);
        StandInServer.route("/api/logout/", AccountApi::logout);
        StandInServer.route("/api/get_patient/", request -> getUser(request, Store.PATIENT));
        StandInServer.route("/api/get_doctor/", request -> getUser(request, Store.DOCTOR));
        StandInServer.route("/api/patient/", AccountApi::patient);
        StandInServer.route("/api/request_token/", AccountApi::requestToken);
        StandInServer.route("/api/password_reset/", AccountApi::passwordReset);
        StandInServer.route("/api/user_preference/", AccountApi::userPreference);
        StandInServer.route("/api/clinic/", AccountApi::clinic);
        StandInServer.route("/api/select_clinic/", AccountApi::selectClinic);
    }

    /**
     * POST {username, password, timezone, timezone_name, role}. Sets the session cookie and
     * answers object {ssid, username, ip, total_body_2, has_valid_password, mixpanel_user_type,
     * plan, plan_usage, [clinic, profile_field_requirements]}.
     */
    static Reply login(Request request) throws JSONException {
        if (!"POST".equals(request.method)) {
            return Reply.fail(405, "Sign-in with this service is not available.", "method_not_allowed");
        }
        JSONObject json = request.json();
        Store.Account account = Store.find(json.optString("username", "").trim());
        if (account == null || !Store.checkPassword(account, json.optString("password", null))) {
            return Reply.fail(401, INCORRECT_LOGIN, "invalid_credentials");
        }
        if (json.has("role") && json.optInt("role") != account.role) {
            return Reply.fail(403, account.role == Store.DOCTOR
                    ? "This is a doctor account. Please sign in with the doctor app."
                    : "This is a patient account. Please sign in with the patient app.", "wrong_role");
        }
        if (account.deactivated) {
            return Reply.fail(403, "This account has been deactivated.", "deactivated");
        }
        Reply refusal = SignInApi.refusal(request, account);
        if (refusal != null) return refusal;
        synchronized (Store.class) {
            if (json.has("timezone")) account.profile.put("timezone", json.get("timezone"));
            if (json.has("timezone_name")) account.profile.put("timezone_name", json.get("timezone_name"));
        }
        String session = Store.openSession(account);
        JSONObject object = new JSONObject();
        object.put("ssid", account.ssid);
        object.put("username", account.email);
        object.put("ip", request.remoteAddress);
        object.put("total_body_2", account.totalBody2);
        object.put("has_valid_password", true);
        object.put("mixpanel_user_type", account.role == Store.DOCTOR ? "doctor" : "patient");
        Store.putPlan(object, account);
        if (!account.clinics.isEmpty()) {
            object.put("clinic", Store.clinicJson(Store.clinics.get(account.clinics.get(0)), account));
            object.put("profile_field_requirements", Store.clinics.get(account.clinics.get(0)).requirements);
        }
        return Reply.ok("Login successful.", object).header("Set-Cookie",
                Store.SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly; Max-Age=" + Store.SESSION_MILLIS / 1000);
    }

    /** Ends the session of the cookie. */
    static Reply logout(Request request) {
        Store.closeSession(request.cookie(Store.SESSION_COOKIE));
        return Reply.ok("Logged out.", null).header("Set-Cookie", Store.SESSION_COOKIE + "=; Path=/; Max-Age=0");
    }

    /**
     * POST {username}: the user with that email, when the session's account may see it (itself,
     * or a doctor its clinic's patients). object is the user (see Store.userJson).
     */
    static Reply getUser(Request request, int role) throws JSONException {
        Store.Account caller = request.requireAccount();
        Store.Account user = Store.find(request.param("username"));
        if (user == null || user.role != role) {
            return Reply.fail(404, "User not found.", "not_found");
        }
        if (!Store.mayAccess(caller, user)) {
            return Reply.fail(403, "You do not have permission to view this user.", "forbidden");
        }
        return Reply.ok("User found.", Store.userJson(user));
    }

    /**
     * POST the patient JSON (or multipart: "json" part, "file" = profile picture or consent
     * signature, insurance_card_front/back and secondary_card_front/back). ssid -1 registers: with
     * a password it is the patient's own account (no session needed), without one a doctor adds a
     * patient to the clinic account_id. Any other ssid updates that patient. Answers
     * response.ssid and object = the user.
     */
    static Reply patient(Request request) throws JSONException {
        if (!"POST".equals(request.method)) {
            return Reply.fail(405, "Method not allowed.", "method_not_allowed");
        }
        JSONObject json = request.json();
        int ssid = json.optInt("ssid", -1);
        Store.Account caller = request.account();
        String email = json.optString("email", "").trim().toLowerCase(Locale.US);
        if (email.equals("null")) email = "";
        synchronized (Store.class) {
            Store.Account patient;
            String message;
            if (ssid <= 0) {
                String password = json.optString("password", "");
                if (password.isEmpty()) {
                    if (caller == null) {
                        return Reply.fail(401, "Authentication credentials were not provided.", "not_authenticated");
                    }
                    if (caller.role != Store.DOCTOR) {
                        return Reply.fail(403, "Only doctors can add patients.", "forbidden");
                    }
                } else if (email.isEmpty()) {
                    return Reply.fail(400, "An email is required.", "email_required");
                }
                if (!email.isEmpty() && Store.find(email) != null) {
                    return Reply.fail(400, EMAIL_TAKEN, "email_taken");
                }
                patient = Store.addAccount(email.isEmpty() ? null : email, password.isEmpty() ? null : password, Store.PATIENT);
                String uuid = json.optString("uuid", "");
                if (!uuid.isEmpty() && !uuid.equals("null")) patient.uuid = uuid;
                if (password.isEmpty()) {
                    int clinic = json.optInt("account_id", -1);
                    patient.clinics.add(caller.clinics.contains(clinic) ? clinic : caller.clinics.get(0));
                }
                message = "Patient registered.";
            } else {
                if (caller == null) {
                    return Reply.fail(401, "Authentication credentials were not provided.", "not_authenticated");
                }
                patient = Store.accounts.get(ssid);
                if (patient == null || patient.deleted || patient.role != Store.PATIENT) {
                    return Reply.fail(404, "Patient not found.", "not_found");
                }
                if (!Store.mayAccess(caller, patient)) {
                    return Reply.fail(403, "You do not have permission to change this patient.", "forbidden");
                }
                if (!email.isEmpty() && !email.equals(patient.email)) {
                    if (Store.find(email) != null) {
                        return Reply.fail(400, EMAIL_TAKEN, "email_taken");
                    }
                    patient.email = email;
                }
                message = "Patient information updated.";
            }
            applyProfile(request, patient, json);
            return Reply.ok(message, Store.userJson(patient)).with("ssid", patient.ssid);
        }
    }

    /** GET: a single sign-on token for the session's account, valid for an hour. */
    static Reply requestToken(Request request) throws JSONException {
        Store.Account account = request.requireAccount();
        Object[] token = Store.issueToken(account);
        return Reply.ok("success", new JSONObject().put("token", token[0]).put("expiration_date", token[1]));
    }

    /**
     * GET: the page asking for the email (shown in the app's web view), or with ?token= the page
     * asking for the new password. POST {email} (or {username}) sends the reset link by email;
     * POST {token, password} sets the password.
     */
    static Reply passwordReset(Request request) {
        if ("GET".equals(request.method)) {
            String token = request.query.get("token");
            return Reply.html(token == null ? requestPage() : newPasswordPage(token));
        }
        String token = request.param("token");
        if (token != null) {
            String password = request.param("password");
            if (password == null || password.isEmpty()) {
                return Reply.fail(400, "A new password is required.", "password_required");
            }
            Store.Account account = Store.useResetToken(token);
            if (account == null) {
                return Reply.fail(400, "This reset link is invalid or has already been used.", "invalid_token");
            }
            Store.setPassword(account, password);
            return Reply.ok("Your password has been changed.", null);
        }
        String email = request.param("email");
        if (email == null) email = request.param("username");
        Store.Account account = Store.find(email == null ? null : email.trim());
        if (account != null) {
            String link = request.baseUrl + "/api/password_reset/?token=" + Store.issueResetToken(account);
            Store.sendEmail(account.email, "Reset your password",
                    "To choose a new password, open this link: " + link);
        }
        return Reply.ok("If an account exists for this email, a link to reset the password has been sent.", null);
    }

    /** GET: object = the session account's preferences (only ?key= when given). POST {key, value}. */
    static Reply userPreference(Request request) throws JSONException {
        Store.Account account = request.requireAccount();
        synchronized (Store.class) {
            if ("POST".equals(request.method)) {
                String key = request.param("key");
                if (key == null) return Reply.fail(400, "A key is required.", "key_required");
                account.preferences.put(key, request.json().opt("value") == null ? JSONObject.NULL : request.json().get("value"));
                return Reply.ok("Preference saved.", new JSONObject().put(key, account.preferences.get(key)));
            }
            JSONObject object = new JSONObject();
            String key = request.query.get("key");
            for (java.util.Map.Entry<String, Object> entry : account.preferences.entrySet()) {
                if (key == null || key.equals(entry.getKey())) object.put(entry.getKey(), entry.getValue());
            }
            return Reply.ok("success", object);
        }
    }

    /**
     * GET: object = the clinics of the session's account [{clinic_id, id, name, logo, color,
     * is_joined, joined_date, last_login, profile_field_requirements}].
     */
    static Reply clinic(Request request) throws JSONException {
        return Reply.ok("success", Store.clinicsJson(request.requireAccount()));
    }

    /**
     * POST {user_id, clinic_id, always_use_this_clinic}: the session's account works in that
     * clinic now. object = the clinic.
     */
    static Reply selectClinic(Request request) throws JSONException {
        Store.Account account = request.requireAccount();
        int clinic = request.json().optInt("clinic_id", -1);
        synchronized (Store.class) {
            if (!account.clinics.contains(clinic)) {
                return Reply.fail(403, "You are not a member of this clinic.", "forbidden");
            }
            account.selectedClinic = clinic;
            account.alwaysUseSelectedClinic = request.json().optBoolean("always_use_this_clinic");
            account.lastLogins.put(clinic, Store.now());
            return Reply.ok("Clinic selected.", Store.clinicJson(Store.clinics.get(clinic), account));
        }
    }

    private static void applyProfile(Request request, Store.Account account, JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            boolean profileField = true;
            for (String other : NOT_PROFILE) profileField &= !other.equals(key);
            if (profileField) account.profile.put(key, json.get(key));
        }
        account.profile.put("email", account.email);
        if (json.optBoolean("deleteInsuranceCard")) {
            account.profile.remove("insurance_card_front");
            account.profile.remove("insurance_card_back");
        }
        if (json.optBoolean("deleteSecondaryCard")) {
            account.profile.remove("secondary_card_front");
            account.profile.remove("secondary_card_back");
        }
        for (java.util.Map.Entry<String, Request.Part> file : request.files.entrySet()) {
            Request.Part part = file.getValue();
            String path = Store.saveFile(part.filename, part.type, part.data);
            if (file.getKey().equals("file")) {
                // the app names the file after what it holds
                account.profile.put(part.filename.contains("consent_signature") ? "consent_signature" : "profile_picture", path);
            } else {
                // card images are read from the URL as given
                account.profile.put(file.getKey(), request.baseUrl + path);
            }
        }
        account.lastModified = json.optString("last_modified", Store.now());
    }

    private static String page(String title, String body, String script) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body
                + "<p id=\"message\"></p><script>"
                + "function tellApp(type){if(window.appInterface){appInterface.postMessage(JSON.stringify({type:type}));}}"
                + "function send(data,type){fetch(location.pathname,{method:'POST',headers:{'Content-Type':'application/json'},"
                + "body:JSON.stringify(data)}).then(function(r){return r.json();}).then(function(j){"
                + "document.getElementById('message').textContent=j.response.message;"
                + "if(j.response.result==='success'){tellApp(type);}});return false;}"
                + script + "</script></body></html>";
    }

    private static String requestPage() {
        return page("Reset your password",
                "<form onsubmit=\"return send({email:document.getElementById('email').value},'" + RESET_REQUESTED + "')\">"
                        + "<input id=\"email\" type=\"email\" placeholder=\"Email\" required>"
                        + "<button type=\"submit\">Send reset link</button></form>", "");
    }

    private static String newPasswordPage(String token) {
        return page("Choose a new password",
                "<form onsubmit=\"return send({token:'" + token.replaceAll("[^A-Za-z0-9_-]", "")
                        + "',password:document.getElementById('password').value},'" + PASSWORD_CHANGED + "')\">"
                        + "<input id=\"password\" type=\"password\" placeholder=\"New password\" required>"
                        + "<button type=\"submit\">Change password</button></form>", "");
    }
}
