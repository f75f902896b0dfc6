/*
 * Drives a folder listing through BaseTask objects. onCreateView inflates the list, calls
 * onViewCreated and then reloadListing, which cancels any running listing task and starts the one
 * from restartLoading. loadNextPage starts createNextPageTask's task only when none is running.
 * Every started task is kept in tasks and cancelled in onDestroyView, and listingTask is the
 * latest listing task. Subclasses build the tasks and decide in their callbacks whether to call
 * setEntries, appendEntries or the error helpers. loadEntries builds the rows, passing the
 * transfer service's favorite entries along.
 */
package com.quanoren.aw.android.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.AuthenticationException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.TransferCallback;
import com.quanoren.aw.android.fts.TransferEntry;
import com.quanoren.aw.android.ui.fragment.adapter.ErrorListingAdapter;
import com.quanoren.aw.android.ui.fragment.bean.ErrorItem;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.task.BaseTask;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import sg.edu.nus.nbox.R;

/**
 * A pull-to-refresh list of the entries of the folder given as the "currentDirectory" argument
 * ("/" when there is none). The listing is loaded when the view is created and again on refresh,
 * page by page through the tasks a subclass creates; an empty listing or an error shows one
 * {@link ErrorItem} row instead. The host activity is the {@link NavigationListener} that opens
 * the rows.
 */
public abstract class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        SelectionListener {

    /**
     * The activity hosting a listing: it opens a tapped row and downloads entries to hand to other
     * apps.
     */
    public interface NavigationListener {
        void openItem(FileListItem item);

        void downloadEntries(List<Entry> entries);
    }

    /**
     * Least time between two rows being opened, in nanoseconds; a quicker second tap is dropped.
     */
    protected static final long MIN_CLICK_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(500);

    /**
     * Set in onCreate from the arguments and not changed here.
     */
    protected String folderPath;
    /**
     * Null until onCreateView, which is how reloadListing knows the view is not there yet.
     */
    protected ListView listView;
    /** The rows shown; FileListItem.EMPTY last while more pages can load. */
    protected final List<FileListItem> entries = new ArrayList<>();
    /**
     * The host activity, cast in onAttach.
     */
    protected NavigationListener openWithHandler;
    protected ActionMode actionMode;
    /** Transfer callbacks of the shown rows, by normalized path. */
    protected final Map<String, TransferEntry> pendingCallbacks = new HashMap<>();
    protected TransferCallback transferCallback;
    /** True for the favorites listing, where unfavorited rows leave the list. */
    protected boolean favoritesMode = false;
    protected long lastClickTime = 0;

    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Every task started for this view, finished or not, so onDestroyView can cancel them.
     */
    private final List<BaseTask<?>> tasks = new ArrayList<>();
    /**
     * The latest listing or page task; null after the view is destroyed.
     */
    private BaseTask<Listing> listingTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement NavigationListener, or this cast throws ClassCastException on
        // attach.
        openWithHandler = (NavigationListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set. A missing directory key falls back to the root.
        folderPath = getArguments().getString("currentDirectory", "/");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.directory_listview, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        // Runs first because reloadListing needs the refresh layout that it sets up.
        onViewCreated();
        reloadListing();
        return rootView;
    }

    /**
     * Called once the list view exists, before the first listing is requested.
     */
    public void onViewCreated() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onDestroyView() {
        // Results of unfinished tasks would land on a view that is gone; a new view lists again.
        for (BaseTask<?> task : tasks) {
            task.cancelTask(true);
        }
        // Cleared together with listingTask, so a new view neither cancels these again nor waits
        // on an old listing in loadNextPage.
        tasks.clear();
        listingTask = null;
        super.onDestroyView();
    }

    public View getRootView() {
        return rootView;
    }

    public String getCurrentPath() {
        return folderPath;
    }

    // === Loading ===

    public abstract BaseTask<Listing> createListingTask();

    /**
     * The task for the first page; a paging subclass resets its paging state here.
     */
    public BaseTask<Listing> restartLoading() {
        // Defaults to a plain listing task, so subclasses without paging need not override it.
        return createListingTask();
    }

    /**
     * The task for the page after the last one received.
     */
    public BaseTask<Listing> createNextPageTask() {
        return createListingTask();
    }

    /**
     * Lists the folder again from its first page, dropping a listing still under way.
     */
    public void reloadListing() {
        // Does nothing before onCreateView; the listing then starts from onCreateView anyway.
        if (listView == null) {
            return;
        }
        if (listingTask != null) {
            // The old task's result would otherwise replace the new first page. The task stays in
            // tasks until the view goes.
            listingTask.cancelTask(true);
        }
        refreshLayout.setRefreshing(true);
        runListing(restartLoading());
    }

    /**
     * Requests the next page, unless a listing is still under way.
     */
    public void loadNextPage() {
        // PENDING or RUNNING counts as under way, so repeated calls cannot start a second page
        // request. With no task at all, a page is requested.
        if (listingTask != null && listingTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        runListing(createNextPageTask());
    }

    private void runListing(BaseTask<Listing> task) {
        // Recorded before execute, so a reload or page request made meanwhile sees it.
        listingTask = task;
        addTask(task);
        task.execute();
    }

    /**
     * Keeps a task of this listing, so that it is cancelled with the view.
     */
    protected void addTask(BaseTask<?> task) {
        tasks.add(task);
    }

    protected void stopLoading() {
        // The layout exists only once the view has been created.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    // === Showing ===

    /**
     * Shows the first page of a listing. With renderFull false more pages can follow.
     */
    public void setEntries(Entry.DirectoryType directoryType, List<Entry> items, boolean renderFull) {
        // The spinner stops before the rows are built.
        stopLoading();
        showDirectory(directoryType, items, renderFull);
        // Listeners are set after the rows exist, on every shown listing.
        bindListeners();
    }

    public abstract void showDirectory(Entry.DirectoryType directoryType, List<Entry> items, boolean renderFull);

    public abstract void appendEntries(List<Entry> items, boolean renderFull);

    /**
     * Sets the list's listeners once a listing is shown.
     */
    public abstract void bindListeners();

    /**
     * Fills {@link #entries} with the rows for the given entries.
     */
    protected void loadEntries(List<Entry> items, boolean renderFull) {
        entries.clear();
        // No rows are built for an empty list, so the transfer service is asked only when there
        // are entries.
        if (!items.isEmpty()) {
            entries.addAll(FileListItem.createItems(items, getTransferService().getFavoriteEntries(), folderPath));
        }
        // The EMPTY row marks that more can load: three entries with renderFull false give four
        // rows, the last one EMPTY.
        if (!renderFull) {
            entries.add(FileListItem.EMPTY);
        }
    }

    /**
     * Shows the given error or empty state as the only row.
     */
    protected void onStateChanged(ErrorItem item) {
        stopLoading();
        // Replaces the adapter with one row and leaves entries as it was.
        listView.setAdapter(new ErrorListingAdapter((AppCompatActivity) getActivity(),
                R.layout.directory_list_error, Collections.singletonList(item)));
    }

    /**
     * Shows a failed listing as an error row, and the error as the exception handler does.
     */
    protected void handleError(AnywhereException error) {
        onStateChanged(new ErrorItem(getString(R.string.errorMessageBox_title),
                UiExceptionHandler.getErrorMessage(getActivity(), error)));
        // The error goes to the handler as well as into the row.
        UiExceptionHandler.handleException((AppCompatActivity) getActivity(), error);
    }

    /**
     * Keeps the rows shown and has the user sign in again; the activity then calls
     * {@link #handleAuthSuccess} or {@link #handleAuthCancel}.
     */
    protected void handleAuthenticationError(AuthenticationException error) {
        stopLoading();
        // The rows stay as they are; only the spinner stops.
        UiExceptionHandler.handleException((AppCompatActivity) getActivity(), error);
    }

    public void handleAuthSuccess() {
        // A successful sign-in lists again through onRefresh, the same entry point as a pull.
        onRefresh();
    }

    public void handleAuthCancel() {
        // A cancelled sign-in leaves the rows and only stops the spinner.
        stopLoading();
    }

    /**
     * Lists again after transfers were cancelled, so the rows lose their transfer state.
     */
    protected void refreshAfterCancel() {
        onRefresh();
    }

    /**
     * An upload ended in a conflict copy under another name: lists again to show it. Called from
     * a transfer thread.
     */
    protected void handleConflict() {
        // No activity means the fragment is detached, and the event is then dropped.
        if (getActivity() != null) {
            // Views may only be touched on the main thread, so the refresh is posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            });
        }
    }

    protected void setActionBarTitles(String title, String subtitle) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Null when the activity has no action bar; the titles are then skipped.
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * The name of the listed folder, or the app's name for the root.
     */
    protected String getFolderTitle() {
        // The last path element: "/docs/reports" gives "reports", while "/" gives an empty name.
        String name = new File(folderPath).getName();
        return name.isEmpty() ? getString(R.string.app_name) : name;
    }

    protected FileTransferService getTransferService() {
        // Needs an attached activity, since getActivity is null otherwise.
        return ((HcpAnywhereApplication) getActivity().getApplication()).getFileTransferService();
    }
}
