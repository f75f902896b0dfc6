package com.quanoren.aw.android.util;

import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.EnumSet;
import java.util.Set;

/**
 * This class encapsulates the rules on which permissions and capabilities are enabled for an entry.
 *
 *
 */
public class AccessPolicy {
	/**
	 * @param access
	 *            the access level to ensure a valid non-null response
	 * @return the permissions associated with an access level
	 */
	public static Set<Permission> getPermissionsFor(Entry.Access access) {
		// Only NO_ACCESS and VIEWER restrict permissions; null and every other level, including
		// COLLABORATOR, get READ and WRITE. Each call returns a new EnumSet.
		Set<Permission> caps;
		if (access != null) {
			if (Entry.Access.NO_ACCESS.equals(access)) {
				caps = EnumSet.noneOf(Permission.class);
			} else if (Entry.Access.VIEWER.equals(access)) {
				caps = EnumSet.of(Permission.READ);
			} else if (Entry.Access.COLLABORATOR.equals(access)) {
				caps = EnumSet.of(Permission.READ, Permission.WRITE);
			} else {
				caps = EnumSet.of(Permission.READ, Permission.WRITE);
			}
		} else {
			caps = EnumSet.of(Permission.READ, Permission.WRITE);
		}

		return caps;
	}

	/**
	 * Builds a {@link PermissionSet} based off of the users access level and the provided {@link Entry}
	 *
	 * @param entry the entry to check permissions for
	 * @param appSettings the application settings
	 * @return a PermissionSet based off of the users access level and the provided {@link Entry}
	 */
	public static PermissionSet buildPermissions(Entry entry, AppSettings appSettings) {
		// Stays empty when neither internal access flag is set or when the entry is MOBILIZED.
		PermissionSet newPermissions = new PermissionSet();

		// Mobilized entries and settings without internal access get no permissions
		if ((appSettings.hasInternalReadAccess() || appSettings.hasInternalWriteAccess())
				&& (entry.getShareLevel() == null || !Entry.ShareLevel.MOBILIZED.equals(entry.getShareLevel()))) {
			newPermissions.add(appSettings.getAccessLevel());
			newPermissions.add(AccessScope.INTERNAL);

			// Directories get PUBLIC scope with either public read or public write; files need
			// public read.
			if (Entry.EntryType.DIRECTORY.equals(entry.getType())) {
				if (appSettings.hasPublicReadAccess() || appSettings.hasPublicWriteAccess()) {
					newPermissions.add(AccessScope.PUBLIC);
				}
			} else if (appSettings.hasPublicReadAccess()) {
				newPermissions.add(AccessScope.PUBLIC);
			}

			if (Entry.EntryType.DIRECTORY.equals(entry.getType())) {
				// Below VERSION_210, directories get no read or write capabilities at all.
				if (appSettings.getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
					if (appSettings.hasInternalReadAccess()) {
						newPermissions.add(Capability.READ_INTERNAL);
					}
					if (appSettings.hasPublicReadAccess()) {
						newPermissions.add(Capability.READ_PUBLIC);
					}
					// Write capabilities are granted only for directories the user collaborates
					// on; files never get them here.
					if (Entry.Access.COLLABORATOR.equals(entry.getAccess())) {
						if (appSettings.hasInternalWriteAccess()) {
							newPermissions.add(Capability.WRITE_INTERNAL);
						}
						if (appSettings.hasPublicWriteAccess()) {
							newPermissions.add(Capability.WRITE_PUBLIC);
						}
					}
				}
			} else {
				if (appSettings.hasInternalReadAccess()) {
					newPermissions.add(Capability.READ_INTERNAL);
				}
				if (appSettings.hasPublicReadAccess()) {
					newPermissions.add(Capability.READ_PUBLIC);
				}
			}

			if (appSettings.getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
				// A null access does not count as view-only, so EDIT can still be granted.
				boolean isViewOnlyEntry = (entry.getAccess() != null) && entry.getAccess().equals(Entry.Access.VIEWER);
				boolean hasEditFeature = appSettings.isEditFeatureEnabled();
				boolean hasEditServiceEnabled = appSettings.isEditServiceEnabled();
				boolean hasInternalAccess = appSettings.hasInternalReadAccess();
				boolean hasPublicAccess = appSettings.hasPublicReadAccess();
				// EDIT needs the edit feature, the edit service, read access of either scope, and
				// an entry that is not VIEWER.
				if (hasEditFeature && hasEditServiceEnabled && (hasInternalAccess || hasPublicAccess) && !isViewOnlyEntry) {
					newPermissions.add(Capability.EDIT);
				}
			}
		}
		return newPermissions;
	}

}
