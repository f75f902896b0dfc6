/*
 * Wraps a resource with the REST API version it belongs to and writes both as a small JSON
 * envelope.
 */
package com.quanoren.aw.commons.json;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.formatting.JsonHelper;

/**
 * A resource's JSON with the API version it was written at, read back by
 * BaseResource.fromVersionedJson.
 */
public class VersionedJson<T> {
    private final RestApiVersion version;
    private final T resource;

    public VersionedJson(RestApiVersion version, T resource) {
        this.version = version;
        this.resource = resource;
    }

    @Override
    public String toString() {
        // Built by hand around the serialized resource; getClass gives the runtime class so
        // subclass fields are written, and a null resource throws NullPointerException.
        return "{\"version\":\"" + version.getVersionString() + "\",\"resource\":"
                + JsonHelper.toJson(resource, resource.getClass()) + "}";
    }
}
