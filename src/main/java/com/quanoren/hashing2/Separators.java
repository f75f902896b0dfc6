/*
 * Holds shared Guava splitters, one per separator character. Splitters are immutable, so they can
 * be reused across threads and refined by callers, as FilenameValidator does with
 * omitEmptyStrings.
 */
package com.quanoren.hashing2;

import com.google.common.base.Splitter;

public final class Separators {
    private static final Splitter comma = Splitter.on(',');
    /**
     * Trims each piece and drops empty ones, so " a, ,b " gives "a" and "b".
     */
    private static final Splitter trimmedComma = Splitter.on(',').trimResults().omitEmptyStrings();
    private static final Splitter colon = Splitter.on(':');
    private static final Splitter dot = Splitter.on('.');
    private static final Splitter semicolon = Splitter.on(';');
    private static final Splitter slash = Splitter.on('/');
    private static final Splitter space = Splitter.on(' ');
    private static final Splitter equals = Splitter.on('=');
    private static final Splitter newline = Splitter.on('\n');

    public static Splitter getTrimmedComma() {
        return trimmedComma;
    }

    public static Splitter getSlash() {
        return slash;
    }
}
