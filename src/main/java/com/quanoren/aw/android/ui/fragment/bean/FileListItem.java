/*
 * Models one listing row and links it to the row view that displays it. createItems turns a page
 * of server entries into items and marks favorites by matching unique ids against the offline
 * cache. transferInfo is swapped whole rather than mutated, and the weakly held ItemListener is
 * the row to redraw. EMPTY is one shared sentinel row, recognised by identity wherever lists
 * handle it.
 */
package com.quanoren.aw.android.ui.fragment.bean;

import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * One row of a file listing: the entry, the state of its transfer, and whether it is a favorite
 * (kept as an offline copy), shown as a star.
 */
@Getter
@Setter
public class FileListItem {

    /**
     * The last row while more pages can load; it shows a spinner. Its entry is an unnamed
     * directory so that no transfer callback is registered for it.
     */
    public static final FileListItem EMPTY = new FileListItem(placeholderEntry());

    /**
     * NONE means no transfer. Only the two PROGRESS states make DirectoryItemViewHolder show its
     * bar; the QUEUED states keep it hidden.
     */
    public enum TransferStatus {
        NONE, UP_QUEUED, UP_PROGRESS, DOWN_QUEUED, DOWN_PROGRESS
    }

    /**
     * A transfer state and how far it has gone, in percent.
     */
    @Getter
    @RequiredArgsConstructor
    public static class TransferInfo {
        /**
         * Both fields are final, so a reader of transferInfo always sees a status and progress
         * that belong together.
         */
        private final TransferStatus status;
        private final int progress;
    }

    private Entry entry;
    /** Replaced whole from the transfer threads, read by the UI thread. */
    private volatile TransferInfo transferInfo = new TransferInfo(TransferStatus.NONE, 0);
    /** True when the entry is a favorite. */
    private boolean favorite;
    /**
     * This field gets no Lombok accessors, so the hand-written getter and setter below are its
     * only access.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private WeakReference<? extends ItemListener> callback;

    public FileListItem(Entry entry) {
        this.entry = entry;
    }

    /**
     * Builds the rows for a page of entries. An entry is a favorite when an offline copy of it is
     * kept, that is when one of the cached entries has its unique id.
     *
     * @param entries the entries of the page
     * @param cachedEntries the entries kept offline
     * @param folderPath the folder listed
     */
    public static List<FileListItem> createItems(List<Entry> entries, List<Entry> cachedEntries, String folderPath) {
        // Ids are first gathered into a set, so each page entry is checked in constant time
        // instead of scanning the cache again; cached entries without an id are skipped.
        Set<String> favoriteIds = new HashSet<>();
        for (Entry cached : cachedEntries) {
            if (cached.getUniqueId() != null) {
                favoriteIds.add(cached.getUniqueId());
            }
        }
        List<FileListItem> items = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            FileListItem item = new FileListItem(entry);
            // An entry with no unique id is never a favorite. Example: with cached ids {x, y},
            // entries with ids x, z and none give favorite true, false and false.
            item.setFavorite(entry.getUniqueId() != null && favoriteIds.contains(entry.getUniqueId()));
            items.add(item);
        }
        return items;
    }

    /**
     * The row currently showing this item, if any; the row is held weakly so that a recycled or
     * discarded row is not kept alive.
     */
    @SuppressWarnings("unchecked")
    public WeakReference<ItemListener> getCallback() {
        // The cast is unchecked, but any stored reference holds some ItemListener subtype, so
        // callers only ever read an ItemListener from it.
        return (WeakReference<ItemListener>) callback;
    }

    public void setCallback(WeakReference<? extends ItemListener> callback) {
        this.callback = callback;
    }

    public Long getSize() {
        return entry.getSize();
    }

    public Long getChangeTime() {
        return entry.getChangeTime();
    }

    /**
     * This runs once, while EMPTY is initialised. The checked exception is rethrown unchecked, so
     * a failure here stops FileListItem from initialising at all.
     */
    private static Entry placeholderEntry() {
        try {
            return Entry.create(RestApiVersion.getLatest(), Entry.EntryType.DIRECTORY, null, null, "", null, null,
                    0L, 0L, 0L, "", false, false, false, null, null, 0L, false, null, null);
        } catch (ResourceJsonException e) {
            throw new IllegalStateException("Unable to create the placeholder entry", e);
        }
    }
}
