/*
 * Chooses and formats the delete confirmation text for a list of file list items. It counts FILE
 * and DIRECTORY entries, skips any other type, and remembers the first name of each kind. It then
 * picks a string resource by whether the list is mixed, plural or single. The unfavorite wording
 * exists only for lists of files alone, and null comes back when nothing was counted.
 */
package com.quanoren.aw.android.ui.dialog;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;

import java.util.List;

import sg.edu.nus.nbox.R;

/**
 * The DeleteMessageBuilder builds delete messages.
 */
public class DeleteMessageBuilder {

    /**
     * Builds the delete message.
     * 
     * @param activity the activity
     * @param items the list of items
     * @param isUnfavorites whether the unfavorite variant of the message is used
     * @return the delete message
     */
    public static String buildDeleteMessage(AppCompatActivity activity,
            List<FileListItem> items, boolean isUnfavorites) {

        // These names are read only by the single-file and single-folder messages, and each holds
        // the first entry of its kind.
        String singleFileName = "";
        String singleFolderName = "";

        if (items.size() > 0) {

            int fileCount = 0;
            int folderCount = 0;

            for (FileListItem item : items) {
                Entry entry = item.getEntry();
                switch (entry.getType()) {
                    case FILE:
                        fileCount++;
                        if (fileCount == 1) {
                            // Only the file name goes through PathUtils.getName, while the folder
                            // name is used as the entry gives it.
                            singleFileName = PathUtils.getName(entry.getName());
                        }
                        break;
                    case DIRECTORY:
                        folderCount++;
                        if (folderCount == 1) {
                            singleFolderName = entry.getName();
                        }
                        break;
                    default:
                        break;
                }
            }

            // Each mixed branch passes folderCount then fileCount to the format. For example, 3
            // files and 1 folder fail the first two tests and give singleFolderMultipleFiles with
            // 1 and 3.
            if (fileCount >= 1 && folderCount >= 1) {

                if (fileCount > 1 && folderCount > 1) {
                    return String.format(
                            activity.getString(R.string.deleteConfirmation_multipleFoldersMultipleFiles),
                            folderCount,
                            fileCount);
                }
                if (fileCount == 1 && folderCount == 1) {
                    return String.format(
                            activity.getString(R.string.deleteConfirmation_singleFolderSingleFile),
                            folderCount,
                            fileCount);
                }

                // The both-single case has already returned, so fileCount here is above 1.
                if (fileCount >= 1 && folderCount == 1) {
                    return String.format(
                            activity.getString(R.string.deleteConfirmation_singleFolderMultipleFiles),
                            folderCount,
                            fileCount);
                }
                // Reached only with one file and several folders, the last mixed combination.
                if (fileCount == 1 && folderCount >= 1) {
                    return String.format(
                            activity.getString(R.string.deleteConfirmation_multipleFoldersSingleFile),
                            folderCount,
                            fileCount);
                }
            } else {
                // Here only one kind is counted. With several of that kind the plural message is
                // used, files are tested first, and only files have an unfavorite variant.
                if (fileCount > 1 || folderCount > 1) {
                    if (fileCount > 1) {
                        return isUnfavorites ? String.format(
                                activity.getString(R.string.deleteConfirmation_multipleFilesUnfavorite),
                                fileCount)
                                : String.format(
                                        activity.getString(R.string.deleteConfirmation_multipleFiles),
                                        fileCount);
                    } else if (folderCount > 1) {
                        return String.format(
                                activity.getString(R.string.deleteConfirmation_multipleFolders),
                                folderCount);
                    }
                } else if (fileCount == 1 || folderCount == 1) {
                    // A single item is named in the message through singleFileName or
                    // singleFolderName.
                    if (fileCount == 1) {

                        return isUnfavorites ? String
                                .format(activity
                                        .getString(R.string.deleteConfirmation_singleFileUnfavorite),
                                        singleFileName)
                                : String.format(
                                        activity.getString(R.string.deleteConfirmation_singleFile),
                                        singleFileName);
                    } else if (folderCount == 1) {
                        return String.format(
                                activity.getString(R.string.deleteConfirmation_singleFolder),
                                singleFolderName);
                    }
                }
            }
        }
        // Reached for an empty list or one holding no FILE or DIRECTORY entries, so the caller
        // gets null as the message.
        return null;
    }
}
