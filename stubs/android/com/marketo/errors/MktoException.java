/*
 * Plain stand-in for the marketing service's SDK facade (com.marketo.*), which no registry
 * serves. Written from what the app's code calls.
 */
package com.marketo.errors;

/**
 * A failure of the marketing SDK. It is a checked Throwable outside the Exception hierarchy, so
 * callers catch it next to, not inside, catch (Exception).
 */
public class MktoException extends Throwable {

    public MktoException(final String message) {
        super(message);
    }

    public MktoException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
