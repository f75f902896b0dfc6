/*
 * Lists the favorites through SortedCacheListingTask and always shows the result whole: renderFull
 * is true, so no page row is added and no further page is loaded. An empty result shows the
 * no-results row instead. favoritesMode is switched on in onCreate, and any newly queued transfer
 * reloads the whole list.
 */
package com.quanoren.aw.android.ui.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.fts.TransferCallback;
import com.quanoren.aw.android.ui.fragment.bean.ErrorItem;
import com.quanoren.aw.android.ui.task.BaseTask;
import com.quanoren.aw.android.ui.task.SortedCacheListingTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.appserver.shared.resource.Listing;

import sg.edu.nus.nbox.R;

/**
 * Lists the favorites: the files kept as offline copies by the transfer service, sorted by name,
 * with the size still to download as subtitle.
 */
public class FavoritesFragment extends EntryListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, before any view or listing exists.
        favoritesMode = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume rather than once, so the title returns when the fragment comes back.
        setActionBarTitles(getString(R.string.favorites), null);
    }

    @Override
    public BaseTask<Listing> createListingTask() {
        return new SortedCacheListingTask((AppCompatActivity) getActivity(), new TaskCallback<Listing>() {
            @Override
            public void onSuccess(Listing result) {
                // An empty result replaces the list with a single no-results row and leaves the
                // subtitle alone.
                if (result.getEntries().isEmpty()) {
                    onStateChanged(new ErrorItem(getString(R.string.directoryListingPage_noResults), null));
                } else {
                    // No directory type is given, and renderFull is true, so no EMPTY row is added
                    // and no paging follows.
                    setEntries(null, result.getEntries(), true);
                    updateSubtitle();
                }
            }

            @Override
            public void onError(AnywhereException error) {
                handleError(error);
            }
        });
    }

    /**
     * A newly queued favorite is not listed yet, so the favorites are listed again.
     */
    @Override
    public TransferCallback createTransferCallback() {
        return new TransferCallback() {
            @Override
            public void onChanged(String path) {
                // May arrive off the main thread, hence the post; a detached fragment ignores it.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The whole list reloads, whatever path changed.
                            onRefresh();
                        }
                    });
                }
            }
        };
    }

    @Override
    public int getActionMenuRes() {
        return R.menu.context_menu;
    }
}
