/*
 * Singleton over the same preferences file ApiManager names and CacheManager reads. Sizes written
 * here are the ones a new CacheManager starts with, and ApiManager's listener hears of each
 * change. Each setter applies its own edit.
 */
package com.quanoren.aw.android.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of this device only, chosen on the settings screen: the largest file to keep, the
 * space the cache may use (both in bytes) and whether transfers wait for Wi-Fi.
 */
public class LocalSettings {
    private static final String MAX_FILE_SIZE = "maxFileSize";
    private static final String CACHE_SIZE = "cacheSize";
    private static final String WIFI_ENABLED = "wifiEnabled";
    /**
     * 1048576 bytes. The defaults below are 10 and 200 of these, the same 10485760 and 209715200
     * that CacheManager uses when the keys are missing.
     */
    private static final long ONE_MB = 1024 * 1024;

    private static LocalSettings instance;

    private final SharedPreferences prefs;

    private LocalSettings(Context context) {
        prefs = context.getSharedPreferences(ApiManager.LOCAL_SETTINGS, Context.MODE_PRIVATE);
    }

    public static synchronized LocalSettings getInstance(Context context) {
        if (instance == null) {
            instance = new LocalSettings(context.getApplicationContext());
        }
        return instance;
    }

    public long getMaxFileSize() {
        return prefs.getLong(MAX_FILE_SIZE, 10 * ONE_MB);
    }

    public void setMaxFileSize(long bytes) {
        prefs.edit().putLong(MAX_FILE_SIZE, bytes).apply();
    }

    public long getCacheSize() {
        return prefs.getLong(CACHE_SIZE, 200 * ONE_MB);
    }

    public void setCacheSize(long bytes) {
        prefs.edit().putLong(CACHE_SIZE, bytes).apply();
    }

    public boolean isWifiEnabled() {
        // False until setWifiEnabled(true) is called.
        return prefs.getBoolean(WIFI_ENABLED, false);
    }

    public void setWifiEnabled(boolean wifiOnly) {
        prefs.edit().putBoolean(WIFI_ENABLED, wifiOnly).apply();
    }
}
