/*
 * Represents a provider, given by id, name and type, in REST API payloads. For 2.0.0 and later,
 * the static methods pick ProviderV200 to return its class, build an instance from values or parse
 * one from a UTF-8 JSON stream. validate then requires all three fields to be non-empty. Both
 * create methods report an earlier version with ResourceJsonException, while getRestApiClass
 * throws UnsupportedOperationException.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Provider resource for 2.0.0+ REST API versions
 */
public abstract class Provider extends BaseResource<Provider> {

  public static Class<? extends Provider> getRestApiClass(RestApiVersion restApiVersion) {
    if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
      return ProviderV200.class;
    }
    else {
      throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }
  }

  /**
   * Builds the instance without checking it; callers run validate to enforce non-empty fields.
   */
  public static Provider create(RestApiVersion restApiVersion,
                                String providerId,
                                String name,
                                String type) throws ResourceJsonException
  {
    if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
      return new ProviderV200(providerId, name, type);
    }

    throw new ResourceJsonException("Attempted to create a Provider with invalid version " + restApiVersion);
  }

  public static Provider create(RestApiVersion restApiVersion,
                                InputStream payload) throws ResourceJsonException
  {
    if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
      // JSON bodies are UTF-8, whatever the platform default charset.
      return fromJson(restApiVersion, new InputStreamReader(payload, StandardCharsets.UTF_8), ProviderV200.class);
    }

    throw new ResourceJsonException("Attempted to create a Provider with invalid version " + restApiVersion);
  }

  public static class ProviderV200 extends Provider {
    private String providerId;
    private String name;
    private String type;

    public ProviderV200(String providerId, String name, String type) {
      this.providerId = providerId;
      this.name = name;
      this.type = type;
    }

    /**
     * Checks the fields in declaration order and stops at the first null or empty one. Each
     * failure uses the same message, so an empty name and an empty type report identically.
     */
    @Override
    public void validate() throws ResourceJsonException {
      ResourceUtils.checkMissingOrEmptyParameter(providerId);
      ResourceUtils.checkMissingOrEmptyParameter(name);
      ResourceUtils.checkMissingOrEmptyParameter(type);
    }

    /**
     * Lists all three fields by name for a readable string form.
     */
    protected MoreObjects.ToStringHelper toStringHelper() {
      return MoreObjects.toStringHelper(this).
        add("providerId", providerId).
        add("name", name).
        add("type", type);
    }

    public String getProviderId() {
      return providerId;
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      // Exact class match, so a subclass of ProviderV200 is never equal to a plain instance.
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }

      final ProviderV200 that = (ProviderV200)obj;
      // Null-safe comparison of the three fields that hashCode also uses.
      return Objects.equal(providerId, that.providerId) &&
        Objects.equal(name, that.name) &&
        Objects.equal(type, that.type);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(providerId, name, type);
    }
  }
}
