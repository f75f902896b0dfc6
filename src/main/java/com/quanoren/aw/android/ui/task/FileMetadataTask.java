/*
 * Looks up metadata for each given path in turn and returns the entries found, in input order.
 * Paths the server reports as absent are skipped. Any other error aborts the batch, and the
 * entries gathered so far are dropped.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.NoSuchObjectException;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;

import java.util.List;

public class FileMetadataTask extends BaseTask<List<Entry>> {

    private static final TaggedLogger log = TaggedLogger.forTag("CheckFileExTask");

    /**
     * Copied into an immutable list so that later changes to the caller's list do not affect the
     * loop.
     */
    private final List<String> paths;

    public FileMetadataTask(AppCompatActivity activity,
                            TaskCallback<List<Entry>> delegateCallback, List<String> relativePaths) {
        super(activity, delegateCallback);
        paths = ImmutableList.copyOf(relativePaths);
    }

    @Override
    protected TaskResult<List<Entry>> computeResult() {
        HcpAnywhereApplication application = (HcpAnywhereApplication)
            getContext().getApplication();
        List<Entry> entries = Lists.newArrayListWithCapacity(paths.size());
        TaskResult<List<Entry>> result;
        for (String path : paths) {
            // Checked before each request; a cancelled AsyncTask calls onCancelled instead of
            // onPostExecute, so this null is not handled.
            if (isCancelled()) {
                result = null;
                return result;
            }
            try {
                // For example, paths a, b and c with b missing yield entries for a and c only.
                Entry entry = application.getClientSettings().getEntry(path);
                entries.add(entry);
            } catch (NoSuchObjectException e) {
                // Absent entries simply don't have a corresponding item in the result list.
            } catch (AnywhereException e) {
                log.log(LogLevel.ERROR, "unexpected error fetching file metadata", e);
                result = new TaskResult<>(e);
                return result;
            }
        }
        result = new TaskResult<>(entries);
        return result;
    }

}
