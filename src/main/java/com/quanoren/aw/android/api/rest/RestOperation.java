/*
 * Base for one REST operation that yields a result of type T. It keeps the Android Context, passes
 * it into RestClient's static request methods through thin helpers, and exposes the AppSettings
 * tied to it. Subclasses implement execute to issue their request, shouldRetry to judge a failure
 * together with its response, and parseResponse to turn the HttpResponse into T.
 */
package com.quanoren.aw.android.api.rest;

import android.content.Context;

import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.ClientCertificateException;
import com.quanoren.aw.android.api.exception.ConnectionException;
import com.quanoren.aw.android.api.exception.CopyException;
import com.quanoren.aw.android.api.exception.InvalidResponseException;
import com.quanoren.aw.android.api.exception.NoNetworkException;
import com.quanoren.aw.android.api.exception.RequestFailedException;
import com.quanoren.aw.android.api.exception.ResponseFormatException;
import com.quanoren.aw.android.api.exception.RestRequestException;
import com.quanoren.aw.android.api.exception.ServerCertificateException;
import com.quanoren.aw.android.api.exception.ServerResponseException;
import com.quanoren.aw.android.api.exception.SessionExpiredException;
import com.quanoren.aw.android.api.exception.UnsupportedApiVersionException;
import com.quanoren.aw.android.api.exception.WifiUnavailableException;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public abstract class RestOperation<T> {

    /**
     * Passed to every RestClient call, which uses it for network checks, settings and KeyChain
     * access.
     */
    private Context context;

    public RestOperation(Context context) {
        this.context = context;
    }

    /**
     * Each helper returns an HttpResponse whose body stream the caller must close, which also
     * cancels the call; failures surface as RestClient's checked exceptions.
     */
    public HttpResponse post(URL path, InputStream body,
                             Map<String, String> headers) throws ServerCertificateException,
            RestRequestException, ClientCertificateException,
            ConnectionException, NoNetworkException, WifiUnavailableException, UnsupportedApiVersionException {
        return RestClient.post(this.context, path, body, headers);
    }

    /**
     * Uses the certificate alias from AppSettings and must run off the main thread because of the
     * KeyChain lookups.
     */
    public HttpResponse postWithClientCert(URL path, InputStream
            body, Map<String, String> headers) throws ServerCertificateException, RestRequestException,
            ClientCertificateException, ConnectionException,
            NoNetworkException, WifiUnavailableException, UnsupportedApiVersionException {
        return RestClient.postWithClientCert(this.context, path, body, headers);
    }

    /**
     * A null timeoutMillis keeps the shared 30 s connect timeout; wifiOnly rejects non-Wi-Fi
     * networks before any request is sent.
     */
    public HttpResponse get(URL path,Map<String, String> headers,
                            boolean wifiOnly, Integer timeoutMillis)
            throws ServerCertificateException, RestRequestException,
            ClientCertificateException, ConnectionException,
            NoNetworkException, WifiUnavailableException, UnsupportedApiVersionException {
        return RestClient.get(this.context, path, headers, wifiOnly, timeoutMillis);
    }

    /**
     * Uploads the stream as octet-stream; the stream is closed once it has been written.
     */
    public HttpResponse put(URL path, InputStream body,
                            Map<String, String> headers, boolean wifiOnly)
            throws ServerCertificateException,
            RestRequestException, ClientCertificateException, ConnectionException, NoNetworkException,
            WifiUnavailableException, UnsupportedApiVersionException {
        return RestClient.put(this.context, path, body, headers, wifiOnly);
    }

    public HttpResponse delete(URL path, Map<String, String> headers)
            throws ServerCertificateException, RestRequestException,
            ClientCertificateException, ConnectionException, NoNetworkException, WifiUnavailableException,
            UnsupportedApiVersionException {
        return RestClient.delete(context, path, headers);
    }

    public abstract HttpResponse execute() throws ServerCertificateException, RestRequestException, ApiError,
            ClientCertificateException, ConnectionException, NoNetworkException, WifiUnavailableException,
            UnsupportedApiVersionException;

    public AppSettings getSettings() {
        return AppSettings.getInstance(context);
    }

    /**
     * Receives the failure together with the response it came from, and may throw
     * SessionExpiredException or ServerResponseException instead of answering.
     */
    public abstract boolean shouldRetry(RequestFailedException expectedException,
                                        HttpResponse response) throws ApiError,
            SessionExpiredException, ServerResponseException;

    public abstract T parseResponse(HttpResponse response)
            throws ApiError, SessionExpiredException, CopyException, ServerResponseException,
            InvalidResponseException, ResponseFormatException;
}
