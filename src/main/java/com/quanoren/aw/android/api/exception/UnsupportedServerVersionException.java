package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: unsupported server version.
 */
public class UnsupportedServerVersionException extends AnywhereException {
}
