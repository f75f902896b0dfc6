package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.api.exception.CertificateValidationException;
import com.quanoren.aw.android.ui.activity.ViewInvalidCertificateActivity;
import com.quanoren.aw.android.util.FileBrowserUtils;

import sg.edu.nus.nbox.R;

/**
 * The InvalidCertificateDialog is shown when an invalid certificate is obtained.
 */
public class InvalidCertificateDialog extends BaseDialog {

    /** Reference to server certificate callback. */
    private final ServerCertificateCallback listener;

    /** Reference to certificate validation exception. */
    private final CertificateValidationException validationError;

    /** Reference to dialog. */
    private AlertDialog dialog;

    /**
     * Constructs a new {@link InvalidCertificateDialog}.
     * 
     * @param activity the activity
     * @param callback the server certificate callback
     * @param validationError the certificate validation exception
     */
    public InvalidCertificateDialog(AppCompatActivity activity, ServerCertificateCallback callback,
            CertificateValidationException validationError) {
        super(activity, R.drawable.ic_alert_dialog, R.string.invalidCertificateDialog_title);
        listener = callback;
        this.validationError = validationError;
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        builder.setMessage(validationError.getDescription());

        // "OK" button to dismiss dialog
        builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The qualified name is needed because the click parameter named dialog hides the
                // field. The field is set at the end of show, before any click can happen.
                InvalidCertificateDialog.this.dialog.dismiss();
                listener.onReject();
            }
        });

        final String certificateChain;
        // The view button appears only when the exception carries a chain. The chain is described
        // once here, not on click.
        if (validationError.getCertificateChain() != null) {
            certificateChain =
                    FileBrowserUtils.describeCertificates(validationError.getCertificateChain(), activity
                            .getApplicationContext());

            builder.setNeutralButton(R.string.invalidCertificateDialog_viewCert, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity, ViewInvalidCertificateActivity.class);

                    // The description is passed as a string extra under this key.
                    intent.putExtra("cert_chain_key", certificateChain);
                    activity.startActivity(intent);

                    // The viewer is started before this dialog closes and before the listener
                    // hears onReject.
                    InvalidCertificateDialog.this.dialog.dismiss();
                    listener.onReject();
                }
            });
        }

        this.dialog = builder.show();
    }
}
