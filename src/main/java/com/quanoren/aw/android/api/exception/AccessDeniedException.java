/*
 * The base of the 403 failures, which LoginException and PermissionDeniedException narrow; its
 * class code is "access_denied".
 */
package com.quanoren.aw.android.api.exception;

/**
 * The server refused the request (403).
 */
public class AccessDeniedException extends RequestFailedException {
    public AccessDeniedException() {
    }

    public AccessDeniedException(String message) {
        super(message);
    }
}
