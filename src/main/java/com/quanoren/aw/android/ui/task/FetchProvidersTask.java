/*
 * Background task that fetches the list of auth providers for one server id.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.exception.AnywhereException;

import java.util.List;

public class FetchProvidersTask extends BaseTask<List<AuthProvider>> {
	private String serverId;

	public FetchProvidersTask(TaskCallback<List<AuthProvider>> callback, String serverId, AppCompatActivity context) {
		super(context, callback);
		this.serverId = serverId;		
	}

	@Override
	protected TaskResult<List<AuthProvider>> computeResult() {
		List<AuthProvider> result;
		try {
			// API errors become an error result instead of propagating, so the callback gets
			// either the provider list for serverId or the exception.
			HcpAnywhereApplication app = (HcpAnywhereApplication) getContext().getApplication();
			// The list is passed on exactly as returned, including when it is empty.
			result = app.getProviders(getContext(), serverId);
			
			return new TaskResult<List<AuthProvider>>(result);
		} catch (AnywhereException ae) {
			return new TaskResult<List<AuthProvider>>(ae);
		}
	}

}
