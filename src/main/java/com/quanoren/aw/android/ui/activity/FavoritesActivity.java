/*
 * Shows the favorites listing in the directory_list layout, with an Up button in the action bar.
 * onCreate builds the listing fragment through loadFavorites, and every later call (refresh on
 * resume or folder creation, authentication results, opening and downloading entries) goes to that
 * one fragment or passes it to FileBrowserUtils. So the fragment must exist before any of these
 * run. Up leads back to DirectoryListingActivity.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.quanoren.aw.android.ui.dialog.AuthenticationCallback;
import com.quanoren.aw.android.ui.dialog.FolderCreatedCallback;
import com.quanoren.aw.android.ui.dialog.OpenOutDialog;
import com.quanoren.aw.android.ui.fragment.BaseFragment;
import com.quanoren.aw.android.ui.fragment.FavoritesFragment;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.appserver.shared.resource.Entry;

import java.util.List;

import sg.edu.nus.nbox.R;

public class FavoritesActivity extends AnywhereBaseActivity implements AuthenticationCallback, FolderCreatedCallback,BaseFragment.NavigationListener {
	
	/**
	 * Set by loadFavorites during onCreate and null before it; every callback below dereferences
	 * it.
	 */
	private FavoritesFragment favoritesFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.directory_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run after setContentView so the fragment has its container in the directory_list
		// layout.
		loadFavorites();
	} 

    @Override
    protected void onResume() {
        super.onResume();

        // Reuses the folder-created path so the listing is refreshed each time the screen comes
        // back to the front, not only on creation.
        onFolderCreated();
	}


	@Override
	public void onFolderCreated() {
		favoritesFragment.onRefresh();
	}

    /**
     * Called when authentication with the current server succeeds
     */
    @Override
    public void onSuccess() {
        favoritesFragment.handleAuthSuccess();
    }

    /**
     * Called when authentication with the current server fails
     */
    @Override
    public void onCancel() {
        favoritesFragment.handleAuthCancel();
    }

    /**
     *  Update the listing fragment layout
     */
    public void loadFavorites(){

        if(favoritesFragment != null){
        	// When the listing is reloaded, the outgoing fragment's callbacks are released before
        	// a new one replaces it.
        	favoritesFragment.releaseCallbacks();
        }

		// The fragment returned by showDirectory becomes the target of all later refresh, auth and
		// download calls.
		this.favoritesFragment = FileBrowserUtils.showDirectory(this, new FavoritesFragment(), null, null, true);
    }
    
    @Override
    public void openItem(FileListItem item) {

        // Files and directories alike are handed to FileBrowserUtils.openEntry with this fragment
        // and an OpenOutDialog error callback.
        FileBrowserUtils.openEntry(this, item, favoritesFragment, OpenOutDialog.createErrorCallback(this, this));
    }

	@Override
	public void downloadEntries(List<Entry> files) {
		
		// Downloads are placed relative to the fragment's current path.
		FileBrowserUtils.startTransfer(this, files, favoritesFragment.getCurrentPath(), OpenOutDialog.createErrorCallback(this, this), false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    getMenuInflater().inflate(R.menu.main_favorite_menu, menu);
		return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up leads to DirectoryListingActivity: through a new task stack rooted at it when
                // this screen runs outside the app's task, otherwise through NavUtils.navigateUpTo.
                if (NavUtils.shouldUpRecreateTask(this, new Intent(this, DirectoryListingActivity.class)))
			        TaskStackBuilder.create(this).addNextIntentWithParentStack(new Intent(this, DirectoryListingActivity.class)).startActivities();
                else
                    NavUtils.navigateUpTo(this, new Intent(this, DirectoryListingActivity.class));
                break;

            case R.id.menu_refresh:
                favoritesFragment.onRefresh();
                break;

            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;

            default:
                // Unhandled items fall through to the superclass, whose answer is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
