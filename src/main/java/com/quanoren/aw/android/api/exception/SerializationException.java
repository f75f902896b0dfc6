/*
 * Carries no message or cause; its code is "serialization".
 */
package com.quanoren.aw.android.api.exception;

/**
 * A resource could not be written as JSON.
 */
public class SerializationException extends ApiError {
    public SerializationException() {
    }
}
