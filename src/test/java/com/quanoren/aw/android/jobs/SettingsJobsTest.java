/*
 * Drives the Settings tab of a registered app: it reads preference summaries, picks entries from
 * list preferences and follows the screens some preferences open. openSettings() returns only once
 * the server's storage figures are in, so tests read summaries from loaded values. Each limit
 * change is checked in three places: the shown summary, LocalSettings, and the FileTransferService
 * held by the application. Other tests cover the cache, the Wi-Fi screen's result, the web pages,
 * and the stored server certificate.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.SwitchCompat;
import android.content.DialogInterface;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.LocalSettings;
import com.quanoren.aw.android.ui.activity.ViewCurrentCertificateActivity;
import com.quanoren.aw.android.ui.activity.WebViewActivity;
import com.quanoren.aw.android.fts.FileTransferService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 30-37: the Settings tab: account and storage, local limits, Wi-Fi only, cache, pages, certificate. */
public class SettingsJobsTest extends ListJobTest {
    /**
     * One megabyte in bytes, 1,048,576; because the field is a long, products such as 500 * MB are
     * computed in long arithmetic, giving 524,288,000.
     */
    private static final long MB = 1024 * 1024;

    /**
     * Settings replaces the file list inside the directoryList container, so the fragment found
     * there is cast to the preference fragment.
     */
    private static PreferenceFragmentCompat settings(Activity screen) {
        return (PreferenceFragmentCompat) ((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.directoryList);
    }

    private static String summary(Activity screen, String key) {
        CharSequence summary = settings(screen).findPreference(key).getSummary();
        // A preference without a summary yields null instead of failing on toString, so the waits
        // can poll before the figures arrive.
        return summary == null ? null : summary.toString();
    }

    /** Taps a list setting and, in the list that comes up, the entry shown as label. */
    private static void choose(Activity screen, String key, String label) throws Exception {
        settings(screen).findPreference(key).performClick();
        ListView list = ((AlertDialog) dialog()).getListView();
        // Entries are matched on their displayed text, and the tap goes through performItemClick
        // so the list's own click handling runs; a label that matches nothing fails the test.
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                AppRunner.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Registers and opens the Settings tab once the server's figures are in. */
    private Activity openSettings() throws Exception {
        Activity screen = register();
        tapTab(screen, 2);
        // The total reads 100 MB only once the server's answer has filled in the storage figures.
        AppRunner.waitFor(() -> "100 MB".equals(summary(screen, "total")));
        return screen;
    }

    private static FileTransferService transfers(Activity screen) {
        // The transfer service is reached through the application object, so its limit can be
        // compared with what Settings stored.
        return ((HcpAnywhereApplication) screen.getApplication()).getFileTransferService();
    }

    @Test
    public void accountAndStorageAreShown() throws Exception {
        Activity screen = openSettings();

        // These are the stub server's account and storage figures; the local cache is still empty,
        // hence the 0 B readings, while the file-size and cache limits start at 10 MB and 200 MB.
        assertEquals("alice", summary(screen, "userName"));
        assertEquals("robolectric", summary(screen, "deviceName"));
        assertEquals("75 B", summary(screen, "used"));
        assertEquals("100 MB", summary(screen, "available"));
        assertEquals("0 B", summary(screen, "spaceUsed"));
        assertEquals("0 B", summary(screen, "totalSpaceUsed"));
        assertEquals("0 B", summary(screen, "favoriteStorageUsed"));
        assertEquals("10 MB", summary(screen, "maxFileSize"));
        assertEquals("200 MB", summary(screen, "cacheSize"));
    }

    @Test
    public void leavingSettingsBeforeTheServerAnswersIsHarmless() throws Exception {
        Activity screen = register();
        // The server has forgotten the device, so the update the tab starts ends the session.
        server.removeClients();
        // Settings opened and left at once, before that update has an answer.
        ((AHBottomNavigation) screen.findViewById(R.id.bottom_navigation)).getChildAt(2).performClick();
        screen.onBackPressed();

        // Time is let pass after leaving, so the update's answer arrives with the tab already
        // gone; the fragment tagged Directory must still be the one in the container.
        AppRunner.runFor(1500);
        assertEquals("Directory", ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(R.id.directoryList).getTag());
    }

    @Test
    public void maxFileSizeAboveTheCacheRaisesTheCache() throws Exception {
        Activity screen = openSettings();
        // 500 MB exceeds the 200 MB cache limit, so the cache limit is raised to match and a
        // notice says so.
        choose(screen, "maxFileSize", "500 MB");

        assertTrue(AppRunner.visibleText(dialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.settingPage_maxFileSizeExceedLocalStorageMessage)));
        assertEquals("500 MB", summary(screen, "cacheSize"));
        assertEquals(500 * MB, LocalSettings.getInstance(screen).getMaxFileSize());
        assertEquals(500 * MB, LocalSettings.getInstance(screen).getCacheSize());
        assertEquals(500 * MB, transfers(screen).getMaxFileSize());
    }

    @Test
    public void cacheSizeBelowTheMaxFileSizeLowersIt() throws Exception {
        Activity screen = openSettings();
        choose(screen, "maxFileSize", "100 MB");
        // Still within the 200 MB cache: no notice.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // A 50 MB cache is below the 100 MB file limit just set, so this time it is the file limit
        // that comes down to 50 MB.
        choose(screen, "cacheSize", "50 MB");

        assertTrue(AppRunner.visibleText(dialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.settingPage_maxLocalStorageLowerFileSizeMessage)));
        assertEquals("50 MB", summary(screen, "maxFileSize"));
        assertEquals(50 * MB, LocalSettings.getInstance(screen).getCacheSize());
        assertEquals(50 * MB, LocalSettings.getInstance(screen).getMaxFileSize());
        assertEquals(50 * MB, transfers(screen).getMaxFileSize());
    }

    @Test
    public void wifiOnlyIsStored() throws Exception {
        Activity screen = openSettings();
        settings(screen).findPreference("wifi").performClick();
        Activity wifi = nextScreen(screen);
        // The switch sits in the Wi-Fi screen's action bar, which may be built after the screen
        // starts, hence the wait.
        AppRunner.waitFor(() -> wifi.getWindow().getDecorView().findViewById(R.id.switchForActionBar) != null);
        SwitchCompat onlyWifi = (SwitchCompat) wifi.getWindow().getDecorView().findViewById(R.id.switchForActionBar);
        assertTrue(!onlyWifi.isChecked());

        onlyWifi.performClick();
        // Home closes the Wi-Fi screen; its result code and intent are then read from its shadow
        // and delivered to Settings.
        shadowOf(wifi).clickMenuItem(android.R.id.home);
        // Android hands the finished screen's result back to Settings.
        shadowOf(screen).receiveResult(wifi.getIntent(), shadowOf(wifi).getResultCode(), shadowOf(wifi).getResultIntent());
        AppRunner.waitFor(() -> true);

        assertTrue(LocalSettings.getInstance(screen).isWifiEnabled());
        assertEquals(screen.getString(R.string.settingPage_wifiOnValue), summary(screen, "wifi"));
    }

    @Test
    public void clearingTheCacheEmptiesIt() throws Exception {
        Activity screen = register();
        // Opening Welcome.txt (32 bytes) leaves its copy in the cache.
        ListView files = (ListView) screen.findViewById(android.R.id.list);
        AppRunner.waitFor(() -> AppRunner.visibleText(screen).contains("Welcome.txt"));
        // Each visible row that shows Welcome.txt is clicked, which opens the file.
        for (int i = 0; i < files.getChildCount(); i++) {
            if (AppRunner.visibleText(files.getChildAt(i)).contains("Welcome.txt")) {
                files.performItemClick(files.getChildAt(i), i, i);
            }
        }
        // The test waits until that tap has started an activity before turning to the Settings
        // tab.
        AppRunner.waitFor(() -> shadowOf(screen.getApplication()).getNextStartedActivity() != null);
        tapTab(screen, 2);
        // 32 B is the size of Welcome.txt, so the cache now holds only that copy.
        AppRunner.waitFor(() -> "32 B".equals(summary(screen, "spaceUsed")));

        settings(screen).findPreference("clearCache").performClick();
        AppRunner.waitFor(() -> "0 B".equals(summary(screen, "spaceUsed")));

        assertEquals("0 B", summary(screen, "totalSpaceUsed"));
        // Clearing the cache also leaves nothing pending for upload in the transfer service.
        assertEquals(0, transfers(screen).getPendingUploadSize());
    }

    @Test
    public void licenceAndHelpPagesShowTheirAssets() throws Exception {
        Activity screen = openSettings();
        settings(screen).findPreference("license").performClick();
        Activity licence = nextScreen(screen);
        assertTrue(page(licence).contains("Apache License 2.0"));

        shadowOf(screen).clickMenuItem(R.id.menu_help);
        Activity help = nextScreen(licence);
        assertTrue(page(help).contains("Long-press items"));
    }

    @Test
    public void aPageMadeAnewOnRotationIsShownOnce() throws Exception {
        Activity screen = register();
        WebViewActivity.launch((AppCompatActivity) screen, "Help", "help.html");
        // The page screen is recreated as a rotation would do it; a second copy of its fragment
        // would make the count 2 instead of 1.
        Activity page = AppRunner.recreate(nextScreen(screen));
        assertEquals(1, ((AppCompatActivity) page).getSupportFragmentManager().getFragments().size());
        assertTrue(page(page).contains("Long-press items"));
    }

    private static String page(Activity screen) {
        WebView view = (WebView) screen.findViewById(R.id.webView);
        // The WebView shadow records the last loadData call, and its data is Base64-decoded before
        // the text is searched, so the pages are loaded as Base64 data.
        return new String(Base64.decode(shadowOf(view).getLastLoadData().data, Base64.DEFAULT));
    }

    @Test
    public void storedServerCertificateIsShown() throws Exception {
        Activity screen = openSettings();
        settings(screen).findPreference("serverCert").performClick();
        Activity cert = nextScreen(screen);

        assertTrue(cert instanceof ViewCurrentCertificateActivity);
        assertTrue(AppRunner.visibleText(cert).contains("Subject: CN=localhost"));
    }

    @Test
    public void deletedServerCertificateIsAskedForAgain() throws Exception {
        Activity screen = openSettings();
        settings(screen).findPreference("serverCert").performClick();
        Activity cert = nextScreen(screen);
        tap(cert, R.id.btnDelete);
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(cert.isFinishing());
        // Deleting removes the stored certificates altogether, leaving null in AppSettings.
        assertNull(AppSettings.getInstance(screen).getServerCertificates());
        // Back on Settings, the file list's next call to the server meets the certificate as
        // untrusted again.
        AppRunner.back(cert, screen);
        tapTab(screen, 0);
        // Tab 0 is the file list; its next request meets the server certificate with none stored,
        // so the untrusted-certificate dialog comes up.
        assertTrue(AppRunner.visibleText(dialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.untrustedCertificateDialog_header)));
    }
}
