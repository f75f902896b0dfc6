package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: quota exceeded.
 */
public class QuotaExceededException extends AnywhereException {
}
