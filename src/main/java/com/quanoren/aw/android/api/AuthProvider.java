/*
 * Immutable, serializable description of one sign-in provider, held by AuthMethod and carried
 * between screens in ProviderList. Its kind separates Active Directory from SAML.
 */
package com.quanoren.aw.android.api;

import java.io.Serializable;

/**
 * A sign-in provider the server offers (an Active Directory domain, a SAML identity provider).
 */
public class AuthProvider implements Serializable {
    public enum ProviderKind {
        ACTIVE_DIRECTORY, SAML
    }

    private final long id;
    private final String name;
    private final ProviderKind kind;

    public AuthProvider(long id, String name, ProviderKind kind) {
        this.id = id;
        this.name = name;
        this.kind = kind;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ProviderKind getKind() {
        return kind;
    }
}
