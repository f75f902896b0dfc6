/*
 * A CertificateTrustException with a fixed message, so the chain is the only detail it carries.
 * Unlike CertificateValidationException, it has no Reason.
 */
package com.quanoren.aw.android.api.rest;

import com.quanoren.aw.android.api.exception.CertificateTrustException;

import java.security.cert.X509Certificate;

/**
 * The chain ends in a self-signed certificate that is in neither trust store; the user may
 * choose to trust it.
 */
public class UntrustedChainException extends CertificateTrustException {
    public UntrustedChainException(X509Certificate[] chain) {
        super("Untrusted certificate chain", chain);
    }
}
