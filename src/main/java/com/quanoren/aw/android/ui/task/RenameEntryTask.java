/*
 * Background task that renames one entry inside folderPath to newName and reports whether the
 * server accepted the new name.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.appserver.shared.resource.Entry;

public class RenameEntryTask extends BaseTask<Boolean> {
	private final Entry entry;
	private final String folderPath;
	private final String newName;

	public RenameEntryTask(AppCompatActivity context, TaskCallback<Boolean> callback, Entry entry, String folderPath, String newName) {
		super(context, callback);
		this.entry = entry;
		this.folderPath = folderPath;
		this.newName = newName;
	}
	
	@Override
	protected TaskResult<Boolean> computeResult() {
		TaskResult<Boolean> result;
		try {
			HcpAnywhereApplication app = (HcpAnywhereApplication) getContext().getApplication();
			
			// The result is true when renameEntry returns any non-null value for this entry, folder
			// and new name. The returned object itself is dropped.
			if (app.getClientSettings ().renameEntry(getContext(), entry, folderPath, newName) != null)
				result = new TaskResult<Boolean> (true);
			else
				result = new TaskResult<Boolean> (false);
		} catch (AnywhereException e) {
			// Server and network failures arrive here as the exception, so the callback can tell
			// them apart from a false result.
			result = new TaskResult<Boolean>(e);
		}
		
		return result;
	}
}
