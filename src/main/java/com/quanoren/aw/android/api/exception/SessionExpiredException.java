/*
 * Being an AuthenticationException, it keeps the API version of the failed request. Any catch of
 * AuthenticationException also receives it.
 */
package com.quanoren.aw.android.api.exception;

import com.quanoren.aw.commons.RestApiVersion;

/**
 * The client's registration is no longer valid on the server: the device must register again.
 */
public class SessionExpiredException extends AuthenticationException {
    public SessionExpiredException(RestApiVersion apiVersion) {
        super(apiVersion);
    }

    public SessionExpiredException(RestApiVersion apiVersion, String message) {
        super(apiVersion, message);
    }
}
