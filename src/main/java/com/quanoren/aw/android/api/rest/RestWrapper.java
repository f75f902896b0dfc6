/*
 * Wraps the app server's mobile REST API. Each public method builds an anonymous RestOperation
 * whose execute() makes an HTTPS URL with buildUrl and issues a GET, POST, PUT or DELETE, then
 * passes that operation to the shared execute(RestOperation). That runner calls app.prepareRequest
 * and sends the request. checkResponse turns the status code and the body's JSON error code into a
 * typed exception, and parseResponse reads a success. On a RequestFailedException it asks the
 * operation's shouldRetry: true drops the failure and the call returns null, false rethrows it.
 * Most calls read the server, system id, user id and client id from AppSettings, and buildUrl
 * fails with ApiError when no server is stored.
 */
package com.quanoren.aw.android.api.rest;

import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gson.JsonSyntaxException;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.LocalSettings;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.ApiException;
import com.quanoren.aw.android.api.exception.AuthenticationException;
import com.quanoren.aw.android.api.exception.BadRequestException;
import com.quanoren.aw.android.api.exception.ClientCertificateException;
import com.quanoren.aw.android.api.exception.ConflictException;
import com.quanoren.aw.android.api.exception.ConnectionException;
import com.quanoren.aw.android.api.exception.CopyException;
import com.quanoren.aw.android.api.exception.FileInUseException;
import com.quanoren.aw.android.api.exception.InvalidEntryException;
import com.quanoren.aw.android.api.exception.LoginException;
import com.quanoren.aw.android.api.exception.MobilizedPathException;
import com.quanoren.aw.android.api.exception.NetworkException;
import com.quanoren.aw.android.api.exception.NotFoundException;
import com.quanoren.aw.android.api.exception.PermissionDeniedException;
import com.quanoren.aw.android.api.exception.RequestBuildException;
import com.quanoren.aw.android.api.exception.RequestException;
import com.quanoren.aw.android.api.exception.RequestFailedException;
import com.quanoren.aw.android.api.exception.RequestTooLargeException;
import com.quanoren.aw.android.api.exception.ResponseException;
import com.quanoren.aw.android.api.exception.ResponseParseException;
import com.quanoren.aw.android.api.exception.SerializationException;
import com.quanoren.aw.android.api.exception.ServerBusyException;
import com.quanoren.aw.android.api.exception.ServerErrorException;
import com.quanoren.aw.android.api.exception.ServiceUnavailableException;
import com.quanoren.aw.android.api.exception.SessionExpiredException;
import com.quanoren.aw.android.api.exception.SharingException;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.appserver.shared.resource.AuthConfigs;
import com.quanoren.aw.appserver.shared.resource.AuthToken;
import com.quanoren.aw.appserver.shared.resource.Authentication;
import com.quanoren.aw.appserver.shared.resource.Client;
import com.quanoren.aw.appserver.shared.resource.ClientExportedSettings;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.FileSystems;
import com.quanoren.aw.appserver.shared.resource.Link;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.aw.appserver.shared.resource.OfficeOnlineServerInfoResponse;
import com.quanoren.aw.appserver.shared.resource.Providers;
import com.quanoren.aw.appserver.shared.resource.RenameEntry;
import com.quanoren.aw.appserver.shared.resource.Search;
import com.quanoren.aw.appserver.shared.resource.SearchListing;
import com.quanoren.aw.appserver.shared.resource.ShareLinkRequest;
import com.quanoren.aw.appserver.shared.resource.ShareLinkResponse;
import com.quanoren.aw.appserver.shared.resource.User;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.aw.commons.auth.ErrorResponse;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.formatting.JsonHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import sg.edu.nus.nbox.R;

/**
 * Holds only the application reference. Per-request data lives in the anonymous operations, and
 * the error-code helpers and URL builders are static.
 */
public class RestWrapper {
	private static final TaggedLogger LOG = TaggedLogger.forTag("RestWrapper");

	/**
	 * Used to prepare each request and to clear app state when the server reports an invalid or
	 * disallowed client. It also checks the server's system id during login, supplies the Wi-Fi
	 * setting, and acts as the Context for calls that take none from the caller.
	 */
	private final HcpAnywhereApplication app;

	public RestWrapper(HcpAnywhereApplication app) {
		this.app = app;
	}

	/**
	 * login with username/password via the OAuth login endpoint
	 * 
	 */
	public AuthToken oauthLogin(Context context, final String server,
			final String username, final String password,
			final String samlToken) throws BadRequestException,
			RequestException, LoginException, ApiException, SharingException,
			ConnectionException, ServerErrorException,
			RequestTooLargeException, ApiError, ServiceUnavailableException,
			ClientCertificateException, ConflictException, ResponseException,
			CopyException, FileInUseException, ServerBusyException,
			NotFoundException, InvalidEntryException,
			MobilizedPathException, SerializationException,
			ResponseParseException, PermissionDeniedException,
			RequestBuildException, AuthenticationException {
		// Username and password go in with samlToken as the token, posted without a client
		// certificate. The client id from settings is passed as returned, even when empty;
		// samlClientAuth turns an empty one into null.
		return doLogin(context, server, username, password, samlToken, null,
				null, AppSettings.getInstance(context).getClientId(),
				"/mobile/login/oauth/", false);
	}

	/**
	 * login using client identity certificate
	 * 
	 */
	public AuthToken certificateLogin(Context context, final String server,
			final String clientToken) throws BadRequestException,
			RequestException, LoginException, ApiException, SharingException,
			ConnectionException, ServerErrorException,
			RequestTooLargeException, ApiError, ServiceUnavailableException,
			ClientCertificateException, ConflictException, ResponseException,
			CopyException, FileInUseException, ServerBusyException,
			NotFoundException, InvalidEntryException,
			MobilizedPathException, SerializationException,
			ResponseParseException, PermissionDeniedException,
			RequestBuildException, AuthenticationException {
		// Sends empty strings as username and password and the client token as the token. withCert
		// set to true makes doLogin post through postWithClientCert and gives empty 401 and 403
		// replies their own error codes.
		return doLogin(context, server, "", "", clientToken, null, null,
				AppSettings.getInstance(context).getClientId(),
				"/mobile/login/certificate/", true);
	}

	/**
	 * log in via the SAML client auth endpoint
	 * 
	 */
	public AuthToken samlClientAuth(Context context, final String server,
			final String address, final long id, final String pin)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		AppSettings appSettings = AppSettings.getInstance(context);
		String clientId = appSettings.getClientId();
		// An empty stored client id is sent as null here. oauthLogin and certificateLogin pass
		// whatever getClientId returns.
		clientId = TextUtils.isEmpty(clientId) ? null : clientId;

		// No username or password is sent and the pin is the token. address and the id, written as
		// a decimal string, fill the parameters doLogin names samlTokenStr and
		// samlTokenValidityInSeconds, in that order.
		return doLogin(context, server, null, null, pin, address,
				Long.toString(id), clientId, "/mobile/saml/clientAuth", false);
	}

	/**
	 * shared login request used by the public login methods
	 * 
	 */
	private AuthToken doLogin(Context context, final String server,
			final String username, final String password, final String token,
			final String samlTokenStr, final String samlTokenValidityInSeconds,
			final String clientId, final String url, final boolean withCert)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// All three logins end here. The body is an Authentication JSON posted to url on the given
		// server. A success is read as an AuthToken through JsonHelper, not through the
		// ResourceType parser. The system id header is checked on both the success path and the
		// failure path.
		return (AuthToken) execute(new ResourceRequest<AuthToken>(context,
				ResourceType.AUTH) {

			// ResourceRequest.parseResponse already delegates to parseResult. Both are overridden
			// so that either entry point reads an AuthToken through parseAuthToken.
			@Override
			public Object parseResponse(HttpResponse response)
					throws SessionExpiredException {
				return parseAuthToken(response);
			}

			@Override
			public AuthToken parseResult(HttpResponse response)
					throws SessionExpiredException {
				return parseAuthToken(response);
			}

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				Authentication authentication = null;
				try {
					AppSettings appSettings = getSettings();
					// Built with RestConstants.API_VERSION, not the version stored in settings.
					// The device unique id and app version name come from settings, and the grant
					// type and client type Android are fixed strings. Null arguments pass to
					// Authentication.create unchanged.
					authentication = Authentication.create(RestConstants.API_VERSION,
							username, password, appSettings.getUniqueId(),
							"urn:hds:oauth:negotiate-client", token, "Android",
							appSettings.getVersionName(), clientId, samlTokenStr,
							samlTokenValidityInSeconds);
				} catch (ResourceJsonException je) {
					// A JSON build failure becomes ApiError, which leaves execute before any
					// request is sent.
					throw new ApiError("Issue building authentication json", je);
				}
				String jsonString = authentication.toJson();

				// getBytes() uses the platform default charset. The bytes are wrapped in a stream
				// because post takes the body as an InputStream.
				final byte[] bytes = jsonString.getBytes();
				final InputStream stream = new ByteArrayInputStream(bytes);

				// create url and request auth
				final URL requestUrl = buildUrl(server, url, null);
				return withCert ? postWithClientCert(requestUrl, stream, null) : post(
						requestUrl, stream, null);
			}

			@Override
			public boolean shouldRetry(RequestFailedException ex,
					HttpResponse response) throws ApiError,
					SessionExpiredException {
				// Every branch ends false because ResourceRequest.shouldRetry returns false or
				// throws, so a failed login always reaches the caller as the exception. The
				// branches differ only in which error response they attach to it.
				boolean shouldRetry = true;

				if (response != null) {
					// Runs before the body is examined, so a system id that
					// app.checkServerSystemId rejects still surfaces on a failed login as
					// SessionExpiredException.
					storeSystemId(response);

					// with a client certificate, an empty 401/403 response
					// means an invalid token or user
					if (withCert && response.getLength() < 1) {
						try {
							// A 401 gets invalid_token and a 403 gets invalid_user. An empty body
							// with any other status attaches nothing but is still rethrown.
							if (response.getStatusCode() == 401) {
								ex.setErrorResponse(new ErrorResponse(
										"invalid_token"));
							} else if (response.getStatusCode() == 403) {
								ex.setErrorResponse(new ErrorResponse(
										"invalid_user"));
							}
							shouldRetry = false;
						} catch (Exception e) {
							throw new ApiError(
									"Issue creating ErrorResponse object", e);
						}
					} else {
						// With a body, ResourceRequest.shouldRetry parses it into the exception's
						// error response. This works because execute has already put the body back
						// as a fresh stream through readBody.
						shouldRetry = super.shouldRetry(ex, response);
					}

				} else {
					shouldRetry = super.shouldRetry(ex, response);
				}

				return shouldRetry;
			}

			public AuthToken parseAuthToken(HttpResponse response)
					throws SessionExpiredException {
				// Runs before the body is read, so a successful login that carries a system id
				// header still passes through app.checkServerSystemId.
				storeSystemId(response);
				String responseJson = response.readString();
				return JsonHelper.fromJson(responseJson, AuthToken.class);
			}
		});
	}

	/**
	 * Starts SAML client initialization for the given id.
	 * 
	 */
	public AuthToken samlClientInit(Context context, final String server,
			final long id) throws BadRequestException, RequestException,
			LoginException, ApiException, SharingException,
			ConnectionException, ServerErrorException,
			RequestTooLargeException, ApiError, ServiceUnavailableException,
			ClientCertificateException, ConflictException, ResponseException,
			CopyException, FileInUseException, ServerBusyException,
			NotFoundException, InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// Unlike doLogin, this is a GET with the id and the device unique id as query parameters.
		// It reads the AuthToken without checking the system id header and keeps ResourceRequest's
		// failure handling, which attaches the error response and rethrows.
		return (AuthToken) execute(new ResourceRequest<AuthToken>(context,
				ResourceType.AUTH) {

			@Override
			public Object parseResponse(HttpResponse response) {
				return parseAuthToken(response);
			}

			@Override
			public AuthToken parseResult(HttpResponse response) {
				return parseAuthToken(response);
			}

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {
				AppSettings appSettings = getSettings();
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", Long.toString(id));
				params.put("uniqueId", appSettings.getUniqueId());

				return get(buildUrl(server, "/mobile/saml/clientInit", params),
						null, false, null);
			}

			public AuthToken parseAuthToken(HttpResponse response) {
				String responseJson = response.readString();
				return JsonHelper.fromJson(responseJson, AuthToken.class);
			}
		});
	}

	/**
	 * Fetches the server's sign-in providers. Its shouldRetry lets some error statuses pass as a
	 * null result, depending on the API version held in settings.
	 */
	public Providers getProviders(Context context, final String server)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		return (Providers) execute(new ResourceRequest<Providers>(context,
				ResourceType.PROVIDERS) {

			@Override
			public Object parseResponse(HttpResponse response) throws ApiError {
				return parseProviders(response);
			}

			public Providers parseProviders(HttpResponse response)
					throws ApiError {
				Providers providers = null;
				try {
					// Parsed with the API version the response reports. A Gson JsonSyntaxException
					// from a malformed body is wrapped as ApiError, as is a resource build error.
					providers = Providers.create(response.getApiVersion(),
							response.getStream());
				} catch (ResourceJsonException je) {
					throw new ApiError("Issue creating Providers object", je);
				} catch (JsonSyntaxException je) {
					throw new ApiError("Providers resp OK, but malformed", je);
				}
				return providers;
			}

			@Override
			public Providers parseResult(HttpResponse response) throws ApiError {
				return parseProviders(response);
			}

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				URL url = buildUrl(server, "/mobile/api/providers", null);
				return get(url, null, false, null);
			}

			@Override
			public boolean shouldRetry(RequestFailedException ex,
					HttpResponse response) {
				// Does not call super, so no error response is attached. Example: a 401 while
				// settings hold a version below 2.0 returns true, execute drops the failure and
				// getProviders returns null. The same 401 at 2.0 or later returns false and is
				// rethrown.
				AppSettings settings = getSettings();
				boolean shouldRetry = false;
				// tolerate these errors depending on the server's API version
				if (response != null) {
					if (response.getStatusCode() == 401) {
						shouldRetry = settings.getApiVersion().isLessThan(
								RestApiVersion.VERSION_200);
					} else if ((response.getStatusCode() == 400)
							&& (settings.getApiVersion().isLessThanOrEqualTo(RestApiVersion
									.getLatest()))) {
						// A 400 is tolerated whenever the stored version is at or below
						// RestApiVersion.getLatest(). A missing response and every other status
						// are rethrown.
						shouldRetry = true;
					}
				}
				return shouldRetry;
			}
		});
	}

	public AuthConfigs getAuthConfigs(Context context, final String server)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// Same pattern as getProviders, against the provider configs path and with its own
		// tolerance rules.
		return (AuthConfigs) execute(new ResourceRequest<AuthConfigs>(context,
				ResourceType.AUTH_CONFIGS) {

			@Override
			public Object parseResponse(HttpResponse response) throws ApiError {
				return parseAuthConfigs(response);
			}

			public AuthConfigs parseAuthConfigs(HttpResponse response)
					throws ApiError {
				AuthConfigs configs = null;
				try {
					configs = AuthConfigs.create(response.getApiVersion(),
							response.getStream());
				} catch (ResourceJsonException je) {
					throw new ApiError("Issue creating AuthConfigs object", je);
				} catch (JsonSyntaxException je) {
					throw new ApiError("AuthConfigs resp OK, but malformed", je);
				}
				return configs;
			}

			@Override
			public AuthConfigs parseResult(HttpResponse response)
					throws ApiError {
				return parseAuthConfigs(response);
			}

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				URL url = buildUrl(server, "/mobile/api/providers/configs",
						null);
				return get(url, null, false, null);
			}

			@Override
			public boolean shouldRetry(RequestFailedException ex,
					HttpResponse response) {
				// 401 and 404 are tolerated only while the stored version is below 4.10. A 400 is
				// tolerated at any version up to the latest. A tolerated failure makes
				// getAuthConfigs return null; anything else, including no response, is rethrown.
				AppSettings settings = getSettings();
				boolean shouldRetry = false;
				// tolerate these errors depending on the server's API version
				if (response != null) {
					if (response.getStatusCode() == 401) {
						shouldRetry = settings.getApiVersion().isLessThan(
								RestApiVersion.VERSION_410);
					} else if ((response.getStatusCode() == 400)
							&& (settings.getApiVersion().isLessThanOrEqualTo(RestApiVersion
									.getLatest()))) {
						shouldRetry = true;
					} else if ((response.getStatusCode() == 404)
							&& (settings.getApiVersion().isLessThan(RestApiVersion.VERSION_410))) {
						shouldRetry = true;
					}
				}
				return shouldRetry;
			}

		});
	}

	@SuppressWarnings("unchecked")
	public ClientExportedSettings getClientExportedSettings(Context context)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// The server comes from settings, not from a parameter. Both paths below are parsed by the
		// CLIENT_EXPORTED_SETTINGS resource type, and failures attach the error response and
		// rethrow.
		return (ClientExportedSettings) execute(new ResourceRequest<ClientExportedSettings>(
				context, ResourceType.CLIENT_EXPORTED_SETTINGS) {

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				URL url;
				// The stored API version chooses the path. Example: a 2.0 server is asked for the
				// current user's profile, while a 1.x server is asked for the system-wide exported
				// settings.
				if (getSettings().getApiVersion().isGreaterThanOrEqualTo(
						RestApiVersion.VERSION_200)) {
					// 2.0 and later servers use the user profile api
					url = buildUrl(getSettings().getServer(),
							"/mobile/api/user/" + getSettings().getUserId()
									+ "/profile", null);
				} else {
					// servers older than 2.0
					url = buildUrl(getSettings().getServer(),
							"/mobile/api/system/clientExportedSettings", null);
				}
				return get(url, null, false, null);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public OfficeOnlineServerInfoResponse getOfficeOnlineServerInfo(
			Context context) throws BadRequestException, RequestException,
			LoginException, ApiException, SharingException,
			ConnectionException, ServerErrorException,
			RequestTooLargeException, ApiError, ServiceUnavailableException,
			ClientCertificateException, ConflictException, ResponseException,
			CopyException, FileInUseException, ServerBusyException,
			NotFoundException, InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// Plain GET parsed by the OFFICE_ONLINE_SERVER_INFO type. Failures attach the error
		// response and rethrow.
		return (OfficeOnlineServerInfoResponse) execute(new ResourceRequest<OfficeOnlineServerInfoResponse>(
				context, ResourceType.OFFICE_ONLINE_SERVER_INFO) {
			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {
				URL url = buildUrl(getSettings().getServer(),
						"/mobile/api/system/officeOnlineServer/info", null);
				return get(url, null, false, null);
			}
		});
	}

	public Client getClient(Context context) throws BadRequestException,
			RequestException, LoginException, ApiException, SharingException,
			ConnectionException, ServerErrorException,
			RequestTooLargeException, ApiError, ServiceUnavailableException,
			ClientCertificateException, ConflictException, ResponseException,
			CopyException, FileInUseException, ServerBusyException,
			NotFoundException, InvalidEntryException,
			MobilizedPathException, SerializationException,
			ResponseParseException, PermissionDeniedException,
			RequestBuildException, AuthenticationException {

		// ClientRequest builds the path for the current user and client from settings; this
		// override only issues a GET on it.
		return (Client) execute(new ClientRequest(context) {
			@Override
			HttpResponse requestPath(String path)
					throws RequestException, ConnectionException, ApiError,
					ClientCertificateException, ResponseException,
					SerializationException, ResponseParseException,
					RequestBuildException {

				URL url = buildUrl(getSettings().getServer(), path, null);
				return get(url, null, false, null);
			}
		});
	}

	public Client updateClient(Context context, final Client client)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {
		return (Client) execute(new ClientRequest(context) {
			@Override
			HttpResponse requestPath(String path)
					throws RequestException, ConnectionException, ApiError,
					ClientCertificateException, ResponseException,
					SerializationException, ResponseParseException,
					RequestBuildException {
				// The client is serialised with toJson in the platform default charset and POSTed
				// to the same path getClient reads. The reply is parsed back as a Client.
				final byte[] bytes = client.toJson().getBytes();
				final InputStream stream = new ByteArrayInputStream(bytes);

				URL req = buildUrl(getSettings().getServer(), path, null);
				return post(req, stream, null);
			}
		});
	}

	public Entry createFolder(final AppCompatActivity activity,
			final String parentDir, final String folderName)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// A failure handled in shouldRetry, which also shows a dialog, makes this return null
		// instead of throwing.
		return (Entry) execute(new ResourceRequest<Entry>(activity,
				ResourceType.ENTRY) {

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				// parentDir will be something like "" or "/some_dir" so need to
				// make sure we
				// have a leading slash then append our foldername
				String pathStr = parentDir;
				// Example: parentDir docs becomes /docs, giving
				// /mobile/api/fileSystems/<systemId>/docs/<folderName>. A parentDir that already
				// starts with a slash is used as is.
				if (!pathStr.startsWith("/")) {
					pathStr = "/" + pathStr;
				}

				// Construct REST PUT
				StringBuilder path = new StringBuilder();
				path.append("/mobile/api/fileSystems")
						.append("/")
						.append(getSettings().getSystemId())
						.append(pathStr)
						.append("/").append(folderName);
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "directory");
				// ctime is the device's current time in milliseconds since the epoch.
				params.put("ctime",
						Long.toString(System.currentTimeMillis()));
				URL req = buildUrl(getSettings().getServer(), path.toString(),
						params);

				// PUT with no body: only the query parameters describe the new directory.
				return put(req, null, null, false);
			}

			@Override
			public boolean shouldRetry(RequestFailedException ex,
					HttpResponse response) throws ApiError {

				// True means the failure was handled in the UI and execute returns null. False
				// rethrows without an attached error response, because super is not called.
				// readString can read the body here because execute reset the stream through
				// readBody before calling this.
				boolean shouldRetry = true;

				if (response != null) {
					// Every 400 returns true, but only invalid_path and invalid_request show the
					// invalid-name dialog. Other 400 codes are dropped with no message.
					if (response.getStatusCode() == 400) {
						String errorResponseStr = response.readString();
						ErrorResponse errorResponse = FileUtils
								.parseErrorResponse(errorResponseStr);

						if ("invalid_path".equals(errorResponse.getError())
								|| "invalid_request".equals(errorResponse.getError())) {
							// show dialog indicating they can't use this name
							String message = activity.getString(
									R.string.createFolderDialog_invalidFolderNameMessage,
									folderName);
							new MessageDialog(activity, message, false).show();
						}

					} else if (response.getStatusCode() == 413) {
						// A 413 shows the text that FileBrowserUtils.getStringResource maps from
						// the server's error code.
						String errorResponseStr = response.readString();
						ErrorResponse errorResponse = FileUtils
								.parseErrorResponse(errorResponseStr);

						String message = FileBrowserUtils.getStringResource(
								activity, errorResponse.getError());
						new MessageDialog(activity, message, false).show();
					} else {
						shouldRetry = false;
					}
				} else {
					shouldRetry = false;
				}

				return shouldRetry;
			}
		});
	}

	public Entry renameEntry(final AppCompatActivity activity,
			final Entry oldEntry, final String relPath, final String newName)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// Same retry contract as createFolder: a 400 or 413 shows a dialog where its code is
		// recognised and yields a null result.
		return (Entry) execute(new ResourceRequest<Entry>(activity,
				ResourceType.ENTRY) {

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				StringBuilder sb = new StringBuilder("/mobile/api/fileSystems");
				sb.append("/").append(getSettings().getSystemId());
				sb.append(relPath);
				// The new path keeps the old parent. Example: relPath /a/b.txt gives parent /a,
				// then /a/, and with newName c.txt the link path becomes /a/c.txt. relPath /b.txt
				// gives an empty parent, then /. relPath must contain a slash, or lastIndexOf
				// returns -1 and substring throws.
				String relativeParentStr = relPath.substring(0,
						relPath.lastIndexOf("/"));
				String parentStr = relativeParentStr;
				if (!parentStr.endsWith("/")) {
					parentStr += "/";
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "rename");
				// The old entry's version is sent as a string, and createParents is always true.
				params.put("version", oldEntry.getVersion() + "");
				params.put("createParents", "true");

				String pathStr = parentStr + newName;
				Link link = Link.create(getSettings().getApiVersion(),
						"path", pathStr);
				RenameEntry renameEntry = RenameEntry.create(getSettings()
						.getApiVersion(), link);
				// The target path travels in the JSON body as a path Link. The URL names the
				// source entry.
				byte[] bytes = renameEntry.toJson().getBytes();

				URL req = buildUrl(getSettings().getServer(),
						sb.toString(), params);

				return post(req, new ByteArrayInputStream(bytes), null);
			}

			@Override
			public boolean shouldRetry(RequestFailedException ex,
										  HttpResponse response) throws ApiError {

				// Like createFolder, any 400 or 413 returns true and renameEntry returns null. A
				// 400 with content_blacklist gets its own dialog.
				boolean shouldRetry = true;

				if (response != null) {
					if (response.getStatusCode() == 400) {
						String errorResponseStr = response.readString();
						ErrorResponse errorResponse = FileUtils
								.parseErrorResponse(errorResponseStr);

						if ("invalid_path".equals(errorResponse.getError())
								|| "invalid_request".equals(errorResponse.getError())) {
							// show dialog indicating they can't use this name
							String message = activity.getString(
									R.string.renameDialog_invalidRenameMessage,
									newName);
							new MessageDialog(activity, message, false).show();
						} else if ("content_blacklist".equals(errorResponse.getError())) {
							// show dialog that the content is blacklisted
							String message = activity
									.getString(R.string.content_blacklist);
							// Any other 400 code returns true without a dialog.
							new MessageDialog(activity, message, false).show();
						}

					} else if (response.getStatusCode() == 413) {
						String errorResponseStr = response.readString();
						ErrorResponse errorResponse = FileUtils
								.parseErrorResponse(errorResponseStr);

						String message = FileBrowserUtils.getStringResource(
								activity, errorResponse.getError());
						new MessageDialog(activity, message, false).show();
					} else {
						shouldRetry = false;
					}
				} else {
					shouldRetry = false;
				}

				return shouldRetry;
			}
		});
	}

	public ShareLinkResponse createShareLink(final AppCompatActivity activity,
			final String relPath, final String name, final Integer shareLinkExpiration,
			final Boolean allowUpload, final Boolean allowPublic, final ShareLinkRequest.PermissionType permission)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// Reply parsing is overridden below; failures use ResourceRequest's attach-and-rethrow
		// handling.
		return (ShareLinkResponse) execute(new ResourceRequest<ShareLinkResponse>(
				activity, ResourceType.SHARE_LINK) {

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				StringBuilder sb = new StringBuilder("/mobile/api/fileSystems");
				sb.append("/").append(getSettings().getSystemId());
				sb.append(relPath);
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "link");

				AppSettings appSettings = AppSettings.getInstance(activity);
				RestApiVersion apiVersion = appSettings.getApiVersion();
				ShareLinkRequest link;
				try {
					// A null allowPublic counts as false. Only the public branch sets the access
					// code flag, always passed as true.
					if (allowPublic != null && allowPublic) {
						link = ShareLinkRequest.createWithAccessCodeSetting(
								getSettings().getApiVersion(),
								shareLinkExpiration, allowUpload, true,
								permission, name);
					} else {
						link = ShareLinkRequest.createWithNoAccessCodeSetting(
								getSettings().getApiVersion(),
								shareLinkExpiration, allowUpload, permission,
								name);
					}
				} catch (ResourceJsonException je) {
					throw new ApiError("Issue creating ShareLink object", je);
				}

				String jsonString = link.toJson();
				byte[] bytes = jsonString.getBytes();
				InputStream stream = new ByteArrayInputStream(bytes);

				URL req = buildUrl(getSettings().getServer(),
						sb.toString(), params);
				// PUT with the JSON request body and type=link as the query.
				return put(req, stream, null, false);
			}

			@Override
			public ShareLinkResponse parseResult(HttpResponse response)
					throws ApiError {
				return parseShareLink(response);

			}

			@Override
			public Object parseResponse(HttpResponse response)
					throws ApiError {
				return parseShareLink(response);
			}

			public ShareLinkResponse parseShareLink(HttpResponse response)
					throws ApiError {
				ShareLinkResponse sharelink;
				try {
					// The body is read once as a string and replaced by a fresh UTF-8 byte stream,
					// which the reader then parses with the response's API version.
					String jsonBody = response.readString();
					InputStream in = new ByteArrayInputStream(
							jsonBody.getBytes("UTF-8"));
					response.setStream(in);

					InputStreamReader reader = new InputStreamReader(
							response.getStream());
					sharelink = ShareLinkResponse.create(
							response.getApiVersion(), reader);

				} catch (UnsupportedEncodingException | ResourceJsonException je) {
					// The multi-catch turns both a missing UTF-8 charset and a resource build
					// error into ApiError.
					throw new ApiError("Issue creating ShareLink object", je);
				}
				return sharelink;
			}
		});

	}

	public Boolean deleteEntry(AppCompatActivity activity, final String path, final Entry entry)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// BooleanRequest ignores the body: any status checkResponse accepts yields true, and any
		// failure is rethrown.
		return (Boolean) execute(new BooleanRequest(activity) {
			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				// Construct REST DELETE
				StringBuilder sb = new StringBuilder("/mobile/api/fileSystems");
				sb.append("/").append(getSettings().getSystemId());
				sb.append(PathUtils.buildPath(path, entry));
				Map<String, String> params = new HashMap<String, String>();
				// recursive is always true. version is the entry's version, which must not be null
				// here because toString is called on it.
				params.put("recursive", "true");
				params.put("version", entry.getVersion().toString());

				URL req = buildUrl(getSettings().getServer(),
						sb.toString(), params);
				HttpResponse response = delete(req, null);
				return response;
			}
		});
	}

	public Boolean deregisterDevice(Context context) throws BadRequestException,
			RequestException, LoginException, ApiException, SharingException,
			ConnectionException, ServerErrorException,
			RequestTooLargeException, ApiError, ServiceUnavailableException,
			ClientCertificateException, ConflictException, ResponseException,
			CopyException, FileInUseException, ServerBusyException,
			NotFoundException, InvalidEntryException,
			MobilizedPathException, SerializationException,
			ResponseParseException, PermissionDeniedException,
			RequestBuildException, AuthenticationException {
		// DELETE on the current user's client resource, the same path ClientRequest builds.
		return (Boolean) execute(new BooleanRequest(context) {
			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				LOG.log(LogLevel.INFO, "deregistering device");
				AppSettings settings = getSettings();

				StringBuilder sb = new StringBuilder("/mobile/api/user");
				sb.append("/").append(settings.getUserId());
				sb.append("/client");
				sb.append("/").append(settings.getClientId());

				// An empty parameter map adds no query string.
				URL url = buildUrl(settings.getServer(), sb.toString(),
						Collections.<String, String>emptyMap());
				return delete(url, Collections.emptyMap());
			}
		});
	}

	public FileSystems getFileSystems(Context context)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// Plain GET parsed by the FILE_SYSTEMS type.
		return (FileSystems) execute(new ResourceRequest<FileSystems>(context,
				ResourceType.FILE_SYSTEMS) {

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {
				URL url = buildUrl(getSettings().getServer(),
						"/mobile/api/fileSystems", null);
				return get(url, null, false, null);

			}
		});
	}

	public Integer downloadFile(final String path, final String etag,
			final ContentConsumer consumer, final Integer timeout)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// Built on RestOperation, not ResourceRequest, because the result is a status code and the
		// body is streamed to consumer rather than parsed into a resource.
		return (Integer) execute(new RestOperation(app) {
			@Override
			public Object parseResponse(HttpResponse response)
					throws CopyException, ServerBusyException,
					NotFoundException, InvalidEntryException {
				return handleSuccess(response);
			}

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				LOG.log(LogLevel.INFO, "starting run: %s", path);

				// Construct REST GET
				StringBuilder sb = new StringBuilder("/mobile/api/fileSystems");
				sb.append("/").append(getSettings().getSystemId());
				sb.append(path);
				HashMap<String, String> headers = new HashMap<String, String>();
				// With an etag, if-none-match lets the server answer 304 when the copy is current.
				// handleSuccess then returns 304 without calling consumer.
				if (etag != null) {
					headers.put("if-none-match", etag);
				}
				// Under HTTP rules, an empty accept-encoding value asks for the identity coding,
				// so consumer gets the body bytes without content coding.
				headers.put("accept-encoding", "");
				Map<String, String> params = new HashMap<String, String>();
				params.put("data", "true");

				LOG.log(LogLevel.INFO, "Calling get: %s", path);
				// Downloads follow the Wi-Fi only setting, while most other calls here pass false.
				boolean wifiOnly = LocalSettings.getInstance(RestWrapper.this.app)
						.isWifiEnabled();
				// timeout is passed straight to get; the other calls here pass null.
				return get(buildUrl(getSettings().getServer(),
						sb.toString(), params), headers, wifiOnly,
						timeout);
			}

			@Override
			public boolean shouldRetry(RequestFailedException ex,
					HttpResponse response) throws ApiError,
					ServerBusyException {

				LOG.log(LogLevel.INFO, "handleError: ", ex);

				// A ServerBusyException set as the cause is thrown directly, so the caller sees it
				// instead of the wrapper. Otherwise the error response is attached when there is a
				// response, and false makes execute rethrow. No failure is ever dropped here.
				Throwable cause = ex.getCause();
				if (cause instanceof ServerBusyException) {
					throw (ServerBusyException) cause;
				} else {
					if (response != null) {
						try {
							ex.setErrorResponse(ErrorResponse.create(
									response.getApiVersion(),
									response.getStream()));
						} catch (Exception e) {
							throw new ApiError(
									"Issue creating ErrorResponse object", e);
						}
					}
					return false;
				}
			}

			public Integer handleSuccess(HttpResponse response)
					throws CopyException, ServerBusyException,
					NotFoundException, InvalidEntryException {
				LOG.log(LogLevel.INFO, "handleSuccess");

				// A 304 returns at once. Any other accepted status (200 or 201) must carry
				// x-hcpaw-file-modtime, or NotFoundException is thrown. getListing reads the same
				// header the other way round.
				if ((304 != response.getStatusCode())
						&& !response.getHeaders().containsKey(
								"x-hcpaw-file-modtime")) {
					throw new NotFoundException("File not found");
				} else {
					if (304 == response.getStatusCode()) {
						return response.getStatusCode();
					}
				}
				FileResponseHeaders fileResponseHeaders = new FileResponseHeaders(
						response);
				// consume must finish with the stream before it returns, because execute's finally
				// closes the response stream right after parseResponse. The code returned on this
				// path is 200 or 201.
				consumer.consume(fileResponseHeaders, response.getStream());
				return response.getStatusCode();
			}

		});
	}

	public Entry getEntry(final String path) throws BadRequestException,
			RequestException, LoginException, ApiException, SharingException,
			ConnectionException, ServerErrorException,
			RequestTooLargeException, ApiError, ServiceUnavailableException,
			ClientCertificateException, ConflictException, ResponseException,
			CopyException, FileInUseException, ServerBusyException,
			NotFoundException, InvalidEntryException,
			MobilizedPathException, SerializationException,
			ResponseParseException, PermissionDeniedException,
			RequestBuildException, AuthenticationException {

		// The Context is the application itself, so no caller Context is needed. path is appended
		// as given, with no leading slash added.
		return (Entry) execute(new ResourceRequest<Entry>(app,
				ResourceType.ENTRY) {
			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				LOG.log(LogLevel.INFO, "starting run: %s", path);

				// Construct REST GET
				StringBuilder sb = new StringBuilder("/mobile/api/fileSystems");
				sb.append("/").append(getSettings().getSystemId());
				sb.append(path);

				LOG.log(LogLevel.INFO, "Calling get: %s", path);
				return get(buildUrl(getSettings().getServer(),
						sb.toString(), null), null, false, null);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public Listing getListing(Context context, final String path,
			final String globPattern, final int pageSize, final Locale locale,
			final ListingRequest.SortBy sortBy) throws BadRequestException, RequestException,
			LoginException, ApiException, SharingException,
			ConnectionException, ServerErrorException,
			RequestTooLargeException, ApiError, ServiceUnavailableException,
			ClientCertificateException, ConflictException, ResponseException,
			CopyException, FileInUseException, ServerBusyException,
			NotFoundException, InvalidEntryException,
			MobilizedPathException, SerializationException,
			ResponseParseException, PermissionDeniedException,
			RequestBuildException, AuthenticationException {

		// Reply parsing is overridden below to reject a path that names a file.
		return (Listing) execute(new ResourceRequest<Listing>(context,
				ResourceType.LISTING) {

			@Override
			public Object parseResponse(HttpResponse response)
					throws ApiError, NotFoundException {
				return parseListing(response);
			}

			public Listing parseListing(HttpResponse response)
					throws ApiError, NotFoundException {
				Listing result = null;

				// The header that marks a file body in downloadFile means here that path named a
				// file, so it is reported as a missing folder rather than parsed as a listing.
				if (response.getHeaders().containsKey(
						"x-hcpaw-file-modtime")) {
					throw new NotFoundException("Folder not found");
				} else {
					try {
						result = Listing.create(response.getApiVersion(),
								response.getStream());
					} catch (ResourceJsonException je) {
						throw new ApiError("Issue creating Listing object", je);
					}
				}
				return result;
			}

			@Override
			public Listing parseResult(HttpResponse response)
					throws ApiError, NotFoundException {
				return parseListing(response);
			}

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				String pathStr = path;
				if (!pathStr.startsWith("/")) {
					pathStr = "/" + pathStr;
				}

				// Construct REST path
				StringBuilder sb = new StringBuilder("/mobile/api/fileSystems");
				sb.append("/").append(getSettings().getSystemId());
				sb.append(pathStr);

				Map<String, String> params = new HashMap<String, String>();
				HttpResponse response;
				RestApiVersion apiVersion = getSettings().getApiVersion();
				// Servers at 2.0 or later get a POST whose ListingRequest body carries locale,
				// sort order, glob pattern and page size. Older servers get a GET with data=true,
				// and those options are not sent.
				if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
					// localeToString turns, for example, language en and country US into en-US.
					ListingRequest listingRequest = ListingRequest.create(
							apiVersion, RestWrapper.localeToString(locale),
							sortBy, globPattern, Integer.valueOf(pageSize));

					params.put("type", "listing");
					final byte[] bytes = listingRequest.toJson().getBytes();
					final InputStream stream = new ByteArrayInputStream(bytes);

					// create url and request listing
					final URL requestUrl = buildUrl(getSettings().getServer(),
							sb.toString(), params);

					response = post(requestUrl, stream, null);
				} else {
					params.put("data", "true");
					URL url = buildUrl(getSettings().getServer(),
							sb.toString(), params);
					response = get(url, null, false, null);
				}

				return response;
			}

		});

	}

	@SuppressWarnings("unchecked")
	public SearchListing searchEntries(AppCompatActivity activity,
	                                   final String startPath, final String searchStr, final int limit)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {

		// A POST whose reply is parsed by the SEARCH_LISTING type; failures attach the error
		// response and rethrow.
		return (SearchListing) execute(new ResourceRequest<SearchListing>(
				activity, ResourceType.SEARCH_LISTING) {
			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				String pathStr = startPath;
				if (!pathStr.startsWith("/")) {
					pathStr = "/" + pathStr;
				}

				// Construct REST POST for search
				StringBuilder sb = new StringBuilder("/mobile/api/fileSystems");
				sb.append("/").append(getSettings().getSystemId());
				sb.append(pathStr);

				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "search");

				// Built with RestConstants.API_VERSION, not the stored server version. limit is
				// boxed into the request body.
				Search search = Search.create(RestConstants.API_VERSION, searchStr,
						Integer.valueOf(limit));
				String jsonString = search.toJson();
				byte[] bytes = jsonString.getBytes();
				InputStream stream = new ByteArrayInputStream(bytes);

				URL req = buildUrl(getSettings().getServer(),
						sb.toString(), params);
				return post(req, stream, null);
			}
		});

	}

	/*
	 * Uploads a file. Optional mtime, ctime, atime and revision values are sent
	 * as query parameters; with addAsRevisionIfConflicted no body is sent.
	 */
	public Entry uploadFile(final String path, final String hash,
			final long size, final long mtime, final long ctime,
			final long atime, final String revision,
			final boolean addAsRevisionIfConflicted,
			final InputStream inputStream) throws BadRequestException,
			RequestException, LoginException, ApiException, SharingException,
			ConnectionException, ServerErrorException,
			RequestTooLargeException, ApiError, ServiceUnavailableException,
			ClientCertificateException, ConflictException, ResponseException,
			CopyException, FileInUseException, ServerBusyException,
			NotFoundException, InvalidEntryException,
			MobilizedPathException, SerializationException,
			ResponseParseException, PermissionDeniedException,
			RequestBuildException, AuthenticationException {

		// Its shouldRetry decides whether a failure becomes a null result.
		return (Entry) execute(new ResourceRequest<Entry>(app,
				ResourceType.ENTRY) {
			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {

				LOG.log(LogLevel.INFO, "starting run: %s", path);

				// Construct REST PUT for upload and add file properties as
				// params
				StringBuilder sb = new StringBuilder("/mobile/api/fileSystems");
				sb.append("/").append(getSettings().getSystemId());
				sb.append(path);
				Map<String, String> params = new HashMap<String, String>();
				// size and hash are always sent. Every other value is sent only when positive or
				// non-null.
				params.put("size", Long.toString(size));
				params.put("hash", hash);

				// servers older than 4.2 get the current time when no mtime is
				// given
				if (mtime > 0) {
					params.put("mtime", Long.toString(mtime));
				} else if (getSettings().getApiVersion().isLessThan(
						RestApiVersion.VERSION_420)) {
					// Example: mtime 0 on a 4.1 server sends the device's current time. mtime 0 on
					// 4.2 or later sends no mtime at all.
					params.put("mtime",
							Long.toString(System.currentTimeMillis()));
				}

				// a known revision is sent as version, otherwise the ctime
				if (revision != null) {
					// revision takes precedence over ctime: when both are set, only version is
					// sent.
					params.put("version", revision.toString());
				} else if (ctime > 0) {
					params.put("ctime", Long.toString(ctime));
				}

				if (atime > 0) {
					params.put("atime", Long.toString(atime));
				}
				// The optimistic type goes together with the null body passed to put below.
				if (addAsRevisionIfConflicted) {
					params.put("type", "optimistic");
				}

				LOG.log(LogLevel.INFO, "Calling put: %s", path);
				// wifiOnly comes from the local Wi-Fi setting, as in downloadFile.
				boolean wifiOnly = LocalSettings.getInstance(RestWrapper.this.app)
						.isWifiEnabled();
				return put(buildUrl(getSettings().getServer(),
						sb.toString(), params),
						addAsRevisionIfConflicted ? null : inputStream, null,
						wifiOnly);
			}

			@Override
			public boolean shouldRetry(RequestFailedException ex,
					HttpResponse response) throws ApiError,
					SessionExpiredException {
				// super is called only to attach the parsed error response, and its false is
				// discarded. True, and so a null result, comes only when addAsRevisionIfConflicted
				// is set and the failure is an ApiException. Every other failure is rethrown.
				super.shouldRetry(ex, response);
				return addAsRevisionIfConflicted && ex instanceof ApiException;
			}
		});
	}

	public User getUser(Context context) throws BadRequestException,
			RequestException, LoginException, ApiException, SharingException,
			ConnectionException, ServerErrorException,
			RequestTooLargeException, ApiError, ServiceUnavailableException,
			ClientCertificateException, ConflictException, ResponseException,
			CopyException, FileInUseException, ServerBusyException,
			NotFoundException, InvalidEntryException,
			MobilizedPathException, SerializationException,
			ResponseParseException, PermissionDeniedException,
			RequestBuildException, AuthenticationException {

		// GET on the current user's resource, parsed by the USER type.
		return (User) execute(new ResourceRequest<User>(context,
				ResourceType.USER) {

			@Override
			public HttpResponse execute() throws RequestException,
					ConnectionException, ApiError, ClientCertificateException,
					ResponseException, SerializationException,
					ResponseParseException, RequestBuildException {
				// Construct REST GET
				StringBuilder sb = new StringBuilder("/mobile/api/user");
				sb.append("/").append(getSettings().getUserId());

				URL url = buildUrl(getSettings().getServer(),
						sb.toString(), null);
				return get(url, null, false, null);

			}
		});
	}

	/**
	 * Static, so it builds the link from stored settings without running any request.
	 */
	public static String buildSamlRedirectUrl(Context context, long id,
			String uniqueId) throws ApiError {
		AppSettings appSettings = AppSettings.getInstance(context);
		String server = appSettings.getServer();
		String clientId = appSettings.getClientId();

		Map<String, String> params = Maps.newHashMap();
		params.put("id", Long.toString(id));
		params.put("type", "mobile");
		// The uniqueId query value is the device id from settings. The method's uniqueId parameter
		// is sent as token.
		params.put("uniqueId", appSettings.getUniqueId());
		params.put("token", uniqueId);
		params.put("clientNickname", appSettings.getClientNickname());
		params.put("clientType", "Android");
		params.put("version", appSettings.getVersionName());
		// clientId is left out entirely when it is empty or null.
		if (!TextUtils.isEmpty(clientId)) {
			params.put("clientId", clientId);
		}

		// Throws ApiError when settings hold no server.
		return buildUrl(server, "/mobile/saml/redirect", params).toString();
	}

	/**
	 * Joins language and country with a hyphen, so language en and country US give en-US.
	 * parseLocale reads this format back.
	 */
	public static String localeToString(Locale locale) {
		StringBuffer result = new StringBuffer();
		String language = locale.getLanguage();
		if (language != null) {
			result.append(language);
			String country = locale.getCountry();
			if (country != null) {
				result.append("-").append(country);
			}
		}
		return result.toString();
	}

	/**
	 * Null or empty input gives null. Tokens split on hyphen or underscore fill language, country
	 * and variant in order, and missing ones become empty strings; tokens after the third are
	 * ignored. Example: en_US and en-US both give language en and country US. StringTokenizer
	 * skips empty tokens, so a doubled separator does not shift the fields.
	 */
	public static Locale parseLocale(String str) {
		Locale result = null;
		if (Strings.isNullOrEmpty(str)) {
			// result is already null
		} else {
			StringTokenizer tok = new StringTokenizer(str, "-_");
			String language = tok.hasMoreTokens() ? tok.nextToken() : "";
			String country = tok.hasMoreTokens() ? tok.nextToken() : "";
			String variant = tok.hasMoreTokens() ? tok.nextToken() : "";
			result = new Locale(language, country, variant);
		}
		return result;
	}

	/**
	 * runs the operation, checks and parses its response and always closes the
	 * response stream
	 */
	@SuppressWarnings("unchecked")
	protected <T> T execute(RestOperation<T> operation)
			throws BadRequestException, RequestException, LoginException,
			ApiException, SharingException, ConnectionException,
			ServerErrorException, RequestTooLargeException, ApiError,
			ServiceUnavailableException, ClientCertificateException,
			ConflictException, ResponseException, CopyException,
			FileInUseException, ServerBusyException, NotFoundException,
			InvalidEntryException, MobilizedPathException,
			SerializationException, ResponseParseException,
			PermissionDeniedException, RequestBuildException,
			AuthenticationException {
		Object result = null;
		// prepareRequest runs before every operation, logins included.
		app.prepareRequest();
		HttpResponse response = null;
		try {
			try {
				// If operation.execute throws, response stays null. Nothing is logged from a body,
				// and shouldRetry is called with a null response.
				response = operation.execute();
				// checkResponse runs before parsing, so parseResponse only ever sees 200, 201 or
				// 304.
				checkResponse(response);
				LOG.log(LogLevel.DEBUG, "RestRequest successful");
				result = operation.parseResponse(response);
			} catch (RequestFailedException ex) {
				LOG.log(LogLevel.ERROR, "RestRequest failed: %s", ex,
						ex.getMessage());
				if (response != null) {
					// Must run before shouldRetry. It reads the body for the log and puts it back
					// as a fresh stream, so shouldRetry can read or parse it again.
					String rawResponse = readBody(response);
					LOG.log(LogLevel.ERROR, "Raw Error Response: %s",
							rawResponse);
				}
				// shouldRetry does not repeat the request. True drops the failure and leaves
				// result null, so the caller gets null; false rethrows the same exception. The
				// error response is logged afterwards because ResourceRequest.shouldRetry is what
				// attaches it.
				boolean rethrow = !operation.shouldRetry(ex, response);
				if (ex.getErrorResponse() != null) {
					LOG.log(LogLevel.ERROR, "Error Response: %s", ex
							.getErrorResponse().toString());
				}
				if (rethrow) {
					throw ex;
				}
			}
		} finally {
			// Closes whatever stream the response holds at this point, which after readBody is the
			// byte copy. It runs on success, on a dropped failure and on any thrown exception. A
			// close failure is ignored so it cannot replace the result or the exception.
			if (response != null && response.getStream() != null) {
				try {
					response.getStream().close();
				} catch (IOException e) {
					// ignore close failures
				}
			}
		}
		// The cast is unchecked. After a dropped failure the value is null.
		return (T) result;
	}

	/**
	 * check that response has valid status code -- throw appropriate exception
	 * if response has issues
	 */
	private void checkResponse(HttpResponse response)
			throws BadRequestException, ConflictException, ServerErrorException,
			LoginException, ApiException, RequestTooLargeException,
			ServiceUnavailableException, SharingException,
			FileInUseException, MobilizedPathException,
			PermissionDeniedException, AuthenticationException {
		// throw different error types for different status codes
		int status = response.getStatusCode();
		// Each is* helper parses the body again. readBody puts the stream back every time, so
		// several checks in a row on one response all see the same body.
		switch (status) {
		case 200:
		case 201:
		case 304:
			// treat 304 like success
			break;
		case 400:
		case 502: {
			// For 400 or 502, an invalid client clears app state and ends the session. A mobilized
			// path and an invalid sharing permission get their own exceptions, and any other code
			// is a plain BadRequestException.
			if (isInvalidClient(response)) {
				app.clearAppState();
				throw new SessionExpiredException(response.getApiVersion());
			} else if (isMobilizedPath(response)) {
				throw new MobilizedPathException();
			} else if (isSharingPermissionInvalid(response)) {
				throw new BadRequestException("Invalid Permission");
			}
			throw new BadRequestException("HTTP Bad Request");
		}
		case 401: {
			// Every 401 becomes AuthenticationException, without reading the body.
			throw new AuthenticationException(response.getApiVersion());
		}
		case 403: {
			if (isInvalidClient(response)) {
				// the user has to log in again to register the client
				app.clearAppState();
				throw new SessionExpiredException(response.getApiVersion());
			} else if (isClientNotAllowed(response)) {
				// client_not_allowed also clears app state but surfaces as NetworkException rather
				// than an expired session.
				app.clearAppState();
				throw new NetworkException(response.getApiVersion());
			} else if (isPermissionDenied(response)) {
				throw new PermissionDeniedException();
			}

			// A 403 with any other error code is treated as a login failure.
			throw new LoginException("Issue performing login");
		}
		case 409: {
			// file_in_use and conflict are told apart by error code. A 409 with any other code is
			// a generic server error.
			if (isFileInUse(response)) {
				throw new FileInUseException();
			} else if (isConflict(response)) {
				throw new ConflictException();
			}
			throw new ServerErrorException("Unknown server error");
		}
		case 404:
			// A 404 becomes ApiException. NotFoundException comes only from the parsers in
			// downloadFile and getListing.
			throw new ApiException("Not found");
		case 413:
			throw new RequestTooLargeException("Request too large");
		// Handled like an invalid client: app state is cleared and the session ends, whatever the
		// body says.
		case 487: // client specific code
			app.clearAppState();
			throw new SessionExpiredException(response.getApiVersion());
		case 501: {
			// The 501 block has no break. A 501 whose code matches none of the three sharing codes
			// runs the 503 check next, and then default.
			if (isPublicUploadSharingDisabled(response)) {
				throw new SharingException("Public Upload Sharing Disabled");
			} else if (isUploadSharingNotEnabled(response)) {
				throw new SharingException("Upload Sharing Not Enabled");
			} else if (isEditSharingNotEnabled(response)) {
				throw new SharingException("Edit Sharing Not Enabled");
			} else {
				// fall through to generic unknown error
			}
		}
		case 503: {
			// Only user_limit_exceeded gives ServiceUnavailableException. Any other 503, and any
			// status not listed above, ends as ServerErrorException.
			if (isUserLimitExceeded(response)) {
				throw new ServiceUnavailableException();
			} else {
				// fall through to generic unknown error
			}
		}
		default:
			throw new ServerErrorException("Unknown server error");
		}
	}

	/**
	 * Returns the lower-cased error field of the body's ErrorResponse. It returns null when there
	 * is no response or the body fails to parse as an ErrorResponse, and null matches none of the
	 * codes the is* helpers compare against. Example: an error field INVALID_CLIENT becomes
	 * invalid_client and matches isInvalidClient.
	 */
	private static String parseErrorCode(HttpResponse response) {
		String errCode = null;
		try {
			if (response != null) {
				// readBody puts the body back, so the next helper, execute's logging and
				// shouldRetry can each read it again.
				String resBody = readBody(response);
				InputStream stream = new ByteArrayInputStream(
						resBody.getBytes("UTF-8"));
				ErrorResponse errResponse = ErrorResponse.create(
						response.getApiVersion(), stream);
				errCode = errResponse.getError().toLowerCase();
			}
		} catch (UnsupportedEncodingException ie) {
			LOG.log(LogLevel.ERROR, "unexpected encoding exception", ie);
		} catch (ResourceJsonException je) {
			LOG.log(LogLevel.ERROR, "failed to parse error response", je);
		}
		return errCode;
	}

	private static boolean isInvalidClient(HttpResponse response) {
		String errCode = parseErrorCode(response);
		// Three codes count as an invalid client. checkResponse clears app state on any of them
		// for 400, 502 and 403.
		return "invalid_client".equals(errCode)
				|| "unauthorized_client".equals(errCode)
				|| "client_not_found".equals(errCode);
	}

	private static boolean isPermissionDenied(HttpResponse response) {
		String errCode = parseErrorCode(response);
		return "permission_denied".equals(errCode);
	}

	private static boolean isClientNotAllowed(HttpResponse response) {
		String errCode = parseErrorCode(response);
		return "client_not_allowed".equals(errCode);
	}

	private static boolean isFileInUse(HttpResponse response) {
		String errCode = parseErrorCode(response);
		return "file_in_use".equals(errCode);
	}

	private static boolean isConflict(HttpResponse response) {
		String errCode = parseErrorCode(response);
		return "conflict".equals(errCode);
	}

	private static boolean isMobilizedPath(HttpResponse response) {
		String errCode = parseErrorCode(response);
		return "mobilized_path".equals(errCode);
	}

	private static boolean isSharingPermissionInvalid(HttpResponse response) {
		String errCode = parseErrorCode(response);
		return "sharing_permission_invalid".equals(errCode);
	}

	private static boolean isPublicUploadSharingDisabled(HttpResponse response) {
		String errCode = parseErrorCode(response);
		return "public_upload_sharing_disabled".equals(errCode);
	}

	private static boolean isUploadSharingNotEnabled(HttpResponse response) {
		String errCode = parseErrorCode(response);
		return "upload_sharing_not_enabled".equals(errCode);
	}

	private static boolean isUserLimitExceeded(HttpResponse response) {
		String errCode = parseErrorCode(response);
		return "user_limit_exceeded".equals(errCode);
	}

	private static boolean isEditSharingNotEnabled(HttpResponse response) {
		String errCode = parseErrorCode(response);
		return "edit_sharing_not_enabled".equals(errCode);
	}

	// hands the server's system id, if the response has one, to the app
	private void storeSystemId(HttpResponse response)
			throws SessionExpiredException {
		// Acts only when the system id header is present. A SessionExpiredException from
		// app.checkServerSystemId is passed on to the caller.
		Map<String, String> headers = response.getHeaders();
		if (headers.containsKey("x-hcpaw-system-id")) {
			FileResponseHeaders fileResponseHeaders = new FileResponseHeaders(
					response);
			String serverSystemId = fileResponseHeaders.getSystemId();
			app.checkServerSystemId(serverSystemId);
		}
	}

	// reads the body and puts it back as the response stream
	private static String readBody(HttpResponse response) {
		// A null body sets the stream to null, so later getStream calls, including the close in
		// execute, see no stream. An encoding failure only logs and leaves the stream as
		// readString left it.
		String body = response.readString();
		if (body != null) {
			try {
				InputStream in = new ByteArrayInputStream(
						body.getBytes("UTF-8"));
				response.setStream(in);
			} catch (UnsupportedEncodingException e) {
				LOG.log(LogLevel.ERROR, "unexpected encoding exception", e);
			}
		} else {
			response.setStream((InputStream) null);
		}
		return body;
	}

	private static URL buildUrl(final String server, final String path,
			final Map<String, String> params) throws ApiError {

		// Checked first, so any call made while no server is stored fails with ApiError before a
		// URL is built.
		if (server == null) {
			throw new ApiError("Illegal state. No server known");
		}

		try {
			// The scheme is always https. encodedAuthority takes server as written, so a host with
			// a port such as host:8443 is kept whole. Uri.Builder percent-encodes the path and the
			// query values.
			final Uri.Builder builder = new Uri.Builder().scheme("https")
					.encodedAuthority(server).path(path);

			// A null or empty map gives no query string. Parameter order follows the map's
			// iteration order.
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					builder.appendQueryParameter(param.getKey(),
							param.getValue());
				}
			}

			// Passing through java.net.URI makes a malformed string raise URISyntaxException,
			// which is wrapped as ApiError together with MalformedURLException.
			final URI uri = new URI(builder.build().toString());
			validateUri(uri);
			return uri.toURL();

		} catch (URISyntaxException | MalformedURLException e) {
			throw new ApiError(e);
		}
	}

	private static void validateUri(final URI uri) throws ApiError {
		// URI can parse a string yet report a null host when the authority is not a valid host
		// name. This rejects that case before a URL without a host is returned.
		if (uri.getHost() == null) {
			throw new ApiError("URI lost its host during translation");
		}
	}

	/**
	 * Receives the file headers and body stream from downloadFile. execute closes the stream once
	 * consume returns. CopyException, ServerBusyException and InvalidEntryException thrown here
	 * pass out of downloadFile.
	 */
	public interface ContentConsumer {
		void consume(FileResponseHeaders headers, InputStream input)
				throws CopyException, ServerBusyException,
				InvalidEntryException;
	}

	/**
	 * Base for calls whose body is a single BaseResource. parseResponse delegates to parseResult,
	 * which parses with the ResourceType given at construction and the API version the response
	 * reports. On failure it attaches the error body to the exception and always rethrows.
	 */
	private abstract static class ResourceRequest<T extends BaseResource<T>>
			extends RestOperation {
		private final ResourceType<T> type;

		@Override
		public Object parseResponse(HttpResponse response) throws ApiError,
				SessionExpiredException, NotFoundException {
			return parseResult(response);
		}

		public ResourceRequest(Context context, ResourceType<T> type) {
			super(context);
			this.type = type;
		}

		/**
		 * Subclasses override this to use their own parser while keeping the parseResponse
		 * delegation.
		 */
		public T parseResult(HttpResponse response) throws ApiError,
				SessionExpiredException, NotFoundException {
			T item = null;
			try {
				item = type.parse(response.getApiVersion(), response.getStream());
			} catch (ResourceJsonException je) {
				throw new ApiError("Issue creating Client object", je);
			}
			return item;
		}

		@Override
		public boolean shouldRetry(RequestFailedException ex,
				HttpResponse response) throws ApiError,
				SessionExpiredException {
			// With no response there is no body to attach. A body that fails to parse throws
			// ApiError in place of the original exception.
			if (response != null) {
				try {
					ex.setErrorResponse(ErrorResponse.create(
							response.getApiVersion(), response.getStream()));
				} catch (Exception e) {
					throw new ApiError("Issue creating ErrorResponse object", e);
				}
			}

			return false;
		}
	}

	/**
	 * Builds /mobile/api/user/<userId>/client/<clientId> from settings and leaves the HTTP method
	 * to requestPath. getClient supplies a GET and updateClient a POST.
	 */
	private static abstract class ClientRequest extends ResourceRequest<Client> {
		public ClientRequest(Context context) {
			super(context, ResourceType.CLIENT);
		}

		@Override
		public HttpResponse execute() throws RequestException,
				ConnectionException, ApiError, ClientCertificateException,
				ResponseException, SerializationException,
				ResponseParseException, RequestBuildException {
			AppSettings settings = getSettings();

			StringBuilder sb = new StringBuilder("/mobile/api/user");
			sb.append("/").append(settings.getUserId());
			sb.append("/client");
			sb.append("/").append(settings.getClientId());
			return requestPath(sb.toString());
		}

		abstract HttpResponse requestPath(final String path)
				throws RequestException, ConnectionException, ApiError,
				ClientCertificateException, ResponseException,
				SerializationException, ResponseParseException,
				RequestBuildException;
	}

	/**
	 * For calls with no useful body. shouldRetry is always false, so every failure is rethrown and
	 * a completed call always returns true, never false or null.
	 */
	private static abstract class BooleanRequest extends RestOperation {

		public BooleanRequest(Context context) {
			super(context);
		}

		@Override
		public Object parseResponse(HttpResponse response) {
			return parseBoolean(response);
		}

		/**
		 * Ignores the response entirely; checkResponse has already accepted its status.
		 */
		public Boolean parseBoolean(HttpResponse response) {
			return true;
		}

		@Override
		public boolean shouldRetry(RequestFailedException ex,
				HttpResponse response) {
			return false;
		}
	}
}
