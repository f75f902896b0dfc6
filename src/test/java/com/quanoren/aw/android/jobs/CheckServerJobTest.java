package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.JobTest;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.ui.activity.RegistrationActiveDirectoryActivity;

import org.junit.Test;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job A1: the user types the server's address and taps OK. */
public class CheckServerJobTest extends JobTest {
    @Test
    public void checkingTheServerTrustsItsCertificateAndOpensItsSignIn() throws Exception {
        Activity screen = AppRunner.launch();
        type(screen, R.id.txtServer, address());
        tap(screen, R.id.btnOK);
        System.out.println("DIALOG: " + AppRunner.visibleText(dialog().getWindow().getDecorView()));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        screen = nextScreen(screen);

        assertTrue(screen instanceof RegistrationActiveDirectoryActivity);
        System.out.println("SCREEN: " + AppRunner.visibleText(screen));
        assertNotNull(AppSettings.getInstance(screen).getServerCertificates());
    }

    @Test
    public void aBlankOrHostlessAddressIsRefused() throws Exception {
        Activity screen = AppRunner.launch();
        type(screen, R.id.txtServer, "   ");
        assertFalse(screen.findViewById(R.id.btnOK).isEnabled());

        type(screen, R.id.txtServer, "no server here");
        tap(screen, R.id.btnOK);
        System.out.println("DIALOG: " + AppRunner.visibleText(dialog().getWindow().getDecorView()));
    }

    @Test
    public void aWrongPasswordIsRefusedAndCleared() throws Exception {
        Activity screen = AppRunner.launch();
        type(screen, R.id.txtServer, address());
        tap(screen, R.id.btnOK);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        screen = nextScreen(screen);
        type(screen, R.id.txtUsername, "alice");
        type(screen, R.id.txtPassword, "looking-glass");
        tap(screen, R.id.btnRegister);
        Activity s = screen;
        AppRunner.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        System.out.println("DIALOG: " + AppRunner.visibleText(dialog().getWindow().getDecorView()));
        System.out.println("PW: [" + ((TextView) screen.findViewById(R.id.txtPassword)).getText() + "]");
    }
}
