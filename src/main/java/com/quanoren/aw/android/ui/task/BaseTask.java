/*
 * Runs a subclass's computeResult on a background AsyncTask thread and routes the returned
 * TaskResult back on the UI thread through handleResult. A value goes to the callback's onSuccess
 * and an ordinary error to onError. A ServerCertificateException opens a certificate dialog, whose
 * answer ends either in onError or, when an untrusted chain is accepted, in a rerun of the same
 * work on a fresh AsyncTask. Because a restart swaps the AsyncTask, it is read and replaced only
 * through synchronized accessors.
 */
package com.quanoren.aw.android.ui.task;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.CertificateValidationException;
import com.quanoren.aw.android.api.exception.ServerCertificateException;
import com.quanoren.aw.android.api.rest.UntrustedChainException;
import com.quanoren.aw.android.ui.dialog.InvalidCertificateDialog;
import com.quanoren.aw.android.ui.dialog.ServerCertificateCallback;
import com.quanoren.aw.android.ui.dialog.UntrustedCertDialog;

import java.security.cert.X509Certificate;

/**
 * Abstract superclass for I/O tasks.
 */
public abstract class BaseTask<T> {

    private final AppCompatActivity context;
    private final TaskCallback<T> callback;
    /**
     * Replaced by createAsyncTask on each restart, since an AsyncTask instance can be executed
     * only once.
     */
    private AsyncTask<Void, Void, TaskResult<T>> asyncTask;

    public BaseTask(AppCompatActivity context, TaskCallback<T> callback) {
        this.context = context;
        this.callback = callback;
        // Created here so that getStatus, isCancelled and cancelTask work before execute is
        // called.
        createAsyncTask();
    }

    public final AsyncTask.Status getStatus() {
        return getAsyncTask().getStatus();
    }

    public final boolean isCancelled() {
        return getAsyncTask().isCancelled();
    }

    public final void execute() {
        // Calling this twice on the same AsyncTask throws IllegalStateException; only restartTask
        // builds a new one before executing again.
        getAsyncTask().execute();
    }

    public final boolean cancelTask(boolean mayInterruptIfRunning) {
        return getAsyncTask().cancel(mayInterruptIfRunning);
    }

    /**
     * Called on the UI thread from onPostExecute; getError is checked first, so a result carrying
     * an error never reaches onSuccess.
     */
    protected void handleResult(TaskResult<T> result) {
        AnywhereException error = result.getError();
        if (error != null) {
            if (error instanceof ServerCertificateException) {
                // Untrusted chain: the user may accept the certificates and retry, or reject them.
                if (error.getCause() instanceof UntrustedChainException) {
                    handleCertificates((ServerCertificateException) error);
                } else if (error.getCause() instanceof CertificateValidationException) {
                    handleLoginRequired((ServerCertificateException) error);
                }
            } else {
                callback.onError(error);
            }
        } else {
            callback.onSuccess(result.getValue());
        }
    }

    /**
     * Runs on the background thread through doInBackground; subclasses report an AnywhereException
     * by returning it inside the TaskResult.
     */
    protected abstract TaskResult<T> computeResult();

    protected AppCompatActivity getContext() {
        return context;
    }

    protected TaskCallback<T> getCallback() {
        return callback;
    }

    /**
     * A fresh AsyncTask is needed because the finished one cannot be executed again; the same
     * fields feed computeResult, so the work repeats with the same inputs.
     */
    private void restartTask() {
        createAsyncTask();
        execute();
    }

    private synchronized AsyncTask<Void, Void, TaskResult<T>> getAsyncTask() {
        return asyncTask;
    }

    private synchronized void createAsyncTask() {
        asyncTask = new AsyncTask<Void, Void, TaskResult<T>>() {
            @Override
            protected TaskResult<T> doInBackground(Void... voids) {
                return computeResult();
            }

            @Override
            protected void onPostExecute(TaskResult<T> result) {
                super.onPostExecute(result);
                handleResult(result);
            }
        };
    }

    private void handleCertificates(final ServerCertificateException error) {
        X509Certificate[] certs = error.getCertificates();
        // Without any certificates there is nothing to show, so no dialog opens.
        if ((certs != null) && (certs.length > 0)) {
            UntrustedCertDialog dialog =
                new UntrustedCertDialog(context, new ServerCertificateCallback() {
                    @Override
                    public void onAccept() {
                        // Accepting reruns the whole task from the start rather than resuming it.
                        restartTask();
                    }

                    @Override
                    public void onReject() {
                        callback.onError(error);
                    }

                    @Override
                    public void onError(AnywhereException e) {
                        callback.onError(e);
                    }
                }, certs);
            dialog.show();
        }
    }

    private void handleLoginRequired(final ServerCertificateException error) {
        CertificateValidationException cve =
            (CertificateValidationException) error.getCause();
        // The dialog is built from the validation cause, but rejecting reports the original
        // wrapping exception rather than that cause.
        InvalidCertificateDialog dialog =
            new InvalidCertificateDialog(context, new ServerCertificateCallback() {
                @Override
                public void onAccept() {
                }

                @Override
                public void onReject() {
                    callback.onError(error);
                }

                @Override
                public void onError(AnywhereException e) {
                    callback.onError(e);
                }
            }, cve);
        dialog.show();
    }

}
