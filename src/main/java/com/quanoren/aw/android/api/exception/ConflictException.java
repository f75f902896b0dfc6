/*
 * The 409 base class, which FileInUseException narrows; an attached server body may supply the
 * code.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The request conflicts with the object's current state (409 conflict).
 */
public class ConflictException extends RequestFailedException {
    public ConflictException() {
    }
}
