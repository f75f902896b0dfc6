/*
 * Singleton over a private preferences file of its own, separate from AppSettings and
 * LocalSettings, so clearing it leaves their keys untouched.
 */
package com.quanoren.aw.android.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The searches the user made, kept apart from the settings so they can be forgotten on their own.
 */
public class SearchHistory {
    private static SearchHistory instance;

    private final SharedPreferences prefs;

    private SearchHistory(Context context) {
        prefs = context.getSharedPreferences("SearchHistory", Context.MODE_PRIVATE);
    }

    public static synchronized SearchHistory getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHistory(context.getApplicationContext());
        }
        return instance;
    }

    public void clear() {
        // Removes every key of this file in one edit, applied in the background.
        prefs.edit().clear().apply();
    }
}
