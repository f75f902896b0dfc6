/*
 * Drives a full registration against the stub server through the inherited register() helper. It
 * then checks that the app lands on the file listing and that Welcome.txt from the served folder
 * shows up. Finally it checks that AppSettings now holds the registered flag, the user id and the
 * server address.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.JobTest;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegisterJobTest extends JobTest {
    @Test
    public void signingInOpensTheServersFiles() throws Exception {
        Activity screen = register();

        assertTrue(screen instanceof DirectoryListingActivity);
        AppRunner.waitFor(() -> AppRunner.visibleText(screen).contains("Welcome.txt"));
        AppSettings settings = AppSettings.getInstance(screen);
        assertTrue(settings.isRegistered());
        assertEquals("1001", settings.getUserId());
        assertEquals(address(), settings.getServer());
    }
}
