package com.quanoren.aw.android.api.exception;

/**
 * The server did not accept the credentials.
 */
public class UnauthorizedException extends RequestFailedException {
}
