/*
 * The base of RequestBuildException and RestRequestException; all three require both a message and
 * a cause.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The request could not be made.
 */
public class RequestException extends ApiError {
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
