/*
 * Shows a one-button message about link permissions whose button can finish the calling activity.
 * The constructors set the message and build the close listener, and show adds the button and
 * displays the dialog on the UI thread.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import sg.edu.nus.nbox.R;

public class LinkPermissionsDialog extends BaseDialog {

	/** Reference to close on click listener. */
	private DialogInterface.OnClickListener closeListener;

	public LinkPermissionsDialog(final AppCompatActivity activity, String text,
			boolean shouldCloseActivity) {
		this(activity, R.string.createLink_LinkPermissions_title, text,
				shouldCloseActivity);
	}

	public LinkPermissionsDialog(AppCompatActivity activity, int title,
			String text, final boolean shouldCloseActivity) {
		// Icon resource 0 is passed where MessageDialog passes the alert icon.
		super(activity, 0, title);
		builder.setMessage(text);
		createCloseListener(shouldCloseActivity);
	}

	/**
	 * Creates the close listener.
	 * 
	 * @param shouldCloseActivity
	 *            whether the activity should be closed
	 */
	private void createCloseListener(final boolean shouldCloseActivity) {

		closeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is fixed when the dialog is built, and with false the button only
				// closes the dialog.
				if (shouldCloseActivity) {
					activity.finish();
				}
			}
		};
	}

	/**
	 * Shows the dialog on the UI thread.
	 */
	public void show() {
		// Running on the UI thread lets callers on other threads show the dialog, and the button
		// is attached only at show time.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.setPositiveButton(R.string.registrationPage_okButton, closeListener)
						.show();
			}
		});
	}

}
