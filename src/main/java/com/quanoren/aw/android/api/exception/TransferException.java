/*
 * The base of BlacklistedExtensionException and MissingFileException; every instance carries a
 * message.
 */
package com.quanoren.aw.android.api.exception;

/**
 * A transfer could not be started or did not complete.
 */
public class TransferException extends AnywhereException {
    public TransferException(String message) {
        super(message);
    }
}
