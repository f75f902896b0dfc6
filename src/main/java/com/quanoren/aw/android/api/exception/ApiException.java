/*
 * A NoSuchObjectException subtype, so any handler for missing objects also catches it.
 */
package com.quanoren.aw.android.api.exception;

/**
 * A request the server answered with 404 Not Found.
 */
public class ApiException extends NoSuchObjectException {
    public ApiException(String message) {
        super(message);
    }
}
