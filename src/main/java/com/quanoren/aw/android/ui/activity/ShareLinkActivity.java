/*
 * Shows the shared object's name, link and optional access code, all read from intent extras, and
 * routes its four buttons through one onClick to copy, email or send the text, or to close.
 * Wherever the access code is blank, the code and its label are hidden and only the link is passed
 * on. Otherwise the copy, email and send actions all carry one formatted string that holds both
 * the link and the code. Being an AnywhereBaseActivity, it runs the base registration and
 * device-policy checks on each resume.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.ui.dialog.MessageDialog;

import sg.edu.nus.nbox.R;

/**
 * Activity that shows the link of the file or folder object shared.
 */
public class ShareLinkActivity extends AnywhereBaseActivity implements
		View.OnClickListener {
	private Button copyButton;
	private Button emailButton;
	private Button openWithButton;
	private Button doneButton;
	private String linkPath;
	private String accessCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_link_dialog);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_launcher);
		setTitle(getString(R.string.shareLinkDialog_title));

		String objectName = getIntent().getStringExtra("objectName");
		TextView objectNameTextView = (TextView) findViewById(R.id.shareObjectName);
		objectNameTextView.setText(objectName);
		linkPath = getIntent().getStringExtra("linkPath");
		accessCode = getIntent().getStringExtra("accessCode");
		TextView linkPathTextView = (TextView) findViewById(R.id.linkPath);
		linkPathTextView.setText(linkPath);
		TextView accessCodeTextView = (TextView) findViewById(R.id.accessCode);
		// isBlank counts null, empty and whitespace-only codes as absent, so in those cases both
		// the value view and its label are removed from the layout.
		if (!StringUtils.isBlank(accessCode)) {
			accessCodeTextView.setText(accessCode);
		} else {
			accessCodeTextView.setVisibility(View.GONE);
			TextView accessCodeLabel = (TextView) findViewById(R.id.shareLinkAccessCodeLabel);
			accessCodeLabel.setVisibility(View.GONE);
		}

		copyButton = (Button) findViewById(R.id.btnCopy);
		emailButton = (Button) findViewById(R.id.btnEmail);
		openWithButton = (Button) findViewById(R.id.btnOpenWith);
		doneButton = (Button) findViewById(R.id.btnDone);

		copyButton.setOnClickListener(this);
		emailButton.setOnClickListener(this);
		openWithButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Resources resources = this.getResources();
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btnCopy:
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

			ClipData clip = null;
			// With no code the clip is the bare link. Otherwise the format string gets the link as
			// its first argument and the code as its second.
			if (StringUtils.isBlank(accessCode)) {
				clip = ClipData.newPlainText(
						getString(R.string.shareLinkDialog_copyLinkClipDataLabel),
						linkPath);
			} else {
				String linkAndAccessCode = String.format(
						resources.getString(
								R.string.shareLinkDiaglog_linkAndAccessCode),
						linkPath, accessCode);
				clip = ClipData
						.newPlainText(
								getString(R.string.shareLinkDialog_copyLinkClipDataLabel),
								linkAndAccessCode);
			}
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getApplicationContext(),
					R.string.shareLinkDialog_successfulLinkCopyToast,
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.btnEmail:
			// ACTION_SENDTO with a bare "mailto:" URI is matched only by apps that handle mailto,
			// and no recipient is filled in. The subject is formatted with the sender name.
			intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, String.format(
					getString(R.string.shareLinkDialog_emailLinkSubject),
					getSenderName()));
			if (StringUtils.isBlank(accessCode)) {
				intent.putExtra(Intent.EXTRA_TEXT, linkPath);
			} else {
				String linkAndAccessCode = String.format(
						resources.getString(
								R.string.shareLinkDiaglog_linkAndAccessCode),
						linkPath, accessCode);
				intent.putExtra(Intent.EXTRA_TEXT, linkAndAccessCode);
			}
			// If no app handles the intent, startActivity throws ActivityNotFoundException, and a
			// message dialog is shown instead of a crash.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				String message = getString(R.string.shareLinkDialog_noEmailSetMessage);
				new MessageDialog(this, message, false).show();
			}
			break;
		case R.id.btnOpenWith: {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			if (StringUtils.isBlank(accessCode)) {
				sendIntent.putExtra(Intent.EXTRA_TEXT, linkPath);
			} else {
				String linkAndAccessCode = String.format(
						resources.getString(
								R.string.shareLinkDiaglog_linkAndAccessCode),
						linkPath, accessCode);
				sendIntent.putExtra(Intent.EXTRA_TEXT, linkAndAccessCode);
			}
			try {
				// Only on API 23 exactly is the send intent wrapped in a titled chooser. On every
				// other version it is started directly.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
					Intent chooser = Intent.createChooser(sendIntent,
							getString(R.string.shareLinkDialog_shareWithTitle));
					startActivity(chooser);
				} else {
					startActivity(sendIntent);
				}
			} catch (ActivityNotFoundException ex) {
				new MessageDialog(this, getString(R.string.shareLinkDialog_noPlainTextAppMessage), false).show();
			}
		}
			break;
		case R.id.btnDone:
			finish();
			break;
		}
	}

	/**
	 * Returns the user's display name, or the login name without its
	 * domain parts when no display name is set.
	 */
	private String getSenderName() {
		AppSettings settings = AppSettings.getInstance(getApplicationContext());

		String username = settings.getDisplayName();
		if (username == null || username.isEmpty()) {
			username = settings.getUsername();
			int pos = username.indexOf('@');
			if (pos != -1) {
				username = username.substring(0, pos);
			}
			pos = username.indexOf('\\');
			if (pos != -1) {
				username = username.substring(pos + 1);
			}
		}
		return username;
	}
}
