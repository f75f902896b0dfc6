/*
 * Parses the list of file systems the user can reach from a JSON stream at a given REST API
 * version, failing when the list is absent.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The file systems that the user can reach.
 */
public class FileSystems extends BaseResource<FileSystems> {
    private List<FileSystem> fileSystems;

    public static FileSystems create(RestApiVersion version, InputStream inputStream) throws ResourceJsonException {
        // fromJson parses at that version and then calls validate, so a body without fileSystems
        // throws ResourceJsonException here.
        return fromJson(version, new InputStreamReader(inputStream), FileSystems.class);
    }

    public List<FileSystem> getFileSystems() {
        return fileSystems;
    }

    @Override
    public void validate() throws ResourceJsonException {
        // An empty array is accepted; only an absent or null list is rejected.
        if (fileSystems == null) {
            throw new ResourceJsonException("Encountered missing or empty required parameter");
        }
    }
}
