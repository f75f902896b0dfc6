/*
 * Feeds a list view of directory entries and keeps a multi-select state beside it. getView binds
 * each FileListItem into a recycled row through a DirectoryItemViewHolder. A placeholder item
 * shows only a loading spinner, a file shows its transfer state or its size and age, and a
 * directory shows its folder icon. Selection lives in one position-keyed SparseBooleanArray.
 * setSelected fills and empties it while keeping per-type counts, and toggleSelection,
 * clearSelection and getSelectedItems all read or change that same map. A checkbox click goes to
 * the SelectionListener and the box then re-reads the map, so it shows whatever selection the
 * listener leaves there.
 */
package com.quanoren.aw.android.ui.fragment.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.quanoren.aw.android.ui.fragment.SelectionListener;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.fragment.bean.DirectoryItemViewHolder;
import com.quanoren.aw.android.util.FileIconResolver;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.formatting.ByteSizeUnit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

import sg.edu.nus.nbox.R;

public class DirectoryListingAdapter extends ArrayAdapter<FileListItem> {
    /**
     * Shared by every adapter instance; getView resets its locale before each bind, so relative
     * times follow the device's current locale.
     */
    private static PrettyTime prettyTime = new PrettyTime();
    /**
     * Holds selected positions only: setSelected deletes a key instead of storing false, so the
     * map's size equals the number of selected rows.
     */
    private final SparseBooleanArray selectedItems;
    /**
     * Read on each getView to show or hide every row's checkbox; clearSelection turns it off.
     */
    public boolean multiSelect = false;
    /**
     * Running totals of selected directories and files, changed only inside setSelected.
     */
    public int directoryCount = 0;
    public int fileCount = 0;
    /**
     * Receives checkbox clicks; the clicked box then reads its checked state back from
     * selectedItems rather than trusting the click.
     */
    private final SelectionListener selectionListener;
    private final FileIconResolver iconResolver;

    public DirectoryListingAdapter(AppCompatActivity context, int textViewResourceId, List<FileListItem> objects, SelectionListener selectionListener) {
        super(context, textViewResourceId, objects);

        //file icon resolver
        iconResolver = new FileIconResolver(context);

        //init selection state hold array; one flag for each possible item
        selectedItems = new SparseBooleanArray(objects.size());
        this.selectionListener = selectionListener;
    }

    /**
     * Routed to removeItem, which calls the ArrayAdapter version directly, so the override does
     * not recurse.
     */
    @Override
    public void remove(FileListItem item) {
        removeItem(item);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        DirectoryItemViewHolder holder;
        final View row;
        // Resolved on every bind so a locale change takes effect without recreating the adapter;
        // the same locale also formats byte sizes below.
        Locale locale =  this.getContext().getResources().getConfiguration().locale;
        prettyTime.setLocale(locale);

        if(convertView == null) {
            holder = new DirectoryItemViewHolder();
            // Inflated without a parent; the holder is stored as the row's tag so recycled rows
            // skip the findViewById lookups.
            row = ((AppCompatActivity) getContext()).getLayoutInflater().inflate(R.layout.directory_listitemsview, null);
            holder.setFileIcon((ImageView) row.findViewById(R.id.fileicon));
            holder.setFileName((TextView) row.findViewById(R.id.filename));
            holder.setFileMetadata((TextView) row.findViewById(R.id.filemetadata));
            holder.setFavoriteIcon((ImageView) row.findViewById(R.id.filefavoriteicon));
            holder.setSelectBox((CheckBox)row.findViewById(R.id.selectrow));
            holder.setFileProgress((ProgressBar)row.findViewById(R.id.fileProgress));
            holder.setListProgress((ProgressBar)row.findViewById(R.id.listProgress));
            row.setTag(holder);

        } else {
            row = convertView;
            holder = (DirectoryItemViewHolder) convertView.getTag();
        }

        // Set before the item is known; the placeholder branch hides the box again.
        if(multiSelect)
            holder.getSelectBox().setVisibility(View.VISIBLE);
        else
            holder.getSelectBox().setVisibility(View.GONE);

        FileListItem item = getItem(position);
        // Read before the placeholder check; the placeholder path never uses it.
        Entry entry = item.getEntry();
        // Rows are recycled, so the favorite icon is reset here. Only a favorite FILE entry makes
        // it visible again.
        holder.getFavoriteIcon().setVisibility(View.INVISIBLE);

        // placeholder item: only the loading indicator is shown
        if(item == FileListItem.EMPTY) {
            holder.getFileProgress().setVisibility(View.GONE);
            holder.getFileIcon().setVisibility(View.GONE);
            holder.getListProgress().setVisibility(View.VISIBLE);
            holder.getFileMetadata().setVisibility(View.GONE);
            holder.getFileName().setVisibility(View.GONE);
            holder.getSelectBox().setVisibility(View.GONE);
        } else {
            holder.setEntry(entry);
            holder.getFileProgress().setMax(100);
            holder.getFileName().setVisibility(View.VISIBLE);
            holder.getFileName().setText(PathUtils.getName(entry.getName()));
            holder.getFileName().setContentDescription(PathUtils.getName(entry.getName()));

            // A missing key reads as false, so an unselected position shows an unchecked box.
            holder.getSelectBox().setChecked(selectedItems.get(position));
            // A new listener per bind captures this position, so a recycled row always reports the
            // item it currently shows.
            holder.getSelectBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The holder is found through the checkbox's parent tag, which relies on the
                    // box being a direct child of the inflated row.
                    DirectoryItemViewHolder row = (DirectoryItemViewHolder)((View) v.getParent()).getTag();
                    selectionListener.toggleSelection(position);
                    row.getSelectBox().setChecked(selectedItems.get(position));

                }
            });

            holder.getListProgress().setVisibility(View.GONE);
            holder.getFileIcon().setVisibility(View.VISIBLE);

            // The item keeps only a weak link back to the holder, so it can reach its row without
            // keeping a recycled or dropped view alive; the holder keeps the strong link the other
            // way.
            item.setCallback(new WeakReference<DirectoryItemViewHolder>(holder));
            holder.setItem(item);

            switch (entry.getType()) {
                case FILE:
                    holder.getFileMetadata().setVisibility(View.VISIBLE);
                    // A recycled row may still show the bold red of the no-local-copy message; the
                    // file name's plain style is put back first.
                    holder.getFileMetadata().setTypeface(Typeface.DEFAULT);
                    holder.getFileMetadata().setTextColor(holder.getFileName().getTextColors());

                    // Stays null for any status not listed below, and setText(null) then leaves
                    // the metadata line empty.
                    String modifiedText = null;
                    FileListItem.TransferInfo transferInfo = item.getTransferInfo();
                    switch (transferInfo.getStatus()) {
                        case NONE:
                            // A null version gives the bold red no-local-copy message; otherwise
                            // size and relative change time are joined with a comma, for example a
                            // size string followed by ", 3 minutes ago".
                            if(item.getEntry().getVersion() == null) {
                                holder.getFileName().setTextIsSelectable(false);
                                modifiedText = getContext().getString(R.string.directoryListingPage_noLocalCopyMessage);
                                holder.getFileMetadata().setTypeface(Typeface.DEFAULT_BOLD);
                                holder.getFileMetadata().setTextColor(Color.RED);
                            } else {
                                modifiedText = Joiner.on(", ").join(ByteSizeUnit.formatBytes(item.getSize(), locale),
                                    prettyTime.format(new Date(item.getChangeTime())));
                            }
                            break;
                        case UP_QUEUED:
                            modifiedText = getContext().getString(R.string.directoryListingPage_uploadQueuedMessage);
                            break;
                        case UP_PROGRESS:

                            modifiedText = getContext().getString(R.string.directoryListingPage_uploadInProgressMessage);
                            break;
                        case DOWN_QUEUED:
                            modifiedText =getContext().getString(R.string.directoryListingPage_downloadQueuedMessage);
                            break;
                        case DOWN_PROGRESS:
                            modifiedText = getContext().getString(R.string.directoryListingPage_downloadInProgressMessage);
                            break;
                    }
                    holder.getFileMetadata().setText(modifiedText);
                    holder.getFileMetadata().setContentDescription(modifiedText);

                    // The icon is chosen from the entry name alone.
                    holder.getFileIcon().setImageResource(iconResolver.getFileIcon(entry.getName()));
                    holder.getFileIcon().setContentDescription(getContext().getString(R.string.description_fileIcon));

                    // The icon was hidden above, so non-favorite and recycled rows stay without
                    // it.
                    if(item.isFavorite()) {
                        holder.getFavoriteIcon().setVisibility(View.VISIBLE);
                        holder.getFavoriteIcon().setImageResource(R.drawable.file_favorited);
                        holder.getFavoriteIcon().setContentDescription(getContext().getString(R.string.description_favoriteIcon));
                    }

                    break;
                // Directories hide both the metadata and the per-file progress bar; FileUtils
                // picks the folder icon from the entry.
                case DIRECTORY:
                    holder.getFileMetadata().setVisibility(View.GONE);
                    holder.getFileProgress().setVisibility(View.GONE);
                    FileUtils.setFolderIcon(getContext(), entry, holder);
                    break;
                default: break;
            }
        }

        return row;
    }

    /**
     * Counts keys, which are only the selected positions.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Keys are adapter positions, so each is turned back into the item now at that position; the
     * valueAt check skips any false flag stored directly.
     */
    public List<FileListItem> getSelectedItems() {
        List<FileListItem> selectedList = Lists.newArrayListWithCapacity(selectedItems.size());
        for (int x = 0; x < selectedItems.size(); x++) {
            if (selectedItems.valueAt(x))
                selectedList.add(super.getItem(selectedItems.keyAt(x)));
        }
        return selectedList;
    }

    /**
     * Empties the map and leaves multi-select mode; the redraw then hides every checkbox and
     * unchecks every row.
     */
    public void clearSelection() {
        selectedItems.clear();
        multiSelect = false;
        notifyDataSetChanged();
    }

    /**
     * A missing key reads as false, so the first toggle of a position selects it and the next
     * deselects it; setSelected notifies the list again after the change.
     */
    public void toggleSelection(int position) {
        notifyDataSetChanged();
        setSelected(position, !selectedItems.get(position));
    }

    /**
     * Placeholder items are ignored entirely. Selecting adds one to fileCount or directoryCount by
     * entry type and stores the key; deselecting subtracts one and deletes the key. Entries of any
     * other type change the map but no counter. toggleSelection passes the opposite of the stored
     * flag, so through it each increment is later matched by a decrement.
     */
    public void setSelected(int position, boolean selected) {

        FileListItem selectedItem = getItem(position);

        if(selectedItem == FileListItem.EMPTY) {
            return;
        } else {
            Entry entry = selectedItem.getEntry();
            if(selected) {
                switch (entry.getType()) {
                    case FILE:
                        fileCount++;
                        break;
                    case DIRECTORY:
                        directoryCount++;
                        break;
                    default: break;
                }
                selectedItems.put(position, selected);
            } else {
                switch (entry.getType()) {
                    case FILE:
                        fileCount--;
                        break;
                    case DIRECTORY:
                        directoryCount--;
                        break;
                    default: break;
                }
                selectedItems.delete(position);
            }

            notifyDataSetChanged();
        }

    }

    public FileListItem getItemAt(int position) {
        return super.getItem(position);
    }

    /**
     * Builds a new list in display order; later adds or removals on the adapter do not change it,
     * though it holds the same item objects.
     */
    public List<FileListItem> getAllItems() {
        List<FileListItem> itemList = new ArrayList<FileListItem>();
        for (int x = 0; x < super.getCount(); x++) {
            itemList.add(super.getItem(x));
        }
        return itemList;
    }

    /**
     * Goes straight to the ArrayAdapter removal, which by default also notifies the list of the
     * change.
     */
    public void removeItem(FileListItem item) {
        super.remove(item);
    }

}
