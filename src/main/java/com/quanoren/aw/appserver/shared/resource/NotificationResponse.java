/*
 * Holds the list of resources in one notification server response and checks it the same way the
 * request does. The list must be present, entries must be non-null and valid, and resource ids
 * must be unique. All versions at or above VERSION_100 use V100, whether built from a list or read
 * from an input stream. Older versions fail with UnsupportedOperationException from
 * getRestApiClass or ResourceJsonException from the create methods.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.collect.Sets;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;

/**
 * A notification server response contains a list of notification server response resources
 */
public abstract class NotificationResponse extends BaseResource<NotificationResponse> {

    public static Class<? extends NotificationResponse> getRestApiClass(RestApiVersion restApiVersion) {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return NotificationResponse.V100.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        }
    }

    public static NotificationResponse create(RestApiVersion restApiVersion,
                                              List<NotificationResponseResource> notificationResponseResources)
            throws ResourceJsonException {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new V100(notificationResponseResources);
        } else {
            throw new ResourceJsonException(
                    "Attempted to create a NotificationResponse with invalid version " + restApiVersion);
        }
    }

    public static NotificationResponse create(RestApiVersion restApiVersion, InputStream inputStream)
            throws ResourceJsonException {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // The stream is wrapped in an InputStreamReader using the platform default charset
            // before being read as V100.
            return fromJson(restApiVersion, new InputStreamReader(inputStream), V100.class);
        } else {
            throw new ResourceJsonException(
                    "Attempted to create a NotificationResponse with invalid version " + restApiVersion);
        }
    }

    /**
     * Validates each entry before taking its id, then rejects repeats: ids 1, 2, 1 fail on the
     * third entry. As an instance method it is inherited by V100 and can be overridden.
     */
    protected void realValidate (List<NotificationResponseResource> resources)
            throws ResourceJsonException {
        Set<Long> ids = Sets.newHashSet();

        // Checked before the loop iterates the list; an empty list passes with no entries
        // examined.
        ResourceUtils.checkMissingParameter(resources);
        for(NotificationResponseResource resource : resources) {
            ResourceUtils.checkNullEntry(resource, "Null resource");
            resource.validate();
            // getResourceId returns a primitive long here, so the id is boxed to go into the Long
            // set.
            ResourceUtils.checkAssertion(!ids.contains(resource.getResourceId()),
                    "Attempted to make a notification server response with a list that contained duplicate resourceIds");
            ids.add(resource.getResourceId());
        }
    }

    public static class V100 extends NotificationResponse {
        private List<NotificationResponseResource> resources;

        public V100() {
        }

        public V100(List<NotificationResponseResource> resources) {
            this.resources = resources;
        }

        @Override
        public void validate() throws ResourceJsonException {
            realValidate(resources);
        }
    }
}
