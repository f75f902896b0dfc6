/*
 * A RequestFailedException, narrowed by ApiException; its only constructor requires a message.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The server has no object at the path asked for.
 */
public class NoSuchObjectException extends RequestFailedException {
    public NoSuchObjectException(String message) {
        super(message);
    }
}
