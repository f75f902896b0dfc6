/*
 * Base for Void-result tasks that act on one string target and report through a progress-dialog
 * callback.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.api.exception.AnywhereException;

/**
 * Abstract superclass for tasks which operate on a single string.
 */
public abstract class StringArgTask extends BaseTask<Void> {

    protected final String target;

    public enum AuthMode { REGISTRATION, AUTHENTICATION }

    public StringArgTask(TaskCallback<Void> delegateCallback, String target,
                         AppCompatActivity context) {
        // Constructing any subclass therefore shows the dialog; deliverError also dismisses it.
        super(context, new RegisterTask.ProgressCallback(context, delegateCallback));
        this.target = target;
    }

    public void deliverError(AnywhereException e) {
        getCallback().onError(e);
    }

}
