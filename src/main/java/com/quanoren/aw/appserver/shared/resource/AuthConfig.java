/*
 * Describes an authentication configuration resource, made of a name, a priority and a list of
 * factors, and picks its concrete REST class by API version. The static methods map any version at
 * or above VERSION_410 to the nested AuthConfigV410 class. They either build it from values or
 * read it from a JSON stream, and they refuse lower versions. AuthConfigV410 holds the data,
 * validates itself and each of its factors, and bases equality and hashing on all three fields so
 * whole configurations compare by content.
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
import java.nio.charset.StandardCharsets;
import java.util.List;

public abstract class AuthConfig extends BaseResource<AuthConfig>
{
    /**
     * Lets callers find the class to deserialize into for a version. Any version below VERSION_410
     * throws UnsupportedOperationException, while the create methods report the same case as
     * ResourceJsonException.
     */
    public static Class<? extends AuthConfig> getRestApiClass(RestApiVersion version)
    {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410))
        {
            return AuthConfigV410.class;
        }

        throw new UnsupportedOperationException("Unsupported rest api version " + version);
    }

    /**
     * Values are stored without checks, so validate must be called separately before the required
     * fields can be relied on.
     */
    public static AuthConfig create(RestApiVersion version,
                                    String name,
                                    Long priority,
                                    List<AuthConfigFactor> authConfigFactors)
            throws ResourceJsonException
    {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410))
        {
            return new AuthConfigV410(name, priority, authConfigFactors);
        }
        throw new ResourceJsonException("Attempted to create a AuthConfig" +
                        " with invalid version " + version);
    }

    public static AuthConfig create(RestApiVersion version, InputStream in)
            throws ResourceJsonException
    {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_410))
        {
            // JSON bodies are UTF-8, whatever the platform default charset.
            return fromJson(version, new InputStreamReader(in, StandardCharsets.UTF_8), AuthConfigV410.class);
        }
        throw new ResourceJsonException("Attempted to create a AuthConfig " +
                        "with invalid version " + version);
    }

    public static class AuthConfigV410 extends AuthConfig
    {
        public AuthConfigV410(String name,
                              Long priority,
                              List<AuthConfigFactor> authConfigFactors)
        {
            this.name = name;
            this.priority = priority;
            // The caller's list is kept by reference, so later changes the caller makes to it are
            // visible in this resource.
            this.factors = authConfigFactors;
        }

        @Override
        public void validate() throws ResourceJsonException
        {
            // Checks run in order: name must be present and non-empty, priority and factors must
            // be present, then every factor must be non-null and pass its own validate. An empty
            // factor list runs the loop zero times, so whether it is accepted rests on
            // checkMissingParameter alone.
            ResourceUtils.checkMissingOrEmptyParameter(this.name);
            ResourceUtils.checkMissingParameter(this.priority);
            ResourceUtils.checkMissingParameter(this.factors);

            for (AuthConfigFactor authConfigFactor : this.factors)
            {
                ResourceUtils.checkNullEntry(authConfigFactor, "Null factor");
                authConfigFactor.validate();
            }
        }

        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this)
                    .add("name", name)
                    .add("priority", priority)
                    .add("factors", factors);
        }

        public String getName() {
            return name;
        }

        public Long getPriority() {
            return priority;
        }

        /**
         * The name attribute publishes the property as factors, matching the field, instead of the
         * name the getter would imply.
         */
        @Schema(description = "The authentication configuration factors",
                name = "factors")
        public List<AuthConfigFactor> getAuthConfigFactors() {
            return factors;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            // Comparing exact classes keeps equals symmetric, because a subclass instance never
            // equals an AuthConfigV410. Factor lists compare element by element in order, so the
            // same factors in a different order are unequal.
            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            AuthConfigV410 authConfigV400 = (AuthConfigV410) other;

            return Objects.equal(name, authConfigV400.name)
                    && Objects.equal(priority, authConfigV400.priority)
                    && Objects.equal(this.factors, authConfigV400.factors);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name, priority, this.factors);
        }

        @Schema(description = "The priority of the authorization configuration")
        private Long priority;

        @Schema(description = "The name of the authorization configuration")
        private String name;

        List<AuthConfigFactor> factors;
    }

}
