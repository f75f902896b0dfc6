package com.quanoren.aw.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * A named sign-in configuration of the server: the ways of signing in (AuthConfig2) it combines.
 */
public class AuthProviderGroup implements Serializable {
    private final String name;
    private final Long priority;
    private final List<AuthConfig2> authConfigs;

    public AuthProviderGroup(String name, Long priority, List<AuthConfig2> authConfigs) {
        this.name = name;
        this.priority = priority;
        this.authConfigs = authConfigs;
    }

    public String getName() {
        return name;
    }

    public List<AuthConfig2> getAuthConfigs() {
        return authConfigs;
    }

    public List<AuthConfig2> getProviders() {
        return authConfigs;
    }
}
