/*
 * Records the RestApiVersion that the rejected request used, so a handler can tell which version's
 * authentication failed. SessionExpiredException extends it.
 */
package com.quanoren.aw.android.api.exception;

import com.quanoren.aw.commons.RestApiVersion;

/**
 * The server did not authenticate the request (401), at the API version it was sent with.
 */
public class AuthenticationException extends RequestFailedException {
    /**
     * Set once by a constructor and never changed.
     */
    private final RestApiVersion apiVersion;

    public AuthenticationException(RestApiVersion apiVersion) {
        this.apiVersion = apiVersion;
    }

    public AuthenticationException(RestApiVersion apiVersion, String message) {
        super(message);
        this.apiVersion = apiVersion;
    }

    public RestApiVersion getApiVersion() {
        return apiVersion;
    }
}
