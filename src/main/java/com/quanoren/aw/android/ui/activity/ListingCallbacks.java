/*
 * One method: show the listing of the folder at the given path.
 */
package com.quanoren.aw.android.ui.activity;

/**
 * An activity that shows a folder listing and can move it to another folder.
 */
public interface ListingCallbacks {
    void openDirectory(String path);
}
