/*
 * Shared base for tests that walk through a user's job on screen. Each test gets a fresh copy of
 * stubs/server/data served by a StubServer on a port of its own, which is stopped after the test.
 * The static helpers type into fields, tap views and dialog buttons, and follow the app to the
 * next screen. Each tap is followed by a wait, so the next step sees the work the tap started.
 * register() chains these helpers through the server and sign-in screens, so subclasses can start
 * from the file list.
 */
package com.quanoren.aw.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import sg.edu.nus.nbox.R;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run a user's job: the app started from its launcher against the server
 * stand-in, started in-process on a free port over a copy of its sample folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * A new folder for each test, removed by JUnit afterwards, so no test sees another's changes
     * to the served files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected StubServer server;
    protected File served;

    @Before
    public void startServer() throws Exception {
        served = temp.newFolder("served");
        // The server works on a copy, so tests that add or delete served files never touch the
        // sample folder in stubs.
        FileUtils.copyDirectory(new File("stubs/server/data"), served);
        // Port 0 lets the server pick a free port; address() reads back the port it chose.
        server = StubServer.start(0, served, new File("stubs/server/users.properties"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String address() {
        return "localhost:" + server.port();
    }

    /** Types text into a field of the screen. */
    protected static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Taps a view of the screen and lets what it starts run. */
    protected static void tap(Activity screen, int view) throws Exception {
        screen.findViewById(view).performClick();
        // The condition holds at once; the call is there for the wait, which lets the work the
        // click started run before the next step.
        AppRunner.waitFor(() -> true);
    }

    /** The dialog on screen now, once one shows. */
    protected static Dialog dialog() throws Exception {
        // The dialog may only appear after background work, so this waits until the latest dialog
        // exists and is showing, not just created.
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the alert dialog on screen. */
    protected static void tapDialog(int which) throws Exception {
        ((AlertDialog) dialog()).getButton(which).performClick();
        AppRunner.waitFor(() -> true);
    }

    /** Waits until the screen starts another one, and returns that one. */
    protected static Activity nextScreen(Activity screen) throws Exception {
        // Waits until an activity start has been queued on the application, then hands the current
        // screen to AppRunner.follow to get the started one.
        AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppRunner.follow(screen);
    }

    /**
     * Jobs A1 and A2 as a user does them: types the server's address, accepts its certificate and
     * signs in as alice; returns the file list reached.
     */
    protected Activity register() throws Exception {
        Activity screen = AppRunner.launch();
        type(screen, R.id.txtServer, address());
        tap(screen, R.id.btnOK);
        // The positive button of the dialog that appears after OK, which is how the server's
        // certificate is accepted.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The sign-in screen comes from the registration screen, so its fields can only be typed
        // once it has been followed.
        screen = nextScreen(screen);
        type(screen, R.id.txtUsername, "alice");
        type(screen, R.id.txtPassword, "wonderland");
        tap(screen, R.id.btnRegister);
        return nextScreen(screen);
    }
}
