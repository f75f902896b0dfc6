package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.task.DeleteEntriesTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.UiExceptionHandler;

import java.util.List;

import sg.edu.nus.nbox.R;

/**
 * The DeleteFilesDialog is shown when attempting to delete file(s).
 */
public class DeleteFilesDialog extends BaseDialog {

    /** Reference to files listener. */
    private final DeleteFilesCallback listener;

    /** List of file list items. */
    private final List<FileListItem> items;

    /** The path. */
    private final String path;

    /** Reference to file transfer service. */
    private final FileTransferService service;

    /**
     * Constructs a new {@link DeleteFilesDialog}.
     * 
     * @param activity the activity
     * @param listener the delete files callback
     * @param items the list of file list items
     * @param path the path
     * @param service the service
     */
    public DeleteFilesDialog(AppCompatActivity activity, DeleteFilesCallback listener,
            List<FileListItem> items, String path, FileTransferService service) {
        super(activity, R.drawable.ic_alert_dialog, R.string.contextualAction_delete);
        this.items = items;
        this.path = path;
        this.listener = listener;
        this.service = service;
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        // false picks the delete wording over the unfavorite one. The message is null when no item
        // is a file or folder.
        builder.setMessage(DeleteMessageBuilder.buildDeleteMessage(activity, items, false)).setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore
            }
        }).setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The deletion goes through the transfer service with the path and items. The
                // listener hears only after the task succeeds, and errors go to the exception
                // handler without telling it.
                new DeleteEntriesTask(activity, new TaskCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // tell the listener that the items have been deleted
                        listener.onFilesDeleted(items);
                    }

                    @Override
                    public void onError(AnywhereException exception) {
                        UiExceptionHandler.handleException(activity, exception);
                    }
                }, path, items, service).execute();
            }
        }).show();
    }
}
