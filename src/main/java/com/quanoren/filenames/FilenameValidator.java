/*
 * Checks a single file or folder name, not a path, against cross-platform rules and throws
 * InvalidNameException at the first rule it breaks. validate checks characters and endings on the
 * raw name, then emptiness and slashes. It then upper-cases the name so that the ignored-name,
 * reserved-name and temp-file checks match any letter case. The lookup tables are built once at
 * class load.
 */
package com.quanoren.filenames;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.quanoren.hashing2.Separators;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates names for files and folders to be used on any of chosen platforms.
 */
public class FilenameValidator {

    protected static final Splitter slashSplitter = Separators.getSlash().omitEmptyStrings();

    /**
     * These are compared with the name minus only its last extension, so "con.txt" fails as "CON"
     * while "con.tar.gz" is compared as "CON.TAR" and passes this check.
     */
    protected static final String[] reservedNames = {
        "CON", "PRN", "AUX", "NUL",
        "COM0", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6",
        "COM7", "COM8", "COM9",
        "LPT0", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6",
        "LPT7", "LPT8", "LPT9"
    };

    private static final Set<String> reservedNameSet = Sets.newHashSet(reservedNames);

    protected static final String[] ignoredNames = {
        "..", ".",
        ".DS_STORE", // darwin: caches info of folder's contents
        "THUMBS.DB",    // windows: caches info of folder's contents
        "DESKTOP.INI" // windows
    };

    protected static final String[] invalidEndings = { " ", "." };

    private static final Set<String> ignoredNameSet = Sets.newHashSet(ignoredNames);

    /**
     * Applied to the upper-cased name: "~$report.docx" matches through the "$" branch, and
     * "~draft.tmp" becomes "~DRAFT.TMP" and matches the ".TMP" branch.
     */
    protected static final Pattern tempFilePattern = Pattern.compile("^~((\\$.*)|(.*\\.TMP$))");

    /**
     * Indexed by character code minus 32, so codes 32 to 127 map to slots 0 to 95; the static
     * block marks each character from illegalCharacters, and 0x7f lands in the last slot.
     */
    protected static final boolean[] illegalCharTable = new boolean[128-32];    // upper bound not inclusive

    static {
        for (char c : illegalCharacters())
            illegalCharTable[c-32] = true;
    }

    public static char[] illegalCharacters() {
        return new char[] { '<', '>', ':', '\\', '"', '|', '?', '*', 0x7f };
    }

    private static void checkEndings(String name) throws InvalidNameException {
        for (String e : invalidEndings) {
            if (name.endsWith(e))
                throw new InvalidNameException("Invalid ending char");
        }
    }

    public static void validate(String name) throws InvalidNameException {

        checkCharacters(name);
        checkEndings(name);

        if (name.isEmpty())
            throw new InvalidNameException("Name is empty");

        if (name.contains("/"))
            throw new InvalidNameException("Name contains a slash");

        name = name.toUpperCase();
        if (ignoredNameSet.contains(name))
            throw new InvalidNameException("Name contains illegal string");

        String baseName = stripExtension(name);
        if (reservedNameSet.contains(baseName))
            throw new InvalidNameException("Name contains illegal string");

        Matcher m = tempFilePattern.matcher(name);
        if (m.matches())
            throw new InvalidNameException("Name contains illegal string");
    }

    private static void checkCharacters(String name) throws InvalidNameException {
        for (int i = 0; i < name.length(); i++) {
            int c = name.charAt(i);
            // Codes below space are rejected before the table lookup, which keeps c-32
            // non-negative; codes above 127 bypass the table and are accepted.
            if (c < ' ')
                throw new InvalidNameException("Name contains illegal character");
            if (c <= 127 && illegalCharTable[c-32])
                throw new InvalidNameException("Name contains illegal character");
        }
    }

    private static String stripExtension(String name) {
        int dotIdx = name.lastIndexOf('.');
        return dotIdx != -1 ? name.substring(0, dotIdx) : name;
    }
}
