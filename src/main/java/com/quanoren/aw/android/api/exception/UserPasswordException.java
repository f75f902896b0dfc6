/*
 * Carries no message; its code is "user_password".
 */
package com.quanoren.aw.android.api.exception;

/**
 * The user name or password given is empty.
 */
public class UserPasswordException extends AnywhereException {
    public UserPasswordException() {
    }
}
