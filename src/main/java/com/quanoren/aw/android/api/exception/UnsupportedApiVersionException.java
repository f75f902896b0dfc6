/*
 * A ResponseException with a message; the range the client speaks runs from
 * ApiVersionLimits.OLDEST to LATEST.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The server supports none of the REST API versions this client speaks.
 */
public class UnsupportedApiVersionException extends ResponseException {
    public UnsupportedApiVersionException(String message) {
        super(message);
    }
}
