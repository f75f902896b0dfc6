/*
 * The base of NotFoundException and ServerBusyException. The three constructors take nothing, a
 * message or a cause, and pass it on to ResponseException.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The server's answer to an operation was not the one it needs.
 */
public class ServerResponseException extends ResponseException {
    public ServerResponseException() {
    }

    public ServerResponseException(String message) {
        super(message);
    }

    public ServerResponseException(Throwable cause) {
        super(cause);
    }
}
