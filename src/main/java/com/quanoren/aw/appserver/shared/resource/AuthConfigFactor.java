/*
 * Models one factor of an authentication configuration: an id, the id of the provider that
 * supplies it, a name, a type and a priority. Static methods choose the concrete class by REST API
 * version, mapping VERSION_410 and later to AuthConfigFactorV410 and refusing older versions. They
 * either construct the factor from values or read it from JSON. AuthConfigFactorV410 holds the
 * data and validates all five fields. Its equals and hashCode cover the same five fields, which is
 * what lets lists of factors inside an AuthConfig compare by content.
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

public abstract class AuthConfigFactor extends BaseResource<AuthConfigFactor>
{
    /**
     * Any version below VERSION_410 throws UnsupportedOperationException, while the create methods
     * report the same case as ResourceJsonException.
     */
    public static Class<? extends AuthConfigFactor> getRestApiClass(RestApiVersion version)
    {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410))
        {
            return AuthConfigFactorV410.class;
        }

        throw new UnsupportedOperationException("Unsupported rest api version " + version);
    }

    /**
     * Fields are stored without checks, so call validate before relying on them.
     */
    public static AuthConfigFactor create(RestApiVersion version,
                                          String id,
                                          String providerId,
                                          String name,
                                          String type,
                                          Long priority)

            throws ResourceJsonException
    {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410))
        {
            return new AuthConfigFactorV410(id, providerId, name, type, priority);
        }
        throw new ResourceJsonException("Attempted to create a AuthConfigFactor" +
                        " with invalid version " + version);
    }

    public static AuthConfigFactor create(RestApiVersion version, InputStream in)
            throws ResourceJsonException
    {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410))
        {
            return fromJson(version, new InputStreamReader(in), AuthConfigFactorV410.class);
        }
        throw new ResourceJsonException("Attempted to create a AuthConfigFactor " +
                        "with invalid version " + version);
    }

    public static class AuthConfigFactorV410 extends AuthConfigFactor
    {
        public AuthConfigFactorV410(String id,
                                    String providerId,
                                    String name,
                                    String type,
                                    Long priority)
        {
            this.id = id;
            this.providerId = providerId;
            this.name = name;
            this.type = type;
            this.priority = priority;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // Each string field must be present and non-empty, checked in the order id,
            // providerId, name, type. The priority gets only the missing-parameter check, with no
            // range test here.
            ResourceUtils.checkMissingOrEmptyParameter(this.id);
            ResourceUtils.checkMissingOrEmptyParameter(this.providerId);
            ResourceUtils.checkMissingOrEmptyParameter(this.name);
            ResourceUtils.checkMissingOrEmptyParameter(this.type);
            ResourceUtils.checkMissingParameter(this.priority);
        }

        /**
         * The labels match the field names, and these fields carry no SerializedName, so logged
         * output uses the same names as the JSON properties.
         */
        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this)
                    .add("id", id)
                    .add("providerId", providerId)
                    .add("name", name)
                    .add("type", type)
                    .add("priority", priority);
        }

        public String getId() {
            return id;
        }

        public String getProviderId() {
            return providerId;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public Long getPriority() {
            return priority;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            // The exact-class test keeps equality symmetric and makes a subclass instance unequal
            // even when its fields match. All five fields must match: two factors that differ only
            // in priority, 1 versus 2, are unequal, and so are configurations that hold them.
            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            AuthConfigFactorV410 authConfigFactorV400 = (AuthConfigFactorV410) other;

            return Objects.equal(id, authConfigFactorV400.id)
                    && Objects.equal(providerId, authConfigFactorV400.providerId)
                    && Objects.equal(name, authConfigFactorV400.name)
                    && Objects.equal(type, authConfigFactorV400.type)
                    && Objects.equal(priority, authConfigFactorV400.priority);
        }

        @Override
        public int hashCode() {
            // Built from the same five fields as equals, so equal factors always hash alike. Guava
            // combines the values the way Arrays.hashCode does.
            return Objects.hashCode(id, providerId, name, type, priority);
        }

        @Schema(description = "The auth factor id")
        private String id;

        @Schema(description = "The provider id. This is what is returned by the /providers endpoint")
        private String providerId;

        @Schema(description = "The name of the auth factor")
        private String name;

        @Schema(description = "The type of auth factor (CERTIFICATE_BASED, USER_PASSWORD")
        private String type;

        @Schema(description = "The priority of the auth factor")
        private Long priority;
    }

}
