/*
 * A RequestFailedException with a message, and the parent of SharingException.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The server failed with an error the client does not know.
 */
public class ServerErrorException extends RequestFailedException {
    public ServerErrorException(String message) {
        super(message);
    }
}
