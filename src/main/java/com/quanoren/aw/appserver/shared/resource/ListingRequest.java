/*
 * Builds the JSON body of a directory listing request through create, which refuses API versions
 * older than 2.0.0; the private constructor means every instance went through that check.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.RestApiVersion;

/**
 * The body of a directory listing request: the locale to collate names in, the sort order, a
 * glob pattern and the page size.
 */
public class ListingRequest extends BaseResource<ListingRequest> {
    public enum SortBy {
        NAME, MODIFY_DATE
    }

    private String locale;
    private SortBy sortBy;
    private String globPattern;
    private Integer pageSize;

    /**
     * Values are stored as given: null is kept and no range check is made on pageSize.
     */
    private ListingRequest(String locale, SortBy sortBy, String globPattern, Integer pageSize) {
        this.locale = locale;
        this.sortBy = sortBy;
        this.globPattern = globPattern;
        this.pageSize = pageSize;
    }

    /**
     * Listing requests exist from VERSION_200 on; older versions throw.
     */
    public static ListingRequest create(RestApiVersion version, String locale, SortBy sortBy, String globPattern,
                                        Integer pageSize) {
        // Compares by enum order: VERSION_120 throws, VERSION_200 and VERSION_203 pass; a null
        // version throws NullPointerException.
        if (!version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            throw new IllegalArgumentException("Attempted to create a ListingRequest with invalid version " + version);
        }
        return new ListingRequest(locale, sortBy, globPattern, pageSize);
    }
}
