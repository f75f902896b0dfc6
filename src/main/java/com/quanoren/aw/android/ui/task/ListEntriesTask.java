package com.quanoren.aw.android.ui.task;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.Provider2;
import com.quanoren.aw.android.api.exception.AnywhereException;

import java.util.List;

public class ListEntriesTask extends BaseTask<List<Provider2>> {
	private String path;

	public ListEntriesTask(TaskCallback<List<Provider2>> callback, String path, android.support.v7.app.AppCompatActivity context) {
		super(context, callback);
		this.path = path;		
	}

	@Override
	protected TaskResult<List<Provider2>> computeResult() {
		List<Provider2> result;
		try {
			// API errors become an error result instead of propagating, so the callback gets
			// either the provider list for path or the exception.
			HcpAnywhereApplication app = (HcpAnywhereApplication) getContext().getApplication();
			result = app.getProviders(getContext(), path);
			
			return new TaskResult<List<Provider2>>(result);
		} catch (AnywhereException ae) {
			return new TaskResult<List<Provider2>>(ae);
		}
	}

}
