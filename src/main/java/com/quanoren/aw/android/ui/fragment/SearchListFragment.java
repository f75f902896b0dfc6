/*
 * Lists the results of a search inside one folder by filling in the hooks that EntryListFragment
 * calls. The search text is read from the arguments in onCreate and shown in the action bar. It is
 * passed to the listing task together with folderPath. Results come back as one page, so the
 * next-page hook is not supported. Transfer change events are passed on only for entries that the
 * adapter currently shows.
 */
package com.quanoren.aw.android.ui.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.api.exception.AuthenticationException;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.fts.TransferCallback;
import com.quanoren.aw.android.ui.fragment.bean.ErrorItem;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.task.BaseTask;
import com.quanoren.aw.android.ui.task.ListingTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.hashing2.DomainNames;

import sg.edu.nus.nbox.R;

public class SearchListFragment extends EntryListFragment {

    private static final TaggedLogger logger = TaggedLogger.forTag("SearchListFragment");
    private String searchCriterion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing "searchCriterion" key leaves the field null, and onError below then only stops
        // loading instead of reporting the failure.
        searchCriterion = args.getString("searchCriterion");

        // refresh fragment title bar
        super.setActionBarTitles(getFolderTitle(), searchCriterion);
    }

    @Override
    public TransferCallback createTransferCallback() {

        return new TransferCallback() {
            @Override
            public void onChanged(String filePath) {
                // see if this callback applies to the search result
                String normalized = DomainNames.normalize(filePath);
                // Both paths go through the same normalization, so the prefix test compares like
                // with like, and events for paths outside folderPath are dropped.
                if (normalized.startsWith(DomainNames.normalize(folderPath))) {
                    logger.log(LogLevel.DEBUG, "Firing callback for %s [%s]", filePath, folderPath);
                    // fire callback only if entry is currently in list
                    for (FileListItem item : adapter.getAllItems()) {
                        // Each entry name is compared with the normalized event path. The first
                        // match ends the loop, so duplicate names get a single callback.
                        String localPath = item.getEntry().getName();
                        if (DomainNames.normalize(localPath).equals(normalized)) {
                            // The shown entry's own name is passed on, not the event's filePath.
                            addCallback(null, localPath);
                            break;
                        }
                    }
                }
            }
        };
    }

    @Override
    public BaseTask<Listing> createListingTask() {
        return new ListingTask((AppCompatActivity) getActivity(),
                new TaskCallback<Listing>() {
                    @Override
                    public void onSuccess(Listing taskResult) {
                        // An empty result set is shown as one error row with the no-results text
                        // instead of as an empty list.
                        if (taskResult.getEntries().isEmpty()) {
                            onStateChanged(new ErrorItem(getString(R.string.searchPage_noResults), null));
                        } else {
                            setEntries(null, taskResult.getEntries(), true);
                        }
                    }

                    @Override
                    public void onError(AnywhereException error) {
                        // With a search criterion, an authentication failure goes to its own
                        // handler and every other error to handleError; without one, only
                        // stopLoading is called.
                        if (searchCriterion != null) {
                            if (error instanceof AuthenticationException) {
                                handleAuthenticationError((AuthenticationException) error);
                            } else {
                                handleError(error);
                            }
                        } else {
                            stopLoading();
                        }
                    }
                }, folderPath, searchCriterion, 100);
    }

    @Override
    public int getActionMenuRes() {
        return R.menu.context_search_menu;
    }

    @Override
    public BaseTask<Listing> createNextPageTask() {
        // Search results are fetched by one listing task, so asking for a further page throws.
        throw new UnsupportedOperationException("no paging");
    }
}
