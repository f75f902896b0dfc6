package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Task to fetch a {@link Listing} of {@link Entry} objects.
 */
public class DirListingTask extends BaseTask<Listing> {

    private static final TaggedLogger log = TaggedLogger.forTag("DirListItemGetTask");

    private final String folderPath;
    private final String pageToken;
    private final Entry previousEntry;
    private final Locale locale;
    private final Comparator<Entry> comparator;
    private final ListingRequest.SortBy sortBy;

    public DirListingTask(
            AppCompatActivity context, TaskCallback<Listing> callback, String folderPath,
            String pageToken, Entry previousEntry, Locale locale,
            ListingRequest.SortBy sortBy) {
        super(context, callback);
        this.folderPath = folderPath;
        this.pageToken = pageToken;
        this.previousEntry = previousEntry;
        this.sortBy = sortBy;

        // pageToken and previousEntry must be supplied together or not at all
        if ((pageToken == null) != (previousEntry == null)) {
            throw new IllegalArgumentException(
                    "must supply both listToken and previousEntry or neither");
        }

        this.locale = locale;
        comparator = Entry.comparatorForLocale(locale);
    }

    @Override
    protected TaskResult<Listing> computeResult() {
        TaskResult<Listing> result;
        try {
            // Fetch listing.
            HcpAnywhereApplication application = (HcpAnywhereApplication)
                getContext().getApplication();
            RestWrapper restWrapper = application.getClientSettings();
            // Fetches at most 100 entries per page.
            Listing listing = restWrapper.getListing(
                getContext(), folderPath, pageToken, 100, locale, sortBy);

            // Returning null is fine here, because a cancelled AsyncTask never reaches
            // onPostExecute.
            if (isCancelled()) {
                result = null;
            } else {
                FileTransferService transferService = ((HcpAnywhereApplication)
                    getContext().getApplication()).getFileTransferService();
                if (listing != null) {
                    // Add pending uploads from transfer service.
                    List<Entry> pendingUploads = Lists.newArrayList();
                    List<Entry> listingEntries = Lists.newArrayList(listing.getEntries());
                    boolean isFirstPage = (pageToken == null);
                    boolean isLastPage = (listing.getPageToken() == null);
                    Entry last = listingEntries.isEmpty() ? null : listingEntries.get(listingEntries.size() - 1);
                    // Each upload lands on exactly one page: after previousEntry and up to this
                    // page's last entry. The first page has no lower bound and the last page has
                    // no upper bound. With page bounds b and f, an upload u goes to the page
                    // spanning (b, f].
                    for (Entry entry : transferService.getUploadingEntries(folderPath)) {
                        if (!(isFirstPage || !(comparator.compare(entry, previousEntry) <= 0))) {
                            continue;
                        }
                        if (!(isLastPage || !(comparator.compare(entry, last) > 0))) {
                            continue;
                        }
                        pendingUploads.add(entry);
                    }

                    // Replace listing entries with conflicting pending uploads.
                    for (ListIterator<Entry> listingIt = listingEntries.listIterator();
                         listingIt.hasNext(); ) {
                        Entry listingEntry = listingIt.next();
                        // Matches on type and name, then removes the cache entry so it is not
                        // appended again below.
                        for (ListIterator<Entry> cacheIt = pendingUploads.listIterator();
                             cacheIt.hasNext(); ) {
                            Entry cacheEntry = cacheIt.next();
                            if (Objects.equal(listingEntry.getType(), cacheEntry.getType()) &&
                                Objects.equal(listingEntry.getName(), cacheEntry.getName())) {
                                // Replace listing entry with cache entry.
                                listingIt.set(cacheEntry);
                                cacheIt.remove();
                            }
                        }
                    }

                    // Combine processed listing and pending uploads.
                    boolean changed = listingEntries.addAll(pendingUploads);
                    // addAll is true only when some uploads were left unmatched; the server's
                    // order is kept otherwise.
                    if (changed) {
                        Collections.sort(listingEntries, comparator);
                    }
                    // The page token is unchanged, so paging continues from the server's position
                    // whatever was merged.
                    listing = Listing.create(AppSettings.getInstance(getContext()).getApiVersion(),
                                             listing.getVersion(),
                                             listing.getDirectoryPath(),
                                             listing.getDirectory(),
                                             listingEntries,
                                             listing.getPageToken());
                    result = new TaskResult<>(listing);
                } else {
                    // Create an empty listing when none was returned.
                    listing = Listing.create(
                        AppSettings.getInstance(getContext()).getApiVersion(), null, null, null,
                        Collections.<Entry>emptyList(), null);
                    result = new TaskResult<>(listing);
                }
            }
        } catch (AnywhereException e) {
            result = new TaskResult<>(e);
        }
        return result;
    }

}
