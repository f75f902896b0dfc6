/*
 * Background task that loads a server's auth providers and turns them into grouped auth
 * configurations for the callback. It makes one extra provider request when the first returns none
 * and the stored API version is older than the latest.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.AuthProviderGroup;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.List;

public class FetchAuthConfigsTask extends BaseTask<List<AuthProviderGroup>> {

    private String serverId;

    public FetchAuthConfigsTask(TaskCallback<List<AuthProviderGroup>> delegateCallback, String serverId,
                        AppCompatActivity context) {
        super(context, delegateCallback);
        this.serverId = serverId;
    }

    @Override
    protected TaskResult<List<AuthProviderGroup>> computeResult() {
        TaskResult<List<AuthProviderGroup>> result;
        try {
            HcpAnywhereApplication application =
                (HcpAnywhereApplication) getContext().getApplication();
            // An empty list is a normal result here, not an error.
            List<AuthProvider> providers = application.getProviders(getContext(), serverId);
            // The stored API version, not the serverId, decides whether the retry below may
            // happen. Example: an older version and 0 providers lead to a second call, while with
            // the latest version an empty list goes straight on.
            RestApiVersion serverVersion = AppSettings.getInstance(getContext()).getApiVersion();
            // Retry once on an empty result from a server with an older API version.
            if ((providers.size() < 1) && serverVersion.isLessThan(RestApiVersion.getLatest())) {
                // This is the only retry. If the second call is also empty, that empty list goes
                // on to getAuthConfigs.
                providers = application.getProviders(getContext(), serverId);
            }
            // Groups are built from whichever provider list survived the retry check.
            List<AuthProviderGroup> groups =
                application.getAuthConfigs(getContext(), serverId, providers);
            result = new TaskResult<>(groups);
        } catch (AnywhereException e) {
            // A failure in either getProviders call or in getAuthConfigs ends the task with that
            // exception, and no groups are returned.
            result = new TaskResult<>(e);
        }
        return result;
    }
}
