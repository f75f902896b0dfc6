/*
 * Holds only two constants; the private constructor prevents instances. LATEST is whatever
 * RestApiVersion.getLatest returns when the class is loaded.
 */
package com.quanoren.aw.android.api.rest;

import com.quanoren.aw.commons.RestApiVersion;

/**
 * The range of REST API versions this client can speak; RestClient agrees on the newest one the
 * server also lists.
 */
final class ApiVersionLimits {
    static final RestApiVersion OLDEST = RestApiVersion.VERSION_100;
    static final RestApiVersion LATEST = RestApiVersion.getLatest();

    private ApiVersionLimits() {
    }
}
