/*
 * Receives files or text shared from other apps and queues them for upload to a chosen remote
 * folder. onCreate reads the share intent into pendingUploads (display name to content URI) or
 * into sharedText, and the destination button goes through OpenInActivity to set currentPath.
 * Saving validates names, fetches metadata for the target paths, keeps only file entries in
 * existingEntries, and asks before overwriting names that clash. Files are then checked for
 * blacklisted extensions and size, copied locally by MakeLocalCopyTask, and handed to the
 * application's FileTransferService, while UploadCallback deletes each local copy when its
 * transfer completes or fails.
 */
package com.quanoren.aw.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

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
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.filenames.FilenameValidator;
import com.quanoren.filenames.InvalidNameException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.edu.nus.nbox.R;

public class DirectFileUploadActivity extends AnywhereBaseActivity implements TextWatcher, View.OnClickListener, AuthenticationCallback, FolderCreatedCallback {

    private static final TaggedLogger log = TaggedLogger.forTag("SaveToAwDialog");
    private EditText nameEditText;
    /**
     * Maps each shared file's display name to its content URI; names are the keys, so two shares
     * with one name cannot both be held. Stays empty for a text share, and several methods test
     * that emptiness to pick the text path.
     */
    private HashMap<String, Uri> pendingUploads;
    /**
     * Remote folder path that upload paths are built under; "/" means the root folder.
     */
    private String currentPath = "/";
    /**
     * Filled by the metadata task with file entries only; its keys are compared against pending
     * names, and the value stored for a name is passed on as that upload's base version.
     */
    private ContentValues existingEntries;
    private Button destinationButton;
    private Intent intent;
    private Button saveButton;
    private Button cancelButton;
    private String sharedText;
    /**
     * Display name of the destination folder, shown on the destination button and sent to
     * OpenInActivity.
     */
    private String currentDirectoryName = "/";
    private ArrayList<Entry> entries = new ArrayList<Entry>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Unregistered users are sent to registration and this screen is asked to close.
        if(!AppSettings.getInstance(getApplicationContext()).isRegistered())
        {
            Intent myIntent = new Intent(this, RegistrationActivity.class);
            startActivity(myIntent);
            finish();
        }

        // Sets the layout and binds the views. It must run before any use of nameEditText below.
        initViews();

        intent = getIntent();
        final String action = intent.getAction();
        pendingUploads = new HashMap<String, Uri>();

        // A single share carries either a stream URI or plain text; the stream is checked first.
        if (action.equals(Intent.ACTION_SEND)) {
            final Uri data = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (data == null) {
                // A text share starts with an empty name field, so updateSaveButton leaves Save
                // disabled until the user types a name.
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    updateSaveButton();
                } else {
                    showErrorDialog(getString(R.string.openInDialog_missingTextAndFileMessage));
                }
            } else {
                // Setting the field text fires afterTextChanged, which enables Save when the name
                // is not blank.
                String path = FileUtils.getFileName(this, data);
                log.log(LogLevel.DEBUG, "Added for upload to nBox: %s", path);
                pendingUploads.put(path, data);
                nameEditText.setText(path);
            }
        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            final List<Uri> urlList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            boolean missingFilename = false;
            boolean filenameAlreadyPresent = false;

            if (urlList == null) {
                showErrorDialog(getString(R.string.openInDialog_sendOneItemMessage));
            } else {
                // Stops at the first URI without a usable name or with a name already taken. For
                // two URIs both named "a.jpg", the second hits containsKey and the duplicate error
                // is shown.
                for (Uri uri : urlList) {
                    String path = FileUtils.getFileName(this, uri);

                    if (path == null || path.isEmpty()) {
                        missingFilename = true;
                        break;
                    }
                    if (pendingUploads.containsKey(path)) {
                        filenameAlreadyPresent = true;
                        break;
                    }
                    log.log(LogLevel.DEBUG, "Added for upload to nBox: %s", path);
                    pendingUploads.put(path, uri);
                }

                if (missingFilename) {
                    showErrorDialog(getString(R.string.openInDialog_missingFilenameMessage));
                } else if (filenameAlreadyPresent) {
                    showErrorDialog(getString(R.string.openInDialog_duplicateFilenameMessage));
                } else if (pendingUploads.size() == 1) {
                    String path = pendingUploads.keySet().iterator().next();
                    nameEditText.setText(path);
                } else {
                    // Several files keep their own names, so the name field and its label are
                    // hidden; updateSaveButton then stops touching the Save button.
                    nameEditText.setVisibility(View.GONE);

                    View title = findViewById(R.id.name);
                    title.setVisibility(View.GONE);
                }
            }
        } else if (action.equals(Intent.ACTION_MAIN)) {
            log.log(LogLevel.INFO, "Nothing has been shared!");
        }

        // A caller may preset the destination as a path; its last segment becomes the shown folder
        // name.
        String tmpCurrDir = intent.getStringExtra("currentDirectory");
        if (tmpCurrDir != null) {
            currentPath = tmpCurrDir;
            currentDirectoryName = PathUtils.getName(tmpCurrDir);
            showDestination(currentDirectoryName);
        }

        if (nameEditText.getVisibility() == View.VISIBLE) {
            if (FileUtils.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the soft keyboard is forced to stay visible once the name field
                // gains focus.
                nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    /**
                     * Called when the focus state of a view has changed.
                     *
                     * @param v        The view whose state has changed.
                     * @param hasFocus The new focus state of v.
                     */
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
            }
            nameEditText.requestFocus();
            // Preselects the base name so typing replaces it and keeps the extension. For
            // "report.final.pdf" the last dot is at index 12, so "report.final" is selected; a
            // name without a dot is fully selected.
            if (!nameEditText.getText().toString().isEmpty()) {
                int dotPosition = nameEditText.getText().toString().lastIndexOf('.');
                if (dotPosition != -1) {
                    nameEditText.setSelection(0, dotPosition);
                } else {
                    nameEditText.selectAll();
                }
            }
        }
    }

    public void initViews() {
        // Binds the views and registers this activity as text watcher and click listener for the
        // name field and the three buttons.
        setContentView(R.layout.openin_saveto_dialog);

        nameEditText = (EditText) findViewById(R.id.txtName);
        nameEditText.addTextChangedListener(this);

        destinationButton = (Button) findViewById(R.id.btnDestination);

        saveButton = (Button) findViewById(R.id.btnSave);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        destinationButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Closing this dialog finishes the activity, so every share-parsing error ends the flow.
     */
    public void showErrorDialog(String errorMessage) {
        final Activity activityRef = this;

        new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_alert_dialog)
        .setTitle(getText(R.string.errorMessageBox_title).toString())
        .setMessage(errorMessage)
        .setPositiveButton(R.string.dialog_close_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activityRef.finish();
            }
        }).show();
    }

    private void updateSaveButton()
    {
        if (nameEditText.getVisibility() != View.GONE) {
            // Trimming means a name of only spaces keeps Save disabled.
            boolean enabled = nameEditText.getText().toString().trim().length() > 0;

            saveButton.setEnabled(enabled);
        }
    }


    @Override
    public void afterTextChanged(Editable arg0)
    {
        // Re-evaluates the Save button after every edit of the name field.
        updateSaveButton();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)  { }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)  { }


    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.btnCancel:
                finish();
                break;

            // Opens the folder picker with request code 1, which onActivityResult handles.
            case R.id.btnDestination:
                Intent intent = new Intent(this, OpenInActivity.class);
                intent.putExtra("currentDirectory", currentDirectoryName);
                intent.putExtra("currentDirectoryPath", currentPath);
                startActivityForResult(intent, 1);
                break;

            case R.id.btnSave:
                boolean invalidName = false;
                String invalidFilename = "";
                // With several files each name is checked and the first rejected one is reported;
                // otherwise the typed name is checked, which also covers a text share.
                if (pendingUploads.size() > 1) {
                    for (String path : pendingUploads.keySet()) {
                        // isInvalidName returns true when the name is rejected, so true here stops
                        // the save.
                        invalidName = isInvalidName(path);
                        if (invalidName) {
                            invalidFilename = path;
                            break;
                        }
                    }
                } else {
                    String currentFilename = nameEditText.getText().toString();
                    invalidName = isInvalidName(currentFilename);
                    invalidFilename = currentFilename;
                }

                if (invalidName) {
                    String message = String.format(getString(R.string.openInDialog_invalidFilenameMessage), invalidFilename);
                    MessageDialog dialog = new MessageDialog(this, message, false);
                    dialog.show();
                    break;
                }

                // Re-keys the sole pending URI under the typed name, so a rename in the field
                // becomes the uploaded name; the loop just picks the single key.
                if (pendingUploads.size() == 1) {
                    String filenameKey = null;
                    for (String filename : pendingUploads.keySet()) {
                        filenameKey = filename;
                    }

                    pendingUploads.put(nameEditText.getText().toString(), pendingUploads.remove(filenameKey));
                }

                // Disabled to block a second save while the metadata lookup runs; the error
                // callback and checkConflictsAndUpload turn it back on.
                saveButton.setEnabled(false);

                ImmutableList.Builder<String> filePathListBuilder = new ImmutableList.Builder<>();

                // A text share has no pending files, so its typed name is looked up instead.
                for (String filename : pendingUploads.isEmpty()
                        ? Collections.singleton(nameEditText.getText().toString()) : pendingUploads.keySet()) {
                    // Builds remote paths under the destination, e.g. currentPath "/Docs" and
                    // "a.txt" give "/Docs/a.txt", and "/" gives "/a.txt".
                    filePathListBuilder.add(new File(currentPath, filename).toString());
                }

                ImmutableList filePathList = filePathListBuilder.build();

                FileMetadataTask task = new FileMetadataTask(this, new TaskCallback<List<Entry>>() {
                    @Override
                    public void onSuccess(List<Entry> entries) {
                        // Folders are filtered out first, so only existing files count as
                        // overwrite conflicts.
                        DirectFileUploadActivity.this.existingEntries = FileUtils.toContentValues(filterFileEntries(entries));
                        DirectFileUploadActivity.this.checkConflictsAndUpload();
                    }

                    @Override
                    public void onError(AnywhereException e) {
                        saveButton.setEnabled(true);
                        UiExceptionHandler.handleException(DirectFileUploadActivity.this, e);
                    }
                }, filePathList);
                task.execute();
                break;
        }
    }

    /**
     * Returns true when FilenameValidator rejects the name or FileUtils finds invalid characters,
     * and false only when both checks pass.
     */
    private boolean isInvalidName(String testFilename) {
        boolean invalid = true;
        try {
            FilenameValidator.validate(testFilename);
        } catch (InvalidNameException e) {
            return invalid;
        }

        if (FileUtils.hasInvalidChars(testFilename)) {
            return invalid;
        }

        return !invalid;
    }

    /**
     * Runs after existingEntries is filled; with any conflict the overwrite dialog decides,
     * otherwise the text or file upload starts directly.
     */
    private void checkConflictsAndUpload() {
        List<String> existingFiles = getExistingFiles();
        if (existingFiles.size() > 0) {
            showOverwriteDialog(existingFiles);
        } else {
            if (pendingUploads.isEmpty()) {
                uploadSharedText();
            } else {
                uploadPendingFiles();
            }
        }

        // Save is enabled again right away, also while the overwrite dialog is still open.
        saveButton.setEnabled(true);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 1:
                // Only a confirmed pick changes the destination; a cancelled picker keeps the
                // previous one.
                if (resultCode == RESULT_OK) {
                    currentDirectoryName = data.getStringExtra("currentDirectory");
                    showDestination(currentDirectoryName);
                    if (currentDirectoryName != null && !currentDirectoryName.isEmpty()) {
                        // File.getPath normalizes the returned path, dropping a trailing slash, so
                        // "/Docs/" becomes "/Docs"; an empty folder name resets to the root.
                        currentPath = new File(data.getStringExtra("currentDirectoryPath")).getPath();
                    } else {
                        currentPath = "/";
                    }
                }
                break;
        }
    }

    // Shows the destination folder name, or the app name for the root folder
    public void showDestination(String src) {
        if (src == null || src.isEmpty() || src.equals("/")) {
            destinationButton.setText(getString(R.string.app_name));
        }
        else {
            destinationButton.setText(src);
        }
    }

    /**
     * Returns the pending names that already exist as files in the destination. For a text
     * share (no pending files) it compares against the typed name.
     */
    public List<String> getExistingFiles() {
        // Example: pending names {a.txt, b.txt} and existing {a.txt, c.txt} give [a.txt].
        List<String> existingFiles = new ArrayList<String>();
        for (String filename : existingEntries.keySet()) {
            if (pendingUploads.size() <= 0) {
                if (nameEditText.getText().toString().equals(filename)) {
                    existingFiles.add(filename);
                }
            } else {
                if (pendingUploads.keySet().contains(filename)) {
                    existingFiles.add(filename);
                }
            }
        }

        return existingFiles;
    }

    public void showOverwriteDialog(List<String> existingFiles) {
        // The first sentence depends on how many items are pending and the second on how many
        // clash, so one clash among three files uses the multiple-file message with counts 1 and 3
        // and the single-file question.
        String desc1 = pendingUploads.size() > 1 ? String.format(getString(R.string.overwriteDialog_multipleFileMessage), existingFiles.size(), pendingUploads.size()) : getString(R.string.overwriteDialog_singleFileMessage);
        String desc2 = existingFiles.size() > 1 ? String.format(getString(R.string.overwriteDialog_multipleFileQuestion), existingFiles.size()) : getString(R.string.overwriteDialog_singleFileQuestion);

        new AlertDialog.Builder(this)
                .setMessage(Joiner.on(" ").join(desc1, desc2))
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; the screen stays open so the user can rename
                    // or change folder.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setPositiveButton(R.string.overwriteDialog_overwriteButton, new DialogInterface.OnClickListener() {
                    // Overwriting sends the existing entries' base versions along with the
                    // uploads.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (pendingUploads.size() <= 0) {
                            uploadSharedText();
                        } else {
                            uploadPendingFiles();
                        }
                    }
                })
                .show();
    }

    private void uploadPendingFiles() {
        int badExtensionFileCount = 0;
        boolean sizeError = false;
        String filename = null;
        // Remembers the first blacklisted name for the message and counts the rest; size is
        // checked only for allowed files and no further once one file is too large.
        for (Map.Entry<String, Uri> uploadPair : pendingUploads.entrySet()) {
            boolean isBlackListed = FileUtils.hasBlacklistedExtension(this, uploadPair.getKey());
            if (isBlackListed) {
                filename = badExtensionFileCount == 0 ? uploadPair.getKey() : filename;
                badExtensionFileCount++;
            } else {
                if (!sizeError)
                {
                    sizeError = FileUtils.getFileSize(this, uploadPair.getValue()) > getFileTransferService().getMaxFileSize();
                }
            }
        }

        // Blacklisted extensions are reported before any size error, and nothing is uploaded while
        // either problem remains.
        if (badExtensionFileCount == 1) {
            String message = getString(R.string.content_blacklist_one_extension, filename);
            MessageDialog dialog = new MessageDialog(this, message, true);
            dialog.show();
        } else if (badExtensionFileCount > 1) {
            String message = getString(R.string.content_blacklist_multiple_extensions);
            MessageDialog dialog = new MessageDialog(this, message, true);
            dialog.show();
        } else if (sizeError) {
            String errorDescription = getString(R.string.file_too_large);
            String message = getString(R.string.uploadNotification_failedText, errorDescription);
            MessageDialog dialog = new MessageDialog(this, message, true);
            dialog.show();
        } else {
            // The progress dialog covers the local copy step and is dismissed on both callbacks,
            // in the finally block on success.
            final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.uploadNotification_uploadingInfo));
            MakeLocalCopyTask task = new MakeLocalCopyTask(this, new TaskCallback<Map<String, Pair<File, String>>>() {
                @Override
                public void onSuccess(Map<String, Pair<File, String>> map) {
                    try {
                        // Each result maps an upload name to its local copy and mime type; a
                        // thrown TransferException stops the loop, skips finish, and is shown by
                        // UiExceptionHandler.
                        for (Map.Entry<String, Pair<File, String>> uploadPair : map.entrySet()) {
                            Pair<File, String> filePair = uploadPair.getValue();
                            uploadEntry(uploadPair.getKey(), filePair.first, filePair.second);
                        }

                        // The activity closes only after every file is queued.
                        DirectFileUploadActivity.this.finish();
                    } catch (AnywhereException e) {
                        UiExceptionHandler.handleException(DirectFileUploadActivity.this, e);
                    } finally {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onError(AnywhereException e) {
                    progressDialog.dismiss();
                    UiExceptionHandler.handleException(DirectFileUploadActivity.this, e);
                }
            }, pendingUploads);
            task.execute();
        }
    }

    private void uploadEntry(String filename, File filePath, String mimeType) throws TransferException {
        // The base version is null when no file of that name exists in the destination, since
        // ContentValues.get returns null for a missing key.
        String path = new File(currentPath, filename).toString();
        String baseVersion = (String) existingEntries.get(filename);
        log.log(LogLevel.INFO, "Local Path: [%s - %s] / AW Path: [%s] / Base Version: [%s]", filePath.toString(), filename, path, baseVersion);

        enqueueUpload(path, baseVersion, filePath, mimeType, null);
    }

    private void uploadSharedText() {
        try {
            // Without shared text nothing happens; with a blank name no upload is queued but the
            // activity still closes.
            if (sharedText != null) {

                if (!Strings.isNullOrEmpty(nameEditText.getText().toString())) {
                    String file = new File(currentPath, nameEditText.getText().toString()).toString();
                    enqueueUpload(file, (String) existingEntries.get(nameEditText.getText().toString()), null, null, sharedText);
                }
                finish();
            }
        } catch (AnywhereException e) {
            UiExceptionHandler.handleException(this, e);
        }
    }

    public void enqueueUpload(final String initialPath, String baseVersion, File file, String mimeType, String sharedText) throws TransferException {
        // Shared text uploads have no local file
        Uri fileUri = file != null ? Uri.fromFile(file) : null;
        // The upload is started first, then listeners are attached by path through a TransferItem
        // whose only meaningful value is that path; name, mime type and size are left blank or
        // zero.
        getFileTransferService().startUpload(initialPath, baseVersion, fileUri, mimeType, sharedText);

        TransferItem item = new TransferItem() {
            @Override
            public String getPath() {
                return initialPath;
            }

            @Override
            public String getName() {
                return "";
            }

            public String getMimeType() {
                return "";
            }

            @Override
            public long getSize() {
                return 0;
            }
        };

        // Each registered item gets an UploadCallback holding the local copy, or null for shared
        // text.
        getFileTransferService().registerCallbacks(Collections.singletonList(item), createTransferCallbacks(file, this));
    }

    private FileTransferService getFileTransferService() {
        // The transfer service is held by the application object, so uploads are shared across
        // screens.
        return ((HcpAnywhereApplication)getApplication()).getFileTransferService();
    }

    private List<Entry> filterFileEntries(List<Entry> entries) {
        List<Entry> filteredEntries = new ArrayList<Entry>();
        for (Entry entry : entries) {
            // Only entries of type FILE pass; folders are dropped.
            if (entry.getType().equals(Entry.EntryType.FILE)) {
                filteredEntries.add(entry);
            }
        }

        return filteredEntries;
    }

    @Override
    public void onFolderCreated()
    {
        // Every folder-dialog and authentication outcome just re-evaluates the Save button.
        updateSaveButton();
    }

    @Override
    public void onSuccess()
    {
        // Authentication success is handled the same as a created folder.
        onFolderCreated();
    }

    @Override
    public void onCancel()
    {
        // Cancelling authentication is handled the same way, refreshing the Save button.
        onFolderCreated();
    }

    private ListenerFactory<TransferItem> createTransferCallbacks(final File file, final Activity activity) {
        // Each item gets a fresh UploadCallback bound to the same local file and activity.
        return new ListenerFactory<TransferItem>() {
            @Override
            public TransferListener create(TransferItem item) {
                return new UploadCallback(file, activity);
            }
        };
    }

    /**
     * Static, so it holds no implicit reference to the activity beyond the one passed in; its only
     * work is cleanup and failure reporting.
     */
    private static class UploadCallback implements TransferListener {
        private final File file;
        private final Activity activity;

        UploadCallback(File file, Activity activity) {
            this.file = file;
            this.activity = activity;
        }

        @Override
        public void onQueued() {
            // Ignore.
        }

        @Override
        public void onBegin(long max, long position) {
            // Ignore.
        }

        @Override
        public void onProgress(long position) {
            // Ignore.
        }

        @Override
        public void onDownloadBegin(long max, long position) {
            // Ignore.
        }

        @Override
        public void onDownloadQueued() {
            // Ignore.
        }

        @Override
        public void onDownloadProgress(long position) {
            // Ignore.
        }

        @Override
        public void onComplete(Uri uri, Entry newEntry) {
            // The local copy made before upload is removed once the transfer completes; text
            // uploads have no file.
            if (file != null) {
                file.delete();
            }
        }

        @Override
        public void onFailed(Exception e) {
            // Failure is announced through a local broadcast with action "upload-file-failed",
            // then the local copy is deleted as on success.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("upload-file-failed"));
            if (file != null) {
                file.delete();
            }
        }
    }

}
