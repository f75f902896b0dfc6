/*
 * Shows search results for the folder passed in the "currentDirectory" extra, through a
 * SearchListFragment that FileBrowserUtils.showDirectory creates again for every accepted query.
 * Queries come from a SearchView in the action bar, and both live edits and submits need at least
 * three characters. Opening or downloading an item, auth outcomes and folder refreshes all go to
 * the current results fragment. The bottom navigation leaves for DirectoryListingActivity with a
 * named first fragment.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quanoren.aw.android.ui.dialog.AuthenticationCallback;
import com.quanoren.aw.android.ui.dialog.FolderCreatedCallback;
import com.quanoren.aw.android.ui.dialog.OpenOutDialog;
import com.quanoren.aw.android.ui.fragment.BaseFragment;
import com.quanoren.aw.android.ui.fragment.SearchListFragment;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.navigation.BottomNavigationHelper;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;

import java.util.List;

import sg.edu.nus.nbox.R;

public class SearchActivity extends AnywhereBaseActivity implements
		SearchView.OnQueryTextListener, AuthenticationCallback,
		FolderCreatedCallback, BaseFragment.NavigationListener {
	
	private static final TaggedLogger log = TaggedLogger.forTag("SearchActivity");

	private MenuItem searchMenuItem;
	/**
	 * Replaced on every search, so the callbacks below always act on the latest result list.
	 */
	private SearchListFragment resultsFragment;
	private String searchPath;
	/**
	 * Null until the user enters a query, so onCreate first shows the fragment with no query.
	 */
	private String searchQuery = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout_activity);

		searchPath = getIntent().getStringExtra("currentDirectory");
		initNavigation();
		// resultsFragment must be set here, since onResume, which runs next, refreshes it.
		showSearchResults(searchPath, searchQuery);
	}

	private void initNavigation() {
		// The three runnables are for the directory, favorites and settings entries, and each
		// opens DirectoryListingActivity with the matching first fragment name.
		BottomNavigationHelper.createNavigation(this, new Runnable() {
			@Override
			public void run() {
				openDirectoryListing("Directory");
			}
		}, new Runnable() {
			@Override
			public void run() {
				openDirectoryListing("Favorites");
			}
		}, new Runnable() {
			@Override
			public void run() {
				openDirectoryListing("Settings");
			}
		});
    }

	private void showSearchResults(String searchPath, String search) {
		resultsFragment = FileBrowserUtils.showDirectory(SearchActivity.this,
				new SearchListFragment(), searchPath, search, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A refresh on every resume picks up changes made while another screen was in front.
		onFolderCreated();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_search_menu, menu);
		searchMenuItem = menu.findItem(R.id.search);

		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchMenuItem);
		// The search field stays expanded and takes the full width, and it gets focus so the user
		// can type at once.
		searchView.setIconifiedByDefault(false);
		searchView.requestFocus();
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.setQueryHint(getResources().getString(
				R.string.searching_query_hint));
		searchView.setOnQueryTextListener(this);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// Home returns to the folder the results fragment is showing and hides the keyboard.
			FileBrowserUtils.openDirectory(this, resultsFragment.getCurrentPath());
			hideKeyboard();
			break;
		case R.id.menu_help:
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Edits shorter than three characters keep the last results. Returning false leaves the
		// SearchView's own handling in place.
		if (newText.length() >= 3) {
			searchQuery = newText;
			showSearchResults(searchPath, searchQuery);
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		boolean ok = false;
		// A short submit shows the "searchPage_queryTooShort" message and returns false; a valid
		// one runs the search and hides the keyboard.
		if (query.length() < 3) {
			UiExceptionHandler.handleExceptionWithMessage(this,
					"searchPage_queryTooShort", null);
		} else {
			ok = true;
			searchQuery = query;
			showSearchResults(searchPath, searchQuery);
			hideKeyboard();
		}
		return ok;
	}	

	@Override
	public void openItem(FileListItem entry) {
		FileBrowserUtils.openEntry(this, entry, resultsFragment,
				OpenOutDialog.createErrorCallback(SearchActivity.this, this));
	}

	@Override
	public void downloadEntries(List<Entry> entries) {
		FileBrowserUtils.startTransfer(this, entries, resultsFragment.getCurrentPath(),
				OpenOutDialog.createErrorCallback(SearchActivity.this, this), false);
	}

	@Override
	public void onFolderCreated() {
		resultsFragment.onRefresh();
	}

	@Override
	public void onSuccess() {
		resultsFragment.handleAuthSuccess();
	}

	@Override
	public void onCancel() {
		resultsFragment.handleAuthCancel();
	}

	private void hideKeyboard() {
		View focusedView = getCurrentFocus();
		// There is nothing to hide from when no view has focus.
		if (focusedView != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					focusedView.getWindowToken(), 0);
		}
	}

	private void openDirectoryListing(String firstFragment) {
		Intent intent = new Intent(this, DirectoryListingActivity.class);
		intent.putExtra("firstFragment", firstFragment);
		startActivity(intent);
	}

}
