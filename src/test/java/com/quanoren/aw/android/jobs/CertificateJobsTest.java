/*
 * Drives the registration screen against a stub server that is restarted with a chosen
 * certificate, then checks three results: the dialog text, the certificates kept in AppSettings,
 * and the activity started next. The first four tests cover a self-signed certificate that is
 * accepted, the same certificate refused, an expired certificate, and one signed by an unknown
 * root. The last two sign alice in on a server whose users file turns the device password policy
 * on. They then answer the device-admin or new-password request that the file list sends, and
 * check that refusing it signs the user out.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;
import com.quanoren.aw.android.ui.activity.RegistrationActiveDirectoryActivity;
import com.quanoren.aw.android.ui.activity.ViewInvalidCertificateActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import okhttp3.tls.HeldCertificate;
import sg.edu.nus.nbox.R;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 38 and 39: the server's certificate met on the first call, trusted or refused; and the
 * device password policy that every screen checks once the server turns it on.
 */
public class CertificateJobsTest extends ListJobTest {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86400000, used to place certificate validity
     * windows relative to now.
     */
    private static final long DAY = 86400000L;

    /**
     * The old server is stopped first, then a new one replaces the server field, so every later
     * step of the test talks to the new one. A null cert picks the start overload without a
     * certificate.
     */
    private void restartServer(File users, HeldCertificate cert) throws Exception {
        server.stop();
        server = cert == null ? StubServer.start(0, served, users) : StubServer.start(0, served, users, cert);
    }

    /**
     * Both the common name and the alternative name are localhost, so the subject the app shows
     * reads CN=localhost. Callers add a validity window or a signer before build().
     */
    private static HeldCertificate.Builder localhost() {
        return new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost");
    }

    /** Types the server's address on the registration screen and taps OK; returns that screen. */
    private Activity checkServer() throws Exception {
        Activity screen = AppRunner.launch();
        type(screen, R.id.txtServer, address());
        tap(screen, R.id.btnOK);
        return screen;
    }

    /**
     * Returns all visible text of the current dialog's window, including its title and buttons,
     * which is why callers check with contains rather than equals.
     */
    private static String shownMessage() throws Exception {
        return AppRunner.visibleText(dialog().getWindow().getDecorView());
    }

    @Test
    public void untrustedSelfSignedCertificateIsAcceptedAndKept() throws Exception {
        Activity screen = checkServer();
        // On first contact the app shows the certificate's subject for the user to judge.
        assertTrue(shownMessage().contains("Subject: CN=localhost"));

        // The positive button accepts the certificate.
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // The accepted certificate is kept as the first of the stored server certificates.
        assertEquals(server.certificate(), AppSettings.getInstance(screen).getServerCertificates()[0]);
        assertTrue(nextScreen(screen) instanceof RegistrationActiveDirectoryActivity);
    }

    @Test
    public void refusedCertificateStopsAtTheServerForm() throws Exception {
        Activity screen = checkServer();
        // The negative button refuses the certificate.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);

        // After a refusal the form shows a message naming the server certificate, stores nothing
        // and starts no other screen.
        assertTrue(shownMessage().contains(screen.getString(R.string.server_certificate)));
        assertNull(AppSettings.getInstance(screen).getServerCertificates());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void expiredCertificateIsRejectedAndCanBeViewed() throws Exception {
        // The window runs from ten days ago to one day ago, so the certificate has already expired
        // when the app checks it.
        long now = System.currentTimeMillis();
        restartServer(new File("stubs/server/users.properties"),
                localhost().validityInterval(now - 10 * DAY, now - DAY).build());
        Activity screen = checkServer();
        assertTrue(shownMessage().contains("The server's certificate has expired."));

        // On this dialog the neutral button opens a view of the rejected certificate instead of
        // closing.
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        Activity view = nextScreen(screen);

        assertTrue(view instanceof ViewInvalidCertificateActivity);
        assertTrue(AppRunner.visibleText(view).contains("Subject: CN=localhost"));
        // Delete closes the viewer, and no certificate is stored afterwards.
        tap(view, R.id.btnDelete);
        assertTrue(view.isFinishing());
        assertNull(AppSettings.getInstance(screen).getServerCertificates());
    }

    @Test
    public void certificateOfAnUnknownAuthorityIsRejected() throws Exception {
        // A fresh root that the app has never trusted signs the server's certificate.
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).commonName("Root").build();
        restartServer(new File("stubs/server/users.properties"), localhost().signedBy(root).build());
        Activity screen = checkServer();
        assertTrue(shownMessage().contains("The server's certificate is not issued by a trusted authority."));

        // Here the positive button only closes the message: the app stays on the server form and
        // no next screen is started.
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(shownMessage().contains(screen.getString(R.string.server_certificate)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** Signs alice in on a server whose users file turns the device password policy on. */
    private Activity registerUnderPasswordPolicy() throws Exception {
        // Copies the stub users file with the policy flag flipped. String.replace changes nothing
        // if that exact line is absent, and then the policy would stay off.
        File users = temp.newFile("users.properties");
        FileUtils.writeStringToFile(users, FileUtils.readFileToString(new File("stubs/server/users.properties"),
                StandardCharsets.UTF_8).replace("settings.mdmAndroidForcePin=false", "settings.mdmAndroidForcePin=true"),
                StandardCharsets.UTF_8);
        restartServer(users, null);
        Activity screen = checkServer();
        // Accepts the self-signed certificate, as in the first test.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        screen = nextScreen(screen);
        type(screen, R.id.txtUsername, "alice");
        type(screen, R.id.txtPassword, "wonderland");
        tap(screen, R.id.btnRegister);
        // Registration ends by starting the file list, which the test picks up from the
        // application's queue of started activities.
        AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The file list is started here rather than followed: it asks for a screen of the system.
        Intent files = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() takes the list through create, start and resume, so it runs its startup checks
        // at once.
        ActivityController<DirectoryListingActivity> list = Robolectric.buildActivity(DirectoryListingActivity.class, files).setup();
        // The condition is already true; the call is used only to let queued work run before the
        // list is returned.
        AppRunner.waitFor(() -> true);
        return list.get();
    }

    @Test
    public void passwordPolicyAsksForDeviceAdminAndRefusalDeregisters() throws Exception {
        Activity files = registerUnderPasswordPolicy();
        // The flag comes from the server's settings saved during sign-in.
        assertTrue(AppSettings.getInstance(files).isPasswordPolicyEnabled());

        // Under the policy, the first thing the list asks for is to become a device admin.
        ShadowActivity.IntentForResult asked = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.intent.getAction());

        // Cancelling the admin request signs the user out and closes the list.
        shadowOf(files).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);

        assertFalse(AppSettings.getInstance(files).isRegistered());
        assertTrue(files.isFinishing());
    }

    @Test
    public void activeAdminWithAWeakPasswordAsksForANewOne() throws Exception {
        // Making the app an active admin beforehand skips the admin request, so the password
        // complexity check is what the list shows.
        HcpAnywhereApplication app = (HcpAnywhereApplication) RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(app.getAdminComponent());
        Activity files = registerUnderPasswordPolicy();

        // The message reports that the device password is too weak for the policy.
        assertTrue(shownMessage().contains(files.getString(R.string.device_admin_messagebox_complexity_low)));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting that message asks the system to set a new password.
        ShadowActivity.IntentForResult asked = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, asked.intent.getAction());

        // The user comes back without having set a password that meets the policy.
        shadowOf(files).receiveResult(asked.intent, Activity.RESULT_OK, null);

        // A password still too weak after RESULT_OK leads to the same sign-out as a refusal.
        assertFalse(AppSettings.getInstance(files).isRegistered());
        assertTrue(files.isFinishing());
    }
}
