/*
 * Builds and reads share-link response resources whose shape depends on the REST API version of
 * the request. The static factories test the version against the 210, 200 and 100 thresholds,
 * newest first, and return the matching nested class, or throw ResourceJsonException when the
 * version is below every threshold that factory accepts. ShareLinkResponseBase holds the lifetime,
 * anonymous flag and link path. V100 adds nothing to those fields, V200 adds an access code, and
 * V210 extends V200 with a permission. Each version's fromJson deserializes through JsonHelper,
 * rejects a null result, and then calls validate.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.formatting.JsonHelper;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStreamReader;
import java.io.Reader;

public abstract class ShareLinkResponse extends BaseResource<ShareLinkResponse> {

    public abstract void setLifetime(Integer secondsUntilExpire);

    public abstract Integer getLifetime();

    public abstract Boolean isAnonymous();

    public abstract String getLink();

    public abstract String getAccessCode();
    public abstract ShareLinkRequest.PermissionType getPermission();

    /**
     * The checks run newest first, so a 210-or-later version never reaches the 200 branch. V210
     * and V200 get an empty-string access code, and V100 has no field for one. Example: a version
     * at 200 but below 210 yields a V200 with accessCode "" and a permission of READ_ONLY taken
     * from the base.
     */
    public static ShareLinkResponse createLinkWithNoAccessCode(RestApiVersion requestVersion, Integer secondsUntilExpire, Boolean isAnonymous, String link, ShareLinkRequest.PermissionType permission) throws ResourceJsonException {
        if(requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210))
            return new ShareLinkResponseV210(secondsUntilExpire, isAnonymous, link, "", permission);
        else if (requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
            return new ShareLinkResponseV200(secondsUntilExpire, isAnonymous, link, "");
        else if(requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
            return new ShareLinkResponseV100(secondsUntilExpire, isAnonymous, link);
        else
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + requestVersion);
    }

    /**
     * Unlike the no-code factory, this one has no V100 branch. Any version below 200 throws
     * ResourceJsonException, including versions that the other factories turn into a V100.
     */
    public static ShareLinkResponse createLinkWithAccessCode(RestApiVersion requestVersion, Integer secondsUntilExpire, Boolean isAnonymous, String link, String accessCode, ShareLinkRequest.PermissionType permission) throws ResourceJsonException {
        if(requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210))
            return new ShareLinkResponseV210(secondsUntilExpire, isAnonymous, link, accessCode, permission);
        else if (requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
            return new ShareLinkResponseV200(secondsUntilExpire, isAnonymous, link, accessCode);
        else
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + requestVersion);
    }

    /**
     * Selects the version the same way as the link-taking overload, but uses the constructors
     * without a link, so getLink on the result returns null.
     */
    public static ShareLinkResponse createLinkWithNoAccessCode(RestApiVersion requestVersion, Integer secondsUntilExpire, Boolean isAnonymous, ShareLinkRequest.PermissionType permission) throws ResourceJsonException {
        if (requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210))
            return new ShareLinkResponseV210(secondsUntilExpire, isAnonymous, "", permission);
        else if(requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
            return new ShareLinkResponseV200(secondsUntilExpire, isAnonymous, "");
        else if(requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
            return new ShareLinkResponseV100(secondsUntilExpire, isAnonymous);
        else
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + requestVersion);
    }

    /**
     * Link-less variant of the access-code factory: versions below 200 throw, and the link on the
     * result stays null.
     */
    public static ShareLinkResponse createLinkWithAccessCode(RestApiVersion requestVersion, Integer secondsUntilExpire, Boolean isAnonymous, String accessCode, ShareLinkRequest.PermissionType permission) throws ResourceJsonException {
        if(requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210))
            return new ShareLinkResponseV210(secondsUntilExpire, isAnonymous, accessCode, permission);
        else if (requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
            return new ShareLinkResponseV200(secondsUntilExpire, isAnonymous, accessCode);
        else
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + requestVersion);
    }

    /**
     * Deserializes the stream into the class chosen for the version. Each fromJson turns a null
     * parse result into ResourceJsonException before validating.
     */
    public static ShareLinkResponse create(RestApiVersion requestVersion, InputStreamReader reader) throws ResourceJsonException {
        if(requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210))
            return ShareLinkResponseV210.fromJson(reader);
        else if (requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
            return ShareLinkResponseV200.fromJson(reader);
        else if (requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
            return ShareLinkResponseV100.fromJson(reader);
        else
            throw new ResourceJsonException("Attempted to create a ShareLink with invalid version" + requestVersion);
    }

    /**
     * Version 100 shape: only the base fields, with equals, hashCode and toString inherited from
     * ShareLinkResponseBase.
     */
    public static class ShareLinkResponseV100 extends ShareLinkResponseBase {
        public ShareLinkResponseV100() {
        }

        public ShareLinkResponseV100(Integer secondsUntilExpire, Boolean isAnonymous, String link) {
            super(secondsUntilExpire, isAnonymous, link);
        }

        public ShareLinkResponseV100(Integer secondsUntilExpire, Boolean isAnonymous) {
            super(secondsUntilExpire, isAnonymous);
        }

        public static ShareLinkResponseBase fromJson(Reader reader) throws ResourceJsonException {
            ShareLinkResponseV100 response = JsonHelper.fromJson(reader, ShareLinkResponseV100.class);
            // Rejecting null here turns an empty payload into a ResourceJsonException instead of a
            // NullPointerException from the validate call below.
            if (response == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            response.validate();
            return response;
        }

        // We should never call this on V100
        @Override
        public String getAccessCode() {
            throw new UnsupportedOperationException();
        }

    }

    public static class ShareLinkResponseV200 extends ShareLinkResponseBase {
        /**
         * The no-access-code factories set this to an empty string, so a factory-built instance
         * never holds null unless null is passed in. The no-argument constructor leaves it null.
         */
        private String accessCode;

        public ShareLinkResponseV200() {
        }

        public ShareLinkResponseV200(Integer secondsUntilExpire, Boolean isAnonymous, String link, String accessCode) {
            super(secondsUntilExpire, isAnonymous, link);
            this.accessCode = accessCode;
        }

        public ShareLinkResponseV200(Integer secondsUntilExpire, Boolean isAnonymous, String accessCode) {
            super(secondsUntilExpire, isAnonymous);
            this.accessCode = accessCode;
        }

        public static ShareLinkResponseBase fromJson(Reader reader) throws ResourceJsonException {
            ShareLinkResponseV200 response = JsonHelper.fromJson(reader, ShareLinkResponseV200.class);
            if (response == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            response.validate();
            return response;
        }

        @Override
        public String getAccessCode() {
            return accessCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            } else {
                ShareLinkResponseV200 other = (ShareLinkResponseV200) obj;
                // Both sides are read through getters, so the null-to-false mapping in isAnonymous
                // applies to each, and the base permission is not compared.
                return Objects.equal(this.getLifetime(), other.getLifetime()) &&
                        Objects.equal(this.isAnonymous(), other.isAnonymous()) &&
                        Objects.equal(this.getLink(), other.getLink()) &&
                        Objects.equal(this.getAccessCode(), other.getAccessCode());
            }
        }

        @Override
        public int hashCode() {
            // Hashes a subset of the fields that equals compares, leaving out link. Equal objects
            // therefore still hash alike, while two responses that differ only in link share a
            // hash.
            return Objects.hashCode(this.getLifetime(), this.isAnonymous(), this.getAccessCode());
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("lifetime", this.getLifetime())
                    .add("isAnonymous", this.isAnonymous())
                    .add("link", this.getLink())
                    .add("accessCode", this.getAccessCode())
                    .toString();
        }
    }

    public static class ShareLinkResponseV210 extends ShareLinkResponseV200 {
        /**
         * Stays READ_ONLY under the no-argument constructor, matching what the base answers for
         * older versions. Both constructors overwrite it with the argument, null included.
         */
        private ShareLinkRequest.PermissionType permission = ShareLinkRequest.PermissionType.READ_ONLY;

        public ShareLinkResponseV210() {
        }

        public ShareLinkResponseV210(Integer secondsUntilExpire, Boolean isAnonymous, String accessCode, ShareLinkRequest.PermissionType permission) {
            super(secondsUntilExpire, isAnonymous, accessCode);
            this.permission = permission;
        }

        public ShareLinkResponseV210(Integer secondsUntilExpire, Boolean isAnonymous, String link, String accessCode, ShareLinkRequest.PermissionType permission) {
            super(secondsUntilExpire, isAnonymous, link, accessCode);
            this.permission = permission;
        }

        public static ShareLinkResponseBase fromJson(Reader reader) throws ResourceJsonException {
            ShareLinkResponseV210 response = JsonHelper.fromJson(reader, ShareLinkResponseV210.class);
            if (response == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            response.validate();
            return response;
        }

        @Override
        public ShareLinkRequest.PermissionType getPermission() {
            return permission;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            } else {
                // A V200 cast is enough because V210 is a V200, and getPermission on the cast
                // object still dispatches to the V210 override.
                ShareLinkResponseV200 other = (ShareLinkResponseV200) obj;
                return Objects.equal(this.getLifetime(), other.getLifetime()) &&
                        Objects.equal(this.isAnonymous(), other.isAnonymous()) &&
                        Objects.equal(this.getLink(), other.getLink()) &&
                        Objects.equal(this.getAccessCode(), other.getAccessCode()) &&
                        Objects.equal(this.getPermission(), other.getPermission());
            }
        }

        @Override
        public int hashCode() {
            // As in V200, link and permission are left out of the hash, so objects that are equal
            // still hash alike.
            return Objects.hashCode(this.getLifetime(), this.isAnonymous(), this.getAccessCode());
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("lifetime", this.getLifetime())
                    .add("isAnonymous", this.isAnonymous())
                    .add("link", this.getLink())
                    .add("accessCode", this.getAccessCode())
                    .add("permission", this.getPermission())
                    .toString();
        }
    }

    /**
     * Holds the fields every version shares. getPermission here always answers READ_ONLY, and only
     * V210 overrides it.
     */
    public abstract static class ShareLinkResponseBase extends ShareLinkResponse {
        private Integer lifetime;
        /**
         * Starts as FALSE, but the constructors assign their argument directly, so null can be
         * stored. isAnonymous masks that null and toString does not.
         */
        private Boolean anonymous = Boolean.FALSE;
        private String linkPath;


        protected ShareLinkResponseBase() {
        }

        protected ShareLinkResponseBase(Integer secondsUntilExpire, Boolean isAnonymous) {
            this.lifetime = secondsUntilExpire;
            this.anonymous = isAnonymous;
        }

        protected ShareLinkResponseBase(Integer secondsUntilExpire,
                                        Boolean isAnonymous,
                                        String linkPath) {
            this.lifetime = secondsUntilExpire;
            this.anonymous = isAnonymous;
            this.linkPath = linkPath;
        }

        /**
         * Accepts every field combination, so the validate call in each fromJson does nothing,
         * because none of the three subclasses overrides it.
         */
        @Override
        public void validate() {
        }

        @Override
        public void setLifetime(Integer secondsUntilExpire) {
            this.lifetime = secondsUntilExpire;
        }

        @Override
        public Integer getLifetime() {
            return lifetime;
        }

        @Override
        public Boolean isAnonymous() {
            // Example: a response built with isAnonymous null returns Boolean.FALSE here, which
            // keeps equals and hashCode consistent with one built with false.
            return anonymous == null
                    ? Boolean.FALSE
                    : anonymous;
        }

        @Override
        public String getLink() {
            return linkPath;
        }

        @Override
        public ShareLinkRequest.PermissionType getPermission() { return ShareLinkRequest.PermissionType.READ_ONLY; }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            } else {
                // The getClass check above guarantees both objects share a runtime class. V200 and
                // V210 override equals, so this body runs for V100 instances, where the cast
                // holds.
                ShareLinkResponseV100 other = (ShareLinkResponseV100) obj;
                // Both sides go through the getter, which maps null to false, so a null and a false
                // flag compare equal from both directions and hash alike.
                return Objects.equal(this.lifetime, other.getLifetime()) &&
                        Objects.equal(this.isAnonymous(), other.isAnonymous()) &&
                        Objects.equal(this.linkPath, other.getLink());
            }
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.lifetime, this.isAnonymous(), this.linkPath);
        }

        @Override
        public String toString() {
            // Prints the raw anonymous field, so a stored null shows as null even though
            // isAnonymous reports false.
            return MoreObjects.toStringHelper(this)
                    .add("lifetime", this.lifetime)
                    .add("isAnonymous", this.anonymous)
                    .add("link", this.linkPath)
                    .toString();
        }
    }
}
