package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import sg.edu.nus.nbox.R;

/**
 * The DeleteCertificateDialog is shown when attempting a certificate delete.
 */
public class DeleteCertificateDialog extends BaseDialog {

    /** Reference to server certificate callback . */
    private final ServerCertificateCallback listener;

    /**
     * Constructs a new {@link DeleteCertificateDialog}.
     * 
     * @param activity the activity
     * @param callback the server certificate callback
     */
    public DeleteCertificateDialog(AppCompatActivity activity, ServerCertificateCallback callback) {
        // Both buttons report to the callback. Cancel gives onReject and delete gives
        // onAccept, never both.
        super(activity, R.drawable.ic_alert_dialog, R.string.viewServerCertificate_deleteConfirmTitle);
        listener = callback;
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        String message = activity.getString(R.string.viewServerCertificate_deleteConfirmMessage);

        // "Cancel" button
        builder.setMessage(message).setNegativeButton(R.string.dialog_cancel_button, 
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onReject();
            }
        })

        // "Delete" button
                .setPositiveButton(R.string.viewServerCertificate_delete, 
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onAccept();
                    }
                }).show();
    }
}
