/*
 * Names MAPI versions by their dotted strings, with order taken from declaration order through
 * compareTo.
 */
package com.quanoren.aw.commons;

import com.quanoren.codec.Versioned;

/**
 * The versions of the server's MAPI, oldest first.
 */
public enum MapiApiVersion implements Versioned<MapiApiVersion> {
    VERSION_210("2.1.0");

    private final String versionString;

    MapiApiVersion(String versionString) {
        this.versionString = versionString;
    }

    @Override
    public boolean isGreaterThanOrEqualTo(MapiApiVersion other) {
        // With VERSION_210 the only constant, this is true for any non-null argument.
        return compareTo(other) >= 0;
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
