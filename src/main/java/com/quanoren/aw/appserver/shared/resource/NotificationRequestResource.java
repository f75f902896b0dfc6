/*
 * Describes one resource in a notification request. It holds a non-negative resource id plus
 * either a numeric transaction id (V100) or a string token (V110). RequestResourceBase owns the id
 * and its checks, and each version's validate calls it before checking its own field. Both
 * versions expose the second value through getToken as a String, so callers need not know which
 * version they hold. Versions are tested from newest to oldest, and versions below VERSION_100 are
 * refused.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Each resource in a notification server request (NotificationRequest.java) must have a unique resourceId,
 * and carries a token (V110) or a transactionId (V100)
 */
public abstract class NotificationRequestResource extends BaseResource<NotificationRequestResource> {

    public static Class<? extends NotificationRequestResource> getRestApiClass(RestApiVersion restApiVersion) {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return V110.class;
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return V100.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        }
    }

    public static NotificationRequestResource create(RestApiVersion restApiVersion, long resourceId, String token)
            throws ResourceJsonException {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return new V110(resourceId, token);
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // V100 needs a number, so the token is parsed: "17" becomes transaction id 17. A null
            // or non-numeric token throws NumberFormatException.
            return new V100(resourceId, Long.valueOf(token));
        } else {
            throw new ResourceJsonException(
                    "Attempted to create a NotificationRequestResource with invalid version " + restApiVersion);
        }
    }

    public static NotificationRequestResource create(RestApiVersion restApiVersion, InputStream inputStream)
            throws ResourceJsonException {
        final NotificationRequestResource resource;
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            resource = fromJson(restApiVersion, new InputStreamReader(inputStream), V110.class);
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            resource = fromJson(restApiVersion, new InputStreamReader(inputStream), V100.class);
        } else {
            throw new ResourceJsonException(
                    "Attempted to create a NotificationRequestResource with invalid version " + restApiVersion);
        }
        return resource;
    }

    public abstract Long getResourceId();
    public abstract String getToken();

    /**
     * Private and abstract, so only V100 and V110 extend it. The id is boxed so a value absent
     * from JSON stays null instead of reading as 0.
     */
    private static abstract class RequestResourceBase extends NotificationRequestResource {

        private Long resourceId;

        public RequestResourceBase() {
        }

        public RequestResourceBase(long resourceId) {
            this.resourceId = resourceId;
        }

        @Override
        public Long getResourceId() {
            return resourceId;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // The presence check comes before the comparison, which unboxes resourceId. Zero is
            // allowed and -1 is rejected.
            ResourceUtils.checkMissingParameter(resourceId);
            ResourceUtils.checkParameterValidity(resourceId >= 0L);
        }
    }

    public static class V100 extends RequestResourceBase {
        private Long transactionId;

        public V100() {
        }

        public V100(long resourceId, long transactionId) {
            super(resourceId);
            this.transactionId = transactionId;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // Runs the id checks first, then requires a transaction id that is present and
            // non-negative.
            super.validate();
            ResourceUtils.checkMissingParameter(transactionId);
            ResourceUtils.checkParameterValidity(transactionId >= 0L);
        }

        @Override
        public String getToken() {
            // Renders the number as text to fit the shared String accessor; 17 becomes "17".
            return Long.toString(transactionId);
        }
    }

    public static class V110 extends RequestResourceBase {
        private String token;

        public V110() {
        }

        public V110(long resourceId, String token) {
            super(resourceId);
            this.token = token;
        }

        @Override
        public void validate() throws ResourceJsonException {
            super.validate();
            // The token only has to be present; its content is not checked here.
            ResourceUtils.checkMissingParameter(token);
        }

        @Override
        public String getToken() {
            return token;
        }
    }
}
