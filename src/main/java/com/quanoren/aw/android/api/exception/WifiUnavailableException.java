/*
 * A ConnectionException with no cause, so generic connection handling also catches it.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The transfer may only run on Wi-Fi and the device is not on Wi-Fi.
 */
public class WifiUnavailableException extends ConnectionException {
    public WifiUnavailableException() {
    }
}
