/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager. The served Facebook SDK needs the
 * old support library and Facebook's servers, so this plain stand-in lets the app's code run.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands activity results on to the Facebook login callbacks.
 */
public interface CallbackManager {

    /**
     * @return true if the result belonged to a Facebook request and was handled
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Request code of Facebook's login (CallbackManagerImpl.RequestCodeOffset.Login). */
    int LOGIN_REQUEST_CODE = 64206;

    /**
     * Makes callback managers.
     */
    final class Factory {

        private Factory() {
        }

        /** A manager that hands each Facebook result to the callback registered for its request. */
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** Callbacks by request code. */
    final class Impl implements CallbackManager {
        public interface Callback {
            void onActivityResult(int resultCode, Intent data);
        }

        public final Map<Integer, Callback> callbacks = new HashMap<>();

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback callback = callbacks.get(requestCode);
            if (callback == null) {
                return false;
            }
            callback.onActivityResult(resultCode, data);
            return true;
        }
    }
}
