/*
 * Checked exception for a rejected value, made from a message and a cause.
 */
package com.quanoren.common.exception;

public class InvalidValueException extends Exception {
    public InvalidValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
