package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: account locked.
 */
public class AccountLockedException extends AnywhereException {
}
