/*
 * Always built from the cause of the failed copy; its code is "copy".
 */
package com.quanoren.aw.android.api.exception;

/**
 * A file could not be copied to or from local storage.
 */
public class CopyException extends AnywhereException {
    public CopyException(Throwable cause) {
        super(cause);
    }
}
