/*
 * Wraps an HttpResponse to read file metadata from its headers: content length, hash, version,
 * modification time, system id and share level. Every header getter goes through getHeader, which
 * returns null when the headers map is missing or lacks the exact key. RestClient.parseHeaders
 * stores header names in lower case, so the lower-case names used here match.
 */
package com.quanoren.aw.android.api.rest;

import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.common.exception.InvalidValueException;
import com.quanoren.formatting.EnumValues;

public class FileResponseHeaders {
    private final HttpResponse response;

    public FileResponseHeaders(HttpResponse response) {
        this.response = response;
    }

    public long getLength() {
        return response.getLength();
    }

    public String getFileHash() {
        return getHeader("x-hcpaw-file-hash");
    }

    public String getFileVersion() {
        return getHeader("x-hcpaw-file-version");
    }

    public long getFileModTime() {
        // Long.parseLong throws NumberFormatException when the header is absent (null) or is not a
        // decimal number.
        return Long.parseLong(getHeader("x-hcpaw-file-modtime"));
    }

    public String getSystemId() {
        return getHeader("x-hcpaw-system-id");
    }

    public Entry.ShareLevel getShareLevel() {
        Entry.ShareLevel shareLevel = null;
        try {
            shareLevel = EnumValues.parseEnum(Entry.ShareLevel.class,
                    getHeader("x-hcpaw-share-level"));
        } catch (InvalidValueException e) {
            // Do nothing - shareLevel will be null
        }
        return shareLevel;
    }

    private String getHeader(String headerName) {
        return response.getHeaders() != null
                && response.getHeaders().containsKey(headerName) ? response.getHeaders().get
                (headerName) : null;
    }
}
