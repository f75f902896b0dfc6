/*
 * Subclasses supply getMessageKey, which replaces AnywhereException's name-derived code with their
 * own key.
 */
package com.quanoren.aw.android.api.exception;

/**
 * A failure that names its message resource itself.
 */
public abstract class KeyedApiException extends AnywhereException {
    public abstract String getMessageKey();

    @Override
    public String getErrorCode() {
        return getMessageKey();
    }
}
