/*
 * Asks the user to confirm unfavoriting the given items, with the message built by
 * DeleteMessageBuilder. Only OK has an effect: it asks the transfer service to remove the
 * transfers for the items' paths, then passes the same list to the listener. The path field is the
 * items' parent path and is used only to build those transfer paths.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.util.FileBrowserUtils;

import java.util.List;

import sg.edu.nus.nbox.R;

public class UnfavoriteDialog extends BaseDialog {

    private final List<FileListItem> entries;
    private final String path;
    private final UnfavoriteListener listener;
    private final FileTransferService transferService;

    public UnfavoriteDialog(AppCompatActivity activity, UnfavoriteListener listener,
            List<FileListItem> entries, String path,FileTransferService transferService) {
        super(activity, R.drawable.ic_alert_dialog, R.string.contextualAction_unfavorite);
        this.entries = entries;
        this.path = path;
        this.listener = listener;
        this.transferService = transferService;
    }
    
    public void show() {
        builder.setMessage(DeleteMessageBuilder.buildDeleteMessage(activity, entries, true))
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {

                    // Cancel does nothing beyond the dialog closing itself, so no transfer is
                    // touched and the listener is not called.
                    public void onClick(DialogInterface dialog, int which) {

                    }
        }).setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // The transfers are removed before the listener is told, using paths that
                // collectPaths builds from the parent path and the entries.
                transferService.removeTransfers(FileBrowserUtils.collectPaths(path, entries));

                listener.onUnfavorited(entries);
            }

        }).show();
    }

}
