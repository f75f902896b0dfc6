package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.SessionExpiredException;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.ui.activity.SaveToAnywhereActivity;
import com.quanoren.aw.android.ui.task.FetchAccessTokenTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.android.util.NetworkUtils;
import com.quanoren.aw.android.util.NetworkUtils.NetworkType;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.TaggedLogger;

import sg.edu.nus.nbox.R;

/**
 * Re-authentication dialog. It asks the server for a new nonce in place of the stored one, saves
 * it, and opens the redirect URL built from it in a browser.
 */
public class SamlAuthDialog extends BaseDialog {
    private static final TaggedLogger log = TaggedLogger.forTag("SamlAuthDialog");

    private AlertDialog dialog;
    private final AuthenticationCallback listener;

    /**
     * Constructs a new instance with the provided parameters.
     *
     * @param activity The context for which to display the dialog.
     * @param listener The listener to notify of the authentication result.
     */
    public SamlAuthDialog(AppCompatActivity activity, AuthenticationCallback listener) {
        super(activity, R.drawable.ic_alert_dialog, R.string.authenticationDialog_title);
        this.listener = listener;
    }

    private AlertDialog showDetails(String url) {
        final View detailView = activity.getLayoutInflater().inflate(R.layout.reauth_saml_detail_dialog,null);
        final TextView txtUrl = (TextView) detailView.findViewById(R.id.txtInfoUrl);
        txtUrl.setText(url);

        builder.setView(detailView);
        return builder.show();
    }

    public void show() {
        View messageView = activity.getLayoutInflater().inflate(R.layout.reauth_saml_dialog,null);
        builder.setView(messageView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.authenticationDialog_reauthButton,null);
        // A Cancel button is offered only in SaveToAnywhereActivity. Elsewhere the only action is
        // to re-authenticate.
        if (activity instanceof SaveToAnywhereActivity) {
            builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel(); // Let the listener know that the user cancelled
                }
            });
        }

        dialog = builder.show();
        // We need to override the default behavior to prevent dismissing the dialog when the
        // button is clicked.
        Button btnReauth = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnReauth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                final AppSettings settings = AppSettings.getInstance(activity);
                final String nonce = settings.getNonce();
                // The stored token ID must parse as a long, or parseLong throws here, before the
                // network check.
                final long tokenId =Long.parseLong(settings.getProviderId());

                    if (NetworkUtils.getNetworkType(activity).equals(NetworkType.NONE)) {

                        MessageDialog msgDialog = new MessageDialog(activity, activity.getString(R.string.authenticationDialog_networkNotAvailableMessage),false);
                        msgDialog.show();

                    } else {

                        // An empty stored nonce shows the invalid-token message without sending a
                        // request.
                        if (nonce.length()>0) {
                            FetchAccessTokenTask task = new FetchAccessTokenTask(new TaskCallback<String>() {

                                @Override
                                public void onSuccess(String resp) {

                                    dialog.dismiss(); // Close the original modal before
                                    // anything else happens.

                                    settings.setNonce(resp);
                                    // The new nonce is saved first. onSuccess is reported once the
                                    // browser is launched, not when the login itself finishes, and
                                    // not at all when no redirect URL could be built.
                                    if (SamlAuthDialog.this.launchSamlLogin(tokenId,resp)) {
                                        listener.onSuccess();
                                    }
                                }

                                @Override
                                public void onError(AnywhereException error) {

                                    // A session expiry closes the dialog and reports the expiry
                                    // with the stored user name. Any other error leaves the dialog
                                    // open so the user can retry.
                                    if (error instanceof SessionExpiredException) {

                                        dialog.dismiss();
                                        UiExceptionHandler.handleException(activity,
                                                new SessionExpiredException(settings.getApiVersion()));
                                    } else {

                                        UiExceptionHandler.showErrorMessage(activity, "samlAuthentication", error.getErrorCode(), error);
                                    }
                                }
                            }, settings.getServer(),tokenId, activity);
                            task.execute();
                        } else {

                            MessageDialog msgDialog = new MessageDialog(activity, activity.getString(R.string.authentication_invalid_token),false);
                            msgDialog.show();
                        }

                    }

            }
        });
    }

    /**
     * @return false when no redirect URL could be built; the error is then shown and no browser
     *         is started.
     */
    private boolean launchSamlLogin(long tokenId,String samlNonce) {

        String redirectUrl ="";

        try {

            redirectUrl = RestWrapper.buildSamlRedirectUrl(activity, tokenId, samlNonce);

        }catch (ApiError e)
        {
            UiExceptionHandler.showErrorMessage(activity, "redirectError", e.getErrorCode(), e);
            return false;
        }

        // The redirect URL is shown in a details dialog from the shared builder before the browser
        // intent is started.
        showDetails(redirectUrl);

        Intent urlintent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));

        activity.startActivity(urlintent);


        return true;
    }
}
