/*
 * Maps each kind of response resource to the factory that builds it from a response body. Each
 * constant pairs a resource class with a Parser. Most parsers are references to that class's
 * create(version, stream), so the body is read at the version the response used. Callers pick a
 * constant and call parse with the version and the response stream. The constructor is private, so
 * these constants are the only instances, and T ties each one to the type it returns.
 */
package com.quanoren.aw.android.api.rest;

import com.quanoren.aw.appserver.shared.resource.AuthConfigs;
import com.quanoren.aw.appserver.shared.resource.AuthToken;
import com.quanoren.aw.appserver.shared.resource.Client;
import com.quanoren.aw.appserver.shared.resource.ClientExportedSettings;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.FileSystems;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.OfficeOnlineServerInfoResponse;
import com.quanoren.aw.appserver.shared.resource.Providers;
import com.quanoren.aw.appserver.shared.resource.SearchListing;
import com.quanoren.aw.appserver.shared.resource.ShareLinkResponse;
import com.quanoren.aw.appserver.shared.resource.User;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The resource a successful response carries, and how to read it at the response's API version.
 */
public final class ResourceType<T extends BaseResource<T>> {
    /**
     * Matches each resource's create(version, stream), so method references fit directly. The
     * ResourceJsonException comes from reading the JSON.
     */
    private interface Parser<T> {
        T parse(RestApiVersion version, InputStream stream) throws ResourceJsonException;
    }

    /** An access token is read at the latest version, whatever version the request was sent at. */
    public static final ResourceType<AuthToken> AUTH = new ResourceType<>((version, stream) -> AuthToken.create(stream));
    public static final ResourceType<AuthConfigs> AUTH_CONFIGS = new ResourceType<>(AuthConfigs::create);
    public static final ResourceType<Client> CLIENT = new ResourceType<>(Client::create);
    public static final ResourceType<ClientExportedSettings> CLIENT_EXPORTED_SETTINGS =
            new ResourceType<>(ClientExportedSettings::create);
    public static final ResourceType<Entry> ENTRY = new ResourceType<>(Entry::create);
    public static final ResourceType<FileSystems> FILE_SYSTEMS = new ResourceType<>(FileSystems::create);
    public static final ResourceType<Listing> LISTING = new ResourceType<>(Listing::create);
    public static final ResourceType<OfficeOnlineServerInfoResponse> OFFICE_ONLINE_SERVER_INFO =
            new ResourceType<>(OfficeOnlineServerInfoResponse::create);
    public static final ResourceType<Providers> PROVIDERS = new ResourceType<>(Providers::create);
    public static final ResourceType<SearchListing> SEARCH_LISTING = new ResourceType<>(SearchListing::create);
    /**
     * ShareLinkResponse.create takes a Reader, so the stream is wrapped in an InputStreamReader
     * that uses the platform's default charset.
     */
    public static final ResourceType<ShareLinkResponse> SHARE_LINK = new ResourceType<>(
            (version, stream) -> ShareLinkResponse.create(version, new InputStreamReader(stream)));
    public static final ResourceType<User> USER = new ResourceType<>(User::create);

    private final Parser<T> parser;

    private ResourceType(Parser<T> parser) {
        this.parser = parser;
    }

    /**
     * Hands the version and stream to the parser unchanged. Any ResourceJsonException reaches the
     * caller, and the stream is neither buffered nor closed here.
     */
    public T parse(RestApiVersion version, InputStream stream) throws ResourceJsonException {
        return parser.parse(version, stream);
    }
}
