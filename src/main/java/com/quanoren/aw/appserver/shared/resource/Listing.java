/*
 * Represents one directory listing whose shape depends on the REST API version. V100 carries a
 * numeric version and the directory path, and V110 carries a string version. V200 extends V110 and
 * adds the directory entry and a page token. The factory methods test versions from newest to
 * oldest, so the first branch whose lower bound the caller's version meets wins. The base class
 * owns the entry list and its validate check; the subclasses supply the accessors, and the base
 * returns null for values a version lacks.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * A listing of the entries of a directory
 */
public abstract class Listing extends BaseResource<Listing> {
    /**
     * Shared by every version and set only through the constructor. validate requires it to be
     * non-null.
     */
    private List<Entry> entries;

    public static Class<? extends Listing> getRestApiClass(RestApiVersion restApiVersion) {
        final Class<? extends Listing> listingClass;

        // Checks run newest first: a version at or above VERSION_200 stops here, while one between
        // VERSION_110 and VERSION_200 falls through to V110.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            listingClass = V200.class;
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            listingClass = V110.class;
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            listingClass = V100.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
        }

        return listingClass;
    }

    /**
     * path is used only by V100, and directory and pageToken only by V200. These arguments are
     * ignored for versions that have no such field.
     */
    public static Listing create(RestApiVersion restApiVersion, String version, String path, Entry directory,
                                 List<Entry> entries, String pageToken) {
        final Listing listing;

        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            listing = new V200(version, directory, entries, pageToken);
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            listing = new V110(version, entries);
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // V100 stores the version as a number, so the string is parsed here. "42" becomes 42L,
            // null stays null, and a non-numeric string throws NumberFormatException.
            Long longVersion = (version != null ? Long.valueOf(version) : null);
            listing = new V100(longVersion, path, entries);
        } else {
            throw new IllegalArgumentException("Attempted to create a Listing with invalid version" + restApiVersion);
        }

        return listing;
    }

    public static Listing create(RestApiVersion restApiVersion, InputStream inputStream) throws ResourceJsonException {
        final Listing listing;

        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            listing = fromJson(restApiVersion, new InputStreamReader(inputStream), V110.class);
        } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            listing = fromJson(restApiVersion, new InputStreamReader(inputStream), V100.class);
        } else {
            throw new IllegalArgumentException("Attempted to create a Listing with invalid version" + restApiVersion);
        }

        return listing;
    }

    /**
     * Private constructors mean only the classes nested in this file can extend Listing.
     */
    private Listing () {
    }

    private Listing (List<Entry> entries) {
        this.entries = entries;
    }

    public abstract String getVersion();

    public abstract String getDirectoryPath();

    /**
     * Defaults to null for versions without paging; V200 overrides both this and getDirectory.
     */
    public String getPageToken() {
        return null;
    }

    public Entry getDirectory() {
        return null;
    }

    @Override
    public void validate() throws ResourceJsonException {
        // An empty list is accepted; only a missing list fails.
        if (entries == null) {
            throw new ResourceJsonException("Encountered missing or empty required parameter");
        }
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public static class V100 extends Listing {
        private Long version;
        private String directoryPath;

        public V100() {
            super();
        }

        public V100(Long version, String path, List<Entry> entries) {
            super(entries);
            this.version = version;
            directoryPath = path;
        }

        @Override
        public String getVersion() {
            // Converts back to text so callers see the same String type V110 returns. 42L yields
            // "42", and a null version yields null.
            return version == null ? null : Long.toString(version);
        }

        public void setVersion(long version) {
            this.version = version;
        }

        @Override
        public String getDirectoryPath() {
            return directoryPath;
        }
    }

    public static class V110 extends Listing {
        private String version;

        public V110() {
            super();
        }

        public V110(String version, List<Entry> entries) {
            super(entries);
            this.version = version;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public String getDirectoryPath() {
            // V110 and later carry no directory path, so this is always null here and in V200,
            // which does not override it.
            return null;
        }
    }

    /**
     * Inherits the string version and entries from V110 and adds the directory entry and page
     * token.
     */
    public static class V200 extends V110 {
        private Entry directory;
        private String pageToken;

        public V200() {
            super();
        }

        public V200(String version, Entry directory, List<Entry> entries, String pageToken) {
            super(version, entries);
            this.directory = directory;
            this.pageToken = pageToken;
        }

        @Override
        public String getPageToken() {
            return pageToken;
        }

        @Override
        public Entry getDirectory() {
            return directory;
        }
    }
}
