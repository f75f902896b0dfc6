package com.quanoren.aw.android.api.error;

import com.quanoren.aw.android.api.exception.ApiException2;

/**
 * The transfer was cancelled.
 */
public class CancelledException extends ApiException2 {
    public CancelledException() {
    }

    public CancelledException(String message) {
        super(message);
    }
}
