/*
 * Stand-in for Google Sign-In (play-services-auth): GoogleSignInAccount, the account the user
 * picked in Google's sign-in sheet, with the ID token Google issues for the app's server.
 */
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A signed-in Google account. */
public class GoogleSignInAccount {

    /**
     * Key the stand-in identity provider signs its tokens with; the stand-in server
     * (com.wellelor.server.SignInApi) checks them with the same key, as a server checks Google's
     * signature.
     */
    static final String PROVIDER_KEY = "stand-in identity provider";

    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email) {
        this.email = email;
        this.idToken = token("google", email);
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    /** provider.base64(email).base64(HMAC-SHA256(provider|email)) */
    static String token(String provider, String email) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(PROVIDER_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal((provider + "|" + email).getBytes(StandardCharsets.UTF_8));
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return provider + "." + Base64.encodeToString(email.getBytes(StandardCharsets.UTF_8), flags)
                    + "." + Base64.encodeToString(signature, flags);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
