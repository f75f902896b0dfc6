package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.exception.AnywhereException;

import java.util.List;

public class ListEntriesTask extends BaseTask<List<AuthProvider>> {
	private String path;

	public ListEntriesTask(TaskCallback<List<AuthProvider>> callback, String path, AppCompatActivity context) {
		super(context, callback);
		this.path = path;		
	}

	@Override
	protected TaskResult<List<AuthProvider>> computeResult() {
		List<AuthProvider> result;
		try {
			// API errors become an error result instead of propagating, so the callback gets
			// either the provider list for path or the exception.
			HcpAnywhereApplication app = (HcpAnywhereApplication) getContext().getApplication();
			result = app.getProviders(getContext(), path);
			
			return new TaskResult<List<AuthProvider>>(result);
		} catch (AnywhereException ae) {
			return new TaskResult<List<AuthProvider>>(ae);
		}
	}

}
