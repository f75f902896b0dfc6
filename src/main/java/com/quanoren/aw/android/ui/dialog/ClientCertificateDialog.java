package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.AuthProvider.ProviderKind;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.ClientCertificateException;
import com.quanoren.aw.android.api.exception.GenericApiError;
import com.quanoren.aw.android.api.exception.SessionExpiredException;
import com.quanoren.aw.android.ui.activity.AnywhereBaseActivity;
import com.quanoren.aw.android.ui.activity.SaveToAnywhereActivity;
import com.quanoren.aw.android.ui.task.StringArgTask;
import com.quanoren.aw.android.ui.task.RegisterWithTokenTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.NetworkUtils;
import com.quanoren.aw.android.util.UiExceptionHandler;

import sg.edu.nus.nbox.R;

/**
 * The ClientCertificateDialog is shown when the application needs to obtain a client certificate.
 */
public class ClientCertificateDialog extends BaseDialog {

    /** Reference to dialog. */
    private AlertDialog dialog;

    /** Reference to authentication listener. */
    private final AuthenticationCallback listener;

    /** The error message. */
    private String errorMessage;

    /**
     * Constructs a new {@link ClientCertificateDialog}.
     * 
     * @param activity the activity
     * @param listener the authentication callback
     * @param errorMessage the error message
     */
    public ClientCertificateDialog(AppCompatActivity activity, AuthenticationCallback listener,
            String errorMessage) {
        // The shown text is whatever error the caller passes. showError makes a fresh instance for
        // each new error.
        super(activity, R.drawable.ic_alert_dialog, R.string.errorMessageBox_title);
        this.listener = listener;
        this.errorMessage = errorMessage;
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        // create dialog and add view
        builder.setMessage(errorMessage);
        builder.setCancelable(false);

        // The positive button's click listener is set once the dialog is shown
        builder.setPositiveButton(R.string.dialog_close_button, null);

        // Only SaveToAnywhereActivity can cancel the authentication.
        if (activity instanceof SaveToAnywhereActivity) {
            builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();
                }
            });
        }

        // Kept in a field so the chooser and task callbacks can dismiss it.
        dialog = builder.show(); // show the dialog

        // Override positive button here to keep the dialog from closing
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(activity);
                // With no network a new instance of this dialog is shown while this one stays
                // open.
                if (!networkType.equals(NetworkUtils.NetworkType.NONE)) {
                    AppSettings settings = AppSettings.getInstance(activity);
                    chooseCertificate(settings);
                } else {
                    showError(activity
                            .getString(R.string.authenticationDialog_networkNotAvailableMessage));
                }
            }
        });
    }

    /**
     * Choose certificate.
     * 
     * @param settings the settings
     */
    private void chooseCertificate(final AppSettings settings) {
        // The stored alias, possibly null, is passed to the chooser as the preselected choice,
        // with the server as host.
        final String alias = settings.getCertificateAlias();

        // present Android certificate chooser to get the certificate alias
        KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {

            @Override
            public void alias(String certAlias) {
                // Dismissed on every chooser result, including when no certificate was picked.
                dialog.dismiss();

                // A null alias means the chooser closed without a choice.
                if (certAlias != null) {
                    // save the cert alias
                    settings.setCertificateAlias(certAlias);

                    // run submitCertificate on main thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitCertificate(true, settings);
                        }
                    });

                    // No certificate was chosen by the user
                } else if (! activity.isFinishing()) {
                    // No error is shown when the activity is already finishing.
                    String errorMessage =
                            FileBrowserUtils.getStringResource(activity,
                                    "no_cert_selected");
                    showError(errorMessage);
                }
            }
        }, null, null, settings.getServer(), -1, alias);
    }

    /**
     * Submit certificate.
     * 
     * @param clientCertAuthRequested flag passed by the caller; not used
     * @param settings the settings
     */
    private void submitCertificate(boolean clientCertAuthRequested, final AppSettings settings) {
        // No username or password is passed. The chosen alias was saved to settings before this
        // runs.
        RegisterWithTokenTask task =
                new RegisterWithTokenTask(new TaskCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        dialog.dismiss();
                        AnywhereBaseActivity.enforceMdmPolicy(activity);
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(AnywhereException exception) {
                        // ApiError is wrapped before the checks below, so it is classed by the
                        // wrapper's type.
                        if (exception instanceof ApiError) {
                            exception = new GenericApiError(exception);
                        }

                        // This default survives only in the expired-session branch, where
                        // showError still runs after the handler.
                        String errorMessage =
                                FileBrowserUtils.getStringResource(activity,
                                        "errorMessageBox_unknownErrorMessage");
                        if (exception instanceof SessionExpiredException) {
                            // an expired session is passed on to the exception handler
                            UiExceptionHandler.handleException(activity,
                                    new SessionExpiredException(settings.getApiVersion()));
                        } else if (exception instanceof ClientCertificateException) {
                            // Clearing the alias means the next chooser opens with nothing
                            // preselected.
                            clearCertificateAlias(settings);
                            errorMessage =
                                    UiExceptionHandler.buildErrorMessage(activity, "",
                                            "invalid_client_cert", exception);
                        } else {
                            errorMessage =
                                    UiExceptionHandler.buildErrorMessage(activity,
                                            StringArgTask.AuthMode.AUTHENTICATION.toString().toLowerCase(),
                                            exception.getErrorCode(), exception);
                        }

                        // Every error, including an expired session, ends with a new certificate
                        // dialog.
                        showError(errorMessage);
                    }
                }, settings.getServer(), activity);
        FileBrowserUtils.authenticate(activity, settings.getAuthProviderType(), ProviderKind.ACTIVE_DIRECTORY, task,
                settings.getServer());
    }

    /**
     * Show error.
     * 
     * @param errorMessage the error message
     */
    private void showError(final String errorMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity must implement AuthenticationCallback or this cast fails. The new
                // dialog reports to the activity, not to this dialog's listener.
                new ClientCertificateDialog(activity, (AuthenticationCallback) activity,
                        errorMessage).show();
            }
        });
    }

    /**
     * Clear the Android Certificate Chooser alias value from the application settings.
     * 
     * @param settings the settings to clear
     */
    private void clearCertificateAlias(AppSettings settings) {
        settings.setCertificateAlias(null);
    }
}
