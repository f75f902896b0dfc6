/*
 * Holds a server error's code and optional description, read from JSON at a version or built from
 * a code alone; toString joins the two.
 */
package com.quanoren.aw.commons.auth;

import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The body of a failed request: {"error":"code","error_description":"text"}. The code names the
 * failure (invalid_client, file_in_use, ...) and is the key the client maps to a message.
 */
public class ErrorResponse extends BaseResource<ErrorResponse> {
    private String error;
    /**
     * Binds the snake_case JSON key to this field.
     */
    @SerializedName("error_description")
    private String errorDescription;

    public ErrorResponse(String error) {
        this.error = error;
    }

    /**
     * There is no validate override, so a body without "error" still reads, with a null code.
     */
    public static ErrorResponse create(RestApiVersion version, InputStream payload) throws ResourceJsonException {
        return fromJson(version, new InputStreamReader(payload), ErrorResponse.class);
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        // Example: code "file_in_use" with no description prints file_in_use; with description
        // "locked" it prints file_in_use: locked.
        return error + (errorDescription == null ? "" : ": " + errorDescription);
    }
}
