/*
 * The 400 base class; MobilizedPathException and RequestTooLargeException narrow it, and an
 * attached server error body can override its code.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The server rejected the request as bad (400).
 */
public class BadRequestException extends RequestFailedException {
    public BadRequestException() {
    }

    public BadRequestException(String message) {
        super(message);
    }
}
