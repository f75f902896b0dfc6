/*
 * Lists entries in two row styles: writable directories get the normal row layout, and every other
 * entry gets the transparent one. getItemViewType decides the style from the entry type and its
 * WRITE permission. getViewTypeCount tells the list there are two styles, so a recycled row only
 * comes back for an item of the same style. getView then binds the name and icon, or only a
 * loading spinner for the placeholder item.
 */
package com.quanoren.aw.android.ui.fragment.adapter;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.fragment.bean.OpenInViewHolder;
import com.quanoren.aw.android.util.AccessPolicy;
import com.quanoren.aw.android.util.FileIconResolver;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.Permission;
import com.quanoren.aw.appserver.shared.resource.Entry;

import java.util.List;

import sg.edu.nus.nbox.R;

public class OpenInListingAdapter extends ArrayAdapter<FileListItem> {
    private final FileIconResolver iconResolver;
    /**
     * Kept for its layout inflater and for FileUtils.setFolderIcon.
     */
    private AppCompatActivity context;

    public OpenInListingAdapter(final AppCompatActivity context, int textViewResourceId, List<FileListItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        iconResolver = new FileIconResolver(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OpenInViewHolder holder;
        // Decided before inflation, because the inflated layout must match the type the list will
        // later recycle this row under.
        int type = getItemViewType(position);

        if(convertView == null) {
            holder = new OpenInViewHolder();

            // Only 0 and 1 occur, since getItemViewType returns nothing else.
            switch (type) {
                case 0:
                    convertView = context.getLayoutInflater().inflate(R.layout.openin_directory_listitemsview, null);
                    break;

                case 1:
                    convertView = context.getLayoutInflater().inflate(R.layout.openin_directory_listitemsview_transparent, null);
                    break;
            }

            holder.setFileIcon((ImageView)convertView.findViewById(R.id.fileicon));
            holder.setFileName((TextView) convertView.findViewById(R.id.filename));
            holder.setListProgress((ProgressBar) convertView.findViewById(R.id.listProgress));
            convertView.setTag(holder);

        } else {
            holder = (OpenInViewHolder) convertView.getTag();
        }


        FileListItem item = getItem(position);
        Entry entry = item.getEntry();

        // The placeholder hides the name and icon and shows only the spinner; the else branch
        // turns them back on when a recycled row shows a real entry.
        if(item == FileListItem.EMPTY) {
            holder.getFileName().setVisibility(View.GONE);
            holder.getFileIcon().setVisibility(View.GONE);
            holder.getListProgress().setVisibility(View.VISIBLE);
        } else {
            holder.getFileName().setVisibility(View.VISIBLE);
            holder.getFileIcon().setVisibility(View.VISIBLE);
            holder.getListProgress().setVisibility(View.GONE);
            holder.getFileName().setText(entry.getName());

            // Directories get their icon from FileUtils.setFolderIcon, and every other type gets
            // one from the resolver by name.
            if(Entry.EntryType.DIRECTORY.equals(entry.getType()))
                FileUtils.setFolderIcon(context, entry, holder);
            else
                holder.getFileIcon().setImageResource(iconResolver.getFileIcon(entry.getName()));

        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a directory whose access grants WRITE is type 0, and a file or a directory
        // without WRITE is type 1.
        return isDirectoryWritable(getBeanItem(position).getEntry()) ? 0 : 1;
    }

    public FileListItem getBeanItem(int position) {
        return super.getItem(position);
    }


    /**
     * Needs both conditions: a directory type, and WRITE among the permissions AccessPolicy
     * derives from the entry's access value.
     */
    private boolean isDirectoryWritable(Entry entry) {
        return Entry.EntryType.DIRECTORY.equals(entry.getType()) && AccessPolicy.getPermissionsFor(entry.getAccess()).contains(Permission.WRITE);
    }
}
