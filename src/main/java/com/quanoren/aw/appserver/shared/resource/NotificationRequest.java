/*
 * Holds the list of resources in one notification server request. Validation checks that the list
 * is present, that no entry is null or invalid, and that no resource id repeats. Every version at
 * or above VERSION_100 maps to V100, whether built from a list or read from JSON. Older versions
 * fail with UnsupportedOperationException from getRestApiClass and ResourceJsonException from both
 * create methods. V100 delegates validate to the shared static realValidate.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.collect.Sets;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A notification server request, holding a list of request resources with unique resource ids
 */
public abstract class NotificationRequest extends BaseResource<NotificationRequest> {

    public static Class<? extends NotificationRequest> getRestApiClass(RestApiVersion restApiVersion) {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return V100.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        }
    }

    public static NotificationRequest create(RestApiVersion restApiVersion,
                                             List<NotificationRequestResource> notificationRequestResources)
            throws ResourceJsonException {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new V100(notificationRequestResources);
        } else {
            throw new ResourceJsonException(
                    "Attempted to create NotificationRequest with invalid version " + restApiVersion);
        }
    }

    public static NotificationRequest create(RestApiVersion restApiVersion, InputStreamReader inputStreamReader)
            throws ResourceJsonException {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return fromJson(restApiVersion, inputStreamReader, V100.class);
        } else {
            throw new ResourceJsonException(
                    "Attempted to create NotificationRequest with invalid version " + restApiVersion);
        }
    }

    /**
     * Runs each entry's own validate before reading its id, so an id reaches the duplicate test
     * only after that check. With ids 3, 5, 3, the first two go into the set and the third fails
     * the assertion.
     */
    private static void realValidate (List<NotificationRequestResource> resources) throws ResourceJsonException {
        Set<Long> ids = Sets.newHashSet();

        // Checked before the loop because the loop iterates the list. An empty list reaches the
        // loop and passes.
        ResourceUtils.checkMissingParameter(resources);
        for(NotificationRequestResource resource : resources) {
            ResourceUtils.checkNullEntry(resource, "Null resource");
            resource.validate();
            ResourceUtils.checkAssertion(!ids.contains(resource.getResourceId()),
                    "Attempted to make a notification server request with a list that contained duplicate resourceIds");
            ids.add(resource.getResourceId());
        }
    }

    public abstract Collection<NotificationRequestResource> getResources();

    public static class V100 extends NotificationRequest {
        private List<NotificationRequestResource> resources;

        public V100() {
        }

        public V100(List<NotificationRequestResource> resources) {
            this.resources = resources;
        }

        @Override
        public Collection<NotificationRequestResource> getResources() {
            return resources;
        }

        @Override
        public void validate() throws ResourceJsonException {
            realValidate(resources);
        }
    }
}
