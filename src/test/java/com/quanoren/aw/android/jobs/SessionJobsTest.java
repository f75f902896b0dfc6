package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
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
import org.robolectric.shadows.ShadowDialog;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A6, A7 and A8: signing in again, being signed out by the server, deregistering. */
public class SessionJobsTest extends JobTest {
    private static String dialogText() throws Exception {
        return AppRunner.visibleText(dialog().getWindow().getDecorView());
    }

    private static void refresh(Activity files) throws Exception {
        ShadowDialog.reset();
        shadowOf(files).clickMenuItem(R.id.menu_refresh);
        AppRunner.waitFor(() -> true);
    }

    @Test
    public void aRefusedSessionAsksForThePasswordAndRetries() throws Exception {
        Activity files = register();
        String token = AppSettings.getInstance(files).getOAuthToken();
        server.revokeTokens();
        new File(served, "Notes.txt").createNewFile();
        refresh(files);
        Dialog auth = dialog();
        assertTrue(dialogText().startsWith("Sign in again\nPassword\n"));
        ((EditText) auth.findViewById(R.id.txtPassword)).setText("wonderland");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        AppRunner.waitFor(() -> !auth.isShowing());
        assertNotEquals(token, AppSettings.getInstance(files).getOAuthToken());
        AppRunner.waitFor(() -> AppRunner.visibleText(files).contains("Notes.txt"));
    }

    @Test
    public void aForgottenClientSignsTheDeviceOut() throws Exception {
        Activity files = register();
        server.removeClients();
        refresh(files);
        System.out.println("DIALOG: " + dialogText());
        assertFalse(AppSettings.getInstance(files).isRegistered());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(files.isFinishing());
    }

    @Test
    public void deregisteringFromSettingsForgetsTheDevice() throws Exception {
        AppCompatActivity files = (AppCompatActivity) register();
        ((ViewGroup) files.findViewById(R.id.bottom_navigation)).getChildAt(2).performClick();
        AppRunner.waitFor(() -> true);
        Fragment settings = files.getSupportFragmentManager().findFragmentById(R.id.directoryList);
        ((PreferenceFragmentCompat) settings).findPreference("deregisterDevice").performClick();
        System.out.println("DIALOG: " + dialogText());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(files.isFinishing());
        assertFalse(AppSettings.getInstance(files).isRegistered());

        Activity next = AppRunner.launch();
        assertTrue(next instanceof RegistrationActivity);
        System.out.println("SCREEN: " + AppRunner.visibleText(next));
        assertEquals("", ((EditText) next.findViewById(R.id.txtServer)).getText().toString());
    }
}
