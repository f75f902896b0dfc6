/*
 * A ServerResponseException rather than a RequestFailedException, so unlike NoSuchObjectException
 * it never holds a server error body.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The file or folder asked for does not exist.
 */
public class NotFoundException extends ServerResponseException {
    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }
}
