/*
 * Parses the entries a search returned from a JSON stream at a given REST API version, and rejects
 * a body without the entries list.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The entries that a search found.
 */
public class SearchListing extends BaseResource<SearchListing> {
    private List<Entry> entries;

    public static SearchListing create(RestApiVersion version, InputStream inputStream) throws ResourceJsonException {
        // fromJson parses at that version and then runs validate, so a missing entries list throws
        // ResourceJsonException here.
        return fromJson(version, new InputStreamReader(inputStream), SearchListing.class);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public void validate() throws ResourceJsonException {
        // An empty result list passes; only an absent or null list throws.
        if (entries == null) {
            throw new ResourceJsonException("Encountered missing or empty required parameter");
        }
    }
}
