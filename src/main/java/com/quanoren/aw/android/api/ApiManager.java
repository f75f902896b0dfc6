/*
 * Gives the cache a folder under the app's private files directory, a database name and the
 * preferences file that holds its size settings. A listener can follow changes to that file; one
 * process-wide instance is created on the first getInstance call.
 */
package com.quanoren.aw.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Where the transfer service keeps its cache: the cache folder, the cache database and the local
 * settings ("cacheSize" and "maxFileSize", in bytes) that size it.
 */
public class ApiManager
{
    /**
     * The preferences file of the local settings.
     */
    public static final String LOCAL_SETTINGS = "LocalSettings";

    private static ApiManager instance;

    private final Context context;

    private ApiManager(Context context)
    {
        // Keeps only the application context, so the static instance does not hold on to the
        // activity that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized ApiManager getInstance(Context context)
    {
        if (instance == null)
            instance = new ApiManager(context);
        return instance;
    }

    /**
     * FileBrowserUtils opens cached files under this folder.
     */
    public File getCacheDirectory()
    {
        return new File(context.getFilesDir(), "cache");
    }

    public String getCacheDatabaseName()
    {
        return "HCPA_DB";
    }

    public void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        // LocalSettings writes this same file, so a change it makes to a cache setting reaches the
        // listener.
        context.getSharedPreferences(LOCAL_SETTINGS, Context.MODE_PRIVATE)
               .registerOnSharedPreferenceChangeListener(listener);
    }
}
