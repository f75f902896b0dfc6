/*
 * Fetches the app's managed configuration bundle from the system restrictions service.
 */
package com.quanoren.aw.android.util;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

/**
 * Reads the managed configuration an MDM service gives the app (see res/xml/app_restrictions.xml):
 * serverUrl, preferredAuthConfig and certAlias.
 */
public class RestrictionUtils {

    /**
     * @return the app restrictions, empty when none are set, or {@code null} without a
     *         restrictions service
     */
    public static Bundle getRestrictions(Context context) {
        RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // getSystemService can return null, so the lookup is guarded before the call; each call
        // fetches the bundle afresh, with nothing cached here.
        return manager != null ? manager.getApplicationRestrictions() : null;
    }
}
