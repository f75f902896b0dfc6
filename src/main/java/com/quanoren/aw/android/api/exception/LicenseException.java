package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: license.
 */
public class LicenseException extends AnywhereException {
}
