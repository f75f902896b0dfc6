/*
 * Lists the REST API versions this client knows, with lookup from a dotted string, inclusive
 * ranges and comparisons that all follow declaration order rather than parsing the strings.
 */
package com.quanoren.aw.commons;

import com.quanoren.codec.Versioned;

import java.util.EnumSet;
import java.util.Set;

/**
 * The versions of the server's REST API, oldest first; toString() is the value sent in the API
 * version header and read from the supported-versions header.
 */
public enum RestApiVersion implements Versioned<RestApiVersion> {
    VERSION_100("1.0.0"),
    VERSION_101("1.0.1"),
    VERSION_110("1.1.0"),
    VERSION_120("1.2.0"),
    VERSION_200("2.0.0"),
    VERSION_203("2.0.3"),
    VERSION_210("2.1.0"),
    VERSION_300("3.0.0"),
    VERSION_310("3.1.0"),
    VERSION_410("4.1.0"),
    VERSION_420("4.2.0"),
    VERSION_430("4.3.0"),
    VERSION_440("4.4.0"),
    /**
     * New constants must be placed by age, since every comparison here uses ordinal position.
     */
    VERSION_443("4.4.3");

    private final String versionString;

    RestApiVersion(String versionString) {
        this.versionString = versionString;
    }

    /**
     * Fixed to one constant rather than taken from values(), so it stays VERSION_443 until edited.
     */
    public static RestApiVersion getLatest() {
        return VERSION_443;
    }

    /**
     * @return the version with that string, or null for a version this client doesn't know.
     */
    public static RestApiVersion getValueFromVersionString(String versionString) {
        for (RestApiVersion version : values()) {
            // Exact string match: "4.4.3" finds VERSION_443, while "4.4" or " 4.4.3" return null.
            if (version.versionString.equals(versionString)) {
                return version;
            }
        }
        return null;
    }

    public static Set<RestApiVersion> getSupportedVersionSet(RestApiVersion oldest, RestApiVersion latest) {
        // Both ends are included: (VERSION_200, VERSION_210) gives 2.0.0, 2.0.3 and 2.1.0; oldest
        // after latest throws IllegalArgumentException.
        return EnumSet.range(oldest, latest);
    }

    @Override
    public boolean isGreaterThanOrEqualTo(RestApiVersion other) {
        return compareTo(other) >= 0;
    }

    public boolean isLessThan(RestApiVersion other) {
        return compareTo(other) < 0;
    }

    public boolean isLessThanOrEqualTo(RestApiVersion other) {
        return compareTo(other) <= 0;
    }

    @Override
    public String getVersionString() {
        return versionString;
    }

    @Override
    public String toString() {
        return versionString;
    }
}
