/*
 * Holds two enum-backed sets, link scopes and capabilities, filled through the overloaded add
 * methods; repeated adds are ignored and iteration follows enum declaration order.
 */
package com.quanoren.aw.android.util;

import java.util.EnumSet;
import java.util.Set;

/**
 * The share link options open for one entry, built by {@link AccessPolicy#buildPermissions}: the
 * scopes a link may have and the capabilities it may grant. An empty set means the entry cannot be
 * shared.
 */
public class PermissionSet {
    private final Set<AccessScope> scopes = EnumSet.noneOf(AccessScope.class);
    private final Set<Capability> capabilities = EnumSet.noneOf(Capability.class);

    public void add(AccessScope scope) {
        scopes.add(scope);
    }

    public void add(Capability capability) {
        capabilities.add(capability);
    }

    /**
     * Returns the live set itself, so a caller that changes it changes this object; the same holds
     * for getCapabilities and getShareOptions.
     */
    public Set<AccessScope> getScopes() {
        return scopes;
    }

    public Set<Capability> getCapabilities() {
        return capabilities;
    }

    /**
     * The link scopes that can be offered; empty when sharing is not possible.
     */
    public Set<AccessScope> getShareOptions() {
        return scopes;
    }

    /**
     * A public link needs a public capability to grant: viewing or uploading.
     */
    public boolean isPublicLinkEnabled() {
        // Either capability alone is enough; capabilities other than these two are not looked at.
        return capabilities.contains(Capability.READ_PUBLIC) || capabilities.contains(Capability.WRITE_PUBLIC);
    }
}
