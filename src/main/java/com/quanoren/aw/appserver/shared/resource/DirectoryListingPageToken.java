/*
 * Static check of whether the JVM can collate names in a given locale; the class cannot be
 * instantiated.
 */
package com.quanoren.aw.appserver.shared.resource;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

/**
 * The collations that directory listing pages can be ordered by.
 */
public final class DirectoryListingPageToken {
    private DirectoryListingPageToken() {
    }

    /**
     * @param localeTag a language tag such as "en-US"
     * @return whether names can be collated in that locale
     */
    public static boolean isSupportedCollation(String localeTag) {
        // The tag must match an available locale exactly: "en-US" passes only when en_US itself is
        // listed, not just "en".
        return Arrays.asList(Collator.getAvailableLocales()).contains(Locale.forLanguageTag(localeTag));
    }
}
