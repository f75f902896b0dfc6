/*
 * Shows the stored server certificate chain as text and lets the user delete it after confirming
 * in a dialog. Failures while loading or deleting raise AnywhereException, which shows a generic
 * error dialog with a step-specific title and is logged. Only the load failure passes true as the
 * dialog's finish flag. The up arrow closes the screen.
 */
package com.quanoren.aw.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.ui.dialog.DeleteCertificateDialog;
import com.quanoren.aw.android.ui.dialog.ServerCertificateCallback;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;

import sg.edu.nus.nbox.R;

/**
 * The activity responsible for displaying the details of the current SSL certificate in use.
 */
public class ViewCurrentCertificateActivity extends AnywhereBaseActivity implements View.OnClickListener {
    /**
     * The logger
     */
    private static final TaggedLogger logger = TaggedLogger.forTag("ViewCertificate");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.view_certificate);
        Button deleteButton = (Button) findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);

        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        try {
            // The certificates are turned into a description string and then shown. An
            // AnywhereException from either step lands in the catch below.
            String certs = FileBrowserUtils.describeCertificates(settings.getServerCertificates(), this);
            FileBrowserUtils.showCertificateChain(ViewCurrentCertificateActivity.this, certs);
        } catch (AnywhereException ex) {
            // Passes true here, while the delete failure passes false, so after a delete error the
            // screen stays open.
            showErrorDialog(ex,
                    getString(R.string.viewServerCertificate_viewError), true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDelete:
                // Ask for confirmation, then delete the certificate and close this screen.
                new DeleteCertificateDialog(this, new ServerCertificateCallback() {
                    // onError and onReject do nothing, so rejecting the dialog leaves this screen
                    // as it was.
                    @Override
                    public void onError(AnywhereException ex) {
                    }

                    @Override
                    public void onAccept() {
                        try {
                            // finish runs only if clearing returned without an exception. A failed
                            // delete keeps the screen open and shows the error.
                            getAnywhereApplication().clearServerCertificate();
                            finish();
                        } catch (AnywhereException ex) {
                            showErrorDialog(ex,
                                    getString(R.string.viewServerCertificate_deleteError), false);
                        }
                    }

                    @Override
                    public void onReject() {
                    }
                }).show();
                break;
        }
    }

    private void showErrorDialog(AnywhereException ex, String title, boolean finish) {
        // The dialog always shows the generic unknown-error text. The exception itself goes only
        // to the log.
        new MessageDialog(this, R.string.errorMessageBox_unknownErrorMessage, title, finish).show();
        logger.log(LogLevel.ERROR, "An unhandled exception occurred", ex);
    }
}
