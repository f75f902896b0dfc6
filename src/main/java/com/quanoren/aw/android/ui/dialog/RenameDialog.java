package com.quanoren.aw.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.common.collect.Lists;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.FileAlreadyExistsException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.TransferItem;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.task.RenameEntryTask;
import com.quanoren.aw.android.ui.task.FileMetadataTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.filenames.FilenameValidator;
import com.quanoren.filenames.InvalidNameException;

import java.util.LinkedList;
import java.util.List;

import sg.edu.nus.nbox.R;

/**
 * Asks for a new name, validates it, checks that the target name is free, then runs
 * RenameEntryTask. For a rename, any transfer under the old path is replaced by one under the new
 * path.
 */
public class RenameDialog extends BaseDialog implements TextWatcher {
    
    private final FolderCreatedCallback callback;
    private final String path;
    private final boolean notFavorite;
    private EditText nameField;
    private Button okButton;
    private String currentName;
    private final FileTransferService transferService;
    private final FileListItem entryBean; // The entry to rename
    /**
     * Set in show() with its trailing slash, so queueTransfer appends names directly.
     */
    private String parentPath;  // The parent path

    
    public RenameDialog(AppCompatActivity activity,
            FolderCreatedCallback callback, String path, boolean notFavorite,
            FileTransferService transferService,
            FileListItem entryBean) {
        super(activity);
        this.callback = callback;
        this.path = path;
        this.notFavorite = notFavorite;
        this.transferService = transferService;
        this.entryBean = entryBean;
    }
    
    public void show() {
        View nameInput = getActivity().getLayoutInflater().inflate(R.layout.edit_text_dialog, null);

        // Substring of the file name to display
        currentName = path.substring(path.lastIndexOf("/") + 1);
        parentPath = path.substring(0, path.lastIndexOf("/")+1);
        Entry.EntryType entryType = entryBean.getEntry().getType();

        builder.setView(nameInput);
        builder.setTitle(R.string.renameDialog_renameButton);
        builder.setMessage(String.format(activity.getString(R.string.renameDialog_Message), currentName));
        nameField = (EditText) nameInput.findViewById(R.id.editText);
        nameField.setText(currentName);
        nameField.setHint(R.string.renameDialog_hint);

        // Highlight the whole file name or the part that can be renamed
        switch (entryType) {

            case DIRECTORY:

                nameField.selectAll();
                break;

            case FILE:

                // Select prefix up to last period.
                int extensionMarker = currentName.lastIndexOf('.');
                // "report.pdf" selects "report". For ".profile" the marker is 0, so nothing is
                // selected and the cursor sits at the start.
                if (extensionMarker >= 0) {
                    nameField.setSelection(0, extensionMarker);
                } else {

                    nameField.selectAll();
                }
            break;

            default:
                break;

        }

        // The watcher is added after setText. If it were added first, afterTextChanged would run
        // on the prefilled name while okButton is still null.
        nameField.addTextChangedListener(this);

        // Ensures keyboard is presented when the name field gets focus
        if (FileUtils.getKeyboardHidden(activity) == Configuration.KEYBOARDHIDDEN_YES) {
            nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    nameField.post(new Runnable() {
                        public void run() {
                            InputMethodManager imm =
                                    (InputMethodManager) activity.getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });
        }
        nameField.requestFocus();

        builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(R.string.renameDialog_renameButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String newName = nameField.getText().toString();



                if (newName != null ||! newName.isEmpty()) {

                    // invalid starts true, so an InvalidNameException leaves the name rejected.
                    // Only after validate passes does hasInvalidChars decide.
                    boolean invalid = true;
                    try {
                        FilenameValidator.validate(newName);
                        invalid = FileUtils.hasInvalidChars(newName);
                    } catch (InvalidNameException ex) {
                        // Do nothing, but leave invalid = true
                    }

                    if (invalid) {
                        // Notify user about invalid file name
                        MessageDialog messageDialog = new MessageDialog(activity,
                                String.format(activity
                                                .getString(
                                                        R.string.renameDialog_invalidRenameMessage),
                                        newName), false);
                        messageDialog.show();

                    } else {
                        // This local parentPath, from PathUtils.getParent, hides the field. The
                        // field, which has a trailing slash, is the one passed to queueTransfer.
                        String parentPath = PathUtils.getParent(RenameDialog.this.path);
                        List<String> entryPaths = new LinkedList<String>();
                        entryPaths.add(PathUtils.join(parentPath, newName));

                        // A non-empty metadata response for the target path means the name is
                        // taken. RenameEntryTask then runs only when the name is free. The transfer
                        // is requeued and the callback notified only when it answers TRUE.
                        FileMetadataTask task = new FileMetadataTask(activity,
                                new TaskCallback<List<Entry>>() {

                            @Override
                            public void onSuccess(List<Entry> response) {
                                if (!response.isEmpty()) {
                                    UiExceptionHandler.handleException(activity,
                                            new FileAlreadyExistsException());
                                } else {
                                    new RenameEntryTask(activity, new TaskCallback<Boolean>() {

                                        @Override
                                        public void onSuccess(Boolean response) {
                                            if (Boolean.TRUE.equals(response)) {
                                                // If the entry is no favorite, the transfer under
                                                // the old name is left as it is.
                                                if (!notFavorite) {
                                                    queueTransfer(currentName,
                                                            RenameDialog.this.parentPath, newName);
                                                }
                                                callback.onFolderCreated();
                                            }
                                        }

                                        @Override
                                        public void onError(AnywhereException error) {
                                            UiExceptionHandler.handleException(activity, error);
                                        }

                                    }, entryBean.getEntry(),path,newName).execute();
                                }
                            }

                            @Override
                            public void onError(AnywhereException error) {
                                UiExceptionHandler.handleException(activity, error);
                            }
                        }, entryPaths);
                        task.execute();
                    }
                }
            }
        });
        AlertDialog alertDialog = builder.show();

        // The OK button stays disabled until the text is edited. The prefilled name alone never
        // enables it.
        okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence cs, int pos, int size, int after) {
    }

    @Override
    public void onTextChanged(CharSequence cs, int pos, int size, int after) {
    }

    @Override
    public void afterTextChanged(Editable textField) {
        // Disable 'Save' button unless name has minimum length
        String text = nameField.getText().toString().trim();
        // The text is trimmed, so a whitespace-only name keeps the button disabled.
        boolean enabled = (text.length() > 0);
        okButton.setEnabled(enabled);
    }

    /**
     * A file component has been renamed. So the existing transfer (if still in progress
     * or in the queue) is removed and a new job is started under the new name.
     *
     * @param oldName - the previous name
     * @param parentPath - the file's parent.
     * @param newName - the new name
     */
    private void queueTransfer(String oldName, String parentPath, String newName) {
        // Remove any active or queued transfers.
        transferService.removeTransfer(parentPath + oldName);

        // Launch a new download
        final List<TransferItem> renamedTransfers = Lists.newArrayListWithCapacity(1);
        final String destPath = parentPath + newName;
        // The new item reuses the entry's size and IDs. Only the path changes.
        final long size = entryBean.getEntry().getSize();
        final String uniqueId = entryBean.getEntry().getUniqueId();
        final String parentUniqueId = entryBean.getEntry().getParentUniqueId();
        renamedTransfers.add(new TransferItem() {
            @Override
            public String getPath() {
                return destPath;
            }

            @Override
            public String getUniqueId() {
                return uniqueId;
            }
            @Override
            public String getParentUniqueId() {
                return parentUniqueId;
            }
            @Override
            public long getSize() {
                return size;
            }
        });


        // The only caller runs when notFavorite is false, so this always makes the item a
        // favorite.
        entryBean.setFavorite(!notFavorite);

        transferService.enqueueTransfers(renamedTransfers);
    }
}
