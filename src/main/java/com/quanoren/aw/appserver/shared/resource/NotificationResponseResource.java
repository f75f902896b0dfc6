/*
 * Describes one resource in a notification response. It holds a non-negative resource id, plus a
 * non-negative transaction id in V100 only. ResponseResourceBase owns the id and its checks. V100
 * adds its transaction id check after calling the base check, and V110 relies on the base check
 * alone. Versions are tested from newest to oldest, and versions below VERSION_100 are refused.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

/**
 * Response resource in a notification server response.  Each response resource should have a resourceId, and
 * for V100 also a transactionId
 */
public abstract class NotificationResponseResource extends BaseResource<NotificationResponseResource> {

    public static Class<? extends NotificationResponseResource> getRestApiClass(RestApiVersion restApiVersion) {
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return V110.class;
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return V100.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        }
    }

    public static NotificationResponseResource create(RestApiVersion restApiVersion, long resourceId,
                                                      long transactionId) {
        // For VERSION_110 and later the transactionId argument is dropped, since V110 has no field
        // for it.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return new V110(resourceId);
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new V100(resourceId, transactionId);
        } else {
            throw new IllegalArgumentException("Unsupported rest api version " + restApiVersion);
        }
    }

    public abstract long getResourceId();

    private static class ResponseResourceBase extends NotificationResponseResource {
        /**
         * Boxed so an id absent from JSON stays null instead of reading as 0.
         */
        private Long resourceId;

        public ResponseResourceBase() {
        }

        public ResponseResourceBase(long resourceId) {
            this.resourceId = resourceId;
        }

        @Override
        public void validate() throws ResourceJsonException {
            ResourceUtils.checkMissingParameter(resourceId);
            // The presence check comes before the comparison, which unboxes the field; 0 passes
            // and -1 fails.
            ResourceUtils.checkParameterValidity(resourceId >= 0L);
        }

        @Override
        public long getResourceId() {
            // Unboxes the stored Long, so the id must be set, as validate checks. A null id throws
            // NullPointerException here.
            return resourceId;
        }
    }

    public static class V100 extends ResponseResourceBase {
        private Long transactionId;

        public V100() {
        }

        public V100(long resourceId, long transactionId) {
            super(resourceId);
            this.transactionId = transactionId;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // The base id checks run first, then the transaction id must be present and
            // non-negative.
            super.validate();
            ResourceUtils.checkMissingParameter(transactionId);
            ResourceUtils.checkParameterValidity(transactionId >= 0L);
        }
    }

    public static class V110 extends ResponseResourceBase {
        public V110() {
        }

        public V110(long resourceId) {
            super(resourceId);
        }
    }
}
