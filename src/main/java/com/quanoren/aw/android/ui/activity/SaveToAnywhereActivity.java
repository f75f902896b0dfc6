/*
 * Receives files or text shared from other apps, lets the user choose a name and a destination
 * folder, and queues the result for upload through the application's FileTransferService. onCreate
 * reads the share intent into uploadFiles or sharedText. Save then checks storage permission and
 * names, asks FileMetadataTask what already exists at the target paths, and checkExistingFiles
 * either asks before overwriting or goes ahead. File shares are copied locally by
 * MakeLocalCopyTask and enqueued with the revision of any file they replace, while a text share is
 * enqueued directly. currentPath, set by the folder picker, and baseVersions, filled by the
 * lookup, are read by every later step.
 */
package com.quanoren.aw.android.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.TransferException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.ListenerFactory;
import com.quanoren.aw.android.fts.TransferItem;
import com.quanoren.aw.android.fts.TransferListener;
import com.quanoren.aw.android.ui.dialog.AuthenticationCallback;
import com.quanoren.aw.android.ui.dialog.FolderCreatedCallback;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.task.FileMetadataTask;
import com.quanoren.aw.android.ui.task.MakeLocalCopyTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.filenames.FilenameValidator;
import com.quanoren.filenames.InvalidNameException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sg.edu.nus.nbox.R;

/**
 * Acts as its own text watcher and click listener. The auth and folder-created callbacks only
 * re-evaluate whether Save is enabled.
 */
public class SaveToAnywhereActivity extends AnywhereBaseActivity implements TextWatcher,
	View.OnClickListener, AuthenticationCallback, FolderCreatedCallback {
	private static final TaggedLogger log = TaggedLogger
		.forTag("SaveToAwDialog");

	/**
	 * Hidden when more than one file is shared; updateSaveButtonState then stops touching the Save
	 * button.
	 */
	private EditText nameEdit;
	private Button destinationButton;
	private Button saveButton;
	private Button cancelButton;

	private Intent intent;

	/**
	 * Set only for an ACTION_SEND without a stream. When set, uploadFiles stays empty, and the
	 * later steps use that emptiness to choose the text path.
	 */
	private String sharedText;

    /**
     * Display name to content Uri. The names are the keys, so two shared files with the same name
     * cannot both be held, which is why onCreate rejects duplicates.
     */
    private HashMap<String, Uri> uploadFiles;
	/**
	 * Server folder that target paths are built under; it stays "/" until the folder picker
	 * returns a folder.
	 */
	private String currentPath = "/";
	private String currentDirectoryName = "/";
	private ArrayList<Entry> entries = new ArrayList<Entry>();
	/**
	 * Filled from the metadata lookup with FILE entries only, and read by the same names the user
	 * is uploading, to find existing files and their base revisions.
	 */
	private ContentValues baseVersions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before super.onCreate and setContentView, since window
		// features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);

		if (!AppSettings.getInstance(getApplicationContext()).isRegistered()) {
			Intent regActivity = new Intent(this, RegistrationActivity.class);
			startActivity(regActivity);
			finish();
		}

		// The views and the text watcher must exist before the setText calls below, which then
		// trigger afterTextChanged and update Save.
		initViews();

		intent = getIntent();
		String action = intent.getAction();

        uploadFiles = new HashMap<String, Uri>();
		// The intent action is compared by calling equals on it, so a launch intent without an
		// action would throw here.
		if(action.equals(Intent.ACTION_SEND)) {
			Uri sharedFile = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(sharedFile == null) {
				sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				if(sharedText != null) {
					// The name field is still empty here, so this disables Save until the user
					// types a name for the text.
					updateSaveButtonState();
				} else {
					showErrorDialog(getString(R.string.openInDialog_missingTextAndFileMessage));
				}
			} else {
                String filename = FileUtils.getFileName(this, sharedFile);
                log.log(LogLevel.DEBUG, "Added for upload to nBox: %s", filename);
                // A single shared file is keyed by its display name, and that name is prefilled as
                // the editable target name.
                uploadFiles.put(filename, sharedFile);
                nameEdit.setText(filename);
			}
		} else if(action.equals(Intent.ACTION_SEND_MULTIPLE)) {
			ArrayList<Uri> sharedFiles = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if(sharedFiles != null) {
                boolean duplicatesFound = false;
                boolean missingFilename = false;

                // The loop stops at the first unnamed or duplicate entry; the error dialog that
                // follows closes the activity, so the partly filled map is never uploaded.
                for(Uri shared : sharedFiles) {
                    String filename = FileUtils.getFileName(this, shared);
                    if ((filename == null) || filename.isEmpty()) {
                        missingFilename = true;
                        break;
                    } else if (uploadFiles.containsKey(filename)) {
                        duplicatesFound = true;
                        break;
                    } else {
                        log.log(LogLevel.DEBUG, "Added for upload to nBox: %s", filename);
                        uploadFiles.put(filename, shared);
                    }
                }

                if (missingFilename) {
                    showErrorDialog(getString(R.string.openInDialog_missingFilenameMessage));
                } else if (duplicatesFound) {
                    showErrorDialog(getString(R.string.openInDialog_duplicateFilenameMessage));
                } else if (uploadFiles.size() == 1) {
                    String filename = uploadFiles.keySet().iterator().next();
                    nameEdit.setText(filename);
                } else {
				    // With several files the names are not editable, so both the field and its
				    // label are hidden.
				    nameEdit.setVisibility(View.GONE);
				    findViewById(R.id.name).setVisibility(View.GONE);
				}
			} else {
				showErrorDialog(getString(R.string.openInDialog_sendOneItemMessage));
			}
		} else if(action.equals(Intent.ACTION_MAIN)) {
			log.log(LogLevel.INFO, "Nothing has been shared!");
		}

		// For example, "report.pdf" has its last dot at 6, so characters 0 to 5, "report", are
		// selected; a name with no dot is selected whole.
		if(nameEdit.getVisibility() == TextView.VISIBLE) {
			int keyboardHidden = FileUtils.getKeyboardHidden(this);

			// When the keyboard check reports KEYBOARDHIDDEN_YES, focusing the name field forces
			// the soft keyboard to stay visible.
			if(keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
				nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
			}

			nameEdit.requestFocus();

			// Preselect the file name without its extension
			if(!nameEdit.getText().toString().isEmpty()) {
				int dot = nameEdit.getText().toString().lastIndexOf('.');

				if(dot != -1) {
					nameEdit.setSelection(0, dot);
				} else {
					nameEdit.selectAll();
				}
			}
		}
	}

	public void initViews() {
		setContentView(R.layout.openin_saveto_dialog);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.up);

		setTitle(getString(R.string.openInDialog_title));
		View titleView = findViewById(android.R.id.title);
		// The platform title view is looked up by id, and it is only changed when it is a
		// TextView, so that a long title can wrap.
		if (titleView instanceof TextView)
		{
			((TextView)titleView).setSingleLine(false);
		}

		nameEdit = (EditText) findViewById(R.id.txtName);
		nameEdit.addTextChangedListener(this);
		destinationButton = (Button) findViewById(R.id.btnDestination);
		saveButton = (Button) findViewById(R.id.btnSave);
		cancelButton = (Button) findViewById(R.id.btnCancel);

		destinationButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * Used for share intents that cannot be handled; its close button ends the whole task rather
	 * than returning to this screen.
	 */
	public void showErrorDialog(String msg) {
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_alert_dialog)
			.setTitle(getText(R.string.errorMessageBox_title).toString())
			.setMessage(msg)
			.setPositiveButton(R.string.dialog_close_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finishAndRemoveTask();
				}
			})
			.show();
	}

	/**
	 * Save is enabled only when the trimmed name is not empty, so "   " counts as empty. While the
	 * field is hidden, the button is left as it is.
	 */
	private void updateSaveButtonState() {
		if (this.nameEdit.getVisibility() != View.GONE) {
			String name = this.nameEdit.getText().toString();
			this.saveButton.setEnabled(name.trim().length() > 0);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		updateSaveButtonState();
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Request code 1 ties the folder picker to the matching branch in onActivityResult.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnCancel:
			finishAndRemoveTask();
			break;
		case R.id.btnDestination:
			Intent browserIntent = new Intent(SaveToAnywhereActivity.this,
					OpenInActivity.class);
			startActivityForResult(browserIntent, 1);
			break;
		case R.id.btnSave:
			save();
			break;
		}
	}

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Code 103 matches the request made in save(); a grant reruns save() from the start.
        if (requestCode == 103) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                save();
            } else {
                // permission denied
                FileUtils.showPermissionDialog(this, R.string.directoryListingPage_unableToAccessStorage, R.string.directoryListingPage_fileStorageAccessMessage);
            }
            return;
        }
    }

	private void save() {
        // The permission prompt is only used from API level M on. After it, save() is reentered
        // through onRequestPermissionsResult.
        if (!FileUtils.hasStoragePermission(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // no storage permission, ask for access
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
            return;
        }

        String badName = "";
        boolean badNameFound = false;
        // With several files each shared name is checked and the first invalid one is reported.
        // Otherwise the typed name is checked, which covers both a single file and a text share.
        if(uploadFiles.size() > 1) {
            for (String name : uploadFiles.keySet()) {
                 if (isInvalidName(name)) {
                     badNameFound = true;
                     badName = name;
                     break;
                 } else {
                     badNameFound = false;
                 }
            }
        } else {
            String name = nameEdit.getText().toString();
            if (isInvalidName(name)) {
                badNameFound = true;
                badName = name;
            } else {
                badNameFound = false;
            }
        }

		if(badNameFound) {
			String message = String.format(getString(R.string.openInDialog_invalidFilenameMessage), badName);
			final MessageDialog dlg = new MessageDialog(this, message, false);
			dlg.show();
		} else {
		    // A single file is uploaded under the name typed by the user
		    if(uploadFiles.size() == 1) {
                // The map holds exactly one entry here, so the loop leaves key on that entry.
                String key = null;
                for (Iterator<String> i = uploadFiles.keySet().iterator(); i.hasNext();) {
                    key = i.next();
                }
                // The Uri is re-keyed under the typed name: a shared "IMG_1.jpg" saved as
                // "beach.jpg" becomes {"beach.jpg": uri}, and every later lookup uses the new
                // name.
                uploadFiles.put(nameEdit.getText().toString(), uploadFiles.remove(key));
		    }

			// Save stays disabled during the lookup so a second tap cannot start another one;
			// checkExistingFiles or onError enables it again.
			saveButton.setEnabled(false);
			// One lookup for all target paths. For example, "/" and "a.txt" give "/a.txt", and
			// "/Docs" and "a.txt" give "/Docs/a.txt". A text share looks up its typed name.
			ImmutableList.Builder fileListBuilder = new ImmutableList.Builder<String>();
			for(String newName : uploadFiles.isEmpty()
					? Collections.singleton(nameEdit.getText().toString()) : uploadFiles.keySet()) {
                fileListBuilder.add((new File(currentPath, newName)).toString());
			}
			ImmutableList fileList = fileListBuilder.build();

			FileMetadataTask task = new FileMetadataTask(this, new TaskCallback<List<Entry>>() {
				public void onSuccess(List<Entry> metadata) {
					// Folders are dropped before the check, so only a file at a target path counts
					// as existing.
					baseVersions = FileUtils.toContentValues(filterFiles(metadata));
					checkExistingFiles();
				}

				public void onError(AnywhereException e) {
	                saveButton.setEnabled(true);
	                UiExceptionHandler.handleException(SaveToAnywhereActivity.this, e);
				}
	        }, fileList);
	        task.execute();
		}
	}

    /**
     * Any name that FilenameValidator rejects by throwing stays invalid. A name it accepts is
     * invalid only if FileUtils.hasInvalidChars says so.
     */
    private boolean isInvalidName(String name) {
        boolean invalid = true;
        try {
            FilenameValidator.validate(name);
            invalid = FileUtils.hasInvalidChars(name);
        } catch (InvalidNameException ex) {  }
        return invalid;
    }

	private void checkExistingFiles(){
		// Any existing target first needs confirmation. Otherwise an empty uploadFiles means a
		// text share, and anything else is a file upload.
		if(getExistingFiles().size() > 0) {
			confirmOverwrite(getExistingFiles());
		} else if (uploadFiles.isEmpty()) {
			// Upload text share with this name...
            enqueueWithoutFiles();
		} else {
			startUpload();
		}
		// Save is enabled again as soon as the dialog or the upload has been started, so a
		// cancelled overwrite leaves it usable.
		saveButton.setEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
        // Result of the folder picker. A missing or empty directory name resets the target to the
        // root "/" and shows the app name on the button.
        case 1:
        	if (resultCode == RESULT_OK) {
        		currentDirectoryName = data.getStringExtra("currentDirectory");
        		if(currentDirectoryName == null || currentDirectoryName.isEmpty()) {
        			destinationButton.setText(getString(R.string.app_name));
        			currentPath = "/";
        		} else {
        			destinationButton.setText(currentDirectoryName);
        			// Passing the path through File normalizes it, for example by dropping a
        			// trailing slash, so later File(currentPath, name) joins stay consistent.
        			currentPath = new File(data.getStringExtra("currentDirectoryPath")).getPath();
        		}
        	}
            break;
        }
	}

    /**
     * Compares the existing server files with the names being uploaded, or with the typed name for
     * a text share, so the list holds at most one name for text.
     */
    public List<String> getExistingFiles(){
    	List<String> exist = new ArrayList<String>();

    	for(String s : baseVersions.keySet()) {
    		if (uploadFiles.size() > 0) {
    		    if (uploadFiles.keySet().contains(s)) {
    		    	exist.add(s);
    		    }
    		} else {
        		if(nameEdit.getText().toString().equals(s)) {
        			exist.add(s);
        		}
    		}
    	}
    	return exist;
    }

    public void confirmOverwrite(List<String> exist){
    	String message = "";
    	String question = "";
    	// For example, if 2 of 5 files exist, the message is formatted with 2 and 5 and the
    	// question with 2. A single existing file uses the fixed single-file strings.
    	if (uploadFiles.size() > 1) {
    		message = String.format(getString(R.string.overwriteDialog_multipleFileMessage), exist.size(), uploadFiles.size());
    	} else {
    		message = getString(R.string.overwriteDialog_singleFileMessage);
    	}

    	if (exist.size() > 1) {
    		question = String.format(getString(R.string.overwriteDialog_multipleFileQuestion), exist.size());
    	} else {
    		question = getString(R.string.overwriteDialog_singleFileQuestion);
    	}

    	new AlertDialog.Builder(this)
 	   		.setMessage(Joiner.on(" ").join(message,question))
 	   		.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
 				@Override
 				public void onClick(DialogInterface dialogInterface, int i) {
 				}
 			})
 			.setPositiveButton(R.string.overwriteDialog_overwriteButton, new DialogInterface.OnClickListener() {
 				@Override
 				public void onClick(DialogInterface dialogInterface, int i) {
 					// Overwrite takes the same choice between files and text that
 					// checkExistingFiles made, skipping only the existence check.
 					if (uploadFiles.size() > 0) {
 					    startUpload();
 					} else {
 					    enqueueWithoutFiles();
 					}
 				}
 			})
 	   		.show();
    }

    private void startUpload()
    {
        // Blocked extensions take priority over size: one match names its file, and two or more
        // give a general message. Size matters only when no extension is blocked.
        String blacklistedExt = null;
        int blacklistedExtCount = 0;
        boolean tooBig = false;
        // Any name matched by FileUtils.hasBlacklistedExtension blocks the whole upload, and the first match
        // is named when it is the only one. Size is queried only until one file exceeds the
        // transfer service's getTotalSize().
        for (Map.Entry<String, Uri> entry: uploadFiles.entrySet()) {
            if (FileUtils.hasBlacklistedExtension(this, entry.getKey())) {
                if (blacklistedExtCount == 0) {
                    blacklistedExt = entry.getKey();
                }
                ++blacklistedExtCount;
            } else if (!tooBig) {
                // Once one file is found too big, the remaining files are not sized.
                tooBig = FileUtils.getFileSize(this, entry.getValue()) > getTransferService().getTotalSize();
            }
        }

        if (blacklistedExtCount == 1) {
            String message = getString(R.string.content_blacklist_one_extension, blacklistedExt);
            MessageDialog dlg = new MessageDialog(this, message, true);
            dlg.show();
        } else if (blacklistedExtCount > 1) {
            String message = getString(R.string.content_blacklist_multiple_extensions);
            MessageDialog dlg = new MessageDialog(this, message, true);
            dlg.show();
        } else if (tooBig) {
            String message = getString(R.string.uploadNotification_failedText, getString(R.string.file_too_large));
            MessageDialog dlg = new MessageDialog(this, message, true);
            dlg.show();
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.uploadNotification_uploadingInfo));

            // The progress dialog covers the copy and the enqueueing of every copy; finally
            // dismisses it even if enqueueing throws.
            new MakeLocalCopyTask(this, new TaskCallback<Map<String, Pair<File, String>>>() {
                @Override
                public void onSuccess(final Map<String, Pair<File, String>> localCopies) {
                    try {
                        for (Map.Entry<String, Pair<File, String>> entry: localCopies.entrySet()) {
                            final Pair<File, String> localCopy = entry.getValue();
                            // Each local copy comes with its MIME type, and the map key is the
                            // target name used for the path and the base revision.
                            uploadEntry(entry.getKey(), localCopy.first, localCopy.second);
                        }
                        // The task ends only after every copy is enqueued. A TransferException
                        // stops the loop, leaves later files unqueued and keeps the activity open.
                        finishAndRemoveTask();
                    } catch (AnywhereException e) {
                        UiExceptionHandler.handleException(SaveToAnywhereActivity.this, e);
                    } finally {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onError(AnywhereException e) {
                    progressDialog.dismiss();
                    UiExceptionHandler.handleException(SaveToAnywhereActivity.this, e);
                }
            }, uploadFiles).execute();
        }
    }

    /**
     * Builds the server path from the current folder and the target name, then enqueues with the
     * revision recorded for that name.
     */
    private void uploadEntry(String filename, File localCopy, String mimeType) throws TransferException {
     // Upload file selection
        String path = (new File(currentPath, filename)).toString();
        // ContentValues.get returns null for a missing key, so a new file is enqueued with a null
        // base revision.
        String baseVersion = (String) baseVersions.get(filename);

        log.log(LogLevel.INFO, "Local Path: [%s - %s] / AW Path: [%s] / Base Version: [%s]", localCopy.toString(), filename, path, baseVersion);
        enqueueUpload(path, baseVersion, localCopy, mimeType, null);
     // End of upload file selection
    }

    /**
     * Text shares only; if sharedText is null nothing happens and the activity stays open.
     */
    private void enqueueWithoutFiles() {
        try {
            if(sharedText != null) {
                // When Strings.isNullOrEmpty holds for the typed name, nothing is enqueued, yet the activity still
                // finishes.
                if(!Strings.isNullOrEmpty(nameEdit.getText().toString())) {
                    String path = (new File(currentPath, nameEdit.getText().toString())).toString();
                    String baseVersion = (String) baseVersions.get(nameEdit.getText().toString());

                    enqueueUpload(path,
                            baseVersion, null, null, sharedText);
                }
                finishAndRemoveTask();
            }
        } catch (AnywhereException e) {
            UiExceptionHandler.handleException(SaveToAnywhereActivity.this, e);
        }
    }

    /**
     * Callers pass either a local copy or text, the other as null. A cleanup listener is
     * registered against an item that carries only the path and returns empty or zero for
     * everything else.
     */
    public void enqueueUpload(final String path, String baseRevision, final File localCopy, String contentType, String text) throws TransferException {
        // The local copy is passed to the service as a file Uri. A text upload passes null here
        // and sends its text instead.
        Uri localCopyUri = (localCopy != null) ? Uri.fromFile(localCopy) : null;
        getTransferService().startUpload(path, baseRevision, localCopyUri, contentType, text);
        TransferItem transfer = new TransferItem() {
            public String getContentType() {
                return "";
            }

            public long getSize() {
                return 0;
            }

            public String getPath() {
                return path;
            }

            public String getRevision() {
                return "";
            }
        };
        // The listener from the factory deletes localCopy when the transfer ends; for a text
        // upload it gets null and deletes nothing.
        getTransferService().registerCallbacks(Collections.singletonList(transfer), createTransferFactory(localCopy));
    }

    /**
     * The transfer service belongs to the application object, so queued uploads are not tied to
     * this activity.
     */
    private FileTransferService getTransferService() {
        return ((HcpAnywhereApplication) getApplication()).getFileTransferService();
    }

    /**
     * Keeps only entries whose type is FILE; the result is a new list and the input is left
     * unchanged.
     */
    private List<Entry> filterFiles(List<Entry> entries) {
        List<Entry> files = new ArrayList<Entry>();
        for(Entry e : entries) {
            if (e.getType().equals(Entry.EntryType.FILE)) {
                files.add(e);
            }
        }
        return files;
    }

    /**
     * Creating a folder, and each auth outcome below, only re-evaluates the Save button here.
     */
    @Override
    public void onFolderCreated() {
        updateSaveButtonState();
    }

    @Override
    public void onSuccess() {
        onFolderCreated();
    }

    @Override
    public void onCancel() {
        onFolderCreated();
    }

    /** Deletes the local copy once its transfer has finished or failed. */
    private static class FileCleanupListener implements TransferListener {
        private final File file;

        FileCleanupListener(File file) {
            this.file = file;
        }

        @Override
        public void onQueued() { }

        @Override
        public void onBegin(long totalBytes, long bytesTransferred) { }

        @Override
        public void onProgress(long bytesTransferred) { }

        @Override
        public void onDownloadBegin(long totalBytes, long bytesTransferred) { }

        @Override
        public void onDownloadQueued() { }

        @Override
        public void onDownloadProgress(long bytesTransferred) { }

        @Override
        public void onComplete(Uri resultUri, Entry result) {
            // The file is null for text uploads, which have no local copy.
            if (file != null) {
                file.delete();
            }
        }

        @Override
        public void onFailed(Exception exception) {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * The tag is ignored; every listener made by this factory deletes the same file.
     */
    private ListenerFactory<TransferItem> createTransferFactory(final File file) {
        return new ListenerFactory<TransferItem>() {
            @Override
            public TransferListener create(TransferItem tag) {
                return new FileCleanupListener(file);
            }
        };
    }
}
