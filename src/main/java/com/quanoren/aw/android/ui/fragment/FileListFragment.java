/*
 * Lists a folder's entries by name for the destination picker, one page at a time as the user
 * scrolls. The fields pageToken, lastEntry and endReached carry the paging state between requests.
 * restartLoading clears them, createListingTask passes their current values to a DirListingTask,
 * and its success callback stores the values the next request needs. The first page replaces the
 * list, or shows a no-results row when it is empty. Later pages are appended behind a spinner row
 * that stays last while more can load.
 */
package com.quanoren.aw.android.ui.fragment;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.ui.fragment.adapter.OpenInListingAdapter;
import com.quanoren.aw.android.ui.fragment.bean.ErrorItem;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.task.BaseTask;
import com.quanoren.aw.android.ui.task.DirListingTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;

import java.util.List;

import sg.edu.nus.nbox.R;

/**
 * The folder listing of the destination picker, by name and page by page. Rows cannot be
 * selected; a tapped row goes to the host activity, which enters folders it may write to.
 */
public class FileListFragment extends BaseFragment {

    private OpenInListingAdapter adapter;
    /**
     * Page token from the latest response, sent with the next request; null before the first page
     * and after the last.
     */
    private String pageToken = null;
    /**
     * Last entry of the latest page, also sent with the next request; while it is null, the next
     * successful load counts as a first page.
     */
    private Entry lastEntry = null;
    /**
     * Set when a response has no page token or a load fails; once it is true, the scroll listener
     * stops asking for pages.
     */
    private boolean endReached = false;

    @Override
    public BaseTask<Listing> restartLoading() {
        // All three fields are reset, so the returned task fetches from the start and its result
        // replaces the list instead of being appended.
        pageToken = null;
        lastEntry = null;
        endReached = false;
        return createListingTask();
    }

    @Override
    public BaseTask<Listing> createListingTask() {
        // The current pageToken and lastEntry are read when the task is built, so onSuccess must
        // store them before the next task is created.
        return new DirListingTask((AppCompatActivity) getActivity(), new TaskCallback<Listing>() {
            @Override
            public void onSuccess(Listing result) {
                // This is read before lastEntry is overwritten below, because that update would
                // hide whether this response was the first page.
                boolean firstPage = lastEntry == null;
                List<Entry> page = result.getEntries();
                pageToken = result.getPageToken();
                endReached = pageToken == null;
                // On the last page there is nothing to continue from, so lastEntry is cleared.
                lastEntry = endReached || page.isEmpty() ? null : page.get(page.size() - 1);
                if (!firstPage) {
                    // renderFull is endReached here, so the spinner row is dropped exactly when no
                    // page follows.
                    appendEntries(page, endReached);
                } else if (page.isEmpty()) {
                    onStateChanged(new ErrorItem(getString(R.string.directoryListingPage_noResults), null));
                } else {
                    setEntries(null, page, endReached);
                }
            }

            @Override
            public void onError(AnywhereException error) {
                // Stops the scroll listener from asking again, over and over, for the page that
                // just failed.
                endReached = true;
                handleError(error);
            }
        }, folderPath, pageToken, lastEntry, HcpAnywhereApplication.getDefaultLocale(), ListingRequest.SortBy.NAME);
    }

    @Override
    public void showDirectory(Entry.DirectoryType directoryType, List<Entry> items, boolean renderFull) {
        loadEntries(items, renderFull);
        // appendEntries calls notifyDataSetChanged on this adapter, so showDirectory must run
        // before any later page is appended.
        adapter = new OpenInListingAdapter((AppCompatActivity) getActivity(), R.layout.openin_directory_listitemsview, entries);
        listView.setAdapter(adapter);
    }

    @Override
    public void appendEntries(List<Entry> items, boolean renderFull) {
        // The spinner row is removed before the new rows are added so that it ends up last.
        // Example: [a, b, spinner] plus the page [c, d] with more to come gives [a, b, c, d,
        // spinner].
        entries.remove(FileListItem.EMPTY);
        entries.addAll(FileListItem.createItems(items, getTransferService().getFavoriteEntries(), folderPath));
        if (!renderFull) {
            entries.add(FileListItem.EMPTY);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileListItem item = adapter.getBeanItem(position);
                // The spinner row stands for no entry, so taps on it are ignored.
                if (item != FileListItem.EMPTY) {
                    openWithHandler.openItem(item);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Example: with 10 as the first visible row, 5 rows visible and 20 in all, 2*5+10 = 20
            // >= 20, so the next page loads while 5 rows are still below; with 21 rows in all it
            // waits.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is asked for once no more than a screenful is left below.
                if (!endReached && 2 * visibleItemCount + firstVisibleItem >= totalItemCount) {
                    loadNextPage();
                }
            }
        });
    }

    @Override
    public void toggleSelection(int position) {
        // The picker has no selection.
    }

    @Override
    public void onRefresh() {
        reloadListing();
    }
}
