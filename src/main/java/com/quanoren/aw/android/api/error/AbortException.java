/*
 * Marks a transfer that stopped before it completed; it carries no message, and its error code is
 * "abort".
 */
package com.quanoren.aw.android.api.error;

import com.quanoren.aw.android.api.exception.AnywhereException;

/**
 * The transfer was aborted before it completed.
 */
public class AbortException extends AnywhereException {
    public AbortException() {
    }
}
