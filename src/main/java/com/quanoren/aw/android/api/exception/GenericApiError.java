/*
 * Built only from a cause, the wrapped failure; its message key is "generic_api_error".
 */
package com.quanoren.aw.android.api.exception;

/**
 * Wraps an ApiError for display, so the screens show one general message for client-side failures.
 */
public class GenericApiError extends ApiError {
    public GenericApiError(Throwable cause) {
        super(cause);
    }
}
