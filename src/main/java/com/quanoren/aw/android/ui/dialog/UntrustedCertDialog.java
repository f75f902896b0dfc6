package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.util.FileBrowserUtils;

import java.security.cert.X509Certificate;

import sg.edu.nus.nbox.R;

/**
 * Shows the server certificate chain and lets the user accept it. Accepting stores the chain in
 * the application, and Cancel reports onReject.
 */
public class UntrustedCertDialog extends BaseDialog {

    private final ServerCertificateCallback callback;
    private final X509Certificate[] certificates;
    private AlertDialog dialog;

    /**
     * Constructs a new instance with the provided parameters.
     *
     * @param activity The context for which to display the dialog.
     */
    public UntrustedCertDialog(AppCompatActivity activity, ServerCertificateCallback callback,
            X509Certificate[] certificates) {
        super(activity, R.drawable.ic_alert_dialog, R.string.untrustedCertificateDialog_title);
        this.callback = callback;
        this.certificates = certificates;
    }
    
    public void show() {
        View certificateView = activity.getLayoutInflater().inflate(R.layout.untrusted_certificate_dialog,
                null);

        TextView header = (TextView) certificateView.findViewById(R.id.txtCertificateHeader);
        header.setText(activity.getString(R.string.untrustedCertificateDialog_header));

        TextView certInfo = (TextView) certificateView.findViewById(R.id.txtCertificateDetails);
        certInfo.setText(FileBrowserUtils.describeCertificates(certificates, activity));
        // Scrolling lets a long chain fit in the dialog.
        certInfo.setMovementMethod(new ScrollingMovementMethod());

        builder.setView(certificateView);
        builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any failure while storing the chain goes to onError, with errors that
                        // are not an AnywhereException wrapped in ApiError. onAccept runs only after
                        // the chain is stored and the dialog dismissed.
                        try {
                            HcpAnywhereApplication app = (HcpAnywhereApplication) activity.getApplication();
                            app.updateServerCertificates(certificates);
                            // This is the dialog field assigned below, not the listener's
                            // parameter, which hides it.
                            UntrustedCertDialog.this.dialog.dismiss();
                            callback.onAccept();
                        } catch (Exception error) {
                            if (error instanceof AnywhereException) {
                                callback.onError((AnywhereException) error);
                            } else {
                                callback.onError(new ApiError(error));
                            }
                        }
                    }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onReject();
            }
        });

        dialog = builder.show();
    }
}
