/*
 * Tests sign-in on a stub server that offers several methods. The methods are the directory
 * sign-in picked from a spinner, SAML through a browser the test plays itself, and client
 * certificates from the device KeyChain supplied by a Robolectric shadow. Every test runs after
 * offerSeveralMethods() has restarted the server with extra providers, and methods() brings the
 * app to the method picker. signInInBrowser() posts the credentials with OkHttp and hands the
 * server's redirect back to the app as a browsable intent. pickCertificate() answers the system
 * chooser through the binder the app passed it.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Spinner;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.JobTest;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;
import com.quanoren.aw.android.ui.activity.RegistrationActiveDirectoryActivity;
import com.quanoren.aw.android.ui.activity.RegistrationSelectProviderActivity;
import com.quanoren.aw.android.ui.activity.SAMLActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.IBinder;
import android.security.KeyChain;

import java.io.File;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import sg.edu.nus.nbox.R;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs A3, A4 and A5: a server offering several sign-in methods; signing in through the browser;
 * signing in with a client certificate from the device's KeyChain.
 */
@Config(shadows = SignInMethodJobsTest.DeviceKeyChain.class)
public class SignInMethodJobsTest extends JobTest {
    /** The device's certificate store, which Robolectric lacks: holds alice's certificate under "alice-cert". */
    @Implements(KeyChain.class)
    public static class DeviceKeyChain {
        /**
         * One key pair and certificate with common name alice, built once when the class loads and
         * used by both lookups, so the key always matches the certificate.
         */
        static final HeldCertificate ALICE = new HeldCertificate.Builder().commonName("alice").build();

        @Implementation
        protected static X509Certificate[] getCertificateChain(Context context, String alias) {
            // Any other alias yields null, which is how the tests present a certificate the device
            // does not hold.
            return "alice-cert".equals(alias) ? new X509Certificate[]{ALICE.certificate()} : null;
        }

        @Implementation
        protected static PrivateKey getPrivateKey(Context context, String alias) {
            return "alice-cert".equals(alias) ? ALICE.keyPair().getPrivate() : null;
        }
    }

    @Before
    public void offerSeveralMethods() throws Exception {
        File users = temp.newFile("users.properties");
        // Two providers are appended to the stock users file: an SSO by SAML with user name and
        // password, and a smart card by directory with a certificate. The result is written to a
        // temp copy, and the server is restarted to read it.
        String text = new String(Files.readAllBytes(new File("stubs/server/users.properties").toPath()), StandardCharsets.UTF_8)
                + "\nprovider.2=Company SSO,SAML,USER_PASSWORD\nprovider.3=Smart card,ACTIVE_DIRECTORY,CERTIFICATE_BASED\n";
        Files.write(users.toPath(), text.getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = StubServer.start(0, served, users);
    }

    /** Types the address, trusts the certificate and returns the sign-in method screen. */
    private Activity methods() throws Exception {
        Activity screen = AppRunner.launch();
        type(screen, R.id.txtServer, address());
        tap(screen, R.id.btnOK);
        // Tapping positive on the dialog after the server address trusts the stub server's
        // certificate.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        return nextScreen(screen);
    }

    private static void pick(Activity screen, int position) throws Exception {
        ((Spinner) screen.findViewById(R.id.configurationSpinner)).setSelection(position);
        AppRunner.waitFor(() -> true);
    }

    @Test
    public void pickingTheDirectoryOpensItsSignIn() throws Exception {
        Activity screen = methods();
        assertTrue(screen instanceof RegistrationSelectProviderActivity);
        // Three entries: the stock file's provider plus the two appended.
        assertEquals(3, ((Spinner) screen.findViewById(R.id.configurationSpinner)).getAdapter().getCount());
        pick(screen, 0);
        tap(screen, R.id.btnOK);
        screen = nextScreen(screen);
        assertTrue(screen instanceof RegistrationActiveDirectoryActivity);
        assertTrue(AppRunner.visibleText(screen).startsWith(address() + "\nDirectory\n"));
    }

    @Test
    public void aManagedSignInMethodTheServerLacksClosesTheApp() throws Exception {
        // Managed app restrictions ask for a method named Corporate, which the server does not
        // list.
        Bundle managed = new Bundle();
        managed.putString("preferredAuthConfig", "Corporate");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
        methods();
        assertTrue(CheckServerJobTest.dialogText().contains("The sign-in method set by your administrator is not offered by the server."));
    }

    @Test
    public void withoutABrowserSamlSignInIsReported() throws Exception {
        Activity screen = methods();
        pick(screen, 1);
        // With activity checking on, Robolectric refuses to start an intent that no activity
        // resolves, so the app's attempt to open a browser fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(screen, R.id.btnOK);
        assertEquals("Error\nNo web browser is available to sign in.\nClose\n", CheckServerJobTest.dialogText());
    }

    @Test
    public void samlSignInGoesThroughTheBrowserAndBack() throws Exception {
        Activity files = signInWithSaml();
        assertTrue(files instanceof DirectoryListingActivity);
        assertTrue(AppSettings.getInstance(files).isRegistered());
    }

    /** Picks SAML, signs in in the browser and taps OK on return; returns the file list opened. */
    private Activity signInWithSaml() throws Exception {
        Activity screen = methods();
        pick(screen, 1);
        tap(screen, R.id.btnOK);
        screen = signInInBrowser(screen);
        tap(screen, R.id.btnOK);
        Activity files = nextScreen(screen);
        AppRunner.waitFor(() -> AppRunner.visibleText(files).contains("Welcome.txt"));
        return files;
    }

    /**
     * The browser the app opened: the user signs in on the server's page, which sends the browser
     * back to the app as Android does; returns the screen it opens.
     */
    private Activity signInInBrowser(Activity screen) throws Exception {
        // The app's SAML sign-in opens a browser with a VIEW intent; the test waits until that
        // start is recorded and takes it.
        AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The browser: the user signs in on the server's page, which sends it back to the app.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false)
                .sslSocketFactory(trust().sslSocketFactory(), trust().trustManager()).build();
        String back;
        try (Response page = http.newCall(new Request.Builder().url(browser.getData().toString())
                .post(new FormBody.Builder().add("username", "alice").add("password", "wonderland").build()).build()).execute()) {
            back = page.header("Location");
        }
        // The BROWSABLE category plus resolving through the package manager finds the app activity
        // that claims the redirect URI, as Android does for a browser link. The explicit class
        // name then starts exactly that activity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo app = screen.getPackageManager().resolveActivity(view, 0);
        view.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        screen.startActivity(view);
        screen = AppRunner.follow(screen);
        assertTrue(screen instanceof SAMLActivity);
        return screen;
    }

    @Test
    public void aRefusedSamlSessionSignsInAgainInTheBrowser() throws Exception {
        Activity files = signInWithSaml();

        server.revokeTokens();
        new File(served, "Notes.txt").createNewFile();
        // Old dialogs are cleared so the tap below reaches the prompt the refresh raises.
        ShadowDialog.reset();
        shadowOf(files).clickMenuItem(R.id.menu_refresh);
        // Confirming the prompt sends the user back through the browser, since this session was
        // made with SAML.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        Activity screen = signInInBrowser(files);
        tap(screen, R.id.btnOK);
        Activity again = nextScreen(screen);
        assertTrue(again instanceof DirectoryListingActivity);
        AppRunner.waitFor(() -> AppRunner.visibleText(again).contains("Notes.txt"));
    }

    private HandshakeCertificates trust() {
        // Reads the certificate from whichever server instance is current, so a test that restarts
        // the server is matched.
        return new HandshakeCertificates.Builder().addTrustedCertificate(server.certificate()).build();
    }

    /** The system's certificate picker: the user picks alias (null: cancels) and it answers the app. */
    private static void pickCertificate(String alias) throws Exception {
        AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The KeyChain chooser's action; the app's request carries a binder under response for the
        // answer.
        assertEquals("com.android.keychain.CHOOSER", picker.getAction());
        IBinder response = picker.getExtras().getBinder("response");
        // The alias method is called by reflection on the binder's own class, as the chooser would
        // call it; a null alias means the user cancelled.
        Method answer = response.getClass().getMethod("alias", String.class);
        answer.setAccessible(true);
        answer.invoke(response, alias);
        AppRunner.waitFor(() -> true);
    }

    @Test
    public void signingInWithAClientCertificateOpensTheFiles() throws Exception {
        Activity screen = methods();
        // Position 2 is the smart card provider, which is certificate based.
        pick(screen, 2);
        tap(screen, R.id.btnOK);
        pickCertificate("alice-cert");
        screen = nextScreen(screen);

        assertTrue(screen instanceof DirectoryListingActivity);
        AppSettings settings = AppSettings.getInstance(screen);
        assertEquals("1001", settings.getUserId());
        assertEquals(AuthMethod.AuthProviderType.CERTIFICATE_BASED, settings.getAuthProviderType());
    }

    @Test
    public void aCertificateMethodOfAnotherKindAlsoSignsInWithTheCertificate() throws Exception {
        // Appends to the users file the @Before step wrote in the same temp folder, so this server
        // offers four methods with the new one last.
        File users = new File(temp.getRoot(), "users.properties");
        Files.write(users.toPath(), "provider.4=Partner card,SAML,CERTIFICATE_BASED\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        server.stop();
        server = StubServer.start(0, served, users);
        Activity screen = methods();
        // Position 3 is the SAML-kind provider that signs in with a certificate.
        pick(screen, 3);
        tap(screen, R.id.btnOK);
        pickCertificate("alice-cert");
        assertTrue(nextScreen(screen) instanceof DirectoryListingActivity);
    }

    @Test
    public void aCancelledOrMissingCertificateIsReported() throws Exception {
        Activity screen = methods();
        pick(screen, 2);
        tap(screen, R.id.btnOK);
        pickCertificate(null);
        assertEquals("Error\nNo certificate was selected.\nClose\n", CheckServerJobTest.dialogText());
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        tap(screen, R.id.btnOK);
        // The shadow key chain returns no chain for an unknown alias, the expected error is the
        // server's refusal, and no alias is kept afterwards.
        pickCertificate("no-such-cert");
        assertEquals("Error\nThe server did not accept the client certificate.\nClose\n", CheckServerJobTest.dialogText());
        assertEquals("", AppSettings.getInstance(screen).getCertificateAlias());
    }
}
