/*
 * Checks that formatBytes steps units by 1024, prints bytes as whole numbers and larger units with
 * one decimal, using the given locale's decimal separator.
 */
package com.quanoren.formatting;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class ByteSizeUnitTest {
    @Test
    public void bytesAreShownInTheFittingUnit() {
        assertEquals("512 B", ByteSizeUnit.formatBytes(512, Locale.US));
        // Exactly 1024 stays in bytes, so KB starts only above it.
        assertEquals("1024 B", ByteSizeUnit.formatBytes(1024, Locale.US));
        assertEquals("1.5 KB", ByteSizeUnit.formatBytes(1536, Locale.US));
        assertEquals("2.9 MB", ByteSizeUnit.formatBytes(3000000, Locale.US));
        assertEquals("0 B", ByteSizeUnit.formatBytes(0, Locale.US));
        assertEquals("1,5 GB", ByteSizeUnit.formatBytes(1.5 * 1024 * 1024 * 1024, Locale.GERMANY));
    }
}
