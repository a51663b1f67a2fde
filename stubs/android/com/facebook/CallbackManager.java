/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager. The served Facebook SDK needs the
 * old support library and Facebook's servers, so this plain stand-in lets the app's code run.
 */
package com.facebook;

import android.content.Intent;

/**
 * Hands activity results on to the Facebook login callbacks.
 */
public interface CallbackManager {

    /**
     * @return true if the result belonged to a Facebook request and was handled
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Makes callback managers.
     */
    final class Factory {

        private Factory() {
        }

        /**
         * Without Facebook's servers no Facebook request is ever started, so the manager made
         * here owns no result and leaves every one to the activity.
         */
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
