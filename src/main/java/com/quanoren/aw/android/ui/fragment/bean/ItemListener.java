/*
 * Callback through which a FileListItem tells the view currently displaying it about changes.
 */
package com.quanoren.aw.android.ui.fragment.bean;

/**
 * The row showing a {@link FileListItem}, told when the item's transfer state changes so that only
 * that row is redrawn.
 */
public interface ItemListener {
    void onItemChanged(FileListItem item);
}
