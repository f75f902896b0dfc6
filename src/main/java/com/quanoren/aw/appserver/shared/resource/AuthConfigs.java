/*
 * Parses the list of sign-in configurations a server returns, from a JSON stream at a given REST
 * API version, and rejects a body without the list.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The sign-in configurations that a server offers.
 */
public class AuthConfigs extends BaseResource<AuthConfigs> {
    private List<AuthConfig> authConfigs;

    public static AuthConfigs create(RestApiVersion version, InputStream inputStream) throws ResourceJsonException {
        // fromJson parses at that version and then calls validate, so a missing list surfaces here
        // as ResourceJsonException.
        return fromJson(version, new InputStreamReader(inputStream), AuthConfigs.class);
    }

    public List<AuthConfig> getAuthConfigs() {
        return authConfigs;
    }

    @Override
    public void validate() throws ResourceJsonException {
        // An empty array passes; only an absent or null list throws.
        if (authConfigs == null) {
            throw new ResourceJsonException("Encountered missing or empty required parameter");
        }
    }
}
