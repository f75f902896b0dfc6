/*
 * Models a filesystem's identity and totals (owner, summed file size, file and directory counts)
 * across REST API versions, each version a class that adds fields to an earlier one. The static
 * methods map an API version to a class, build an instance from field values, or read one from a
 * JSON stream, testing thresholds from newest to oldest so the first match wins. BaseFileSystem
 * holds the five fields every version shares and throws UnsupportedOperationException from
 * accessors for the fields its subclasses add. V100 and V110 extend it directly, while V210, V300
 * and V430 each extend the one before.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The request/response body for FileSystem related operations,
 * versioned by REST API version.
 */
public abstract class FileSystem extends BaseResource<FileSystem> {

    /**
     * Get the Rest API versioned class family for this object.
     * @param apiVersion version of object to return
     * @return versioned class
     */
    public static Class<? extends FileSystem> getRestApiClass(RestApiVersion apiVersion) {
        Class<? extends FileSystem> fileSystemClass;
        // Tests run newest first, so any version at or above VERSION_300 but below VERSION_430
        // maps to FileSystemV300; checking from oldest up would stop at the VERSION_100 test for
        // every supported version.
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430)) {
            fileSystemClass = FileSystemV430.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            fileSystemClass = FileSystemV300.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            fileSystemClass = FileSystemV210.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            fileSystemClass = FileSystemV110.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            fileSystemClass = FileSystemV100.class;
        } else {
            // Versions older than VERSION_100 fail here with UnsupportedOperationException, while
            // both create methods reject them with IllegalArgumentException.
            throw new UnsupportedOperationException("Unsupported rest api version " + apiVersion);
        }
        return fileSystemClass;
    }

    /**
     * Creates the FileSystem resource for the given API version, without path and share token.
     */
    public static FileSystem create(RestApiVersion apiVersion,
                                    long fileSystemId,
                                    Long ownerId,
                                    long sumFileSize,
                                    long sumFileCount,
                                    long sumDirectoryCount,
                                    long transactionId,
                                    String type,
                                    String state,
                                    long clientId,
                                    String membershipRole,
                                    Long retentionTime,
                                    String retentionPolicy) {
        // Passes null for path and shareToken; the classes from V110 on store these nulls as they
        // are, since no validate checks those two fields.
        return create(apiVersion, null, null, fileSystemId, ownerId, sumFileSize, sumFileCount, sumDirectoryCount, transactionId, type, state,
            clientId, membershipRole, retentionTime, retentionPolicy);
    }

    /**
     * Creates the FileSystem resource for the given API version.
     */
    public static FileSystem create(RestApiVersion apiVersion,
                                    String path,
                                    String shareToken,
                                    long fileSystemId,
                                    Long ownerId,
                                    long sumFileSize,
                                    long sumFileCount,
                                    long sumDirectoryCount,
                                    long transactionId,
                                    String type,
                                    String state,
                                    long clientId,
                                    String membershipRole,
                                    Long retentionTime,
                                    String retentionPolicy) {
        FileSystem fileSystem;
        // Each branch passes only the fields its class carries, so values for fields a version
        // lacks are dropped without error: transactionId reaches FileSystemV100 alone, and a
        // version in the V300 range, for example, loses retentionTime and retentionPolicy.
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430)) {
            fileSystem = new FileSystemV430(
                path,
                shareToken,
                fileSystemId,
                ownerId,
                sumFileSize,
                sumFileCount,
                sumDirectoryCount,
                type,
                state,
                clientId,
                membershipRole,
                retentionTime,
                retentionPolicy);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            fileSystem = new FileSystemV300(
                path,
                shareToken,
                fileSystemId,
                ownerId,
                sumFileSize,
                sumFileCount,
                sumDirectoryCount,
                type,
                state,
                clientId,
                membershipRole);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            fileSystem = new FileSystemV210(
                path,
                shareToken,
                fileSystemId,
                ownerId,
                sumFileSize,
                sumFileCount,
                sumDirectoryCount,
                type,
                state,
                clientId);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            fileSystem = new FileSystemV110(
                path,
                shareToken,
                fileSystemId,
                ownerId,
                sumFileSize,
                sumFileCount,
                sumDirectoryCount);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // V100 takes neither path nor shareToken, nor any field from V210 on, but is the only
            // class that receives transactionId.
            fileSystem = new FileSystemV100(fileSystemId, ownerId, sumFileSize, sumFileCount, sumDirectoryCount, transactionId);
        } else {
            throw new IllegalArgumentException("Attempted to create a FileSystem with invalid version " + apiVersion);
        }
        return fileSystem;
    }

    /** Reads the FileSystem resource of the given API version from JSON. */
    public static FileSystem create(RestApiVersion apiVersion, InputStream fileSystemJson)
        throws ResourceJsonException {
        FileSystem fileSystem;
        // Same newest-first ladder as getRestApiClass; the chosen class decides which JSON fields
        // are read. The reader is built without a charset, so the stream is decoded with the
        // platform default charset.
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430)) {
            fileSystem = fromJson(apiVersion, new InputStreamReader(fileSystemJson), FileSystemV430.class);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            fileSystem = fromJson(apiVersion, new InputStreamReader(fileSystemJson), FileSystemV300.class);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            fileSystem = fromJson(apiVersion, new InputStreamReader(fileSystemJson), FileSystemV210.class);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            fileSystem = fromJson(apiVersion, new InputStreamReader(fileSystemJson), FileSystemV110.class);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            fileSystem = fromJson(apiVersion, new InputStreamReader(fileSystemJson), FileSystemV100.class);
        } else {
            throw new IllegalArgumentException("Attempted to create a FileSystem with invalid version " + apiVersion);
        }
        return fileSystem;
    }

    /** @return supported by V110 or above */
    public abstract String getPath();

    /** @return supported by V110 or above */
    public abstract String getShareToken();
    /** @return supported by all versions */
    public abstract long getFileSystemId();    
    /** @return supported by all versions */
    public abstract Long getOwnerId();    
    /** @return supported by all versions */
    public abstract long getSumFileSize();
    /** @return supported by all versions */
    public abstract long getSumFileCount();
    /** @return supported by all versions */
    public abstract long getDirectoryCount();

    /** @return supported by V100 only */
    public abstract long getTransactionId();

    /** @return supported by V210 or above */
    public abstract String getType();    
    /** @return supported by V210 or above */
    public abstract String getState();    
    /** @return supported by V210 or above */
    public abstract long getClientId();   
    
    /** @return supported by V300 or above */
    public abstract String getMembershipRole();

    /** @return supported by V430 or above */
    public abstract Long getRetentionTime();

    /** @return supported by V430 or above */
    public abstract String getRetentionPolicy();

    /** Base class providing the common data elements of all versions. */
    private static abstract class BaseFileSystem extends FileSystem {
        /**
         * Fields are boxed Long although the constructor takes primitives, so a field absent from
         * deserialized JSON stays null for validate's missing checks instead of silently becoming
         * zero.
         */
        @Schema(description = "The filesystem id")
        private Long fileSystemId;
        @Schema(description = "The owner id for the filesystem")
        private Long ownerId;
        @Schema(description = "The sum of the size of files in the filesystem")
        private Long sumFileSize;
        @Schema(description = "The sum of file counts in the filesystem")
        private Long sumFileCount;
        @Schema(description = "The sum of directory counts in the filesystem")
        private Long directoryCount;

        public BaseFileSystem() {
            // required for JSON deserialization
        }

        /**
         * ownerId is the only boxed parameter, so it alone can arrive null through create; the
         * four long values are boxed on assignment and are never null on this path.
         */
        public BaseFileSystem(long fileSystemId, Long ownerId, long sumFileSize, long sumFileCount, long directoryCount) {
            this.fileSystemId = fileSystemId;
            this.ownerId = ownerId;
            this.sumFileSize = sumFileSize;
            this.sumFileCount = sumFileCount;
            this.directoryCount = directoryCount;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // V100 extends these checks with its own, while V110 and the later versions inherit
            // them unchanged, so none of their added fields is validated.
            ResourceUtils.checkMissingParameter(fileSystemId);
            ResourceUtils.checkMissingParameter(ownerId);
            ResourceUtils.checkMissingParameter(sumFileSize);
            ResourceUtils.checkMissingParameter(sumFileCount);
            ResourceUtils.checkMissingParameter(directoryCount);
        }

        @Override
        public Long getOwnerId() {
            return ownerId;
        }

        @Override
        public long getFileSystemId() {
            // Unboxes the stored Long, so an instance read from JSON without this field throws
            // NullPointerException here; the other long getters below behave the same way.
            return fileSystemId;
        }

        @Override
        public long getSumFileSize() {
            return sumFileSize;
        }

        @Override
        public long getSumFileCount() {
            return sumFileCount;
        }

        @Override
        public long getDirectoryCount() {
            // Returns the directoryCount field, which create fills from its sumDirectoryCount
            // argument.
            return directoryCount;
        }

        /* ---------------------------------------------------------------------
         * The following accessors are not supported by every version and
         * throw UnsupportedOperationException here; the versions that
         * support them override them.
         * ---------------------------------------------------------------------
         */

        @Override
        public long getTransactionId() {
            // supported only in V100
            throw new UnsupportedOperationException("Not supported");
        }
        @Override
        public String getShareToken() {
            // supported only in V110 and above
            throw new UnsupportedOperationException("Not supported");
        }
        @Override
        public String getPath() {
            // supported only in V110 and above
            throw new UnsupportedOperationException("Not supported");
        }
        @Override
        public String getType() {
            // supported only in V210 and above
            throw new UnsupportedOperationException("Not supported");
        }
        @Override
        public String getState() {
            // supported only in V210 and above
            throw new UnsupportedOperationException("Not supported");
        }
        @Override
        public long getClientId() {
            // supported only in V210 and above
            throw new UnsupportedOperationException("Not supported");
        }
        @Override
        public String getMembershipRole() {
            // supported only in V300 and above
            throw new UnsupportedOperationException("Not supported");
        }
        @Override
        public Long getRetentionTime() {
            // supported only in V430 and above
            throw new UnsupportedOperationException("Not supported");
        }
        @Override
        public String getRetentionPolicy() {
            // supported only in V430 and above
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public boolean equals(Object obj) {
            boolean equal = false;
            // Tests only the five shared fields under instanceof BaseFileSystem, so instances of
            // different version classes, or two V110 objects with different path or shareToken,
            // compare equal whenever those five match; V100 is the only subclass that adds its own
            // field to the comparison.
            if (obj instanceof BaseFileSystem) {
                BaseFileSystem fsBase = (BaseFileSystem) obj;
                equal = Objects.equal(ownerId, fsBase.ownerId)
                    && Objects.equal(fileSystemId, fsBase.fileSystemId)
                    && Objects.equal(sumFileSize, fsBase.sumFileSize)
                    && Objects.equal(sumFileCount, fsBase.sumFileCount)
                    && Objects.equal(directoryCount, fsBase.directoryCount);
            }
            return equal;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the five fields equals compares, so equal objects get equal hash
            // codes for every subclass that overrides neither method.
            return Objects.hashCode(ownerId,
                                    fileSystemId,
                                    sumFileSize,
                                    sumFileCount,
                                    directoryCount);
        }


        /**
         * Left unrendered and protected so V100's toString can append transactionId; the later
         * versions override neither method, so their added fields do not appear in the text.
         */
        protected MoreObjects.ToStringHelper toStringHelper() {
            MoreObjects.ToStringHelper toStringHelper
                = MoreObjects.toStringHelper(this);
            toStringHelper.add("fileSystemId", fileSystemId);
            toStringHelper.add("ownerId", ownerId);
            toStringHelper.add("sumFileSize", sumFileSize);
            toStringHelper.add("sumFileCount", sumFileCount);
            toStringHelper.add("directoryCount", directoryCount);
            return toStringHelper;
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }
    }

    /**
     * V100 Rest Api FileSystem
     */
    public static class FileSystemV100 extends BaseFileSystem {
        @Schema(description = "Transaction id of the resource")
        private Long transactionId;

        public FileSystemV100() {
            // required for JSON deserialization
        }

        private FileSystemV100(
                long fileSystemId,
                Long ownerId,
                long sumFileSize,
                long sumFileCount,
                long directoryCount,
                long transactionId) {
            super(fileSystemId,
                    ownerId,
                    sumFileSize,
                    sumFileCount,
                    directoryCount);
            this.transactionId = transactionId;
        }

        @Override
        public long getTransactionId() {
            return transactionId;
        }
        

        @Override
        public void validate() throws ResourceJsonException {
            super.validate();
            // The missing check comes before the >= 0 test because that comparison unboxes
            // transactionId and would throw NullPointerException on null; zero passes and
            // negatives fail.
            ResourceUtils.checkMissingParameter(transactionId);
            ResourceUtils.checkParameterValidity(transactionId >= 0);
        }

        @Override
        public boolean equals(Object obj) {
            // Runs the base comparison first and then requires obj to be a V100 before casting it,
            // so a V100 never equals an instance of another version even when the shared fields
            // match.
            boolean equal = super.equals(obj) && obj instanceof FileSystemV100;
            if (equal) {
                equal = Objects.equal(transactionId, ((FileSystemV100) obj).transactionId);
            }
            return equal;
        }

        @Override
        public int hashCode() {
            // Folds in transactionId with the usual multiplier of 31, counting null as 0; a base
            // hash of 10 and a transactionId of 5 (whose Long hash is 5) give 10 * 31 + 5 = 315.
            return super.hashCode() * 31 + (transactionId == null ? 0 : transactionId.hashCode());
        }

        @Override
        public String toString() {
            // Adds transactionId to the base helper, so the text lists the five shared fields
            // followed by transactionId.
            return toStringHelper()
                    .add("transactionId", transactionId)
                    .toString();
        }
    }

    /**
     * V110 of the Rest API FileSystem
     */
    public static class FileSystemV110 extends BaseFileSystem {
        /**
         * path and shareToken get no validation, so null or empty values pass validate.
         */
        @Schema(description = "Path at which file system is available")
        private String path;
        @Schema(description = "Token for shared resources")
        private String shareToken;

        /**
         * Private, but the nested subclass V210 can still call it because nested classes share
         * private access within FileSystem.
         */
        private FileSystemV110() {
            // required for JSON deserialization
        }

        private FileSystemV110(String path, String shareToken, long fileSystemId, Long ownerId, long sumFileSize, long sumFileCount, long directoryCount) {
            super(fileSystemId, ownerId, sumFileSize, sumFileCount, directoryCount);
            this.path = path;
            this.shareToken = shareToken;
        }

        @Override
        public String getShareToken() {
            return shareToken;
        }

        @Override
        public String getPath() {
            return path;
        }
    }

    /**
     * V210 of the Rest API FileSystem
     */
    public static class FileSystemV210 extends FileSystemV110 {
        /**
         * type, state and clientId are not checked by validate; clientId is a boxed Long that
         * getClientId unboxes, so reading it throws NullPointerException when the key was absent
         * from the JSON.
         */
        @Schema(description = "File system type (PRIVATE, SHARED, TEAM, EDP)")
        private String type;
        @Schema(description = "File system status (ACTIVE, DELETED, INACTIVE)")
        private String state;
        @Schema(description = "The client id")
        private Long clientId;

        private FileSystemV210() {
            // required for JSON deserialization
        }

        private FileSystemV210(String path, String shareToken, long fileSystemId, Long ownerId, long sumFileSize, long sumFileCount, long directoryCount,
                               String type, String state, long clientId) {
            super(path, shareToken, fileSystemId, ownerId, sumFileSize, sumFileCount, directoryCount);
            this.type = type;
            this.state = state;
            // The long argument is boxed on assignment, so instances built through create always
            // hold a non-null clientId.
            this.clientId = clientId;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getState() {
            return state;
        }

        @Override
        public long getClientId() {
            return clientId;
        }
    }

    /**
     * V300 of the Rest API FileSystem
     */
    public static class FileSystemV300 extends FileSystemV210 {
        /**
         * membershipRole is likewise unchecked by validate, so it may be null or empty.
         */
        @Schema(description = "The membership role")
        private String membershipRole;

        private FileSystemV300() {
            // required for JSON deserialization
        }

        private FileSystemV300(String path, String shareToken, long fileSystemId, Long ownerId, long sumFileSize, long sumFileCount, long directoryCount,
                               String type, String state, long clientId, String membershipRole) {
            super(path, shareToken, fileSystemId, ownerId, sumFileSize, sumFileCount, directoryCount, type, state, clientId);
            this.membershipRole = membershipRole;
        }

        @Override
        public String getMembershipRole() {
            return membershipRole;
        }
    }

    /**
     * V430 of the Rest API FileSystem
     */
    public static class FileSystemV430 extends FileSystemV300 {
        /**
         * getRetentionTime returns this Long without unboxing, so a missing retention time reads
         * back as null instead of throwing.
         */
        @Schema(description = "The retention time")
        private Long retentionTime;
        @Schema(description = "The rentention policy")
        private String retentionPolicy;

        /**
         * Public like V100's; super() reaches V300's private constructor through the shared access
         * of classes nested in FileSystem.
         */
        public FileSystemV430() {
            super();
        }

        /**
         * Public as well, so this version can be built directly as well as through create, unlike
         * V110, V210 and V300.
         */
        public FileSystemV430(String path, String shareToken, long fileSystemId, Long ownerId, long sumFileSize, long sumFileCount, long directoryCount,
                String type, String state, long clientId, String membershipRole, Long retentionTime, String retentionPolicy) {
            super(path, shareToken, fileSystemId, ownerId, sumFileSize, sumFileCount, directoryCount, type, state, clientId, membershipRole);
            this.retentionTime = retentionTime;
            this.retentionPolicy = retentionPolicy;
        }

        @Override
        public Long getRetentionTime() {
            return retentionTime;
        }

        @Override
        public String getRetentionPolicy() {
            return retentionPolicy;
        }
    }
}
