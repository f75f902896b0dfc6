package com.quanoren.aw.android.api.exception;

/**
 * The server's answer is not in the expected format.
 */
public class ResponseFormatException extends ResponseException {
}
