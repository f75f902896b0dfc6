package com.quanoren.hashing;

import java.util.Arrays;

/**
 * Simple facility for generating hash code based on multiple attributes
 */
public class HashBuilder {

    private int hash = 1;

    /**
     * Construct builder instance with initial set of attribute values as step for hash.
     */
    public static HashBuilder of(Object... attributes) {
        return new HashBuilder(attributes);
    }

    private HashBuilder(Object... attributes) {
        // Same values in the same order always give the same starting hash.
        hash = Arrays.hashCode(attributes);
    }

    /**
     * Add more attributes to hash
     */
    public HashBuilder addAll(Object... attributes) {
        for (Object attribute : attributes) {
            add(attribute);
        }
        return this;
    }

    public HashBuilder add(Object attribute) {
        // Same 31-multiplier step as Arrays.hashCode, so of(a).add(b) equals of(a, b); null counts
        // as 0 and overflow wraps.
        hash = 31 * hash + (attribute == null ? 0 : attribute.hashCode());
        return this;
    }

    public int getHash() {
        return hash;
    }
}
