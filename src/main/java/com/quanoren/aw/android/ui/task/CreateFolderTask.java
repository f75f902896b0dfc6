/*
 * Background task that asks the server to create the folder name under path and reports a Boolean
 * to its callback.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.rest.RestWrapper;

public class CreateFolderTask extends BaseTask<Boolean> {

    private final String path;
    private final String name;

    public CreateFolderTask(AppCompatActivity context, TaskCallback<Boolean> callback,
                           String path, String name) {
        super(context, callback);
        this.path = path;
        this.name = name;
    }

    @Override
    protected TaskResult<Boolean> computeResult() {
        TaskResult<Boolean> result;
        try {
            HcpAnywhereApplication application =
                (HcpAnywhereApplication) getContext().getApplication();
            RestWrapper restWrapper = application.getClientSettings();
            // Any non-null return counts as success; the returned folder object itself is not
            // passed on.
            Object folder = restWrapper.createFolder(getContext(), path, name);
            // False means the server refused the name (its dialog is shown); failures are reported
            // as errors instead of false, so certificate dialogs still apply.
            result = (folder != null) ? new TaskResult<>(true) : new TaskResult<>(false);
        } catch (AnywhereException e) {
            // The exception is returned inside the result rather than thrown, so it reaches the
            // callback's error path.
            result = new TaskResult<>(e);
        }
        return result;
    }

}
