/*
 * Lets the user pick a destination folder for an upload and hands the chosen path back to the
 * activity that started it. onCreate sends an unregistered app to registration, points every
 * button at one shared click listener, then opens the folder from the "currentDirectoryPath"
 * extra. navigateTo is the single way to move between folders: it refreshes the header and stores
 * whatever FileBrowserUtils.showDirectory returns in listFragment. The listener and the callbacks
 * read the current path from that fragment. Upload writes the path into the launching intent and
 * returns RESULT_OK.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.ui.dialog.AuthenticationCallback;
import com.quanoren.aw.android.ui.dialog.CreateFolderDialog;
import com.quanoren.aw.android.ui.dialog.FolderCreatedCallback;
import com.quanoren.aw.android.ui.fragment.BaseFragment;
import com.quanoren.aw.android.ui.fragment.FileListFragment;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.util.AccessPolicy;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.Permission;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;

import java.io.File;
import java.util.List;

import sg.edu.nus.nbox.R;

public class OpenInActivity extends AnywhereBaseActivity implements AuthenticationCallback,
        FolderCreatedCallback, EntryClickListener, BaseFragment.NavigationListener
{

    private FileListFragment listFragment;
    private ImageButton createFolderButton;
    private Button cancelButton;
    private Button uploadButton;
    private TextView titleView;
    private Button navigationButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Redirect to login activity if the app is not registered.
        if (!AppSettings.getInstance(getApplicationContext()).isRegistered())
        {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
            // Returning here skips the view lookups and navigation, so the finishing activity
            // never builds its list.
            return;
        }
        setTheme(R.style.AlertDialogCustom);
        setContentView(R.layout.openin_dialoglist);
        navigationButton = (Button) findViewById(R.id.btnFolderNavigation);
        navigationButton.setVisibility(View.GONE);
        navigationButton.setOnClickListener(clickListener);
        createFolderButton = (ImageButton) findViewById(R.id.btnCreateFolder);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        uploadButton = (Button) findViewById(R.id.btnUpload);
        titleView = (TextView) findViewById(R.id.titleView);
        createFolderButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        uploadButton.setOnClickListener(clickListener);
        String currentDirectoryPath = getIntent().getStringExtra("currentDirectoryPath");
        // Without the extra the picker starts at the root, where updateHeader shows the app name
        // and hides the up button.
        if (currentDirectoryPath == null)
            currentDirectoryPath = "/";
        navigateTo(currentDirectoryPath);
    }

    /**
     * Each click reads the path from listFragment at that moment, so navigateTo must already have
     * run in onCreate.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String dirPath = listFragment.getCurrentPath();
            switch (v.getId())
            {
                case R.id.btnFolderNavigation:
                    String navigatePath = PathUtils.getParent(dirPath);
                    // A null or empty parent is treated as the root, so the up button can always
                    // navigate somewhere.
                    if (navigatePath == null || navigatePath.equals("")) navigatePath = "/";
                    navigateTo(navigatePath);
                    break;
                case R.id.btnCreateFolder:
                    new CreateFolderDialog(OpenInActivity.this, OpenInActivity.this, dirPath).show();
                    break;
                case R.id.btnCancel:
                    finish();
                    break;
                case R.id.btnUpload:
                    // The launching intent is reused as the result, so its original extras return
                    // together with the chosen folder's path and name.
                    Intent intent = getIntent();
                    intent.putExtra("currentDirectoryPath", dirPath);
                    intent.putExtra("currentDirectory", PathUtils.getName(dirPath));
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onFolderCreated()
    {
        // Navigating to the current path again builds a new fragment for that folder, which
        // refreshes the list after a folder is created.
        navigateTo(listFragment.getCurrentPath());
    }
    @Override
    public void onSuccess(){ onFolderCreated(); }
    @Override
    public void onCancel(){ onFolderCreated(); }

    @Override
    public void openItem(FileListItem item)
    {
        // Only directories react to a tap; tapping a file does nothing.
        if (Entry.EntryType.DIRECTORY.equals(item.getEntry().getType()))
        {
            boolean canWrite = AccessPolicy.getPermissionsFor(item.getEntry().getAccess()).contains(Permission.WRITE);
            // Folders whose access lacks WRITE are not entered, so the picker only descends into
            // writable folders.
            if (!canWrite)
                return;
            String filename = item.getEntry().getName();
            // java.io.File joins the two parts, so "/" and "docs" give "/docs".
            navigateTo(new File(listFragment.getCurrentPath(), filename).getPath());
        }
    }

    @Override
    public void downloadEntries(List<Entry> entryList)
    {

    }

    @Override
    public void navigateTo(String dirPath)
    {
        updateHeader(dirPath);
        listFragment = FileBrowserUtils.showDirectory(this,
                new FileListFragment(), dirPath, null, false);
    }

    public void updateHeader(String dirPath)
    {
        // Only the exact string "/" counts as the root.
        if (dirPath.equals("/"))
        {
            titleView.setText(getString(R.string.app_name));
            navigationButton.setVisibility(View.GONE);
            return;
        }
        titleView.setText(PathUtils.getName(dirPath));
        navigationButton.setVisibility(View.VISIBLE);
        String parentName = PathUtils.getName(PathUtils.getParent(dirPath));
        // An empty parent name means the parent is the root, so the up label names the app instead
        // of a folder.
        if (parentName == null || parentName.isEmpty())
        {
            navigationButton.setText(String.format(
                    getString(R.string.pickDestinationDialog_upToFolderLabel), getString(R.string.app_name)));
        }
        else
        {
            navigationButton.setText(String.format(
                    getString(R.string.pickDestinationDialog_upToFolderLabel), parentName));
        }
    }
}
