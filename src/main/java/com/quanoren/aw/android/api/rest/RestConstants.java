/*
 * Both constants equal ApiVersionLimits.LATEST, whose class is package-private, so this public
 * class exposes that version to other packages. The private constructor prevents instances.
 */
package com.quanoren.aw.android.api.rest;

import com.quanoren.aw.commons.RestApiVersion;

/**
 * Versions the client writes resources at when no server response has set one.
 */
public final class RestConstants {
    /** Login and search requests are written at the newest version the client speaks. */
    public static final RestApiVersion API_VERSION = ApiVersionLimits.LATEST;
    /** Entries the client makes for its own pending transfers. */
    public static final RestApiVersion LOCAL_ENTRY_VERSION = ApiVersionLimits.LATEST;

    private RestConstants() {
    }
}
