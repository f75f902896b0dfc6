/*
 * Builds transaction-token request resources whose form depends on the REST API version. Versions
 * at 110 and above use V110, which carries only a string token. Versions from 100 up to 110 use
 * V100, which carries a file system id and a numeric transaction id and exposes the latter as the
 * token string. getRestApiClass and both create overloads share these thresholds and throw for
 * older versions.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.formatting.JsonHelper;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStreamReader;
import java.io.Reader;

public abstract class TqeRequest extends BaseResource<TqeRequest> {

    public abstract long getFileSystemId();
    public abstract String getToken();

    public static Class<? extends TqeRequest> getRestApiClass(RestApiVersion requestVersion) {
        if (requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return V110.class;
        }
        else if (requestVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return V100.class;
        }
        throw new UnsupportedOperationException("Unsupported rest api version " + requestVersion);
    }

    /**
     * For V110 the fileSystemId argument is dropped. For V100 the token must parse as a decimal
     * long, or Long.parseLong throws NumberFormatException. Example: token "42" gives
     * transactionId 42, and getToken later returns "42".
     */
    public static TqeRequest create(RestApiVersion version, long fileSystemId, String token) {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return new V110(token);
        }
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new V100(fileSystemId, Long.parseLong(token));
        }
        throw new IllegalArgumentException("Attempted to create TqeRequest with invalid version " + version);
    }

    /**
     * Calls the three-argument fromJson with the chosen class, not the one-argument V100.fromJson
     * declared below.
     */
    public static TqeRequest create(RestApiVersion version, InputStreamReader reader) throws ResourceJsonException {
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            return fromJson(version, reader, V110.class);
        }
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return fromJson(version, reader, V100.class);
        }
        throw new IllegalArgumentException("Attempted to create TqeRequest with invalid version " + version);
    }

    public static class V110 extends TqeRequest {

        @Schema(description = "The token for transaction")
        private String token;

        public V110() {
        }

        public V110(String token) {
            this.token = token;
        }

        @Override
        public void validate() {
        }

        @Override
        public long getFileSystemId () {
            // V110 carries no file system id, so callers must check the version before asking for
            // one.
            throw new UnsupportedOperationException("V110 TqeRequest objects do not have a filesystem id");
        }

        @Override
        public String getToken() {
            return token;
        }
    }

    public static class V100 extends TqeRequest {

        private Long fileSystemId;
        private Long transactionId;

        public V100() {
        }

        public V100(long fileSystemId, long transactionId) {
            this.fileSystemId = fileSystemId;
            this.transactionId = transactionId;
        }

        public static V100 fromJson(Reader reader) throws ResourceJsonException {
            V100 request = JsonHelper.fromJson(reader, V100.class);
            ResourceUtils.checkPayloadResult(request);
            return request;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // The missing-value checks come before the >= tests because those comparisons unbox
            // the Long fields and would throw NullPointerException on null.
            ResourceUtils.checkMissingParameter(fileSystemId);
            ResourceUtils.checkMissingParameter(transactionId);
            ResourceUtils.checkParameterValidity(fileSystemId >= 0);
            ResourceUtils.checkParameterValidity(transactionId >= 0);
        }

        @Override
        @Hidden
        public long getFileSystemId() {
            return fileSystemId;
        }

        @Override
        public String getToken() {
            // Renders the numeric id in decimal, so a V100 built by create returns the same token
            // string that was parsed in.
            return transactionId.toString();
        }
    }
}
