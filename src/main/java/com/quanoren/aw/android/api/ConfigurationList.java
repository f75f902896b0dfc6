/*
 * Serializable wrapper that lets a list of AuthProviderGroup pass between activities as one Intent
 * extra.
 */
package com.quanoren.aw.android.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries the server's sign-in configurations from one registration screen to the next in an
 * Intent.
 */
public class ConfigurationList implements Serializable {
    private final ArrayList<AuthProviderGroup> configurations;

    public ConfigurationList(List<AuthProviderGroup> configurations) {
        // Copies into an ArrayList, which is Serializable whatever list type the caller passed.
        this.configurations = new ArrayList<>(configurations);
    }

    public List<AuthProviderGroup> getConfigurations() {
        return configurations;
    }
}
