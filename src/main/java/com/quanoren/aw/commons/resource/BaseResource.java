/*
 * Parses REST resources at a chosen API version, checks them with validate, and writes them back
 * out; fromVersionedJson adds a round trip through the envelope VersionedJson writes. All parsing
 * shares one static versioned Gson, while toJson uses plain JsonHelper with no version applied.
 */
package com.quanoren.aw.commons.resource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapterFactory;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.codec.AnnotatedMethodAdapterFactory;
import com.quanoren.codec.VersionedFactoryProvider;
import com.quanoren.codec.VersionedGson;
import com.quanoren.formatting.JsonHelper;

import java.io.Reader;
import java.io.StringReader;

/**
 * Base of the REST resources. Reading goes through one Gson per API version, in which a type with
 * a static getRestApiClass(RestApiVersion) is read as the class that method picks for the
 * version; so an abstract Entry inside a Listing is read as the Entry class of that version.
 */
public abstract class BaseResource<T extends BaseResource<T>> {
    /**
     * A single static instance shared by all resource types; factoryFor below supplies the adapter
     * factory for a given version.
     */
    private static final VersionedGson<RestApiVersion> versionedGson = new VersionedGson<RestApiVersion>(
            new VersionedFactoryProvider<RestApiVersion>() {
                @Override
                public TypeAdapterFactory factoryFor(RestApiVersion version) {
                    return new AnnotatedMethodAdapterFactory<RestApiVersion>(version, RestApiVersion.class) {
                        @Override
                        protected String getMethodName() {
                            // The lookup is by this name, so a resource's static method must be
                            // spelled exactly so to take part.
                            return "getRestApiClass";
                        }
                    };
                }
            }, RestApiVersion.class);

    /**
     * Checks the required fields; fromJson runs it on every resource read.
     */
    public void validate() throws ResourceJsonException {
    }

    /**
     * Writes with the runtime class, so subclass fields are included, and through plain
     * JsonHelper, so no version selection applies on the way out.
     */
    public String toJson() {
        return JsonHelper.toJson(this, getClass());
    }

    protected static <R extends BaseResource<?>> R fromJson(RestApiVersion version, Reader reader, Class<R> clazz)
            throws ResourceJsonException {
        R resource;
        try {
            resource = versionedGson.fromJson(version, reader, clazz);
        } catch (JsonParseException e) {
            // Only Gson parse errors are wrapped; other runtime exceptions, including
            // CodecException, pass through unchanged.
            throw new ResourceJsonException("Malformed " + clazz.getSimpleName(), e);
        }
        if (resource == null) {
            throw new ResourceJsonException("No Payload Specified");
        }
        // Runs after the null check, so validate never sees a missing resource; its
        // ResourceJsonException reaches the caller directly.
        resource.validate();
        return resource;
    }

    /**
     * Reads the envelope that VersionedJson writes, at the version it names.
     */
    protected static <R extends BaseResource<?>> R fromVersionedJson(String json, Class<R> clazz)
            throws ResourceJsonException {
        JsonObject envelope;
        try {
            envelope = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ResourceJsonException("Malformed versioned " + clazz.getSimpleName(), e);
        }
        // Example: {"version":"2.0.3","resource":{...}} is read at VERSION_203; an unknown string
        // such as "9.9.9" gives null here.
        RestApiVersion version = RestApiVersion.getValueFromVersionString(envelope.get("version").getAsString());
        if (version == null) {
            throw new ResourceJsonException("Unknown version in " + json);
        }
        // The resource is turned back into text and parsed again so it goes through the versioned
        // Gson and validate like any other payload.
        return fromJson(version, new StringReader(envelope.get("resource").toString()), clazz);
    }
}
