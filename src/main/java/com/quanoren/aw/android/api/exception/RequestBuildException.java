/*
 * A RequestException that always carries both a message and the underlying cause.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The request could not be built.
 */
public class RequestBuildException extends RequestException {
    public RequestBuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
