/*
 * Takes only an AnywhereException as cause, so the server's original failure stays reachable
 * through getCause.
 */
package com.quanoren.aw.android.api.exception;

/**
 * Re-authentication failed; wraps the server's refusal so that the message says so.
 */
public class AuthFailedException extends AnywhereException {
    public AuthFailedException(AnywhereException cause) {
        super(cause);
    }
}
