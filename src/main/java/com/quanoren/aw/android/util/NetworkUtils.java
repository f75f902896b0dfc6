package com.quanoren.aw.android.util;

public class NetworkUtils {
    public enum NetworkType { NONE, WIFI }
}
