/*
 * Helpers over slash-separated entry paths: normalizePath is the base the others build on,
 * getParent and getName split a path, join and buildPath assemble one, and isSamePath compares two
 * after both slash and name normalization.
 */
package com.quanoren.aw.commons.util;

import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.hashing2.DomainNames;

/**
 * Paths of entries in the user's file system: "/" is the root, segments are separated by '/',
 * and an entry's name is its last segment.
 */
public final class PathUtils {
    private PathUtils() {
    }

    /** The path without repeated or trailing slashes: "/a//b/" gives "/a/b", "/" gives "". */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        // Collapses every run of two or more slashes into one; single slashes are untouched.
        String normalized = path.replaceAll("/{2,}", "/");
        // Strips every trailing slash, so the root "/" ends as the empty string that the other
        // methods treat as the root.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** The folder a path is in: "/a/b" gives "/a", "/a" gives "/", and the root has none (null). */
    public static String getParent(String path) {
        String normalized = normalizePath(path);
        if (normalized == null || normalized.isEmpty()) {
            return null;
        }
        int slash = normalized.lastIndexOf('/');
        // A bare name such as "b.txt" has no slash and so no parent here.
        if (slash < 0) {
            return null;
        }
        return slash == 0 ? "/" : normalized.substring(0, slash);
    }

    /** The last segment: "/a/b.txt" and "b.txt" give "b.txt", the root gives "". */
    public static String getName(String path) {
        String normalized = normalizePath(path);
        if (normalized == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no slash, so adding one keeps the whole string.
        return normalized.substring(normalized.lastIndexOf('/') + 1);
    }

    /** The path of name in folder: ("/a", "b") and ("/a/", "b") give "/a/b", ("/", "b") gives "/b". */
    public static String join(String folder, String name) {
        // folder must not be null; name is appended unchanged, so ("/a", "/b") gives "/a//b" and
        // ("", "b") gives "/b".
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    /** The path of an entry listed in folder; a name that is already a full path is kept. */
    public static String buildPath(String folder, Entry entry) {
        // Example: a name "y" listed in "/x" gives "/x/y", while a name "/z/y" is returned as it
        // stands.
        return entry.getName().startsWith("/") ? entry.getName() : join(folder, entry.getName());
    }

    /** A name in the form names are compared and sorted in (case folded, NFKC). */
    public static String normalizeName(String name) {
        return DomainNames.normalize(name);
    }

    /** Whether two paths name the same folder or file, ignoring slashes, case and Unicode form. */
    public static boolean isSamePath(String first, String second) {
        if (first == null || second == null) {
            // Two nulls count as the same path; one null never matches a string.
            return first == second;
        }
        return normalizeName(normalizePath(first)).equals(normalizeName(normalizePath(second)));
    }
}
