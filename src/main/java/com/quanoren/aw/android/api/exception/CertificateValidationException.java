/*
 * Adds a fixed Reason to the refused chain and turns that reason into a sentence the user can
 * read.
 */
package com.quanoren.aw.android.api.exception;

import java.security.cert.X509Certificate;

/**
 * The server's chain is invalid in a way the user cannot accept it for.
 */
public class CertificateValidationException extends CertificateTrustException {
    /**
     * Each value chooses one sentence in getDescription; UNTRUSTED_NOT_SELF_SIGNED has no case of
     * its own and falls to the default.
     */
    public enum Reason {
        NOT_ISSUED, EXPIRED, CHAIN_TOO_LONG, UNTRUSTED_NOT_SELF_SIGNED
    }

    private final Reason reason;

    public CertificateValidationException(X509Certificate[] chain, Reason reason) {
        // The message includes the enum name, for example "Invalid certificate chain: EXPIRED".
        super("Invalid certificate chain: " + reason, chain);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    /** What is wrong with the chain, for the user. */
    public String getDescription() {
        switch (reason) {
            case NOT_ISSUED:
                return "The server's certificate is not valid yet.";
            case EXPIRED:
                return "The server's certificate has expired.";
            case CHAIN_TOO_LONG:
                return "The server's certificate chain is longer than its issuers allow.";
            // Reached for UNTRUSTED_NOT_SELF_SIGNED. A null reason throws NullPointerException at
            // the switch instead.
            default:
                return "The server's certificate is not issued by a trusted authority.";
        }
    }
}
