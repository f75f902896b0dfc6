/*
 * An AccessDeniedException that always has a message; NetworkException narrows it further.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The login was refused (403).
 */
public class LoginException extends AccessDeniedException {
    public LoginException(String message) {
        super(message);
    }
}
