/*
 * Carries no message; when a server body is attached, it supplies the error code.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The server is unavailable (503 user_limit_exceeded).
 */
public class ServiceUnavailableException extends RequestFailedException {
    public ServiceUnavailableException() {
    }
}
