/*
 * Background task that registers a user at a server URL with a SAML auth token id. It reports
 * through a RegisterTask.ProgressCallback that wraps the caller's listener.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;

public class RegisterWithAuthTokenTask extends BaseTask<Void> {
	private final String serverUrl;
	private final String username;
	private final long samlAuthTokenId;
	
	public RegisterWithAuthTokenTask(TaskCallback<Void> listener, String serverUrl, String username, long samlAuthTokenId, AppCompatActivity context) {
		// The caller's listener is reached only through a RegisterTask.ProgressCallback built for
		// the same context.
		super(context, new RegisterTask.ProgressCallback(context, listener));
		this.serverUrl = serverUrl;
		this.username = username;
		this.samlAuthTokenId = samlAuthTokenId;
	}

	@Override
	protected TaskResult<Void> computeResult() {
		// registerWithAuthTokenId gives back nothing this task uses; reaching the next statement
		// means it did not throw.
		try {
			((HcpAnywhereApplication)getContext().getApplication())
			.registerWithAuthTokenId(getContext(), serverUrl, username, samlAuthTokenId);
			// Success carries a null value, so only an error result holds data.
			return new TaskResult<Void>((Void)null);
		} catch (AnywhereException ae) {
			return new TaskResult(ae);
		}
	}

}
