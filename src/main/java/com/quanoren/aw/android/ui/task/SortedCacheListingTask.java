package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.util.PathUtils;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Task to build a {@link Listing} of the transfer service's entries, sorted by name.
 */
public class SortedCacheListingTask extends BaseTask<Listing> {

    public SortedCacheListingTask(AppCompatActivity context,
                                  TaskCallback<Listing> callback) {
        super(context, callback);
    }

    @Override
    protected TaskResult<Listing> computeResult() {
        // Fetch cache entries.
        FileTransferService transferService = ((HcpAnywhereApplication)
            getContext().getApplication()).getFileTransferService();
        // Only favourite entries are listed. There is no try block, so this task never delivers an
        // error.
        List<Entry> entries = transferService.getFavoriteEntries();
        // Create sorter.
        Comparator<Entry> comparator = new Comparator<Entry>() {
            @Override
            public int compare(Entry e1, Entry e2) {
                // Compares normalized names under the default-locale collator, fetched again for
                // each comparison.
                String t1 = PathUtils.normalizeName(e1.getName());
                String t2 = PathUtils.normalizeName(e2.getName());
                Collator collator = Collator.getInstance(HcpAnywhereApplication.getDefaultLocale());
                return collator.compare(t1, t2);
            }

            // Identity equality only; no two comparator instances are equal.
            @Override
            public boolean equals(Object obj) {
                return obj == this;
            }
        };
        // Perform sort.
        Collections.sort(entries, comparator);
        // Build listing.
        Listing listing = Listing.create(RestApiVersion.getLatest(),
                                         null, null, null, entries, null);

        return new TaskResult<>(listing);
    }

}
