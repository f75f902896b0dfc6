/*
 * The base of reachability failures. NoNetworkException, WifiUnavailableException and
 * ServerCertificateException derive from it, so one catch covers all three.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The server could not be reached.
 */
public class ConnectionException extends AnywhereException {
    public ConnectionException() {
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
