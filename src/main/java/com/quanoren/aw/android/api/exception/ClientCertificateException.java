/*
 * Covers a client certificate that cannot be loaded and one the server refuses alike. The optional
 * cause keeps the underlying error, and the code is "client_certificate".
 */
package com.quanoren.aw.android.api.exception;

/**
 * The client certificate could not be read, or the server rejected it.
 */
public class ClientCertificateException extends AnywhereException {
    public ClientCertificateException() {
    }

    public ClientCertificateException(String message) {
        super(message);
    }

    public ClientCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
