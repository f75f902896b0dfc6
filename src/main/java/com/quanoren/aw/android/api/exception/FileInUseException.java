/*
 * A ConflictException subtype, so generic 409 handling also catches it.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The file is in use (409 file_in_use).
 */
public class FileInUseException extends ConflictException {
    public FileInUseException() {
    }
}
