/*
 * Checked exception for a cryptographic failure, made from a cause with or without a message.
 */
package com.quanoren.common.exception;

public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
