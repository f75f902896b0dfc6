/*
 * Prepares domain names. normalize applies NFKC and then full case folding, and returns null or
 * empty input unchanged. toAsciiDomain converts a name to its ASCII form with the bidirectional
 * check and wraps any IDNA rejection in CryptoException.
 */
package com.quanoren.hashing2;

import com.quanoren.common.exception.CryptoException;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.IDNA;
import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.StringPrepParseException;

public final class DomainNames {

    public static String normalize(String domain) {
        if (domain == null || domain.length() == 0) {
            return domain;
        }
        return UCharacter.foldCase(Normalizer.normalize(domain, Normalizer.NFKC), true);
    }

    public static String toAsciiDomain(String domain) throws CryptoException {
        try {
            return IDNA.convertIDNToASCII(domain, IDNA.CHECK_BIDI).toString();
        } catch (StringPrepParseException e) {
            throw new CryptoException("Provided input for conversion to ACE was rejected by IDNA", e);
        }
    }
}
