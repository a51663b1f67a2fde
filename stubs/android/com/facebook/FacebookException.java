/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookException (see CallbackManager).
 */
package com.facebook;

/** A failed Facebook request. */
public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
