package com.quanoren.aw.android.api.exception;

/**
 * The entry a response describes is not valid.
 */
public class InvalidEntryException extends InvalidResponseException {
}
