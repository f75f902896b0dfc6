/*
 * Extends the JDK CertificateException rather than AnywhereException, so a trust manager's check
 * can throw it. The refused chain goes with it, for later display or acceptance.
 */
package com.quanoren.aw.android.api.exception;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The trust manager refused a certificate chain.
 */
public class CertificateTrustException extends CertificateException {
    /**
     * The array is stored and returned as given, so caller and getter share one array.
     */
    private final X509Certificate[] chain;

    public CertificateTrustException(String message, X509Certificate[] chain) {
        super(message);
        this.chain = chain;
    }

    public X509Certificate[] getCertificateChain() {
        return chain;
    }
}
