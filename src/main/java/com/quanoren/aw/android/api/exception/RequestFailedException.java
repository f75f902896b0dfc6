/*
 * Holds the optional parsed error body of an HTTP error answer. The code in that body takes
 * precedence over the class name when the message key is chosen.
 */
package com.quanoren.aw.android.api.exception;

import com.quanoren.aw.commons.auth.ErrorResponse;

/**
 * The server answered a request with an error status. RestWrapper attaches the parsed error body,
 * whose code then names the failure.
 */
public class RequestFailedException extends AnywhereException {
    /**
     * Null until setErrorResponse is called; it is not final because the body is attached after
     * construction.
     */
    private ErrorResponse errorResponse;

    public RequestFailedException() {
    }

    public RequestFailedException(String message) {
        super(message);
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    public void setErrorResponse(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    /**
     * The server's error code when the body carried one, else the code of the exception class.
     */
    @Override
    public String getErrorCode() {
        // For example, a body whose error is "file_in_use" makes even a plain ConflictException
        // report "file_in_use". With no body, or a body without an error, the class code
        // "conflict" is used.
        if (errorResponse != null && errorResponse.getError() != null) {
            return errorResponse.getError();
        }
        return super.getErrorCode();
    }
}
