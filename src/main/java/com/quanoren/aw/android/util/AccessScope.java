/*
 * Declaration order is INTERNAL then PUBLIC, which fixes their ordinal values.
 */
package com.quanoren.aw.android.util;

/**
 * Who a share link may reach: users of the server only, or anyone with the link.
 */
public enum AccessScope {
    INTERNAL, PUBLIC
}
