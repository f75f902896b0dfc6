package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import sg.edu.nus.nbox.R;

/**
 * The MessageDialog is shown for simple messages.
 */
public class MessageDialog extends BaseDialog {

    /** Reference to close on click listener. */
    private DialogInterface.OnClickListener closeListener;

    /**
     * Constructs a new {@link MessageDialog}.
     * 
     * @param activity the activity
     * @param text the message text
     * @param shouldCloseActivity whether the activity should be closed
     */
    public MessageDialog(final AppCompatActivity activity, String text,
            final boolean shouldCloseActivity) {
        // Without a title the error title is used.
        this(activity, R.string.errorMessageBox_title, text, shouldCloseActivity);
    }

    /**
     * Constructs a new {@link MessageDialog}.
     * 
     * @param activity the activity
     * @param title the title
     * @param text the text
     * @param shouldCloseActivity whether the activity should be closed
     */
    public MessageDialog(AppCompatActivity activity, int title, String text,
            final boolean shouldCloseActivity) {
        super(activity, R.drawable.ic_alert_dialog, title);
        builder.setMessage(text);
        // The close button is added in show, not here.
        createCloseListener(shouldCloseActivity);
    }

    /**
     * Creates the close listener.
     * 
     * @param shouldCloseActivity whether the activity should be closed
     */
    private void createCloseListener(final boolean shouldCloseActivity) {

        closeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (shouldCloseActivity) {
                    // Only the close button can finish the activity, and only when the flag was
                    // true.
                    activity.finish();
                }
            }
        };
    }

    /**
     * Shows the dialog on the UI thread.
     */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built on the UI thread, so show may be called from any thread.
                builder.setPositiveButton(R.string.dialog_close_button, closeListener).show();
            }
        });
    }
}
