package com.quanoren.aw.android.ui.dialog;

/**
 * The listener AuthenticationCallback is used for authentication callbacks.
 */
public interface AuthenticationCallback {

    /**
     * Authentication is a success.
     */
    public void onSuccess();

    /**
     * Authentication is cancelled.
     */
    public void onCancel();
}
