/*
 * Parses MAPI resources with plain JsonHelper instead of a per-version Gson, rejects an empty
 * result, then runs validate; the version only appears in error messages.
 */
package com.quanoren.aw.commons.resource;

import com.google.gson.JsonParseException;
import com.quanoren.aw.commons.MapiApiVersion;
import com.quanoren.formatting.JsonHelper;

import java.io.Reader;

/**
 * Base of the MAPI resources; their classes don't vary inside one version, so they are read with
 * plain JSON and then validated.
 */
public abstract class BaseMapiResource<T extends BaseMapiResource<T>> {
    /**
     * Accepts everything by default; subclasses override it to reject missing fields.
     */
    public void validate() throws ResourceJsonException {
    }

    protected static <R extends BaseMapiResource<?>> R fromJson(MapiApiVersion version, Reader reader, Class<R> clazz)
            throws ResourceJsonException {
        R resource;
        try {
            resource = JsonHelper.fromJson(reader, clazz);
        } catch (JsonParseException e) {
            throw new ResourceJsonException("Malformed " + clazz.getSimpleName() + " at " + version, e);
        }
        // A null parse result, as from an empty body, becomes an exception instead of being
        // returned.
        if (resource == null) {
            throw new ResourceJsonException("No Payload Specified");
        }
        resource.validate();
        return resource;
    }
}
