/*
 * Carries no message or cause; the screens key its text by "file_already_exists".
 */
package com.quanoren.aw.android.api.exception;

/**
 * An entry with the name given already exists.
 */
public class FileAlreadyExistsException extends AnywhereException {
    public FileAlreadyExistsException() {
    }
}
