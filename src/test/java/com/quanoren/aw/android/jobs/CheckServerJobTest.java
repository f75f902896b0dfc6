/*
 * Drives the registration screen through its two steps: checking the server's address, then
 * signing in. It checks the error dialogs, the state of the buttons and what the app keeps.
 * signInScreen always accepts the stub server's untrusted certificate first. dialogText waits for
 * a dialog that has text, so a progress dialog shown while the server is asked is passed over.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.JobTest;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.ui.activity.RegistrationActiveDirectoryActivity;
import com.quanoren.aw.android.ui.activity.RegistrationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs A1 and A2: the user types the server's address and taps OK, then signs in. */
public class CheckServerJobTest extends JobTest {
    /** The text of the dialog on screen, once one with text shows (not a progress dialog). */
    static String dialogText() throws Exception {
        // dialog() is fetched again on each poll, so a text dialog that replaces a progress dialog
        // is picked up.
        AppRunner.waitFor(() -> dialog().isShowing() && !AppRunner.visibleText(dialog().getWindow().getDecorView()).isEmpty());
        return AppRunner.visibleText(dialog().getWindow().getDecorView());
    }

    private Activity signInScreen() throws Exception {
        Activity screen = AppRunner.launch();
        type(screen, R.id.txtServer, address());
        tap(screen, R.id.btnOK);
        String shown = dialogText();
        // The shown text is the failure message, so a wrong dialog is visible in the report.
        assertTrue(shown, shown.startsWith("Untrusted certificate\n"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        return nextScreen(screen);
    }

    @Test
    public void checkingTheServerTrustsItsCertificateAndOpensItsSignIn() throws Exception {
        Activity screen = signInScreen();

        assertTrue(screen instanceof RegistrationActiveDirectoryActivity);
        // The sign-in screen lists the address first, then the directory field's label.
        assertTrue(AppRunner.visibleText(screen).startsWith(address() + "\nDirectory\n"));
        assertNotNull(AppSettings.getInstance(screen).getServerCertificates());
    }

    @Test
    public void aBlankHostlessOrUnreachableAddressIsRefused() throws Exception {
        Activity screen = AppRunner.launch();
        // Spaces alone leave OK disabled; no request is made.
        type(screen, R.id.txtServer, "   ");
        assertFalse(screen.findViewById(R.id.btnOK).isEnabled());

        // Text that is not a usable address gets the "not valid or cannot be reached" error.
        type(screen, R.id.txtServer, "no server here");
        tap(screen, R.id.btnOK);
        assertEquals("Error\nThe server address is not valid or the server cannot be reached.\nClose\n", dialogText());
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // Stopping the server makes a well-formed address unreachable. Resetting ShadowDialog
        // forgets the earlier error dialog, so dialogText waits for the new one.
        server.stop();
        ShadowDialog.reset();
        type(screen, R.id.txtServer, address());
        tap(screen, R.id.btnOK);
        assertEquals("Error\nThe server cannot be reached. Check the address and the network.\nClose\n", dialogText());
        // After the error, OK is enabled again so the user can retry.
        assertTrue(screen.findViewById(R.id.btnOK).isEnabled());
    }

    @Test
    public void aWrongPasswordIsRefusedAndCleared() throws Exception {
        Activity screen = signInScreen();
        // A blank user name keeps the Register button disabled.
        type(screen, R.id.txtUsername, "  ");
        assertFalse(screen.findViewById(R.id.btnRegister).isEnabled());

        type(screen, R.id.txtUsername, "alice");
        type(screen, R.id.txtPassword, "looking-glass");
        tap(screen, R.id.btnRegister);
        assertEquals("Error\nThe user name or password is wrong.\nClose\n", dialogText());
        // A wrong password empties the password field and leaves the app unregistered.
        assertEquals("", ((TextView) screen.findViewById(R.id.txtPassword)).getText().toString());
        assertFalse(AppSettings.getInstance(screen).isRegistered());
    }

    @Test
    public void leavingTheSignInUnfinishedShowsTheFormAgainOnTheNextStart() throws Exception {
        // Stops after accepting the certificate, with sign-in not done.
        signInScreen();

        // A fresh launch returns to the server form with the checked address already filled in.
        Activity next = AppRunner.launch();
        assertTrue(next instanceof RegistrationActivity);
        assertEquals(address(), ((TextView) next.findViewById(R.id.txtServer)).getText().toString());
    }
}
