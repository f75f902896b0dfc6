/*
 * Signals a cancelled transfer, with or without a message; either way the class error code is
 * "cancelled".
 */
package com.quanoren.aw.android.api.error;

import com.quanoren.aw.android.api.exception.AnywhereException;

/**
 * The transfer was cancelled.
 */
public class CancelledException extends AnywhereException {
    public CancelledException() {
    }

    public CancelledException(String message) {
        super(message);
    }
}
