package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;

public class FetchStringTask extends BaseTask<String> {

    private String path;
    private long timestamp;

    public FetchStringTask(TaskCallback<String> delegateCallback, String path, long timestamp,
                           AppCompatActivity context) {
        super(context, delegateCallback);
        this.path = path;
        this.timestamp = timestamp;
    }

    /**
     * Passes path and timestamp through unchanged. The token is the success value, and an
     * AnywhereException becomes a failed result.
     */
    @Override
    protected TaskResult<String> computeResult() {
        TaskResult<String> result;
        try {
            HcpAnywhereApplication application =
                (HcpAnywhereApplication) getContext().getApplication();
            String token = application.getAccessToken(getContext(), path, timestamp);
            result = new TaskResult<>(token);
        } catch (AnywhereException e) {
            result = new TaskResult<>(e);
        }
        return result;
    }
}
