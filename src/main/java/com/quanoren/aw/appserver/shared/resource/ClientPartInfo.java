/*
 * Models a smaller client record that carries the user id, client id, client type and version. It
 * has one shape, ClientPartInfoV300, used for VERSION_300 and later, and both create methods and
 * getRestApiClass reject older versions. ClientPartInfoBase holds the two ids together with
 * validation, the toString helper and equality. The subclass adds type and version and extends
 * each of those.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ClientPartInfo extends BaseResource<ClientPartInfo> {

    /**
     * Any version below VERSION_300 throws UnsupportedOperationException rather than the
     * ResourceJsonException that the create methods throw.
     */
    public static Class<? extends ClientPartInfo> getRestApiClass(RestApiVersion version) {

        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            return ClientPartInfoV300.class;
        }

        throw new UnsupportedOperationException("Unsupported rest api version " + version);
    }

    /**
     * The clientVersion argument becomes the object's version field. The API version only chooses
     * the class.
     */
    public static ClientPartInfo create(RestApiVersion version, String userId, String clientId, String clientType,
            String clientVersion) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            return new ClientPartInfoV300(userId, clientId, clientType, clientVersion);
        }

        throw new ResourceJsonException("Attempted to create a ClientPartInfo object with invalid version " + clientVersion);
    }

    /**
     * The reader is built without a charset, so the platform default charset decodes the stream.
     */
    public static ClientPartInfo create(RestApiVersion version, InputStream inputStream) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            return fromJson(version, new InputStreamReader(inputStream), ClientPartInfoV300.class);
        }

        throw new ResourceJsonException("Attempted to create a ClientPartInfo object with invalid version " + version);
    }

    /**
     * Unlike ClientBase in Client, this base class is public, so code outside this file can refer
     * to it.
     */
    public abstract static class ClientPartInfoBase extends ClientPartInfo {

        private String clientId;

        private String userId;

        public ClientPartInfoBase(String userId, String clientId) {
            super();
            this.clientId = clientId;
            this.userId = userId;
        }

        /**
         * Both ids must be present and non-empty; the subclass adds checks on its own fields.
         */
        @Override
        public void validate() throws ResourceJsonException {
            ResourceUtils.checkMissingOrEmptyParameter(userId);
            ResourceUtils.checkMissingOrEmptyParameter(clientId);
        }

        public MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this).add("userId", userId).add("clientId", clientId);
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
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Requiring the exact runtime class keeps equals symmetric with the subclass override.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ClientPartInfoBase other = (ClientPartInfoBase) o;

            return Objects.equal(userId, other.userId)
                    && Objects.equal(clientId, other.clientId);
        }

        @Override
        public int hashCode() {
            // This hashes the same two ids that equals compares.
            return Objects.hashCode(userId, clientId);
        }
    }

    public static class ClientPartInfoV300 extends ClientPartInfoBase {

        private String clientType;

        private String version;

        public ClientPartInfoV300() {
            // The ids start as null until gson sets them from the JSON.
            super(null, null);
            // no args constructor for gson
        }

        public ClientPartInfoV300(String userId, String clientId, String clientType, String version) {
            super(userId, clientId);
            this.clientType = clientType;
            this.version = version;
        }

        @Override
        public void validate() throws ResourceJsonException {
            super.validate();
            // version must be present and non-empty. clientType gets only checkMissingParameter, a
            // looser check than the missing-or-empty one used for version.
            ResourceUtils.checkMissingOrEmptyParameter(version);
            ResourceUtils.checkMissingParameter(clientType);
        }

        @Override
        public String toString() {
            return toStringHelper().add("clientType", clientType).add("version", version).toString();
        }

        @Override
        public boolean equals(Object obj) {
            // super.equals has already required the same runtime class, so both casts succeed.
            return super.equals(obj) && obj instanceof ClientPartInfoV300 && Objects.equal(clientType, ((ClientPartInfoV300) obj).clientType)
                    && Objects.equal(version, ((ClientPartInfoV300) obj).version);
        }

        @Override
        public int hashCode() {
            // This mixes the base hash with clientType and version, the same extra fields that
            // equals compares.
            return super.hashCode() * 31 + Objects.hashCode(clientType, version);
        }

        @Override
        public String getClientType() {
            return clientType;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

    /**
     * These accessors let callers read the fields through the ClientPartInfo type without knowing
     * the concrete shape.
     */
    public abstract String getClientId();

    public abstract String getUserId();

    public abstract String getClientType();

    public abstract String getVersion();
}
