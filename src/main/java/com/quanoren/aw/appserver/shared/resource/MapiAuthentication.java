/*
 * Carries the credentials and client details of a MAPI authentication request for MAPI API
 * VERSION_210 and later. getMapiApiClass and both create overloads resolve to the single private
 * MapiAuthenticationImpl. One create takes explicit values and the other reads JSON through
 * fromJson, so callers see only the abstract type and the AuthenticationInterface accessors. Older
 * versions are refused: create throws ResourceJsonException, while getMapiApiClass throws
 * UnsupportedOperationException. The implementation defines value equality and a matching hash
 * over all nine fields.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.MapiApiVersion;
import com.quanoren.aw.commons.resource.BaseMapiResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStreamReader;

public abstract class MapiAuthentication extends BaseMapiResource<MapiAuthentication> implements AuthenticationInterface {

    public static Class<? extends MapiAuthentication> getMapiApiClass(MapiApiVersion mapiApiVersion) {
        // Every version at or above VERSION_210 shares one implementation class.
        if (mapiApiVersion.isGreaterThanOrEqualTo(MapiApiVersion.VERSION_210)) {
            return MapiAuthenticationImpl.class;
        } else {
            throw new UnsupportedOperationException("Unsupported Mapi API version: " + mapiApiVersion);
        }
    }

    public static MapiAuthentication create(MapiApiVersion mapiApiVersion, String username, String password, String uniqueId,
                                            String grantType, String clientNickname, String version,
                                            String clientId, String initialToken, String providerId)
            throws ResourceJsonException {
        if (mapiApiVersion.isGreaterThanOrEqualTo(MapiApiVersion.VERSION_210)) {
            return new MapiAuthenticationImpl(username, password, uniqueId, grantType, clientNickname, version, clientId, initialToken, providerId);
        } else {
            throw new ResourceJsonException(
                    "Attempted to create an authentication with invalid version " + mapiApiVersion);
        }
    }

    /**
     * Reads straight into the private implementation class, so apart from the other create this is
     * the only way to obtain an instance.
     */
    public static MapiAuthentication create(MapiApiVersion mapiApiVersion, InputStreamReader reader) throws ResourceJsonException {
        if (mapiApiVersion.isGreaterThanOrEqualTo(MapiApiVersion.VERSION_210)) {
            return fromJson(mapiApiVersion, reader, MapiAuthenticationImpl.class);
        } else {
            throw new ResourceJsonException(
                    "Attempted to create a Authentication with invalid version" + mapiApiVersion);
        }
    }

    /**
     * Defaults to null for the token and provider id; MapiAuthenticationImpl overrides both with
     * its stored values.
     */
    @Override
    public String getInitialToken() {
        return null;
    }

    @Override
    public String getProviderId() {
        return null;
    }

    /**
     * Private, so instances come only from the two create methods. Its fields map to JSON keys by
     * their names, except grantType.
     */
    private static class MapiAuthenticationImpl extends MapiAuthentication {

        @Schema(description = "The username", required = true)
        private String username;

        @Schema(description = "The password", required = true)
        private String password;

        @Schema(description = "The unique identifying string for the device. The uniqueId is used " +
                "to identify the device in the system")
        private String uniqueId;

        /**
         * Written and read under the key grant_type rather than the field name. The Schema name
         * matches, so the documented key agrees with the JSON.
         */
        @SerializedName("grant_type")
        @Schema(description = "The authentication grant type (urn:hds:oauth:negotiate-client)",
                name = "grant_type", required = true)
        private String grantType;

        @Schema(description = "The nickname of client")
        private String clientNickname;

        @Schema(description = "The version of client")
        private String version;

        @Schema(description = "The client id")
        private String clientId;

        @Schema(description = "The initial token from authentication provider endpoint")
        private String initialToken;

        @Schema(description = "The unique identifier for the provider used to get initial token")
        private String providerId;

        private MapiAuthenticationImpl() {}

        /**
         * Stores each argument unchanged in the field of the same name; nothing is checked here.
         */
        private MapiAuthenticationImpl(String username, String password, String uniqueId,
                                       String grantType, String clientNickname, String version,
                                       String clientId, String initialToken, String providerId) {
            this.username = username;
            this.password = password;
            this.uniqueId = uniqueId;
            this.grantType = grantType;
            this.clientNickname = clientNickname;
            this.version = version;
            this.clientId = clientId;
            this.initialToken = initialToken;
            this.providerId = providerId;
        }

        @Override
        public void validate() {
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getPassword() {
            return password;
        }

        @Override
        public String getUniqueId() {
            return uniqueId;
        }

        @Override
        public String getGrantType() {
            return grantType;
        }

        @Override
        public String getClientNickname() {
            return clientNickname;
        }

        /**
         * Fixed for every instance and not taken from JSON or the constructor.
         */
        @Override
        public String getClientType() {
            return "MAPI";
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public String getClientId() {
            return clientId;
        }

        @Override
        public String getInitialToken() {
            return initialToken;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        /**
         * Two instances are equal only when they are of the same concrete class and all nine
         * fields match. Null compares equal to null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            // Comparing classes with getClass means an object of any other class, a subclass
            // included, is never equal.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            MapiAuthenticationImpl that = (MapiAuthenticationImpl)o;

            return Objects.equal(username, that.username)
                    && Objects.equal(password, that.password)
                    && Objects.equal(uniqueId, that.uniqueId)
                    && Objects.equal(grantType, that.grantType)
                    && Objects.equal(clientNickname, that.clientNickname)
                    && Objects.equal(version, that.version)
                    && Objects.equal(clientId, that.clientId)
                    && Objects.equal(initialToken, that.initialToken)
                    && Objects.equal(providerId, that.providerId);
        }

        @Override
        public int hashCode() {
            // Hashes the same nine fields that equals compares, so equal objects hash alike.
            return Objects.hashCode(username, password, uniqueId, grantType, clientNickname, version, clientId, initialToken, providerId);
        }

        /**
         * Lists every field in declaration order and labels grantType as grant_type to match its
         * JSON key; toString builds on it.
         */
        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this)
                    .add("username", username)
                    .add("password", password)
                    .add("uniqueId", uniqueId)
                    .add("grant_type", grantType)
                    .add("clientNickname", clientNickname)
                    .add("version", version)
                    .add("clientId", clientId)
                    .add("initialToken", initialToken)
                    .add("providerId", providerId);
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }
    }
}
