/*
 * A TransferException for an upload refused because of its extension; it keeps the given message,
 * and its error code is "blacklisted_extension".
 */
package com.quanoren.aw.android.api.error;

import com.quanoren.aw.android.api.exception.TransferException;

/**
 * The file's extension is on the server's blacklist, so it may not be uploaded.
 */
public class BlacklistedExtensionException extends TransferException {
    public BlacklistedExtensionException(String message) {
        super(message);
    }
}
