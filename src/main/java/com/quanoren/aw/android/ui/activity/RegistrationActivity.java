package com.quanoren.aw.android.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.common.collect.Lists;
import com.quanoren.common.exception.CryptoException;
import com.quanoren.hashing2.DomainNames;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.AuthProviderGroup;
import com.quanoren.aw.android.api.ConfigurationList;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.ProviderList;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.GenericApiError;
import com.quanoren.aw.android.ui.dialog.AppClosedDialog;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.task.FetchProvidersTask;
import com.quanoren.aw.android.ui.task.FetchAuthConfigsTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.RestrictionUtils;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;

import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Matcher;

import sg.edu.nus.nbox.R;

/**
 * Entry screen for registering with a server.
 * <p>
 * If the app is already registered and this is not a re-authentication flow, this activity
 * goes straight to the {@link DirectoryListingActivity}.
 * <p>
 * Otherwise it displays an editable server field and a button. Once the server has been checked,
 * it continues to {@link RegistrationActiveDirectoryActivity} or
 * {@link RegistrationSelectProviderActivity}.
 */
public class RegistrationActivity extends AppCompatActivity implements TextWatcher
{
    private static final TaggedLogger LOG = TaggedLogger.forTag("LoginActivity");

    /**
     * AppSettings is our interface with persisted application state.
     */
    private AppSettings settings;

    // Widget declarations.
    private EditText serverUrlField;
    private Button okButton;

    private List<AuthProvider> providerList;
    private List<AuthProviderGroup> configurationList;
    private String resolvedServerUrl;
    private Bundle appRestrictions;
    private boolean disableBackButton;
    /**
     * Provider name taken from the app restrictions. When it is set, the directory flow's domain
     * must match it, ignoring case.
     */
    private String preferredAuthConfig;

    /**
     * True when started for re-authentication; the back button is disabled then.
     */
    boolean reauthFlow;

    /**
     * {@inheritDoc}
     * <p>
     * Activity initialization.
     * <p>
     * Inflates the layout and either sets up the form or opens the directory listing.
     *
     * @param savedInstanceState
     *         passed to the superclass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setIcon(R.drawable.up);

        settings = AppSettings.getInstance(getApplicationContext());
        LOG.log(LogLevel.INFO, "Started nBox version %s [%d]",
                settings.getVersionName(),
                settings.getVersionCode());
        LOG.log(LogLevel.INFO, "Running build flavor: %s", "admin");
        reauthFlow = getIntent().getBooleanExtra("reauthFlow", false);

        // Redirect to directory listing activity if the server is already registered.
        String serverUrl = settings.getServer();
        // The form is shown until registration completes (a URL that onPause kept only pre-fills
        // it), and also during re-authentication.
        if (!settings.isRegistered() || reauthFlow)
        {
            setupForm(reauthFlow);
        }
        else
        {
            openDirectoryList();
        }
    }

    private void setupForm(boolean reauthenticate)
    {
        serverUrlField = (EditText) findViewById(R.id.txtServer);
        okButton = (Button) findViewById(R.id.btnOK);

        serverUrlField.addTextChangedListener(this);
        // Pre-filled with the stored host; a serverUrl restriction below can overwrite it.
        serverUrlField.setText(settings.getServer());
        if (reauthenticate)
        {
            // During re-authentication the server cannot be edited. Validation runs at once, or
            // only after the config-change dialog is acknowledged when the server is not
            // configured.
            serverUrlField.setEnabled(false);
            if (settings.isServerConfigured())
            {
                validateServer();
            }
            else
            {
                showAuthConfigChangeDialog();
            }
        }

        // Restrictions are read in every flow, including re-authentication. A non-empty serverUrl
        // starts validation immediately, except during re-authentication, which validates above
        // or once its dialog is acknowledged.
        appRestrictions = RestrictionUtils.getRestrictions(this);
        if (appRestrictions != null)
        {
            preferredAuthConfig = appRestrictions.getString("preferredAuthConfig");
            String serverUrl = appRestrictions.getString("serverUrl");
            if (!TextUtils.isEmpty(serverUrl))
            {
                // With a managed server URL, back is disabled on the later screens, and server
                // errors close the app instead of showing a message.
                disableBackButton = true;
                serverUrlField.setText(serverUrl);
                if (!reauthenticate)
                {
                    validateServer();
                }
            }
        }
        updateOkButton();
    }

    public void showAuthConfigChangeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_alert_dialog);
        builder.setMessage(R.string.authConfigChange_message);

        builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                validateServer();
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed()
    {
        if (reauthFlow)
        {
            LOG.log(LogLevel.INFO, "Back button has been disabled");
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (!settings.isRegistered())
        {
            // Remember the resolved host, or the raw field contents if none was resolved yet.
            String serverUrl = resolvedServerUrl != null ? resolvedServerUrl : serverUrlField.getText().toString();
            settings.setServerUrl(serverUrl);
        }
    }

    public void clickOKAction(View v)
    {
        validateServer();
    }

    private void validateServer()
    {
        try
        {
            // The resolved host is kept so that onPause and the provider fetch use this value, not
            // whatever the field holds later.
            resolvedServerUrl = extractHost(serverUrlField.getText().toString());
            fetchConfigurations(resolvedServerUrl);
        }
        catch (UnknownHostException e)
        {
            // Without a managed URL the user gets a message and can correct the field. With one,
            // an app-closing dialog is shown.
            if (!disableBackButton)
            {
                new MessageDialog(this, getString(R.string.registrationPage_invalidServerMessage), false).show();
                updateOkButton();
            }
            else
            {
                String errorMessage = UiExceptionHandler.buildErrorMessage(RegistrationActivity.this, "registration", "registrationPage_invalidServerMessage", e);
                new AppClosedDialog(RegistrationActivity.this, errorMessage, R.string.issue_with_server_url).show();
            }
        }
    }

    private void fetchProviders(String serverUrl)
    {
        new FetchProvidersTask(new TaskCallback<List<AuthProvider>>()
        {
            @Override
            public void onSuccess(List<AuthProvider> result)
            {
                providerList = result;
                openSignInScreen();
            }

            @Override
            public void onError(AnywhereException e)
            {
                if (e instanceof ApiError)
                {
                    e = new GenericApiError(e);
                }
                if (!disableBackButton)
                {
                    UiExceptionHandler.showErrorMessage(RegistrationActivity.this, "registration", e.getErrorCode(),
                            e);
                }
                else
                {
                    String errorMessage = UiExceptionHandler.buildErrorMessage(RegistrationActivity.this, "registration", e.getErrorCode(),
                            e);
                    new AppClosedDialog(RegistrationActivity.this, errorMessage, R.string.issue_with_server_url).show();
                }
                updateOkButton();
            }
        }, serverUrl, this).execute();
    }

    private void fetchConfigurations(String serverUrl)
    {
        new FetchAuthConfigsTask(new TaskCallback<List<AuthProviderGroup>>()
        {
            @Override
            public void onSuccess(List<AuthProviderGroup> result)
            {
                configurationList = result;
                // An empty configuration list falls back to fetching providers. Otherwise
                // providerList is replaced before continuing, so only the configurations drive the
                // choice.
                if (configurationList.size() == 0)
                {
                    fetchProviders(resolvedServerUrl);
                }
                else
                {
                    providerList = Lists.newArrayList();
                    openSignInScreen();
                }
            }

            @Override
            public void onError(AnywhereException e)
            {
                if (e instanceof ApiError)
                {
                    e = new GenericApiError(e);
                }

                if (!disableBackButton)
                {
                    UiExceptionHandler.showErrorMessage(RegistrationActivity.this, "registration", e.getErrorCode(),
                            e);
                }
                else
                {
                    String errorMessage = UiExceptionHandler.buildErrorMessage(RegistrationActivity.this, "registration", e.getErrorCode(),
                            e);
                    new AppClosedDialog(RegistrationActivity.this, errorMessage, R.string.issue_with_server_url).show();
                }
                // Runs after both kinds of error display, so the user can try again.
                updateOkButton();
            }
        }, serverUrl, this).execute();
    }

    /**
     * Launches either {@link RegistrationActiveDirectoryActivity} or
     * {@link RegistrationSelectProviderActivity}, depending on the available providers and
     * configurations.
     */
    public void openSignInScreen()
    {
        // Both lists are non-null here, because each success path assigns them before this call.
        int providerCount = providerList.size();
        int authCount = configurationList.size();

        boolean adFlow = false;
        String adDomain = "";
        AuthMethod authConfig = null;

        AuthProvider.ProviderKind kind = AuthProvider.ProviderKind.ACTIVE_DIRECTORY;

        if (authCount > 0)
        {
            // Only the first group is looked at, and its primary config decides the flow.
            AuthProviderGroup providerGroup = configurationList.get(0);
            authConfig = FileBrowserUtils.findPrimary(providerGroup);
        }

        // The directory screen is chosen when the server reports neither providers nor
        // configurations, exactly one directory-kind provider, or one group whose primary config
        // is directory-kind.
        if ((providerCount == 0 && authCount == 0) ||
                (providerCount == 1 && providerList.get(0).getKind() == kind) ||
                (authCount == 1 && authConfig != null && authConfig.getKind().equals(kind)))
        {
            adFlow = true;
        }

        // A certificate-based primary config always goes to the provider selection screen, even
        // when it is directory-kind.
        if (adFlow && authConfig != null && authConfig.getAuthType().equals(AuthMethod.AuthProviderType.CERTIFICATE_BASED))
        {
            adFlow = false;
        }

        Intent intent;
        if (adFlow)
        {
            intent = new Intent(this, RegistrationActiveDirectoryActivity.class);
        }
        else
        {
            intent = new Intent(this, RegistrationSelectProviderActivity.class);
        }


        // Both target screens get the same extras. "providerName" is added only for the directory
        // screen.
        intent.putExtra("providerList", new ProviderList(providerList));
        intent.putExtra("configurationList", new ConfigurationList(configurationList));
        intent.putExtra("appRestrictionsBundle", appRestrictions);
        intent.putExtra("disableBackButton", disableBackButton);
        intent.putExtra("reauthFlow", reauthFlow);
        if (adFlow)
        {
            if (authConfig != null)
            {
                // The domain comes from the primary config if there is one, otherwise from the
                // single provider. With neither, it stays empty.
                adDomain = authConfig.getProviderName();
            }
            else if (providerCount == 1)
            {
                adDomain = providerList.get(0).getName();
            }
            // A preferred config that differs from the domain, ignoring case, stops here with an
            // app-closing dialog. For example, "corp" matches "CORP", but an empty domain never
            // matches a non-empty preference.
            if (!TextUtils.isEmpty(preferredAuthConfig) && !adDomain.equalsIgnoreCase(preferredAuthConfig))
            {
                new AppClosedDialog(RegistrationActivity.this, R.string.issue_with_preferred_auth)
                        .show();
                return;
            }
            intent.putExtra("providerName", adDomain);
        }
        startActivity(intent);
    }

    /**
     * Launches the {@link DirectoryListingActivity} if we already have a server and are registered.
     */
    private void openDirectoryList()
    {
        Intent intent = new Intent(this, DirectoryListingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Update the button depending on whether the input fields have any text or not.
     */
    private void updateOkButton()
    {
        boolean canEnable = serverUrlField.getText().toString().trim()
                .length() > 0;
        okButton.setEnabled(canEnable);
    }

    //=============================================================================================
    // TextWatcher Interface
    //=============================================================================================

    @Override
    public void beforeTextChanged(CharSequence sequence, int i, int i2, int i3)
    {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int i, int i2, int i3)
    {
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // call this method every time the text is modified.
        updateOkButton();
    }


    /**
     * Reads the hostname from a URL or hostname and converts it to its ASCII form.
     *
     * @param url
     *         the url or hostname
     * @return the ASCII hostname, with the port when one was typed
     * @throws UnknownHostException
     *         if no hostname can be found or converted
     */
    private String extractHost(String url) throws UnknownHostException
    {
        // This machine's own name has no top-level domain, which WEB_URL asks for.
        if (url.matches("localhost(:\\d{1,5})?"))
        {
            return url;
        }
        // find() accepts a URL anywhere in the text. Text with no match at all is reported as an
        // unknown host.
        Matcher m = Patterns.WEB_URL.matcher(url);
        if (m.find())
        {
            String hostname = m.group(3);
            // Group 2 ends with the host and the port, if any, that follows it.
            String port = m.group(2).substring(m.group(2).lastIndexOf(hostname) + hostname.length());
            try
            {
                // A conversion failure is rethrown as UnknownHostException, so callers handle a
                // single error type.
                return DomainNames.toAsciiDomain(hostname) + port;
            }
            catch (CryptoException e)
            {
                throw new UnknownHostException();
            }
        }

        throw new UnknownHostException();
    }

}
