/*
 * Ties a listing row to the transfer path of its file, so transfer callbacks can find and update
 * that row.
 */
package com.quanoren.aw.android.fts;

import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.commons.util.PathUtils;

/**
 * The transfer of a file shown in a listing, for the callbacks that update its row.
 */
public class TransferEntry extends TransferItem
{
    private final String folderPath;
    private final FileListItem item;

    public TransferEntry(String folderPath, FileListItem item)
    {
        this.folderPath = folderPath;
        this.item = item;
    }

    public FileListItem getItem()
    {
        return item;
    }

    @Override
    public String getPath()
    {
        // Built on each call from the folder and the row's entry, so it follows the row's current
        // entry.
        return PathUtils.buildPath(folderPath, item.getEntry());
    }
}
