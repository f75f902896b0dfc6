package com.quanoren.codec;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Encapsulates a described version, comprising one or more segments
 * separated by `.`.
 */
public class Version implements Versioned, Comparable{
  /**
   * Throws ClassCastException when other is not a Version.
   */
  @Override public int compareTo(Object other) {
    return compareVersions((Version)other);
  }
  
  @Override public boolean isGreaterThanOrEqualTo(Object other) {
    return isAtLeast((Version)other);
  }
	
  private static final Pattern VERSION_PATTERN = Pattern.compile("((\\d+\\.)+\\d+)");

  /**
   * Parses the specified string as a version value.
   *
   * @param nullableVersionStr  The nullable version string.
   *
   * @return An immutable version instance, or null if no version
   *         string was specified.
   */
  public static Version parse(String nullableVersionStr) {
    return nullableVersionStr == null ? null : new Version(nullableVersionStr);
  }

  private final Integer[] segments;

  private Version(String value) {
    // Every segment must parse as an int, so "1.a", "1..2" or "" throws NumberFormatException.
    String[] segments = value.split("\\.");
    this.segments = new Integer[segments.length];

    for (int i = 0; i < segments.length; i++) {
      this.segments[i] = Integer.valueOf(segments[i]);
    }
  }

  @Override public boolean equals(Object obj) {
    if (obj == this)
      return true;

    if (obj instanceof Version) {
      return Arrays.equals(this.segments, ((Version)obj).segments);
    }

    return false;
  }

  @Override
  public int hashCode() {
    // The cast passes the segments as the varargs array itself, which matches the element-wise
    // Arrays.equals.
    return Objects.hashCode((Object[]) segments);
  }

  /**
   * Compares versions.
   *
   * @param other   The other version.
   *
   * @return A negative number if this version represents an
   *         earlier version; 0 if this version is the same as 'other';
   *         and a positive number if this version represents a later version.
   */
  public int compareVersions(Version other) {
    // Null sorts before every version, so isAtLeast(null) and isGreaterThan(null) are true.
    if (other == null)
      return 1;

    int small = Math.min(segments.length, other.segments.length);

    for (int i = 0; i < small; i++) {
      // Segments are boxed Integers, so they are compared with equals rather than ==.
      if (!segments[i].equals(other.segments[i])) {
        return segments[i].compareTo(other.segments[i]);
      }
    }

    // With an equal common prefix the longer version is later. For 1.2 against 1.2.0 this gives 2
    // - 3 = -1, and the two are not equal.
    return segments.length - other.segments.length;
  }

  @Override public String toString() {
    return Joiner.on('.').join(segments);
  }
  
  @Override public String getVersionString() {
  	return toString();
  }

  /**
   * @param other The nullable other version.
   * @return true if this version is the same or later than other.
   */
  public boolean isAtLeast(Version other) {
    return compareVersions(other) >= 0;
  }

  /**
   * @param other The nullable other version.
   * @return true if this version is later than other.
   */
  public boolean isGreaterThan(Version other) {
    return !isAtMost(other);
  }

  /**
   * @param other The nullable other version.
   * @return true if this version is the same or older than other.
   */
  public boolean isAtMost(Version other) {
    return compareVersions(other) <= 0;
  }

  /**
   * @param other The nullable other version.
   * @return true if this version is earlier than other.
   */
  public boolean isLessThan(Version other) {
    return !isAtLeast(other);
  }
}
