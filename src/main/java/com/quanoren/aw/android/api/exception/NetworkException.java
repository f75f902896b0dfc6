/*
 * Builds its message from the API version's toString and does not store the version, unlike
 * AuthenticationException.
 */
package com.quanoren.aw.android.api.exception;

import com.quanoren.aw.commons.RestApiVersion;

/**
 * The server does not allow this client to connect from where it is (403 client_not_allowed).
 */
public class NetworkException extends LoginException {
    public NetworkException(RestApiVersion apiVersion) {
        super("Client not allowed, API version " + apiVersion);
    }
}
