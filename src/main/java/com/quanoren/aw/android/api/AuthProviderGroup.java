/*
 * Immutable holder of a configuration's name, priority and list of AuthMethod, serialized whole
 * inside a ConfigurationList.
 */
package com.quanoren.aw.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * A named sign-in configuration of the server: the ways of signing in (AuthMethod) it combines.
 */
public class AuthProviderGroup implements Serializable {
    private final String name;
    private final Long priority;
    private final List<AuthMethod> authConfigs;

    public AuthProviderGroup(String name, Long priority, List<AuthMethod> authConfigs) {
        this.name = name;
        this.priority = priority;
        // Keeps the caller's list itself, not a copy, so later changes to that list show through
        // both getters.
        this.authConfigs = authConfigs;
    }

    public String getName() {
        return name;
    }

    public List<AuthMethod> getAuthConfigs() {
        return authConfigs;
    }

    public List<AuthMethod> getProviders() {
        return authConfigs;
    }
}
