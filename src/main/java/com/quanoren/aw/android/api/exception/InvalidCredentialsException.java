package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: invalid credentials.
 */
public class InvalidCredentialsException extends AnywhereException {
}
