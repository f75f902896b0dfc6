package com.quanoren.aw.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.AuthProvider.ProviderKind;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.SessionExpiredException;
import com.quanoren.aw.android.ui.activity.AnywhereBaseActivity;
import com.quanoren.aw.android.ui.activity.SaveToAnywhereActivity;
import com.quanoren.aw.android.ui.task.StringArgTask;
import com.quanoren.aw.android.ui.task.RegisterTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.NetworkUtils;
import com.quanoren.aw.android.util.UiExceptionHandler;

import sg.edu.nus.nbox.R;

/**
 * The AuthenticationDialog is shown when the application needs to authenticate a user.
 */
public class AuthenticationDialog extends BaseDialog {

    /** Reference to dialog. */
    private AlertDialog dialog;

    /** Reference to authentication listener. */
    private final AuthenticationCallback listener;

    /**
     * Constructs a new {@link AuthenticationDialog}.
     * 
     * @param activity the activity
     * @param listener the authentication callback
     */
    public AuthenticationDialog(AppCompatActivity activity, AuthenticationCallback listener) {
        // The icon and title are fixed. The listener is told only on success or, from
        // SaveToAnywhereActivity, on cancel.
        super(activity, R.drawable.ic_alert_dialog, R.string.authenticationDialog_title);
        this.listener = listener;
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        // Create view from custom layout
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent view, as it is handed to the builder below.
        View loginView = inflater.inflate(R.layout.activity_ad_login, null);

        // the login layout is shared, so the views not needed by this dialog are hidden
        loginView.findViewById(R.id.txtServer).setVisibility(View.GONE);
        loginView.findViewById(R.id.txtDomain).setVisibility(View.GONE);
        loginView.findViewById(R.id.btnRegister).setVisibility(View.GONE);
        loginView.findViewById(R.id.btnBack).setVisibility(View.GONE);

        final EditText usernameField = (EditText) loginView.findViewById(R.id.txtUsername);
        // A null or empty stored username counts as missing, so the field stays visible for entry.
        String username = AppSettings.getInstance(activity).getUsername();
        final boolean hasUsername = !TextUtils.isEmpty(username);

        // if username already exists then hide the username field but keep the value in it
        if (hasUsername) {
            usernameField.setVisibility(View.GONE);
            // The value stays in the hidden field so the click handler reads it the same way as
            // typed input.
            usernameField.setText(username, TextView.BufferType.EDITABLE);
        }

        // setup the password field
        final EditText passwordField = (EditText) loginView.findViewById(R.id.txtPassword);

        // create dialog and add view
        builder.setView(loginView);
        builder.setCancelable(false);

        // The positive button's click listener is set once the dialog is shown
        builder.setPositiveButton(R.string.authenticationDialog_reauthButton, null);

        // Only SaveToAnywhereActivity can cancel the authentication.
        if (activity instanceof SaveToAnywhereActivity) {
            builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();
                }
            });
        }

        // Kept in a field so the task callbacks can dismiss it.
        dialog = builder.show(); // show the dialog

        // Set the focus properly based on if a username was pre-populated or not
        if (hasUsername) {
            passwordField.requestFocus();
        } else {
            usernameField.requestFocus();
        }

        // When no hardware keyboard is out, show the soft keyboard once the field gains focus.
        if (FileUtils.getKeyboardHidden(activity) == Configuration.KEYBOARDHIDDEN_YES) {
            passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean gainFocus) {
                    // Posted so the keyboard request runs after the focus change has been handled.
                    passwordField.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm =
                                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                };
            });
        }

        // Override positive button here to keep the dialog from closing
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings settings = AppSettings.getInstance(activity);

                String server = settings.getServer();
                // The username is trimmed, but the password is used exactly as typed.
                String username = usernameField.getText().toString().trim();
                String password = passwordField.getText().toString();

                // Cleared on every click, before any check, so a rejected or failed attempt must
                // be retyped.
                passwordField.setText("");

                NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(activity);
                // With no network the dialog stays open and a message is shown on top of it.
                if (!networkType.equals(NetworkUtils.NetworkType.NONE)) {

                    // The server comes from settings. An empty server, username or password all
                    // give the same invalid-token message and leave the dialog open.
                    if (server.length() > 0 && username.length() > 0 && password.length() > 0) {
                        RegisterTask task =
                                new RegisterTask(new TaskCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        dialog.dismiss();
                                        // The policy runs before the listener is told of success.
                                        AnywhereBaseActivity.enforceMdmPolicy(activity);
                                        listener.onSuccess();
                                    }

                                    @Override
                                    public void onError(AnywhereException exception) {
                                        // An expired session is passed on to the exception
                                        // handler again after closing this dialog
                                        if (exception instanceof SessionExpiredException) {
                                            dialog.dismiss();
                                            UiExceptionHandler.handleException(activity,
                                                    new SessionExpiredException(settings.getApiVersion()));
                                        } else {
                                            // Other errors leave this dialog open so the user can
                                            // retry.
                                            UiExceptionHandler.showErrorMessage(activity,
                                                    StringArgTask.AuthMode.AUTHENTICATION.toString()
                                                            .toLowerCase(),
                                                    exception.getErrorCode(),
                                                    exception);
                                        }
                                    }
                                }, server, username, password, activity);
                        // The credentials travel inside the task, and authenticate gets only the
                        // stored provider type, provider kind and server.
                        FileBrowserUtils.authenticate(activity, settings.getAuthProviderType(),
                                ProviderKind.ACTIVE_DIRECTORY,
                                task, settings.getServer());
                    } else {
                        new MessageDialog(activity,
                                activity.getString(R.string.authentication_invalid_token),
                                false).show();
                    }
                } else {
                    new MessageDialog(activity,
                            activity
                                    .getString(R.string.authenticationDialog_networkNotAvailableMessage),
                            false).show();
                }
            }
        });
    }
}
