package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: password expired.
 */
public class PasswordExpiredException extends AnywhereException {
}
