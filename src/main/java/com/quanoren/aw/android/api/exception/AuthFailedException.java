package com.quanoren.aw.android.api.exception;

/**
 * Re-authentication failed; wraps the server's refusal so that the message says so.
 */
public class AuthFailedException extends ApiException2 {
    public AuthFailedException(ApiException2 cause) {
        super(cause);
    }
}
