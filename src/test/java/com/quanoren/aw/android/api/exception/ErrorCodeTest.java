/*
 * Checks which key getErrorCode gives for the API exceptions. An error code parsed from the
 * server's error response wins once one is set; before that, each exception gives a fixed key. For
 * a KeyedApiException with no such fixed key, the key is the one its getMessageKey returns.
 */
package com.quanoren.aw.android.api.exception;

import static org.junit.Assert.assertEquals;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.auth.ErrorResponse;

import org.junit.Test;

import java.io.ByteArrayInputStream;

/**
 * The key the screens turn into a message: the server's error code when a failed request carried
 * one, else a key named after the exception.
 */
public class ErrorCodeTest {
    @Test
    public void serverCodeWinsOverTheClassKey() throws Exception {
        AuthenticationException failed = new AuthenticationException(RestApiVersion.VERSION_443);
        // With no error response set yet, the class key is returned.
        assertEquals("authentication", failed.getErrorCode());

        // The JSON body is parsed into an ErrorResponse, and its "error" field becomes the code.
        failed.setErrorResponse(ErrorResponse.create(RestApiVersion.VERSION_443, new ByteArrayInputStream(
                "{\"error\":\"invalid_token\",\"error_description\":\"Token expired\"}".getBytes("UTF-8"))));
        assertEquals("invalid_token", failed.getErrorCode());

        assertEquals("no_network", new NoNetworkException().getErrorCode());
        assertEquals("generic_api_error", new GenericApiError(new ApiError("x")).getErrorCode());
        // An anonymous subclass: getErrorCode falls back to whatever getMessageKey returns.
        assertEquals("ssl_cert_deleted", new KeyedApiException() {
            @Override
            public String getMessageKey() {
                return "ssl_cert_deleted";
            }
        }.getErrorCode());
    }
}
