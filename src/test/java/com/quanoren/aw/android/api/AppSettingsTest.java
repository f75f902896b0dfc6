/*
 * Tests how AppSettings stores the registration parts and reports on them. Each test starts with
 * the cached instance cleared through reflection, so state can only come from what AppSettings
 * stored earlier, as it would after a restart. The checks cover storing every part, leaving one
 * out, clearing everything, a remote deregistration and a new sign-in after it.
 */
package com.quanoren.aw.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The registration state the launch, the REST calls and the forced sign-out read from AppSettings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSettingsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Done before every test, since the singleton would otherwise outlive the previous test
        // under Robolectric.
        forgetInstance();
    }

    /** Drops the cached instance, as a new process would start without it. */
    private static void forgetInstance() throws Exception {
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** What HcpAnywhereApplication.completeRegistration stores, part by part; skip leaves one out. */
    private void register(AppSettings settings, int skip) {
        // skip picks the part left out: 0 server, 1 token, 2 client id, 3 user id, 4 root file
        // system id; -1 matches none, so every part is stored.
        if (skip != 0) settings.setServerUrl("localhost:8443");
        if (skip != 1) settings.setAccessToken("token");
        if (skip != 2) settings.setClientId("client-1");
        if (skip != 3) settings.setUserId("user-1");
        if (skip != 4) settings.setRootFileSystemId(42L);
    }

    @Test
    public void registrationIsKeptAcrossInstancesAndClearForgetsIt() throws Exception {
        register(AppSettings.getInstance(app), -1);

        // A new instance must read the values back from storage; values held only in the old
        // object's fields would be lost here.
        forgetInstance();
        AppSettings settings = AppSettings.getInstance(app);
        assertTrue(settings.isRegistered());
        assertEquals("localhost:8443", settings.getServer());
        assertEquals(42L, settings.getSystemId());

        // clear must also wipe storage: a fresh instance made after it still reports nothing
        // registered and no server or token.
        settings.clear();
        forgetInstance();
        settings = AppSettings.getInstance(app);
        assertFalse(settings.isRegistered());
        assertNull(settings.getServer());
        assertNull(settings.getOAuthToken());
    }

    @Test
    public void registrationInfoNeedsEveryPart() {
        AppSettings settings = AppSettings.getInstance(app);
        for (int skip = 0; skip < 5; skip++) {
            // Cleared first on each pass, so the part skipped now is not left over from an earlier
            // pass.
            settings.clear();
            register(settings, skip);
            // With skip 2, for example, the server, token, user and root id are stored but the
            // client id is not, and that alone must make the info incomplete.
            assertFalse("part " + skip + " missing", settings.hasRegistrationInfo());
            assertFalse(settings.isRegistered());
        }
        register(settings, -1);
        assertTrue(settings.hasRegistrationInfo());
    }

    @Test
    public void deregisteredDeviceIsRegisteredAgainByANewSignIn() {
        AppSettings settings = AppSettings.getInstance(app);
        settings.clear();
        register(settings, -1);

        // Marking the device not registered while keeping its data is what counts as remotely
        // deregistered.
        settings.setRegistered(false);
        assertFalse(settings.isRegistered());
        assertTrue(settings.isRemotelyDeregistered());

        // A new token alone brings the device back to registered and clears the deregistered flag.
        settings.setAccessToken("new-token");
        assertTrue(settings.isRegistered());
        assertFalse(settings.isRemotelyDeregistered());

        // resetRegistration drops both flags but keeps the server address for the next sign-in.
        settings.resetRegistration();
        assertFalse(settings.isRegistered());
        assertFalse(settings.isRemotelyDeregistered());
        assertEquals("localhost:8443", settings.getServer());
    }
}
