/*
 * Builds the settings screen from an XML preference resource and keeps its summaries in step with
 * local settings, server settings and the file transfer service. onCreate loads the preferences
 * and wires their listeners. onStart starts two background tasks: one reads pending transfer
 * sizes, and the other refreshes client, registration and user data from the server before filling
 * the account and storage summaries. onResume shows or hides the certificate category and sets the
 * action bar title. The size lists hold megabytes as strings, LocalSettings holds bytes, and the
 * two listeners keep the max file size no larger than the cache size.
 */
package com.quanoren.aw.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.LocalSettings;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.SessionExpiredException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.activity.AnywhereBaseActivity;
import com.quanoren.aw.android.ui.activity.HelpActivity;
import com.quanoren.aw.android.ui.activity.LicenseActivity;
import com.quanoren.aw.android.ui.activity.ViewCurrentCertificateActivity;
import com.quanoren.aw.android.ui.activity.WifiActivity;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.task.TaskResult;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.formatting.ByteSizeUnit;

import java.util.Locale;

import sg.edu.nus.nbox.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    private static final TaggedLogger logger = TaggedLogger.forTag("Settings");

    /**
     * These preference handles are looked up once in initPreferences and reused by the refresh
     * methods and listeners; they stay null until onCreate has run.
     */
    private Preference wifiPreference;
    private Preference availablePreference;
    private Preference userNamePreference;
    private Preference usedPreference;
    private Preference totalPreference;
    private Preference deviceNamePreference;
    private Preference spaceUsedPreference;
    private Preference totalSpaceUsedPreference;
    private Preference favoriteStorageUsedPreference;
    /**
     * Kept as a field because updateSslCategory takes the category off the screen and needs the
     * same object to put it back.
     */
    private PreferenceCategory sslCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initPreferences needs the attached activity for settings and resources, and it must run
        // before onStart so the fields used by the refresh tasks are set.
        initPreferences();
        this.setHasOptionsMenu(true);
    }

    /**
     * Left empty because the preferences are added in onCreate through initPreferences.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so returning from another activity fetches
        // storage and server data again.
        refreshStorageInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the certificate category follows any change to the stored
        // server certificates made while the screen was hidden.
        updateSslCategory();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already placed in the shared activity menu, so only the
        // settings menu shows.
        menu.clear();
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getMenuInflater().inflate(R.menu.settings_global_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isMenuHandled;
        switch (item.getItemId()) {
            case R.id.menu_help:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                isMenuHandled = true;
                break;
            default:
                // Any other item goes to the default handling, so the activity can still act on
                // it.
                isMenuHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isMenuHandled;
    }

    private void refreshStorageInfo() {
        // gather free bytes / total bytes from server and client
        final HcpAnywhereApplication application = (HcpAnywhereApplication) getActivity().getApplication();

        logger.log(LogLevel.INFO, "Calling getServerInfo");

        // used client side storage
        new AsyncTask<Void, Void, FileTransferService>() {
            @Override
            protected FileTransferService doInBackground(Void... params) {
                // Both overrides only forward to the helpers below: the service is loaded off the
                // main thread, and the summaries are updated back on it.
                return loadTransferService(params);
            }

            @Override
            protected void onPostExecute(FileTransferService service) {
                updateStorageInfo(service);
            }

            // load service on background thread
            protected FileTransferService loadTransferService(Void... params) {
                return application.getFileTransferService();
            }

            // update views
            protected void updateStorageInfo(FileTransferService service) {

                super.onPostExecute(service);

                // The locale is null if the fragment was detached while the service was loading,
                // and it is passed on unchanged to ByteSizeUnit.
                Locale locale = getLocale();

                // Local use is pending downloads plus pending uploads. For example, 3 MB of
                // downloads and 2 MB of uploads show 5 MB in the total row, 3 MB in the favorites
                // row and 2 MB in the space-used row.
                long storageUsed = service.getPendingDownloadSize() + service.getPendingUploadSize();
                totalSpaceUsedPreference.setSummary(ByteSizeUnit.formatBytes(storageUsed, locale));
                favoriteStorageUsedPreference.setSummary(ByteSizeUnit.formatBytes(service.getPendingDownloadSize(), locale));
                spaceUsedPreference.setSummary(ByteSizeUnit.formatBytes(service.getPendingUploadSize(), locale));

            }
        }.execute();

        // update server side storage and user prefs
        new AsyncTask<Void, Void, TaskResult<Void>>() {

            /** {@inheritDoc} */
            @Override
            protected TaskResult<Void> doInBackground(Void... params) {
                // Forwards to runUpdate off the main thread; the result comes back to
                // handleUpdateResult on the main thread.
                return runUpdate(params);
            }

            /** {@inheritDoc} */
            @Override
            protected void onPostExecute(TaskResult<Void> result) {
                handleUpdateResult(result);
            }

            // async update of client settings
            protected TaskResult<Void> runUpdate(Void... params) {
                // Steps run in order: client settings, office online settings (only for servers at
                // VERSION_440 or later), client registration, then user settings. The first
                // AnywhereException skips the remaining steps and is returned inside the result.
                TaskResult<Void> result = null;
                try {
                    application.updateClientSettings(true);

                    // get server settings for office online
                    if (AppSettings.getInstance(application).getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
                        application.updateOfficeOnlineSettings(true);
                    }

                    application.registerClient();
                    application.updateUserSettings();
                    // A result holding null means success, because handleUpdateResult tells
                    // success from failure only through getError().
                    result = new TaskResult<>((Void) null);
                } catch (AnywhereException ex) {
                    // The caught exception becomes the result's error, which is shown through
                    // showError once the task is back on the main thread.
                    result = new TaskResult<Void>(ex);
                }

                return result;
            }

            // update UI on result
            protected void handleUpdateResult(TaskResult<Void> result) {

                super.onPostExecute(result);

                // A screen left before the update finished has nothing to show it on; onStart
                // runs the update again when the screen comes back.
                if (getActivity() == null) {
                    return;
                }
                // On failure only the error is reported: the account summaries keep their earlier
                // text and enforceMdmPolicy is not called.
                if (result.getError() != null) {
                    showError(result.getError());
                } else {
                    // Reached only after every update step above has succeeded, so the summaries
                    // are filled from AppSettings after the refresh.
                    updateDeviceInfo(application);
                    AnywhereBaseActivity.enforceMdmPolicy((AppCompatActivity) getActivity());
                }
            }
        }.execute();
    }

    // show error (using ui exception handler or logger)
    private void showError(AnywhereException error) {
        // Only an expired session goes to the UI exception handler; every other error is just
        // logged and the screen stays as it is.
        if (error instanceof SessionExpiredException) {
            UiExceptionHandler.handleException((AppCompatActivity)getActivity(), error);
        } else {
            logger.log(LogLevel.ERROR, "Unhandled error occurred: %s", error, error);
        }
    }

    // get locale for unit formatting, null when the fragment is not attached
    private Locale getLocale() {
        return isAdded() ? getResources().getConfiguration().locale : null;
    }

    private void updateDeviceInfo(Context context) {

        AppSettings settings = AppSettings.getInstance(context);
        deviceNamePreference.setSummary(settings.getDeviceName());

        // compute free space
        Locale locale = getLocale();
        // Free space is total minus used, with a floor of zero. For example, a total of 10 GB with
        // 4 GB used shows 6 GB, and 12 GB used against a 10 GB total shows 0 instead of a negative
        // size.
        long freeSpace =
                settings.getTotalSpace() > settings.getUsedSpace() ?
                        settings.getTotalSpace() - settings.getUsedSpace() : 0;
        availablePreference.setSummary(ByteSizeUnit.formatBytes(freeSpace, locale));

        userNamePreference.setSummary(settings.getUsername());

        // used space
        usedPreference.setSummary(ByteSizeUnit.formatBytes(settings.getUsedSpace(), locale));

        // total space
        totalPreference.setSummary(ByteSizeUnit.formatBytes(settings.getTotalSpace(), locale));

    }

    private void initPreferences() {

        // The resource must define every key looked up below, since the handles are used without
        // null checks.
        addPreferencesFromResource(R.xml.setting_preference);

        Preference appVersionName = findPreference("appVersionName");
        Preference clearCache = findPreference("clearCache");
        Preference license = findPreference("license");
        Preference deregisterDevice = findPreference("deregisterDevice");
        // Both size lists are final locals so that each change listener can read and update the
        // other list.
        final ListPreference maxFileSize = (ListPreference) findPreference("maxFileSize");
        final ListPreference cacheSize = (ListPreference) findPreference("cacheSize");
        wifiPreference = findPreference("wifi");
        availablePreference = findPreference("available");
        userNamePreference = findPreference("userName");
        usedPreference = findPreference("used");
        totalPreference = findPreference("total");
        deviceNamePreference = findPreference("deviceName");
        spaceUsedPreference = findPreference("spaceUsed");
        totalSpaceUsedPreference = findPreference("totalSpaceUsed");
        favoriteStorageUsedPreference = findPreference("favoriteStorageUsed");
        sslCategory = (PreferenceCategory) findPreference("sslCategory");

        //TODO consider moving the AppSettings.getInstance(...) into an async task
        appVersionName.setTitle(String.format(getString(R.string.settingPage_appNameAndVersion),
            AppSettings.getInstance(getActivity().getApplicationContext()).getVersionName()));

        final LocalSettings settings = LocalSettings.getInstance(getActivity());
        // ONE_MB is 1048576 bytes, and the list values are whole megabytes, so 52428800 stored
        // bytes select the value "50".
        final long ONE_MB = 1024 * 1024;

        // Integer division drops any partial megabyte; for example, 1572864 bytes becomes "1".
        maxFileSize.setValue(Long.toString(settings.getMaxFileSize()/ONE_MB));
        cacheSize.setValue(Long.toString(settings.getCacheSize()/ONE_MB));

        // Each summary shows the readable entry that matches the current value, so it is set only
        // after setValue.
        maxFileSize.setSummary(maxFileSize.getEntry());
        cacheSize.setSummary(cacheSize.getEntry());

        maxFileSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The value is set here instead of waiting for the listener to return, so getValue
                // below already holds the new choice.
                maxFileSize.setValue(newValue.toString());
                maxFileSize.setSummary(maxFileSize.getEntry());
                // Stored in bytes: choosing "100" saves 100 * 1048576 = 104857600.
                settings.setMaxFileSize(Long.parseLong(newValue.toString()) * ONE_MB);

                // Values are compared as megabyte integers. For example, a max file size of 200
                // against a cache of 100 shows the notice and raises the cache to 200 as well.
                if (Integer.parseInt(maxFileSize.getValue()) > Integer.parseInt(cacheSize.getValue())) {
                    new MessageDialog((AppCompatActivity) getActivity(),
                        R.string.noticeMessageBox_title,
                        getActivity().getString(R.string.settingPage_maxFileSizeExceedLocalStorageMessage),
                        false).show();

                    cacheSize.setValue(newValue.toString());
                    cacheSize.setSummary(cacheSize.getEntry());
                    settings.setCacheSize(Long.parseLong(newValue.toString()) * ONE_MB);
                }
                return true;
            }
        });

        cacheSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Mirrors the max-file-size listener from the other side: a cache of 50 with a max
                // file size of 100 shows the notice and brings both down to 50.
                cacheSize.setValue(newValue.toString());
                cacheSize.setSummary(cacheSize.getEntry());
                settings.setCacheSize(Long.parseLong(newValue.toString()) * ONE_MB);

                if (Integer.parseInt(cacheSize.getValue()) < Integer.parseInt(maxFileSize.getValue())) {
                    new MessageDialog((AppCompatActivity) getActivity(),
                            R.string.noticeMessageBox_title,
                            getActivity().getString(R.string.settingPage_maxLocalStorageLowerFileSizeMessage),
                            false).show();

                    maxFileSize.setValue(newValue.toString());
                    maxFileSize.setSummary(maxFileSize.getEntry());
                    settings.setMaxFileSize(Long.parseLong(newValue.toString()) * ONE_MB);
                }

                // Update storage space on modifying local storage to save
                Locale locale = SettingsFragment.this.getLocale();
                // Only the space-used row is refreshed here, read directly from the service.
                spaceUsedPreference.setSummary(
                        ByteSizeUnit.formatBytes(getFileTransferService().getPendingUploadSize(), locale));

                return true;
            }
        });

        // The summary is set from LocalSettings now, and again when WifiActivity returns a result.
        updateWifiSummary();
        wifiPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), WifiActivity.class);
                // The current switch value is sent in an extra, and onActivityResult reads the
                // answer back under the same key.
                intent.putExtra("currentWifiSwitchValue", LocalSettings.getInstance(getActivity().getApplicationContext())
                        .isWifiEnabled());

                // request code 2: wifi selection
                startActivityForResult(intent,
                        2);
                return true;
            }
        });

        clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // clear all completed transfers
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // clearCompleted runs off the main thread, and the summaries are read
                        // again only after it finishes, in onPostExecute.
                        return clearCacheInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        refreshSpaceUsage(aVoid);
                    }

                    protected Void clearCacheInBackground(Void... params) {
                        getFileTransferService().clearCompleted();
                        return null;
                    }

                    protected void refreshSpaceUsage(Void aVoid) {

                        Locale locale = getLocale();
                        spaceUsedPreference.setSummary(
                                ByteSizeUnit.formatBytes(getFileTransferService().getPendingUploadSize(), locale));
                        // The total is pending downloads plus pending uploads, the same sum used
                        // in refreshStorageInfo.
                        Long totalSpaceUsed = getFileTransferService().getPendingDownloadSize() +
                                getFileTransferService().getPendingUploadSize();
                        totalSpaceUsedPreference.setSummary(ByteSizeUnit.formatBytes(totalSpaceUsed, locale));
                    }

                }.execute();

                return true;
            }
        });

        deregisterDevice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setIcon(R.drawable.ic_alert_dialog)
                        .setTitle(R.string.deregisterDeviceDialog_title)
                        .setMessage(R.string.deregisterDeviceDialog_message);

                // Cancel has an empty handler, so the button only closes the dialog.
                dialog.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((HcpAnywhereApplication) getActivity().getApplication()).deregister();
                        // After deregistering, the hosting activity is closed, which leaves the
                        // settings screen.
                        getActivity().finish();
                    }
                });

                dialog.show();

                return true;
            }
        });

        // serverCert is looked up through sslCategory, which runs in onCreate before
        // updateSslCategory can take the category off the screen.
        sslCategory.findPreference("serverCert").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ViewCurrentCertificateActivity.class);
                startActivity(intent);
                return true;
            }
        });

        license.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), LicenseActivity.class);
                // Page 0 is passed to LicenseActivity under the "licensePage" key.
                intent.putExtra("licensePage", 0);
                startActivity(intent);
                return true;
            }
        });
    }

    private void updateWifiSummary() {

        // Covers a call made before the preference fields exist: initPreferences loads them first.
        if (wifiPreference == null) {
            initPreferences();
        }

        if (LocalSettings.getInstance(getActivity().getApplicationContext()).isWifiEnabled()) {
            wifiPreference.setSummary(getString(R.string.settingPage_wifiOnValue));
        } else {
            wifiPreference.setSummary(getString(R.string.settingPage_wifiOffValue));
        }
    }

    private void updateSslCategory() {

        //FIXME use single point of access with async access to AppSettings instead of doing
        // the actual the AppSettings.getInstance(...).getServerCertificates() each time
        try {
            // The category is shown only while stored server certificates exist. Reading them can
            // throw AnywhereException, which is passed to showError.
            if (AppSettings.getInstance(getActivity().getApplicationContext()).getServerCertificates() != null) {
                getPreferenceScreen().addPreference(sslCategory);
            } else {
                getPreferenceScreen().removePreference(sslCategory);
            }
        } catch(AnywhereException e) {

            showError(e);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Only request code 2, the one used when WifiActivity is started, is handled; any other
        // code is ignored.
        switch (reqCode) {
            case 2:
                // A cancelled result leaves the stored Wi-Fi setting unchanged. On OK, a missing
                // extra is read as false.
                if (resultCode == Activity.RESULT_OK) {
                    LocalSettings.getInstance(getActivity().getApplicationContext())
                            .setWifiEnabled(data.getBooleanExtra("currentWifiSwitchValue", false));
                    updateWifiSummary();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Fetches the service through the application on every call instead of keeping it, so callers
     * need the fragment to be attached to an activity.
     */
    private FileTransferService getFileTransferService() {
        return ((HcpAnywhereApplication)getActivity().getApplication()).getFileTransferService();
    }

}
