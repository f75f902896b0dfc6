/*
 * The base of failures in reading the server's answer. ServerResponseException,
 * UnsupportedApiVersionException and the parse and format variants derive from it.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The server's answer could not be used.
 */
public class ResponseException extends ApiError {
    public ResponseException() {
    }

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
