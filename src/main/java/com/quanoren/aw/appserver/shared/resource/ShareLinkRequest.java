/*
 * Models a share-link request whose JSON shape depends on the REST API version, and picks the
 * concrete class by comparing that version against the 4.4.0, 2.1.0, 2.0.0 and 1.0.0 thresholds,
 * newest first. The static factories either build an instance from arguments or parse one from a
 * reader through JsonHelper and then call validate. The versions form a chain: V100 and V200
 * extend the shared base, V210 extends V200 and V440 extends V210. Each step adds one field and
 * extends equals, hashCode and toStringHelper by calling super first. Values a version does not
 * carry come from base defaults: no access code, READ_ONLY permission, and an
 * UnsupportedOperationException for the unique id below V440.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.formatting.JsonHelper;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Handle the various versions of the Share Link Request JSON
 */
public abstract class ShareLinkRequest extends BaseResource<ShareLinkRequest> {
  /**
   * Only V210 and later store a permission; V100 and V200 always report READ_ONLY through the base
   * getter.
   */
  public enum PermissionType {
    READ_ONLY,
    WRITE_ONLY,
    READ_WRITE,
    READ_EDIT,
    READ_WRITE_EDIT
  }

  /**
   * The permission argument is dropped for versions from 2.0.0 up to but not including 2.1.0,
   * because V200 has no permission field. The access-code flag is passed through as given, and a
   * null flag is later read back as false by V200.isAccessCodeRequested.
   */
  public static ShareLinkRequest createWithAccessCodeSetting(
      RestApiVersion restApiVersion,
      Integer lifetime,
      Boolean anonymous,
      String linkPath,
      Boolean isAccessCodeRequested,
      PermissionType permission) throws ResourceJsonException {
    // Newest first, as in the other factories. On 4.4.0+ the result is a V440 with a null unique
    // id. Below 2.0.0 is rejected because V100 carries no access-code field.
    if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
      return new ShareLinkRequestV440(lifetime, anonymous, linkPath, isAccessCodeRequested, permission, null);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
      return new ShareLinkRequestV210(lifetime, anonymous, linkPath, isAccessCodeRequested, permission);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
      return new ShareLinkRequestV200(lifetime, anonymous, linkPath, isAccessCodeRequested);
    } else {
      throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + restApiVersion);
    }
  }

  /**
   * The access-code flag is fixed to false, so this overload also accepts 1.0.0-level versions
   * that have no such field. For example, a version at or above 2.0.0 but below 2.1.0 yields a
   * V200 with accessCodeRequested false and the permission ignored.
   */
  public static ShareLinkRequest createWithNoAccessCodeSetting(
      RestApiVersion restApiVersion,
      Integer lifetime,
      Boolean anonymous,
      String linkPath,
      PermissionType permission) throws ResourceJsonException {
    if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
      return new ShareLinkRequestV440(lifetime, anonymous, linkPath, false, permission, null);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
      return new ShareLinkRequestV210(lifetime, anonymous, linkPath, false, permission);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
      return new ShareLinkRequestV200(lifetime, anonymous, linkPath, false);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
      return new ShareLinkRequestV100(lifetime, anonymous, linkPath);
    } else {
      throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + restApiVersion);
    }
  }

  /**
   * Passes a null unique id to the six-argument overload, so only a V440 result is affected, and
   * its uniqueId stays null.
   */
  public static ShareLinkRequest createWithAccessCodeSetting(
      RestApiVersion restApiVersion,
      Integer lifetime,
      Boolean anonymous,
      Boolean isAccessCodeRequested,
      PermissionType permission) throws ResourceJsonException {
    // The link path is never set on this route, so getLink returns null on the result.
    return createWithAccessCodeSetting(restApiVersion, lifetime, anonymous, isAccessCodeRequested, permission, null);
  }

  /**
   * Same pattern as the overload above: delegates with a null unique id and leaves the link path
   * null.
   */
  public static ShareLinkRequest createWithNoAccessCodeSetting(
      RestApiVersion restApiVersion,
      Integer lifetime,
      Boolean anonymous,
      PermissionType permission) throws ResourceJsonException {
    return createWithNoAccessCodeSetting(restApiVersion, lifetime, anonymous, permission, null);
  }

  /**
   * requestUniqueId reaches only V440; for 2.0.0 through pre-4.4.0 versions it is discarded, and
   * for 2.0.0 through pre-2.1.0 versions the permission is discarded as well.
   */
  public static ShareLinkRequest createWithAccessCodeSetting(
      RestApiVersion restApiVersion,
      Integer lifetime,
      Boolean anonymous,
      Boolean isAccessCodeRequested,
      PermissionType permission,
      String requestUniqueId) throws ResourceJsonException {
    if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
      return new ShareLinkRequestV440(lifetime, anonymous, isAccessCodeRequested, permission, requestUniqueId);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
      return new ShareLinkRequestV210(lifetime, anonymous, isAccessCodeRequested, permission);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
      return new ShareLinkRequestV200(lifetime, anonymous, isAccessCodeRequested);
    } else {
      throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + restApiVersion);
    }
  }

  public static ShareLinkRequest createWithNoAccessCodeSetting(
      RestApiVersion restApiVersion,
      Integer lifetime,
      Boolean anonymous,
      PermissionType permission,
      String requestUniqueId) throws ResourceJsonException {
    if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
      return new ShareLinkRequestV440(lifetime, anonymous, Boolean.FALSE, permission, requestUniqueId);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
      return new ShareLinkRequestV210(lifetime, anonymous, Boolean.FALSE, permission);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
      return new ShareLinkRequestV200(lifetime, anonymous, Boolean.FALSE);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
      return new ShareLinkRequestV100(lifetime, anonymous);
    } else {
      throw new ResourceJsonException("Attempted to create a ShareLink with invalid version " + restApiVersion);
    }
  }

  /**
   * Uses the same version thresholds as the factories, but hands the reader to the chosen
   * subclass's fromJson, so parsing, the null-payload check and validation happen there.
   */
  public static ShareLinkRequest create(RestApiVersion restApiVersion, InputStreamReader reader)
      throws ResourceJsonException {
    if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
      return ShareLinkRequestV440.fromJson(reader);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
      return ShareLinkRequestV210.fromJson(reader);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
      return ShareLinkRequestV200.fromJson(reader);
    } else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
      return ShareLinkRequestV100.fromJson(reader);
    } else {
      String errorMsg = "Attempted to create a ShareLink with invalid version" + restApiVersion;
      throw new ResourceJsonException(errorMsg);
    }
  }

  /**
   * These accessors are implemented in ShareLinkRequestBase; a version that stores the field
   * overrides the default it would otherwise inherit.
   */
  public abstract void setLifetime(Integer l);

  public abstract Integer getLifetime();

  public abstract Boolean isAccessCodeRequested();

  public abstract PermissionType getPermission();

  /**
   * Only V440 returns a value; V100, V200 and V210 throw UnsupportedOperationException.
   */
  public abstract String getUniqueId();

  public abstract Boolean isAnonymous();

  public abstract String getLink();

  /**
   * Holds the three fields every version shares. Being a private nested class, it can only be
   * extended inside this file.
   */
  private static abstract class ShareLinkRequestBase extends ShareLinkRequest {
    private Integer lifetime;
    /**
     * Defaults to FALSE for instances made with the no-argument constructor, but the argument
     * constructors can still store null, which isAnonymous covers.
     */
    private Boolean anonymous = Boolean.FALSE;
    private String linkPath;

    /**
     * The public no-argument constructors of each version chain here and leave every field at its
     * declared default.
     */
    protected ShareLinkRequestBase() {
    }

    protected ShareLinkRequestBase(Integer lifetime, Boolean anonymous) {
      this.lifetime = lifetime;
      this.anonymous = anonymous;
    }

    protected ShareLinkRequestBase(Integer lifetime, Boolean anonymous, String linkPath) {
      this.lifetime = lifetime;
      this.anonymous = anonymous;
      this.linkPath = linkPath;
    }

    /**
     * Empty and not overridden by any version, so fromJson rejects only a null payload and no
     * field values.
     */
    @Override
    public void validate() {
    }

    @Override
    public void setLifetime(Integer l) {
      lifetime = l;
    }

    @Override
    public Integer getLifetime() {
      return lifetime;
    }

    @Override
    public Boolean isAccessCodeRequested() {
      return false;
    }

    @Override
    public PermissionType getPermission() {
      return PermissionType.READ_ONLY;
    }

    @Override
    public Boolean isAnonymous() {
      // A stored null reads as false, so callers never see null from this getter.
      return (anonymous == null) ? Boolean.FALSE : anonymous;
    }

    @Override
    public String getLink() {
      return linkPath;
    }

    /**
     * Compares the raw fields rather than getter values, so a null anonymous and a FALSE anonymous
     * are unequal even though isAnonymous reports false for both. The getClass check means a V200
     * never equals a V210 with the same fields.
     */
    @Override
    public boolean equals(Object o) {
      boolean rv = true;
      if (this == o) {
        rv = true;
      } else if ((o == null) || (getClass() != o.getClass())) {
        rv = false;
      } else {
        ShareLinkRequestBase other = (ShareLinkRequestBase) o;
        if (!Objects.equal(lifetime, other.lifetime) ||
            !Objects.equal(anonymous, other.anonymous) ||
            !Objects.equal(linkPath, other.linkPath)) {
          rv = false;
        }
      }
      return rv;
    }

    @Override
    public int hashCode() {
      // Hashes the same three raw fields that equals compares, keeping the two consistent at this
      // level.
      return Objects.hashCode(lifetime, anonymous, linkPath);
    }

    @Override
    public String toString() {
      return toStringHelper().toString();
    }

    /**
     * Subclasses append their own fields and widen this method to public; toString always runs the
     * most-derived version.
     */
    protected MoreObjects.ToStringHelper toStringHelper() {
      return MoreObjects.toStringHelper(this)
          .add("lifetime", lifetime)
          .add("isAnonymous", anonymous)
          .add("link", linkPath);
    }
  }

  /**
   * Carries only lifetime, anonymous and link path from the base.
   */
  public static class ShareLinkRequestV100 extends ShareLinkRequestBase {

    public ShareLinkRequestV100() {
      super();
    }

    private ShareLinkRequestV100(Integer lifetime, Boolean anonymous, String linkSuffix) {
      super(lifetime, anonymous, linkSuffix);
    }

    private ShareLinkRequestV100(Integer lifetime, Boolean anonymous) {
      super(lifetime, anonymous);
    }

    @Hidden
    @Override
    public String getUniqueId() {
      throw new UnsupportedOperationException("ShareLinkRequestV100 has no unique identifier");
    }

    public static ShareLinkRequestV100 fromJson(Reader reader) throws ResourceJsonException {
      ShareLinkRequestV100 request = JsonHelper.fromJson(reader, ShareLinkRequestV100.class);
      // A null result from JsonHelper is reported as a missing payload; the same check is repeated
      // in every version's fromJson.
      if (request == null) {
        throw new ResourceJsonException("No Payload Specified");
      }
      request.validate();
      return request;
    }
  }

  public static class ShareLinkRequestV200 extends ShareLinkRequestBase {
    /**
     * A default of FALSE covers JSON without the field; a null passed to a constructor is covered
     * by the getter.
     */
    private Boolean accessCodeRequested = Boolean.FALSE;

    public ShareLinkRequestV200() {
      super();
    }

    private ShareLinkRequestV200(Integer lifetime, Boolean anonymous, Boolean accessCodeRequested) {
      super(lifetime, anonymous);
      this.accessCodeRequested = accessCodeRequested;
    }

    private ShareLinkRequestV200(Integer lifetime, Boolean anonymous, String linkSuffix,
        Boolean accessCodeRequested) {
      super(lifetime, anonymous, linkSuffix);
      this.accessCodeRequested = accessCodeRequested;
    }

    @Override
    public Boolean isAccessCodeRequested() {
      // Maps a stored null to false; this is also the value toStringHelper prints.
      return accessCodeRequested == null ? Boolean.FALSE : accessCodeRequested;
    }

    @Hidden
    @Override
    public String getUniqueId() {
      throw new UnsupportedOperationException("ShareLinkRequestV200 has no unique identifier");
    }

    public static ShareLinkRequestV200 fromJson(Reader reader) throws ResourceJsonException {
      ShareLinkRequestV200 request = JsonHelper.fromJson(reader, ShareLinkRequestV200.class);
      if (request == null) {
        throw new ResourceJsonException("No Payload Specified");
      }
      request.validate();
      return request;
    }

    @Override
    public boolean equals(Object o) {
      // super.equals has already required the exact same class, so the instanceof test holds
      // whenever super passes and the cast is safe.
      boolean rv = super.equals(o) && o instanceof ShareLinkRequestV200;
      if (rv) {
        ShareLinkRequestV200 other = (ShareLinkRequestV200) o;
        // This compares this object's raw field with the other object's getter value, which has
        // already turned null into false.
        rv = Objects.equal(accessCodeRequested, other.isAccessCodeRequested());
      }

      return rv;
    }

    @Override
    public int hashCode() {
      // Chains the hash by taking super's result times 31 plus the field's hash. For example, with
      // super hash h and FALSE, Objects.hashCode(FALSE) is 31 + 1237 = 1268, so the result is h*31
      // + 1268.
      return super.hashCode() * 31 + Objects.hashCode(accessCodeRequested);
    }

    @Override
    public MoreObjects.ToStringHelper toStringHelper() {
      return super.toStringHelper()
          .add("isAccessCodeRequested", isAccessCodeRequested());
    }
  }

  public static class ShareLinkRequestV210 extends ShareLinkRequestV200 {
    /**
     * Unlike the base default, the stored value is returned as is, so a null passed through a
     * factory comes back as null from getPermission.
     */
    private PermissionType permission = PermissionType.READ_ONLY;

    public ShareLinkRequestV210() {
      super();
    }

    private ShareLinkRequestV210(Integer lifetime, Boolean anonymous, Boolean accessCodeRequested,
        PermissionType permission) {
      super(lifetime, anonymous, accessCodeRequested);
      this.permission = permission;
    }

    private ShareLinkRequestV210(Integer lifetime, Boolean anonymous, String linkSuffix,
        Boolean accessCodeRequested, PermissionType permission) {
      super(lifetime, anonymous, linkSuffix, accessCodeRequested);
      this.permission = permission;
    }

    @Override
    public PermissionType getPermission() {
      return permission;
    }

    @Hidden
    @Override
    public String getUniqueId() {
      // V440 overrides this again, so only exact V210 instances throw here.
      throw new UnsupportedOperationException("ShareLinkRequestV210 has no unique identifier");
    }

    public static ShareLinkRequestV210 fromJson(Reader reader) throws ResourceJsonException {
      ShareLinkRequestV210 request = JsonHelper.fromJson(reader, ShareLinkRequestV210.class);
      if (request == null) {
        throw new ResourceJsonException("No Payload Specified");
      }
      request.validate();
      return request;
    }

    @Override
    public boolean equals(Object o) {
      boolean rv = super.equals(o) && o instanceof ShareLinkRequestV210;
      if (rv) {
        ShareLinkRequestV210 other = (ShareLinkRequestV210) o;
        rv = Objects.equal(permission, other.getPermission());
      }

      return rv;
    }

    @Override
    public int hashCode() {
      // Adds one step to V200's chain: (V200 hash) * 31 + hash(permission).
      return super.hashCode() * 31 + Objects.hashCode(permission);
    }

    @Override
    public MoreObjects.ToStringHelper toStringHelper() {
      return super.toStringHelper()
          .add("getPermission", getPermission());
    }
  }

  public static class ShareLinkRequestV440 extends ShareLinkRequestV210 {
    /**
     * Stays null when a factory supplies no id, including the path-taking factories, which always
     * pass null.
     */
    private String uniqueId;

    public ShareLinkRequestV440() {
      super();
    }

    private ShareLinkRequestV440(Integer lifetime, Boolean anonymous, String linkSuffix,
        Boolean accessCodeRequested, PermissionType permission, String uniqueId) {
      super(lifetime, anonymous, linkSuffix, accessCodeRequested, permission);
      this.uniqueId = uniqueId;
    }

    private ShareLinkRequestV440(Integer lifetime, Boolean anonymous, Boolean accessCodeRequested,
        PermissionType permission, String uniqueId) {
      super(lifetime, anonymous, accessCodeRequested, permission);
      this.uniqueId = uniqueId;
    }

    @Override
    public String getUniqueId() {
      // This is the only getUniqueId override that returns a value instead of throwing.
      return uniqueId;
    }

    public static ShareLinkRequestV440 fromJson(Reader reader) throws ResourceJsonException {
      ShareLinkRequestV440 request = JsonHelper.fromJson(reader, ShareLinkRequestV440.class);
      if (request == null) {
        throw new ResourceJsonException("No Payload Specified");
      }
      request.validate();
      return request;
    }

    @Override
    public boolean equals(Object o) {
      boolean rv = super.equals(o) && o instanceof ShareLinkRequestV440;
      if (rv) {
        ShareLinkRequestV440 other = (ShareLinkRequestV440) o;
        // The uniqueId comparison runs only after the lifetime, anonymous, link path, access-code
        // and permission checks in super have all passed.
        rv = Objects.equal(uniqueId, other.getUniqueId());
      }

      return rv;
    }

    @Override
    public int hashCode() {
      // Extends the chain once more: the final hash is ((base * 31 + access code) * 31 +
      // permission) * 31 + uniqueId.
      return super.hashCode() * 31 + Objects.hashCode(uniqueId);
    }

    @Override
    public MoreObjects.ToStringHelper toStringHelper() {
      // Prints the stored id, which may be null, after all the fields added by the base, V200 and
      // V210.
      return super.toStringHelper()
          .add("uniqueId", getUniqueId());
    }
  }
}
