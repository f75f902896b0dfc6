/*
 * Checked exception raised when a resource's JSON cannot be parsed or fails validate; one
 * constructor keeps the parse error as cause.
 */
package com.quanoren.aw.commons.resource;

/**
 * A resource's JSON could not be read, or its content is not valid.
 */
public class ResourceJsonException extends Exception {
    public ResourceJsonException(String message) {
        super(message);
    }

    public ResourceJsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
