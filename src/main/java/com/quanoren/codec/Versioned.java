/*
 * Contract for version types: an order test and the dotted string form.
 */
package com.quanoren.codec;

/**
 * A version that can be ordered against others of its kind.
 */
public interface Versioned<V> {
    boolean isGreaterThanOrEqualTo(V other);

    String getVersionString();
}
