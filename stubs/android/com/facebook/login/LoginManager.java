/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager. Logging in opens Facebook's
 * login dialog for a result; nothing answers it here but the caller's result (in tests, the test
 * plays the dialog and hands back the user's email under "email"). The token issued is signed by
 * the stand-in identity provider, as GoogleSignInAccount's.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Facebook's login. */
public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.FACEBOOK_LOGIN";
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /** Opens Facebook's login dialog; its result goes to the activity's CallbackManager. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) manager).callbacks.put(CallbackManager.LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String email = data == null ? null : data.getStringExtra("email");
            if (resultCode != Activity.RESULT_OK || email == null) {
                callback.onCancel();
                return;
            }
            AccessToken token = new AccessToken(token(email), String.valueOf(Math.abs(email.hashCode())), email);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** facebook.base64(email).base64(HMAC-SHA256(facebook|email)), key "stand-in identity provider" */
    private static String token(String email) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("stand-in identity provider".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(("facebook|" + email).getBytes(StandardCharsets.UTF_8));
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return "facebook." + Base64.encodeToString(email.getBytes(StandardCharsets.UTF_8), flags)
                    + "." + Base64.encodeToString(signature, flags);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
