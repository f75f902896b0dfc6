package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: validation.
 */
public class ValidationException extends AnywhereException {
}
