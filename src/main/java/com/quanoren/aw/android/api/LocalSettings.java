package com.quanoren.aw.android.api;

import android.content.Context;

public class LocalSettings {
    public static LocalSettings getInstance(Context context) { return null; }
}
