/*
 * Acts as the Android Application object and holds process-wide state for the client: a bound
 * FileTransferService, the server certificate chain loaded into RestClient, and device-policy
 * handles. Registration methods log in through a RestWrapper, persist the returned token and IDs
 * in AppSettings, then select a root file system, update the client record and refresh user,
 * client and Office Online settings in that order. Settings refreshes are skipped when not
 * registered and are rate-limited to once an hour unless forced. onCreate starts and binds the
 * transfer service on a worker thread, and a one-shot latch lets other threads wait for the
 * binding. deregister and checkServerSystemId both end in clearAppState, which wipes preferences,
 * search history and the loaded certificates.
 */
package com.quanoren.aw.android;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.AndroidRuntimeException;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.AuthProviderGroup;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.SearchHistory;
import com.quanoren.aw.android.api.exception.AccessDeniedException;
import com.quanoren.aw.android.api.exception.AccountLockedException;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.ApiException;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.AuthenticationException;
import com.quanoren.aw.android.api.exception.BadRequestException;
import com.quanoren.aw.android.api.exception.ClientCertificateException;
import com.quanoren.aw.android.api.exception.ConflictException;
import com.quanoren.aw.android.api.exception.ConnectionException;
import com.quanoren.aw.android.api.exception.CopyException;
import com.quanoren.aw.android.api.exception.DeviceBlockedException;
import com.quanoren.aw.android.api.exception.InvalidCredentialsException;
import com.quanoren.aw.android.api.exception.InvalidResponseException;
import com.quanoren.aw.android.api.exception.LicenseException;
import com.quanoren.aw.android.api.exception.NotFoundException;
import com.quanoren.aw.android.api.exception.PasswordExpiredException;
import com.quanoren.aw.android.api.exception.QuotaExceededException;
import com.quanoren.aw.android.api.exception.RegistrationException;
import com.quanoren.aw.android.api.exception.ServerErrorException;
import com.quanoren.aw.android.api.exception.ServiceUnavailableException;
import com.quanoren.aw.android.api.exception.SessionExpiredException;
import com.quanoren.aw.android.api.exception.SslHandshakeException;
import com.quanoren.aw.android.api.exception.TooManyRequestsException;
import com.quanoren.aw.android.api.exception.UnsupportedServerVersionException;
import com.quanoren.aw.android.api.exception.UserDisabledException;
import com.quanoren.aw.android.api.exception.ValidationException;
import com.quanoren.aw.android.api.mdm.MdmPolicyHelper;
import com.quanoren.aw.android.api.rest.RestClient;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.api.mdm.PolicyAdminReceiver;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.StartupInitializer;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.AuthConfig;
import com.quanoren.aw.appserver.shared.resource.AuthConfigFactor;
import com.quanoren.aw.appserver.shared.resource.AuthConfigs;
import com.quanoren.aw.appserver.shared.resource.AuthToken;
import com.quanoren.aw.appserver.shared.resource.Client;
import com.quanoren.aw.appserver.shared.resource.ClientExportedSettings;
import com.quanoren.aw.appserver.shared.resource.DirectoryListingPageToken;
import com.quanoren.aw.appserver.shared.resource.FileSystem;
import com.quanoren.aw.appserver.shared.resource.OfficeOnlineServerInfoResponse;
import com.quanoren.aw.appserver.shared.resource.Provider;
import com.quanoren.aw.appserver.shared.resource.Providers;
import com.quanoren.aw.appserver.shared.resource.User;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Provides application-level static data context for use anywhere in the application
 */
public class HcpAnywhereApplication extends Application {

	private static final TaggedLogger LOG = TaggedLogger.forTag("Application");

	/**
	 * Built lazily by getAdminComponent, pointing at PolicyAdminReceiver in this package.
	 */
	private ComponentName adminComponent;
	/**
	 * Cached on first call to getDevicePolicyManager.
	 */
	private DevicePolicyManager devicePolicyManager;
	/**
	 * Written from onServiceConnected and read by waiting threads; volatile makes the written
	 * reference visible to them without locking.
	 */
	private volatile FileTransferService fileTransferService;
	/**
	 * One-shot latch counted down once when the service first binds; later rebinds do not reset
	 * it, so awaits after that return at once.
	 */
	private CountDownLatch serviceLatch = new CountDownLatch(1);
	/**
	 * Guarded by the synchronized certificate methods; true only after a non-null chain has been
	 * handed to RestClient.
	 */
	private boolean certificatesLoaded = false;
	/**
	 * The binder is cast to FileTransferService.LocalBinder, so this connection only works for
	 * that in-process service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// service connected
			LOG.log(LogLevel.INFO, "FTS bound to Application");
			// The field is set before the latch is released, so any thread returning from
			// serviceLatch.await sees a non-null service.
			FileTransferService.LocalBinder serviceBound = (FileTransferService.LocalBinder) service;
			fileTransferService = serviceBound.getService();
			serviceLatch.countDown();
		}

		// Does nothing: the old service reference and the released latch stay as they are after a
		// disconnect.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Service disconnected
		}
	};

	/**
	 * Returns without waiting for either background thread, so code run soon after startup may
	 * find fileTransferService still null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Start & bind the file transfer service on a different thread to avoid blocking the application creation and startup.
		Thread serviceAttachThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// While the bindService method initiates the service start, we explicitly start the service so that
				// it continues running beyond the scope of any activity lifecycle.
				Intent serviceIntent = new Intent(HcpAnywhereApplication.this, FileTransferService.class);
				// BIND_AUTO_CREATE creates the service if the bind arrives first, and
				// BIND_ABOVE_CLIENT asks the system to rank the service above this application
				// when memory is short.
				startService(serviceIntent);
				boolean bindResult = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
				LOG.log(LogLevel.DEBUG, "FTS Thread - End bind, status: %s", bindResult);
			}
		});
		serviceAttachThread.start();

		// Start non-critical initialization in background thread.
		new Thread(new StartupInitializer(this)).start();
	}

	/**
	 * Load the server certificate from storage.
	 *
	 * @throws com.quanoren.aw.android.api.exception.ApiError
	 */
	public synchronized void loadServerCertificate() throws ApiError {
		// Reads the chain from AppSettings only while certificatesLoaded is false; if storage
		// returns null the flag stays false and every later call reads storage again.
		if (!certificatesLoaded) {
			try {
				X509Certificate[] certificates = AppSettings.getInstance(getApplicationContext()).getServerCertificates();
				this.storeServerCertificates(certificates);
			}
			catch (AnywhereException e) {
				LOG.log(LogLevel.ERROR, "Could not load server certificate", e);
				throw e;
			}
		}
	}

	/**
	 * Persists the new chain and then reads it back from AppSettings, so RestClient gets exactly
	 * what storage returns rather than the argument.
	 */
	public synchronized void updateServerCertificates(X509Certificate[] serverCertificateChain) throws ApiError {
		try {
			AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
			appSettings.setServerCertificates(serverCertificateChain);
			X509Certificate[] certificates = appSettings.getServerCertificates();
			this.storeServerCertificates(certificates);
		}
		catch (AnywhereException e) {
			LOG.log(LogLevel.ERROR, "Could not load server certificate", e);
			throw e;
		}
	}

	/**
	 * Removes the chain from storage first and then from RestClient; clearStoredCertificates needs
	 * the file transfer service, so on the main thread it throws if the service is not bound yet.
	 */
	public synchronized void clearServerCertificate() throws ApiError {
		LOG.log(LogLevel.INFO, "Deleting server certificate chain from preferences and memory.");
		AppSettings.getInstance(getApplicationContext()).deleteServerCertificates();
		clearStoredCertificates();
	}

	/**
	 * Runs before every REST call, so a chain stored by another path is in use from the next call.
	 */
	public void prepareRequest() throws ApiError {
		loadServerCertificate();
	}

	/**
	 * Non-blocking on the main thread (throws if unbound) and blocking on any other thread until
	 * the service is bound.
	 */
	public FileTransferService getFileTransferService() {
		return awaitFileTransferService(false);
	}

	/**
	 * With forceWait on the main thread and no service yet, the call returns the current null
	 * value instead of blocking; every other case waits on the latch.
	 */
	public FileTransferService awaitFileTransferService(boolean forceWait) {
		// Blocking the main thread on the latch could stall startup, because onServiceConnected is
		// delivered on that same thread.
		if (fileTransferService == null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
			// We're on the main thread.
			if (!forceWait) {
				throw new AndroidRuntimeException("FTS uninitialized");
			}
			return fileTransferService;
		}

		// Reached off the main thread, or on it once the service is set; in the latter case the
		// latch has already been released or is about to be.
		try {
			serviceLatch.await();
			return fileTransferService;
		}
		catch (InterruptedException e) {
			LOG.log(LogLevel.ERROR, "Interrupted awaiting service start", e);
			// On interrupt the caller gets null and the interrupt flag is not restored.
			return null;
		}
	}

	/**
	 * Refreshes client settings (and Office Online settings on API 4.4.0 or later) with
	 * forceUpdate false, so at most once an hour; a refresh failure is only logged and a
	 * RestWrapper is still returned.
	 */
	public RestWrapper getClientSettings() {

		// Ensure settings are up to date.
		try {
			updateClientSettings(false);

			// The API version check happens after the client settings refresh, so it uses the
			// version stored at that point.
			if (AppSettings.getInstance(this.getApplicationContext()).getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
				updateOfficeOnlineSettings(false);
			}

		}
		catch (AnywhereException e) {
			LOG.log(LogLevel.ERROR, "AnywhereException encountered when trying to get Client exported settings object", e);
		}

		return new RestWrapper(this);
	}

	/**
	 * Thin pass-through to the content resolver; a missing or unreadable URI surfaces as
	 * FileNotFoundException.
	 */
	public InputStream openInputStream(Uri uri) throws FileNotFoundException {
		return getContentResolver().openInputStream(uri);
	}

	/**
	 * Logs in with username and access code through OAuth, then runs the shared
	 * completeRegistration steps with the returned token.
	 */
	public void registerWithAccessCode(
			Context context,
			String serverUrl,
			String username,
			String accessCode)
			throws AccountLockedException,
			AccessDeniedException,
			BadRequestException,
			ApiException,
			ConflictException,
			ConnectionException,
			DeviceBlockedException,
			ServerErrorException, ApiError,
			InvalidCredentialsException,
			ClientCertificateException,
			InvalidResponseException,
			LicenseException,
			CopyException,
			NotFoundException,
			PasswordExpiredException,
			QuotaExceededException,
			ServiceUnavailableException,
			SslHandshakeException,
			TooManyRequestsException,
			UnsupportedServerVersionException,
			UserDisabledException,
			RegistrationException,
			ValidationException, AuthenticationException {
		// getClientSettings runs first, so an hourly settings refresh may happen before the login
		// request.
		AuthToken authToken = getClientSettings().oauthLogin(context, serverUrl, username, accessCode, getDeviceName());
		completeRegistration(context, serverUrl, username, authToken);
	}

	/**
	 * Logs in with a client certificate instead of credentials; no username is known, so an empty
	 * string is stored for it.
	 */
	public void registerWithToken(
			Context context,
			String serverUrl)
			throws AccountLockedException,
			AccessDeniedException,
			BadRequestException,
			ApiException,
			ConflictException,
			ConnectionException,
			DeviceBlockedException,
			ServerErrorException,
			ApiError,
			InvalidCredentialsException,
			ClientCertificateException, InvalidResponseException, LicenseException, CopyException, NotFoundException, PasswordExpiredException, QuotaExceededException, ServiceUnavailableException, SslHandshakeException, TooManyRequestsException, UnsupportedServerVersionException, UserDisabledException, RegistrationException, ValidationException, AuthenticationException {
		AuthToken authToken = getClientSettings().certificateLogin(context,
				serverUrl,
				getDeviceName());

		try {
			// A fixed one-second pause between login and the registration follow-up calls; an
			// interrupt is logged and registration continues.
			TimeUnit.SECONDS.sleep(1);
		} catch (InterruptedException e) {
			LOG.log(LogLevel.INFO, "Sleep failed");
		}

		completeRegistration(context, serverUrl, "", authToken);
	}

	/**
	 * Order matters: credentials are stored, then root file system and client record are set, then
	 * registration info is checked, and only after that are user, client and Office Online
	 * settings fetched with forceUpdate true.
	 */
	private void completeRegistration(Context context, String serverUrl,  String username, AuthToken authToken) throws AccountLockedException, AccessDeniedException, BadRequestException, ApiException, ConflictException, ConnectionException, DeviceBlockedException, ServerErrorException, ApiError, InvalidCredentialsException, ClientCertificateException, InvalidResponseException, LicenseException, CopyException, NotFoundException, PasswordExpiredException, QuotaExceededException, ServiceUnavailableException, SslHandshakeException, TooManyRequestsException, UnsupportedServerVersionException, UserDisabledException, RegistrationException, ValidationException, AuthenticationException {
		AppSettings appSettings = AppSettings.getInstance(context);

		// All five values come from the login response or arguments and are written before any of
		// the follow-up REST calls below.
		appSettings.setServerUrl(serverUrl);
		appSettings.setAccessToken(authToken.getAccessToken());
		appSettings.setUsername(username);
		appSettings.setClientId(authToken.getClientId());
		appSettings.setUserId(authToken.getUserId());

		// Any exception from these two calls propagates with the new token and IDs already stored
		// and no reset.
		selectRootFileSystem(context);
		registerClient();

		// If the check fails, resetRegistration runs and RegistrationException is thrown, so the
		// settings updates below are never reached.
		if (!AppSettings.getInstance(context).hasRegistrationInfo()) {
			// If we don't have enough information at this point, error.
			// Reset the settings as well.
			AppSettings.getInstance(context).resetRegistration();
			throw new RegistrationException("Issue while performing registration");
		}
		// updateUserSettings swallows its own errors, while updateClientSettings and
		// updateOfficeOnlineSettings rethrow theirs to the caller.
		updateUserSettings();
		updateClientSettings(true);

		if (appSettings.getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
			updateOfficeOnlineSettings(true);
		}
	}

	/**
	 * SAML variant of registration; unlike completeRegistration it stores no username and makes no
	 * hasRegistrationInfo check before fetching settings.
	 */
	public void registerWithAuthTokenId(Context context,
										String serverUrl,
										String username,
										long samlAuthTokenId)
			throws AccountLockedException,
			AccessDeniedException,
			BadRequestException,
			ApiException,
			ConflictException,
			ConnectionException,
			DeviceBlockedException,
			ServerErrorException, ApiError,
			InvalidCredentialsException,
			ClientCertificateException,
			InvalidResponseException,
			LicenseException,
			CopyException,
			NotFoundException,
			PasswordExpiredException,
			QuotaExceededException,
			ServiceUnavailableException,
			SslHandshakeException,
			TooManyRequestsException,
			UnsupportedServerVersionException,
			UserDisabledException,
			ValidationException, AuthenticationException {
		AuthToken authToken = getClientSettings().samlClientAuth(context,
				serverUrl,
				username,
				samlAuthTokenId,
				getDeviceName());

		// Token and IDs are persisted before the root file system and client calls, mirroring
		// completeRegistration.
		AppSettings appSettings = AppSettings.getInstance(context);
		appSettings.setServerUrl(serverUrl);
		appSettings.setAccessToken(authToken.getAccessToken());
		appSettings.setClientId(authToken.getClientId());
		appSettings.setUserId(authToken.getUserId());

		selectRootFileSystem(context);
		registerClient();
		updateUserSettings();
		updateClientSettings(true);

		if (appSettings.getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
			updateOfficeOnlineSettings(true);
		}
	}

	/**
	 * Only returns the access token from samlClientInit; nothing is stored in AppSettings here.
	 */
	public String getAccessToken(Context context,
			String serverId,
			long samlAuthTokenId)
			throws AccountLockedException,
			AccessDeniedException,
			BadRequestException,
			ApiException,
			ConflictException,
			ConnectionException,
			DeviceBlockedException,
			ServerErrorException, ApiError,
			InvalidCredentialsException,
			ClientCertificateException,
			InvalidResponseException,
			LicenseException,
			CopyException,
			NotFoundException,
			PasswordExpiredException,
			QuotaExceededException,
			ServiceUnavailableException,
			SslHandshakeException,
			TooManyRequestsException,
			UnsupportedServerVersionException,
			UserDisabledException,
			ValidationException, AuthenticationException {
		return getClientSettings().samlClientInit(context,
				serverId,
				samlAuthTokenId).getAccessToken();
	}

	/**
	 * Converts the server's provider list into AuthProvider objects; a null response gives an
	 * empty list.
	 */
	public List<AuthProvider> getProviders(
			Context context,
			String serverId)
			throws AccountLockedException,
			AccessDeniedException,
			BadRequestException,
			ApiException,
			ConflictException,
			ConnectionException,
			DeviceBlockedException,
			ServerErrorException,
			ApiError,
			InvalidCredentialsException,
			ClientCertificateException,
			InvalidResponseException,
			LicenseException,
			CopyException,
			NotFoundException,
			PasswordExpiredException,
			QuotaExceededException,
			ServiceUnavailableException,
			SslHandshakeException,
			TooManyRequestsException,
			UnsupportedServerVersionException,
			UserDisabledException,
			ValidationException,
			AuthenticationException
	{
		List<AuthProvider> result = Lists.newArrayList();
		Providers providers = getClientSettings().getProviders(context, serverId);

		if (providers != null) {
			List<Provider> providerList = providers.getProviders();
			for (Provider p: providerList) {
				// Each entry is cast to ProviderV200; a non-numeric provider ID or a type name
				// with no matching ProviderKind throws a runtime exception not listed in the
				// throws clause.
				Provider.ProviderV200 provider = (Provider.ProviderV200) p;
				result.add(
						new AuthProvider(
								Long.parseLong(provider.getProviderId()),
								provider.getName(),
								AuthProvider.ProviderKind.valueOf(provider.getType())));
			}
		}
		return result;
	}

	/**
	 * Builds one AuthProviderGroup per server auth config, each holding its factors as AuthMethod
	 * objects; a null response gives an empty list.
	 */
	public List<AuthProviderGroup> getAuthConfigs(
			Context context,
			String serverId,
			List<AuthProvider> providerList)
			throws AccountLockedException,
			AccessDeniedException,
			BadRequestException,
			ApiException,
			ConflictException,
			ConnectionException,
			DeviceBlockedException,
			ServerErrorException,
			ApiError,
			InvalidCredentialsException,
			ClientCertificateException,
			InvalidResponseException,
			LicenseException,
			CopyException,
			NotFoundException,
			PasswordExpiredException,
			QuotaExceededException,
			ServiceUnavailableException,
			SslHandshakeException,
			TooManyRequestsException,
			UnsupportedServerVersionException,
			UserDisabledException,
			ValidationException,
			AuthenticationException
	{
		List<AuthProviderGroup> result = Lists.newArrayList();
		AuthConfigs authConfigs = getClientSettings().getAuthConfigs(context, serverId);
		if (authConfigs != null) {
			List<AuthConfig> authConfigList = authConfigs.getAuthConfigs();
			for (AuthConfig ac: authConfigList) {
				// Configs and factors are cast to their V410 forms, and IDs go through
				// Long.parseLong, so a non-numeric ID throws NumberFormatException.
				AuthConfig.AuthConfigV410 authConfigV410 = (AuthConfig.AuthConfigV410) ac;
				List<AuthConfigFactor> authConfigFactorList = authConfigV410.getAuthConfigFactors();
				List<AuthMethod> authList = Lists.newArrayList();
				for (AuthConfigFactor acf: authConfigFactorList) {
					AuthConfigFactor.AuthConfigFactorV410 authFactor = (AuthConfigFactor.AuthConfigFactorV410) acf;
					// The provider ID is parsed twice: once as a stored value and once to look up
					// the matching entry in providerList.
					authList.add(new AuthMethod(
							Long.parseLong(authFactor.getId()),
							Long.parseLong(authFactor.getProviderId()),
							authFactor.getName(),
							AuthMethod.AuthProviderType.valueOf(authFactor.getType()),
							authFactor.getPriority(),
							FileBrowserUtils.findById(providerList, Long.parseLong(authFactor.getProviderId())))
					);
				}
				result.add(new AuthProviderGroup(
						authConfigV410.getName(),
						authConfigV410.getPriority(),
						authList));
			}
		}

		return result;
	}

	/**
	 * Update the user settings using the ClientApi to get the latest settings from the server
	 */
	public synchronized void updateUserSettings() {
		// Quota, usage and display name are copied from the server's User object; a failed call is
		// logged at verbose level and leaves the stored values unchanged.
		AppSettings settings = AppSettings.getInstance(this);

		if (!settings.isRegistered()) {
			// Skip this step if not registered.
			return;
		}

		// No time check here, so every call while registered makes a REST request.
		RestWrapper api = new RestWrapper(this);
		try {
			// Get user object
			User userApiData = api.getUser(this);

			// Update values changed
			settings.setQuota(userApiData.getQuota());
			settings.setUsage(userApiData.getUsage());
			settings.setDisplayName(userApiData.getDisplayName());
		}
		catch (AnywhereException e) {
			LOG.log(LogLevel.VERBOSE, "AnywhereException encountered when trying to get User settings object", e);
		}
	}

	/**
	 * Update the client exported settings using the ClientApi to get the latest settings from the server
	 */
	public synchronized void updateClientSettings(boolean forceUpdate) throws AccountLockedException, AccessDeniedException, BadRequestException, ApiException, ConflictException, ConnectionException, DeviceBlockedException, ServerErrorException, ApiError, InvalidCredentialsException, ClientCertificateException, InvalidResponseException, LicenseException, CopyException, NotFoundException, PasswordExpiredException, QuotaExceededException, ServiceUnavailableException, SslHandshakeException, TooManyRequestsException, UnsupportedServerVersionException, UserDisabledException, ValidationException, AuthenticationException {
		AppSettings settings = AppSettings.getInstance(this);

		if (!settings.isRegistered()) {
			// Skip this step if not registered.
			return;
		}

		// Example: last update 30 minutes ago and forceUpdate false gives 1,800,000 ms, under the
		// 3,600,000 ms limit, so nothing is fetched.
		long lastUpdate = settings.getClientSettingsLastUpdate();

		long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdate;
		// A stored timestamp of 0 makes the elapsed time larger than an hour, so the first call
		// after a reset always fetches.
		if (forceUpdate || timeSinceLastUpdate > TimeUnit.HOURS.toMillis(1)) {
			RestWrapper api = new RestWrapper(this);

			try {
				ClientExportedSettings clientExportedSettings = api.getClientExportedSettings(this);

				settings.setPublicSharingEnabled(clientExportedSettings.isPublicSharingEnabled());
				settings.setSharingEnabled(clientExportedSettings.isSharingEnabled());
				settings.setUploadSharingEnabled(clientExportedSettings.isUploadSharingEnabled());
				settings.setPublicUploadSharingEnabled(clientExportedSettings.isPublicUploadSharingEnabled());
				settings.setMaxDaysToShare(clientExportedSettings.getMaxDaysToShare());
				settings.setSharingDefaultLinkTypePublic(clientExportedSettings.isSharingDefaultLinkTypePublic());
				settings.setDefaultDaysToShare(clientExportedSettings.getDefaultDaysToShare());

				// Update all MDM Settings - Newer format for 4.4.3. and upwards
				if (settings.getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_443)) {
					// On 4.4.3 and later the Android-specific MDM fields are read; older servers
					// use the generic fields in the else branch.
					ClientExportedSettings.MDMAndroidPasswordComplexitySettings pwComplexity =
							clientExportedSettings.getMDMAndroidPasswordComplexitySettings();

					settings.setMdmForcePin(clientExportedSettings.isMdmAndroidForcePin());
					settings.setMdmMinLength(clientExportedSettings.getMdmAndroidMinLength());
					settings.setMdmRequireAlphanumeric(clientExportedSettings.isMdmAndroidRequireAlphanumeric());

					// Password complexity constants exist only from API level 29, so older devices
					// keep whatever complexity value is stored.
					if (Build.VERSION.SDK_INT >= 29) {
						switch (pwComplexity) {
							case HIGH:
								settings.setMdmPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
								break;
							case MEDIUM:
								settings.setMdmPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
								break;
							case LOW:
								settings.setMdmPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
								break;
							default:
								// Anything else => NONE
								settings.setMdmPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
						}
					}
				} else {
					// Prior to 4.4.3
					settings.setMdmForcePin(clientExportedSettings.isMdmForcePin());
					settings.setMdmMinLength(clientExportedSettings.getMdmMinLength());
					settings.setMdmRequireAlphanumeric(clientExportedSettings.isMdmRequireAlphanumeric());
				}
				settings.setAllowLinksWithoutExpiration(clientExportedSettings.isAllowLinksWithoutExpiration());
				settings.setAccessCodeRequiredOnPublicLinks(clientExportedSettings.isAccessCodeRequiredOnPublicLinks());
				settings.setAccessCodeRequiredOnAllLinks(clientExportedSettings.isAccessCodeRequiredOnAllLinks());

				String mdmRestrictedExt = clientExportedSettings.getBlacklistedFileExtensions();

				// The comma-separated list is split as is, so spaces around commas stay part of
				// each extension.
				settings.setBlacklistedFileExtensions(new HashSet<String>(Arrays.asList(mdmRestrictedExt.split(","))));

				if (settings.getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
					settings.setEditSharingEnabled(clientExportedSettings.isEditSharingEnabled());
				}

				// The timestamp is written only after every field above has been stored; an
				// exception leaves the old timestamp so the next call retries.
				long newTimestamp = System.currentTimeMillis();
				settings.setClientSettingsLastUpdate(newTimestamp);
			}
			catch (AnywhereException e) {
				LOG.log(LogLevel.VERBOSE, "AnywhereException encountered when trying to get Client exported settings object", e);
				throw e;
			}
		}
	}

	/**
	 * Fetches the server's client record, keeps its nickname, and sends an updated record tagged
	 * "Android" with this app's version name, storing the nickname the server returns.
	 */
	public void registerClient() throws AccountLockedException, AccessDeniedException, BadRequestException, ApiException, ConflictException, ConnectionException, DeviceBlockedException, ServerErrorException, ApiError, InvalidCredentialsException, ClientCertificateException, InvalidResponseException, LicenseException, CopyException, NotFoundException, PasswordExpiredException, QuotaExceededException, ServiceUnavailableException, SslHandshakeException, TooManyRequestsException, UnsupportedServerVersionException, UserDisabledException, ValidationException, AuthenticationException {
		AppSettings appSettings = AppSettings.getInstance(this);
		Client returnClient;
		RestWrapper api = new RestWrapper(this);

		try {
			Client serverClient = api.getClient(this);
			appSettings.setClientNickname(serverClient.getClientNickname());
			// The nickname is read back from AppSettings, so the update sends what storage holds
			// after the set above.
			String nickname = appSettings.getClientNickname();

			// Update the client
			Client registerClient = Client.create(
					appSettings.getApiVersion(),
					appSettings.getUserId(),
					appSettings.getClientId(),
					nickname,
					null,
					null,
					"Android",
					appSettings.getVersionName(),
					null,
					null,
					false,
					null,
					null);
			// The fields passed as null or false are left for Client.create to handle; the
			// server's reply decides the final nickname.
			returnClient = api.updateClient(this, registerClient);

			appSettings.setClientNickname(returnClient.getClientNickname());

		} catch (ResourceJsonException e) {
			// Only ResourceJsonException is wrapped. AnywhereException subclasses from the REST calls
			// propagate unchanged.
			throw new ApiError("Error creating Client object", e);
		}
	}

	/**
	 * Same one-hour throttle as updateClientSettings, but with its own timestamp, and the method
	 * is not synchronized.
	 */
	public void updateOfficeOnlineSettings(boolean forceUpdate)
			throws AccountLockedException,
			AccessDeniedException,
			BadRequestException,
			ApiException,
			ConflictException,
			ConnectionException,
			DeviceBlockedException,
			ServerErrorException,
			ApiError,
			InvalidCredentialsException,
			ClientCertificateException,
			InvalidResponseException,
			LicenseException,
			CopyException,
			NotFoundException,
			PasswordExpiredException,
			QuotaExceededException,
			ServiceUnavailableException,
			SslHandshakeException,
			TooManyRequestsException,
			UnsupportedServerVersionException,
			UserDisabledException,
			ValidationException,
			AuthenticationException {

		LOG.log(LogLevel.INFO, "updateOfficeOnlineSettings");

		AppSettings settings = AppSettings.getInstance(this);
		if (!settings.isRegistered()) {
			// Skip this step if not registered.
			return;
		}


		// Example: a forced call always fetches; an unforced call two hours after the last success
		// also fetches because 7,200,000 ms exceeds 3,600,000 ms.
		long lastUpdate = settings.getOfficeOnlineSettingsLastUpdate();
		long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdate;
		if (forceUpdate || timeSinceLastUpdate > TimeUnit.HOURS.toMillis(1)) {
			RestWrapper api = new RestWrapper(this);

			try {
				OfficeOnlineServerInfoResponse oosSettings = api.getOfficeOnlineServerInfo(this);

				settings.setOfficeOnlineEnabled(oosSettings.getOosEnabled());

				List<String> list = oosSettings.getExtensions();

				// Both extension lists are copied into sets, so duplicates from the server
				// collapse to one entry each.
				settings.setOfficeOnlineExtensions(new HashSet<String>(list));

				List<String> editExtensionList = oosSettings.getEditExtensions();

				settings.setOfficeOnlineEditExtensions(new HashSet<String>(editExtensionList));

				long newTimestamp = System.currentTimeMillis();
				settings.setOfficeOnlineSettingsLastUpdate(newTimestamp);

			}
			catch (AnywhereException e) {
				LOG.log(LogLevel.VERBOSE, "AnywhereException encountered when trying to get OOS settings object", e);
				throw e;
			}
		}

	}

	/**
	 * Checks the specified serverSystemId matches the previously-held one.
	 *
	 * @param serverSystemId The value from the latest response.
	 * @throws com.quanoren.aw.android.api.exception.SessionExpiredException
	 */
	public void checkServerSystemId(String serverSystemId) throws SessionExpiredException {
		// Compares the server's system ID from a response with the one stored; null and empty
		// stored values both count as not stored yet.
		AppSettings appSettings = AppSettings.getInstance(this);
		String storedServerId = appSettings.getServerSystemId();
		// Only the first ID seen is persisted; later responses are compared, not stored.
		if (storedServerId == null || storedServerId.length() == 0) {
			// If no stored ID persists yet, just persist this response's ID.
			appSettings.setServerSystemId(serverSystemId);
		} else if (!storedServerId.equals(serverSystemId)) {
			// Log the user out, the server has changed.
			clearAppState();
			throw new SessionExpiredException(appSettings.getApiVersion(), "Server System-Id has changed");
		}
	}

	/**
	 * Reset the application back to its first-use state.
	 */
	public void deregister() {
		try {
			// The work runs on a background thread, where getFileTransferService waits for the
			// binding instead of throwing.
			AsyncTask<Void, Void, Void> deregisterTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Notify the server we're deregistering.
					deregisterFromServer();

					// Reset app state.
					clearAppState();
					return null;
				}
			};
			deregisterTask.execute();
			// get blocks the calling thread until the server call and the state reset have both
			// finished.
			deregisterTask.get();
		} catch (CancellationException e) {
			LOG.log(LogLevel.WARN, "deregister REST call failed", e);
		} catch (ExecutionException e) {
			LOG.log(LogLevel.WARN, "deregister REST call failed", e);
		} catch (InterruptedException e) {
			LOG.log(LogLevel.WARN, "deregister REST call failed", e);
		}
	}

	/**
	 * Clears all the client-side application state.
	 */
	public void clearAppState() {
		// Runs in the order transfer cache, preferences, search history, certificates, then MDM
		// policy refresh.
		LOG.log(LogLevel.INFO, "Clearing all app state");

		// Reset the file transfer service's cache.
		getFileTransferService().resetCache();

		// Delete the preferences for the client.
		AppSettings.getInstance(this).clear();

		// Delete any search history.
		SearchHistory.getInstance(this).clear();

		// A certificate-clearing failure is logged so the remaining steps still run.
		try {
			clearStoredCertificates();
		} catch (AnywhereException e) {
			LOG.log(LogLevel.WARN, "Error occurred clearing server cert", e);
		}

		LOG.log(LogLevel.INFO, "Finished Clearing app state");

		// Runs after preferences are cleared, so the policy refresh sees the reset settings.
		MdmPolicyHelper.refresh(this);
	}

	/**
	 * The name of the device we're running on.
	 *
	 * @return String formatted device name.
	 */
	public static String getDeviceName() {
		// Example: manufacturer "Acme" and model "Acme X1" gives "Acme X1"; model "X1" gives "Acme
		// X1" by joining with a space.
		if (Build.MODEL.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase())
				|| Build.MANUFACTURER.equals("unknown")) {
			return Build.MODEL;
		} else {
			return Joiner.on(" ").join(new String[]{Build.MANUFACTURER, Build.MODEL});
		}
	}

	/**
	 * Get the best default locale for Anywhere collation from device settings.
	 * The best might require a little probing, fall-back to en-US in the worst case.
	 *
	 * @return The best locale for collation or en-us.
	 */
	public static Locale getDefaultLocale() {
		// Tries three candidates in turn: the full device locale, a tag built from the country,
		// then a tag built from the language; Locale.US if none is a supported collation.
		Locale deviceLocale = Locale.getDefault();
		String clientLocale = RestWrapper.localeToString(deviceLocale);

		// Best case, the current default matches a supported collation.
		if (DirectoryListingPageToken.isSupportedCollation(clientLocale)) {
			return deviceLocale;
		}

		// Okay, so let's try matching just the country.
		clientLocale = toLocaleTag(deviceLocale.getCountry());
		// Example: country "FR" becomes "fr-FR", which is then checked as a collation.
		if (DirectoryListingPageToken.isSupportedCollation(clientLocale)) {
			return RestWrapper.parseLocale(clientLocale);
		}

		// If still no luck, then retry again, matching just the language.
		clientLocale = toLocaleTag(deviceLocale.getLanguage());
		// Example: language "de" becomes "de-DE".
		if (DirectoryListingPageToken.isSupportedCollation(clientLocale)) {
			return RestWrapper.parseLocale(clientLocale);
		}

		// Fall back to en-us if all else fails.
		return Locale.US;
	}

	/**
	 * Lazily created and cached; no locking, so two threads may each build one.
	 */
	public ComponentName getAdminComponent() {
		if (adminComponent == null) {
			adminComponent = new ComponentName(this, PolicyAdminReceiver.class);
		}
		return adminComponent;
	}

	/**
	 * Cached after the first getSystemService lookup.
	 */
	public DevicePolicyManager getDevicePolicyManager() {
		if (devicePolicyManager == null) {
			devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		}
		return devicePolicyManager;
	}

	///////// Private Methods /////////

	/**
	 * Utility function to format a locale and change the case appropriately.
	 *
	 * @param code The string code to convert to a locale.
	 * @return The formatted locale string, or null if the code is null.
	 */
	private static String toLocaleTag(String code) {
		// Uses the default-locale case rules of toLowerCase and toUpperCase; "fr" becomes "fr-FR".
		return code == null ? null : code.toLowerCase() + "-" + code.toUpperCase();
	}

	/**
	 * A null chain is ignored and leaves certificatesLoaded false, so loadServerCertificate will
	 * read storage again.
	 */
	private synchronized void storeServerCertificates(X509Certificate[] certificateChain) throws ApiError {
		if (certificateChain != null) {
			RestClient.updateCertificateChain(certificateChain);
			certificatesLoaded = true;
		}
	}

	/**
	 * Resets certificatesLoaded so the next prepareRequest reloads the chain from storage.
	 */
	private synchronized void clearStoredCertificates() throws ApiError {
		RestClient.deleteCertificateChain(getFileTransferService());
		certificatesLoaded = false;
	}

	/**
	 * Picks the root file system as the first listed one with no share token and stores its ID;
	 * ApiError if every listed file system has a share token.
	 */
	private void selectRootFileSystem(Context context) throws AccountLockedException, AccessDeniedException, BadRequestException, ApiException, ConflictException, ConnectionException, DeviceBlockedException, ServerErrorException, ApiError, InvalidCredentialsException, ClientCertificateException, InvalidResponseException, LicenseException, CopyException, NotFoundException, PasswordExpiredException, QuotaExceededException, ServiceUnavailableException, SslHandshakeException, TooManyRequestsException, UnsupportedServerVersionException, UserDisabledException, ValidationException, AuthenticationException {
		RestWrapper api = getClientSettings();

		// Grab the first file system available that has no share token.
		FileSystem rootFileSystem = null;
		// getClientSettings may refresh settings first, as in any other call through it.
		for (FileSystem share : api.getFileSystems(context).getFileSystems()) {
			if (share.getShareToken() == null) {
				rootFileSystem = share;
				break;
			}
		}

		if (rootFileSystem == null) {
			throw new ApiError("Unable to determine root fs");
		}

		AppSettings.getInstance(context).setRootFileSystemId(rootFileSystem.getFileSystemId());
	}

	/**
	 * Deregisters from the server. Execute in a non-UI thread.
	 */
	private void deregisterFromServer() {
		// Errors from the server call are logged only, so deregister goes on to clear local state
		// even if the server was not reached.
		try {
			RestWrapper api = getClientSettings();
			if (api.deregisterDevice(this)) {
				LOG.log(LogLevel.INFO, "successfully deregistered");
			}
		} catch (AnywhereException e) {
			LOG.log(LogLevel.WARN, "deregister REST call failed", e);
		}
	}

}
