package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import sg.edu.nus.nbox.R;

/**
 * Base class for fatal error dialogs. Closing or cancelling the dialog finishes the activity
 * together with the activities below it that share its affinity.
 */
public abstract class FatalErrorDialog extends BaseDialog {

    /**
     * The message this dialog shows, set by its constructor or setMessage.
     */
    private String message;

    public FatalErrorDialog(AppCompatActivity activity, int titleId, String message) {
        super(activity, R.drawable.ic_alert_dialog, titleId);
        this.message = message;
    }

    public FatalErrorDialog(AppCompatActivity activity, int titleId, int messageId) {
        super(activity, R.drawable.ic_alert_dialog, titleId);
        this.message = activity.getString(messageId);
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    /**
     * The close button and cancelling both end in finishAffinity, so no path dismisses this dialog
     * and leaves the activity running.
     */
    public void show() {
        builder.setMessage(message).setPositiveButton(R.string.dialog_close_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                activity.finishAffinity();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                activity.finishAffinity();
            }
        }).show();
    }

}
