/*
 * Wraps a collection of filesystem notification resources as a token that round-trips through
 * versioned JSON. Callers get the concrete class through getRestApiClass or build one with create.
 * Both accept only VERSION_110 or later and always give V110. toJson tags its output with
 * VERSION_110, and fromJson reads it back through the abstract base type. validate checks the
 * collection first and then each resource in turn.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.json.VersionedJson;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.util.Collection;

/**
 * Base class for a filesystem notification token.
 */
public abstract class FilesystemNotificationToken extends BaseResource<FilesystemNotificationToken> {
    public static Class<? extends FilesystemNotificationToken> getRestApiClass(RestApiVersion restApiVersion) {
        // Any version at or above VERSION_110 maps to V110, so newer versions reuse the same
        // shape.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return V110.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        }
    }

    public static FilesystemNotificationToken create(RestApiVersion restApiVersion, Collection<FilesystemNotificationResource> resources) {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return new FilesystemNotificationToken.V110(resources);
        } else {
            throw new IllegalArgumentException("Attempted to create FilesystemNotificationToken with invalid version " + restApiVersion);
        }
    }

    public static FilesystemNotificationToken fromJson(String notificationToken) throws ResourceJsonException {
        return fromVersionedJson(notificationToken, FilesystemNotificationToken.class);
    }

    /**
     * Static counterpart of the instance toJson; passing a null token throws NullPointerException.
     */
    public static String toJson(FilesystemNotificationToken notificationToken) {
        return notificationToken.toJson();
    }

    public abstract Collection<FilesystemNotificationResource> getResources();

    public static class V110 extends FilesystemNotificationToken {
        private Collection<FilesystemNotificationResource> resources;

        private V110() {
        }

        public V110(Collection<FilesystemNotificationResource> resources) {
            this.resources = resources;
        }

        @Override
        public Collection<FilesystemNotificationResource> getResources() {
            return resources;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // The collection is checked first because the loop below dereferences it. An empty
            // collection reaches the loop and passes it with no entries checked.
            ResourceUtils.checkMissingParameter(resources);
            for (FilesystemNotificationResource resource : resources) {
                // Each entry is tested for null before its own validate runs, since calling
                // validate on a null entry would fail with NullPointerException.
                ResourceUtils.checkParameterValidity(resource != null);
                resource.validate();
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("resources", resources)
                    .toString();
        }

        @Override
        public String toJson() {
            // Always stamps VERSION_110, since create maps every supported version to this one
            // class.
            return new VersionedJson<FilesystemNotificationToken>(RestApiVersion.VERSION_110, this).toString();
        }
    }
}
