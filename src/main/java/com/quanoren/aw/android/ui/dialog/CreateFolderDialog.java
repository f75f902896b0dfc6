/*
 * Asks the user for a folder name and creates it under the given parent path through a
 * CreateFolderTask. The dialog watches its own text field. show builds the view and buttons, and
 * only after the dialog is shown does it look up the positive button and disable it.
 * afterTextChanged then enables that button once the trimmed text is non-empty. The name is
 * checked again on click before the task runs, and the listener hears only of a confirmed
 * creation.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.ui.task.CreateFolderTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.filenames.FilenameValidator;
import com.quanoren.filenames.InvalidNameException;

import sg.edu.nus.nbox.R;

/**
 * The CreateFolderDialog is shown to create a folder.
 */
public class CreateFolderDialog extends BaseDialog implements TextWatcher {

    /** Reference to folder creation listener. */
    private final FolderCreatedCallback listener;

    /** The parent path. */
    private final String parentPath;

    /** Reference to edit text input field. */
    private EditText input;
    
    /** Reference to positive button. */
    private Button positiveButton;

    /**
     * Instantiates a new {@link CreateFolderDialog}.
     * 
     * @param activity the activity
     * @param listener the folder creation listener
     * @param parentPath the parent path
     */
    public CreateFolderDialog(AppCompatActivity activity, FolderCreatedCallback listener,
            String parentPath) {
        // Uses the builder-only constructor, so no icon is set here and the title is set later in
        // show.
        super(activity);
        this.listener = listener;
        this.parentPath = parentPath;
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.edit_text_dialog, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.createFolderDialog_createFolderButton);

        // Configure the input text
        input = (EditText) dialogView.findViewById(R.id.editText);

        input.setHint(R.string.createFolderDialog_hint);
        // Registering this object as the watcher lets afterTextChanged drive the positive button,
        // which is assigned only once the dialog has been shown.
        input.addTextChangedListener(this);

        // When no hardware keyboard is out, show the soft keyboard once the field gains focus.
        if (FileUtils.getKeyboardHidden(activity) == Configuration.KEYBOARDHIDDEN_YES) {
            // The listener reacts to focus being gained and lost, since gainFocus is not checked.
            // Posting queues the keyboard call on the UI thread instead of running it inside the
            // focus change.
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean gainFocus) {
                    input.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm =
                                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                };
            });
        }
        // Focus is requested after the listener is attached, so when no hardware keyboard is out
        // this first focus also raises the soft keyboard.
        input.requestFocus();

        builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore
            }
        }).setPositiveButton(R.string.createFolderDialog_createFolderButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The raw text is used, not the trimmed text that enabled the button, so a name
                // such as " a" reaches validation with its leading space.
                String folderName = input.getText().toString();

                // validation is done when creating button, but just to be safe
                if (folderName != null || !folderName.isEmpty()) {
                    boolean valid = false;
                    try {
                        // A thrown InvalidNameException leaves valid false. A name that passes
                        // must also have no invalid characters per hasInvalidChars, so both checks
                        // must pass before the task runs.
                        FilenameValidator.validate(folderName);
                        // valid only if the name has no invalid characters
                        valid = !FileUtils.hasInvalidChars(folderName);
                    } catch (InvalidNameException e) {
                        // if an exception is thrown the
                        // folder Name is Invalid
                    }

                    if (valid) {

                        new CreateFolderTask(activity, new TaskCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean created) {
                                // A null or false result counts as not created, and the listener
                                // is not called.
                                if (Boolean.TRUE.equals(created)) {
                                    listener.onFolderCreated();
                                }
                            }

                            @Override
                            public void onError(AnywhereException exception) {
                                UiExceptionHandler.handleException(activity, exception);
                            }
                        }, parentPath, folderName).execute();


                    } else {
                        // An invalid name is shown inside the formatted message, and the false
                        // flag means closing this message leaves the activity open.
                        new MessageDialog(
                                activity,
                                String.format(
                                        activity.getString(R.string.createFolderDialog_invalidFolderNameMessage),
                                        folderName), false).show();
                    }
                }

            }
        });

        AlertDialog dialog = builder.show();
        // The button exists only after show, and it starts disabled because the field starts
        // empty.
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
    }


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {	
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Whitespace-only input such as "   " trims to length 0 and keeps the button disabled.
		String applyName = input.getText().toString().trim();
		boolean enable = applyName.length() > 0;
		positiveButton.setEnabled(enable);	
	}

}
