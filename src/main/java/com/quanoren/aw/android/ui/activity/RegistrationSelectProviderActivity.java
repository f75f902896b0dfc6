/*
 * Lets the user pick an authentication configuration or provider for the configured server, then
 * starts the matching login. The lists come from intent extras or from two async fetch tasks.
 * Whichever result completes the needed data calls setupAuthSelection, which shows a spinner, a
 * single fixed choice, or a closing dialog when an admin-set preferred configuration is missing.
 * The choice fills selectedConfiguration/selectedAuth or selectedProvider. continueLogin then
 * routes to the Active Directory form, to client-certificate login through KeyChain and
 * RegisterWithTokenTask, or to browser login after client initialization saves the nonce and
 * provider ID in AppSettings. Managed app restrictions can force the preferred configuration and
 * the required certificate alias.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.AuthProviderGroup;
import com.quanoren.aw.android.api.ConfigurationList;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.ProviderList;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.AuthenticationException;
import com.quanoren.aw.android.api.exception.ClientCertificateException;
import com.quanoren.aw.android.api.exception.GenericApiError;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.ui.dialog.AppClosedDialog;
import com.quanoren.aw.android.ui.task.FetchAccessTokenTask;
import com.quanoren.aw.android.ui.task.FetchProvidersTask;
import com.quanoren.aw.android.ui.task.FetchAuthConfigsTask;
import com.quanoren.aw.android.ui.task.RegisterWithTokenTask;
import com.quanoren.aw.android.ui.task.StringArgTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.List;

import sg.edu.nus.nbox.R;

/**
 * Acts as its own click listener for the OK and Back buttons and as the item listener of the
 * configuration spinner.
 */
public class RegistrationSelectProviderActivity
    extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

  private static final TaggedLogger log = TaggedLogger.forTag("ProviderActivity");

  /**
   * Shared settings store; the login flows write the provider ID, nonce, auth type and certificate
   * alias here for later screens.
   */
  private AppSettings settings;

  private TextView serverView;
  private Button okButton;
  private Button backButton;
  private Spinner configSpinner;
  /**
   * Null until supplied by the intent or the provider fetch; only read when no configurations are
   * available and the API version is below VERSION_410.
   */
  private List<AuthProvider> providers;
  /**
   * Null until supplied; a non-empty list takes precedence over providers in both
   * setupAuthSelection and selectAuthByName.
   */
  private List<AuthProviderGroup> configurations;
  /**
   * Set only by setupAuthSelection when restrictions name a preferred configuration; it is also
   * passed on as disableBackButton to the Active Directory screen.
   */
  private boolean hasPreferredAuth;
  private Bundle appRestrictions;
  /**
   * When true, onBackPressed ignores back presses, and onResume hides the up arrow and disables
   * the Back button.
   */
  private boolean backButtonDisabled;

  /**
   * The configuration path fills selectedConfiguration and selectedAuth (the group's primary
   * method); the provider path fills selectedProvider. continueLogin prefers selectedAuth whenever
   * both are set.
   */
  private AuthProvider selectedProvider = null;
  private AuthProviderGroup selectedConfiguration = null;
  private AuthMethod selectedAuth = null;
  /**
   * Certificate alias required by the managed configuration; when non-empty, only this alias is
   * accepted in startCertificateLogin.
   */
  private String certAlias = null;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_select_provider_login);
    getSupportActionBar().setIcon(R.drawable.up);

    settings = AppSettings.getInstance(getApplicationContext());
    String server = settings.getServer();

    serverView = (TextView) findViewById(R.id.txtServer);
    okButton = (Button) findViewById(R.id.btnOK);
    backButton = (Button) findViewById(R.id.btnBack);
    configSpinner = (Spinner) findViewById(R.id.configurationSpinner);

    okButton.setOnClickListener(this);
    backButton.setOnClickListener(this);

    serverView.setText(server);

    Intent intent = getIntent();
    backButtonDisabled = intent.getBooleanExtra("disableBackButton", false);
    /* Managed configuration passed in as app restrictions */
    appRestrictions = intent.getBundleExtra("appRestrictionsBundle");
    if(appRestrictions!=null) {
        certAlias = appRestrictions.getString("certAlias");
    }
    // A provider list handed over by the caller avoids a network round trip.
    ProviderList providerList = (ProviderList) intent.getSerializableExtra("providerList");
    if (providerList != null) {
      providers = providerList.getProviders();
    } else {
      // On success, providers are stored, and the selection is built from them only when the
      // configuration fetch has already come back with none.
      fetchProviders(server);
    }

    ConfigurationList configList = (ConfigurationList) intent.getSerializableExtra("configurationList");
    // An empty configuration list from the intent counts as absent and is fetched again, so
    // setupAuthSelection always sees a non-null list.
    if (configList != null && configList.getConfigurations().size() > 0) {
      configurations = configList.getConfigurations();
      setupAuthSelection();
    } else {
      fetchConfigurations(server);
    }

    // The fetches are asynchronous, so this only reflects the server text; the error callbacks
    // call it again after a failed fetch.
    updateContinueButton();
  }

  @Override protected void onResume() {
    super.onResume();
    // Done here rather than in onCreate so that the action bar and button state are reapplied each
    // time the screen comes back.
    getSupportActionBar().setDisplayHomeAsUpEnabled(!backButtonDisabled);
    backButton.setEnabled(!backButtonDisabled);
  }

  @Override public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * Builds the choice list and picks how to present it. Example: restrictions set
   * preferredAuthConfig to "Staff" and configurations are "staff" and "guest". The
   * case-insensitive match sets foundPreferredAuth, so showSingleAuthType("Staff") runs and login
   * continues without user input. With "Other" instead, no name matches and the app-closed dialog
   * appears.
   */
  private void setupAuthSelection() {
    List<String> spinnerItems = Lists.newArrayList();
    String preferredAuth = "";
    boolean foundPreferredAuth = false;
    if(appRestrictions!=null) {
        preferredAuth = appRestrictions.getString("preferredAuthConfig");
        if(!TextUtils.isEmpty(preferredAuth)) {
            hasPreferredAuth = true;
        }
    }

    // At VERSION_410 or later, the configuration list is used even when it is empty, and providers
    // are not consulted.
    if (configurations.size() > 0 || settings.getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
      for (AuthProviderGroup config: configurations) {
        String name = config.getName();
        spinnerItems.add(name);
        if(hasPreferredAuth && name.equalsIgnoreCase(preferredAuth)) {
            foundPreferredAuth = true;
        }
      }
    } else {
      for (AuthProvider provider: providers) {
        String name = provider.getName();
        spinnerItems.add(provider.getName());
        if(hasPreferredAuth && name.equalsIgnoreCase(preferredAuth)) {
            foundPreferredAuth = true;
        }
      }
    }

    // A preferred configuration that the server does not offer blocks registration instead of
    // falling back to a manual choice.
    if(hasPreferredAuth && !foundPreferredAuth) {
        int resId = R.string.issue_with_preferred_auth;
        new AppClosedDialog(this, resId).show();
    } else if (spinnerItems.size() == 1 || hasPreferredAuth) {
      showSingleAuthType(preferredAuth);
    } else {
      showAuthSpinner(spinnerItems);
    }
  }

  /**
   * Hides the spinner and shows one fixed entry. Without a preferred name, it selects the first
   * configuration and its primary method, or else the first provider. With a preferred name, it
   * resolves the name and continues login at once.
   */
  private void showSingleAuthType(String preferredAuth) {
    configSpinner.setVisibility(View.GONE);

    TextView titleView = (TextView) findViewById(R.id.txtSelectAuth);
    titleView.setText(FileBrowserUtils.getStringResource(this, "registrationPage_singleAuthTypeTitle"));

    boolean isPreferredAuth = false;
    String firstAuth = "";
    if(TextUtils.isEmpty(preferredAuth)) {
      // Assumes setupAuthSelection produced at least one item; with neither configurations nor
      // providers, get(0) would throw.
      if (configurations.size() > 0) {
        selectedConfiguration = configurations.get(0);
        selectedAuth = FileBrowserUtils.findPrimary(selectedConfiguration);
        firstAuth = selectedConfiguration.getName();
      } else {
        selectedProvider = providers.get(0);
        firstAuth = selectedProvider.getName();
      }
    } else {
      isPreferredAuth = true;
      firstAuth = preferredAuth;
    }

    TextView txtSingleAuth = (TextView) findViewById(R.id.txtSingleAuth);
    txtSingleAuth.setVisibility(View.VISIBLE);
    txtSingleAuth.setText(firstAuth);

    // A certificate-based primary method starts the certificate chooser immediately, without
    // waiting for OK. On the preferred path, selectedAuth is still unset here, and continueLogin
    // routes certificate configurations instead.
    if (selectedAuth!=null && selectedAuth.getType().equals(AuthMethod.AuthProviderType.CERTIFICATE_BASED)) {
      startCertificateLogin();
    } else if(isPreferredAuth){
        selectAuthByName(firstAuth);
        continueLogin();
    }
  }

  /**
   * Selecting an item fires onItemSelected, which resolves the name back to a configuration or
   * provider; until then, nothing is selected.
   */
  private void showAuthSpinner(List<String> spinnerItems) {
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, spinnerItems);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    configSpinner.setAdapter(adapter);
    configSpinner.setOnItemSelectedListener(this);
  }

  private void fetchProviders(final String server) {
    FetchProvidersTask fetchTask = new FetchProvidersTask(new TaskCallback<List<AuthProvider>>() {
      @Override public void onSuccess(List<AuthProvider> providerList) {
        providers = providerList;
        // A non-null empty configuration list means that the configuration fetch finished first
        // and skipped setup, waiting for these providers.
        if (configurations != null && configurations.isEmpty()) setupAuthSelection();
      }
      @Override public void onError(AnywhereException ex) {
        if (ex instanceof ApiError) ex = new GenericApiError(ex);
        UiExceptionHandler.showErrorMessage(RegistrationSelectProviderActivity.this, "providerListError", ex.getErrorCode(), ex);
        updateContinueButton();
      }
    }, server, this);
    fetchTask.execute();
  }

  private void fetchConfigurations(final String server) {
    FetchAuthConfigsTask fetchTask = new FetchAuthConfigsTask(new TaskCallback<List<AuthProviderGroup>>() {

      @Override public void onSuccess(List<AuthProviderGroup> configList) {
        configurations = configList;
        // With no configurations the selection needs the providers, which may still be on the way.
        if (providers != null || !configurations.isEmpty()) setupAuthSelection();
      }

      @Override public void onError(AnywhereException ex) {
        if (ex instanceof ApiError) ex = new GenericApiError(ex);
        UiExceptionHandler.showErrorMessage(RegistrationSelectProviderActivity.this,
                                            "registration",
                                            ex.getErrorCode(),
                                            ex);
        updateContinueButton();
      }
    }, server, this);

    fetchTask.execute();
  }


  /**
   * Calls FetchAccessTokenTask for the chosen provider ID; on success it stores the result and
   * opens the browser login.
   */
  private void initClient(final String server, final long providerId) {
    FetchAccessTokenTask initTask = new FetchAccessTokenTask(new TaskCallback<String>() {
      @Override
      public void onSuccess(String value) {
        // The string returned by client initialization is stored as the nonce that SAMLActivity
        // and SamlAuthDialog read, and also passed as the redirect value for the SAML URL. The
        // provider ID is stored as a decimal string.
        settings.setNonce(value);
        settings.setProviderId(Long.toString(providerId));
        // The stored auth type is USER_PASSWORD for this browser flow.
        settings.setAuthProviderType(AuthMethod.AuthProviderType.USER_PASSWORD);
        launchBrowserLogin(providerId, value);
      }

      @Override
      public void onError(AnywhereException ex) {
        if (ex instanceof ApiError)
          ex = new GenericApiError(ex);
        UiExceptionHandler.showErrorMessage(RegistrationSelectProviderActivity.this, "clientInitError", ex.getErrorCode(), ex);
        updateContinueButton();
      }
    }, server, providerId, this);
    initTask.execute();
  }

  /**
   * Builds the redirect URL from the provider ID and the value returned by client initialization.
   * If building the URL throws an ApiError, an error is shown and no browser is launched.
   */
  private void launchBrowserLogin(long providerId, String redirectUrl) {
    String resolvedUrl = "";
    try {
      resolvedUrl = RestWrapper.buildSamlRedirectUrl(this, providerId, redirectUrl);
    } catch (ApiError e) {
      UiExceptionHandler.showErrorMessage(this, "redirectError", e.getErrorCode(), e);
      return;
    }

    Intent launchNativeBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl));
    launchNativeBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
    // NO_HISTORY keeps the launched activity out of the back stack once the user leaves it.
    launchNativeBrowser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

    try {
      startActivity(launchNativeBrowser);
    } catch (Exception launchIntentException) {
      UiExceptionHandler.handleExceptionWithMessage(this, "no_browser_available",
                                                    new Exception("Cannot launch intent. No browser available."));
    }
  }

  @Override public void onClick(View view) {
    switch(view.getId()) {
      case R.id.btnOK:
        continueLogin();
        break;
      case R.id.btnBack:
        onBackPressed();
        break;
      default:
        break;
    }
  }

  /**
   * While back is disabled, the press is only logged, so the user cannot leave registration this
   * way.
   */
  @Override public void onBackPressed() {
    if (backButtonDisabled) {
      log.log(LogLevel.INFO, "Back button has been disabled");
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Picks the login flow from the current selection. An Active Directory user/password entry opens
   * the Active Directory form with the provider name. A certificate entry opens the KeyChain
   * chooser. Everything else initializes the client for browser login.
   */
  private void continueLogin() {
    final boolean isActiveDirectory =
        (selectedAuth != null && selectedAuth.getProviderKind() == AuthProvider.ProviderKind.ACTIVE_DIRECTORY) ||
        (selectedProvider != null && selectedProvider.getKind() == AuthProvider.ProviderKind.ACTIVE_DIRECTORY);

    // An Active Directory entry is detected from either the configuration or the provider. If its
    // type is not user/password, it goes to certificate login instead of the Active Directory
    // form. A certificate-based configuration of any other kind goes to certificate login too.
    if (isActiveDirectory) {
      if (selectedAuth != null && !selectedAuth.getType().equals(AuthMethod.AuthProviderType.USER_PASSWORD)) {
        startCertificateLogin();
      } else {
        Intent authIntent = new Intent(this, RegistrationActiveDirectoryActivity.class);
        String providerName = "";
        if (selectedAuth != null)
          providerName = selectedAuth.getName();
        else if (selectedProvider != null)
          providerName = selectedProvider.getName();
        authIntent.putExtra("providerName", providerName);
        authIntent.putExtra("disableBackButton", hasPreferredAuth);
        startActivity(authIntent);
      }
    } else if (selectedAuth != null && selectedAuth.getType().equals(AuthMethod.AuthProviderType.CERTIFICATE_BASED)) {
      startCertificateLogin();
    } else {
      // Stays 0 when nothing is selected, for example when OK is pressed before any spinner
      // selection.
      long providerId = 0;
      if (selectedAuth != null)
        providerId = selectedAuth.getId();
      else if (selectedProvider != null)
        providerId = selectedProvider.getId();

      // The reauthenticating flag is set before the browser login starts; the certificate path
      // clears it after success.
      boolean isReauth = getIntent().getBooleanExtra("reauthFlow", false);
      if (isReauth) {
        settings.setReauthenticating(true);
      }

      initClient(settings.getServer(), providerId);
    }
  }

  /**
   * OK is enabled whenever the displayed server address has non-whitespace text, regardless of
   * selection.
   */
  private void updateContinueButton() {
    boolean hasServer = serverView.getText().toString().trim().length() > 0;
    okButton.setEnabled(hasServer);
  }

  @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    String selected = (String) adapterView.getItemAtPosition(position);
    selectAuthByName(selected);
  }

  @Override public void onNothingSelected(AdapterView<?> adapterView) {
  }

  /**
   * Matches the name case-insensitively against the same list that setupAuthSelection used. A name
   * with no match leaves any earlier selection unchanged.
   */
  private void selectAuthByName(String selected) {
    if (configurations.size() > 0 || settings.getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
      for (AuthProviderGroup config: configurations) {
        if (selected.toLowerCase().equals(config.getName().toLowerCase())) {
          selectedConfiguration = config;
          selectedAuth = FileBrowserUtils.findPrimary(config);
          break;
        }
      }
    } else {
      for (AuthProvider provider: providers) {
        if (selected.toLowerCase().equals(provider.getName().toLowerCase())) {
          selectedProvider = provider;
          break;
        }
      }
    }
  }

  private void startCertificateLogin() {
    String savedAlias = settings.getCertificateAlias();
    // An admin-specified alias, when present, replaces the stored alias as the preselected choice
    // in the system chooser.
    savedAlias = !TextUtils.isEmpty(certAlias) ? certAlias: savedAlias;
    // Key types and issuers are null, so no filter is applied; the server host is passed with port
    // -1 to the chooser.
    KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback() {
      @Override
      public void alias(final String alias) {
        // A null alias means that no certificate was chosen; an error is shown unless the activity
        // is already closing.
        if (alias != null) {
          // When an alias is required, picking a different one (compared case-insensitively)
          // closes the app with a message naming the required alias.
          if(!TextUtils.isEmpty(certAlias) && !alias.equalsIgnoreCase(certAlias)) {
            // Dialogs and the authentication task are started through runOnUiThread from this
            // callback.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                String msg = String.format(getString(R.string.not_admin_specified_cert), certAlias);
                new AppClosedDialog(RegistrationSelectProviderActivity.this, msg).show();
              }
            });
          } else {
            settings.setCertificateAlias(alias);
            runOnUiThread(new Runnable() {
              @Override public void run() {
                authenticateWithCertificate(settings.getServer(), true);
              }
            });
          }
        } else {
          if (!isFinishing())
            UiExceptionHandler.handleExceptionWithMessage(RegistrationSelectProviderActivity.this, "no_cert_selected",
                                                          new Exception("Exception: no certificate was selected"));
        }
      }
    }, null, null, settings.getServer(), -1, savedAlias);
  }

  /**
   * Resets the stored alias to an empty string, so the next chooser call is not preselected from
   * settings.
   */
  private void clearSavedCertificate() {
    settings.setCertificateAlias("");
  }

  /**
   * Registers with the chosen client certificate. The tryAgain flag allows exactly one repeat call
   * with tryAgain false, so retries cannot loop.
   */
  private void authenticateWithCertificate(final String server, final boolean tryAgain) {
    RegisterWithTokenTask authTask = new RegisterWithTokenTask(new TaskCallback<Void>() {
      @Override
      public void onSuccess(Void value) {
        settings.setAuthProviderType(AuthMethod.AuthProviderType.CERTIFICATE_BASED);
        // Certificate login has no provider ID, so the stored one is cleared.
        settings.setProviderId(null);

        boolean isReauth = getIntent().getBooleanExtra("reauthFlow", false);
        if (isReauth) {
          settings.setReauthenticating(false);
        }

        openDirectoryListing();
      }

      @Override public void onError(AnywhereException ex) {
        if (ex instanceof ApiError) ex = new GenericApiError(ex);
        // Retry once when the server rejects the input and reports a different API version
        if (tryAgain && ex instanceof AuthenticationException &&
            ((AuthenticationException) ex).getErrorResponse().getError().equals("invalid_input") &&
            AppSettings.getInstance(getApplicationContext()).getApiVersion() != ((AuthenticationException) ex).getApiVersion()) {
          authenticateWithCertificate(server, false);
        } else if (ex instanceof ClientCertificateException) {
          // A rejected client certificate drops the saved alias before the error is shown.
          clearSavedCertificate();
          UiExceptionHandler.showErrorMessage(RegistrationSelectProviderActivity.this,
                                              StringArgTask.AuthMode.REGISTRATION.toString().toLowerCase(),
                                              "invalid_client_cert",
                                              ex);
        } else {
          UiExceptionHandler.showErrorMessage(RegistrationSelectProviderActivity.this,
                                              StringArgTask.AuthMode.REGISTRATION.toString().toLowerCase(),
                                              ex.getErrorCode(),
                                              ex);
        }
      }
    }, server, this);

    authTask.execute();
  }

  /**
   * NEW_TASK with CLEAR_TASK replaces the whole task, so back from the listing cannot return to
   * registration.
   */
  private void openDirectoryListing() {
    Intent intent = new Intent(this, DirectoryListingActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }
}
