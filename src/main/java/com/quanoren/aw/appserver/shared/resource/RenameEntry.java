/*
 * Builds a rename request body holding a single link, converted by toLinkV100, inside a Links
 * list.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.RestApiVersion;

/**
 * The body of a rename request: a link whose rel is "path" and whose uri is the new path.
 */
public class RenameEntry extends BaseResource<RenameEntry> {
    private final Links links = new Links();

    private RenameEntry(Link link) {
        links.add(link.toLinkV100());
    }

    public static RenameEntry create(RestApiVersion version, Link link) {
        // VERSION_100 is the oldest constant, so this passes for every non-null version; a null
        // version throws NullPointerException.
        if (!version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            throw new IllegalArgumentException("Attempted to create a RenameEntry with invalid version " + version);
        }
        return new RenameEntry(link);
    }
}
