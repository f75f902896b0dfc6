package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.AuthenticationException;
import com.quanoren.aw.android.api.exception.GenericApiError;
import com.quanoren.aw.android.ui.task.StringArgTask;
import com.quanoren.aw.android.ui.task.RegisterTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;

import sg.edu.nus.nbox.R;

/**
 * This activity allows the user to enter their Active Directory details and then try to register
 * with the server.
 * <p>
 * If the registration fails with an invalid input error whose error code differs from the last
 * recorded one, {@link #register(String, String, String, boolean)} retries once. Any other
 * failure shows an error message.
 * <p>
 * If the registration succeeds, this activity starts the {@link DirectoryListingActivity}.
 */
public class RegistrationActiveDirectoryActivity extends AppCompatActivity implements TextWatcher,
        View.OnClickListener
{
    private static final TaggedLogger LOG = TaggedLogger.forTag("ADLoginActivity");

    /**
     * AppSettings is our interface with persisted application state.
     */
    private AppSettings settings;

    // Widget declarations.
    private TextView serverView;
    private TextView domainView;
    private EditText usernameField;
    private EditText passwordField;
    private Button registerButton;
    private Button backButton;
    /**
     * Set from the "disableBackButton" extra. While it is true, onBackPressed ignores both the
     * back key and the back button.
     */
    private boolean backButtonDisabled;

    /**
     * {@inheritDoc}
     * <p>
     * Activity initialization.
     * <p>
     * Inflates the layout and locates the input fields. Enables/disables the button
     * appropriately.
     *
     * @param savedInstanceState
     *         passed to the superclass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String adDomain = intent.getStringExtra("providerName");
        backButtonDisabled = intent.getBooleanExtra("disableBackButton", false);


        setContentView(R.layout.activity_ad_login);
        getSupportActionBar().setIcon(R.drawable.up);

        settings = AppSettings.getInstance(getApplicationContext());
        String serverHost = settings.getServer();

        serverView = (TextView) findViewById(R.id.txtServer);
        domainView = (TextView) findViewById(R.id.txtDomain);
        usernameField = (EditText) findViewById(R.id.txtUsername);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        registerButton = (Button) findViewById(R.id.btnRegister);
        backButton = (Button) findViewById(R.id.btnBack);

        usernameField.addTextChangedListener(this);
        registerButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        serverView.setText(serverHost);
        domainView.setText(adDomain);
        // Pre-fills the username that onPause saved on an earlier visit while the app was still
        // unregistered.
        usernameField.setText(settings.getUsername());
        // Checked explicitly so the button state is right before any edit is made.
        updateRegisterButton();
        // The password is never restored. It is cleared here, on pause, and right after it is read
        // for a click.
        passwordField.getText().clear();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        getSupportActionBar().setDisplayHomeAsUpEnabled(!backButtonDisabled);
        // Applied on every resume from the flag read in onCreate.
        backButton.setEnabled(!backButtonDisabled);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        passwordField.getText().clear();

        // Once the app is registered, the stored username is left alone; only an unregistered
        // user's typed name is kept.
        if (!settings.isRegistered())
        {
            settings.setUsername(usernameField.getText().toString());
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Routed through onBackPressed so that the disabled-back rule applies here as well.
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnRegister:
                // Stays disabled while the request runs. Only the error path re-enables it,
                // through updateRegisterButton; success leaves this screen.
                registerButton.setEnabled(false);
                String serverHost = settings.getServer();
                // The username is trimmed, but the password is sent exactly as typed.
                String username = usernameField.getText().toString().trim();
                String password = passwordField.getText().toString();
                // The field is emptied at once; after this the password is held only by the task
                // and the retry closure.
                passwordField.getText().clear();
                register(serverHost, username, password, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        if (backButtonDisabled)
        {
            LOG.log(LogLevel.INFO, "Back button has been disabled.");
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Attempt to register with the server. If the server reports invalid input with an error code
     * that differs from the last recorded one, the registration is retried once; otherwise the
     * error is shown to the user.
     *
     * @param serverHost
     *         the server host name and optional port.
     * @param username
     *         the user-entered username.
     * @param password
     *         the user-entered password.
     * @param canRetry
     *         true if a failed attempt may still be retried.
     */
    private void register(final String serverHost, final String username, final String password, final boolean canRetry)
    {
        RegisterTask task = new RegisterTask(new TaskCallback<Void>()
        {
            @Override
            public void onSuccess(Void result)
            {
                // A successful login here records the user/password provider type and clears any
                // certificate alias.
                settings.setAuthProviderType(AuthMethod.AuthProviderType.USER_PASSWORD);
                settings.setCertificateAlias(null);
                Intent intent = getIntent();
                boolean reauthFlow = intent.getBooleanExtra("reauthFlow", false);
                // In a re-authentication flow, the login-required flag is reset only after a
                // success.
                if (reauthFlow)
                    settings.setReauthenticating(false);
                openDirectoryListing();
            }

            @Override
            public void onError(AnywhereException error)
            {
                if (error instanceof ApiError)
                {
                    // ApiError instances are wrapped in GenericApiError before the retry check and
                    // the message lookup below.
                    error = new GenericApiError(error);
                }

                // A retry needs all of these: canRetry is true, an AuthenticationException whose
                // response error is "invalid_input", and a stored API version different from the one
                // the request was sent with. The retry passes canRetry as false, so at most two attempts run.
                if (canRetry && error instanceof AuthenticationException && ((AuthenticationException) error).getErrorResponse().getError().equals("invalid_input")
                        && AppSettings.getInstance(getApplicationContext()).getApiVersion() != ((AuthenticationException) error).getApiVersion())
                {
                    register(serverHost, username, password, false);
                }
                else
                {
                    UiExceptionHandler.showErrorMessage(RegistrationActiveDirectoryActivity.this,
                            StringArgTask.AuthMode.REGISTRATION.toString().toLowerCase(), error.getErrorCode(), error);

                    // Re-enables the button only if the server text and the trimmed username are
                    // still non-empty.
                    updateRegisterButton();
                }
            }
        }, serverHost, username, password, this);
        task.execute();
    }

    /**
     * Launches the {@link DirectoryListingActivity} in a new, cleared task and finishes this
     * activity.
     */
    private void openDirectoryListing()
    {
        Intent intent = new Intent(this, DirectoryListingActivity.class);
        // NEW_TASK together with CLEAR_TASK drops the registration screens from the back stack, so
        // back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Update the button depending on whether the input fields have any text or not.
     */
    private void updateRegisterButton()
    {
        // Whitespace-only text counts as empty in both fields.
        boolean canEnable = serverView.getText().toString().trim()
                .length() > 0
                && usernameField.getText().toString().trim().length() > 0;
        registerButton.setEnabled(canEnable);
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
        updateRegisterButton();
    }
}
