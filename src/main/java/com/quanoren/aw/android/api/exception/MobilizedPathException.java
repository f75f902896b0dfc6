/*
 * A BadRequestException with no message, so any general 400 handler also catches it.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The path is mobilized and cannot be changed this way (400 mobilized_path).
 */
public class MobilizedPathException extends BadRequestException {
    public MobilizedPathException() {
    }
}
