package com.quanoren.aw.android.api;

import android.content.Context;

public class SearchHistory {
    public static SearchHistory getInstance(Context context) { return null; }
}
