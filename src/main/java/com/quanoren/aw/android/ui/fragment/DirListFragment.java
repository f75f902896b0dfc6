/*
 * Lists one remote directory in pages and keeps the list, the action bar and the activity's access
 * state in step with it. createListingTask builds a DirListingTask from the current paging fields
 * (pageToken, lastEntry, locale, sortBy); its onSuccess stores the next token, shows or appends
 * the entries, and reports the directory's access to the activity's AccessListener. The scroll
 * listener asks for the next page near the bottom of the list, and restartLoading clears the
 * paging fields so the next task fetches the first page again. Listing errors go through
 * handleListingError, which climbs to a parent folder on path errors and falls back to the cached
 * first page on network errors.
 */
package com.quanoren.aw.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.AbsListView;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.ApiException;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.AuthenticationException;
import com.quanoren.aw.android.api.exception.BadRequestException;
import com.quanoren.aw.android.api.exception.NetworkException;
import com.quanoren.aw.android.api.exception.NotFoundException;
import com.quanoren.aw.android.fts.TransferCallback;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.fragment.bean.ErrorItem;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.task.BaseTask;
import com.quanoren.aw.android.ui.task.DirListingTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.hashing2.DomainNames;

import java.util.List;
import java.util.Locale;

import sg.edu.nus.nbox.R;

public class DirListFragment extends EntryListFragment {

	private final static TaggedLogger LOG = TaggedLogger.forTag("DirListFragment");
	
	/**
	 * Set in onAttach by casting the activity, so an activity that does not implement
	 * AccessListener fails there with a ClassCastException.
	 */
	private AccessListener listener;
	
	/**
	 * Makes the exception dialog appear only once per fragment, even when navigateToParent repeats
	 * while it climbs through several missing folders.
	 */
	private boolean errorShown = false;
	/**
	 * Server token for the next page: null before the first load and again after the last page.
	 */
	private String pageToken = null;
	/**
	 * Last entry of the previous page, sent with the token; while it is null the next successful
	 * result is handled as a first page.
	 */
	private Entry lastEntry = null;
	/**
	 * Set after the last page or after any listing error; it stops the scroll listener from
	 * loading more.
	 */
	private boolean endReached = false;
	private Locale locale = HcpAnywhereApplication.getDefaultLocale();
	private ListingRequest.SortBy sortBy = ListingRequest.SortBy.NAME;
	/**
	 * Kept from the last non-empty first page so that a network error can show these entries
	 * again.
	 */
	Entry.DirectoryType firstPageDirectoryType = null;
	List<Entry> firstPageEntries = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.listener = (AccessListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setActionBarTitles(getCurrentPath(), null);
		updateHomeButton ();
		
		// An absent "sorting" argument keeps the current value (NAME); a string that matches no
		// SortBy constant makes valueOf throw IllegalArgumentException.
		setSortBy (ListingRequest.SortBy.valueOf (getArguments().getString("sorting", sortBy.toString())));
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
		updateHomeButton ();
		clearSubtitle();
	}

	@Override
	public TransferCallback createTransferCallback() {
		return new TransferCallback()
		{
			@Override
			public void onChanged(String path)
			{
				String normalPath = DomainNames.normalize(path);
				LOG.log (LogLevel.DEBUG, "Firing callback for %s [%s]", path, folderPath);
				// Changes inside subfolders are ignored, because their parent is not this folder.
				if (!PathUtils.isSamePath(folderPath, PathUtils.getParent(path)))
					return;

				// path belongs to current dir
				String changedName = PathUtils.getName(normalPath);
				
				boolean found = false;
				// At the first item whose normalized name matches, only that item gets a callback
				// and the loop stops.
				for (FileListItem item : adapter.getAllItems())
				{
					// file name can be tricky
					String fileName = PathUtils.getName(item.getEntry().getName());
					if (DomainNames.normalize(fileName).equals(changedName))
					{
						// we have changed given item
						addCallback(folderPath, fileName);
						found = true;
						break;
					}
				}

				// No list item matched, as with a newly added file, so the whole listing is
				// fetched again.
				if (!found)
				{
					// too bad, have to rebuild the view
					LOG.log (LogLevel.DEBUG, "List item not found, setting listing");
					reloadListing();
				}
			}
		};
	}

	public void setSortBy(ListingRequest.SortBy sortBy) {
		this.sortBy = sortBy;
	}
	
	@Override
	public BaseTask<Listing> restartLoading() {
		// All three paging fields go back to their start values, so the returned task fetches the
		// first page.
		pageToken = null;
		lastEntry = null;
		endReached = false;
		locale = HcpAnywhereApplication.getDefaultLocale();
		return createListingTask();
	}

	@Override
	public BaseTask<Listing> createListingTask() {
		// The task takes pageToken and lastEntry as they are now, so each further page needs a new
		// task.
		return new DirListingTask((AppCompatActivity) getActivity(),
				new TaskCallback<Listing>() {
			@Override
			public void onSuccess(Listing result) {
				pageToken = result.getPageToken();
				// A null token marks the last page.
				endReached = pageToken == null;
				if (lastEntry == null) {
					// first page
					if (result.getEntries().isEmpty()) {
						// An empty first page shows a message, and firstPageDirectoryType and
						// firstPageEntries keep their earlier values.
						onStateChanged(new ErrorItem(
								getString(R.string.directoryListingPage_noResults), null));
					} else {
						// Without directory data the type stays null and access is reported as
						// COLLABORATOR.
						Entry.DirectoryType type = null;
						if (result.getDirectory() != null) {
							type = result.getDirectory().getDirectoryType();
							listener.onAccessChanged(result.getDirectory().getAccess());
						} else {
							listener.onAccessChanged(Entry.Access.COLLABORATOR);
						}
						
						firstPageDirectoryType = type;
						firstPageEntries = result.getEntries();
						setEntries(type, result.getEntries(), endReached);
					}
				} else {
					// subsequent pages
					appendEntries(result.getEntries(), endReached);
				}
				// Example: a 50-entry page with a token stores entry 50 as the anchor for the next
				// request; on the last page or an empty page the anchor becomes null.
				lastEntry = (endReached || result.getEntries().isEmpty() ? null : result.getEntries().get(result.getEntries().size() - 1));
			}

			@Override
			public void onError(AnywhereException ae) {
				// Stops scroll loading until restartLoading is called.
				endReached = true;
				handleListingError(getCurrentPath(), ae);
			}
		}, getCurrentPath(), pageToken, lastEntry, locale, sortBy);
	}

	@Override
	public void bindListeners() {
		super.bindListeners();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				LOG.log(LogLevel.WARN, "onScrollStateChanged: %d", scrollState);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				LOG.log (LogLevel.WARN, "onScroll(first: %d, visible: %d, total: %d)", firstVisibleItem, visibleItemCount, totalItemCount);
				// Loads when the items below the visible window number no more than one screen;
				// with first 10 and visible 8, a total of 26 loads (16 + 10 >= 26) but a total of
				// 30 does not.
				if (!endReached && 2 * visibleItemCount + firstVisibleItem >= totalItemCount) {
					loadNextPage();
				}				
			}
		});
	}

	@Override
	public int getActionMenuRes() {
		return R.menu.context_menu;
	}

	/**
	 * Handles an error raised while listing the given path
	 */
	private void handleListingError(String textPath, final AnywhereException exception) {
		// ApiException, NotFoundException and a BadRequestException with code "invalid_path" all
		// lead up to the parent folder; a NetworkException shows the cached first page as complete
		// plus a dialog when one exists; everything else goes to the generic handlers.
		if (exception instanceof ApiException
				|| exception instanceof NotFoundException)
			navigateToParent(textPath, exception);
		else if (exception instanceof BadRequestException
				&& "invalid_path".equals(exception.getErrorCode())) {
			NotFoundException exc = new NotFoundException(exception);
			navigateToParent(textPath, exc);
		}
		else if (exception instanceof AuthenticationException)
		{
			handleAuthenticationError((AuthenticationException)exception);
		}
		else if (exception instanceof NetworkException) {
			if (firstPageDirectoryType != null && firstPageEntries != null) {
				setEntries(firstPageDirectoryType, firstPageEntries, true);
				new MessageDialog((AppCompatActivity) getActivity(), getString(R.string.network_not_available), false).show();
			} else {
				handleError(exception);
			}
		}
		else
			handleError(exception);
	}

	/**
	 * Probes the parent with a first-page listing; on success the activity opens it, and on
	 * failure handleListingError runs again with the parent, so a chain of missing folders climbs
	 * one level at a time. An empty or null parent becomes the root "/".
	 */
	private void navigateToParent(String textPath, final AnywhereException exception) {
		if (!errorShown) {
			errorShown = true;
			UiExceptionHandler.handleException((AppCompatActivity) getActivity(), exception);
		}

		// trying to get parent folder
		String target = textPath;
		textPath = PathUtils.getParent(textPath);
		if (textPath == null || textPath.isEmpty()) {
			textPath = "/";
		}

		LOG.log (LogLevel.INFO, target + " not found, navigating to " + textPath);

		final String tPath = textPath;
		DirListingTask task = new DirListingTask(((AppCompatActivity) getActivity()),
				new TaskCallback<Listing>() {

			@Override
			public void onSuccess(Listing result) {
				((DirectoryListingActivity) getActivity()).openDirectory(tPath);
			}

			@Override
			public void onError(AnywhereException ae) {
				handleListingError(tPath, ae);
			}
		}, tPath, null, null, locale, sortBy);
		addTask(task);
		task.execute();
	}
	
	private void updateHomeButton ()
	{
		// The up button is turned off only at the root path "/".
		if ("/".equals(this.getCurrentPath ()))
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
		}
		else
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		}
	}
}
