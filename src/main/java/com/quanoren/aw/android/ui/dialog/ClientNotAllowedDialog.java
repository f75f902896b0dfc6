package com.quanoren.aw.android.ui.dialog;

import android.support.v7.app.AppCompatActivity;

import sg.edu.nus.nbox.R;

/**
 * The ClientNotAllowedDialog is shown when a client is not allowed to access the application.
 */
public class ClientNotAllowedDialog extends FatalErrorDialog {

    /**
     * Constructs a new {@link ClientNotAllowedDialog}.
     * 
     * @param activity the activity
     */
    public ClientNotAllowedDialog(AppCompatActivity activity) {
        // Only the title and message resources are set here. The rest comes from FatalErrorDialog.
        super(activity, R.string.clientNotAllowedError_title,
                R.string.clientNotAllowedError_message);
    }
}
