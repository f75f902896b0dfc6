package com.quanoren.aw.android.api.error;

import com.quanoren.aw.android.api.exception.ApiException2;

/**
 * The transfer was aborted before it completed.
 */
public class AbortException extends ApiException2 {
    public AbortException() {
    }
}
