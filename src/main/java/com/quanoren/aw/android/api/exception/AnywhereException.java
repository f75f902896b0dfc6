/*
 * Root of the client's checked failures, which all share one way to pick the message resource the
 * screens show. Subclasses that do not override getErrorCode get a key derived from their class
 * name.
 */
package com.quanoren.aw.android.api.exception;

import java.util.Locale;

/**
 * Base of every failure of a call to the server or of the client work around it. The screens
 * show the string resource named by getErrorCode().
 */
public class AnywhereException extends Exception {
    public AnywhereException() {
    }

    public AnywhereException(String message) {
        super(message);
    }

    public AnywhereException(Throwable cause) {
        super(cause);
    }

    public AnywhereException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The key of the message for this failure: the class name without "Exception", in lower case
     * with underscores, so NoNetworkException gives "no_network" and ApiError "api_error".
     */
    public String getErrorCode() {
        // The "$" anchor strips only a trailing "Exception", so ApiError keeps its whole name.
        String name = getClass().getSimpleName().replaceFirst("Exception$", "");
        // An underscore goes before each capital that follows a lower-case letter or digit, so
        // "AccessDenied" becomes "access_denied". Locale.US keeps the lower-casing free of
        // locale-specific rules.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.US);
    }
}
