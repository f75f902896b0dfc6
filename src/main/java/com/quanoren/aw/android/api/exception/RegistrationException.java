/*
 * Always carries a message; its class code is "registration".
 */
package com.quanoren.aw.android.api.exception;

/**
 * Registration ended without all the information a registered client needs.
 */
public class RegistrationException extends AnywhereException {
    public RegistrationException(String message) {
        super(message);
    }
}
