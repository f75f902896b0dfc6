/*
 * Registers with an access code for target, using the given username and password, on the
 * background thread and reports only success or failure. StringArgTask wraps its callback in
 * ProgressCallback. That wrapper shows a non-cancellable spinner dialog from construction until
 * either outcome arrives, then forwards the outcome.
 */
package com.quanoren.aw.android.ui.task;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;

public class RegisterTask extends StringArgTask {

    private final String username;
    private final String password;

    public RegisterTask(TaskCallback<Void> callback, String target, String username,
                        String password, AppCompatActivity context) {
        super(callback, target, context);
        this.username = username;
        this.password = password;
    }

    @Override
    protected TaskResult<Void> computeResult() {
        TaskResult<Void> result;
        try {
            HcpAnywhereApplication application =
                (HcpAnywhereApplication) getContext().getApplication();
            // Any AnywhereException thrown here, certificate ones included, lands in the catch
            // below and goes through BaseTask's handling.
            application.registerWithAccessCode(getContext(), target, username, password);
            // The cast selects the value constructor; a bare null would be ambiguous against the
            // AnywhereException overload.
            result = new TaskResult<>((Void) null);
        } catch (AnywhereException e) {
            result = new TaskResult<>(e);
        }
        return result;
    }

    public static class ProgressCallback implements TaskCallback<Void> {

        private final ProgressDialog dialog;
        private final TaskCallback<Void> callback;

        public ProgressCallback(AppCompatActivity context, TaskCallback<Void> callback) {
            this.callback = callback;
            // Shown as soon as the callback is constructed, before the task executes;
            // setCancelable(false) stops the user from dismissing it, so it stays up until
            // onSuccess or onError.
            this.dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        public void onSuccess(Void empty) {
            dismissDialog();
            callback.onSuccess(empty);
        }

        @Override
        public void onError(AnywhereException error) {
            dismissDialog();
            callback.onError(error);
        }

        private void dismissDialog() {
            dialog.dismiss();
        }
    }

}
