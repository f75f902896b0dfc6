/*
 * A ConnectionException with no message or cause; its code is "no_network".
 */
package com.quanoren.aw.android.api.exception;

/**
 * The device has no network connection.
 */
public class NoNetworkException extends ConnectionException {
    public NoNetworkException() {
    }
}
