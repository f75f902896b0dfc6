/*
 * Sends the app's REST requests over OkHttp and turns each result into an HttpResponse. Each
 * static entry point builds a private instance whose constructor prepares the Request with common
 * headers. executeWith then checks connectivity, checks DNS with a time limit, runs the call on
 * the shared client or a derived one, and maps I/O and TLS failures to the app's exceptions. The
 * shared client, its socket factory and the CombinedTrustManager are static state guarded by lock,
 * and the two certificate methods change that trust state at runtime. Each response is also
 * checked for the server's supported API versions, which may switch and persist the version used
 * by later requests.
 */
package com.quanoren.aw.android.api.rest;

import android.content.Context;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.CertificateTrustException;
import com.quanoren.aw.android.api.exception.CertificateValidationException;
import com.quanoren.aw.android.api.exception.ClientCertificateException;
import com.quanoren.aw.android.api.exception.ConnectionException;
import com.quanoren.aw.android.api.exception.KeyedApiException;
import com.quanoren.aw.android.api.exception.NoNetworkException;
import com.quanoren.aw.android.api.exception.RestRequestException;
import com.quanoren.aw.android.api.exception.ServerCertificateException;
import com.quanoren.aw.android.api.exception.UnsupportedApiVersionException;
import com.quanoren.aw.android.api.exception.WifiUnavailableException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.util.NetworkUtils;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class RestClient {

    private static final TaggedLogger logger = TaggedLogger.forTag("RestClient");
    private static final MediaType octetStreamType = MediaType
            .parse("application/octet-stream");
    private static final MediaType jsonType =
            MediaType
                    .parse("application/json; charset=utf-8");
    /**
     * Zero-length body with no media type, sent by POST and PUT when the caller passes a null
     * stream.
     */
    private static final RequestBody emptyBody = RequestBody
            .create(null, "");

    /**
     * Loads the chain into the shared trust manager under lock. The client and socket factory
     * already hold this same instance, so nothing is rebuilt. Any failure is wrapped in ApiError.
     */
    public static void updateCertificateChain(X509Certificate[] chain) throws ApiError {
        try {
            synchronized (lock) {
                trustManager.loadCertificates(chain);
            }
        } catch (Exception e) {
            throw new ApiError("Could not update certificate chain", e);
        }

    }

    /**
     * Schedules the work on an AsyncTask and returns at once. In the background it calls
     * finishAll(true, ...) on the service with a keyed exception whose message key is
     * ssl_cert_deleted. Then, under lock, it resets the trust manager and rebuilds the client,
     * which also swaps in a new trust manager built from no certificates. The catch only sees
     * failures while creating or starting the task, not errors raised later on the background
     * thread.
     */
    public static void deleteCertificateChain(final FileTransferService transferService)
            throws ApiError {
        try {

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    transferService.finishAll(true, new KeyedApiException() {
                        @Override
                        public String getMessageKey() {
                            return "ssl_cert_deleted";
                        }
                    });

                    synchronized (lock) {
                        trustManager.reset();
                        initClient();
                    }
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            throw new ApiError("Could not delete the certificate chain", e);
        }
    }

    /**
     * Creates a fresh trust manager and socket factory, then a client with 30 s connect and read
     * timeouts that uses them with WildcardHostnameVerifier. Any failure becomes
     * AndroidRuntimeException; during class initialization that surfaces as
     * ExceptionInInitializerError.
     */
    private static void initClient() {
        try {
            synchronized (lock) {
                initSslContext();
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                        .readTimeout(30000L, TimeUnit.MILLISECONDS)
                        .sslSocketFactory(socketFactory, trustManager)
                        .hostnameVerifier(new WildcardHostnameVerifier());
                client = builder
                        .build();
            }
        } catch (Exception e) {
            throw new AndroidRuntimeException("Unable to initialize SSL", e);
        }
    }

    /**
     * POST with a JSON body on the shared client, allowed on any network type; a null body is sent
     * empty.
     */
    public static HttpResponse post(Context context, URL path, InputStream body,
                                    Map<String, String> headers) throws ServerCertificateException,
            RestRequestException, ClientCertificateException, ConnectionException, NoNetworkException,
            WifiUnavailableException, UnsupportedApiVersionException {
        return new RestClient(context, path, HttpMethod.POST, headers, body)
                .execute(false, null);
    }

    /**
     * Same POST, but presenting the client certificate whose alias is stored in AppSettings.
     * Android's KeyChain getters refuse to run on the main thread, so callers must be off it. Any
     * exception from the lookups, or a missing chain or key, becomes ClientCertificateException.
     * The client built here serves this one call and is not stored.
     */
    public static HttpResponse postWithClientCert(Context context, URL path, InputStream body,
                                                  Map<String, String> headers) throws

            ServerCertificateException, RestRequestException, ClientCertificateException,
            ConnectionException, NoNetworkException, WifiUnavailableException, UnsupportedApiVersionException {

        String alias = AppSettings.getInstance(context).getCertificateAlias();

        X509Certificate[] cert;

        PrivateKey key;

        try {
            cert = KeyChain.getCertificateChain(context, alias);
            key = KeyChain.getPrivateKey(context, alias);

        } catch (Exception e) {
            throw new ClientCertificateException("Error getting cert for alias: " + alias, e);
        }

        if (cert == null || key == null) {
            throw new ClientCertificateException("cert does not exist");
        }

        OkHttpClient certClient = createCertificateClient(context, alias, cert, key);
        return new RestClient(context, path, HttpMethod.POST, headers, body).executeWith(false,
                null, certClient);
    }

    /**
     * GET with a JSON accept header. When wifiOnly is true, anything but Wi-Fi fails with
     * WifiUnavailableException. A non-null timeoutMillis replaces only the connect timeout for
     * this call.
     */
    public static HttpResponse get(Context context, URL path,
                                   Map<String, String> headers, boolean wifiOnly, Integer timeoutMillis) throws
            ClientCertificateException, ConnectionException, NoNetworkException,
            WifiUnavailableException, UnsupportedApiVersionException, ServerCertificateException,
            RestRequestException {
        return new RestClient(context, path, HttpMethod.GET, headers, null)
                .execute(wifiOnly, timeoutMillis);
    }

    /**
     * PUT that uploads the stream as application/octet-stream, optionally limited to Wi-Fi, with
     * the default timeouts.
     */
    public static HttpResponse put(Context context, URL path, InputStream body,
                                   Map<String, String> headers, boolean wifiOnly) throws ServerCertificateException,
            RestRequestException, ClientCertificateException, ConnectionException, NoNetworkException,
            WifiUnavailableException, UnsupportedApiVersionException {
        return new RestClient(context, path, HttpMethod.PUT, headers, body)
                .execute(wifiOnly, null);
    }

    public static HttpResponse delete(Context context, URL path, Map<String, String> headers)
            throws ServerCertificateException,
            RestRequestException, ClientCertificateException, ConnectionException, NoNetworkException,
            WifiUnavailableException, UnsupportedApiVersionException {
        return new RestClient(context, path, HttpMethod.DELETE, headers, null)
                .execute(false, null);
    }

    private final Context context;
    /**
     * Read from AppSettings when the instance is built. negotiateApiVersion may replace it and
     * save the new value, so the next instance starts from it.
     */
    private RestApiVersion apiVersion;
    private Request request;

    private RestClient(Context context, URL path, HttpMethod method,
                       Map<String, String> headers, InputStream body) {
        this.context = context;
        apiVersion = AppSettings.getInstance(context).getApiVersion();
        // The request is built eagerly, so its x-hcpaw-api-version header carries the version
        // saved at construction time.
        request = buildRequest(path, method, headers, body);
    }

    private Request buildRequest(URL path,
                                 HttpMethod method, Map<String, String> headers,
                                 final InputStream body) {
        Request.Builder builder = new Request.Builder();

        builder
                .url(path);
        applyHeaders(builder, headers, path);

        // GET asks for JSON; POST declares and sends JSON; PUT asks for JSON and uploads
        // octet-stream; DELETE has no body. applyHeaders has already run, and addHeader appends,
        // so these sit beside any caller headers with the same name rather than replacing them.
        switch (method) {
            case GET:
                builder
                        .addHeader("accept", "application/json").get();
                break;
            case POST:
                builder
                        .addHeader("content-type", "application/json");
                builder
                        .post(body == null ? emptyBody : createBody(
                                body, jsonType));
                break;
            case PUT:
                builder.addHeader("accept", "application/json");
                builder
                        .put(body == null ? emptyBody : createBody(
                                body, octetStreamType));
                break;
            case DELETE:
                builder.delete();
                break;
            default: // unsupported
                break;
        }

        return builder.build();
    }

    /**
     * Works on a copy so the caller's map is never changed, and a null map is treated as empty.
     * addCommonHeaders runs on the copy first, so its put calls override caller values under the
     * same key, such as authorization.
     */
    private void applyHeaders(
            Request.Builder request, Map<String, String> headers,
            URL path) {

        Map<String, String> filteredHeaders;

        if (headers == null) {
            filteredHeaders = new HashMap<>();
        } else {
            filteredHeaders = new HashMap<>(headers);
        }

        addCommonHeaders(filteredHeaders, path);

        for (Map.Entry<String, String> header : filteredHeaders.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
    }

    private void addCommonHeaders(Map<String, String> headers,
                                  URL path) {
        // A caller-supplied version header is kept; otherwise the instance's current apiVersion is
        // sent.
        if (!headers.containsKey("x-hcpaw-api-version")) {
            headers.put("x-hcpaw-api-version",
                    apiVersion.toString());
        }
        AppSettings settings = AppSettings.getInstance(context);
        String currentPath = path.getPath();
        // Credentials are added only when logged in with a non-empty token. For example, token abc
        // on /mobile/api/x adds authorization "Bearer abc" and x-hcpaw-device-id from getUniqueId.
        if (settings.isLoggedIn() && !TextUtils.isEmpty(settings.getOAuthToken())) {

            // No OAuth token for /mobile/login/oauth/*, /mobile/login/certificate/*,
            // /mobile/api/providers and /mobile/saml/clientInit.
            if (!currentPath.startsWith("/mobile/login/oauth/")
                    && !currentPath.startsWith("/mobile/login/certificate/")
                    && !currentPath.startsWith("/mobile/api/providers")
                    && !currentPath.startsWith("/mobile/saml/clientInit")) {
                headers.put("authorization", Joiner.on(" ")
                        .join("Bearer", settings.getOAuthToken()));
                headers.put("x-hcpaw-device-id", settings.getUniqueId());
            }

        }

    }

    /**
     * Copies the caller's InputStream into the request when OkHttp writes the body. The Okio
     * source is closed afterwards, which closes the InputStream, so the body can be written only
     * once. contentLength is not overridden, so the length is reported as unknown.
     */
    private RequestBody createBody(final InputStream body, final MediaType type) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return type;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(body)) {
                    sink.writeAll(source);
                }
            }
        };
    }

    private HttpResponse execute(boolean wifiOnly, Integer timeout)
            throws ServerCertificateException, RestRequestException,
            ClientCertificateException, ConnectionException, NoNetworkException,
            WifiUnavailableException, UnsupportedApiVersionException {
        // Reads the static client at call time, so a client rebuilt by deleteCertificateChain is
        // picked up.
        return executeWith(wifiOnly, timeout, client);
    }

    private HttpResponse executeWith(boolean wifiOnly, Integer
            timeout, OkHttpClient baseClient) throws ServerCertificateException, RestRequestException,
            ClientCertificateException, ConnectionException, NoNetworkException,
            WifiUnavailableException, UnsupportedApiVersionException {
        // Connectivity is checked before any work: no network gives NoNetworkException, and
        // wifiOnly on a non-Wi-Fi network gives WifiUnavailableException.
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);

        if (networkType.equals(NetworkUtils.NetworkType.NONE)) {
            throw new NoNetworkException();
        }

        if (wifiOnly && !networkType.equals(NetworkUtils.NetworkType.WIFI)) {
            throw new WifiUnavailableException();
        }

        final HttpResponse response = new HttpResponse();
        final Call call;
        try {

            logger.log(LogLevel.INFO, "Executing %s %s", request.method(),
                    request.url().toString());

            // The host must resolve within 10 s before OkHttp connects; otherwise the call ends as
            // ConnectionException.
            resolveHost();

            OkHttpClient callClient;

            synchronized (lock) {
                // A non-null timeout builds a one-off client from baseClient; baseClient and the
                // shared client stay unchanged.
                if (timeout != null) {
                    callClient = baseClient.newBuilder().connectTimeout(timeout.intValue(), TimeUnit.MILLISECONDS)
                            .build();
                } else {
                    callClient = baseClient;
                }

            }
            call = callClient.newCall(request);
            // Blocks this thread until the response headers arrive; the body is read later through
            // the stream.
            final Response apiResponse = call.execute();

            response.setStatusCode(apiResponse.code());

            logger.log(LogLevel.INFO, "Setting response");

            try {
                // The caller owns this stream and must close it; closing it also calls call.cancel()
                // and closes the response body.
                response.setStream(new FilterInputStream(apiResponse.body().byteStream()) {
                    @Override
                    public void close() throws IOException {
                        // Cancelling first aborts the call when the stream is closed before the
                        // body is fully read.
                        call.cancel();
                        try {
                            apiResponse.body().close();
                        } catch (IllegalStateException e) {
                            // An IllegalStateException from closing the body is logged, and the
                            // wrapper's own close still runs.
                            logger.log(LogLevel.INFO, "Could not close", e);
                        }
                        super.close();
                    }
                });
                // When the body is null, the NullPointerException skips both setters, leaving
                // stream null and length 0.
                response.setLength(apiResponse.body().contentLength());
            } catch (NullPointerException e) {
                logger.log(LogLevel.DEBUG, "No data returned");
            }

            // Records the version the request went out with, before negotiation can change it.
            response.setApiVersion(apiVersion);
            Map<String, String> headers = parseHeaders(apiResponse.headers());
            response.setHeaders(headers);
            logger.log(LogLevel.INFO, "Done setting response");
            // Runs after the response is filled in; an UnsupportedApiVersionException from it
            // propagates and the response is not returned.
            negotiateApiVersion(headers);

            return response;
        } catch (SocketException | UnknownHostException
                | SocketTimeoutException se) {
            // DNS, socket and timeout failures all count as connection problems.
            throw new ConnectionException(se);
        } catch (SSLHandshakeException she) {
            // A handshake that fails because the trust manager rejected the server chain (cause
            // CertificateTrustException) becomes ServerCertificateException; other handshake
            // failures count as connection problems.
            if (she.getCause() != null
                    && she.getCause() instanceof CertificateTrustException) {
                throw new ServerCertificateException(she
                        .getMessage(), (CertificateTrustException) she
                        .getCause());
            }
            throw new ConnectionException(she);
        } catch (SSLProtocolException e) {
            // These TLS alert names in the message mark a client certificate the server refused.
            // Other protocol errors become RestRequestException. Both SSL catches must stay above
            // the IOException catch, since both types extend IOException.
            String msg = e.getMessage();

            if (msg.contains("SSLV3_ALERT_CERTIFICATE_UNKNOWN")) {
                throw new ClientCertificateException(
                        "Invalid client certificate: " + msg, e);
            }
            if (msg.contains("TLSV1_ALERT_UNKNOWN_CA")) {
                throw new ClientCertificateException(
                        "Invalid client certificate: " + msg, e);

            }

            throw new RestRequestException("Issue with REST request " + msg, e);

        } catch (IOException e) {
            // For remaining I/O errors, a CertificateValidationException cause maps to
            // ServerCertificateException and anything else to RestRequestException.
            if (e.getCause() != null
                    && e.getCause() instanceof CertificateValidationException) {
                throw new ServerCertificateException(e.getMessage(),
                        (CertificateValidationException) e.getCause());
            }
            throw new RestRequestException("Issue with REST request " + e.getMessage(), e);
        }

    }

    /**
     * Resolves the host on a one-thread executor so the wait can be capped at 10 s; the address is
     * discarded, since only success within the limit matters. A timeout, an interruption or an
     * UnknownHostException wrapped in ExecutionException cancels the task, shuts the executor down
     * and throws ConnectionException. A new executor is made per call and shut down on both paths.
     */
    private void resolveHost() throws ConnectionException {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Void> future = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws UnknownHostException {
                InetAddress.getByName(request.url().host());
                return null;
            }
        });

        try {
            future.get(10000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (e instanceof TimeoutException) {
                logger.log(LogLevel.INFO, "DNS lookup timeout");
            }
            future.cancel(true);
            executor.shutdownNow();
            throw new ConnectionException("Issue with DNS lookup " + e.getMessage(),
                    e);
        }

        executor.shutdownNow();
    }

    /**
     * Flattens OkHttp headers into one map with lower-cased names, joining repeated values with ",
     * ". For example, two Set-Cookie values a=1 and b=2 become set-cookie -> "a=1, b=2".
     * FileResponseHeaders relies on these lower-case keys.
     */
    private Map<String, String> parseHeaders(Headers headers) {
        Map<String, String> headerMap = new HashMap<>();

        for (Map.Entry<String, List<String>> header : headers.toMultimap().entrySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append(header.getValue().get(0));
            for (int i = 1; i < header.getValue().size(); i++) {
                sb.append(", ").append(header.getValue().get(i));
            }
            headerMap.put(header.getKey().toLowerCase(), sb.toString());
        }
        return headerMap;
    }

    /**
     * Acts only on the x-hcpaw-supported-api-versions header; without it the version is unchanged.
     * It intersects getSupportedVersionSet(OLDEST, LATEST) with the server's list and takes the
     * highest shared version by RestApiVersion's ordering. An empty intersection throws
     * UnsupportedApiVersionException; otherwise that version becomes current and is saved if it
     * differs. Example: the library supports V1 to V3 and the client sent V3, but the server lists
     * V1,V2; the intersection is {V1, V2}, so V2 is adopted and saved.
     */
    private void negotiateApiVersion(Map<String, String> headers)
            throws UnsupportedApiVersionException {
        logger.log(LogLevel.DEBUG,
                "Beginning response header validation");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            logger.log(LogLevel.DEBUG, "Header: %s Value: %s", e.getKey(),
                    e.getValue());

            if ("x-hcpaw-supported-api-versions".equalsIgnoreCase(e.getKey())) {
                List<String> strVersions = Lists
                        .newArrayList(Splitter.on(',').split(e.getValue()));

                // Skipped only when the current version is both listed by the server and the
                // latest this library knows.
                if (!strVersions.contains(apiVersion.getVersionString())
                        || apiVersion != ApiVersionLimits.LATEST) {
                    Set<RestApiVersion> androidLibVersions = RestApiVersion
                            .getSupportedVersionSet(ApiVersionLimits.OLDEST, ApiVersionLimits.LATEST);
                    Set<RestApiVersion> serverVersions = new HashSet<>();
                    for (String serverVersion : strVersions) {
                        serverVersions.add(RestApiVersion
                                .getValueFromVersionString(serverVersion));
                    }

                    Sets.SetView<RestApiVersion> intersection = Sets.intersection(
                            androidLibVersions, serverVersions);
                    TreeSet<RestApiVersion> sortedIntersection = new TreeSet<>(
                            intersection);
                    if (sortedIntersection.isEmpty()) {
                        throw new UnsupportedApiVersionException(
                                "nBox Android Client does not support API version "
                                        + apiVersion.toString());
                    } else if (apiVersion != sortedIntersection.last()) {
                        apiVersion = sortedIntersection.last();
                        AppSettings.getInstance(context).setApiVersion(
                                apiVersion);
                    }

                }
                logger.log(LogLevel.DEBUG, "Latest API version is %s",
                        apiVersion);
            }
        }
        logger.log(LogLevel.DEBUG, "Done validating response headers");
    }

    public enum HttpMethod {
        GET, POST, DELETE, PUT
    }

    /**
     * Shared client used by execute; initClient replaces it under lock, and per-call clients are
     * derived from it.
     */
    private static OkHttpClient client;

    /**
     * Guards the static trust manager, socket factory and client. It is declared before the static
     * block, and static initializers run in source order, so it already exists when initClient
     * synchronizes on it.
     */
    private static final Object lock = new Object();
    /**
     * This same instance goes into every SSL context and client built here, so certificates loaded
     * into it apply to all of them until initClient replaces it.
     */
    private static CombinedTrustManager trustManager;

    private static SSLSocketFactory socketFactory;

    static {
        initClient();
    }

    /**
     * Builds a one-off client that presents the given chain and key. Its key manager offers the
     * single alias whatever key type or issuers are asked for, and has no server aliases. The TLS
     * context shares the static trust manager, and newBuilder keeps the shared client's timeouts
     * and hostname verifier.
     */
    private static OkHttpClient createCertificateClient(Context context, final String alias,
                                                        final X509Certificate[] chain,
                                                        final PrivateKey key) {
        try {
            X509ExtendedKeyManager km = new X509ExtendedKeyManager() {

                @Override
                public String[] getClientAliases(String keyType, Principal[] issuers) {
                    return new String[]{alias};
                }

                @Override
                public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                    return alias;
                }

                @Override
                public String[] getServerAliases(String keyType, Principal[] issuers) {
                    return new String[]{};
                }

                @Override
                public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                    return null;
                }

                @Override
                public X509Certificate[] getCertificateChain(String alias) {
                    return chain;
                }

                @Override
                public PrivateKey getPrivateKey(String alias) {
                    return key;
                }
            };
            synchronized (lock) {

                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(new KeyManager[]{km}, new TrustManager[]{trustManager}, new SecureRandom
                        ());
                SSLSocketFactory factory = sslContext
                        .getSocketFactory();

                return client
                        .newBuilder()
                        .sslSocketFactory(factory, trustManager)
                        .build();
            }
        } catch (Exception e) {
            throw new AndroidRuntimeException("Unable to initialize SSL", e);
        }

    }

    /**
     * Replaces the trust manager with one built from no certificates and wraps it in a TLS socket
     * factory. No key managers are given here; client certificates go through
     * createCertificateClient.
     */
    private static void initSslContext() throws IOException,
            KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        trustManager = CombinedTrustManager
                .fromCertificates((X509Certificate[]) null);
        SSLContext context;
        context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustManager},
                new SecureRandom());
        socketFactory = context
                .getSocketFactory();
    }

}
