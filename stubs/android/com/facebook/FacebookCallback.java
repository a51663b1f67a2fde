/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookCallback (see CallbackManager).
 */
package com.facebook;

/** The outcome of a Facebook request. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
