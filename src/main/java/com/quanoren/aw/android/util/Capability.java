/*
 * Read and write each come in both scopes; EDIT has no scope variant.
 */
package com.quanoren.aw.android.util;

/**
 * What a share link may let its users do, for each {@link AccessScope}.
 */
public enum Capability {
    READ_INTERNAL, READ_PUBLIC, WRITE_INTERNAL, WRITE_PUBLIC, EDIT
}
