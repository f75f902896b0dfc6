/*
 * Gets all the deleted items in one call, so the listing can drop them together.
 */
package com.quanoren.aw.android.ui.dialog;

import com.quanoren.aw.android.ui.fragment.bean.FileListItem;

import java.util.List;

/**
 * Told by {@link DeleteFilesDialog} once the given items have been deleted on the server, so that
 * they leave the listing.
 */
public interface DeleteFilesCallback {
    void onFilesDeleted(List<FileListItem> items);
}
