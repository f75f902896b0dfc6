/*
 * Two access rights, read and write, that a folder's access level can grant over its entries.
 */
package com.quanoren.aw.android.util;

/**
 * What a user may do with the entries of a folder, as given by its access level.
 *
 * @see AccessPolicy#getPermissionsFor
 */
public enum Permission {
    READ, WRITE
}
