/*
 * Represents a client's login request and picks its concrete form from the REST API version. The
 * classes form a chain: AuthenticationV100 holds the credentials and client details,
 * AuthenticationV101 adds only a JSON reader, and AuthenticationV200 adds an initial token and a
 * provider id. Static create methods either build an instance from values or parse one from JSON.
 * The JSON path goes through each version's fromJson, so a null parse result is rejected. The base
 * class answers null for the initial token and provider id, which only AuthenticationV200
 * overrides, and each toString masks the password.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.formatting.JsonHelper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStreamReader;
import java.io.Reader;

public abstract class Authentication extends BaseResource<Authentication> implements AuthenticationInterface
{
    /**
     * Versions from VERSION_200 up get a V200 that holds all ten values. Versions from VERSION_100
     * up to VERSION_200 get a V100, which has no place for initialToken and providerId, so those
     * two arguments are dropped. Anything older throws.
     */
    public static Authentication create(
            RestApiVersion version,
            String username,
            String password,
            String uniqueId,
            String grantType,
            String clientNickname,
            String clientType,
            String clientVersion,
            String clientId,
            String initialToken,
            String providerId)
            throws ResourceJsonException
    {
        Authentication instance = null;

        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            instance = new AuthenticationV200(
                    username,
                    password,
                    uniqueId,
                    grantType,
                    clientNickname,
                    clientType,
                    clientVersion,
                    clientId,
                    initialToken,
                    providerId);
        }
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            instance = new AuthenticationV100(
                    username,
                    password,
                    uniqueId,
                    grantType,
                    clientNickname,
                    clientType,
                    clientVersion,
                    clientId);
        }
        else
        {
            throw new ResourceJsonException("Attempted to create a Authentication" +
                            " with invalid version" +
                            version);
        }

        return instance;
    }

    /**
     * Reading from JSON uses different thresholds: VERSION_200 and later parse a V200, VERSION_101
     * up to VERSION_200 parse a V101, and anything below VERSION_101 throws.
     */
    public static Authentication create(
            RestApiVersion version,
            InputStreamReader inputStreamReader)
            throws ResourceJsonException
    {
        Authentication instance = null;

        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            instance = AuthenticationV200.fromJson(inputStreamReader);
        }
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_101))
        {
            instance = AuthenticationV101.fromJson(inputStreamReader);
        }
        else
        {
            throw new ResourceJsonException("Attempted to create a Authentication" +
                            " with invalid version" +
                            version);
        }

        return instance;
    }

    /**
     * This is the answer for versions before V200, which carry no initial token;
     * AuthenticationV200 overrides both getters.
     */
    @Override
    public String getInitialToken() {
        return null;
    }

    @Override
    public String getProviderId() {
        return null;
    }

    public static class AuthenticationV200 extends AuthenticationV101
    {
        public AuthenticationV200()
        {}

        public AuthenticationV200(
                String username,
                String password,
                String uniqueId,
                String grantType,
                String clientNickname,
                String clientType,
                String clientVersion,
                String clientId,
                String initialToken,
                String providerId)
        {
            super(username, password, uniqueId, grantType, clientNickname,
                    clientType, clientVersion, clientId);
            this.initialToken = initialToken;
            this.providerId = providerId;
        }

        /**
         * Parses the reader into a V200 and throws ResourceJsonException when the parser yields
         * null. It runs validate before returning, so callers receive an instance that has already
         * passed its checks.
         */
        public static AuthenticationV200 fromJson(Reader rdr) throws ResourceJsonException
        {
            AuthenticationV200 payload = JsonHelper.fromJson(rdr, AuthenticationV200.class);

            if (payload == null)
            {
                throw new ResourceJsonException("No Payload Specified");
            }

            payload.validate();
            return payload;
        }

        @Override
        public String toString()
        {
            // Starts from the V100 helper, so the V200 fields follow clientId. The initial token
            // is masked like the password, showing null when absent and **** otherwise.
            return toStringHelper()
                    .add("initialToken", initialToken == null ? null : "****")
                    .add("providerId", providerId)
                    .toString();
        }

        @Override
        public boolean equals(Object other)
        {
            // super.equals already demands the exact same class and equal V100 fields, so the
            // remaining checks compare the two V200 fields.
            return super.equals(other)
                    && other instanceof AuthenticationV200
                    && Objects.equal(initialToken, ((AuthenticationV200) other).initialToken)
                    && Objects.equal(providerId, ((AuthenticationV200) other).providerId);
        }

        @Override
        public int hashCode()
        {
            // Extends the V100 hash with the two new fields. With both null, Objects.hashCode
            // yields 31 * (31 * 1 + 0) + 0 = 961, so the result is super.hashCode() * 31 + 961.
            return super.hashCode() * 31 + Objects.hashCode(initialToken, providerId);
        }

        @Schema(description = "The initial token from authentication provider endpoint")
        private String initialToken;

        @Schema(description = "The unique identifier for the provider used to get initial token")
        private String providerId;

        @Override
        public String getInitialToken()
        {
            return initialToken;
        }

        @Override
        public String getProviderId()
        {
            return providerId;
        }
    }

    /**
     * Adds no fields, so its state, equals, hashCode and toString come from V100. It differs in
     * offering fromJson, which create uses for versions from VERSION_101 up to VERSION_200.
     */
    public static class AuthenticationV101 extends AuthenticationV100
    {
        public AuthenticationV101()
        {}

        public AuthenticationV101(
                String username,
                String password,
                String uniqueId,
                String grantType,
                String clientNickname,
                String clientType,
                String clientVersion,
                String clientId)
        {
            super(username, password, uniqueId, grantType, clientNickname,
                    clientType, clientVersion, clientId);
        }

        /**
         * Uses the same null check and validate call as the V200 reader, but the result has no
         * fields for an initial token or provider id.
         */
        public static AuthenticationV101 fromJson(Reader rdr) throws ResourceJsonException
        {
            AuthenticationV101 payload = JsonHelper.fromJson(rdr, AuthenticationV101.class);

            if (payload == null)
            {
                throw new ResourceJsonException("No Payload Specified");
            }

            payload.validate();
            return payload;
        }
    }

    public static class AuthenticationV100 extends Authentication
    {
        /**
         * Each version's no-argument constructor gives JSON parsing a way to create an instance
         * before filling its fields.
         */
        public AuthenticationV100()
        {}

        /**
         * The parameter named version is the client's version string, not a REST API version.
         */
        public AuthenticationV100(
                String username,
                String password,
                String uniqueId,
                String grantType,
                String clientNickname,
                String clientType,
                String version,
                String clientId)
        {
            this.username = username;
            this.password = password;
            this.uniqueId = uniqueId;
            this.grantType = grantType;
            this.clientNickname = clientNickname;
            this.clientType = clientType;
            this.version = version;
            this.clientId = clientId;
        }

        @Override
        public void validate()
        {}

        @Override
        public String getUsername()
        {
            return username;
        }

        @Override
        public String getPassword()
        {
            return password;
        }

        @Override
        public String getUniqueId()
        {
            return uniqueId;
        }

        @Override
        public String getGrantType()
        {
            return grantType;
        }

        @Override
        public String getClientNickname()
        {
            return clientNickname;
        }

        @Override
        public String getClientType()
        {
            return clientType;
        }

        @Override
        public String getVersion()
        {
            return version;
        }

        @Override
        public String getClientId()
        {
            return clientId;
        }

        @Override
        public boolean equals(Object other)
        {
            if (this == other)
            {
                return true;
            }
            // Exact class matching keeps V100, V101 and V200 instances apart even when their
            // shared fields agree, so a V101 never equals a V100 with the same values.
            if (other == null || getClass() != other.getClass())
            {
                return false;
            }

            AuthenticationV100 that = (AuthenticationV100) other;

            return Objects.equal(username, that.username)
                    && Objects.equal(password, that.password)
                    && Objects.equal(uniqueId, that.uniqueId)
                    && Objects.equal(grantType, that.grantType)
                    && Objects.equal(clientNickname, that.clientNickname)
                    && Objects.equal(clientType, that.clientType)
                    && Objects.equal(version, that.version)
                    && Objects.equal(clientId, that.clientId);
        }

        @Override
        public int hashCode()
        {
            // Uses the same eight fields as equals, the password included, so equal requests hash
            // alike.
            return Objects.hashCode(username, password, uniqueId, grantType, clientNickname, clientType, version, clientId);
        }

        /**
         * Protected so that V200 can append its own fields before building the string. The label
         * "grant_type" matches the JSON key rather than the Java field name. The password is
         * masked, so the string can go to a log.
         */
        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this)
                    .add("username", username)
                    .add("password", password == null ? null : "****")
                    .add("uniqueId", uniqueId)
                    .add("grant_type", grantType)
                    .add("clientNickname", clientNickname)
                    .add("clientType", clientType)
                    .add("version", version)
                    .add("clientId", clientId);
        }

        @Override
        public String toString()
        {
            return toStringHelper().toString();
        }

        @Schema(description = "The username")
        private String username;

        /**
         * Held as given in the object; only the toString output masks it.
         */
        @Schema(description = "The password")
        private String password;

        @Schema(description = "The unique id used to get initial token")
        private String uniqueId;

        /**
         * SerializedName maps this field to the JSON key grant_type, while every other field in
         * these classes uses its Java name as the key.
         */
        @SerializedName("grant_type")
        @Schema(description = "The authentication grant type (urn:hds:oauth:negotiate-client)")
        private String grantType;

        @Schema(description = "The nickname of client")
        private String clientNickname;

        @Schema(description = "The type of client")
        private String clientType;

        @Schema(description = "The version of client")
        private String version;

        @Schema(description = "The client id")
        private String clientId;
    }
}
