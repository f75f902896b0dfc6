/*
 * Shows one folder's entries as a list, turns item taps into opening or multi-selection, and
 * drives a contextual action bar whose menu reflects the selection's favorite, transfer and
 * permission state. Entries become FileListItems held by a DirectoryListingAdapter. Each
 * non-directory item gets a TransferEntry registered with the FileTransferService and kept in
 * pendingCallbacks under its normalized path. A per-entry TransferListener writes transfer status
 * into the item and posts list refreshes to the UI thread. These registrations are released on
 * pause and before a pull-to-refresh reload, and subclasses supply the action menu, the
 * service-wide transfer callback and the delete rule.
 */
package com.quanoren.aw.android.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.google.common.collect.Lists;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.ListenerFactory;
import com.quanoren.aw.android.fts.TransferCallback;
import com.quanoren.aw.android.fts.TransferEntry;
import com.quanoren.aw.android.fts.TransferItem;
import com.quanoren.aw.android.fts.TransferListener;
import com.quanoren.aw.android.ui.activity.CreateLinkActivity;
import com.quanoren.aw.android.ui.dialog.DeleteFilesCallback;
import com.quanoren.aw.android.ui.dialog.DeleteFilesDialog;
import com.quanoren.aw.android.ui.dialog.FolderCreatedCallback;
import com.quanoren.aw.android.ui.dialog.RenameDialog;
import com.quanoren.aw.android.ui.dialog.UnfavoriteDialog;
import com.quanoren.aw.android.ui.dialog.UnfavoriteListener;
import com.quanoren.aw.android.ui.fragment.adapter.DirectoryListingAdapter;
import com.quanoren.aw.android.ui.fragment.bean.ErrorItem;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.fragment.bean.ItemListener;
import com.quanoren.aw.android.util.AccessPolicy;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.Permission;
import com.quanoren.aw.android.util.PermissionSet;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.formatting.ByteSizeUnit;
import com.quanoren.hashing2.DomainNames;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import sg.edu.nus.nbox.R;

/**
 * Abstract base for listing screens. It implements the delete and unfavorite callbacks so the
 * dialogs it opens can report back and the list can drop or update the affected items.
 */
public abstract class EntryListFragment extends BaseFragment implements
        DeleteFilesCallback,
        UnfavoriteListener {

    private static final TaggedLogger logger = TaggedLogger.forTag("EntryListFragment");

    /**
     * These static fields are written by the share action just before it starts
     * CreateLinkActivity, so that screen can read the selected entry's type, permissions and the
     * service. Being static, they keep the last shared values until the next share overwrites
     * them.
     */
    public static Entry.EntryType sharedEntryType;
    public static FileTransferService sharedTransferService;
    public static PermissionSet sharedPermissions;

    /**
     * Replaced by rebuildAdapter and sortEntries. It also carries the selection and the file and
     * folder counts that onPrepareActionMode reads.
     */
    protected DirectoryListingAdapter adapter;
    protected Entry.DirectoryType directoryType;

    /**
     * Assigned in onViewCreated. The selection, unfavorite, remove and action-mode-destroy paths
     * call setEnabled on it, so they need the view to have been created first.
     */
    SwipeRefreshLayout swipeRefresh;


    // === Lifecycle ===

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // The cast needs the view with this id to be a SwipeRefreshLayout, or it throws
        // ClassCastException.
        swipeRefresh = (SwipeRefreshLayout) getRootView().findViewById(R.id.activity_main_swipe_refresh);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Ending the contextual mode on pause runs onDestroyActionMode, which clears the
        // selection, resets the counters and turns pull-to-refresh back on, so the screen resumes
        // with no selection showing.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        // Detaching here stops the service from pushing transfer updates into items of a screen
        // that is no longer in front.
        releaseCallbacks();
    }

    /**
     * The service is looked up only when there is something to detach. The service-wide listener
     * and all per-entry TransferEntries are detached, and the map is cleared in every case, so the
     * next registerEntryCallbacks starts from an empty map. transferCallback keeps its value, so a
     * later call with an empty map still removes it again.
     */
    public void releaseCallbacks() {
        if (pendingCallbacks.size() > 0 || transferCallback != null) {
            FileTransferService service = getTransferService();
            if (transferCallback != null) {
                service.removeListener(transferCallback);
            }
            service.detachCallbacks(Lists.newArrayList(pendingCallbacks.values()));
        }
        pendingCallbacks.clear();
    }

    @Override
    public void onRefresh() {
        // Callbacks are released before the reload so TransferEntries of items that the reload
        // replaces do not stay attached to the service next to the new registrations.
        releaseCallbacks();
        reloadListing();
    }

    // === UI ===

    @Override
    protected void onStateChanged(ErrorItem item) {
        super.onStateChanged(item);
        // Rebuilds with no entries, a null directory type and renderFull true. The new adapter is
        // only attached to the list when showDirectory or sortEntries next calls setAdapter.
        rebuildAdapter(null, Collections.<Entry>emptyList(), true);
    }


    @Override
    public void showDirectory(Entry.DirectoryType directoryType, List<Entry> entries, boolean renderFull) {
        // The order matters: rebuildAdapter creates the adapter that the next line attaches.
        rebuildAdapter(directoryType, entries, renderFull);
        listView.setAdapter(adapter);
    }

    public void enterSelectionMode() {
        // Does nothing before an adapter exists, so a selection toggled before the first listing
        // neither starts the mode nor disables refresh.
        if (adapter != null) {
            adapter.multiSelect = true;
            // Pull-to-refresh is off while selecting. onDestroyActionMode, removeEntries and
            // onUnfavorited turn it back on.
            swipeRefresh.setEnabled(false);
            adapter.notifyDataSetChanged();
            updateActionMode();
        }
    }


    /**
     * Sorts the entries list in place and then attaches a new adapter over it. sortDir 0 orders by
     * name ignoring case and 1 puts the latest change time first. Any other value makes every pair
     * compare as 0, and because Collections.sort is stable the current order is kept. The new
     * adapter uses the directory_listview layout, while rebuildAdapter uses
     * directory_listitemsview.
     */
    public void sortEntries(int sortDir) {
        // 0 for a-z 1 for latest
        Collections.sort(entries, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                FileListItem itemA = (FileListItem) object1;
                FileListItem itemB = (FileListItem) object2;
                return compareEntries(itemA, itemB);
            }

            public int compareEntries(FileListItem itemA, FileListItem itemB) {
                int isAFolder = 0;
                int result = 0;

                Entry.DirectoryType a = itemA.getEntry().getDirectoryType();
                Entry.DirectoryType b = itemB.getEntry().getDirectoryType();
                // When A has no directory type and B has one, A is placed after B in either mode,
                // and before it the other way round. Equal entries compare as 0.
                if (a == null && b != null) isAFolder = 1;
                if (a != null && b == null) isAFolder = -1;


                // Example: "apple" against "Banana" gives a negative byName, so apple comes first
                // whatever the case. byChange compares B's time to A's, so if A changed at 200 and
                // B at 100 it is Long.compare(100, 200) = -1 and the newer A sorts first.
                int byName = itemA.getEntry().getName().compareToIgnoreCase(itemB.getEntry().getName());
                int byChange = Long.compare(itemB.getEntry().getChangeTime(), itemA.getEntry().getChangeTime());

                switch (sortDir) {
                    case 0: //a-z
                        // The directory-type rule always wins. Only when both items have a
                        // directory type, or both lack one, does the name or time comparison
                        // decide.
                        result = isAFolder != 0 ? isAFolder : byName;
                        break;
                    case 1: // latest
                        result = isAFolder != 0 ? isAFolder : byChange;
                        break;
                    default:
                        result = 0;
                }
                return result;
            }
        });
        adapter = new DirectoryListingAdapter(
                (AppCompatActivity) getActivity(),
                R.layout.directory_listview, entries, this);
        listView.setAdapter(adapter);
    }


    /**
     * Used for paged loading. Removing the EMPTY placeholder first keeps it at most once and only
     * at the end. When renderFull is false it is added back after the new batch to show that more
     * can follow. An empty batch removes the placeholder and never adds it back, whatever
     * renderFull says. New items take their favorite mark from the service's favorite entries and
     * get transfer callbacks at once. The adapter must already exist for the final notify.
     */
    @Override
    public void appendEntries(List<Entry> entries, boolean renderFull) {
        // Remove any pending loaded message
        this.entries.remove(FileListItem.EMPTY);

        if (!entries.isEmpty()) {
            List<FileListItem> newItems = FileListItem.createItems(entries,
                    getTransferService().getFavoriteEntries(),
                    folderPath);
            this.entries.addAll(newItems);
            registerEntryCallbacks(newItems);
            if (!renderFull) {
                this.entries.add(FileListItem.EMPTY);
            }
        }

        adapter.notifyDataSetChanged();
    }


    /**
     * loadEntries runs before the adapter is created. The directory type passed in, null after a
     * state change, is stored for later use.
     */
    private void rebuildAdapter(Entry.DirectoryType directoryType, List<Entry> items, boolean renderFull) {
        loadEntries(items, renderFull);
        this.directoryType = directoryType;
        adapter = new DirectoryListingAdapter((AppCompatActivity) getActivity(),R.layout.directory_listitemsview, entries, this);
    }


    @Override
    public void bindListeners() {
        // Outside selection mode, taps are debounced with nanoTime. A tap opens the entry only if
        // more than MIN_CLICK_INTERVAL_NANOS has passed since the last accepted tap, and rejected
        // taps leave lastClickTime alone. While a contextual mode is active, a tap toggles
        // selection instead.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (actionMode == null) {
                    long clickTime = System.nanoTime();
                    if (clickTime - MIN_CLICK_INTERVAL_NANOS > lastClickTime) {
                        lastClickTime = clickTime;
                        openEntry(position);
                    }
                } else {
                    toggleSelection(position);
                }
            }
        });


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A long press always toggles selection. Returning true consumes the press, so the
                // normal tap handler does not run for it as well.
                toggleSelection(position);
                return true;
            }
        });

        // The per-entry callbacks read adapter.getAllItems, so listeners must be bound after the
        // adapter is set up.
        registerCallbacks();
    }

    public void openEntry(int position) {
        FileListItem item = adapter.getItemAt(position);
        logger.log(LogLevel.DEBUG, "Selected entry %s", item.getEntry().getName());

        // The placeholder row is never opened, and real entries are handed to openWithHandler.
        if (item != FileListItem.EMPTY) {
            openWithHandler.openItem(item);
        }
    }

    @Override
    public void toggleSelection(int position) {
        // enterSelectionMode already calls updateActionMode, so the second call only refreshes the
        // title and menu again after the toggle.
        adapter.toggleSelection(position);
        enterSelectionMode();
        updateActionMode();
    }

    /**
     * Starts the contextual mode through the activity when none is active, refreshes its title
     * with the selected count, and calls invalidate so onPrepareActionMode recomputes the menu for
     * the current selection. The getActivity and isAdded checks cover calls made while the
     * fragment is detached.
     */
    private void updateActionMode() {
        boolean hasSelection = adapter.getSelectedCount() >= 0;
        if (actionMode == null && hasSelection) {
            if (getActivity() != null) {
                actionMode = getActivity().startActionMode(createActionModeCallback());
            }
        } else if (!hasSelection && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null && isAdded()) {
            actionMode.setTitle(getString(R.string.contextualAction_selected, adapter.getSelectedCount()));
            actionMode.invalidate();
        }
    }

    /**
     * The menu comes from the subclass through getActionMenuRes. The favorited and permissions
     * fields carry what onPrepareActionMode computed over to onActionItemClicked.
     */
    public ActionMode.Callback createActionModeCallback() {
        return new ActionMode.Callback() {
            // True means the favorite action will add favorites, and false means it will open the
            // unfavorite dialog.
            private boolean favorited = true;
            private PermissionSet permissions;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(getActionMenuRes(), menu);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, the status bar is tinted while the mode is open, and
                    // onDestroyActionMode restores the primary dark color.
                    getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorActionModeStatusBar));
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // These counts come from adapter fields, which onDestroyActionMode resets to zero.
                int filesSelected = adapter.fileCount;
                int foldersSelected = adapter.directoryCount;
                int totalSelected = filesSelected + foldersSelected;
                MenuItem shareItem = menu.findItem(R.id.share);
                MenuItem gotoItem = menu.findItem(R.id.goTo);
                MenuItem favoriteItem = menu.findItem(R.id.favorite);
                MenuItem cancelItem = menu.findItem(R.id.cancel);
                MenuItem openwithItem = menu.findItem(R.id.openwith);
                MenuItem renameItem = menu.findItem(R.id.renameItem);
                MenuItem deleteItem = menu.findItem(R.id.delete);
                List<FileListItem> items = adapter.getSelectedItems();

                boolean deletable = true;
                boolean anyUnfavorited = false;
                AppSettings settings = AppSettings.getInstance(getActivity());
                PermissionSet permissions = new PermissionSet();
                boolean hasInProgressTransfers = false;

                // Every selected item is checked. Any non-favorite sets anyUnfavorited. An active
                // transfer shows Cancel, and if that entry has no version yet, Share is hidden and
                // delete is blocked. A missing WRITE permission or the MOBILIZED directory type
                // also blocks delete.
                for (FileListItem item : items) {
                    if (!item.isFavorite()) {
                        anyUnfavorited = true;
                    }

                    if (item.getTransferInfo().getStatus() != FileListItem.TransferStatus.NONE) {
                        hasInProgressTransfers = true;
                        if (item.getEntry().getVersion() == null) {
                            shareItem.setVisible(false);
                            deletable = false;
                        }
                    }

                    if (!AccessPolicy.getPermissionsFor(item.getEntry().getAccess()).contains(Permission.WRITE)) {
                        deletable = false;
                    }

                    Entry ent = item.getEntry();
                    // permissions is rebuilt for each item, so the last selected item's set
                    // decides Share and is the one stored for the share action. Share is enabled
                    // only when exactly one item is selected, and then there is only that one
                    // item.
                    permissions = AccessPolicy.buildPermissions(ent, settings);

                   // Example: with two items selected the count check fails, so Share is disabled
                   // and its icon is dimmed to alpha 100 whatever the permissions allow.
                   if(!permissions.getShareOptions().isEmpty() &&((filesSelected + foldersSelected)==1))
                   {
                       shareItem.setEnabled(true);
                       shareItem.getIcon().setAlpha(255);
                   }
                   else
                   {
                       shareItem.setEnabled(false);
                       shareItem.getIcon().setAlpha(100);
                   }
                       if (item.getEntry().getDirectoryType() == Entry.DirectoryType.MOBILIZED) {
                           deletable = false;
                       }
                }

                // Favorited state
                if (anyUnfavorited) {
                    // A mixed selection, such as one favorite and one not, offers Favorite.
                    // Unfavorite is offered only when every selected item is already a favorite.
                    favorited = true;
                    favoriteItem.setIcon(R.drawable.file_favorited);
                    favoriteItem.setTitle(R.string.contextualAction_favorite);
                } else {
                    favorited = false;
                    favoriteItem.setIcon(R.drawable.file_unfavorited);
                    favoriteItem.setTitle(R.string.contextualAction_unfavorite);
                }


                // rename and favorite and openwith
                if (foldersSelected == 0 && filesSelected == 0) {
                    // With both counts zero, every edit action is greyed and disabled, and the
                    // favorite title is reset to Favorite.
                    shareItem.getIcon().setAlpha(100);
                    if (deleteItem.getIcon() != null) {
                        deleteItem.getIcon().setAlpha(100);
                    }
                    setMenuTextColor(renameItem, Color.LTGRAY);
                    renameItem.setEnabled(false);

                    setMenuTextColor(favoriteItem, Color.LTGRAY);
                    favoriteItem.setEnabled(false);
                    favoriteItem.setTitle(R.string.contextualAction_favorite);

                    setMenuTextColor(openwithItem, Color.LTGRAY);
                    openwithItem.setEnabled(false);

                } else {
                    if (deleteItem.getIcon() != null) {
                        deleteItem.getIcon().setAlpha(255);
                    }
                    // This branch only runs with at least one item, so the test allows rename for
                    // exactly one item.
                    if ((foldersSelected + filesSelected) <= 1) {
                        setMenuTextColor(renameItem, Color.BLACK);
                        renameItem.setEnabled(true);

                    } else {
                        setMenuTextColor(renameItem, Color.LTGRAY);
                        renameItem.setEnabled(false);
                    }

                    // Favorite and Open with need a selection made only of files. One folder in
                    // the selection disables both.
                    if (foldersSelected == 0 && filesSelected > 0) {
                        favoriteItem.setEnabled(true);
                        openwithItem.setEnabled(true);
                        setMenuTextColor(favoriteItem, Color.BLACK);
                        setMenuTextColor(openwithItem, Color.BLACK);
                    } else {
                        favoriteItem.setEnabled(false);
                        openwithItem.setEnabled(false);
                        setMenuTextColor(favoriteItem, Color.LTGRAY);
                        setMenuTextColor(openwithItem, Color.LTGRAY);
                    }
                }

                // Cancel appears only when some selected item has a transfer other than NONE.
                cancelItem.setVisible(hasInProgressTransfers);
                if (deletable) {
                    // Delete is shown only if every selected item passed the checks above and the
                    // subclass's isDeleteAllowed also agrees.
                    deleteItem.setVisible(isDeleteAllowed());
                } else {
                    deleteItem.setVisible(false);
                }
                // The goTo item is missing from some menus, so it is checked for null. When it is
                // present it is enabled only for a single item.
                if (gotoItem != null) {
                    if (totalSelected == 1) {
                        gotoItem.setEnabled(true);
                        setMenuTextColor(gotoItem, Color.BLACK);
                    } else {
                        gotoItem.setEnabled(false);
                        setMenuTextColor(gotoItem, Color.LTGRAY);
                    }
                }

                // Stored so that the share action can hand these permissions to the link-creation
                // screen.
                this.permissions = permissions;

                return true;
            }


            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = false;

                List<FileListItem> items = adapter.getSelectedItems();

                List<Entry> selectedEntries = Lists.newArrayListWithCapacity(items.size());
                for (FileListItem li : items) {
                    selectedEntries.add(li.getEntry());
                }

                if (!selectedEntries.isEmpty()) {
                    switch (item.getItemId()) {
                        case R.id.cancel:
                            // Paths are built against folderPath and their transfers are aborted
                            // before the list is refreshed.
                            Set<String> cancelPaths = FileBrowserUtils.collectPaths(folderPath, items);
                            getTransferService().abortTransfers(cancelPaths);
                            refreshAfterCancel();
                            handled = true;
                            break;


                        case R.id.goTo:
                            Entry entry = selectedEntries.get(0);
                            // The folder opened is the parent of the entry's name, not folderPath.
                            String folder = PathUtils.getParent(entry.getName());
                            FileBrowserUtils.openDirectory((AppCompatActivity) getActivity(), folder);

                            handled = true;

                            break;

                        case R.id.renameItem:
                            // The activity must implement FolderCreatedCallback, or this cast
                            // throws ClassCastException. The current favorited value is passed to
                            // the dialog.
                            RenameDialog dialog = new RenameDialog((AppCompatActivity) getActivity(),
                                    (FolderCreatedCallback) getActivity(),
                                    PathUtils.buildPath(folderPath, selectedEntries.get(0)),
                                    favorited,
                                    getTransferService(),
                                    items.get(0));
                            dialog.show();

                            handled = true;

                            break;

                        case R.id.openwith:
                            openWithHandler.downloadEntries(selectedEntries);
                            handled = true;
                            break;

                        case R.id.favorite:
                            // When favorited is true the selected files are queued with the
                            // service and marked as favorites. When it is false the dialog reports
                            // the result back through onUnfavorited.
                            if (favorited) {
                                Collection<TransferItem> transferItems = collectTransferItems(items);
                                getTransferService().enqueueTransfers(transferItems);
                            } else {
                                UnfavoriteDialog unfavoriteDialog = new UnfavoriteDialog((AppCompatActivity) getActivity(), EntryListFragment.this, items, folderPath, getTransferService());
                                unfavoriteDialog.show();
                            }
                            handled = true;
                            break;
                        case R.id.share:
                            // The static fields are set before startActivity so they already hold
                            // this selection when the link screen starts.
                            Intent intent = new Intent(getActivity(), CreateLinkActivity.class);
                            intent.putExtra("objectname", PathUtils.buildPath(folderPath, selectedEntries.get(0)));
                            intent.putExtra("uniqueId", selectedEntries.get(0).getUniqueId());
                            sharedEntryType = selectedEntries.get(0).getType();
                            sharedPermissions = permissions;
                            sharedTransferService = getTransferService();
                            startActivity(intent);


                            handled = true;
                            break;

                        case R.id.delete:
                            // The dialog reports removed items back through onFilesDeleted.
                            DeleteFilesDialog deleteDialog = new DeleteFilesDialog((AppCompatActivity) getActivity(), EntryListFragment.this, items, folderPath, getTransferService());
                            deleteDialog.show();
                            handled = true;
                            break;

                        default:

                            break;
                    }

                    mode.finish();
                    handled = true;
                }

                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // The selection and both counters are reset so the next selection starts from
                // zero. Clearing the fragment's actionMode lets the next toggle start a fresh
                // mode.
                adapter.clearSelection();
                swipeRefresh.setEnabled(true);
                adapter.directoryCount = 0;
                adapter.fileCount = 0;
                EntryListFragment.this.actionMode = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                }

            }

            // The path, size and ids are copied into final locals, so each TransferItem keeps the
            // values it had when queued even if onComplete later gives the item a new entry.
            private Collection<TransferItem> collectTransferItems(List<FileListItem> items) {
                List<TransferItem> transferItems = Lists.newArrayListWithCapacity(items.size());
                for (final FileListItem item : items) {
                    final String path = PathUtils.buildPath(folderPath, item.getEntry());
                    final long size = item.getEntry().getSize();
                    final String uniqueId = item.getEntry().getUniqueId();
                    final String uniqueParentGroupId = item.getEntry().getParentUniqueId();
                    transferItems.add(new TransferItem() {
                        @Override
                        public String getPath() {
                            return path;
                        }

                        @Override
                        public String getUniqueId() {
                            return uniqueId;
                        }

                        @Override
                        public String getParentUniqueId() {
                            return uniqueParentGroupId;
                        }

                        @Override
                        public long getSize() {
                            return size;
                        }
                    });
                    // Only reached on the favorite path, where favorited is true, so each queued
                    // item is marked a favorite.
                    item.setFavorite(favorited);
                }
                return transferItems;
            }

        };
    }

    /**
     * Menu resource inflated into the contextual action bar.
     */
    public abstract int getActionMenuRes();

    @Override
    public void onUnfavorited(List<FileListItem> items) {
        // In favorites mode unfavorited items leave the list and the pending size in the subtitle
        // changes. Elsewhere they stay and only lose their favorite mark.
        if (favoritesMode) {
            // The favorites subtitle shows the service's pending download size, so it is
            // recomputed after the removal.
            removeEntries(items);
            updateSubtitle();
        } else {
            // Change notifications are turned off before the items lose their favorite mark.
            adapter.setNotifyOnChange(false);
            for (FileListItem item : items) {
                item.setFavorite(false);
            }
            adapter.clearSelection();
            swipeRefresh.setEnabled(true);
        }
    }

    @Override
    public void onFilesDeleted(List<FileListItem> items) {
        // Deleted items are taken out of the list, with an empty list falling back to the
        // no-results state.
        removeEntries(items);
    }

    /**
     * Callback for reporting a new Entry.Access value.
     */
    public interface AccessListener {
        void onAccessChanged(Entry.Access access);
    }

    /**
     * Wraps the whole title in a ForegroundColorSpan. A title that is already spanned is wrapped
     * again with the new color.
     */
    private void setMenuTextColor(MenuItem menuItem, int color) {
        SpannableString spanString = new SpannableString(menuItem.getTitle());
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        menuItem.setTitle(spanString);
    }

    /**
     * The per-entry callbacks come first, then the service-wide callback from the subclass. It is
     * kept in transferCallback so releaseCallbacks can remove it later.
     */
    protected void registerCallbacks() {
        logger.log(LogLevel.DEBUG, "Beginning callback registration for: %s", folderPath);
        registerEntryCallbacks(adapter.getAllItems());
        transferCallback = createTransferCallback();
        getTransferService().addListener(transferCallback);
    }

    public abstract TransferCallback createTransferCallback();

    /**
     * Directories are skipped. Keys are normalized paths, so two items whose paths normalize the
     * same leave only the last one. The batch is registered with a new listener factory and then
     * merged into pendingCallbacks, where it replaces older entries with the same key.
     */
    protected void registerEntryCallbacks(List<FileListItem> items) {
        Map<String, TransferEntry> callbacks = new HashMap<>();
        for (FileListItem item : items) {
            if (!Entry.EntryType.DIRECTORY.equals(item.getEntry().getType())) {
                String path = PathUtils.buildPath(folderPath, item.getEntry());
                logger.log(LogLevel.DEBUG, "Setting callback for %s", path);
                callbacks.put(DomainNames.normalize(path), new TransferEntry(folderPath, item));
            }
        }
        getTransferService().registerCallbacks(Lists.newArrayList(callbacks.values()), createTransferListener());
        pendingCallbacks.putAll(callbacks);
    }

    /**
     * Joins path and fileName with java.io.File, normalizes the result the same way
     * registerEntryCallbacks does, and registers that existing TransferEntry again with a new
     * listener. This depends on the entry having been registered earlier.
     */
    protected void addCallback(String path, String fileName) {
        File f = new File(path, fileName);
        String absPath = f.getPath();
        logger.log(LogLevel.DEBUG, "Adding callback for %s", absPath);
        TransferEntry entry = pendingCallbacks.get(DomainNames.normalize(absPath));
        getTransferService().registerCallbacks(Collections.singletonList(entry), createTransferListener());
    }

    /**
     * Formats the service's pending download size in the current locale. This needs an attached
     * activity that has a support action bar.
     */
    protected void updateSubtitle() {
        Locale locale = getResources().getConfiguration().locale;
        ((AppCompatActivity)getActivity())
                .getSupportActionBar()
                .setSubtitle(getString(R.string.favoritesPage_subTitle, ByteSizeUnit.formatBytes(getTransferService()
                        .getPendingDownloadSize(), locale)));

    }

    protected void clearSubtitle() {
        ((AppCompatActivity)getActivity())
                .getSupportActionBar()
                .setSubtitle(null);

    }

    /**
     * Delete is allowed by default. Subclasses override this to hide the Delete action.
     */
    protected boolean isDeleteAllowed() {
        return true;
    }

    /**
     * Each TransferEntry gets its own listener that caches its item, the expected byte total and
     * whether an upload began. The listener is also stored on the transfer and cleared there after
     * completion or failure.
     */
    private ListenerFactory<TransferEntry> createTransferListener() {
        return new ListenerFactory<TransferEntry>() {
            @Override
            public TransferListener create(final TransferEntry transfer) {

                // we build the listener here to allow for local state caching
                TransferListener listener = new TransferListener() {
                    private FileListItem item = transfer.getItem();
                    // Starts from the entry's size and is replaced by the file size reported to
                    // onBegin or onDownloadBegin.
                    private long totalBytes = item.getEntry().getSize();
                    private boolean started = false;

                    @Override
                    public void onQueued() {
                        logger.log(LogLevel.DEBUG, "uploadQueued(%s)", transfer.getPath());
                        item.setTransferInfo(new FileListItem.TransferInfo(FileListItem.TransferStatus.UP_QUEUED, 0));
                        dispatchUpdate(true);
                    }

                    @Override
                    public void onBegin(long fileSize, long uploadedBytes) {
                        logger.log(LogLevel.DEBUG, "uploadBegin(%s)", transfer.getPath());
                        this.totalBytes = fileSize;
                        this.started = true;
                        item.setTransferInfo(new FileListItem.TransferInfo(FileListItem.TransferStatus.UP_PROGRESS, 0));
                        dispatchUpdate(true);
                    }

                    @Override
                    public void onProgress(long totalBytes) {
                        logger.log(LogLevel.DEBUG, "uploadProgress(%s)", transfer.getPath());
                        // Example: a total of 2000 with 500 sent gives 100 * 500 / 2000 = 25.
                        // Multiplying first keeps integer precision, and a zero total yields 0
                        // instead of dividing by zero. Progress uses non-forced updates, so they
                        // are throttled.
                        int percent = this.totalBytes != 0 ? (int) (100 * totalBytes / this.totalBytes) : 0;
                        item.setTransferInfo(new FileListItem.TransferInfo(FileListItem.TransferStatus.UP_PROGRESS, percent));
                        dispatchUpdate(false);
                    }

                    @Override
                    public void onDownloadBegin(long fileSize, long downloadedBytes) {
                        logger.log(LogLevel.DEBUG, "downloadBegin(%s)", transfer.getPath());
                        this.totalBytes = fileSize;
                        item.setTransferInfo(new FileListItem.TransferInfo(FileListItem.TransferStatus.DOWN_PROGRESS, 0));
                        dispatchUpdate(true);
                    }

                    @Override
                    public void onDownloadQueued() {
                        logger.log(LogLevel.DEBUG, "downQueued(%s)", transfer.getPath());
                        item.setTransferInfo(new FileListItem.TransferInfo(FileListItem.TransferStatus.DOWN_QUEUED, 0));
                        dispatchUpdate(true);
                    }

                    @Override
                    public void onDownloadProgress(long downloadedBytes) {
                        logger.log(LogLevel.DEBUG, "downloadProgress(%s)", transfer.getPath());
                        int percent = this.totalBytes != 0 ? (int) (100 * downloadedBytes / this.totalBytes) : 0;
                        item.setTransferInfo(new FileListItem.TransferInfo(FileListItem.TransferStatus.DOWN_PROGRESS, percent));
                        dispatchUpdate(false);
                    }


                    @Override
                    public void onComplete(Uri uri, Entry uploadResult) {
                        logger.log(LogLevel.DEBUG, "complete(%s)", transfer.getPath());
                        item.setTransferInfo(new FileListItem.TransferInfo(FileListItem.TransferStatus.NONE, 0));
                        // The item takes the server's result entry. A conflict goes to
                        // handleConflict instead of a plain refresh.
                        item.setEntry(uploadResult);

                        if (uploadResult.isConflict()) {
                           handleConflict();
                       } else {
                           dispatchUpdate(true);
                       }

                        // we clear the callback
                        transfer.setListener(null);
                    }

                    @Override
                    public void onFailed(Exception ex) {
                        logger.log(LogLevel.DEBUG, "failed(%s)", transfer.getPath());
                        item.setTransferInfo(new FileListItem.TransferInfo(FileListItem.TransferStatus.NONE, 0));
                        // a started new file, or an API error, removes the item
                        if ((started && item.getEntry().getVersion() == null) || (ex instanceof AnywhereException)) {
                            postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.removeItem(item);
                                }
                            });
                        }
                        dispatchUpdate(true);
                        // we clear the callback
                        transfer.setListener(null);
                    }

                    // Second of the last non-forced full refresh, used for throttling.
                    private long lastNotify = 0;

                    // If the item's row listener is still alive and the update is not forced, only
                    // that row is updated through onItemChanged. Otherwise the whole list is
                    // notified, and non-forced notices are limited to one per wall-clock second.
                    // Example: progress at 10.2s and 10.7s sends only the first, and 11.1s sends
                    // again. Once the status is NONE in favorites mode, the subtitle is refreshed
                    // too.
                    private void dispatchUpdate(boolean alwaysNotify) {
                        long sysTime = System.currentTimeMillis() / 1000;
                        WeakReference<ItemListener> callbackRef = item.getCallback();
                        final ItemListener listener = callbackRef != null ? callbackRef.get() : null;
                        if (alwaysNotify || listener == null) {
                            if (alwaysNotify || sysTime != lastNotify) {
                                lastNotify = sysTime;
                                postToUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (item.getTransferInfo().getStatus() == FileListItem.TransferStatus.NONE) {
                                            if (favoritesMode) {
                                                updateSubtitle();
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } else {
                            postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onItemChanged(item);
                                }
                            });
                        }
                    }

                    // Work is dropped when the fragment has no activity, so late service callbacks
                    // after detaching do nothing.
                    private void postToUi(Runnable runnable) {
                        AppCompatActivity activity = (AppCompatActivity) getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(runnable);
                        }
                    }
                };
                // The listener is set on the transfer before returning, so the transfer holds it
                // until onComplete or onFailed clears it.
                transfer.setListener(listener);
                return listener;
            }
        };
    }

    private void removeEntries(List<FileListItem> removedEntries) {
        // Notifications are off while removing in bulk. Selection is cleared and refresh turned
        // back on, because these removals follow an action that had ended selection mode.
        adapter.setNotifyOnChange(false);

        for (FileListItem item : removedEntries) {
            adapter.removeItem(item);
        }

        adapter.clearSelection();
        swipeRefresh.setEnabled(true);

        // We need to trigger a layout change when the adapter is reduced to 0 items
        if (adapter.isEmpty() && isAdded()) {
            onStateChanged(new ErrorItem(getString(R.string.directoryListingPage_noResults), null));
        }
    }

}
