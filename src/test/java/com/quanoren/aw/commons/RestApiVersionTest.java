/*
 * Checks RestApiVersion. The constants compare by age through isGreaterThanOrEqualTo and
 * isLessThan, getLatest gives VERSION_443, and the dotted form maps both to and from the
 * constants.
 */
package com.quanoren.aw.commons;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RestApiVersionTest {
    @Test
    public void versionsOrderOldestFirst() {
        assertTrue(RestApiVersion.VERSION_443.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440));
        assertTrue(RestApiVersion.VERSION_200.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200));
        assertFalse(RestApiVersion.VERSION_110.isGreaterThanOrEqualTo(RestApiVersion.VERSION_120));
        assertTrue(RestApiVersion.VERSION_310.isLessThan(RestApiVersion.VERSION_410));
        assertTrue(RestApiVersion.VERSION_410.isLessThanOrEqualTo(RestApiVersion.VERSION_410));
        assertEquals(RestApiVersion.VERSION_443, RestApiVersion.getLatest());
    }

    @Test
    public void headerValuesParseToVersions() {
        assertEquals(RestApiVersion.VERSION_203, RestApiVersion.getValueFromVersionString("2.0.3"));
        assertEquals("4.4.3", RestApiVersion.VERSION_443.toString());
        // An unknown version string gives null, not an exception.
        assertNull(RestApiVersion.getValueFromVersionString("9.9.9"));
        // The range from VERSION_430 to VERSION_443 yields a set of three supported versions.
        assertEquals(3, RestApiVersion.getSupportedVersionSet(RestApiVersion.VERSION_430,
                RestApiVersion.VERSION_443).size());
    }
}
