/*
 * Holds a listing row's views and keeps its progress bar in step with the transfer of the bound
 * item. setItem records the bound item and draws its state at once. Later transfer events arrive
 * through onItemChanged, which ignores any item other than the bound one.
 */
package com.quanoren.aw.android.ui.fragment.bean;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanoren.aw.appserver.shared.resource.Entry;

import lombok.Getter;
import lombok.Setter;

/**
 * The views of a row in a file listing. The row follows the transfer of the item bound to it: its
 * progress bar shows while the item uploads or downloads.
 */
@Getter
@Setter
public class DirectoryItemViewHolder extends OpenInViewHolder implements ItemListener {
    private TextView fileMetadata;
    private ImageView favoriteIcon;
    private CheckBox selectBox;
    private ProgressBar fileProgress;
    private Entry entry;
    /**
     * The item currently bound to this row; it is compared by identity, so events for items the
     * row no longer shows are dropped.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private FileListItem item;

    /**
     * Binds the row to an item and shows the item's transfer state.
     */
    public void setItem(FileListItem item) {
        this.item = item;
        onItemChanged(item);
    }

    @Override
    public void onItemChanged(FileListItem changed) {
        // A recycled row may have been bound to another item since the event was posted.
        if (changed != item) {
            return;
        }
        FileListItem.TransferStatus status = changed.getTransferInfo().getStatus();
        boolean inProgress = status == FileListItem.TransferStatus.UP_PROGRESS
                || status == FileListItem.TransferStatus.DOWN_PROGRESS;
        fileProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        // The progress value is set even while the bar is hidden, so the bar already holds the
        // latest value when it becomes visible.
        fileProgress.setProgress(changed.getTransferInfo().getProgress());
    }
}
