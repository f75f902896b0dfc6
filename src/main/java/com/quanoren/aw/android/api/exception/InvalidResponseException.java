package com.quanoren.aw.android.api.exception;

/**
 * The server's answer is not valid for the operation.
 */
public class InvalidResponseException extends ResponseException {
}
