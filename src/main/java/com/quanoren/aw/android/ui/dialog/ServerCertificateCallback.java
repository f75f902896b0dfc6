/*
 * Three outcomes, one method each; an error carries an AnywhereException rather than a plain
 * rejection.
 */
package com.quanoren.aw.android.ui.dialog;

import com.quanoren.aw.android.api.exception.AnywhereException;

/**
 * The answer to a dialog about the server's certificate: accepted (trust it, or delete it), or
 * rejected (the dialog closed without it), or an error on the way.
 */
public interface ServerCertificateCallback {
    void onAccept();

    void onReject();

    void onError(AnywhereException e);
}
