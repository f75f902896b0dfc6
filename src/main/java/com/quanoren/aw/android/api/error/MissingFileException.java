/*
 * A TransferException for a transfer whose local file is gone; it keeps a message, and its code is
 * "missing_file".
 */
package com.quanoren.aw.android.api.error;

import com.quanoren.aw.android.api.exception.TransferException;

/**
 * The local file of a transfer no longer exists.
 */
public class MissingFileException extends TransferException {
    public MissingFileException(String message) {
        super(message);
    }
}
