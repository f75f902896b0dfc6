/*
 * Parses the list of authentication providers a server offers from a JSON stream at a given REST
 * API version, and rejects a body without it.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The authentication providers that a server offers.
 */
public class Providers extends BaseResource<Providers> {
    private List<Provider> providers;

    public static Providers create(RestApiVersion version, InputStream inputStream) throws ResourceJsonException {
        // fromJson parses at that version and then runs validate, so a missing providers list
        // throws ResourceJsonException here.
        return fromJson(version, new InputStreamReader(inputStream), Providers.class);
    }

    public List<Provider> getProviders() {
        return providers;
    }

    @Override
    public void validate() throws ResourceJsonException {
        // An empty array passes this check; only an absent or null list throws.
        if (providers == null) {
            throw new ResourceJsonException("Encountered missing or empty required parameter");
        }
    }
}
