package com.quanoren.aw.android.util;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.AuthMethod.AuthProviderType;
import com.quanoren.aw.android.api.AuthProvider.ProviderKind;
import com.quanoren.aw.android.api.AuthProviderGroup;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.AuthFailedException;
import com.quanoren.aw.android.api.exception.AuthenticationException;
import com.quanoren.aw.android.api.exception.ClientCertificateException;
import com.quanoren.aw.android.api.exception.NetworkException;
import com.quanoren.aw.android.api.exception.SessionExpiredException;
import com.quanoren.aw.android.api.exception.UnauthorizedException;
import com.quanoren.aw.android.ui.activity.AnywhereBaseActivity;
import com.quanoren.aw.android.ui.activity.RegistrationActivity;
import com.quanoren.aw.android.ui.dialog.AuthenticationCallback;
import com.quanoren.aw.android.ui.dialog.AuthenticationDialog;
import com.quanoren.aw.android.ui.dialog.ClientCertificateDialog;
import com.quanoren.aw.android.ui.dialog.ClientNotAllowedDialog;
import com.quanoren.aw.android.ui.dialog.DeregisteredDeviceDialog;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.dialog.SamlAuthDialog;
import com.quanoren.aw.android.ui.task.StringArgTask.AuthMode;
import com.quanoren.aw.android.ui.task.FetchAuthConfigsTask;
import com.quanoren.aw.android.ui.task.RegisterWithTokenTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.NetworkUtils.NetworkType;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.ArrayList;
import java.util.List;

import sg.edu.nus.nbox.R;

/**
 * Static helpers that turn exceptions into dialogs or re-registration. Every path that casts
 * ownerActivity to AuthenticationCallback requires the activity to implement it, or a
 * ClassCastException is thrown.
 */
public class UiExceptionHandler {

	/** Class Logger */
	private static final TaggedLogger LOG = TaggedLogger.forTag("UIExceptionHandler");

	/** Empty arguments for varargs usage */
	private static final Object[] NO_ARGS = new Object[0];

	/**
	 * Shows a message dialog to notify the user of an exception.
	 * 
	 * @param ownerActivity
	 *            the avticity to display under the dialog
	 * @param e
	 *            the exception being handled.
	 */
	public static void handleException(AppCompatActivity ownerActivity, final Exception e) {
		// With a null format the text comes from the exception's error code.
		handleFormattedException(ownerActivity, null, e, NO_ARGS);
	}

	/**
	 * Shows a message dialog to notify the user of an exception.
	 *
	 * @param ownerActivity
	 *            the avticity to display under the dialog
	 * @param message
	 *            the message text to display
	 * @param e
	 *            the exception being handled.
	 */
	public static void handleExceptionWithMessage(AppCompatActivity ownerActivity, final String message, final Exception e) {
		handleFormattedException(ownerActivity, message, e, NO_ARGS);
	}

	/**
	 * Shows a message dialog to notify the user of an exception.
	 *
	 * @param ownerActivity
	 *            the avticity to display under the dialog
	 * @param messageFormat
	 *            the message text to format for
	 * @param formatArgs
	 *            the message argument to apply to the message format
	 * @param e
	 *            the exception being handled.
	 */
	public static void handleFormattedException(AppCompatActivity ownerActivity, final String messageFormat, final Exception e, Object... formatArgs) {
		// Logged before the isFinishing check, so the exception is recorded even when no dialog is
		// shown.
		LOG.log(LogLevel.ERROR, "Exception", e);

		if (!ownerActivity.isFinishing()) {
			// The first matching branch wins, so a subclass must be tested before any of its
			// supertypes.
			if (e instanceof SessionExpiredException) {
				AppSettings settings = AppSettings.getInstance(ownerActivity);
				// Registration is cleared before the dialog is shown; NetworkException below does
				// the same.
				settings.setRegistered(false);
				DeregisteredDeviceDialog dialog = new DeregisteredDeviceDialog(ownerActivity);
				dialog.show();
			} else if (e instanceof NetworkException) {
				AppSettings settings = AppSettings.getInstance(ownerActivity);
				settings.setRegistered(false);
				ClientNotAllowedDialog dialog = new ClientNotAllowedDialog(ownerActivity);
				dialog.show();
			} else if (e instanceof AuthenticationException) {
				LOG.log(LogLevel.ERROR, "showing auth dialog");
				final AppSettings settings = AppSettings.getInstance(ownerActivity);
				// checkAuthProviders runs from the task callback, not here, so this method returns
				// before any auth dialog appears.
				FetchAuthConfigsTask fetchAuthConfigsTask = new FetchAuthConfigsTask(

				new TaskCallback<List<AuthProviderGroup>>() {
					/** List of available auth providers */
					List<AuthMethod> providers = new ArrayList<>();

					@Override
					public void onSuccess(List<AuthProviderGroup> list) {
						// A null list leaves the providers empty, which sends certificate-based
						// and unknown users to registration.
						if (list != null) {
							for (AuthProviderGroup provider : list) {
								providers.addAll(provider.getProviders());
							}
						}
						checkAuthProviders(settings, providers, ownerActivity);
					}

					@Override
					public void onError(AnywhereException err) {
						// A failed lookup is not reported; the decision continues with no
						// providers.
						providers = new ArrayList<AuthMethod>();
						checkAuthProviders(settings, providers, ownerActivity);
					}
				}, 
				settings.getServer(), ownerActivity);
				fetchAuthConfigsTask.execute();
			} else if (e instanceof ClientCertificateException) {
				String message = buildErrorMessage(ownerActivity, "", "invalid_client_cert", e);
				ClientCertificateDialog dialog = new ClientCertificateDialog(ownerActivity, (AuthenticationCallback) ownerActivity, message);
				dialog.show();
			} else {
				String messageText;
				if (messageFormat != null) {
					messageText = FileBrowserUtils.getStringResource(ownerActivity, messageFormat);
				} else {
					messageText = getErrorMessage(ownerActivity, e);
				}
				// The text always goes through String.format, so a literal percent sign must be
				// written as %% even when there are no arguments.
				MessageDialog dialog = new MessageDialog(ownerActivity, String.format(messageText, formatArgs), false);
				dialog.show();
			}
		}
	}

	/**
	 * Helper method for UiExceptionHandler.
	 * <p/>
	 * <p>
	 * This method is called when an {@link AuthenticationException} is caught.
	 * </p>
	 * <p/>
	 * <p>
	 * The purpose of this method is to determine how the user can authenticate again. If the auth provider type is
	 * Client Certificate based, re-authentication is only possible when the server offers a matching configuration;
	 * otherwise the user must re-register. If there is a known user, a password dialog is shown when the server
	 * offers password authentication. Otherwise the user re-authenticates with SAML or must re-register.
	 * </p>
	 *
	 * @param settings the application settings
	 * @param authProviders the available auth provider configurations
	 * @param ownerActivity the current activity
	 */
	private static void checkAuthProviders(AppSettings settings, List<AuthMethod> authProviders,
			AppCompatActivity ownerActivity) {
		LOG.log(LogLevel.INFO, "Validate auth providers and display dialog");
		// Checked before the username, so certificate-based settings never reach the password or
		// SAML dialogs.
		if (settings.getAuthProviderType().equals(AuthProviderType.CERTIFICATE_BASED)) {
			// provider type is client certificate based
			for (AuthMethod provider : authProviders) {
				// Types and kinds are matched by enum name, and the kind must also be
				// ACTIVE_DIRECTORY.
				if (provider.getType().name().equals(AuthProviderType.CERTIFICATE_BASED.name())
				    && provider.getKind().name().equals(ProviderKind.ACTIVE_DIRECTORY.name())) {
					// re-authenticate with the client certificate
					showAuthDialog(ownerActivity, (AuthenticationCallback)ownerActivity, settings);
					return;
				}
			}
			// provider is CERTIFICATE_BASED but offering server cannot provide this configuration.
			// The user must re-register to sync.
			startRegistration(ownerActivity);
			return;
		}
		// A null username counts as empty here. Only a password sign-in stores one.
		if (!TextUtils.isEmpty(settings.getUsername())) {
			// there is a known user
			// check for password auth type
			for (AuthMethod provider : authProviders) {
				if (provider.getType().name().equals(AuthProviderType.USER_PASSWORD.name())
				    && provider.getKind().name().equals(ProviderKind.ACTIVE_DIRECTORY.name())) {
					// start authentication using password dialog
					AuthenticationDialog dialog = new AuthenticationDialog(ownerActivity, (AuthenticationCallback)ownerActivity);
					dialog.show();
					return;
				}
			}
			// couldn't find valid authentication provider, start registration
			startRegistration(ownerActivity);
		} else if (settings.isReregistrationRequired()) {
			startRegistration(ownerActivity);
		} else {
			// re-authenticate the known user
			SamlAuthDialog dialog = new SamlAuthDialog(ownerActivity, (AuthenticationCallback) ownerActivity);
			dialog.show();
		}
	}

	/**
	 * Start the RegistrationActivity
	 *
	 * @param ownerActivity the current activity
	 */
	public static void startRegistration(AppCompatActivity ownerActivity) {
		// prompt the user to re-register the device
		Intent registerIntent = new Intent(ownerActivity, RegistrationActivity.class);
		registerIntent.putExtra("reauthFlow", true);
		ownerActivity.startActivity(registerIntent);
	}

	/**
	 * Helper method for re-authentication.
	 * <p/>
	 * <p>
	 * The purpose of this method is to authenticate the user with the server again when a network connection is
	 * available. On success the callback is notified; on failure an error message is displayed in a
	 * {@link ClientCertificateDialog}, or the session expiry is handled.
	 * </p>
	 *
	 * @param ownerActivity the current activity
	 * @param callback callback for success or failure action
	 * @param settings the application settings
	 */
	public static void showAuthDialog(final AppCompatActivity ownerActivity, final AuthenticationCallback callback, final AppSettings settings) {
		// Without a network only a message is shown and no authentication task is started.
		if (!NetworkUtils.getNetworkType(ownerActivity).equals(NetworkType.NONE)) {
			// network connection available, authenticate again
			RegisterWithTokenTask authTask = new RegisterWithTokenTask(new TaskCallback<Void>() {
				@Override
				public void onSuccess(Void result) {
					// The MDM policy is checked again before the caller's callback.
					AnywhereBaseActivity.enforceMdmPolicy(ownerActivity);
					callback.onSuccess();
				}

				@Override
				public void onError(AnywhereException error) {
					// Wrapping changes which error code is used to build the message below.
					if (error instanceof UnauthorizedException) {
						error = new AuthFailedException(error);
					}
					if (error instanceof SessionExpiredException) {
						// A fresh exception built from the stored API version goes through
						// handleException, which clears registration and shows the deregistered
						// dialog.
						handleException(ownerActivity, new SessionExpiredException(settings.getApiVersion()));
					} else {
						String message = error instanceof ClientCertificateException
						    ? buildErrorMessage(ownerActivity, "", "invalid_client_cert", error)
						    : buildErrorMessage(ownerActivity, AuthMode.AUTHENTICATION.toString().toLowerCase(),
						        error.getErrorCode(), error);
						ClientCertificateDialog dialog = new ClientCertificateDialog(ownerActivity,
						    (AuthenticationCallback) ownerActivity, message);
						dialog.show();
					}
				}
			}, settings.getServer(), ownerActivity);
			FileBrowserUtils.authenticate(ownerActivity, settings.getAuthProviderType(), ProviderKind.ACTIVE_DIRECTORY, authTask, settings.getServer());
		} else {
			// network is not available; prompt user to connect to network to authenticate device
			MessageDialog dialog = new MessageDialog(ownerActivity, ownerActivity
			    .getString(R.string.authenticationDialog_networkNotAvailableMessage), false);
			dialog.show();
		}
	}

	/**
	 * Helper method to construct the final error message to be displayed to the user.
	 *
	 * @param ownerActivity the current activity
	 * @param authMsg error message prefix
	 * @param errCode error code
	 * @param e exception to handle
	 */
	public static void showErrorMessage(final AppCompatActivity ownerActivity, final String authMsg, final String errCode,
	    final Exception e) {
		String message = buildErrorMessage(ownerActivity, authMsg, errCode, e);
		// The message is built, and logged, even when the activity is finishing; only the dialog
		// is skipped.
		if (!ownerActivity.isFinishing()) {
			MessageDialog dialog = new MessageDialog(ownerActivity, message, false);
			dialog.show();
		}
	}

	/**
	 * Helper method to construct the final error message to be displayed to the user.
	 *
	 * @param ownerActivity current activity
	 * @param authMsg error message prefix
	 * @param errCode error code
	 * @param e exception to handle
	 * @return final error message
	 */
	public static String buildErrorMessage(final AppCompatActivity ownerActivity, final String authMsg,
	    final String errCode, final Exception e) {
		LOG.log(LogLevel.ERROR, "%s exception: ", e, authMsg);
		String errorMsgKey = Joiner.on("_").join(authMsg, errCode);
		String errorMsg;

		// check if actual api version is at least 210
		if (AppSettings.getInstance(ownerActivity).getApiVersion().isLessThan(RestApiVersion.VERSION_210)) {
			// for cases where invalid token received when the app is being registering for the first time
			// for pre 210 this case should be treated as invalid credentials
			if (authMsg.toLowerCase().equals(AuthMode.REGISTRATION.toString().toLowerCase())
			    && errCode.equals("invalid_token")) {
				// Before VERSION_210, an invalid_token error during registration uses the
				// "_pre210" message variant.
				errorMsgKey += "_pre210";
			}
		}
		errorMsg = FileBrowserUtils.getStringResource(ownerActivity, errorMsgKey);
		// Falls back to the bare error-code resource when the combined key has none.
		if (errorMsg == null) {
			errorMsg = FileBrowserUtils.getStringResource(ownerActivity, errCode);
		}

		return errorMsg;
	}

	/**
	 * Returns the error message associated with the given exception
	 *
	 * @param exception exception to display message for
	 * @return message to display for the given exception
	 */
	public static String getErrorMessage(Context context, Exception exception) {
		String message = null;
		if (exception instanceof AnywhereException) {
			// Only AnywhereException carries an error code that can be used as a resource name.
			message = FileBrowserUtils.getStringResource(context, ((AnywhereException) exception).getErrorCode());
		}

		if (message == null) {
			// if we can't get a message specific to this exception, fall back to a default one
			LOG.log(LogLevel.WARN, "No exception message found for %s", exception, exception);
			// This fallback means the method does not return null.
			message = context.getString(R.string.errorMessageBox_unknownErrorMessage);
		}

		return message;
	}

}
