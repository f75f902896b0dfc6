/*
 * Callback that receives the items the user confirmed to unfavorite.
 */
package com.quanoren.aw.android.ui.dialog;

import com.quanoren.aw.android.ui.fragment.bean.FileListItem;

import java.util.List;

public interface UnfavoriteListener {

    void onUnfavorited(List<FileListItem> entries);
}
