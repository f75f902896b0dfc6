package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: user disabled.
 */
public class UserDisabledException extends AnywhereException {
}
