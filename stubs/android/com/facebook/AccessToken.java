/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken: the token Facebook's login dialog
 * issues, signed by the stand-in identity provider so the stand-in server can check it (see
 * com.google.android.gms.auth.api.signin.GoogleSignInAccount).
 */
package com.facebook;

/** A Facebook access token of a user. */
public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    final String email;

    public AccessToken(String token, String userId, String email) {
        this.token = token;
        this.userId = userId;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
