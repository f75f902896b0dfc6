/*
 * Single-method contract turning a version string into a value of type T.
 */
package com.quanoren.common.version;

/**
 * Turns a version string into the version type T.
 */
public interface VersionParser<T> {
    T parse(String version);
}
