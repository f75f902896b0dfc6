package com.quanoren.aw.android.util;

import com.google.common.base.Preconditions;
import com.quanoren.codec.Version;
import com.quanoren.common.version.VersionParser;
import com.quanoren.codec.Versioned;

/**
 * Application version names that can be compared with each other (e.g. 4.4.0.0).
 */
public enum AppVersion implements Versioned {
	/**
	 * Unset variation of the AppVersion.
	 */
	UNSET("0.0.0.0"),
	/**
	 * Ordering comes from the parsed version string, not from declaration order, so a new constant
	 * can go anywhere in the list.
	 */
	VERSION_440("4.4.0.0");

	public static final VersionParser<AppVersion> PARSER = new VersionParser<AppVersion>() {

		/**
		 * Converts the provided version string into an {@link AppVersion}.
		 *
		 * @param version
		 *            the version to parse
		 * @return the parsed object
		 */
		@Override
		public AppVersion parse(String version) {
			return fromString(version);
		}
	};

	/**
	 * The string representation of this version.
	 */
	private final String versionString;

	/**
	 * The parsed version from the version string.
	 */
	private final Version parsedVersion;

	AppVersion(String versionName) {
		Preconditions.checkNotNull(versionName);
		this.versionString = versionName;
		// Each constant's string is parsed once, when the enum is initialised, and every
		// comparison reuses the result.
		parsedVersion = Version.parse(versionName);
	}

	/**
	 * Determines if a Version is at the same level or greater than another one.
	 *
	 * @param other
	 *            an AppVersion to compare
	 * @return true if the version is at the same level or greater than the one being passed in
	 */
	public boolean isAtLeast(AppVersion other) {
		return parsedVersion.isAtLeast(other.parsedVersion);
	}

	/**
	 * Determines if a Version is lower than another one.
	 *
	 * @param other
	 *            an AppVersion to compare
	 * @return true if the version is lower than the one being passed in
	 */
	public boolean isLessThan(AppVersion other) {
		return parsedVersion.isLessThan(other.parsedVersion);
	}

	/**
	 * @return the internal version string representation
	 */
	@Override
	public String getVersionString() {
		return versionString;
	}

	/**
	 * Converts a String version to an instance of this class.
	 * Surrounding white space is ignored; a <code>null</code> or unknown version results in {@link #UNSET}.
	 *
	 * @param versionName the version to check
	 * @return the AppVersion whose version string equals the <code>versionName</code> parameter, or {@link #UNSET}
	 */
	public static AppVersion fromString(String versionName) {
		// UNSET is the fallback for null, blank or unmatched input, so this method never returns
		// null.
		AppVersion retVal = UNSET;

		if (versionName != null) {
			versionName = versionName.trim();
			AppVersion[] versions = AppVersion.values();
			for (AppVersion version : versions) {
				if (versionName.equals(version.getVersionString())) {
					retVal = version;
					break;
				}
			}
		}

		return retVal;
	}

	@Override
	public String toString() {
		return versionString;
	}

	@Override
	public boolean isGreaterThanOrEqualTo(Object other) {
		// A non-AppVersion argument fails the cast with ClassCastException, and null fails inside
		// isAtLeast.
		return isAtLeast((AppVersion)other);
	}
}
