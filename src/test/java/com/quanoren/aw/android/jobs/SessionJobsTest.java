/*
 * Covers what happens to a registered device when the stub server withdraws its session. After
 * tokens are revoked, the app asks for the password and retries. It signs the device out when the
 * client record is gone or the stored server system id no longer matches. Deregistering from the
 * Settings tab is covered too. Each test starts from register(), triggers a server call with
 * refresh() or a settings action, then reads dialogs through dialogText() and checks AppSettings.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.JobTest;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.ui.activity.RegistrationActivity;

import org.junit.Test;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;
import org.robolectric.shadows.ShadowDialog;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A6, A7 and A8: signing in again, being signed out by the server, deregistering. */
public class SessionJobsTest extends JobTest {
    /**
     * Reuses the dialog reader from CheckServerJobTest, so both tests compare dialog text in the
     * same line-by-line format.
     */
    private static String dialogText() throws Exception {
        return CheckServerJobTest.dialogText();
    }

    private static void refresh(Activity files) throws Exception {
        // Clearing Robolectric's dialog record first means later dialog lookups see only what this
        // refresh raised, not a dialog left over from registration.
        ShadowDialog.reset();
        shadowOf(files).clickMenuItem(R.id.menu_refresh);
        AppRunner.waitFor(() -> true);
    }

    @Test
    public void aRefusedSessionAsksForThePasswordAndRetries() throws Exception {
        Activity files = register();
        String token = AppSettings.getInstance(files).getOAuthToken();
        server.revokeTokens();
        // A file added after sign-in can appear in the listing only if the request retried after
        // signing in again really reached the server.
        new File(served, "Notes.txt").createNewFile();
        refresh(files);
        Dialog auth = dialog();
        assertTrue(dialogText().startsWith("Sign in again\nPassword\n"));
        // Tapping OK with the password field still empty brings up the error checked next; closing
        // that error leaves the prompt open for the second attempt.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error\nEnter your user name and password.\nClose\n", dialogText());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        ((EditText) auth.findViewById(R.id.txtPassword)).setText("wonderland");
        ((AlertDialog) auth).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> !auth.isShowing());
        // A different token shows the prompt signed in afresh instead of reusing the revoked one.
        assertNotEquals(token, AppSettings.getInstance(files).getOAuthToken());
        AppRunner.waitFor(() -> AppRunner.visibleText(files).contains("Notes.txt"));
    }

    @Test
    public void aForgottenClientSignsTheDeviceOut() throws Exception {
        Activity files = register();
        server.removeClients();
        refresh(files);
        assertEquals("Device deregistered\nThis device is no longer registered with the server.\nClose\n", dialogText());
        // The registration is already cleared while the notice is still showing; closing the
        // notice then finishes the listing screen.
        assertFalse(AppSettings.getInstance(files).isRegistered());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(files.isFinishing());
    }

    @Test
    public void aChangedServerSystemIdSignsTheDeviceOutOnSignIn() throws Exception {
        Activity files = register();
        // As if the server had been replaced since the last sign-in.
        AppSettings.getInstance(files).setServerSystemId("replaced-system");
        server.revokeTokens();
        refresh(files);
        Dialog auth = dialog();
        ((EditText) auth.findViewById(R.id.txtPassword)).setText("wonderland");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        AppRunner.waitFor(() -> !auth.isShowing());
        assertEquals("Device deregistered\nThis device is no longer registered with the server.\nClose\n", dialogText());
        assertFalse(AppSettings.getInstance(files).isRegistered());
    }

    @Test
    public void deregisteringFromSettingsForgetsTheDevice() throws Exception {
        AppCompatActivity files = (AppCompatActivity) register();
        ((ViewGroup) files.findViewById(R.id.bottom_navigation)).getChildAt(2).performClick();
        AppRunner.waitFor(() -> true);
        Fragment settings = files.getSupportFragmentManager().findFragmentById(R.id.directoryList);
        // The token is kept before deregistering, so the server can afterwards be asked directly
        // whether it still honours it.
        String token = AppSettings.getInstance(files).getOAuthToken();
        ((PreferenceFragmentCompat) settings).findPreference("deregisterDevice").performClick();
        assertTrue(dialogText().startsWith("Deregister device\n"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(files.isFinishing());
        assertFalse(AppSettings.getInstance(files).isRegistered());
        // A 403 answer means the server no longer accepts the old token.
        assertEquals(403, askServerWith(token));

        Activity next = AppRunner.launch();
        assertTrue(next instanceof RegistrationActivity);
        // A fresh launch goes back to registration with the server field left empty.
        assertEquals("", ((EditText) next.findViewById(R.id.txtServer)).getText().toString());
    }

    /** The status the server answers a listing of its file systems with, for this access token. */
    private int askServerWith(String token) throws Exception {
        // Trusts only the stub server's certificate, so the request reaches the same server the
        // app used; try-with-resources closes the response once its status code is read.
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(server.certificate()).build();
        OkHttpClient http = new OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
        try (Response r = http.newCall(new Request.Builder().url("https://" + address() + "/mobile/api/fileSystems")
                .header("Authorization", "Bearer " + token).build()).execute()) {
            return r.code();
        }
    }
}
