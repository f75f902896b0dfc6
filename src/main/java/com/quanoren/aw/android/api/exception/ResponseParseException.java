package com.quanoren.aw.android.api.exception;

/**
 * The server's answer could not be parsed.
 */
public class ResponseParseException extends ResponseException {
}
