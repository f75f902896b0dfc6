/*
 * Starts the app from its launcher and checks that the first screen is RegistrationActivity, with
 * the server field visible and OK disabled before any address has been typed.
 */
package com.quanoren.aw.android;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.quanoren.aw.android.ui.activity.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherReachesTheRegistrationScreen() throws Exception {
        Activity screen = AppRunner.launch();

        // A different first screen fails here, before the casts below could throw a less telling
        // ClassCastException.
        assertTrue(screen instanceof RegistrationActivity);
        assertTrue(((EditText) screen.findViewById(R.id.txtServer)).isShown());
        assertFalse(((Button) screen.findViewById(R.id.btnOK)).isEnabled());
    }
}
