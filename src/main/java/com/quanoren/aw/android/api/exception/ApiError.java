/*
 * The root of client-side failures: RequestException, ResponseException, SerializationException
 * and GenericApiError derive from it. Its constructors pass message and cause to
 * AnywhereException, and its code is "api_error".
 */
package com.quanoren.aw.android.api.exception;

/**
 * A failure inside the client: a request that could not be built, a body that could not be read or written, a missing setting.
 */
public class ApiError extends AnywhereException {
    public ApiError() {
    }

    public ApiError(String message) {
        super(message);
    }

    public ApiError(Throwable cause) {
        super(cause);
    }

    public ApiError(String message, Throwable cause) {
        super(message, cause);
    }
}
