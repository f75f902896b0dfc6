/*
 * Finishes browser-based login once the user returns to the app. Pressing OK sends the server,
 * nonce and provider ID that client initialization stored in AppSettings through
 * RegisterWithAuthTokenTask. On success, the task is replaced by the directory listing; on
 * failure, an error is shown.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.AuthenticationException;
import com.quanoren.aw.android.api.exception.GenericApiError;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.ui.task.RegisterWithAuthTokenTask;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.TaggedLogger;

import sg.edu.nus.nbox.R;

public class SAMLActivity extends AppCompatActivity implements View.OnClickListener {

  private static final TaggedLogger log = TaggedLogger.forTag("SAMLActivity");

  private AppSettings settings;
  private Button loginButton;

  /**
   * The OK button is the only control wired up; nothing is sent until it is pressed.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_saml_auth);
    getSupportActionBar().setIcon(R.drawable.up);

    settings = AppSettings.getInstance(getApplicationContext());

    loginButton = (Button) findViewById(R.id.btnOK);

    loginButton.setOnClickListener(this);
  }

  @Override public void onClick(View view) {
    switch(view.getId()) {
      case R.id.btnOK:
        // The provider ID and nonce are the values stored by the last client initialization.
        // parseLong throws if the stored ID is null or not a decimal number.
        authenticateSaml(settings.getServer(), settings.getNonce(), Long.parseLong(settings.getProviderId()), true);
        break;
      default:
        break;
    }
  }

  /**
   * Runs RegisterWithAuthTokenTask asynchronously with the stored values. tryAgain permits one
   * repeat call with the same arguments and tryAgain false; any other failure is shown under the
   * samlAuthenticate message key.
   */
  private void authenticateSaml(final String server, final String nonce, final long providerId,
                                final boolean tryAgain) {
    RegisterWithAuthTokenTask task = new RegisterWithAuthTokenTask(new TaskCallback<Void>() {
      @Override public void onSuccess(Void value) {
        openDirectoryListing();
      }

      @Override public void onError(AnywhereException ex) {
        if (ex instanceof ApiError) ex = new GenericApiError(ex);
        // Retry once when the server rejects the input and reports a different API version
        if (tryAgain && ex instanceof AuthenticationException &&
            ((AuthenticationException) ex).getErrorResponse().getError().equals("invalid_input") &&
            AppSettings.getInstance(getApplicationContext()).getApiVersion() != ((AuthenticationException) ex).getApiVersion()) {
          authenticateSaml(server, nonce, providerId, false);
        }
        else {
          UiExceptionHandler.showErrorMessage(SAMLActivity.this, "samlAuthenticate", ex.getErrorCode(), ex);
        }
      }
    }, server, nonce, providerId, this);

    task.execute();
  }

  /**
   * Clears the current task so that back from the listing does not return to this screen, then
   * finishes this activity.
   */
  private void openDirectoryListing() {
    Intent intent = new Intent(this, DirectoryListingActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }
}
