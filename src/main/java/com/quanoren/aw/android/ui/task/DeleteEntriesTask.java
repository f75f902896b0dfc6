/*
 * Background task that deletes the given listing items from the folder at path, with one server
 * call per item. Before each delete it aborts any transfer the item has under way. After a delete
 * succeeds it drops the item's transfer record, so the transfer service no longer tracks the
 * removed entry.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class DeleteEntriesTask extends BaseTask<Void> {

    private final String path;
    private final List<FileListItem> items;
    private final FileTransferService transferService;

    public DeleteEntriesTask(
        AppCompatActivity context, TaskCallback<Void> callback, String path,
        List<FileListItem> items, FileTransferService transferService) {
        super(context, callback);
        this.path = path;
        this.items = items;
        this.transferService = transferService;
    }

    /**
     * Items are handled in list order. The first failure stops the loop: earlier items stay
     * deleted, and later ones are left untouched.
     */
    @Override
    protected TaskResult<Void> computeResult() {
        HcpAnywhereApplication application = (HcpAnywhereApplication)
            getContext().getApplication();

        TaskResult<Void> result;
        for (FileListItem item : items) {
            FileListItem.TransferStatus status = item.getTransferInfo().getStatus();
            // abort any file transfers that might be running
            if (status != FileListItem.TransferStatus.NONE) {
                // collectPaths takes a list, so the single item is wrapped in a one-element list.
                List<FileListItem> list = new ArrayList<>();
                list.add(item);
                transferService.abortTransfers(FileBrowserUtils.collectPaths(path, list));
            }
            Entry entry = item.getEntry();
            try {
                application.getClientSettings().deleteEntry(getContext(), path, entry);
                // The transfer record is removed only after the server delete succeeds.
                transferService.removeTransfer(PathUtils.buildPath(path, entry));
            } catch (AnywhereException e) {
                result = new TaskResult<>(e);
                return result;
            }
        }

        // Reached only when every item was deleted; an empty items list also succeeds, without any
        // server call.
        result = new TaskResult<>((Void) null);
        return result;
    }

}
