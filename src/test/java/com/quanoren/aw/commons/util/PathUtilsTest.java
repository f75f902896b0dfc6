/*
 * Checks PathUtils on slash-separated paths. getParent ignores a trailing slash and gives null
 * above the root, getName skips empty segments, join puts exactly one slash between the parts, and
 * isSamePath ignores case and a trailing slash.
 */
package com.quanoren.aw.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The path rules a listing error climbs to the parent by, and entry paths are built with.
 */
public class PathUtilsTest {
    @Test
    public void parentsClimbToTheRoot() {
        assertEquals("/a", PathUtils.getParent("/a/b/"));
        assertEquals("/", PathUtils.getParent("/a"));
        assertNull(PathUtils.getParent("/"));
        assertEquals("b.txt", PathUtils.getName("/a//b.txt"));
    }

    @Test
    public void joinAndCompare() {
        assertEquals("/x", PathUtils.join("/", "x"));
        assertEquals("/a/x", PathUtils.join("/a", "x"));
        assertEquals("/a/x", PathUtils.join("/a/", "x"));
        assertTrue(PathUtils.isSamePath("/Docs/", "/docs"));
        assertFalse(PathUtils.isSamePath("/docs", "/docs/a"));
    }
}
