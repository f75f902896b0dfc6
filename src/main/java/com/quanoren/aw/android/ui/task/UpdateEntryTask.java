package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;

public class UpdateEntryTask extends BaseTask<Void> {
	private final String path;
	private final String name;
	private final long lastModified;
	
	public UpdateEntryTask(TaskCallback<Void> listener, String path, String name, long lastModified, AppCompatActivity context) {
		// The caller's listener is reached only through a RegisterTask.ProgressCallback built for
		// the same context.
		super(context, new RegisterTask.ProgressCallback(context, listener));
		this.path = path;
		this.name = name;
		this.lastModified = lastModified;
	}

	@Override
	protected TaskResult<Void> computeResult() {
		try {
			((HcpAnywhereApplication)getContext().getApplication())
			.registerWithAuthTokenId(getContext(), path, name, lastModified);
			// Success carries a null value, so only an error result holds data.
			return new TaskResult<Void>((Void)null);
		} catch (AnywhereException ae) {
			return new TaskResult(ae);
		}
	}

}
