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
     * Static, so a single value is shared by every instance: show() displays whatever message any
     * constructor or setMessage stored last.
     */
    private static String message;

    public FatalErrorDialog(AppCompatActivity activity, int titleId, String message) {
        super(activity, R.drawable.ic_alert_dialog, titleId);
        FatalErrorDialog.message = message;
    }

    public FatalErrorDialog(AppCompatActivity activity, int titleId, int messageId) {
        super(activity, R.drawable.ic_alert_dialog, titleId);
        FatalErrorDialog.message = activity.getString(messageId);
    }

    protected void setMessage(String message) {
        FatalErrorDialog.message = message;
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
