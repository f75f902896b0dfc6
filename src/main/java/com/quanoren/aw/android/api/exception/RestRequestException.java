/*
 * Like RequestBuildException, it always holds a message and the low-level cause of the failed
 * exchange.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The HTTP exchange failed below the HTTP level (an I/O or TLS protocol error).
 */
public class RestRequestException extends RequestException {
    public RestRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
