package com.quanoren.aw.android.api.exception;

/**
 * The server is too busy to serve the transfer now.
 */
public class ServerBusyException extends ServerResponseException {
}
