/*
 * Wraps a CertificateTrustException as a ConnectionException, so callers can reach the refused
 * chain and show it.
 */
package com.quanoren.aw.android.api.exception;

import java.security.cert.X509Certificate;

/**
 * The server's certificate chain was not trusted; the cause says why and holds the chain.
 */
public class ServerCertificateException extends ConnectionException {
    public ServerCertificateException(String message, CertificateTrustException cause) {
        super(message, cause);
    }

    public X509Certificate[] getCertificates() {
        // The constructor types the cause as CertificateTrustException, which is what lets this
        // cast succeed.
        return ((CertificateTrustException) getCause()).getCertificateChain();
    }
}
