/*
 * Runs a server-side search under a path and returns the matches as a Listing through the task
 * callback. A null query, or one shorter than three characters, never contacts the server and
 * yields an empty listing that carries the path. Matches are sorted with the entry comparator for
 * the application's default locale, and an AnywhereException becomes an error result instead of
 * being thrown.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.google.common.collect.Lists;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.SearchListing;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.ArrayList;
import java.util.Collections;

public class ListingTask extends BaseTask<Listing> {
	private final String path;
	private final String query;
	private final int maxResults;

	public ListingTask(AppCompatActivity context, TaskCallback<Listing> callback, String path, String query, int maxResults) {
		super(context, callback);
		this.path = path;
		this.query = query;
		this.maxResults = maxResults;
	}

	@Override
	protected TaskResult<Listing> computeResult() {
		TaskResult<Listing> result;
		try {
			// Example: "abc" starts a search, while "ab" returns the empty listing.
			if (query != null && 3 <= query.length ()) {
				HcpAnywhereApplication app = (HcpAnywhereApplication) getContext().getApplication();
				SearchListing found = app.getClientSettings ().searchEntries(getContext(), path, query, maxResults);
				// The matches are copied into a mutable list so they can be sorted in place.
				ArrayList<Entry> entries = Lists.newArrayList(found.getEntries());
				Collections.sort(entries, Entry.comparatorForLocale(HcpAnywhereApplication.getDefaultLocale()));

				Listing listing = Listing.create(RestApiVersion.getLatest(), null, null, null, entries, null);
				result = new TaskResult<Listing>(listing);
			} else {
				Listing listing = Listing.create (RestApiVersion.getLatest (), null, path, null, Lists.newArrayListWithCapacity(0), null);
				result = new TaskResult<Listing>(listing);
			}
		} catch (AnywhereException e) {
			result = new TaskResult<Listing>(e);
		}
		
		return result;
	}
}
