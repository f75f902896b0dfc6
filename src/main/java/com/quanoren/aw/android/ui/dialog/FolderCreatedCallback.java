package com.quanoren.aw.android.ui.dialog;

/**
 * The interface FolderCreatedCallback is used when a folder is created.
 */
public interface FolderCreatedCallback {

    /**
     * Called when the folder is created.
     */
    void onFolderCreated();

}
