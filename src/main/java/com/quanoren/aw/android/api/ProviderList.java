/*
 * Serializable wrapper for a list of AuthProvider, copied into an ArrayList so it fits an Intent
 * extra whatever list the caller passed.
 */
package com.quanoren.aw.android.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries the server's providers from one registration screen to the next in an Intent.
 */
public class ProviderList implements Serializable {
    private final ArrayList<AuthProvider> providers;

    public ProviderList(List<AuthProvider> providers) {
        this.providers = new ArrayList<>(providers);
    }

    public List<AuthProvider> getProviders() {
        return providers;
    }
}
