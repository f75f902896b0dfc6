/*
 * Describes a link to another entry point as a relation name plus a URI. Any version at or above
 * VERSION_100 uses the single LinkV100 shape. toLinkV100 lets callers holding the abstract type
 * reach that concrete form. validate requires both values to be non-empty.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.Strings;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

/**
 * Base resource class used to describe a link to another REST API entry-point.
 */
public abstract class Link extends BaseResource<Link> {
    public static Link create(RestApiVersion restApiVersion, String rel, String uri) {
        // Every version from VERSION_100 upward shares LinkV100.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            return new LinkV100(rel, uri);
        } else {
            throw new IllegalArgumentException("Attempted to create a Link with invalid version" + restApiVersion);
        }
    }

    public abstract String getRel();
    public abstract String getUri();

    public abstract LinkV100 toLinkV100();

    public static class LinkV100 extends Link {
        private String rel;
        private String uri;

        public LinkV100() {
        }

        public LinkV100(String rel, String uri) {
            this.rel = rel;
            this.uri = uri;
        }

        @Override
        public LinkV100 toLinkV100() {
            // The only subclass already is the V100 form, so no conversion is needed.
            return this;
        }

        @Override
        public String getRel() {
            return rel;
        }

        @Override
        public String getUri() {
            return uri;
        }

        @Override
        public void validate() throws ResourceJsonException {
            // Null and the empty string both fail, so a rel of "" is rejected whatever the uri
            // holds.
            if (Strings.isNullOrEmpty(rel) || Strings.isNullOrEmpty(uri)) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }
    }
}
