/*
 * Mutable holder for one HTTP result that RestClient.executeWith fills in: status code, body
 * stream, content length, lower-cased headers and the API version the request was sent with. When
 * the response carried no body, stream and length keep their defaults of null and 0.
 */
package com.quanoren.aw.android.api.rest;

import com.google.common.base.MoreObjects;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.common.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class HttpResponse {

    private static final TaggedLogger logger = TaggedLogger.forTag("HttpResponse");

    private int statusCode;
    private Map<String, String> headers;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    private InputStream stream;

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Content length reported by the response body; OkHttp gives -1 when it is unknown, and 0
     * remains when setLength was never called.
     */
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    private long length;

    public RestApiVersion getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(RestApiVersion apiVersion) {
        this.apiVersion = apiVersion;
    }

    private RestApiVersion apiVersion;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public InputStream getStream() {
        return stream;
    }

    /**
     * Reads the whole body stream through StreamUtils.asString, so it can only be used once per
     * response; an IOException is logged and the result is null.
     */
    public String readString() {
        String string = null;
        try {
            string = StreamUtils.asString(stream);
        } catch (IOException e) {
            logger.log(LogLevel.ERROR, "Issue converting stream to string", e);
        }
        return string;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Leaves out the stream and the API version.
     */
    @Override public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("status", statusCode).add("length", length)
                .add("headers", headers).toString();
    }
}
