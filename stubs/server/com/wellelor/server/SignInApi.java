/*
 * Part of the stand-in for the app's own server (see StandInServer): passwords set through a
 * single sign-on token, expired passwords at sign-in, and the instruction videos.
 */
package com.wellelor.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The authorized password page (the app opens it with a single sign-on token, e.g. for a
 * temporary password), the refusal of a sign-in with an expired password, and the redirects of
 * the instruction video links to the video files, doctor accounts (registration and profile), and
 * sign-in with a Google or Facebook token.
 */
public final class SignInApi {

    /** Message and error code of a sign-in whose password must be changed first. */
    static final String PASSWORD_UPDATE_REQUIRED = "password_update_required";
    static final String PASSWORD_EXPIRED = "password_expired";
    static final String WRONG_SUBDOMAIN = "wrong_subdomain";

    /** ssid -> password hash that has expired; a new password ends the expiry. */
    private static final Map<Integer, String> expired = new LinkedHashMap<>();
    /** ssid -> base URL of the server the account lives on, when not every server */
    private static final Map<Integer, String> homes = new LinkedHashMap<>();

    private SignInApi() {
    }

    static void register() {
        StandInServer.route("/api/authorize_token/", SignInApi::authorizeToken);
        StandInServer.route("/api/instructions_patients/", request -> video("patients"));
        StandInServer.route("/api/instructions_doctors/", request -> video("doctors"));
        StandInServer.route("/videos/", SignInApi::videoFile);
        StandInServer.route("/api/social_login/", SignInApi::socialLogin);
    }

    /** Makes the account's current password expired: sign-in is refused until it is changed. */
    public static synchronized void expirePassword(int ssid) {
        Store.Account account = Store.accounts.get(ssid);
        expired.put(ssid, account.passwordHash);
    }

    public static synchronized void reset() {
        expired.clear();
        homes.clear();
    }

    /**
     * Makes the account live on another server (sub-domain): a sign-in on any other server is
     * answered with wrong_subdomain and that server's URL.
     */
    public static synchronized void setHome(int ssid, String baseUrl) {
        homes.put(ssid, baseUrl);
    }

    /**
     * The refusal of a correct sign-in, or null: the account lives on another server, or its
     * password has expired.
     */
    static synchronized Reply refusal(Request request, Store.Account account) throws JSONException {
        String home = homes.get(account.ssid);
        if (home != null && !home.equals(request.baseUrl)) {
            JSONObject response = new JSONObject().put("result", "failure")
                    .put("message", "This account is on another server.").put("error_code", WRONG_SUBDOMAIN);
            return Reply.json(400, new JSONObject().put("response", response).put("object", new JSONObject().put("url", home + "/")));
        }
        String hash = expired.get(account.ssid);
        if (hash != null && hash.equals(account.passwordHash)) {
            return Reply.fail(403, PASSWORD_UPDATE_REQUIRED, PASSWORD_EXPIRED);
        }
        return null;
    }

    /**
     * /api/authorize_token/{token}/{app's base URL}/. GET: the page asking for a new password
     * (the account of a valid token). POST {password}: sets it; the page then tells the app
     * change_password_success.
     */
    static Reply authorizeToken(Request request) {
        String rest = request.path.substring("/api/authorize_token/".length());
        String token = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        Store.Account account = Store.tokenAccount(token);
        if (account == null) {
            return Reply.fail(401, "This link has expired. Please sign in again.", "invalid_token");
        }
        if ("GET".equals(request.method)) {
            return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Choose a new password</title></head><body>"
                    + "<h3>Choose a new password for " + account.email + "</h3>"
                    + "<form onsubmit=\"fetch(location.pathname,{method:'POST',headers:{'Content-Type':'application/json'},"
                    + "body:JSON.stringify({password:document.getElementById('password').value})}).then(function(r){return r.json();})"
                    + ".then(function(j){document.getElementById('message').textContent=j.response.message;"
                    + "if(j.response.result==='success'&&window.appInterface){appInterface.postMessage(JSON.stringify({type:'"
                    + AccountApi.PASSWORD_CHANGED + "'}));}});return false;\">"
                    + "<input id=\"password\" type=\"password\" required><button type=\"submit\">Change password</button></form>"
                    + "<p id=\"message\"></p></body></html>");
        }
        String password = request.param("password");
        if (password == null || password.length() < 8) {
            return Reply.fail(400, "The password must have at least 8 characters.", "password_too_short");
        }
        Store.setPassword(account, password);
        return Reply.ok("Your password has been changed.", null);
    }

    /** The instruction video link: redirects to the video file, as a video host's link does. */
    static Reply video(String who) {
        Reply reply = Reply.html("");
        reply.status = 302;
        return reply.header("Location", "/videos/instructions_" + who + ".mp4");
    }

    static Reply videoFile(Request request) {
        return Reply.bytes("video/mp4", ("stand-in video " + request.path).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Key the stand-in identity provider signs its tokens with (see stubs/android GoogleSignInAccount). */
    private static final String PROVIDER_KEY = "stand-in identity provider";

    /**
     * GET /api/social_login/{google|facebook}/?token=...&email=...[&country=...]: signs in the
     * account of the token's email (session cookie, object as at /api/login/). Without an account:
     * registration_required (object registration_required, registration_url), or with a country a
     * new patient account (no password yet) is made and signed in.
     */
    static Reply socialLogin(Request request) throws JSONException {
        String provider = request.path.substring("/api/social_login/".length()).replace("/", "");
        String email = tokenEmail(provider, request.query.get("token"));
        if (email == null) {
            return Reply.fail(401, "The " + provider + " sign-in could not be verified.", "invalid_token");
        }
        Store.Account account = Store.find(email);
        String country = request.query.get("country");
        if (account == null && (country == null || country.isEmpty())) {
            JSONObject response = new JSONObject().put("result", "failure")
                    .put("message", "Please complete your registration.").put("error_code", "registration_required");
            JSONObject object = new JSONObject().put("registration_required", true)
                    .put("registration_url", request.baseUrl + "/register/?email=" + email);
            return Reply.json(200, new JSONObject().put("response", response).put("object", object));
        }
        synchronized (Store.class) {
            boolean created = account == null;
            if (created) {
                account = Store.addAccount(email, null, Store.PATIENT);
                account.profile.put("country", country);
            }
            String session = Store.openSession(account);
            JSONObject object = new JSONObject().put("ssid", account.ssid).put("username", account.email)
                    .put("ip", request.remoteAddress).put("total_body_2", account.totalBody2)
                    .put("has_valid_password", account.passwordHash != null)
                    .put("mixpanel_user_type", account.role == Store.DOCTOR ? "doctor" : "patient");
            Store.putPlan(object, account);
            return Reply.ok(created ? "Registration complete." : "Login successful.", object).header("Set-Cookie",
                    Store.SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly; Max-Age=" + Store.SESSION_MILLIS / 1000);
        }
    }

    /** The email a provider's token was issued for, or null when its signature does not hold. */
    static String tokenEmail(String provider, String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !parts[0].equals(provider)) return null;
        try {
            String email = new String(java.util.Base64.getUrlDecoder().decode(parts[1]), java.nio.charset.StandardCharsets.UTF_8);
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(PROVIDER_KEY.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((provider + "|" + email).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return java.security.MessageDigest.isEqual(expected, java.util.Base64.getUrlDecoder().decode(parts[2])) ? email : null;
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
