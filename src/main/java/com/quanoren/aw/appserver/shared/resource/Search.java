/*
 * Describes a search request: a criterion string, an optional cap on results and, from 1.1.0,
 * whether deleted entries are shown. Version dispatch picks V110 or V100. V110 extends V100, so it
 * inherits the criterion and cap and overrides only showDeleted. Neither validate nor the
 * constructors check the criterion or the cap.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.InputStreamReader;

/**
 * Search request resource
 */
public abstract class Search extends BaseResource< Search > {

  /**
   * V110 is tested first because any version at or above 1.1.0 also passes the 1.0.0 test. For
   * example, 1.2.0 yields V110 and 1.0.5 yields V100.
   */
  public static Class< ? extends Search > getRestApiClass( RestApiVersion restApiVersion ) {
    if ( restApiVersion.isGreaterThanOrEqualTo( RestApiVersion.VERSION_110 ) ) {
      return V110.class;
    } else if ( restApiVersion.isGreaterThanOrEqualTo( RestApiVersion.VERSION_100 ) ) {
      return V100.class;
    } else {
      throw new UnsupportedOperationException( "Unsupported rest api version " + restApiVersion );
    }
  }

  /**
   * Always builds V100, even for 1.1.0 or later, so showDeleted on the result returns false.
   */
  public static Search create( RestApiVersion restApiVersion,
    String criterion,
    Integer maxSearchResults ) {
    if ( restApiVersion.isGreaterThanOrEqualTo( RestApiVersion.VERSION_100 ) ) {
      return new V100( criterion, maxSearchResults );
    }
    throw new IllegalArgumentException( "Attempted to create Search with invalid version " + restApiVersion );
  }

  /**
   * Uses the same order as getRestApiClass. Versions below 1.0.0 raise ResourceJsonException here
   * rather than UnsupportedOperationException.
   */
  public static Search create( RestApiVersion requestedVersion,
    InputStreamReader payload ) throws ResourceJsonException {
    if ( requestedVersion.isGreaterThanOrEqualTo( RestApiVersion.VERSION_110 ) ) {
      return fromJson( requestedVersion, payload, V110.class );
    } else if ( requestedVersion.isGreaterThanOrEqualTo( RestApiVersion.VERSION_100 ) ) {
      return fromJson( requestedVersion, payload, V100.class );
    }
    throw new ResourceJsonException( "Attempted to create a Search with invalid version " + requestedVersion );
  }

  public abstract String getCriterion();

  public abstract Integer getMaxSearchResults();

  public abstract boolean showDeleted();

  public static class V100 extends Search {
    private String criterion;
    /**
     * Boxed, so it may be null when no cap is given.
     */
    private Integer maxSearchResults;

    public V100() {
    }

    public V100( String criterion, Integer maxSearchResults ) {
      this.criterion = criterion;
      this.maxSearchResults = maxSearchResults;
    }

    @Override
    public String getCriterion() {
      return criterion;
    }

    @Override
    public Integer getMaxSearchResults() {
      return maxSearchResults;
    }

    @Override
    public void validate() {
    }

    @Override
    public boolean showDeleted() {
      // V100 has no deleted flag, so it never asks for deleted entries.
      return false;
    }

  }

  public static class V110 extends V100 {

    /**
     * No constructor or setter assigns this, so a V110 made with new reports false.
     */
    private boolean deleted;

    @Override
    public boolean showDeleted() {
      return deleted;
    }

  }

}
