/*
 * Models the Office Online Server settings in a REST API response: whether the server is enabled,
 * the file extensions it handles and those it can edit. Static methods check the RestApiVersion
 * and resolve only to V440, for 4.4.0 and later, to return the class, build an instance from
 * values or parse one from a JSON stream. Earlier versions get UnsupportedOperationException from
 * getRestApiClass and IllegalArgumentException from both create methods.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.Objects;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Office Online Server info resource for 4.4.0+ REST API versions
 */
public abstract class OfficeOnlineServerInfoResponse extends BaseResource<OfficeOnlineServerInfoResponse> {

  /**
   * Any version at or above 4.4.0 yields V440; anything earlier throws instead of returning null.
   */
  public static Class<? extends OfficeOnlineServerInfoResponse> getRestApiClass(RestApiVersion restApiVersion) {
    if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
      return V440.class;
    } else {
      throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }
  }

  /**
   * Passes the lists straight through, with no null or empty checks.
   */
  public static OfficeOnlineServerInfoResponse create(
    RestApiVersion restApiVersion,
    boolean oosEnabled,
    List< String > extensions,
    List< String > editExtensions )
  {
    if ( restApiVersion.isGreaterThanOrEqualTo( RestApiVersion.VERSION_440 ) ) {
      return new V440( oosEnabled, extensions, editExtensions );
    }

    throw new IllegalArgumentException(
      "Attempted to create OfficeOnlineServerInfoResponse with invalid version " + restApiVersion );
  }

  /**
   * The inherited fromJson receives the version along with the target class V440.
   */
  public static OfficeOnlineServerInfoResponse create(
    RestApiVersion restApiVersion,
    InputStream jsonData )
    throws ResourceJsonException
  {
    if ( restApiVersion.isGreaterThanOrEqualTo( RestApiVersion.VERSION_440 ) ) {
      return fromJson( restApiVersion, new InputStreamReader( jsonData ), V440.class );
    }

    throw new IllegalArgumentException(
      "Attempted to create OfficeOnlineServerInfoResponse with invalid version " + restApiVersion );
  }

  public abstract boolean getOosEnabled();
  public abstract List< String > getExtensions();
  public abstract List< String > getEditExtensions();

  public abstract void setOosEnabled( boolean oosEnabled );
  public abstract void setExtensions( List< String > extensions );
  public abstract void setEditExtensions( List< String > editExtensions );

  public static class V440 extends OfficeOnlineServerInfoResponse {
    protected boolean oosEnabled;
    protected List< String > extensions;
    protected List< String > editExtensions;

    /**
     * Leaves oosEnabled false and both lists null until the setters run.
     */
    public V440() {}

    /**
     * Stores the caller's list references, not copies, so later changes to those lists show
     * through the getters.
     */
    public V440( boolean oosEnabled, List< String > extensions, List< String > editExtensions ) {
      this.oosEnabled = oosEnabled;
      this.extensions = extensions;
      this.editExtensions = editExtensions;
    }

    @Override
    public void validate() {
      // Nothing to be validated
    }

    @Override
    public boolean getOosEnabled() {
      return oosEnabled;
    }

    @Override
    public List< String > getExtensions() {
      return extensions;
    }

    @Override
    public List< String > getEditExtensions() {
      return editExtensions;
    }

    @Override
    public void setOosEnabled( boolean oosEnabled ) { this.oosEnabled = oosEnabled; }

    @Override
    public void setExtensions( List< String > extensions ) {
      this.extensions = extensions;
    }

    @Override
    public void setEditExtensions( List< String > editExtensions ) {
      this.editExtensions = editExtensions;
    }

    @Override
    public boolean equals( Object obj ) {
      if ( this == obj ) {
        return true;
      }
      // Requiring the exact class means a subclass instance never equals a V440, which keeps
      // equals symmetric.
      if ( obj == null || getClass() != obj.getClass() ) {
        return false;
      }

      V440 that = ( V440 )obj;
      // The flag is boxed so that Objects.equal can compare it. The lists compare by List.equals,
      // which checks elements in order.
      return Objects.equal( Boolean.valueOf( getOosEnabled() ), Boolean.valueOf( that.getOosEnabled() ) ) &&
             Objects.equal( getExtensions(), that.getExtensions() ) &&
             Objects.equal( getEditExtensions(), that.getEditExtensions() );
    }

    @Override
    public int hashCode() {
      // Hashes the same three values that equals compares. A setter call changes the hash of an
      // instance already stored in a hash-based collection.
      return Objects.hashCode( Boolean.valueOf( getOosEnabled() ), getExtensions(), getEditExtensions() );
    }
  }
}
