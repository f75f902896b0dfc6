package com.quanoren.hashing2;

import com.a.a.a.r;

public final class Separators {
    private static final r comma = r.a(',');
    private static final r trimmedComma = r.a(',').b().a();
    private static final r colon = r.a(':');
    private static final r dot = r.a('.');
    private static final r semicolon = r.a(';');
    private static final r slash = r.a('/');
    private static final r space = r.a(' ');
    private static final r equals = r.a('=');
    private static final r newline = r.a('\n');

    /**
     * Returns the same shared instance on every call; EnumValues and FilenameValidator keep it in
     * static fields.
     */
    public static r getTrimmedComma() {
        return trimmedComma;
    }

    public static r getSlash() {
        return slash;
    }
}
