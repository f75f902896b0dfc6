/*
 * Defines the shapes a client settings resource takes under each REST API version, and builds or
 * parses the shape that matches a caller's RestApiVersion. An abstract root declares a getter for
 * every setting. ClientExportedSettingsBase stores ten core limits and answers every other getter
 * from a class-level default. Each versioned subclass overrides the getters for the settings its
 * version adds, using values fixed at construction; V101 extends the base directly and all later
 * shapes descend from V110. getRestApiClass maps a version to a class, the long create builds the
 * newest shape the version reaches and drops the arguments that shape cannot hold, and the stream
 * create hands UTF-8 JSON to fromJson for the matching class. Every constructor forwards
 * positionally to its parent's, so argument order must agree along each chain.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

/**
 * Abstract root of every versioned shape. Callers read settings through these getters whatever the
 * concrete subclass, so a getter for a setting a version lacks still answers, with a default from
 * ClientExportedSettingsBase. A new setting needs three things: a declaration here, a default
 * returned by ClientExportedSettingsBase, and an override in the first version class that stores
 * it.
 */
public abstract class ClientExportedSettings extends BaseResource<ClientExportedSettings> {
    /**
     * Fallback values that ClientExportedSettingsBase returns for each setting the concrete shape
     * does not store. Any subclass that stores a setting overrides its getter, so changing a
     * constant here changes only what older shapes report. For example,
     * DEFAULT_UPLOAD_SHARING_ENABLED reaches callers only through V101, V110, V120, V200 and V203
     * instances.
     */
    private static final boolean DEFAULT_ACCESS_CODE_REQUIRED_PRIVATE_LINKS = false;
    /**
     * Read by isAccessCodeRequiredOnPublicLinks. The PRIVATE_LINKS constant above is read by
     * isAccessCodeRequiredOnAllLinks. Both reach callers only from shapes older than V310, which
     * stores its own two flags.
     */
    private static final boolean DEFAULT_ACCESS_CODE_REQUIRED_PUBLIC_LINKS = false;
    /**
     * Collections.emptySet() returns one shared immutable set, and the two constants below use it
     * too, so every older shape hands every caller the same instance. A caller that tries to add
     * to it gets UnsupportedOperationException rather than altering the default for everyone else.
     */
    private static final Set<String> DEFAULT_ADMIN_DEFINED_BACKUP_BLACKLISTED_EXTENSIONS = Collections.emptySet();
    private static final Set<String> DEFAULT_ADMIN_DEFINED_BACKUP_EXTENSIONS = Collections.emptySet();
    private static final Set<String> DEFAULT_ADMIN_DEFINED_BACKUP_FOLDERS = Collections.emptySet();
    /**
     * Declared short to match the return type of getAdminDefinedBackupExtensionsScheduleInHours.
     * The literal 12 is a compile-time constant inside the short range of -32768 to 32767, so it
     * narrows without a cast. Shapes before V300 report 12 hours here.
     */
    private static final short DEFAULT_ADMIN_DEFINED_BACKUP_EXTENSIONS_SCHEDULE_IN_HOURS = 12;
    private static final boolean DEFAULT_ALLOW_LINKS_WITHOUT_EXPIRATION = false;
    private static final boolean DEFAULT_ANDROID_DOWNLOAD_ENABLED = true;
    private static final String DEFAULT_BLACKLISTED_FILE_EXTENSIONS = "";
    private static final boolean DEFAULT_CLIENT_SEND_RSYNC_SIGNATURE = false;
    private static final boolean DEFAULT_DC_AUTO_START = true;
    private static final boolean DEFAULT_DC_ENABLE_ALERTS = false;
    private static final boolean DEFAULT_DC_LOCKED_FILE_SYNC = false;
    private static final boolean DEFAULT_DC_USER_CAN_MODIFY = true;
    private static final boolean DEFAULT_EDIT_SHARE_LINKS_ENABLED = false;
    private static final boolean DEFAULT_EDP_ENABLED = false;
    private static final boolean DEFAULT_IOS_DOWNLOAD_ENABLED = true;
    private static final boolean DEFAULT_MAC_DOWNLOAD_ENABLED = true;
    private static final boolean DEFAULT_MDM_ANDROID_FORCE_PIN = true;
    private static final int DEFAULT_MDM_ANDROID_MIN_LENGTH = 6;
    private static final boolean DEFAULT_MDM_ANDROID_REQUIRE_ALPHANUMERIC = false;
    private static final ClientExportedSettings.MDMAndroidPasswordComplexitySettings DEFAULT_MDM_ANDROID_PASSWORD_COMPLEXITY =
            ClientExportedSettings.MDMAndroidPasswordComplexitySettings.LOW;
    /**
     * The generic MDM PIN defaults reach callers only from V101 and V110 instances. V120 and every
     * later shape store these four values themselves.
     */
    private static final boolean DEFAULT_MDM_ALLOW_SIMPLE = true;
    private static final boolean DEFAULT_MDM_FORCE_PIN = true;
    private static final int DEFAULT_MDM_MIN_LENGTH = 6;
    private static final boolean DEFAULT_MDM_REQUIRE_ALPHANUMERIC = false;
    private static final boolean DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_CONVERT_ATTACHMENT_SETTINGS = true;
    /**
     * Outlook client defaults that every shape before V310 reports: the user may change each
     * Outlook choice, attachments convert ALWAYS, uploads go to the fixed folder below, collisions
     * RENAME, the size threshold is 0 and convert-only is off. ALWAYS and RENAME are constants of
     * the nested enums declared near the end of this class.
     */
    private static final ClientExportedSettings.OutlookClientConvertAttachmentSettings DEFAULT_OUTLOOK_CLIENT_CONVERT_ATTACHMENT_TO_LINKS_SELECTION =
            ClientExportedSettings.OutlookClientConvertAttachmentSettings.ALWAYS;
    private static final boolean DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_DEFAULT_UPLOAD = true;
    private static final String DEFAULT_OUTLOOK_CLIENT_DEFAULT_UPLOAD_SELECTION = "/Outlook Attachments";
    private static final boolean DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_COLLISION_SETTINGS = true;
    private static final ClientExportedSettings.OutlookClientCollisionResolutionSettings DEFAULT_OUTLOOK_CLIENT_COLLISION_SELECTION =
            ClientExportedSettings.OutlookClientCollisionResolutionSettings.RENAME;
    private static final boolean DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_ATTACHMENT_SETTINGS = true;
    /**
     * Boxed because getOutlookClientAttachmentSizeToConvert returns Long. The value is a small
     * boxed constant, so every older shape hands back the same object. Only V310 and later, which
     * store whatever Long they were given, can report null from that getter.
     */
    private static final Long DEFAULT_OUTLOOK_CLIENT_ATTACHMENT_SIZE_TO_CONVERT = 0L;
    private static final boolean DEFAULT_OUTLOOK_CLIENT_ONLY_CONVERT_ATTACHMENT_ENABLED = false;
    private static final boolean DEFAULT_PUBLIC_UPLOAD_SHARING_ENABLED = false;
    private static final String DEFAULT_RSYNC_FILE_EXCLUDES = "";
    private static final long DEFAULT_RSYNC_MIN_FILE_SIZE = 0;
    private static final boolean DEFAULT_RYSNC_ENABLED = false;
    /**
     * getDefaultDaysToShare reports these 30 days only for V101 and V110 instances. The value is
     * independent of maxDaysToShare, which every shape stores. A V110 built with maxDaysToShare 7
     * therefore still reports a default of 30.
     */
    private static final int DEFAULT_SHARING_DEFAULT_DAYS = 30;
    private static final boolean DEFAULT_SHARING_DEFAULT_LINK_TYPE_PUBLIC = false;
    /**
     * With snapshots off and a delay of 0 minutes, shapes before V200 report no snapshot
     * scheduling at all. V200 stores both values together.
     */
    private static final int DEFAULT_SNAPSHOT_DELAY_MINUTES = 0;
    private static final boolean DEFAULT_SNAPSHOT_ENABLED = false;
    /**
     * The upgrade defaults are auto-upgrade on and notifications off. Shapes before V200 report
     * them, because V200 is where both flags are first stored.
     */
    private static final boolean DEFAULT_UPGRADE_AUTO_ENABLED = true;
    private static final boolean DEFAULT_UPGRADE_NOTIFICATION_ENABLED = false;
    private static final boolean DEFAULT_UPLOAD_SHARING_ENABLED = false;
    private static final boolean DEFAULT_USER_CONFIGURABLE_BACKUP_FOLDERS_ENABLED = false;
    /**
     * Every download-link default below is true. The desktop, mobile and phone flags apply to
     * shapes before V200. The Outlook plug-in flag applies to shapes before V203, because V203 is
     * the first to store it.
     */
    private static final boolean DEFAULT_WINDOWS_DOWNLOAD_ENABLED = true;
    private static final boolean DEFAULT_WINDOWS_OUTLOOK_PLUGIN_DOWNLOAD_ENABLED = true;
    private static final boolean DEFAULT_WINDOWS_PHONE_DOWNLOAD_ENABLED = true;

    /**
     * Text that identifies the resource state. V101 renders its stored numeric xid as decimal
     * text, while V110 and every descendant return a stored string. create passes
     * Long.toString(xid) as that string, so an xid of 42 reads as "42" from either branch.
     */
    public abstract String getToken();

    /**
     * V101 and V110 answer with the 30-day constant; V120 and later return the value handed to
     * their constructor.
     */
    public abstract int getDefaultDaysToShare();

    public abstract boolean isEdpEnabled();

    public abstract boolean isMdmAllowSimple();

    public abstract boolean isMdmForcePin();

    /**
     * Shapes before V120 report 6; later shapes report whatever was passed, since nothing in these
     * constructors checks the range.
     */
    public abstract int getMdmMinLength();

    public abstract boolean isMdmRequireAlphanumeric();

    public abstract boolean isUpgradeAutoEnabled();

    public abstract boolean isUpgradeNotificationEnabled();

    /**
     * Uses the get prefix rather than is for a boolean. The same holds for
     * getClientSendRsyncSignature and getSnapshotEnabled, and every override keeps these names.
     */
    public abstract boolean getRsyncEnabled();

    public abstract boolean getClientSendRsyncSignature();

    /**
     * A long byte-size threshold; shapes before V200 report 0.
     */
    public abstract long getMinRsyncFileSize();

    public abstract String getRsyncFileExcludes();

    public abstract boolean getSnapshotEnabled();

    public abstract int getSnapshotDelayMinutes();

    public abstract boolean isIosDownloadEnabled();

    public abstract boolean isAndroidDownloadEnabled();

    public abstract boolean isWindowsPhoneDownloadEnabled();

    public abstract boolean isWindowsDownloadEnabled();

    public abstract boolean isMacDownloadEnabled();

    public abstract boolean isWindowsOutlookPluginEnabled();

    public abstract boolean isSharingDefaultLinkTypePublic();

    public abstract String getBlacklistedFileExtensions();

    /**
     * Stored by ClientExportedSettingsBase for every shape, so this value never falls back to a
     * default.
     */
    public abstract long getResourceId();

    public abstract boolean isUploadSharingEnabled();

    public abstract boolean isPublicUploadSharingEnabled();

    public abstract int getMaxDaysToShare();

    public abstract int getUserClients();

    public abstract boolean isAllowLinksWithoutExpiration();

    /**
     * Integer rather than int so a shape can report no value at all. create fills this with
     * Integer.MAX_VALUE for V101 through V310, but V430 and later pass null. Callers must
     * therefore check for null before unboxing. The same holds for getEntries, getPathLength,
     * getBackupEntries and getBackupDirectoryEntries.
     */
    public abstract Integer getDirectoryEntries();

    public abstract Integer getEntries();

    public abstract long getFileSize();

    public abstract Integer getPathLength();

    /**
     * A primitive int, unlike the neighbouring Integer limits, so every shape reports a number
     * here. That includes V430 and later, whose constructors still take entryName explicitly.
     */
    public abstract int getEntryName();

    public abstract boolean isSharingEnabled();

    public abstract boolean isPublicSharingEnabled();

    /**
     * Older shapes return the shared empty default. V300 and later return the set their
     * constructor received, kept by reference, which is null if null was passed to create.
     */
    public abstract Set<String> getAdminDefinedBackupFolders();

    public abstract boolean isUserConfigurableBackupFoldersEnabled();

    public abstract Set<String> getAdminDefinedBackupExtensions();

    /**
     * A short, in hours; shapes before V300 report 12.
     */
    public abstract short getAdminDefinedBackupExtensionsScheduleInHours();

    public abstract Set<String> getAdminDefinedBackupBlacklistedExtensions();

    /**
     * Before V300 this and getBackupDirectoryEntries report the general entries and
     * directoryEntries values, because ClientExportedSettingsBase maps them to those fields. V300
     * and later store separate backup limits.
     */
    public abstract Integer getBackupEntries();

    public abstract Integer getBackupDirectoryEntries();

    public abstract boolean isDCUserCanModify();

    public abstract boolean isDCEnableAlerts();

    public abstract boolean isDCAutoStart();

    public abstract boolean isDCLockedFileSync();

    public abstract boolean isOutlookClientUserCanModifyConvertAttachmentSettings();

    /**
     * Returns one of the nested enum constants. Shapes before V310 return ALWAYS; V310 and later
     * return whatever was passed in, including null.
     */
    public abstract OutlookClientConvertAttachmentSettings getOutlookClientConvertAttachmentToLinksSelection();

    public abstract boolean isOutlookClientUserCanModifyDefaultUpload();

    public abstract String getOutlookClientDefaultUploadSelection();

    public abstract boolean isOutlookClientUserCanModifyCollisionSettings();

    public abstract OutlookClientCollisionResolutionSettings getOutlookClientCollisionSelection();

    public abstract boolean isOutlookClientUserCanModifyAttachmentSettings();

    /**
     * Nullable only for V310 and later; older shapes report the boxed 0 default.
     */
    public abstract Long getOutlookClientAttachmentSizeToConvert();

    public abstract boolean isOutlookClientOnlyConvertAttachmentEnabled();

    public abstract boolean isAccessCodeRequiredOnPublicLinks();

    public abstract boolean isAccessCodeRequiredOnAllLinks();

    public abstract boolean isEditSharingEnabled();

    /**
     * Shapes before V443 report LOW; V443 returns the stored constant, which may be null if null
     * was passed.
     */
    public abstract MDMAndroidPasswordComplexitySettings getMDMAndroidPasswordComplexitySettings();

    public abstract boolean isMdmAndroidForcePin();

    public abstract int getMdmAndroidMinLength();

    public abstract boolean isMdmAndroidRequireAlphanumeric();

    /**
     * Holds the ten limits every version carries and returns the class-level defaults for every
     * other setting, so each descendant overrides only what its own version adds. The class stays
     * abstract because it does not implement getToken, which V101 and V110 supply differently.
     */
    public abstract static class ClientExportedSettingsBase extends ClientExportedSettings {
        /**
         * These ten fields are not final, and this class has a no-argument constructor alongside
         * the full one. V200 and later, by contrast, declare their added fields final and offer
         * only a full constructor.
         */
        @Schema(description = "The resource id of the system settings resource")
        private long resourceId;

        @Schema(description = "True if sharing is enabled ")
        private boolean sharingEnabled;

        @Schema(description = "True if public sharing is enabled ")
        private boolean publicSharingEnabled;

        @Schema(description = "The maximum link lifetime length in days ")
        private int maxDaysToShare;

        @Schema(description = "Max number of clients the user is allowed to register")
        private int userClients;

        /**
         * directoryEntries and entries also back getBackupDirectoryEntries and getBackupEntries in
         * shapes before V300. For V430 and later both stay null.
         */
        @Schema(description = "Max number of files and directories")
        private Integer directoryEntries;

        @Schema(description = "Max number of files")
        private Integer entries;

        /**
         * A primitive long, so it always holds a number; the constructor stores it without any
         * bounds check.
         */
        @Schema(description = "Max size of a file")
        private long fileSize;

        @Schema(description = "Max number of characters in a path")
        private Integer pathLength;

        /**
         * Although the other size limits are boxed, this one is an int, so it cannot be left unset
         * the way the Integer limits are from V430 on.
         */
        @Schema(description = "Max number of characters in a file or directory name")
        private int entryName;

        //Defaults for settings that older versions do not carry
        public boolean isSharingEnabled() {
            return this.sharingEnabled;
        }

        public boolean isPublicSharingEnabled() {
            return this.publicSharingEnabled;
        }

        public boolean isUploadSharingEnabled() {
            // Fixed at false for V101 through V203; V210 overrides it with a stored flag. A value
            // handed to create for an older version is therefore dropped, and this default is what
            // the caller sees.
            return DEFAULT_UPLOAD_SHARING_ENABLED;
        }

        public boolean isPublicUploadSharingEnabled() {
            // Follows the same rule as isUploadSharingEnabled: false until V210 stores a real
            // flag.
            return DEFAULT_PUBLIC_UPLOAD_SHARING_ENABLED;
        }

        public int getMaxDaysToShare() {
            // Stored for every version, unlike defaultDaysToShare, which shapes before V120 answer
            // from the constant.
            return this.maxDaysToShare;
        }

        public int getUserClients() {
            return this.userClients;
        }

        public Integer getDirectoryEntries() {
            // Null for V430 and later, because the V430 constructor passes null up the chain.
            // Shapes built by create for older versions hold Integer.MAX_VALUE.
            return this.directoryEntries;
        }

        public Integer getEntries() {
            return this.entries;
        }

        public long getFileSize() {
            // Returned unchanged from the constructor argument in every shape; no version
            // overrides it.
            return this.fileSize;
        }

        public Integer getPathLength() {
            return this.pathLength;
        }

        public int getEntryName() {
            return this.entryName;
        }

        public long getResourceId() {
            return this.resourceId;
        }

        public int getDefaultDaysToShare() {
            // V101 and V110 report 30 here. V120 overrides this getter, so V120 and later return
            // the value passed as defaultDaysToShare.
            return DEFAULT_SHARING_DEFAULT_DAYS;
        }

        public boolean isMdmAllowSimple() {
            // The four MDM getters here are overridden together by V120. Only V101 and V110
            // instances reach these constants: simple PINs allowed, PIN forced, length 6, no
            // alphanumeric requirement.
            return DEFAULT_MDM_ALLOW_SIMPLE;
        }

        public boolean isMdmForcePin() {
            return DEFAULT_MDM_FORCE_PIN;
        }

        public int getMdmMinLength() {
            return DEFAULT_MDM_MIN_LENGTH;
        }

        public boolean isMdmRequireAlphanumeric() {
            return DEFAULT_MDM_REQUIRE_ALPHANUMERIC;
        }

        public boolean isUpgradeAutoEnabled() {
            // V200 overrides, as one group, the getters from here through
            // isSharingDefaultLinkTypePublic, except isWindowsOutlookPluginEnabled. V101, V110 and
            // V120 instances answer that group from constants: auto-upgrade on, notifications off,
            // rsync off with minimum size 0 and no excludes, snapshots off with a 0-minute delay,
            // and every listed download link on.
            return DEFAULT_UPGRADE_AUTO_ENABLED;
        }

        public boolean isUpgradeNotificationEnabled() {
            return DEFAULT_UPGRADE_NOTIFICATION_ENABLED;
        }

        public boolean getRsyncEnabled() {
            return DEFAULT_RYSNC_ENABLED;
        }

        public boolean getClientSendRsyncSignature() {
            return DEFAULT_CLIENT_SEND_RSYNC_SIGNATURE;
        }

        public long getMinRsyncFileSize() {
            return DEFAULT_RSYNC_MIN_FILE_SIZE;
        }

        public String getRsyncFileExcludes() {
            return DEFAULT_RSYNC_FILE_EXCLUDES;
        }

        public boolean getSnapshotEnabled() {
            return DEFAULT_SNAPSHOT_ENABLED;
        }

        public int getSnapshotDelayMinutes() {
            return DEFAULT_SNAPSHOT_DELAY_MINUTES;
        }

        public boolean isIosDownloadEnabled() {
            return DEFAULT_IOS_DOWNLOAD_ENABLED;
        }

        public boolean isAndroidDownloadEnabled() {
            return DEFAULT_ANDROID_DOWNLOAD_ENABLED;
        }

        public boolean isWindowsPhoneDownloadEnabled() {
            return DEFAULT_WINDOWS_PHONE_DOWNLOAD_ENABLED;
        }

        public boolean isWindowsDownloadEnabled() {
            return DEFAULT_WINDOWS_DOWNLOAD_ENABLED;
        }

        public boolean isMacDownloadEnabled() {
            return DEFAULT_MAC_DOWNLOAD_ENABLED;
        }

        public boolean isWindowsOutlookPluginEnabled() {
            // V203 is the first shape to override this getter, so V101 through V200 report the
            // plug-in link as enabled.
            return DEFAULT_WINDOWS_OUTLOOK_PLUGIN_DOWNLOAD_ENABLED;
        }

        public boolean isSharingDefaultLinkTypePublic() {
            // Link type defaults to non-public for shapes before V200.
            return DEFAULT_SHARING_DEFAULT_LINK_TYPE_PUBLIC;
        }

        public String getBlacklistedFileExtensions() {
            // Shapes before V210 report the default string here; V210 and later return their
            // stored string, which may be null.
            return DEFAULT_BLACKLISTED_FILE_EXTENSIONS;
        }

        public boolean isEdpEnabled() {
            // The backup flag stays false until V210, the first shape that stores edpEnabled.
            return DEFAULT_EDP_ENABLED;
        }

        public boolean isAllowLinksWithoutExpiration() {
            // False until V300, which stores allowLinksWithoutExpiration; so every shape from V101
            // through V210 requires links to expire.
            return DEFAULT_ALLOW_LINKS_WITHOUT_EXPIRATION;
        }

        public Set<String> getAdminDefinedBackupFolders() {
            // Hands every caller of an older shape the same shared empty set. V300 and later
            // return the set given at construction instead.
            return DEFAULT_ADMIN_DEFINED_BACKUP_FOLDERS;
        }

        public boolean isUserConfigurableBackupFoldersEnabled() {
            return DEFAULT_USER_CONFIGURABLE_BACKUP_FOLDERS_ENABLED;
        }

        public Set<String> getAdminDefinedBackupExtensions() {
            return DEFAULT_ADMIN_DEFINED_BACKUP_EXTENSIONS;
        }

        public short getAdminDefinedBackupExtensionsScheduleInHours() {
            // Returns the short constant of 12 hours for every shape before V300.
            return DEFAULT_ADMIN_DEFINED_BACKUP_EXTENSIONS_SCHEDULE_IN_HOURS;
        }

        public Set<String> getAdminDefinedBackupBlacklistedExtensions() {
            return DEFAULT_ADMIN_DEFINED_BACKUP_BLACKLISTED_EXTENSIONS;
        }

        public Integer getBackupEntries() {
            // Reuses the general entries field before V300. A V210 built by create therefore
            // reports Integer.MAX_VALUE here, the value create placed in entries. V300 overrides
            // this with its own backupEntries.
            return this.entries;
        }

        public Integer getBackupDirectoryEntries() {
            // The same mapping as getBackupEntries, but onto directoryEntries; it applies only
            // until V300.
            return this.directoryEntries;
        }

        public boolean isDCEnableAlerts() {
            // The four desktop-client getters here are overridden together by V310. Until then
            // they report alerts off, auto start on, locked-file sync off, and the user allowed to
            // change settings.
            return DEFAULT_DC_ENABLE_ALERTS;
        }

        public boolean isDCAutoStart() {
            return DEFAULT_DC_AUTO_START;
        }

        public boolean isDCLockedFileSync() {
            return DEFAULT_DC_LOCKED_FILE_SYNC;
        }

        public boolean isDCUserCanModify() {
            return DEFAULT_DC_USER_CAN_MODIFY;
        }

        public boolean isOutlookClientUserCanModifyConvertAttachmentSettings() {
            // All nine Outlook getters from here down are overridden together by V310. Shapes
            // before it report the defaults declared at the top of the class.
            return DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_CONVERT_ATTACHMENT_SETTINGS;
        }

        public OutlookClientConvertAttachmentSettings getOutlookClientConvertAttachmentToLinksSelection() {
            return DEFAULT_OUTLOOK_CLIENT_CONVERT_ATTACHMENT_TO_LINKS_SELECTION;
        }

        public boolean isOutlookClientUserCanModifyDefaultUpload() {
            return DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_DEFAULT_UPLOAD;
        }

        public String getOutlookClientDefaultUploadSelection() {
            return DEFAULT_OUTLOOK_CLIENT_DEFAULT_UPLOAD_SELECTION;
        }

        public boolean isOutlookClientUserCanModifyCollisionSettings() {
            return DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_COLLISION_SETTINGS;
        }

        public OutlookClientCollisionResolutionSettings getOutlookClientCollisionSelection() {
            return DEFAULT_OUTLOOK_CLIENT_COLLISION_SELECTION;
        }

        public boolean isOutlookClientUserCanModifyAttachmentSettings() {
            return DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_ATTACHMENT_SETTINGS;
        }

        public Long getOutlookClientAttachmentSizeToConvert() {
            return DEFAULT_OUTLOOK_CLIENT_ATTACHMENT_SIZE_TO_CONVERT;
        }

        public boolean isOutlookClientOnlyConvertAttachmentEnabled() {
            return DEFAULT_OUTLOOK_CLIENT_ONLY_CONVERT_ATTACHMENT_ENABLED;
        }

        @Override
        public boolean isAccessCodeRequiredOnPublicLinks() {
            // Both access-code getters report false for every shape before V310.
            return DEFAULT_ACCESS_CODE_REQUIRED_PUBLIC_LINKS;
        }

        @Override
        public boolean isAccessCodeRequiredOnAllLinks() {
            return DEFAULT_ACCESS_CODE_REQUIRED_PRIVATE_LINKS;
        }

        @Override
        public boolean isEditSharingEnabled() {
            // False until V440, the first shape that stores editSharingEnabled.
            return DEFAULT_EDIT_SHARE_LINKS_ENABLED;
        }

        @Override
        public MDMAndroidPasswordComplexitySettings getMDMAndroidPasswordComplexitySettings(){
            // The four Android MDM getters here are overridden together by V443, so every earlier
            // shape reports these defaults.
            return DEFAULT_MDM_ANDROID_PASSWORD_COMPLEXITY;
        }

        @Override
        public boolean isMdmAndroidForcePin() {
            return DEFAULT_MDM_ANDROID_FORCE_PIN;
        }

        @Override
        public int getMdmAndroidMinLength() {
            return DEFAULT_MDM_ANDROID_MIN_LENGTH;
        }

        @Override
        public boolean isMdmAndroidRequireAlphanumeric() {
            return DEFAULT_MDM_ANDROID_REQUIRE_ALPHANUMERIC;
        }

        /**
         * Leaves every stored field at its Java default: resourceId, fileSize and the int limits
         * read 0, the flags read false, and the Integer limits read null.
         */
        public ClientExportedSettingsBase() {
        }

        /**
         * Assigns the ten stored limits exactly as given. Every versioned constructor reaches this
         * one through its super calls, so these parameters keep the same relative order at the
         * head of each descendant's list, even where later versions insert new ones between them.
         */
        public ClientExportedSettingsBase(long resourceId, boolean sharingEnabled, boolean publicSharingEnabled, int maxDaysToShare, int userClients,
                                   Integer directoryEntries, Integer entries, long fileSize, Integer pathLength,
                                   int entryName) {

            this.resourceId = resourceId;
            this.sharingEnabled = sharingEnabled;
            this.publicSharingEnabled = publicSharingEnabled;
            this.maxDaysToShare = maxDaysToShare;
            this.userClients = userClients;
            this.directoryEntries = directoryEntries;
            this.entries = entries;
            this.fileSize = fileSize;
            this.pathLength = pathLength;
            this.entryName = entryName;
        }

        @Override
        public void validate() {
        }
    }

    /**
     * Shape for the oldest version create supports. Instead of a token string it keeps the numeric
     * xid and renders it on demand.
     */
    public static class ClientExportedSettingsV101 extends ClientExportedSettingsBase {
        private int directories = Integer.MAX_VALUE;
        private int directoryDepth = Integer.MAX_VALUE;

        /**
         * The numeric transaction id that getToken turns into text; the no-argument constructor
         * leaves it at 0.
         */
        @Schema(description = "The current transaction id of the System settings resource")
        private long xid;

        public ClientExportedSettingsV101() {
        }

        /**
         * The xid follows resourceId and is the only argument not forwarded to
         * ClientExportedSettingsBase; every other argument goes to the parent unchanged.
         */
        public ClientExportedSettingsV101(long resourceId, long xid, boolean sharingEnabled, boolean publicSharingEnabled, int maxDaysToShare, int userClients,
                                   Integer directoryEntries, Integer entries, long fileSize, Integer pathLength, int entryName) {

            super(resourceId, sharingEnabled, publicSharingEnabled, maxDaysToShare, userClients, directoryEntries, entries, fileSize, pathLength, entryName);

            this.xid = xid;
        }

        @Override
        public String getToken() {
            // Long.toString gives plain decimal text, with a leading minus sign for negative
            // values, so an xid of 1001 becomes "1001". A fresh string is built on each call.
            return Long.toString(this.xid);
        }
    }

    /**
     * Replaces the numeric xid with a stored token string. Every later shape descends from this
     * class, so all of them share this getToken.
     */
    public static class ClientExportedSettingsV110 extends ClientExportedSettingsBase {
        @Schema(description = "Token for the resource")
        private String token;

        @Override
        public String getToken() {
            // Returns the stored string as is. It is null after the no-argument constructor, or if
            // the full constructor received null.
            return this.token;
        }

        public ClientExportedSettingsV110() {
        }

        /**
         * Takes the token in the slot where V101 takes xid, and forwards the other ten arguments
         * unchanged to ClientExportedSettingsBase.
         */
        public ClientExportedSettingsV110(long resourceId, String token, boolean sharingEnabled, boolean publicSharingEnabled, int maxDaysToShare, int userClients,
                                   Integer directoryEntries, Integer entries, long fileSize, Integer pathLength, int entryName) {

            super(resourceId, sharingEnabled, publicSharingEnabled, maxDaysToShare, userClients, directoryEntries, entries, fileSize, pathLength, entryName);

            this.token = token;
        }
    }

    /**
     * Adds defaultDaysToShare and the four generic MDM PIN settings, overriding the getters that
     * ClientExportedSettingsBase answered from constants.
     */
    public static class ClientExportedSettingsV120 extends ClientExportedSettingsV110 {
        @Schema(description = "The default number of days to share")
        private int defaultDaysToShare;

        @Schema(description = "True if simple passwords are allowed")
        private boolean mdmAllowSimple;

        @Schema(description = "True to force the user to set a PIN")
        private boolean mdmForcePin;

        @Schema(description = "The minimum character length of a PIN")
        private int mdmMinLength;

        @Schema(description = "True if the PIN is required to be alphanumeric")
        private boolean mdmRequireAlphanumeric;

        @Override
        public int getDefaultDaysToShare() {
            return this.defaultDaysToShare;
        }

        @Override
        public boolean isMdmAllowSimple() {
            return this.mdmAllowSimple;
        }

        @Override
        public boolean isMdmForcePin() {
            return this.mdmForcePin;
        }

        @Override
        public int getMdmMinLength() {
            return this.mdmMinLength;
        }

        @Override
        public boolean isMdmRequireAlphanumeric() {
            return this.mdmRequireAlphanumeric;
        }

        /**
         * defaultDaysToShare sits right after maxDaysToShare in this list, but is held back from
         * the V110 call, which has no slot for it. The four MDM values come last. No range checks
         * are made, so a negative mdmMinLength is stored as given.
         */
        public ClientExportedSettingsV120(long resourceId, String token, boolean sharingEnabled, boolean publicSharingEnabled, int maxDaysToShare,
                                   int defaultDaysToShare, int userClients, Integer directoryEntries, Integer entries, long fileSize,
                                   Integer pathLength, int entryName, boolean mdmAllowSimple, boolean mdmForcePin, int mdmMinLength,
                                   boolean mdmRequireAlphanumeric) {
            super(resourceId, token, sharingEnabled, publicSharingEnabled, maxDaysToShare, userClients, directoryEntries, entries, fileSize, pathLength,
                    entryName);

            this.defaultDaysToShare = defaultDaysToShare;
            this.mdmAllowSimple = mdmAllowSimple;
            this.mdmForcePin = mdmForcePin;
            this.mdmMinLength = mdmMinLength;
            this.mdmRequireAlphanumeric = mdmRequireAlphanumeric;
        }
    }

    /**
     * Adds the upgrade, rsync, snapshot, download-link and default-link-type settings. The fields
     * this class declares are final and are set only by its single constructor; neither this class
     * nor any descendant has a no-argument constructor.
     */
    public static class ClientExportedSettingsV200 extends ClientExportedSettingsV120 {
        @Schema(description = "True if automatic client upgrades are enabled")
        private final boolean upgradeAutoEnabled;

        @Schema(description = "True if notifications for automatic client upgrade are enabled")
        private final boolean upgradeNotificationEnabled;

        @Schema(description = "True if rsync is enabled")
        private final boolean rsyncEnabled;

        @Schema(description = "True if rsync client sends a signature")
        private final boolean rsyncClientSendSignature;

        @Schema(description = "Minimum size a file must be to utilize rsync")
        private final long rsyncMinFileSize;

        /**
         * Stored exactly as passed; the comma-separated form the schema describes is not checked
         * or split here.
         */
        @Schema(description = "Comma-separated list of file extensions that are ignored by rsync")
        private final String rsyncFileExcludes;

        @Schema(description = "True if Windows client should take snapshots for backup")
        private final boolean snapshotEnabled;

        @Schema(description = "Time to wait between taking snapshots, in minutes")
        private final int snapshotDelayMinutes;

        @Schema(description = "True if iOS download links are enabled in the user portal")
        private final boolean iosDownloadEnabled;

        @Schema(description = "True if Android download links are enabled in the user portal")
        private final boolean androidDownloadEnabled;

        @Schema(description = "True if windows download links are enabled in the user portal")
        private final boolean windowsPhoneDownloadEnabled;

        @Schema(description = "True if windows download links are enabled in the user portal")
        private final boolean windowsDownloadEnabled;

        @Schema(description = "True if Mac download links are enabled in the user portal")
        private final boolean macDownloadEnabled;

        @Schema(description = "True if link sharing types default to public")
        private final boolean sharingDefaultLinkTypePublic;

        /**
         * From here on each getter returns its stored final field, overriding the constant that
         * ClientExportedSettingsBase would otherwise report for older shapes.
         */
        @Override
        public boolean isUpgradeAutoEnabled() {
            return this.upgradeAutoEnabled;
        }

        @Override
        public boolean isUpgradeNotificationEnabled() {
            return this.upgradeNotificationEnabled;
        }

        @Override
        public boolean getRsyncEnabled() {
            return this.rsyncEnabled;
        }

        /**
         * The name attribute repeats the field name, so the documented schema property is
         * rsyncClientSendSignature, the field's own name, not one derived from this getter's name.
         * The other getters with a name attribute use the same pattern.
         */
        @Override
        @Schema(description = "True if rsync client sends a signature", name = "rsyncClientSendSignature")
        public boolean getClientSendRsyncSignature() {
            return this.rsyncClientSendSignature;
        }

        @Override
        @Schema(description = "Minimum size a file must be to utilize rsync", name = "rsyncMinFileSize")
        public long getMinRsyncFileSize() {
            return this.rsyncMinFileSize;
        }

        @Override
        public String getRsyncFileExcludes() {
            return this.rsyncFileExcludes;
        }

        @Override
        public boolean getSnapshotEnabled() {
            return this.snapshotEnabled;
        }

        @Override
        public int getSnapshotDelayMinutes() {
            return this.snapshotDelayMinutes;
        }

        @Override
        public boolean isIosDownloadEnabled() {
            return this.iosDownloadEnabled;
        }

        @Override
        public boolean isAndroidDownloadEnabled() {
            return this.androidDownloadEnabled;
        }

        @Override
        public boolean isWindowsPhoneDownloadEnabled() {
            return this.windowsPhoneDownloadEnabled;
        }

        @Override
        public boolean isWindowsDownloadEnabled() {
            return this.windowsDownloadEnabled;
        }

        @Override
        public boolean isMacDownloadEnabled() {
            return this.macDownloadEnabled;
        }

        @Override
        public boolean isSharingDefaultLinkTypePublic() {
            return this.sharingDefaultLinkTypePublic;
        }

        /**
         * sharingDefaultLinkTypePublic comes last here, after the five download flags. The first
         * sixteen arguments go to V120 in its own order, including defaultDaysToShare right after
         * maxDaysToShare.
         */
        public ClientExportedSettingsV200(long resourceId, String token, boolean sharingEnabled, boolean publicSharingEnabled,
                                   int maxDaysToShare, int defaultDaysToShare, int userClients, Integer directoryEntries,
                                   Integer entries, long fileSize, Integer pathLength, int entryName, boolean mdmAllowSimple, boolean mdmForcePin,
                                   int mdmMinLength, boolean mdmRequireAlphanumeric, boolean upgradeAutoEnabled,
                                   boolean upgradeNotificationEnabled, boolean rsyncEnabled,
                                   boolean rsyncClientSendSignature, long rsyncMinFileSize, String rsyncFileExcludes,
                                   boolean snapshotEnabled, int snapshotDelayMinutes, boolean iosDownloadEnabled,
                                   boolean androidDownloadEnabled, boolean windowsPhoneDownloadEnabled,
                                   boolean windowsDownloadEnabled, boolean macDownloadEnabled,
                                   boolean sharingDefaultLinkTypePublic) {
            super(resourceId, token, sharingEnabled, publicSharingEnabled, maxDaysToShare, defaultDaysToShare, userClients, directoryEntries,
                    entries, fileSize, pathLength, entryName, mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric);

            this.upgradeAutoEnabled = upgradeAutoEnabled;
            this.upgradeNotificationEnabled = upgradeNotificationEnabled;
            this.rsyncEnabled = rsyncEnabled;
            this.rsyncClientSendSignature = rsyncClientSendSignature;
            this.rsyncMinFileSize = rsyncMinFileSize;
            this.rsyncFileExcludes = rsyncFileExcludes;
            this.snapshotEnabled = snapshotEnabled;
            this.snapshotDelayMinutes = snapshotDelayMinutes;
            this.iosDownloadEnabled = iosDownloadEnabled;
            this.androidDownloadEnabled = androidDownloadEnabled;
            this.windowsPhoneDownloadEnabled = windowsPhoneDownloadEnabled;
            this.windowsDownloadEnabled = windowsDownloadEnabled;
            this.macDownloadEnabled = macDownloadEnabled;
            this.sharingDefaultLinkTypePublic = sharingDefaultLinkTypePublic;
        }
    }

    /**
     * Adds only the Outlook plug-in download flag, overriding the getter that reported true for
     * every earlier shape.
     */
    public static class ClientExportedSettingsV203 extends ClientExportedSettingsV200 {
        @Schema(description = "True if windows outlook plugin download links are enabled in the user portal")
        private final boolean windowsOutlookPluginDownloadEnabled;

        @Override
        @Schema(description = "True if windows outlook plugin download links are enabled in the user portal", name = "windowsOutlookPluginDownloadEnabled")
        public boolean isWindowsOutlookPluginEnabled() {
            return this.windowsOutlookPluginDownloadEnabled;
        }

        /**
         * Here windowsOutlookPluginDownloadEnabled comes before sharingDefaultLinkTypePublic,
         * while the super call passes sharingDefaultLinkTypePublic last, as V200 expects, and
         * keeps the plug-in flag. Both are boolean, so swapping either pair would still compile
         * but would silently cross the two settings.
         */
        public ClientExportedSettingsV203(long resourceId, String token, boolean sharingEnabled, boolean publicSharingEnabled,
                                   int maxDaysToShare, int defaultDaysToShare, int userClients, Integer directoryEntries,
                                   Integer entries, long fileSize, Integer pathLength, int entryName,
                                   boolean mdmAllowSimple, boolean mdmForcePin, int mdmMinLength,
                                   boolean mdmRequireAlphanumeric, boolean upgradeAutoEnabled, boolean upgradeNotificationEnabled,
                                   boolean rsyncEnabled, boolean rsyncClientSendSignature, long rsyncMinFileSize,
                                   String rsyncFileExcludes, boolean snapshotEnabled, int snapshotDelayMinutes,
                                   boolean iosDownloadEnabled, boolean androidDownloadEnabled,
                                   boolean windowsPhoneDownloadEnabled, boolean windowsDownloadEnabled,
                                   boolean macDownloadEnabled, boolean windowsOutlookPluginDownloadEnabled,
                                   boolean sharingDefaultLinkTypePublic) {

            super(resourceId, token, sharingEnabled, publicSharingEnabled, maxDaysToShare, defaultDaysToShare, userClients, directoryEntries, entries,
                    fileSize, pathLength, entryName, mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled,
                    upgradeNotificationEnabled, rsyncEnabled, rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes, snapshotEnabled,
                    snapshotDelayMinutes, iosDownloadEnabled, androidDownloadEnabled, windowsPhoneDownloadEnabled, windowsDownloadEnabled,
                    macDownloadEnabled, sharingDefaultLinkTypePublic);

            this.windowsOutlookPluginDownloadEnabled = windowsOutlookPluginDownloadEnabled;
        }
    }

    /**
     * Adds upload sharing, public upload sharing, the upload blacklist string and the backup flag,
     * replacing the four matching defaults.
     */
    public static class ClientExportedSettingsV210 extends ClientExportedSettingsV203 {
        @Schema(description = "True if allowed to share upload links")
        private final boolean uploadSharingEnabled;

        @Schema(description = "True if allowed to share public upload links")
        private final boolean publicUploadSharingEnabled;

        @Schema(description = "The list of file extensions excluded for upload")
        private final String blacklistedFileExtensions;

        @Schema(description = "True if Backup (aka EDP, aka UDP) is enabled")
        private final boolean edpEnabled;

        @Override
        public boolean isUploadSharingEnabled() {
            return this.uploadSharingEnabled;
        }

        @Override
        public boolean isPublicUploadSharingEnabled() {
            return this.publicUploadSharingEnabled;
        }

        @Override
        public String getBlacklistedFileExtensions() {
            return this.blacklistedFileExtensions;
        }

        @Override
        public boolean isEdpEnabled() {
            return this.edpEnabled;
        }

        /**
         * The two upload flags are inserted right after publicSharingEnabled and are held back
         * from the V203 call. blacklistedFileExtensions and edpEnabled are appended at the end.
         */
        public ClientExportedSettingsV210(long resourceId, String token, boolean sharingEnabled, boolean publicSharingEnabled,
                                   boolean uploadSharingEnabled, boolean publicUploadSharingEnabled,
                                   int maxDaysToShare, int defaultDaysToShare, int userClients,
                                   Integer directoryEntries, Integer entries, long fileSize, Integer pathLength,
                                   int entryName, boolean mdmAllowSimple, boolean mdmForcePin, int mdmMinLength,
                                   boolean mdmRequireAlphanumeric, boolean upgradeAutoEnabled, boolean upgradeNotificationEnabled,
                                   boolean rsyncEnabled, boolean rsyncClientSendSignature, long rsyncMinFileSize,
                                   String rsyncFileExcludes, boolean snapshotEnabled, int snapshotDelayMinutes,
                                   boolean iosDownloadEnabled, boolean androidDownloadEnabled,
                                   boolean windowsPhoneDownloadEnabled, boolean windowsDownloadEnabled,
                                   boolean macDownloadEnabled, boolean windowsOutlookPluginDownloadEnabled,
                                   boolean sharingDefaultLinkTypePublic, String blacklistedFileExtensions,
                                   boolean edpEnabled) {
            super(resourceId, token, sharingEnabled, publicSharingEnabled, maxDaysToShare, defaultDaysToShare, userClients, directoryEntries,
                    entries, fileSize, pathLength, entryName, mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled,
                    upgradeNotificationEnabled, rsyncEnabled, rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes, snapshotEnabled,
                    snapshotDelayMinutes, iosDownloadEnabled, androidDownloadEnabled, windowsPhoneDownloadEnabled, windowsDownloadEnabled,
                    macDownloadEnabled, windowsOutlookPluginDownloadEnabled, sharingDefaultLinkTypePublic);

            this.uploadSharingEnabled = uploadSharingEnabled;
            this.publicUploadSharingEnabled = publicUploadSharingEnabled;
            this.blacklistedFileExtensions = blacklistedFileExtensions;
            this.edpEnabled = edpEnabled;
        }
    }

    /**
     * Adds the no-expiration flag, the admin backup folder and extension settings, and separate
     * backup entry limits. From this shape on, getBackupEntries and getBackupDirectoryEntries stop
     * reusing the general limits.
     */
    public static class ClientExportedSettingsV300 extends ClientExportedSettingsV210 {
        @Schema(description = "True if links without expiration are allowed")
        private final boolean allowLinksWithoutExpiration;

        /**
         * Each Set field keeps the reference handed to the constructor, so a caller that later
         * changes its own set also changes what this resource reports.
         */
        @Schema(description = "Admin defined backup folder")
        private final Set<String> adminDefinedBackupFolders;

        @Schema(description = "True if user defined backup folder are enabled")
        private final boolean userConfigurableBackupFoldersEnabled;

        @Schema(description = "Admin defined backup extensions")
        private final Set<String> adminDefinedBackupExtensions;

        /**
         * A short, as in the abstract getter; create forwards its own short parameter unchanged.
         */
        @Schema(description = "Admin defined backup extension schedule (hours)")
        private final short adminDefinedBackupExtensionsScheduleInHours;

        @Schema(description = "Admin defined backup blacklist extensions")
        private final Set<String> adminDefinedBackupBlacklistedExtensions;

        @Schema(description = "Number of backup entries")
        private final Integer backupEntries;

        @Schema(description = "Number of backup directory entries")
        private final Integer backupDirectoryEntries;

        @Override
        public boolean isAllowLinksWithoutExpiration() {
            return this.allowLinksWithoutExpiration;
        }

        @Override
        public Set<String> getAdminDefinedBackupFolders() {
            return this.adminDefinedBackupFolders;
        }

        @Override
        public boolean isUserConfigurableBackupFoldersEnabled() {
            return this.userConfigurableBackupFoldersEnabled;
        }

        @Override
        public Set<String> getAdminDefinedBackupExtensions() {
            return this.adminDefinedBackupExtensions;
        }

        @Override
        public short getAdminDefinedBackupExtensionsScheduleInHours() {
            return this.adminDefinedBackupExtensionsScheduleInHours;
        }

        @Override
        public Set<String> getAdminDefinedBackupBlacklistedExtensions() {
            return this.adminDefinedBackupBlacklistedExtensions;
        }

        @Override
        public Integer getBackupEntries() {
            return this.backupEntries;
        }

        @Override
        public Integer getBackupDirectoryEntries() {
            return this.backupDirectoryEntries;
        }

        /**
         * allowLinksWithoutExpiration follows the two upload flags and comes before
         * maxDaysToShare, and is held back from the V210 call. The six backup settings and the two
         * backup limits are appended at the end.
         */
        public ClientExportedSettingsV300(long resourceId, String token, boolean sharingEnabled, boolean publicSharingEnabled,
                                   boolean uploadSharingEnabled, boolean publicUploadSharingEnabled,
                                   boolean allowLinksWithoutExpiration, int maxDaysToShare, int defaultDaysToShare,
                                   int userClients, Integer directoryEntries, Integer entries, long fileSize,
                                   Integer pathLength, int entryName, boolean mdmAllowSimple, boolean mdmForcePin,
                                   int mdmMinLength, boolean mdmRequireAlphanumeric, boolean upgradeAutoEnabled,
                                   boolean upgradeNotificationEnabled, boolean rsyncEnabled, boolean rsyncClientSendSignature,
                                   long rsyncMinFileSize, String rsyncFileExcludes, boolean snapshotEnabled,
                                   int snapshotDelayMinutes, boolean iosDownloadEnabled, boolean androidDownloadEnabled,
                                   boolean windowsPhoneDownloadEnabled, boolean windowsDownloadEnabled,
                                   boolean macDownloadEnabled, boolean windowsOutlookPluginDownloadEnabled,
                                   boolean sharingDefaultLinkTypePublic, String blacklistedFileExtensions,
                                   boolean edpEnabled, Set<String> adminDefinedBackupFolders,
                                   boolean userConfigurableBackupFoldersEnabled, Set<String> adminDefinedBackupExtensions,
                                   short adminDefinedBackupExtensionsScheduleInHours,
                                   Set<String> adminDefinedBackupBlacklistedExtensions, Integer backupEntries,
                                   Integer backupDirectoryEntries) {

            super(resourceId, token, sharingEnabled, publicSharingEnabled, uploadSharingEnabled, publicUploadSharingEnabled,
                    maxDaysToShare, defaultDaysToShare, userClients, directoryEntries, entries, fileSize, pathLength, entryName,
                    mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled, upgradeNotificationEnabled,
                    rsyncEnabled, rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes, snapshotEnabled, snapshotDelayMinutes,
                    iosDownloadEnabled, androidDownloadEnabled, windowsPhoneDownloadEnabled, windowsDownloadEnabled, macDownloadEnabled,
                    windowsOutlookPluginDownloadEnabled, sharingDefaultLinkTypePublic, blacklistedFileExtensions, edpEnabled);

            this.allowLinksWithoutExpiration = allowLinksWithoutExpiration;
            this.adminDefinedBackupFolders = adminDefinedBackupFolders;
            this.userConfigurableBackupFoldersEnabled = userConfigurableBackupFoldersEnabled;
            this.adminDefinedBackupExtensions = adminDefinedBackupExtensions;
            this.adminDefinedBackupExtensionsScheduleInHours = adminDefinedBackupExtensionsScheduleInHours;
            this.adminDefinedBackupBlacklistedExtensions = adminDefinedBackupBlacklistedExtensions;
            this.backupEntries = backupEntries;
            this.backupDirectoryEntries = backupDirectoryEntries;
        }
    }

    /**
     * Adds the desktop-client settings, the Outlook attachment and collision choices, and the two
     * access-code flags. Each of the fifteen new getters overrides a default from
     * ClientExportedSettingsBase.
     */
    public static class ClientExportedSettingsV310 extends ClientExportedSettingsV300 {
        @Schema(description = "True if user can modify on the desktop client")
        private final boolean dcUserCanModify;

        @Schema(description = "True if alerts are enabled on the desktop client")
        private final boolean dcEnableAlerts;

        @Schema(description = "True if auto start is enabled on the desktop client")
        private final boolean dcAutoStart;

        @Schema(description = "True if auto sync on locked files is enabled on desktop client")
        private final boolean dcAutoSyncLockedFiles;

        @Schema(description = "True if user can modify the outlook convert settings")
        private final boolean outlookClientUserModifyConvertSettings;

        @Schema(description = "The setting to handle converting attachments to links")
        private final OutlookClientConvertAttachmentSettings outlookClientConvertSelection;

        @Schema(description = "True if user can modify the default upload location")
        private final boolean outlookClientUserModifyDefaultUpload;

        @Schema(description = "The default upload location for outlook attachments")
        private final String outlookClientDefaultUploadLocation;

        @Schema(description = "True if user can modify the outlook collision setting")
        private final boolean outlookClientUserModifyCollision;

        @Schema(description = "The setting to handle collision resolution on the outlook client")
        private final OutlookClientCollisionResolutionSettings outlookClientCollisionSelection;

        @Schema(description = "True if user can modify the outlook attachments setting")
        private final boolean outlookClientUserModifyAttachments;

        /**
         * The schema name matches the field name; the getter further down carries the same name,
         * so both document one property.
         */
        @Schema(description = "The size to start converting outlook attachments", name = "outlookClientAttachmentSize")
        private final Long outlookClientAttachmentSize;

        @Schema(description = "True if outlook client coverts attachments to links")
        private final boolean outlookClientOnlyConvert;

        @Schema(description = "True if access code is required on public links")
        private final boolean requireAccessCodeOnPublicLinks;

        @Schema(description = "True if access code is required on all links")
        private final boolean requireAccessCodeOnAllLinks;

        @Override
        public boolean isDCUserCanModify() {
            return this.dcUserCanModify;
        }

        @Override
        public boolean isDCEnableAlerts() {
            return this.dcEnableAlerts;
        }

        @Override
        public boolean isDCAutoStart() {
            return this.dcAutoStart;
        }

        @Override
        @Schema(description = "True if auto sync on locked files is enabled on desktop client", name = "dcAutoSyncLockedFiles")
        public boolean isDCLockedFileSync() {
            return this.dcAutoSyncLockedFiles;
        }

        @Override
        @Schema(description = "True if user can modify the outlook convert settings", name = "outlookClientUserModifyConvertSettings")
        public boolean isOutlookClientUserCanModifyConvertAttachmentSettings() {
            return this.outlookClientUserModifyConvertSettings;
        }

        @Override
        @Schema(description = "The setting to handle converting attachments to links", name = "outlookClientConvertSelection")
        public OutlookClientConvertAttachmentSettings getOutlookClientConvertAttachmentToLinksSelection() {
            return this.outlookClientConvertSelection;
        }

        @Override
        @Schema(description = "True if user can modify the default upload location", name = "outlookClientUserModifyDefaultUpload")
        public boolean isOutlookClientUserCanModifyDefaultUpload() {
            return this.outlookClientUserModifyDefaultUpload;
        }

        @Override
        @Schema(description = "The default upload location for outlook attachments", name = "outlookClientDefaultUploadLocation")
        public String getOutlookClientDefaultUploadSelection() {
            return this.outlookClientDefaultUploadLocation;
        }

        @Override
        @Schema(description = "True if user can modify the outlook collision setting", name = "outlookClientUserModifyCollision")
        public boolean isOutlookClientUserCanModifyCollisionSettings() {
            return this.outlookClientUserModifyCollision;
        }

        @Override
        public OutlookClientCollisionResolutionSettings getOutlookClientCollisionSelection() {
            return this.outlookClientCollisionSelection;
        }

        @Override
        @Schema(description = "True if user can modify the outlook attachments setting", name = "outlookClientUserModifyAttachments")
        public boolean isOutlookClientUserCanModifyAttachmentSettings() {
            return this.outlookClientUserModifyAttachments;
        }

        @Override
        @Schema(description = "The size to start converting outlook attachments", name = "outlookClientAttachmentSize")
        public Long getOutlookClientAttachmentSizeToConvert() {
            return this.outlookClientAttachmentSize;
        }

        @Override
        @Schema(description = "True if outlook client converts attachments to links", name = "outlookClientOnlyConvert")
        public boolean isOutlookClientOnlyConvertAttachmentEnabled() {
            return this.outlookClientOnlyConvert;
        }

        @Override
        @Schema(description = "True if access code is required on public links", name = "requireAccessCodeOnPublicLinks")
        public boolean isAccessCodeRequiredOnPublicLinks() {
            return this.requireAccessCodeOnPublicLinks;
        }

        @Override
        @Schema(description = "True if access code is required on all links", name = "requireAccessCodeOnAllLinks")
        public boolean isAccessCodeRequiredOnAllLinks() {
            return this.requireAccessCodeOnAllLinks;
        }

        /**
         * The new values follow the two backup limits in three groups: the four desktop-client
         * flags, then the nine Outlook values, then the two access-code flags. All earlier
         * arguments pass to V300 in its order.
         */
        public ClientExportedSettingsV310(long resourceId, String token, boolean sharingEnabled, boolean publicSharingEnabled,
                                   boolean uploadSharingEnabled, boolean publicUploadSharingEnabled,
                                   boolean allowLinksWithoutExpiration, int maxDaysToShare, int defaultDaysToShare,
                                   int userClients, Integer directoryEntries, Integer entries, long fileSize,
                                   Integer pathLength, int entryName, boolean mdmAllowSimple, boolean mdmForcePin,
                                   int mdmMinLength, boolean mdmRequireAlphanumeric, boolean upgradeAutoEnabled,
                                   boolean upgradeNotificationEnabled, boolean rsyncEnabled, boolean rsyncClientSendSignature,
                                   long rsyncMinFileSize, String rsyncFileExcludes, boolean snapshotEnabled,
                                   int snapshotDelayMinutes, boolean iosDownloadEnabled, boolean androidDownloadEnabled,
                                   boolean windowsPhoneDownloadEnabled, boolean windowsDownloadEnabled,
                                   boolean macDownloadEnabled, boolean windowsOutlookPluginDownloadEnabled,
                                   boolean sharingDefaultLinkTypePublic, String blacklistedFileExtensions,
                                   boolean edpEnabled, Set<String> adminDefinedBackupFolders,
                                   boolean userConfigurableBackupFoldersEnabled, Set<String> adminDefinedBackupExtensions,
                                   short adminDefinedBackupExtensionsScheduleInHours, Set<String> adminDefinedBackupBlacklistedExtensions,
                                   Integer backupEntries, Integer backupDirectoryEntries,
                                   boolean dcUserCanModify, boolean dcEnableAlerts, boolean dcAutoStart, boolean dcAutoSyncLockedFiles,
                                   boolean outlookClientUserModifyConvertSettings, OutlookClientConvertAttachmentSettings outlookClientConvertSelection,
                                   boolean outlookClientUserModifyDefaultUpload, String outlookClientDefaultUploadLocation,
                                   boolean outlookClientUserModifyCollision, OutlookClientCollisionResolutionSettings outlookClientCollisionSelection,
                                   boolean outlookClientUserModifyAttachments, Long outlookClientAttachmentSize, boolean outlookClientOnlyConvert,
                                   boolean requireAccessCodeOnPublicLinks, boolean requireAccessCodeOnAllLinks) {

            super(resourceId, token, sharingEnabled, publicSharingEnabled, uploadSharingEnabled, publicUploadSharingEnabled,
                    allowLinksWithoutExpiration, maxDaysToShare, defaultDaysToShare, userClients, directoryEntries, entries, fileSize,
                    pathLength, entryName, mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled,
                    upgradeNotificationEnabled, rsyncEnabled, rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes,
                    snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled, androidDownloadEnabled,
                    windowsPhoneDownloadEnabled, windowsDownloadEnabled,
                    macDownloadEnabled, windowsOutlookPluginDownloadEnabled, sharingDefaultLinkTypePublic,
                    blacklistedFileExtensions, edpEnabled, adminDefinedBackupFolders,
                    userConfigurableBackupFoldersEnabled, adminDefinedBackupExtensions,
                    adminDefinedBackupExtensionsScheduleInHours, adminDefinedBackupBlacklistedExtensions,
                    backupEntries, backupDirectoryEntries);

            this.dcUserCanModify = dcUserCanModify;
            this.dcEnableAlerts = dcEnableAlerts;
            this.dcAutoStart = dcAutoStart;
            this.dcAutoSyncLockedFiles = dcAutoSyncLockedFiles;
            this.outlookClientUserModifyConvertSettings = outlookClientUserModifyConvertSettings;
            this.outlookClientConvertSelection = outlookClientConvertSelection;
            this.outlookClientUserModifyDefaultUpload = outlookClientUserModifyDefaultUpload;
            this.outlookClientDefaultUploadLocation = outlookClientDefaultUploadLocation;
            this.outlookClientUserModifyCollision = outlookClientUserModifyCollision;
            this.outlookClientCollisionSelection = outlookClientCollisionSelection;
            this.outlookClientUserModifyAttachments = outlookClientUserModifyAttachments;
            this.outlookClientAttachmentSize = outlookClientAttachmentSize;
            this.outlookClientOnlyConvert = outlookClientOnlyConvert;
            this.requireAccessCodeOnPublicLinks = requireAccessCodeOnPublicLinks;
            this.requireAccessCodeOnAllLinks = requireAccessCodeOnAllLinks;
        }
    }

    /**
     * Declares no fields and overrides no getters. Its constructor takes no Integer limit
     * parameters and fills all five with null. As a result, getDirectoryEntries, getEntries,
     * getPathLength, getBackupEntries and getBackupDirectoryEntries report null for this shape and
     * for V440 and V443 below it.
     */
    public static class ClientExportedSettingsV430 extends ClientExportedSettingsV310 {
        public ClientExportedSettingsV430(long resourceId, String token, boolean sharingEnabled, boolean publicSharingEnabled,
                                   boolean uploadSharingEnabled, boolean publicUploadSharingEnabled,
                                   boolean allowLinksWithoutExpiration, int maxDaysToShare, int defaultDaysToShare,
                                   int userClients, long fileSize, int entryName, boolean mdmAllowSimple, boolean mdmForcePin,
                                   int mdmMinLength, boolean mdmRequireAlphanumeric, boolean upgradeAutoEnabled,
                                   boolean upgradeNotificationEnabled, boolean rsyncEnabled, boolean rsyncClientSendSignature,
                                   long rsyncMinFileSize, String rsyncFileExcludes, boolean snapshotEnabled,
                                   int snapshotDelayMinutes, boolean iosDownloadEnabled, boolean androidDownloadEnabled,
                                   boolean windowsPhoneDownloadEnabled, boolean windowsDownloadEnabled,
                                   boolean macDownloadEnabled, boolean windowsOutlookPluginDownloadEnabled,
                                   boolean sharingDefaultLinkTypePublic, String blacklistedFileExtensions,
                                   boolean edpEnabled, Set<String> adminDefinedBackupFolders,
                                   boolean userConfigurableBackupFoldersEnabled, Set<String> adminDefinedBackupExtensions,
                                   short adminDefinedBackupExtensionsScheduleInHours, Set<String> adminDefinedBackupBlacklistedExtensions,
                                   boolean dcUserCanModify, boolean dcEnableAlerts, boolean dcAutoStart, boolean dcAutoSyncLockedFiles,
                                   boolean outlookClientUserModifyConvertSettings, OutlookClientConvertAttachmentSettings outlookClientConvertSelection,
                                   boolean outlookClientUserModifyDefaultUpload, String outlookClientDefaultUploadLocation,
                                   boolean outlookClientUserModifyCollision, OutlookClientCollisionResolutionSettings outlookClientCollisionSelection,
                                   boolean outlookClientUserModifyAttachments, Long outlookClientAttachmentSize, boolean outlookClientOnlyConvert,
                                   boolean requireAccessCodeOnPublicLinks, boolean requireAccessCodeOnAllLinks) {

            // Entry, path and backup entry limits are left unset from this version on
            super(resourceId, token, sharingEnabled, publicSharingEnabled, uploadSharingEnabled, publicUploadSharingEnabled,
                    allowLinksWithoutExpiration, maxDaysToShare, defaultDaysToShare, userClients, null, null, fileSize,
                    null, entryName, mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled,
                    upgradeNotificationEnabled, rsyncEnabled, rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes,
                    snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled, androidDownloadEnabled,
                    windowsPhoneDownloadEnabled, windowsDownloadEnabled,
                    macDownloadEnabled, windowsOutlookPluginDownloadEnabled, sharingDefaultLinkTypePublic,
                    blacklistedFileExtensions, edpEnabled, adminDefinedBackupFolders,
                    userConfigurableBackupFoldersEnabled, adminDefinedBackupExtensions,
                    adminDefinedBackupExtensionsScheduleInHours, adminDefinedBackupBlacklistedExtensions,
                    null, null, dcUserCanModify, dcEnableAlerts, dcAutoStart, dcAutoSyncLockedFiles,
                    outlookClientUserModifyConvertSettings, outlookClientConvertSelection, outlookClientUserModifyDefaultUpload,
                    outlookClientDefaultUploadLocation, outlookClientUserModifyCollision, outlookClientCollisionSelection,
                    outlookClientUserModifyAttachments, outlookClientAttachmentSize, outlookClientOnlyConvert,
                    requireAccessCodeOnPublicLinks, requireAccessCodeOnAllLinks);
        }
    }

    /**
     * Adds only the edit-sharing flag, on top of the V430 list.
     */
    public static class ClientExportedSettingsV440 extends ClientExportedSettingsV430 {
        @Schema(description = "True if edit share links are enabled")
        private final boolean editSharingEnabled;

        @Override
        @Schema(description = "True if edit share links are enabled", name = "editSharingEnabled")
        public boolean isEditSharingEnabled() {
            return this.editSharingEnabled;
        }

        /**
         * Takes the V430 list unchanged with editSharingEnabled appended, and keeps that flag back
         * from the super call.
         */
        public ClientExportedSettingsV440(long resourceId, String token, boolean sharingEnabled, boolean publicSharingEnabled,
                                   boolean uploadSharingEnabled, boolean publicUploadSharingEnabled,
                                   boolean allowLinksWithoutExpiration, int maxDaysToShare, int defaultDaysToShare,
                                   int userClients, long fileSize, int entryName, boolean mdmAllowSimple, boolean mdmForcePin,
                                   int mdmMinLength, boolean mdmRequireAlphanumeric, boolean upgradeAutoEnabled,
                                   boolean upgradeNotificationEnabled, boolean rsyncEnabled, boolean rsyncClientSendSignature,
                                   long rsyncMinFileSize, String rsyncFileExcludes, boolean snapshotEnabled,
                                   int snapshotDelayMinutes, boolean iosDownloadEnabled, boolean androidDownloadEnabled,
                                   boolean windowsPhoneDownloadEnabled, boolean windowsDownloadEnabled,
                                   boolean macDownloadEnabled, boolean windowsOutlookPluginDownloadEnabled,
                                   boolean sharingDefaultLinkTypePublic, String blacklistedFileExtensions,
                                   boolean edpEnabled, Set<String> adminDefinedBackupFolders,
                                   boolean userConfigurableBackupFoldersEnabled, Set<String> adminDefinedBackupExtensions,
                                   short adminDefinedBackupExtensionsScheduleInHours, Set<String> adminDefinedBackupBlacklistedExtensions,
                                   boolean dcUserCanModify, boolean dcEnableAlerts, boolean dcAutoStart, boolean dcAutoSyncLockedFiles,
                                   boolean outlookClientUserModifyConvertSettings, OutlookClientConvertAttachmentSettings outlookClientConvertSelection,
                                   boolean outlookClientUserModifyDefaultUpload, String outlookClientDefaultUploadLocation,
                                   boolean outlookClientUserModifyCollision, OutlookClientCollisionResolutionSettings outlookClientCollisionSelection,
                                   boolean outlookClientUserModifyAttachments, Long outlookClientAttachmentSize, boolean outlookClientOnlyConvert,
                                   boolean requireAccessCodeOnPublicLinks, boolean requireAccessCodeOnAllLinks, boolean editSharingEnabled) {

            super(resourceId, token, sharingEnabled, publicSharingEnabled, uploadSharingEnabled, publicUploadSharingEnabled,
                    allowLinksWithoutExpiration, maxDaysToShare, defaultDaysToShare, userClients, fileSize, entryName, mdmAllowSimple, mdmForcePin, mdmMinLength,
                    mdmRequireAlphanumeric, upgradeAutoEnabled, upgradeNotificationEnabled, rsyncEnabled, rsyncClientSendSignature, rsyncMinFileSize,
                    rsyncFileExcludes, snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled, androidDownloadEnabled, windowsPhoneDownloadEnabled,
                    windowsDownloadEnabled, macDownloadEnabled, windowsOutlookPluginDownloadEnabled, sharingDefaultLinkTypePublic, blacklistedFileExtensions,
                    edpEnabled, adminDefinedBackupFolders, userConfigurableBackupFoldersEnabled, adminDefinedBackupExtensions, adminDefinedBackupExtensionsScheduleInHours,
                    adminDefinedBackupBlacklistedExtensions, dcUserCanModify, dcEnableAlerts, dcAutoStart, dcAutoSyncLockedFiles,
                    outlookClientUserModifyConvertSettings, outlookClientConvertSelection, outlookClientUserModifyDefaultUpload, outlookClientDefaultUploadLocation,
                    outlookClientUserModifyCollision, outlookClientCollisionSelection, outlookClientUserModifyAttachments, outlookClientAttachmentSize,
                    outlookClientOnlyConvert, requireAccessCodeOnPublicLinks, requireAccessCodeOnAllLinks);

            this.editSharingEnabled = editSharingEnabled;
        }
    }

    /**
     * Adds the four Android MDM settings. Only the complexity field is final; the other three are
     * assigned once in the constructor, and this class offers no setter for them.
     */
    public static class ClientExportedSettingsV443 extends ClientExportedSettingsV440 {
        @Schema(description = "Android MDM Password Complexity")
        private final MDMAndroidPasswordComplexitySettings mdmAndroidPasswordComplexity;
        @Schema(description = "True to force the android user to set a PIN")
        private boolean mdmAndroidForcePin;
        @Schema(description = "The minimum character length of a PIN for android device")
        private int mdmAndroidMinLength;
        @Schema(description = "True if the PIN is required to be alphanumeric for android device")
        private boolean mdmAndroidRequireAlphanumeric;

        @Override
        @Schema(description = "Android MDM Password Complexity", name = "mdmAndroidPasswordComplexity")
        public MDMAndroidPasswordComplexitySettings getMDMAndroidPasswordComplexitySettings(){
            return this.mdmAndroidPasswordComplexity;
        }

        @Override
        @Schema(description = "True to force the android user to set a PIN", name = "mdmAndroidForcePin")
        public boolean isMdmAndroidForcePin() {
            return this.mdmAndroidForcePin;
        }

        @Override
        @Schema(description = "The minimum character length of a PIN for android device", name = "mdmAndroidMinLength")
        public int getMdmAndroidMinLength() {
            return this.mdmAndroidMinLength;
        }

        @Override
        @Schema(description = "True if the PIN is required to be alphanumeric for android device", name = "mdmAndroidRequireAlphanumeric")
        public boolean isMdmAndroidRequireAlphanumeric() {
            return this.mdmAndroidRequireAlphanumeric;
        }

        /**
         * Takes the V440 list with the four Android values appended, complexity first. No range
         * check is made on mdmAndroidMinLength.
         */
        public ClientExportedSettingsV443(long resourceId, String token, boolean sharingEnabled, boolean publicSharingEnabled,
                                          boolean uploadSharingEnabled, boolean publicUploadSharingEnabled,
                                          boolean allowLinksWithoutExpiration, int maxDaysToShare, int defaultDaysToShare,
                                          int userClients, long fileSize, int entryName, boolean mdmAllowSimple, boolean mdmForcePin,
                                          int mdmMinLength, boolean mdmRequireAlphanumeric, boolean upgradeAutoEnabled,
                                          boolean upgradeNotificationEnabled, boolean rsyncEnabled, boolean rsyncClientSendSignature,
                                          long rsyncMinFileSize, String rsyncFileExcludes, boolean snapshotEnabled,
                                          int snapshotDelayMinutes, boolean iosDownloadEnabled, boolean androidDownloadEnabled,
                                          boolean windowsPhoneDownloadEnabled, boolean windowsDownloadEnabled,
                                          boolean macDownloadEnabled, boolean windowsOutlookPluginDownloadEnabled,
                                          boolean sharingDefaultLinkTypePublic, String blacklistedFileExtensions,
                                          boolean edpEnabled, Set<String> adminDefinedBackupFolders,
                                          boolean userConfigurableBackupFoldersEnabled, Set<String> adminDefinedBackupExtensions,
                                          short adminDefinedBackupExtensionsScheduleInHours, Set<String> adminDefinedBackupBlacklistedExtensions,
                                          boolean dcUserCanModify, boolean dcEnableAlerts, boolean dcAutoStart, boolean dcAutoSyncLockedFiles,
                                          boolean outlookClientUserModifyConvertSettings, OutlookClientConvertAttachmentSettings outlookClientConvertSelection,
                                          boolean outlookClientUserModifyDefaultUpload, String outlookClientDefaultUploadLocation,
                                          boolean outlookClientUserModifyCollision, OutlookClientCollisionResolutionSettings outlookClientCollisionSelection,
                                          boolean outlookClientUserModifyAttachments, Long outlookClientAttachmentSize, boolean outlookClientOnlyConvert,
                                          boolean requireAccessCodeOnPublicLinks, boolean requireAccessCodeOnAllLinks, boolean editSharingEnabled,
                                          MDMAndroidPasswordComplexitySettings mdmAndroidPasswordComplexity, boolean mdmAndroidForcePin, int mdmAndroidMinLength,
                                          boolean mdmAndroidRequireAlphanumeric) {

            super(resourceId, token, sharingEnabled, publicSharingEnabled, uploadSharingEnabled, publicUploadSharingEnabled,
                    allowLinksWithoutExpiration, maxDaysToShare, defaultDaysToShare, userClients, fileSize, entryName, mdmAllowSimple, mdmForcePin, mdmMinLength,
                    mdmRequireAlphanumeric, upgradeAutoEnabled, upgradeNotificationEnabled, rsyncEnabled, rsyncClientSendSignature, rsyncMinFileSize,
                    rsyncFileExcludes, snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled, androidDownloadEnabled, windowsPhoneDownloadEnabled,
                    windowsDownloadEnabled, macDownloadEnabled, windowsOutlookPluginDownloadEnabled, sharingDefaultLinkTypePublic, blacklistedFileExtensions,
                    edpEnabled, adminDefinedBackupFolders, userConfigurableBackupFoldersEnabled, adminDefinedBackupExtensions, adminDefinedBackupExtensionsScheduleInHours,
                    adminDefinedBackupBlacklistedExtensions, dcUserCanModify, dcEnableAlerts, dcAutoStart, dcAutoSyncLockedFiles,
                    outlookClientUserModifyConvertSettings, outlookClientConvertSelection, outlookClientUserModifyDefaultUpload, outlookClientDefaultUploadLocation,
                    outlookClientUserModifyCollision, outlookClientCollisionSelection, outlookClientUserModifyAttachments, outlookClientAttachmentSize,
                    outlookClientOnlyConvert, requireAccessCodeOnPublicLinks, requireAccessCodeOnAllLinks, editSharingEnabled);


            this.mdmAndroidPasswordComplexity = mdmAndroidPasswordComplexity;
            this.mdmAndroidForcePin = mdmAndroidForcePin;
            this.mdmAndroidMinLength = mdmAndroidMinLength;
            this.mdmAndroidRequireAlphanumeric = mdmAndroidRequireAlphanumeric;
        }
    }

    /**
     * The Outlook attachment-to-link choice; shapes before V310 report ALWAYS.
     */
    public enum OutlookClientConvertAttachmentSettings {
        NEVER,
        ALWAYS,
        ASK
    }

    /**
     * The Outlook name-collision choice; shapes before V310 report RENAME.
     */
    public enum OutlookClientCollisionResolutionSettings {
        OVERWRITE,
        RENAME,
        ASK
    }

    /**
     * Android password complexity levels; shapes before V443 report LOW.
     */
    public enum MDMAndroidPasswordComplexitySettings {
        HIGH,
        MEDIUM,
        LOW
    }

    /**
     * Tests versions from newest to oldest and returns the first class whose threshold apiVersion
     * reaches; for example, VERSION_440 yields V440 once the VERSION_443 test fails. A version
     * below VERSION_100 throws UnsupportedOperationException naming that version, and a null
     * apiVersion fails on the first isGreaterThanOrEqualTo call with a NullPointerException.
     */
    public static Class<? extends ClientExportedSettings> getRestApiClass(RestApiVersion apiVersion) {
        Class<? extends ClientExportedSettings> clazz;

        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_443)) {
            clazz = ClientExportedSettingsV443.class;
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            clazz = ClientExportedSettingsV440.class;
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_310)) {
            clazz = ClientExportedSettingsV310.class;
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            clazz = ClientExportedSettingsV300.class;
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            clazz = ClientExportedSettingsV210.class;
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_203)) {
            clazz = ClientExportedSettingsV203.class;
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            clazz = ClientExportedSettingsV200.class;
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_120)) {
            clazz = ClientExportedSettingsV120.class;
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            clazz = ClientExportedSettingsV110.class;
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // Versions from VERSION_100 up to just below VERSION_110 resolve to V101, the only
            // shape that extends ClientExportedSettingsBase without going through V110.
            clazz = ClientExportedSettingsV101.class;
        }
        else {
            throw new UnsupportedOperationException("Unsupported rest api version " + apiVersion);
        }

        return clazz;
    }

    /**
     * Builds the newest shape that apiVersion reaches and forwards only the arguments that shape
     * declares. The others are dropped, and the built object answers those getters from the class
     * defaults. For VERSION_203, for example, passing uploadSharingEnabled as true changes
     * nothing: the result still reports false from isUploadSharingEnabled.
     */
    public static ClientExportedSettings create(RestApiVersion apiVersion, long resourceId, long xid, boolean sharingEnabled, boolean publicSharingEnabled,
                                                boolean uploadSharingEnabled, boolean publicUploadSharingEnabled, boolean allowLinksWithoutExpiration,
                                                int maxDaysToShare, int defaultDaysToShare, int userClients, long fileSize, int entryName,
                                                boolean mdmAllowSimple, boolean mdmForcePin, int mdmMinLength, boolean mdmRequireAlphanumeric,
                                                boolean upgradeAutoEnabled, boolean upgradeNotificationEnabled, boolean rsyncEnabled,
                                                boolean rsyncClientSendSignature, long rsyncMinFileSize, String rsyncFileExcludes,
                                                boolean snapshotEnabled, int snapshotDelayMinutes, boolean iosDownloadEnabled,
                                                boolean androidDownloadEnabled, boolean windowsPhoneDownloadEnabled,
                                                boolean windowsDownloadEnabled, boolean macDownloadEnabled, boolean windowsOutlookPluginDownloadEnabled,
                                                boolean sharingDefaultLinkTypePublic, String blacklistedFileExtensions, boolean edpEnabled,
                                                Set<String> adminDefinedBackupFolders, boolean userConfigurableBackupFoldersEnabled,
                                                Set<String> adminDefinedBackupExtensions, short adminDefinedBackupExtensionsScheduleInHours,
                                                Set<String> adminDefinedBackupBlacklistedExtensions, boolean dcUserCanModify,
                                                boolean dcEnableAlerts, boolean dcAutoStart, boolean dcAutoSyncLockedFiles,
                                                boolean outlookClientUserModifyConvertSettings,
                                                OutlookClientConvertAttachmentSettings outlookClientConvertSelection,
                                                boolean outlookClientUserModifyDefaultUpload, String outlookClientDefaultUploadLocation,
                                                boolean outlookClientUserModifyCollision, OutlookClientCollisionResolutionSettings outlookClientCollisionSelection,
                                                boolean outlookClientUserModifyAttachments, Long outlookClientAttachmentSize,
                                                boolean outlookClientOnlyConvert, boolean accessCodeOnPublicLinks, boolean accessCodeOnAllLinks,
                                                boolean editSharingEnabled, MDMAndroidPasswordComplexitySettings mdmAndroidPasswordComplexity,
                                                boolean mdmAndroidForcePin, int mdmAndroidMinLength, boolean mdmAndroidRequireAlphanumeric) {

        // Typed as ClientExportedSettingsBase because every branch builds a subclass of it; the
        // method still returns the abstract root type.
        ClientExportedSettingsBase resource;

        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_443)) {
            // From V110 on, the token is the xid rendered by Long.toString, which matches the text
            // V101 produces on demand from the raw xid. This branch is the only one that passes
            // all four Android MDM values.
            resource = new ClientExportedSettingsV443(resourceId, Long.toString(xid), sharingEnabled, publicSharingEnabled, uploadSharingEnabled,
                    publicUploadSharingEnabled, allowLinksWithoutExpiration, maxDaysToShare, defaultDaysToShare, userClients, fileSize, entryName,
                    mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled, upgradeNotificationEnabled, rsyncEnabled,
                    rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes, snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled,
                    androidDownloadEnabled, windowsPhoneDownloadEnabled, windowsDownloadEnabled, macDownloadEnabled, windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic, blacklistedFileExtensions, edpEnabled, adminDefinedBackupFolders, userConfigurableBackupFoldersEnabled,
                    adminDefinedBackupExtensions, adminDefinedBackupExtensionsScheduleInHours, adminDefinedBackupBlacklistedExtensions, dcUserCanModify,
                    dcEnableAlerts, dcAutoStart, dcAutoSyncLockedFiles, outlookClientUserModifyConvertSettings, outlookClientConvertSelection,
                    outlookClientUserModifyDefaultUpload, outlookClientDefaultUploadLocation, outlookClientUserModifyCollision,
                    outlookClientCollisionSelection, outlookClientUserModifyAttachments, outlookClientAttachmentSize, outlookClientOnlyConvert,
                    accessCodeOnPublicLinks, accessCodeOnAllLinks, editSharingEnabled, mdmAndroidPasswordComplexity, mdmAndroidForcePin,
                    mdmAndroidMinLength, mdmAndroidRequireAlphanumeric);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            // Same arguments as the V443 branch minus the four Android values, which this shape
            // answers with defaults.
            resource = new ClientExportedSettingsV440(resourceId, Long.toString(xid), sharingEnabled, publicSharingEnabled, uploadSharingEnabled,
                    publicUploadSharingEnabled, allowLinksWithoutExpiration, maxDaysToShare, defaultDaysToShare, userClients, fileSize, entryName,
                    mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled, upgradeNotificationEnabled, rsyncEnabled,
                    rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes, snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled,
                    androidDownloadEnabled, windowsPhoneDownloadEnabled, windowsDownloadEnabled, macDownloadEnabled, windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic, blacklistedFileExtensions, edpEnabled, adminDefinedBackupFolders, userConfigurableBackupFoldersEnabled,
                    adminDefinedBackupExtensions, adminDefinedBackupExtensionsScheduleInHours, adminDefinedBackupBlacklistedExtensions, dcUserCanModify,
                    dcEnableAlerts, dcAutoStart, dcAutoSyncLockedFiles, outlookClientUserModifyConvertSettings, outlookClientConvertSelection,
                    outlookClientUserModifyDefaultUpload, outlookClientDefaultUploadLocation, outlookClientUserModifyCollision,
                    outlookClientCollisionSelection, outlookClientUserModifyAttachments, outlookClientAttachmentSize, outlookClientOnlyConvert,
                    accessCodeOnPublicLinks, accessCodeOnAllLinks, editSharingEnabled);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430)) {
            // Also drops editSharingEnabled. This constructor has no Integer limit parameters, so
            // the entry, path and backup limits come out null.
            resource = new ClientExportedSettingsV430(resourceId, Long.toString(xid), sharingEnabled, publicSharingEnabled, uploadSharingEnabled,
                    publicUploadSharingEnabled, allowLinksWithoutExpiration, maxDaysToShare, defaultDaysToShare, userClients, fileSize, entryName,
                    mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled, upgradeNotificationEnabled, rsyncEnabled,
                    rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes, snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled,
                    androidDownloadEnabled, windowsPhoneDownloadEnabled, windowsDownloadEnabled, macDownloadEnabled, windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic, blacklistedFileExtensions, edpEnabled, adminDefinedBackupFolders, userConfigurableBackupFoldersEnabled,
                    adminDefinedBackupExtensions, adminDefinedBackupExtensionsScheduleInHours, adminDefinedBackupBlacklistedExtensions, dcUserCanModify,
                    dcEnableAlerts, dcAutoStart, dcAutoSyncLockedFiles, outlookClientUserModifyConvertSettings, outlookClientConvertSelection,
                    outlookClientUserModifyDefaultUpload, outlookClientDefaultUploadLocation, outlookClientUserModifyCollision,
                    outlookClientCollisionSelection, outlookClientUserModifyAttachments, outlookClientAttachmentSize, outlookClientOnlyConvert,
                    accessCodeOnPublicLinks, accessCodeOnAllLinks);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_310)) {
            // V310 and older shapes have explicit Integer limit parameters. Here directoryEntries,
            // entries and pathLength, plus both backup limits, get Integer.MAX_VALUE, so callers
            // read 2147483647 rather than null.
            resource = new ClientExportedSettingsV310(resourceId, Long.toString(xid), sharingEnabled, publicSharingEnabled, uploadSharingEnabled,
                    publicUploadSharingEnabled, allowLinksWithoutExpiration, maxDaysToShare, defaultDaysToShare, userClients, Integer.MAX_VALUE,
                    Integer.MAX_VALUE, fileSize, Integer.MAX_VALUE, entryName, mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric,
                    upgradeAutoEnabled, upgradeNotificationEnabled, rsyncEnabled, rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes,
                    snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled, androidDownloadEnabled, windowsPhoneDownloadEnabled,
                    windowsDownloadEnabled, macDownloadEnabled, windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic, blacklistedFileExtensions, edpEnabled, adminDefinedBackupFolders,
                    userConfigurableBackupFoldersEnabled, adminDefinedBackupExtensions, adminDefinedBackupExtensionsScheduleInHours,
                    adminDefinedBackupBlacklistedExtensions, Integer.MAX_VALUE, Integer.MAX_VALUE, dcUserCanModify, dcEnableAlerts, dcAutoStart,
                    dcAutoSyncLockedFiles, outlookClientUserModifyConvertSettings, outlookClientConvertSelection, outlookClientUserModifyDefaultUpload,
                    outlookClientDefaultUploadLocation, outlookClientUserModifyCollision, outlookClientCollisionSelection, outlookClientUserModifyAttachments,
                    outlookClientAttachmentSize, outlookClientOnlyConvert, accessCodeOnPublicLinks, accessCodeOnAllLinks);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            // Drops the desktop-client, Outlook and access-code arguments, and fills all five
            // Integer limits with Integer.MAX_VALUE.
            resource = new ClientExportedSettingsV300(resourceId, Long.toString(xid), sharingEnabled, publicSharingEnabled, uploadSharingEnabled,
                    publicUploadSharingEnabled, allowLinksWithoutExpiration, maxDaysToShare, defaultDaysToShare, userClients, Integer.MAX_VALUE,
                    Integer.MAX_VALUE, fileSize, Integer.MAX_VALUE, entryName, mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric,
                    upgradeAutoEnabled, upgradeNotificationEnabled, rsyncEnabled, rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes,
                    snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled, androidDownloadEnabled, windowsPhoneDownloadEnabled,
                    windowsDownloadEnabled, macDownloadEnabled, windowsOutlookPluginDownloadEnabled, sharingDefaultLinkTypePublic, blacklistedFileExtensions,
                    edpEnabled, adminDefinedBackupFolders, userConfigurableBackupFoldersEnabled, adminDefinedBackupExtensions,
                    adminDefinedBackupExtensionsScheduleInHours, adminDefinedBackupBlacklistedExtensions, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            // Drops allowLinksWithoutExpiration and every backup folder, extension and schedule
            // argument. Only the three general limits get Integer.MAX_VALUE, and the backup
            // getters mirror them.
            resource = new ClientExportedSettingsV210(resourceId, Long.toString(xid), sharingEnabled, publicSharingEnabled, uploadSharingEnabled,
                    publicUploadSharingEnabled, maxDaysToShare, defaultDaysToShare, userClients, Integer.MAX_VALUE, Integer.MAX_VALUE, fileSize, Integer.MAX_VALUE,
                    entryName, mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled, upgradeNotificationEnabled,
                    rsyncEnabled, rsyncClientSendSignature, rsyncMinFileSize, rsyncFileExcludes, snapshotEnabled, snapshotDelayMinutes,
                    iosDownloadEnabled, androidDownloadEnabled, windowsPhoneDownloadEnabled, windowsDownloadEnabled, macDownloadEnabled, windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic, blacklistedFileExtensions, edpEnabled);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_203)) {
            // Drops the two upload flags, the blacklist string and edpEnabled, but keeps the
            // Outlook plug-in flag, which this shape is the first to store.
            resource = new ClientExportedSettingsV203(resourceId, Long.toString(xid), sharingEnabled, publicSharingEnabled, maxDaysToShare,
                    defaultDaysToShare, userClients, Integer.MAX_VALUE, Integer.MAX_VALUE, fileSize, Integer.MAX_VALUE, entryName, mdmAllowSimple, mdmForcePin,
                    mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled, upgradeNotificationEnabled, rsyncEnabled, rsyncClientSendSignature,
                    rsyncMinFileSize, rsyncFileExcludes, snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled, androidDownloadEnabled,
                    windowsPhoneDownloadEnabled, windowsDownloadEnabled, macDownloadEnabled, windowsOutlookPluginDownloadEnabled, sharingDefaultLinkTypePublic);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            // Drops the Outlook plug-in flag as well, so the result reports the plug-in link as
            // enabled whatever was passed.
            resource = new ClientExportedSettingsV200(resourceId, Long.toString(xid), sharingEnabled, publicSharingEnabled, maxDaysToShare,
                    defaultDaysToShare, userClients, Integer.MAX_VALUE, Integer.MAX_VALUE, fileSize, Integer.MAX_VALUE, entryName, mdmAllowSimple, mdmForcePin,
                    mdmMinLength, mdmRequireAlphanumeric, upgradeAutoEnabled, upgradeNotificationEnabled, rsyncEnabled, rsyncClientSendSignature,
                    rsyncMinFileSize, rsyncFileExcludes, snapshotEnabled, snapshotDelayMinutes, iosDownloadEnabled, androidDownloadEnabled,
                    windowsPhoneDownloadEnabled, windowsDownloadEnabled, macDownloadEnabled, sharingDefaultLinkTypePublic);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_120)) {
            // Keeps defaultDaysToShare and the four generic MDM values, and drops every V200
            // setting.
            resource = new ClientExportedSettingsV120(resourceId, Long.toString(xid), sharingEnabled, publicSharingEnabled,
                    maxDaysToShare, defaultDaysToShare, userClients, Integer.MAX_VALUE, Integer.MAX_VALUE, fileSize, Integer.MAX_VALUE, entryName,
                    mdmAllowSimple, mdmForcePin, mdmMinLength, mdmRequireAlphanumeric);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            // Drops defaultDaysToShare and the MDM values too, leaving only the ten base limits
            // and the token.
            resource = new ClientExportedSettingsV110(resourceId, Long.toString(xid), sharingEnabled, publicSharingEnabled, maxDaysToShare, userClients,
                    Integer.MAX_VALUE, Integer.MAX_VALUE, fileSize, Integer.MAX_VALUE, entryName);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_101)) {
            // The only branch that passes xid as a long rather than as text; V101 converts it when
            // getToken is called.
            resource = new ClientExportedSettingsV101(resourceId, xid, sharingEnabled, publicSharingEnabled, maxDaysToShare, userClients,
                    Integer.MAX_VALUE, Integer.MAX_VALUE, fileSize, Integer.MAX_VALUE, entryName);
        }
        else {
            // For versions below VERSION_101 this throws IllegalArgumentException, with the
            // version in the message.
            throw new IllegalArgumentException("Attempted to create a ClientExportedSettings with invalid version " + apiVersion);
        }

        return resource;
    }


    /**
     * Reads a resource of the shape matching apiVersion from JSON in the stream. The stream is
     * wrapped in an InputStreamReader that decodes UTF-8, whatever the platform default charset.
     * This method does not close the stream itself.
     */
    public static ClientExportedSettings create(RestApiVersion apiVersion, InputStream is)
            throws ResourceJsonException {
        ClientExportedSettings resource;

        // Uses the same newest-first dispatch as the long create. Each branch builds its own
        // reader for its target class, and only one branch runs, so the stream is wrapped once.
        // Anything fromJson throws passes through unchanged.
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_443)) {
            resource = fromJson(apiVersion, new InputStreamReader(is, StandardCharsets.UTF_8), ClientExportedSettingsV443.class);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            resource = fromJson(apiVersion, new InputStreamReader(is, StandardCharsets.UTF_8), ClientExportedSettingsV440.class);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_310)) {
            resource = fromJson(apiVersion, new InputStreamReader(is, StandardCharsets.UTF_8), ClientExportedSettingsV310.class);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300)) {
            resource = fromJson(apiVersion, new InputStreamReader(is, StandardCharsets.UTF_8), ClientExportedSettingsV300.class);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            resource = fromJson(apiVersion, new InputStreamReader(is, StandardCharsets.UTF_8), ClientExportedSettingsV210.class);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_203)) {
            resource = fromJson(apiVersion, new InputStreamReader(is, StandardCharsets.UTF_8), ClientExportedSettingsV203.class);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            resource = fromJson(apiVersion, new InputStreamReader(is, StandardCharsets.UTF_8), ClientExportedSettingsV200.class);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_120)) {
            resource = fromJson(apiVersion, new InputStreamReader(is, StandardCharsets.UTF_8), ClientExportedSettingsV120.class);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            resource = fromJson(apiVersion, new InputStreamReader(is, StandardCharsets.UTF_8), ClientExportedSettingsV110.class);
        }
        else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_101)) {
            resource = fromJson(apiVersion, new InputStreamReader(is, StandardCharsets.UTF_8), ClientExportedSettingsV101.class);
        }
        else {
            // Reports an unreachable version as ResourceJsonException, the checked exception this
            // method already declares, so callers handle it alongside parse failures.
            throw new ResourceJsonException("Attempted to create a ClientExportedSettings with invalid version " + apiVersion);
        }

        return resource;
    }
}
