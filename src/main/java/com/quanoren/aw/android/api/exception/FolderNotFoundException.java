package com.quanoren.aw.android.api.exception;

/**
 * The destination folder does not exist.
 */
public class FolderNotFoundException extends AnywhereException {
}
