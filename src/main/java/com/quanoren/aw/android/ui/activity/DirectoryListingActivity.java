package com.quanoren.aw.android.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.common.collect.Lists;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.quanoren.aw.android.ui.dialog.AuthenticationCallback;
import com.quanoren.aw.android.ui.dialog.CreateFolderDialog;
import com.quanoren.aw.android.ui.dialog.FolderCreatedCallback;
import com.quanoren.aw.android.ui.dialog.OpenOutDialog;
import com.quanoren.aw.android.ui.fragment.BaseFragment;
import com.quanoren.aw.android.ui.fragment.DirListFragment;
import com.quanoren.aw.android.ui.fragment.EntryListFragment;
import com.quanoren.aw.android.ui.fragment.FavoritesFragment;
import com.quanoren.aw.android.ui.fragment.SettingsFragment;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.navigation.BottomNavigationHelper;
import com.quanoren.aw.android.util.AccessPolicy;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.Permission;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.hashing2.DomainNames;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import sg.edu.nus.nbox.R;

/**
 * Activity that backs the directory listing page. It holds the upload button, the bottom navigation
 * between the directory, favorites and settings tabs and a framelayout for fragments.
 * Fragments are swapped in and out as the user selects various sub-folders.
 */
public class DirectoryListingActivity extends AnywhereBaseActivity implements AuthenticationCallback, FolderCreatedCallback, ListingCallbacks,
													 EntryListFragment.AccessListener, BaseFragment.NavigationListener {

	/**
	 * The directory fragment that path-based actions (open, download, upload, create folder,
	 * search) read the current path from; it is replaced on every directory change.
	 */
	private DirListFragment currentFragment;
	/**
	 * Favorites and settings fragments are created once and reused, so switching tabs shows the
	 * same instances.
	 */
	private FavoritesFragment favoritesFragment = new FavoritesFragment();
	private SettingsFragment settingsFragment = new SettingsFragment();

    private Uri cameraImageUri;     //Uri of the image taken by the camera, used for uploading
    private String referralDirectory;   //The directory that this activity was launched from
    private Set<Permission> accessFlags; // permissions of currently viewed directory
    private FloatingActionButton uploadFab;
    private AHBottomNavigation bottomNavigation;

    /**
     * Option last picked in the sort dialog, 0 alphabetical and 1 date modified; it pre-checks
     * that option the next time the dialog opens.
     */
    private int sortIndex = 0;

    private Set<String> selectedPaths = new HashSet<>();

	private static final TaggedLogger LOG = TaggedLogger.forTag("DirListActivity");

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.directory_list);

        // A photo may still be on its way from the camera when this activity is made anew.
        if (savedInstanceState != null && savedInstanceState.getString("cameraImageUri") != null)
            cameraImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));

        // Favorites arguments are set before any tab can be shown, so the favorites fragment
        // always starts from root.
        setupFavoritesArgs();
        initViews();

        // The first tab is shown only when this check yields zero; getFirstFragment reads it from
        // the "firstFragment" extra and falls back to Directory. Otherwise the fragments were
        // restored, and a directory fragment on screen is the current one again.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        	showTab(getFirstFragment(), false);
        else if (getSupportFragmentManager().findFragmentById(R.id.directoryList) instanceof DirListFragment)
        	currentFragment = (DirListFragment) getSupportFragmentManager().findFragmentById(R.id.directoryList);
	}

    /**
     * An "upload-file-failed" broadcast reloads the shown listing. The reload touches fragment
     * views, so it is posted to the UI thread.
     */
    private BroadcastReceiver uploadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFolderCreated();
                }
            });
        }
    };

	@Override
	protected void onResume() {
		super.onResume();
        // Registered here and unregistered in onPause, so failures are only acted on while the
        // activity is in the foreground. These two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadFailedReceiver, new IntentFilter("upload-file-failed"));
	}

	@Override
	protected void onPause() {
		super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadFailedReceiver);
	}

	/**
	 * Set up the upload button and the bottom navigation.
	 */
	private void initViews() {

		// Upload button
        uploadFab = (FloatingActionButton) findViewById(R.id.upload_fab);       //Upload folder in dir list
        uploadFab.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showUploadDialog();
			}
		});

		// Bottom Navigation
		bottomNavigation = BottomNavigationHelper.createNavigation(this,
				new Runnable() { @Override public void run() { showDirectoryTab(true); } },
				new Runnable() { @Override public void run() { showFavoritesTab(true); } },
				new Runnable() { @Override public void run() { showSettingsTab(true); } }
		);
	}

	/**
	 * Ensure Favorites always launches from the root directory.
	 */
	private void setupFavoritesArgs() {
		Bundle args = new Bundle();
		args.putString("currentDirectory", "/");	// all favorites applicable from root directory

		favoritesFragment.setArguments(args);
	}

	/**
	 * Open an item if it's a file.  This is a helper that will do the right thing in each context
	 * If the passed item is a directory, this call is really a dir change.  Otherwise, it's an open
	 * request.
	 * @param item the directory or item to open
	 */
	@Override
	public void openItem(FileListItem item) {

        // Only FILE and DIRECTORY are handled; any other entry type is ignored.
        switch(item.getEntry().getType()) {
        case FILE:
        	// open file
            String path = "Favorites".equals(getSupportFragmentManager().findFragmentById(R.id.directoryList).getTag()) ? "/" : currentFragment.getCurrentPath();
            FileBrowserUtils.startTransfer(this, Collections.singletonList(item.getEntry()), path, OpenOutDialog.createErrorCallback(this, this), true);
            break;

        case DIRECTORY:

        	//Change the current Directory view based on the directory selected
            String newDir = item.getEntry().getName();
            // Entry names may already be full paths. Only names that do not start with the current
            // path are joined to it. For example, current "/docs" and name "reports" give
            // "/docs/reports", while "/docs/reports" is kept as is.
            if (!DomainNames.normalize(newDir).startsWith(DomainNames.normalize(currentFragment.getCurrentPath()))) {
                newDir = new File(currentFragment.getCurrentPath(), newDir).getPath();
            }

            // Every directory change builds a new fragment, listed with the saved sort order.
            currentFragment = FileBrowserUtils.showSortedDirectory(this, new DirListFragment(), newDir, getSortBy(), null, "Directory", false);
            break;
        }
	}

	@Override
	public void downloadEntries(List<Entry> files) {

		FileBrowserUtils.startTransfer(this, files, currentFragment.getCurrentPath(),
                OpenOutDialog.createErrorCallback(this, this), false);
	}

    /**
     * Is called when a dir is created - this just updates our view to reflect the new dir.
     */
    @Override
    public void onFolderCreated() {
        ((EntryListFragment)getSupportFragmentManager().findFragmentById(R.id.directoryList)).onRefresh();
    }

    /**
     * Called when authentication with the current server succeeds
     */
    @Override
    public void onSuccess() {

        currentFragment.handleAuthSuccess();
    }

    /**
     * Called when authentication with the current server fails
     */
    @Override
    public void onCancel() {

        currentFragment.handleAuthCancel();
    }

	/**
	 * Load the fragment for a direcotry. This may be the directory passed
	 * from the intent, or be a user selected directory.
	 * @param path the server side path to show
	 */
	@Override
	public void openDirectory(String path) {

		currentFragment = FileBrowserUtils.showDirectory(this, new DirListFragment(),
				path, null, false);
	}

	/**
	 * Set a specific tab's fragment as the shown fragment
	 * @param fragmentTag the tag used to identify the fragment to be shown.
	 * @param replaceBackStack If this call should replace the previous entry in the back stack (if any)
	 */
	private void showTab(String fragmentTag, boolean replaceBackStack) {

		// Only the three known tags do anything; any other tag leaves the screen empty.
		switch (fragmentTag) {
		case "Directory":
        	String initialDir = getIntent().getStringExtra("currentDirectory");
        	if (initialDir == null)
        		initialDir = "/";		//Default intialized to root folder

        	// Kept so isReferredHere can later tell whether Up should go back to the referring
        	// screen.
        	referralDirectory = getReferralPath();		//Get previous path
        	
        	LOG.log(LogLevel.DEBUG, "launched from intent with directory: %s", initialDir);

        	// The old directory fragment's callbacks are released before a new one takes its
        	// place.
        	if (currentFragment != null) {
        		currentFragment.releaseCallbacks();
        	}

        	// This branch ignores replaceBackStack.
        	currentFragment = FileBrowserUtils.showSortedDirectory(this, new DirListFragment(), initialDir, getSortBy(), null, "Directory", true);
			// Indices 0, 1 and 2 must follow the order of the runnables given to createNavigation:
			// directory, favorites, settings.
			bottomNavigation.setCurrentItem(0, false);
			break;
		case "Favorites":
			showFavoritesTab(replaceBackStack);
			bottomNavigation.setCurrentItem(1, false);
			break;
		case "Settings":
			showSettingsTab(replaceBackStack);
			bottomNavigation.setCurrentItem(2, false);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main_global_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.select_mode:
			// Assumes the fragment in directoryList is an EntryListFragment; that holds for all
			// three tabs here.
			EntryListFragment fragment = ((EntryListFragment)getSupportFragmentManager().findFragmentById(R.id.directoryList));
			fragment.enterSelectionMode();
            
            break;

        case android.R.id.home:

            // Go back if this is the directory we were referred from, otherwise show its parent directory
            if (isReferredHere()) {
	            onBackPressed();
            }
            else {
	            showHomeDirectory();
            }
            break;

        case R.id.menu_search:
            Intent i = new Intent(this, SearchActivity.class);
            // Search only gets a starting directory once a directory fragment exists.
            if (currentFragment != null)
                i.putExtra("currentDirectory", currentFragment.getCurrentPath());
            startActivity(i);
            break;

        case R.id.menu_refresh:
                //Update current Directory view
            	EntryListFragment frag = (EntryListFragment) getSupportFragmentManager().findFragmentById(R.id.directoryList);
            	// Favorites need their own reload; any other shown fragment reloads its entries.
            	if (frag.getTag().equals("Favorites")) {
            		frag.onRefresh();
            	}
                else {
                	onFolderCreated();
                }
                break;

        case R.id.menu_sort_by:
        	// Shows the sort dialog. The item is then still passed on to the base class.
        	showSortDialog();
            handled = super.onOptionsItemSelected(item);
            break;

        case R.id.menu_help:
            startActivity(new Intent(this, HelpActivity.class));
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
	}

    /**
     * When the back button is pressed, remove all fragments except the shown one and sync the bottom navigation with it.
     */
	@Override
	public void onBackPressed() {
		// Super runs first, so the fragment read below is the one shown after going back.
		super.onBackPressed();

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment activeFragment = fragmentManager.findFragmentById(R.id.directoryList);	//Get the current active fragment

		// Remove all previous fragments except the one that is currently active
        for (Fragment fragment : fragmentManager.getFragments()) {
			if (fragment != null && fragment != activeFragment) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
		}

		// currentFragment only follows directory fragments. Going back to favorites or settings
		// keeps the last directory for path-based actions.
		if (activeFragment instanceof DirListFragment)
			currentFragment = (DirListFragment)activeFragment;

        if (activeFragment != null) {
			// The upload button shows only on the Directory tab.
			switch (activeFragment.getTag()) {
				case "Directory":
					bottomNavigation.setCurrentItem(0, false);
					setUploadVisibility(View.VISIBLE);
					break;
				case "Favorites":
					bottomNavigation.setCurrentItem(1, false);
					setUploadVisibility(View.INVISIBLE);
					break;
				case "Settings":
					bottomNavigation.setCurrentItem(2, false);
					setUploadVisibility(View.INVISIBLE);
					break;
			}
		}
	}


	/**
	 * Set Directory Tab as the shown fragment.
	 * @param replaceBackStack If this call should replace the previous entry in the back stack (if any)
	 */
	private void showDirectoryTab(boolean replaceBackStack) {

		// The directory fragment is built only the first time. After that the existing one is
		// shown again and keeps its path.
		if (currentFragment == null) {

			String initialDir = getIntent().getStringExtra("currentDirectory");

			if (initialDir == null) {
				initialDir = "/";        //Default intialized to root folder
			}

			currentFragment = FileBrowserUtils.showSortedDirectory(this, new DirListFragment(), initialDir, getSortBy(), null, "Directory", true);
        	}

        showFragment(currentFragment, "Directory", replaceBackStack);
		setUploadVisibility(View.VISIBLE);
	}

	/**
	 * Set Favorites Tab as the shown fragment.
	 * @param replaceBackStack If this call should replace the previous entry in the back stack (if any)
	 */
	private void showFavoritesTab(boolean replaceBackStack) {

		showFragment(favoritesFragment, "Favorites", replaceBackStack);
		setUploadVisibility(View.INVISIBLE);
	}

	/**
	 * Set Settings Tab as the shown fragment.
	 * @param replaceBackStack If this call should replace the previous entry in the back stack (if any)
	 */
	private void showSettingsTab(boolean replaceBackStack) {

		showFragment(settingsFragment, "Settings", replaceBackStack);
		setUploadVisibility(View.INVISIBLE);
	}

	/**
	 * Set the passed fragment as the shown fragment
	 * @param fragment The fragment to be shown
	 * @param fragmentTag The tag used to identify the fragment
	 * @param replaceBackStack If this call should replace the previous entry in the back stack (if any)
	 */
	private void showFragment(Fragment fragment, String fragmentTag, boolean replaceBackStack) {

		FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment prevFragment = fragmentManager.findFragmentById(R.id.directoryList);
        // Showing the fragment already in place does nothing, so re-selecting a tab adds no
        // transaction.
        if (!fragment.equals(prevFragment)) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// The first fragment is added to directoryList; later ones take the place of the
			// previous fragment.
			if (prevFragment == null)
				transaction.add(R.id.directoryList, fragment, fragmentTag);
			else
				transaction.replace(R.id.directoryList, fragment, fragmentTag);

			if (replaceBackStack) {
            	// coming from a tab other than Directory: pop the back stack when returning to Directory,
				// otherwise record this change on the back stack
				if (prevFragment != null && !prevFragment.getTag().equals("Directory")) {
					if (fragment.getTag().equals("Directory")) {
						fragmentManager.popBackStack();
					}
				} else {
					transaction.addToBackStack(null);
				}
            }

			transaction.commit();
		}
	}

	/**
	 * Set the visibility of the upload button
	 * @param visibility one of either View.INVISIBLE or View.VISIBLE
	 */
	private void setUploadVisibility(int visibility) {
		uploadFab.setVisibility(visibility);
	}

	/**
	 * Displays the options to sort files by alphabetical order or date modified
	 * in a popup dialog for the user to choose.
	 */
	public void showSortDialog(){

		// The order of these options must match the values of "which" handled below: 0
		// alphabetical, 1 date modified.
		String[] sortType = {"", ""};
		sortType[0] = getString(R.string.directoryListingPage_alphabetical);
		sortType[1] = getString(R.string.directoryListingPage_dateModified);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.directoryListingPage_sortByTitle);

        builder.setSingleChoiceItems(sortType, sortIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// This local variable hides the currentFragment field and holds whatever fragment
				// is shown when the option is clicked.
				Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.directoryList);

				if(currentFragment.getTag().equals("Directory")) {
					DirListFragment f = (DirListFragment) getSupportFragmentManager().findFragmentById(R.id.directoryList);

					switch (which) {
					// The directory sort is stored in preferences, so later directories use it
					// too. The favorites sort is applied only to the favorites fragment.
					case 1: //Date modified
						DirectoryListingActivity.this.saveSortOrder(ListingRequest.SortBy.MODIFY_DATE);
						break;
					case 0: // alphabetically
					default:
						DirectoryListingActivity.this.saveSortOrder(ListingRequest.SortBy.NAME);
						break;
					}

					f.setSortBy(DirectoryListingActivity.this.getSortBy());
					onFolderCreated();

				} else if(currentFragment.getTag().equals("Favorites")) {
					((FavoritesFragment)getSupportFragmentManager().findFragmentById(R.id.directoryList)).sortEntries(which);
				}

				// Updated even when the Settings tab is shown and no sort was applied.
				DirectoryListingActivity.this.sortIndex = which;

				// close dialog
				dialog.dismiss();
			}
		});


		// The window is adjusted before show(): centered, with FLAG_DIM_BEHIND cleared and the
		// other flags kept.
		AlertDialog d = builder.create();

		Window window = d.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.gravity = Gravity.CENTER;
		attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(attributes);
		d.show();

	}

	/**
	 * Pick files from storage, asking for the storage permission first if needed
	 */
	public void pickFilesToUpload() {
		// Below Android M, permissions are granted at install, so no runtime request is needed.
		if (FileUtils.hasStoragePermission(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Intent intent = new Intent();
			intent.setType("*/*");	//Allows user to select either a single / multiple files / folder based
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// With multiple selection, the picks may come back as ClipData instead of a single
			// data Uri.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			
			startActivityForResult(Intent.createChooser(intent, getString(R.string.directoryListingPage_selectPicture)), 101);

		} else {
			// Code 103 is answered in onRequestPermissionsResult, which calls this method again
			// once the permission is granted.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
		}
	}

    /**
     * This will popup a list of items to create (new folder, picture, etc)
     */
    public void showUploadDialog() {
    	//Dialog supports showing three items - upload file, create new folder and take picture
    	String[] items = {getString(R.string.directoryListingPage_uploadFile), getString(R.string.directoryListingPage_createFolder), getString(R.string.directoryListingPage_takePicture)};

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.directoryListingPage_createTitle);

    	builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

				// These indices follow the order of items: upload file, create folder, take
				// picture.
				switch (item){
					case 0:
						DirectoryListingActivity.this.pickFilesToUpload();
						break;
					case 1:
						DirectoryListingActivity.this.createFolder();
						break;
					case 2:
						DirectoryListingActivity.this.takePicture();
						break;
					default:
						break;
				}

            }
        });

        AlertDialog d = builder.create();

    	Window window = d.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Anchored to the bottom, without dimming the screen behind it.
        attributes.gravity = Gravity.BOTTOM;
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(attributes);
        d.show();
    }

    /**
     * Show's a create folder dialog allowing users to create a directory.
     */
    public void createFolder() {

    	// The folder is created under the current directory. This activity receives the auth
    	// callbacks and onFolderCreated.
    	CreateFolderDialog createDialog = new CreateFolderDialog(this, this, currentFragment.getCurrentPath());
        createDialog.show();
    }

    /**
     * Open the camera to snap a picture
     */
    public void takePicture(){

    	boolean hasCameraPermission       = FileUtils.hasPermission(this, Manifest.permission.CAMERA);
        boolean hasFileStoragePermission  = FileUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The camera permission is always required. Write storage is required only from Android M
        // on.
        if (hasCameraPermission && (hasFileStoragePermission || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {

            //Only if have camera to take images
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                // Type 1 gives an "IMG_….jpg" file in the camera directory.
                File photo = createMediaFile(this, 1);

                // A null file means the camera directory could not be created, and the camera is
                // not started.
                if (photo != null) {

                    // The Uri is kept in a field because handleCameraResult uploads from it. The
                    // authority must match the FileProvider the app registers.
                    cameraImageUri = FileProvider.getUriForFile(this, "sg.edu.nus.nbox.fileprovider", photo);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

                    startActivityForResult(intent, 100);
                }
            } catch (Exception error) {
                // Any failure while preparing the file or launching the camera is only logged.
                LOG.log(LogLevel.ERROR, "Camera not accessible");
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Camera and write storage are requested together under code 102, in this order.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                // dont show rationale again
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 103:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    pickFilesToUpload();

                } else {
                    FileUtils.showPermissionDialog(this, R.string.directoryListingPage_unableToAccessStorage, R.string.directoryListingPage_fileStorageAccessMessage);
                }
                break;
            case 102:
                // Both results must be granted, in the order they were requested: camera, then
                // storage.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    takePicture();

                } else {
                    FileUtils.showPermissionDialog(this, R.string.directoryListingPage_unableToAccessTitle, R.string.directoryListingPage_cameraStorageAccessMessage);
                }
                break;
        }
    }
    
    /**
     * Handle onActivy results - for camera or file uploading
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 100 is the camera capture and 101 the file pick; all other codes go to the base class.
        switch (requestCode) {
            case 100:
            	handleCameraResult(resultCode);
                break;
            case 101:
            	handleFileUploadResult(resultCode, data);
                break;
            default:
                //Pass on to children
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles onActivityResult for file upload
     */
	private void handleFileUploadResult(int resultCode, Intent data) {

		switch (resultCode) {
		case Activity.RESULT_OK:
            ArrayList<Uri> files = Lists.newArrayList();

            Intent i = new Intent(this, DirectFileUploadActivity.class);
            i.setType("*/*");

            // A single pick is sent as ACTION_SEND with one stream. A multiple pick is sent as
            // ACTION_SEND_MULTIPLE with every ClipData Uri.
            if (data.getClipData() == null) {
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_STREAM, data.getData());
            }
            else {
                ClipData cd = data.getClipData();
                for (int count = 0; count < cd.getItemCount(); count++) {
                    files.add(cd.getItemAt(count).getUri());
                }

                i.setAction(Intent.ACTION_SEND_MULTIPLE);
                i.putExtra(Intent.EXTRA_STREAM, files);
            }

            i.putExtra(Intent.EXTRA_TEXT, data.getDataString());
            i.putExtra("currentDirectory", currentFragment.getCurrentPath());    // attach directory
            startActivity(i);
            break;
		// A cancel is silent; any other result other than OK shows a retry message.
		case Activity.RESULT_CANCELED:
			break;
		default:
			new AlertDialog.Builder(this)
			.setTitle(R.string.errorMessageBox_title)
			.setMessage(R.string.directoryListingPage_tryAgainMessage)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) {} })
			.setIcon(R.drawable.ic_alert_dialog)
			.show();
			break;
		}
	}
	
	/**
     * Handles onActivityResult for camera result
     */
	private void handleCameraResult(int resultCode) {

		switch(resultCode) {
		case Activity.RESULT_OK:
			// Use the Uri set in the MediaStore location
			Intent i = new Intent(this, DirectFileUploadActivity.class);
			i.setType("*/*");
			i.setAction(Intent.ACTION_SEND);
			// Uploads the file the camera wrote to, using the Uri stored in takePicture.
			i.putExtra(Intent.EXTRA_STREAM, cameraImageUri);
			i.putExtra(Intent.EXTRA_TEXT, cameraImageUri.toString());
			i.putExtra("currentDirectory", currentFragment.getCurrentPath());
			startActivity(i);
			break;
		case Activity.RESULT_CANCELED:
			break;
		default:
			new AlertDialog.Builder(this)
			.setTitle(R.string.errorMessageBox_title)
			.setMessage(R.string.directoryListingPage_tryAgainMessage)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) {} })
			.setIcon(R.drawable.ic_alert_dialog)
			.show();
			break;
		}
	}

    /**
     * @return: the referral key of this activity: the key prefix followed by the current path, or
     * the plain class name while no directory has been shown
     */
    @Override
    public String getClassName() {

    	// The referral key. For example, the path "/docs" gives
    	// "com.quanoren.aw.android.ui.activity.DirectoryListingActivity:/docs".
    	if (currentFragment == null)
    		return super.getClassName();
    	return getKeyPrefix() + currentFragment.getCurrentPath();
    }

    /**
     * @return: the directory that this activity was referred from.
     * it is expected to be in the format: KEY_PREFIX/directory_path
     * will return "null" if no referral of expected form present 
     */
    private String getReferralPath() {

    	String referral = getReferral();

    	// Only referrals that carry this class's prefix count. The path is what follows the
    	// prefix.
    	if (referral != null && referral.startsWith(getKeyPrefix()))
            return referral.substring(getKeyPrefix().length());

    	return null;
	}
    
    /**
     * @return: this activity's referral key prefix.
     */
    private String getKeyPrefix() {

    	// The class name followed by a colon; getClassName and getReferralPath both depend on this
    	// exact form.
    	return String.format("%s:", getClass().getName());
    }

	/**
     * @return: true if currently in the directory referred from, false otherwise
     */
    private boolean isReferredHere() {

    	boolean result = false;
    	
    	// True only when a referral directory exists, it equals the normalized current path, and
    	// the referral extra names this activity.
    	if (referralDirectory != null) {

            String normalizedCurrentPath = PathUtils.normalizePath(currentFragment.getCurrentPath());

            if (referralDirectory.equals(normalizedCurrentPath)) {

                if (getIntent().getStringExtra("com.quanoren.aw.android.ui.activity.AnywhereActivity.referral").contains(getLocalClassName())) {
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    /**
     * @return: which fragment type should be shown by default
     */
    private String getFirstFragment() {
    	
    	String result = "Directory";
    	
    	String intentResult = getIntent().getStringExtra("firstFragment");
    	
    	if (intentResult != null) {
    		result = intentResult;
    	}
    	
    	return result;
    }

    /**
     * Shows the users parent directory by changing the directory fragment
     */
    private void showHomeDirectory() {

        // Opens the parent of the normalized current path, falling back to "/" when it normalizes
        // to null or empty.
        String currentDirectory = currentFragment.getCurrentPath();
        String normalizedCurrent = PathUtils.normalizePath(currentDirectory);

        String parentPath = "/";
        if (normalizedCurrent != null && !normalizedCurrent.isEmpty()) {

            parentPath = PathUtils.getParent(normalizedCurrent);
        }

        DirListFragment fragment = new DirListFragment();
        Bundle args = new Bundle();
        args.putString("currentDirectory", parentPath);
        args.putString("sorting", getSortBy().toString());
        // The fragment's referral is set to this activity's key for the path being shown.
        args.putString("com.quanoren.aw.android.ui.activity.AnywhereActivity.referral", getClassName());
        fragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction().replace(R.id.directoryList, fragment, "Directory").commit();

        this.currentFragment = fragment;
		bottomNavigation.setCurrentItem(0, false);
    }

    @Override
    public void onAccessChanged(Entry.Access access) {

        // The options menu depends on these access flags, so it is rebuilt when they change.
        accessFlags = AccessPolicy.getPermissionsFor(access);
        invalidateOptionsMenu();
    }

	// create a File object for saving an image (type 1) or a video (type 2)
    private static File createMediaFile(Context ctx, int type) {

        // Returns null when the directory cannot be created or when the type is neither 1 nor 2.
        File mediaFile = null;
		File mediaDir = FileUtils.getCameraDir(ctx);

		if (!mediaDir.exists()) {
			if (!mediaDir.mkdirs()) {
				Log.d("camera", "failed to create directory");
				return mediaFile;
			}
		}

		Locale locale;
		// From Android N on, the first configured locale is the primary one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = ctx.getResources().getConfiguration().getLocales().get(0);
		} else {
			// noinspection deprecation
			locale = ctx.getResources().getConfiguration().locale;
		}

		// Names have one-second resolution, so two captures in the same second get the same file
		// name.
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", locale).format(new Date());
        if (type == 1) {
            mediaFile = new File(mediaDir.getPath() + File.separator + "IMG_" + timestamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaDir.getPath() + File.separator + "VID_" + timestamp + ".mp4");
        }

        return mediaFile;
    }

    /**
	 * Save ordering to SharedPreferences
     */
    private void saveSortOrder(ListingRequest.SortBy sort) {

		// commit() writes synchronously, so the getSortBy call that follows in the sort dialog
		// already sees the new value.
		getPreferences(MODE_PRIVATE).edit().putString("sorting", sort.toString()).commit();
	}

	/**
	 * Read ordering from SharedPreferences
	 */
	private ListingRequest.SortBy getSortBy() {
		// Defaults to NAME. valueOf throws IllegalArgumentException if the stored string is not a
		// SortBy constant name.
		return ListingRequest.SortBy.valueOf(getPreferences(MODE_PRIVATE).getString("sorting", ListingRequest.SortBy.NAME.toString()));
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	
        super.onSaveInstanceState(outState);

        if (cameraImageUri != null) {
        	// Stored as a string under "cameraImageUri" while a capture may be in progress; onCreate
        	// reads it back.
        	outState.putString("cameraImageUri", cameraImageUri.toString());
        }
    }

    @Override
	public void onActionModeStarted(ActionMode mode) {
    	
    	// Paired with the call on the upload button in onActionModeFinished.
    	uploadFab.hide();
    	super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {

        uploadFab.show();
        super.onActionModeFinished(mode);
    }
}
