/*
 * Models a client record sent over the REST API in a shape that depends on the RestApiVersion. A
 * caller picks the concrete class with getRestApiClass, builds one from values with the
 * many-argument create, or parses one from a JSON stream with the stream create. In all three,
 * VERSION_110 or later maps to ClientV110, VERSION_100 up to that maps to ClientV100, and anything
 * older is rejected. ClientBase holds the fields both shapes share, along with validation, the
 * toString helper and equality. The two subclasses add their own fields and extend validate,
 * toString, equals and hashCode, while the abstract getters on Client let callers read any shape.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class Client extends BaseResource<Client> {

    /**
     * The checks run from the newest version down, because a version at or above VERSION_110 also
     * passes the VERSION_100 test and would otherwise get ClientV100. An older version throws
     * UnsupportedOperationException here, whereas both create methods throw ResourceJsonException.
     */
    public static Class<? extends Client> getRestApiClass(RestApiVersion version) {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return ClientV110.class;
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return ClientV100.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + version);
        }
    }

    /**
     * The one token argument feeds different fields per shape: ClientV110 stores it as text, while
     * ClientV100 parses it with Long.valueOf into transactionId. For example, "42" becomes 42L,
     * but a non-numeric or null token throws NumberFormatException. recovery is used only by
     * ClientV110.
     */
    public static Client create(RestApiVersion version, String userId, String clientId, String clientNickname, String clientProvidedId,
            String state, String clientType, String clientVersion, Boolean upgradeAvailable, String latestClientVersion,
            Boolean recovery, String token, Links links) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            // The ClientV110 constructor takes token before recovery, the reverse of this method's
            // parameter order, so the arguments are swapped here on purpose.
            return new ClientV110(userId, clientId, clientNickname, clientProvidedId, state,
                    clientType, clientVersion, upgradeAvailable, latestClientVersion, token, recovery, links);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new ClientV100(userId, clientId, clientNickname, clientProvidedId, state,
                    clientType, clientVersion, upgradeAvailable, latestClientVersion, Long.valueOf(token), links);
        } else {
            throw new ResourceJsonException("Attempted to create a Client with invalid version " + version);
        }
    }

    /**
     * The reader is built without a charset, so the platform default charset decodes the stream.
     * The error local is set only on the fall-through branch, which then throws.
     */
    public static Client create(RestApiVersion version, InputStream inputStream) throws ResourceJsonException {
        String error;

        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return fromJson(version, new InputStreamReader(inputStream), Client.ClientV110.class);
        } else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return fromJson(version, new InputStreamReader(inputStream), Client.ClientV100.class);
        } else {
            error = "Attempted to create a Client with invalid version " + version;
        }

        throw new ResourceJsonException(error);
    }

    /**
     * gson fills these fields by name, or by the SerializedName value where one is given. The
     * Schema annotations supply the API documentation text for each field.
     */
    private abstract static class ClientBase extends Client {

        @SerializedName("clientType")
        @io.swagger.v3.oas.annotations.media.Schema(description = "The type of the client")
        private String clientType = "";

        @io.swagger.v3.oas.annotations.media.Schema(description = "The unique id of the user")
        private String userId;

        @io.swagger.v3.oas.annotations.media.Schema(description = "The unique client id")
        private String clientId;

        @SerializedName("clientNickname")
        @io.swagger.v3.oas.annotations.media.Schema(description = "The nickname of client")
        private String clientNickname;

        @io.swagger.v3.oas.annotations.media.Schema(description = "The id provided by client")
        private String clientProvidedId;

        @io.swagger.v3.oas.annotations.media.Schema(description = "The state of the client")
        private String state;

        @SerializedName("version")
        @io.swagger.v3.oas.annotations.media.Schema(description = "The version of the client")
        private String version;

        @io.swagger.v3.oas.annotations.media.Schema(description = "True, if upgrade is available for client")
        private Boolean upgradeAvailable;

        @io.swagger.v3.oas.annotations.media.Schema(description = "The latest version of client")
        private String latestClientVersion;

        @io.swagger.v3.oas.annotations.media.Schema(description = "The links")
        private Links links;

        public ClientBase() {
            // no args constructor for gson
        }

        public ClientBase(String userId, String clientId, String clientNickname,
                String clientProvidedId, String state, String clientType, String version, Boolean upgradeAvailable,
                String latestClientVersion, Links links) {

            this.userId = userId;
            this.clientId = clientId;
            this.clientNickname = clientNickname;
            this.clientProvidedId = clientProvidedId;
            this.state = state;
            this.clientType = clientType;
            this.version = version;
            this.upgradeAvailable = upgradeAvailable;
            this.latestClientVersion = latestClientVersion;
            this.links = links;
        }

        /**
         * Only userId, clientId, clientNickname and version are checked here; the remaining fields
         * may be null. ClientV110 adds its own check on top of this one.
         */
        @Override
        public void validate() throws ResourceJsonException {
            ResourceUtils.checkMissingOrEmptyParameter(userId);
            ResourceUtils.checkMissingOrEmptyParameter(clientId);
            ResourceUtils.checkMissingOrEmptyParameter(clientNickname);
            ResourceUtils.checkMissingOrEmptyParameter(version);
        }

        /**
         * This is protected so each subclass can append its own fields before calling toString.
         * toStringHelper(this) prints the runtime class name, so the output names ClientV110 or
         * ClientV100.
         */
        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this).add("userId", userId)
                    .add("clientId", clientId).add("clientNickname", clientNickname)
                    .add("clientProvidedId", clientProvidedId).add("state", state)
                    .add("clientType", clientType).add("version", version)
                    .add("upgradeAvailable", upgradeAvailable)
                    .add("latestClientAvailable", latestClientVersion).add("links", links);
        }

        @Override
        public String getClientNickname() {
            return clientNickname;
        }

        @Override
        public String getClientProvidedId() {
            return clientProvidedId;
        }

        @Override
        public String getClientType() {
            return clientType;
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
        public String getUserId() {
            return userId;
        }

        @Override
        public String getState() {
            return state;
        }

        @Override
        public Boolean getUpgradeAvailable() {
            return upgradeAvailable;
        }

        @Override
        public String getLatestClientVersion() {
            return latestClientVersion;
        }

        @Override
        public Links getLinks() {
            return links;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Requiring the exact runtime class means a ClientV110 never equals a ClientV100, even
            // when every shared field matches.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ClientBase other = (ClientBase) o;

            // links is left out of the comparison, so two clients that differ only in links count
            // as equal.
            return Objects.equal(userId, other.userId)
                    && Objects.equal(clientId, other.clientId) && Objects.equal(clientNickname, other.clientNickname)
                    && Objects.equal(clientProvidedId, other.clientProvidedId)
                    && Objects.equal(state, other.state)
                    && Objects.equal(clientType, other.clientType) && Objects.equal(version, other.version)
                    && Objects.equal(upgradeAvailable, other.upgradeAvailable)
                    && Objects.equal(latestClientVersion, other.latestClientVersion);
        }

        @Override
        public int hashCode() {

            // This hashes the same nine fields that equals compares and leaves out links, so equal
            // objects get equal hashes.
            return Objects.hashCode(userId, clientId, clientNickname, clientProvidedId, state, clientType, version, upgradeAvailable, latestClientVersion);
        }
    }

    /**
     * This is the VERSION_110 shape, which adds a notification-polling token and a recovery flag
     * to the shared fields.
     */
    public static class ClientV110 extends ClientBase {

        @io.swagger.v3.oas.annotations.media.Schema(description = "The token for notification polling")
        private String token;

        @io.swagger.v3.oas.annotations.media.Schema(description = "True, if the client must acknowledge recovery")
        private Boolean recovery;

        public ClientV110() {
            // No-arg constructor for gson
        }

        public ClientV110(String userId, String clientId, String clientNickname, String clientProvidedId,
                String state, String clientType, String version, Boolean upgradeAvailable,
                String latestClientVersion, String token, Boolean recovery, Links links) {
            super(userId, clientId, clientNickname, clientProvidedId, state, clientType, version, upgradeAvailable,
                    latestClientVersion, links);
            this.token = token;
            this.recovery = recovery;
        }

        public String getToken() {
            return token;
        }

        @io.swagger.v3.oas.annotations.media.Schema(description = "True, of the client must ackowledge recovery", name = "recovery")
        @Override
        public boolean isInRecovery() {
            // Returning the Boolean field as a primitive unboxes it, so a null recovery throws
            // NullPointerException.
            return recovery;
        }

        @Override
        public void validate() throws ResourceJsonException {
            super.validate();

            // recovery only needs to be present; token is not checked.
            ResourceUtils.checkMissingParameter(recovery);
        }

        @Override
        public String toString() {

            return toStringHelper().add("token", token).add("recovery", recovery).toString();
        }

        @Override
        public boolean equals(Object obj) {
            // super.equals has already required the same runtime class, so the cast after
            // instanceof cannot fail.
            return super.equals(obj) && obj instanceof ClientV110 && Objects.equal(token, ((ClientV110) obj).token) && Objects.equal(recovery, ((ClientV110) obj).recovery);
        }

        @Override
        public int hashCode() {

            // This mixes the base hash with token and recovery, the same extra fields that equals
            // compares.
            return super.hashCode() * 31 + Objects.hashCode(token, recovery);
        }
    }

    /**
     * This is the VERSION_100 shape. It adds transactionId, keeps the base validate, and inherits
     * Client's isInRecovery, so it always reports false.
     */
    public static class ClientV100 extends ClientBase {

        @io.swagger.v3.oas.annotations.media.Schema(description = "The transaction id of resource")
        private Long transactionId;

        public ClientV100() {
            // no args constructor for gson
        }

        public ClientV100(String userId, String clientId, String clientNickname, String clientProvidedId,
                String state, String clientType, String version, Boolean upgradeAvailable,
                String latestClientVersion, Long transactionId, Links links) {
            super(userId, clientId, clientNickname, clientProvidedId, state, clientType, version, upgradeAvailable,
                    latestClientVersion, links);
            this.transactionId = transactionId;
        }

        public Long getTransactionId() {
            return transactionId;
        }

        @Override
        public String toString() {
            return toStringHelper().add("transactionId", transactionId).toString();
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && obj instanceof ClientV100 && Objects.equal(transactionId, ((ClientV100) obj).transactionId);
        }

        @Override
        public int hashCode() {
            // A null transactionId contributes 0, which matches equals treating two nulls as
            // equal.
            return super.hashCode() * 31 + (transactionId == null ? 0 : transactionId.hashCode());
        }
    }

    /**
     * These accessors let callers read any version's fields through the Client type alone.
     */
    public abstract String getClientId();

    public abstract String getUserId();

    public abstract String getClientNickname();

    public abstract String getClientProvidedId();

    public abstract String getState();

    public abstract String getClientType();

    public abstract String getVersion();

    public abstract Boolean getUpgradeAvailable();

    public abstract String getLatestClientVersion();

    /**
     * Only ClientV110 overrides this; every other subclass returns false.
     */
    public boolean isInRecovery() {
        return false;
    }

    public abstract Links getLinks();
}
