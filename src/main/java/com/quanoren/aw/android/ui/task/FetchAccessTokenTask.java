/*
 * Background task that trades a SAML auth token id for an access token from the given server and
 * hands the token to the callback.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;

public class FetchAccessTokenTask extends BaseTask<String> {

    private String serverId;
    private long samlAuthTokenId;

    public FetchAccessTokenTask(TaskCallback<String> delegateCallback, String serverId, long samlAuthTokenId,
                           AppCompatActivity context) {
        super(context, delegateCallback);
        this.serverId = serverId;
        this.samlAuthTokenId = samlAuthTokenId;
    }

    /**
     * Passes serverId and samlAuthTokenId through unchanged. The token is the success value, and
     * an AnywhereException becomes a failed result.
     */
    @Override
    protected TaskResult<String> computeResult() {
        TaskResult<String> result;
        try {
            HcpAnywhereApplication application =
                (HcpAnywhereApplication) getContext().getApplication();
            // Only the returned token becomes the success value; nothing else from the exchange is
            // kept by this task.
            String token = application.getAccessToken(getContext(), serverId, samlAuthTokenId);
            result = new TaskResult<>(token);
        } catch (AnywhereException e) {
            // On failure no token is returned at all; the callback receives only the exception.
            result = new TaskResult<>(e);
        }
        return result;
    }
}
