/*
 * Immutable, serializable value for one sign-in option, pairing its own id, name, type and
 * priority with the provider it belongs to. The provider may be null, and every provider-derived
 * getter then returns null instead of failing. AuthProvider is Serializable too, which serializing
 * this object needs.
 */
package com.quanoren.aw.android.api;

import java.io.Serializable;

/**
 * One way of signing in through a provider: user name and password, or a client certificate.
 * Priority 1 marks the primary way of its group.
 */
public class AuthMethod implements Serializable {
    public enum AuthProviderType {
        USER_PASSWORD, CERTIFICATE_BASED
    }

    private final long id;
    private final long providerId;
    private final String name;
    private final AuthProviderType type;
    /**
     * Boxed, so it can be null; compare it with equals, not ==, when testing for priority 1.
     */
    private final Long priority;
    private final AuthProvider provider;

    public AuthMethod(long id, long providerId, String name, AuthProviderType type, Long priority, AuthProvider provider) {
        this.id = id;
        this.providerId = providerId;
        this.name = name;
        this.type = type;
        this.priority = priority;
        this.provider = provider;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getPriority() {
        return priority;
    }

    public AuthProviderType getType() {
        return type;
    }

    /**
     * Returns the same field as getType; the two names are interchangeable.
     */
    public AuthProviderType getAuthType() {
        return type;
    }

    /** The kind of this config's provider, or null when the server listed no such provider. */
    public AuthProvider.ProviderKind getKind() {
        return provider == null ? null : provider.getKind();
    }

    public AuthProvider.ProviderKind getProviderKind() {
        return getKind();
    }

    /** The provider's name (the Active Directory domain), or null without a provider. */
    public String getProviderName() {
        return provider == null ? null : provider.getName();
    }
}
