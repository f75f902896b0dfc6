package com.quanoren.aw.android.ui.dialog;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.quanoren.aw.android.util.FileBrowserUtils;

import sg.edu.nus.nbox.R;

/**
 * The Class AppClosedDialog.
 */
public class AppClosedDialog extends FatalErrorDialog {

    /**
     * Instantiates a new {@link AppClosedDialog}.
     * 
     * @param activity the activity
     * @param closedBy the closed by
     * @param contactStringId the contact string id
     */
    public AppClosedDialog(AppCompatActivity activity, String closedBy, int contactStringId) {
        super(activity, R.string.noticeMessageBox_title, closedBy);
        // The separator is added only for a non-empty closedBy: "" gives "<contact> <admin>",
        // while "X" gives "X <contact> <admin>".
        this.setClosedMessage(closedBy
                + (TextUtils.isEmpty(closedBy) ? "" : " ") + activity
                        .getString(contactStringId));
    }

    /**
     * Instantiates a new {@link AppClosedDialog}.
     * 
     * @param activity the activity
     * @param contactStringId the contact string id
     */
    public AppClosedDialog(AppCompatActivity activity, int contactStringId) {
        // An empty closedBy makes the message start with the contact text.
        this(activity, "", contactStringId);
    }

    /**
     * Instantiates a new {@link AppClosedDialog}.
     * 
     * @param activity the activity
     * @param closedBy the closed by
     */
    public AppClosedDialog(AppCompatActivity activity, String closedBy) {
        super(activity, R.string.noticeMessageBox_title, closedBy);
        this.setClosedMessage(closedBy);
    }

    /**
     * Sets the message followed by the text asking to contact the administrator.
     * 
     * @param closedBy the message
     */
    public void setClosedMessage(String closedBy) {
        // Always appends a space and the admin-contact text to whatever is passed in.
        super.setMessage(closedBy + " "
                + FileBrowserUtils.getStringResource(activity, "contact_admin_app_close"));
    }
}
