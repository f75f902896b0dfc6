package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.json.VersionedJson;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

/**
 * Resource for Entry version.
 */
public abstract class EntryVersion extends BaseResource<EntryVersion> {

    /**
     * Get the Rest API versioned class family for this object.
     * @param apiVersion version of object to return
     * @return versioned class
     */
    public static Class<? extends EntryVersion> getRestApiClass(RestApiVersion apiVersion) {
        // Any version from 110 up resolves to EntryVersionV110. Versions below 110 have no class
        // and throw.
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return EntryVersionV110.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + apiVersion);
    }

    /**
     * Creates the EntryVersion resource for the given API version.
     * @param versionId the transaction of the change resulting in this version
     * @param contentId the content identifier of the change
     */
    public static EntryVersion create(RestApiVersion apiVersion,
                                       Long versionId,
                                       Long contentId)
            throws ResourceJsonException {
        // Without a repository id, the V210 branch stores a null filesystem id, so getFilesystemId
        // returns null for the result.
        return create(apiVersion, null, versionId, contentId);
    }

    /**
     * Creates the EntryVersion resource for the given API version.
     * @param repoId the id of the filesystem this version belongs to
     * @param versionId the transaction of the change resulting in this version
     * @param contentId the content identifier of the change
     */
    public static EntryVersion create(RestApiVersion apiVersion,
                                       Long repoId,
                                       Long versionId,
                                       Long contentId)
            throws ResourceJsonException {
        EntryVersion entryVersion;
        // Branches run from newest to oldest because isGreaterThanOrEqualTo also matches every
        // lower threshold. Testing 110 first would send 210 requests to the V110 branch.
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            entryVersion = new EntryVersionV210(repoId, versionId, contentId);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            entryVersion = new EntryVersionV110(versionId, contentId);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // V100 keeps a single id, the version id. For versionId 7, both getVersionId and
            // getContentId return 7, and the contentId argument is dropped.
            entryVersion = new EntryVersionV100(versionId);
        } else {
            throw new ResourceJsonException("Attempted to create an EntryVersion with invalid version " + apiVersion);
        }
        return entryVersion;
    }

    /**
     * Creates the EntryVersion resource for the given API version from its serialized form.
     */
    public static EntryVersion create(RestApiVersion apiVersion, String entryVersionJson)
            throws ResourceJsonException {
        EntryVersion entryVersion;
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            // From 110 on, the serialized form is the VersionedJson envelope that toJson writes.
            // It is therefore read against the base type rather than a fixed subclass, unlike the
            // V100 branch.
            entryVersion = fromVersionedJson(entryVersionJson, EntryVersion.class);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // The V100 form is a bare decimal number, the same text V100 toJson writes. Null,
            // empty or non-numeric input throws NumberFormatException rather than
            // ResourceJsonException.
            entryVersion = new EntryVersionV100(entryVersionJson);
        } else {
            throw new ResourceJsonException("Attempted to create an EntryVersion with invalid version " + apiVersion);
        }
        return entryVersion;
    }

    /**
     * Versions without a filesystem id return null here. Only V210 overrides this.
     */
    public Long getFilesystemId() {
        return null;
    }

    /**
     * @return the unique change identifier resulting in this version of the file (its transaction)
     */
    public abstract Long getVersionId();

    /**
     * @return the content identifier of this version of the file
     */
    public abstract Long getContentId();

    /**
     * Oldest form: one id that serves as both the version id and the content id.
     */
    public static class EntryVersionV100 extends EntryVersion {
        private Long versionId;

        public EntryVersionV100() {}

        private EntryVersionV100(Long versionId) {
            this.versionId = versionId;
        }

        private EntryVersionV100(String entryVersionJson) {
            versionId = Long.parseLong(entryVersionJson);
        }

        @Override
        public void validate() throws ResourceJsonException {
            // A null id is the only check. Any value, including zero or a negative number, passes.
            if (versionId == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }

        @Override
        public Long getVersionId() {
            return versionId;
        }

        @Override
        public Long getContentId() {
            // V100 has no separate content id, so the version id is returned.
            return versionId;
        }

        public ToStringHelper toStringHelper() {
            ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
            toStringHelper.add("versionId", versionId);
            return toStringHelper;
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        @Override
        public String toJson() {
            // Serializes as the bare number, so 42 becomes "42". A null id throws
            // NullPointerException on unboxing, so validate first.
            return Long.toString(versionId);
        }

        @Override
        public boolean equals(Object obj) {
            boolean equal = obj instanceof EntryVersionV100;
            if (equal) {
                equal = Objects.equal(versionId, ((EntryVersionV100) obj).versionId);
            }
            return equal;
        }
    }

    /**
     * Adds the content id next to the version id. It is serialized as VersionedJson tagged 110.
     */
    public static class EntryVersionV110 extends EntryVersion {
        private Long versionId;
        private Long contentId;

        public EntryVersionV110() {}

        private EntryVersionV110(Long versionId, Long contentId) {
            this.versionId = versionId;
            this.contentId = contentId;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // Only the version id is required. contentId may stay null.
            if (versionId == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }

        @Override
        public Long getVersionId() {
            return versionId;
        }

        @Override
        public Long getContentId() {
            // V110 added the contentId
            return contentId;
        }

        public ToStringHelper toStringHelper() {
            ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
            toStringHelper.add("versionId", versionId);
            toStringHelper.add("contentId", contentId);
            return toStringHelper;
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        @Override
        public String toJson() {
            // The 110 tag is what lets create(apiVersion, String) read this back through
            // fromVersionedJson.
            return new VersionedJson<EntryVersion>(RestApiVersion.VERSION_110, this).toString();
        }

        @Override
        public boolean equals(Object obj) {
            // Needs the same class on both sides, as V210 does, so equality is symmetric.
            boolean equal = obj != null && obj.getClass() == getClass();
            if (equal) {
                equal = Objects.equal(versionId, ((EntryVersionV110) obj).versionId);
                equal = equal && Objects.equal(contentId, ((EntryVersionV110) obj).contentId);
            }
            return equal;
        }
    }

    /**
     * Extends V110 with the id of the filesystem holding the entry, and is tagged 210 when
     * serialized.
     */
    public static class EntryVersionV210 extends EntryVersionV110 {
        private Long filesystemId;

        public EntryVersionV210() {}

        /**
         * The filesystem id comes first here, matching create's repoId, versionId, contentId
         * order.
         */
        private EntryVersionV210(Long filesystemId, Long versionId, Long contentId) {
            super(versionId, contentId);
            this.filesystemId = filesystemId;
        }

        /** @return the filesystemId (internal) of the filesystem containing this file. */
        @Override
        public Long getFilesystemId() {
            return filesystemId;
        }

        @Override
        public ToStringHelper toStringHelper() {
            ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
            toStringHelper.add("filesystemId", filesystemId);
            // The V110 fields are private, so they are read through the getters.
            toStringHelper.add("versionId", getVersionId());
            toStringHelper.add("contentId", getContentId());
            return toStringHelper;
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        @Override
        public String toJson() {
            return new VersionedJson<EntryVersion>(RestApiVersion.VERSION_210, this).toString();
        }

        @Override
        public boolean equals(Object obj) {
            boolean equal = obj instanceof EntryVersionV210;
            if (equal) {
                // V110 compares the version and content ids first. The filesystem id is compared
                // only if those match.
                equal = super.equals(obj);
            }
            if (equal) {
                equal = Objects.equal(this.filesystemId, ((EntryVersionV210) obj).filesystemId);
            }
            return equal;
        }
    }
}
