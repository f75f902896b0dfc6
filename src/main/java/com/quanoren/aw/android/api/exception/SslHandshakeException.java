package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: ssl handshake.
 */
public class SslHandshakeException extends AnywhereException {
}
