/*
 * A BadRequestException with a message, so 400 handlers also catch the 413 case.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The request is too large for the server (413).
 */
public class RequestTooLargeException extends BadRequestException {
    public RequestTooLargeException(String message) {
        super(message);
    }
}
