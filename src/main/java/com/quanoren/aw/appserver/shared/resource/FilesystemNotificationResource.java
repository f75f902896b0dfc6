/*
 * Carries a notice that a filesystem changed, with its id, the change id and a mount point,
 * versioned by REST API. getRestApiClass and create map VERSION_300 and later to V300, which adds
 * a membership role, and the range from VERSION_110 up to VERSION_300 to V110; older versions are
 * rejected. Gson's SerializedName gives each field a one-letter JSON key, and V300 extends V110 so
 * it inherits those keys and checks.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

/**
 * Versioned filesystem notification resource ({@link BaseResource}).
 */
public abstract class FilesystemNotificationResource extends BaseResource<FilesystemNotificationResource> {
    /** default membership role for versions that do not support it */
    public static final String DEFAULT_SHARE_MEMBERSHIP_ROLE = "";

    /** @return the resource class for the given API version */
    public static Class<? extends FilesystemNotificationResource> getRestApiClass(RestApiVersion apiVersion) {
        Class<? extends FilesystemNotificationResource> result;
        // Newest first, so a version at or above VERSION_300 never reaches the V110 branch.
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            result = V300.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            result = V110.class;
        } else {
            // Older versions get UnsupportedOperationException here but IllegalArgumentException
            // from create.
            throw new UnsupportedOperationException("Unsupported rest api version " + apiVersion);
        }
        return result;
    }

    /** Creates the resource for the given API version */
    public static FilesystemNotificationResource create(RestApiVersion apiVersion, long fileSystemId, long changeId, String mountPoint, String
            membershipRole) {
        FilesystemNotificationResource result;
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            // Only V300 receives membershipRole; in the V110 range it is dropped and
            // getMembershipRole returns the default constant.
            result = new V300(fileSystemId, changeId, mountPoint, membershipRole);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            result = new V110(fileSystemId, changeId, mountPoint);
        } else {
            throw new IllegalArgumentException("Attempted to create FilesystemNotificationResource with invalid version " + apiVersion);
        }
        return result;
    }

    /**
     * @return the filesystem identifier that this is notifying of an update.
     */
    public abstract long getFileSystemId();

    /**
     * @return the change identifier of this update.
     */
    public abstract long getChangeId();

    /**
     * @return the mount point of the file system
     */
    public abstract String getMountPoint();

    /**
     * @return the membership role, "" for versions without one
     */
    public abstract String getMembershipRole();

    /** Version 300 of the resource */
    public static class V300 extends V110 {
        /** @see #getMembershipRole() */
        @SerializedName("r")
        private String membershipRole;

        public V300() {
            // for construction from json
        }

        public V300(long fileSystemId, long changeId, String mountPoint, String membershipRole) {
            super(fileSystemId, changeId, mountPoint);
            this.membershipRole = membershipRole;
        }

        @Override
        public String toString() {
            // Joins two helper outputs that are both named after the runtime class, giving for
            // example V300{fileSystemId=1, mountPoint=/m, changeId=2}V300{membershipRole=x}.
            return super.toString() + MoreObjects.toStringHelper(this)
                .add("membershipRole", membershipRole)
                .toString();
        }

        @Override
        public void validate() throws ResourceJsonException {
            // Runs V110's checks first, then checks membershipRole with
            // checkMissingOrEmptyParameter, whereas mountPoint gets only checkMissingParameter.
            super.validate();
            ResourceUtils.checkMissingOrEmptyParameter(membershipRole);
        }

        @Override
        public String getMembershipRole() {
            return membershipRole;
        }
    }

    /** Version 110 of the resource */
    public static class V110 extends FilesystemNotificationResource {
        /** @see #getFileSystemId() */
        @SerializedName("f")
        private Long fileSystemId;
        /** @see #getMountPoint() */
        @SerializedName("m")
        private String mountPoint;
        /**  @see #getChangeId() */
        @SerializedName("i")
        private Long changeId;

        public V110() {
            // for construction from json
        }

        public V110(long fileSystemId, long changeId, String mountPoint) {
            // The long arguments are boxed into Long fields so that JSON lacking a key leaves null
            // for validate to find.
            this.fileSystemId = fileSystemId;
            this.mountPoint = mountPoint;
            this.changeId = changeId;
        }

        @Override
        public long getFileSystemId() {
            // Unboxes, so an instance read from JSON without the f key throws NullPointerException
            // here; getChangeId does the same for the i key.
            return fileSystemId;
        }

        @Override
        public long getChangeId() {
            return changeId;
        }

        @Override
        public String getMountPoint() {
            return mountPoint;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("fileSystemId", fileSystemId)
                .add("mountPoint", mountPoint)
                .add("changeId", changeId)
                .toString();
        }

        @Override
        public void validate() throws ResourceJsonException {
            ResourceUtils.checkMissingParameter(fileSystemId);
            ResourceUtils.checkMissingParameter(mountPoint);
            ResourceUtils.checkMissingParameter(changeId);
            // The >= 0 tests unbox the ids, so they follow the missing checks; zero is allowed and
            // negatives fail.
            ResourceUtils.checkParameterValidity(fileSystemId >= 0);
            ResourceUtils.checkParameterValidity(changeId >= 0);
        }

        @Override
        public String getMembershipRole() {
            // V110 has no role field, so every instance returns the shared default constant.
            return DEFAULT_SHARE_MEMBERSHIP_ROLE;
        }
    }
}
