package com.quanoren.aw.android.ui.dialog;

import android.support.v7.app.AppCompatActivity;

import sg.edu.nus.nbox.R;

/**
 * The DeregisteredDeviceDialog is shown when the device has been deregistered.
 */
public class DeregisteredDeviceDialog extends FatalErrorDialog {

    /**
     * Constructs a new {@link DeregisteredDeviceDialog}.
     * 
     * @param activity the activity
     */
    public DeregisteredDeviceDialog(AppCompatActivity activity) {
        // Only the title and message resources are set here. The rest comes from FatalErrorDialog.
        super(activity, R.string.deregisteredDeviceError_title,
                R.string.deregisteredDeviceError_message);
    }
}
