/*
 * An AccessDeniedException with no message, so catching AccessDeniedException covers it.
 */
package com.quanoren.aw.android.api.exception;

/**
 * The user lacks the permission for the operation (403 permission_denied).
 */
public class PermissionDeniedException extends AccessDeniedException {
    public PermissionDeniedException() {
    }
}
