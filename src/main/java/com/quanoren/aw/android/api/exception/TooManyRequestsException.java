package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: too many requests.
 */
public class TooManyRequestsException extends AnywhereException {
}
