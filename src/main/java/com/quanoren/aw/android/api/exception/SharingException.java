/*
 * A ServerErrorException, so it can also carry the server's error body.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The kind of sharing asked for is not enabled on the server (501).
 */
public class SharingException extends ServerErrorException {
    public SharingException(String message) {
        super(message);
    }
}
