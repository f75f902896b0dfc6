/*
 * Represents a user account: id, name, storage quota and usage, display name and links. UserBase
 * holds these shared fields along with validation, equality and hashing. UserV100 adds a numeric
 * transaction id, and UserV110 adds a string token and a folder-sharing flag. The static methods
 * choose UserV110 at or above VERSION_110 and UserV100 at or above VERSION_100. Subclasses extend
 * equals and hashCode with their own fields.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.hashing.HashBuilder;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class User extends BaseResource<User> {

    /**
     * Checks the newer version first, because any version at or above VERSION_110 also passes the
     * VERSION_100 test.
     */
    public static Class<? extends User> getRestApiClass(RestApiVersion version) {
        Class<? extends User> restApiClass;
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            restApiClass = UserV110.class;
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            restApiClass = UserV100.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + version);
        }

        return restApiClass;
    }

    public static User create(RestApiVersion version, String userName, String email, Long quota, Long usage,
            String token, String displayPath, boolean folderSharingEnabled, Links links) {
        UserBase result;

        // In both branches the userName argument lands in UserBase.userId and email lands in
        // UserBase.userName. The UserV110 constructor lists userName before userId and passes them
        // to UserBase positionally, which gives the same mapping as UserV100. displayPath becomes
        // the display name.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            result = new UserV110(userName, email, quota, usage, token, displayPath, folderSharingEnabled, links);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // The token is parsed as a decimal transaction id, so a null or non-numeric token
            // throws NumberFormatException. folderSharingEnabled is not used for this generation.
            result = new UserV100(userName, email, quota, usage, Long.valueOf(token), displayPath, links);
        } else {
            throw new IllegalArgumentException("Attempted to create a User with invalid version " + version);
        }

        return result;
    }

    /**
     * A version below VERSION_100 raises IllegalArgumentException here, unlike the
     * UnsupportedOperationException from getRestApiClass.
     */
    public static User create(RestApiVersion version, InputStream inputStream) throws ResourceJsonException {
        User result;
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            result = fromJson(version, new InputStreamReader(inputStream), UserV110.class);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            result = fromJson(version, new InputStreamReader(inputStream), UserV100.class);
        } else {
            throw new IllegalArgumentException("Attempted to create a User with invalid version " + version);
        }
        return result;
    }

    abstract public String getUserId();

    abstract public String getUserName();

    abstract public Long getQuota();

    abstract public Long getUsage();

    abstract public String getDisplayName();

    private abstract static class UserBase extends User {
        @Schema(description = "The unique id of user")
        private String userId;

        @Schema(description = "The username of user")
        private String userName;

        @Schema(description = "The maximum available storage quota value")
        private Long quota;

        @Schema(description = "The used storage information")
        private Long usage;

        @Schema(description = "The links")
        private Links links;

        @Schema(description = "The display name of the user")
        private String displayName;

        public UserBase() {
            super();
        } // for deserialization

        public UserBase(String userId, String userName, Long quota, Long usage, String displayName, Links links) {
            this.userId = userId;
            this.userName = userName;
            this.quota = quota;
            this.usage = usage;
            this.links = links;
            // A null display name is stored as an empty string, so getDisplayName returns null
            // only on objects built by the no-arg constructor.
            this.displayName = displayName == null ? "" : displayName;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // userName goes through the missing-or-empty check, while userId, quota, usage and
            // links only go through the missing check. displayName is not checked.
            ResourceUtils.checkMissingOrEmptyParameter(userName);
            ResourceUtils.checkMissingParameter(userId);
            ResourceUtils.checkMissingParameter(quota);
            ResourceUtils.checkMissingParameter(usage);
            ResourceUtils.checkMissingParameter(links);
        }

        @Override
        public String getUserId() {
            return userId;
        }

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public Long getQuota() {
            return quota;
        }

        @Override
        public Long getUsage() {
            return usage;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public Links getLinks() {
            return links;
        }

        @Override
        public boolean equals(Object candidate) {
            if (this == candidate)
                return true;
            if (candidate == null)
                return false;

            // Exact class comparison means a UserV100 never equals a UserV110, even when every
            // shared field matches.
            if (!(getClass() == candidate.getClass()))
                return false;

            UserBase other = (UserBase) candidate;

            // links is compared by neither equals nor hashCode, so two users that differ only in
            // links are equal.
            return Objects.equal(userId, other.userId) && Objects.equal(userName, other.userName) && Objects.equal(quota, other.quota)
                    && Objects.equal(usage, other.usage) && Objects.equal(displayName, other.displayName);

        }


        @Override
        public int hashCode() {
            return hashCodeHelper().getHash();
        }

        protected HashBuilder hashCodeHelper() {
            // Subclasses append their own fields to this builder, so hashCode covers the same
            // fields that equals compares.
            return HashBuilder.of(userId, userName, quota, usage, displayName);
        }

    }

    public static class UserV100 extends UserBase {

        private Long transactionId;

        public UserV100() {
        } // for deserialization

        public UserV100(String userId, String userName, Long quota, Long usage, Long transactionId, String displayName,
                Links links) {
            super(userId, userName, quota, usage, displayName, links);
            this.transactionId = transactionId;
        }

        @Override
        public boolean equals(Object candidate) {
            // super.equals has already required the same class, so the instanceof check passes
            // whenever execution reaches it.
            boolean result = super.equals(candidate);
            if (!result)
                return result;
            if (!(candidate instanceof UserV100))
                return false;

            UserV100 other = (UserV100) candidate;
            return Objects.equal(transactionId, other.transactionId);

        }

        @Override
        public int hashCode() {
            // Adds transactionId to the base builder, matching the extra field compared in equals.
            return hashCodeHelper().add(transactionId).getHash();
        }

        public Long getTransactionId() {
            return transactionId;
        }
    }

    public static class UserV110 extends UserBase {

        @Schema(description = "The current token for user")
        private String token;
        
        @Schema(description = "True, if folder sharing is allowed for us")
        private boolean folderSharingEnabled;

        public UserV110() {
        } // for deserialization

        public UserV110(String userName, String userId, Long quota, Long usage, String token, String displayName,
                boolean folderSharingEnabled, Links links) {
            // The parameters arrive in the order userName, userId and are passed positionally into
            // UserBase's userId, userName slots.
            super(userName, userId, quota, usage, displayName, links);
            this.token = token;
            this.folderSharingEnabled = folderSharingEnabled;
        }

        public String getToken() {
            return token;
        }

        public Boolean getFolderSharingEnabled() {
            // The primitive flag is boxed, so this getter does not return null.
            return folderSharingEnabled;
        }

        @Override
        public boolean equals(Object candidate) {
            boolean result = super.equals(candidate);
            if (!result)
                return result;
            if (!(candidate instanceof UserV110))
                return false;

            UserV110 other = (UserV110) candidate;
            // Compares token and the folder-sharing flag only after super.equals has matched the
            // shared fields.
            return Objects.equal(token, other.token) && Objects.equal(folderSharingEnabled, other.folderSharingEnabled);
        }

        @Override
        public int hashCode() {
            // Appends token and the flag to the base builder, which keeps hashCode consistent with
            // equals.
            return hashCodeHelper().addAll(token, folderSharingEnabled).getHash();
        }
    }

}
