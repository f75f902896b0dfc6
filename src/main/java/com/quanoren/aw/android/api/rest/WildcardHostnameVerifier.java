/*
 * Accepts a TLS peer hostname when OkHttp's verifier accepts it, or else when any subject
 * alternative name of the peer's first certificate matches the host under looser wildcard rules.
 * matchesHostname uses wildcard matching only for ASCII, non-punycode patterns with at least two
 * dots that do not look like a short public suffix; every other pattern needs exact equality.
 */
package com.quanoren.aw.android.api.rest;

import com.google.common.base.CharMatcher;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

public class WildcardHostnameVerifier implements HostnameVerifier {

    private static final String DOT_REGEX = Pattern.quote(".");

    @Override
	public boolean verify(String host, SSLSession session) {

		// The OkHostnameVerifier is consulted first; wildcard matching can only add acceptances
		// to it.
		if(OkHostnameVerifier.INSTANCE.verify(host, session)) return true;
        try {
            host = host.trim();
            // Index 0 is the peer's own certificate; SSLPeerUnverifiedException extends
            // SSLException, so an unverified peer falls through to false.
            Iterable<String> subjectAlts = OkHostnameVerifier.INSTANCE.allSubjectAltNames((X509Certificate) session.getPeerCertificates()[0]);
            for(String altDNS : subjectAlts) {
                if(matchesHostname(host, altDNS)) return true;
            }
        }
        catch(SSLException sslex) { }
        return false;
    }

    static boolean matchesHostname(String hostname, String pattern) {
        // Surrounding double quotes are stripped first, then whitespace.
        pattern = CharMatcher.is('"').trimFrom(pattern).trim();

        if(isNotPublicSuffix(pattern) && isNotPunycode(pattern) && isPlainHost(pattern) && countDots(pattern) > 1) {
            String[] expect = pattern.split(DOT_REGEX, 2); // Leftmost label and the rest
            String[] actual = hostname.split(DOT_REGEX, 2); // Leftmost label and the rest
            // Only the leftmost labels may differ, e.g. "api.example.com" against "*.example.com"
            // compares "example.com" to "example.com".
            if(actual.length > 1 && expect.length > 1 && actual[1].equals(expect[1])) {
                // is wildcard
                if("*".equals(expect[0])) {
                    // Wildcard = match all
                    return true;
                }
                else if(!"".equals(expect[0])) {
                    // Wildcard within label
                    String buffer = actual[0];
                    boolean first = true;
                    // Parts must appear in order, e.g. label "a*c" against "abc" finds "a" at 0,
                    // leaving "bc", then "c", leaving "". Split drops trailing empty strings, so
                    // "a*" yields only "a".
                    for(String expectPart : expect[0].split(Pattern.quote("*"))) {
                        int position = buffer.indexOf(expectPart);
                        // The first part is anchored at the start of the label
                        if(position < 0 || (first && position != 0)) return false;
                        first = false;
                        buffer = buffer.substring(position + expectPart.length());
                    }
                    // Leftover text is allowed only when the pattern label ends in "*".
                    if(buffer.length() != 0 && !expect[0].endsWith("*")) return false;
                    return true;
                }
                return false;
            }
        }
        // Exact comparison is case-sensitive.
        return hostname.equals(pattern);
    }

    /**
     * Must stay sorted because isNotPublicSuffix uses binarySearch.
     */
    private static final String[] SECOND_LEVEL_LABELS = new String[] {
        "ac", "co", "com", "ed", "edu", "go", "gouv", "gov", "info", "lg", "ne", "net", "or", "org" };
    private static boolean isNotPublicSuffix(String pattern) {
        int length = pattern.length();
        // For "*.co.uk" (length 7) the substring from index 2 to the last dot is "co", so the
        // pattern is not treated as a wildcard.
        if (length >= 7 && length <= 9 && pattern.charAt(length - 3) == '.') {
            String buffer = pattern.substring(2, length - 3);
            if (Arrays.binarySearch(SECOND_LEVEL_LABELS, buffer) >= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNotPunycode(String pattern) {
        return !pattern.startsWith("xn--");
    }

    private static boolean isPlainHost(String pattern) {
        return CharMatcher.ascii().matchesAllOf(pattern);
    }

    private static int countDots(String pattern) {
        int total = 0;
        for(int i = 0; i < pattern.length(); i++) {
            if(pattern.charAt(i) == '.') total++;
        }
        return total;
    }

}
