package com.quanoren.aw.android.api.exception;

/**
 * A registration or settings call failed: device blocked.
 */
public class DeviceBlockedException extends AnywhereException {
}
