/*
 * Persists the client's state in one private preferences file through a process-wide singleton:
 * the registration, values the server exports for sharing, the MDM password policy, Office Online
 * options and the server's certificate chain. Every getter reads the preferences directly and
 * every setter applies its own edit, so there is no separate copy to keep in step. Registration
 * state comes from several keys together: hasRegistrationInfo needs all its parts, and the
 * registered flag then decides between registered and remotely deregistered.
 */
package com.quanoren.aw.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.quanoren.aw.android.api.AuthMethod.AuthProviderType;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.util.AccessScope;
import com.quanoren.aw.commons.RestApiVersion;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The client's persisted state: the registration with its server, the settings the server exports
 * to clients, the MDM password policy and the server's trusted certificate chain.
 */
public class AppSettings {
    /**
     * Name of the one file holding every key below; clear empties all of it at once.
     */
    private static final String PREFS = "AppSettings";

    private static final String SERVER_URL = "serverUrl";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String USERNAME = "username";
    private static final String CLIENT_ID = "clientId";
    private static final String USER_ID = "userId";
    private static final String ROOT_FILE_SYSTEM_ID = "rootFileSystemId";
    private static final String REGISTERED = "registered";
    private static final String REREGISTRATION_REQUIRED = "reregistrationRequired";
    private static final String UNIQUE_ID = "uniqueId";
    private static final String API_VERSION = "apiVersion";
    private static final String SERVER_SYSTEM_ID = "serverSystemId";
    private static final String CLIENT_NICKNAME = "clientNickname";
    private static final String DISPLAY_NAME = "displayName";
    private static final String QUOTA = "quota";
    private static final String USAGE = "usage";
    private static final String CERT_ALIAS = "certAlias";
    private static final String PROVIDER_ID = "providerId";
    private static final String NONCE = "nonce";
    private static final String AUTH_PROVIDER_TYPE = "authProviderType";
    private static final String SERVER_CERTIFICATES = "serverCertificates";
    private static final String SHARING_ENABLED = "sharingEnabled";
    private static final String PUBLIC_SHARING_ENABLED = "publicSharingEnabled";
    private static final String UPLOAD_SHARING_ENABLED = "uploadSharingEnabled";
    private static final String PUBLIC_UPLOAD_SHARING_ENABLED = "publicUploadSharingEnabled";
    private static final String EDIT_SHARING_ENABLED = "editSharingEnabled";
    private static final String MAX_DAYS_TO_SHARE = "maxDaysToShare";
    private static final String DEFAULT_DAYS_TO_SHARE = "defaultDaysToShare";
    private static final String SHARING_DEFAULT_LINK_TYPE_PUBLIC = "sharingDefaultLinkTypePublic";
    private static final String ALLOW_LINKS_WITHOUT_EXPIRATION = "allowLinksWithoutExpiration";
    private static final String ACCESS_CODE_ON_PUBLIC_LINKS = "accessCodeRequiredOnPublicLinks";
    private static final String ACCESS_CODE_ON_ALL_LINKS = "accessCodeRequiredOnAllLinks";
    private static final String BLACKLISTED_EXTENSIONS = "blacklistedFileExtensions";
    private static final String MDM_FORCE_PIN = "mdmForcePin";
    private static final String MDM_MIN_LENGTH = "mdmMinLength";
    private static final String MDM_REQUIRE_ALPHANUMERIC = "mdmRequireAlphanumeric";
    private static final String MDM_PASSWORD_COMPLEXITY = "mdmPasswordComplexity";
    private static final String OFFICE_ONLINE_ENABLED = "officeOnlineEnabled";
    private static final String OFFICE_ONLINE_EXTENSIONS = "officeOnlineExtensions";
    private static final String OFFICE_ONLINE_EDIT_EXTENSIONS = "officeOnlineEditExtensions";
    private static final String CLIENT_SETTINGS_LAST_UPDATE = "clientSettingsLastUpdate";
    private static final String OFFICE_ONLINE_SETTINGS_LAST_UPDATE = "officeOnlineSettingsLastUpdate";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        // Always the application context, because getInstance is the only caller and passes that.
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Null when the key was never written or was removed; most getters pass that null on
     * unchanged.
     */
    private String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Each put opens its own editor and applies it: the in-memory value changes at once and the
     * disk write happens in the background. Two setters called in a row are therefore two separate
     * commits, not one atomic change.
     */
    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    // ----- registration -----

    /** The server's host[:port], the authority of every request URL. */
    public String getServer() {
        return getString(SERVER_URL);
    }

    public void setServerUrl(String serverUrl) {
        putString(SERVER_URL, serverUrl);
    }

    /**
     * An empty string counts as not configured, the same as a missing key.
     */
    public boolean isServerConfigured() {
        return !TextUtils.isEmpty(getServer());
    }

    public String getOAuthToken() {
        return getString(ACCESS_TOKEN);
    }

    /** A new access token is a new sign-in: the device counts as registered again. */
    public void setAccessToken(String accessToken) {
        // Token and flag change in one edit, so no reader sees the new token next to an old false
        // flag.
        prefs.edit().putString(ACCESS_TOKEN, accessToken).remove(REGISTERED).apply();
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getOAuthToken());
    }

    public String getUsername() {
        return getString(USERNAME);
    }

    public void setUsername(String username) {
        putString(USERNAME, username);
    }

    public String getClientId() {
        return getString(CLIENT_ID);
    }

    public void setClientId(String clientId) {
        putString(CLIENT_ID, clientId);
    }

    public String getUserId() {
        return getString(USER_ID);
    }

    public void setUserId(String userId) {
        putString(USER_ID, userId);
    }

    /** The id of the user's root file system, the one every file path is under. */
    public long getSystemId() {
        // Returns 0 when the key is missing, so a caller cannot tell an unset id from a stored 0;
        // hasRegistrationInfo checks that the key is present instead.
        return prefs.getLong(ROOT_FILE_SYSTEM_ID, 0L);
    }

    public void setRootFileSystemId(long rootFileSystemId) {
        putLong(ROOT_FILE_SYSTEM_ID, rootFileSystemId);
    }

    /**
     * Whether every part a registration stores is there: server, access token, client, user and
     * root file system.
     */
    public boolean hasRegistrationInfo() {
        // Any of the four strings empty or the root id key absent gives false, for example a
        // stored server and token with no client id yet.
        return !TextUtils.isEmpty(getServer()) && !TextUtils.isEmpty(getOAuthToken())
                && !TextUtils.isEmpty(getClientId()) && !TextUtils.isEmpty(getUserId())
                && prefs.contains(ROOT_FILE_SYSTEM_ID);
    }

    public boolean isRegistered() {
        // A missing flag reads as true, so once hasRegistrationInfo holds, only an explicit
        // setRegistered(false) makes this false, and isRemotelyDeregistered is then true instead.
        // With incomplete info both return false.
        return hasRegistrationInfo() && prefs.getBoolean(REGISTERED, true);
    }

    public void setRegistered(boolean registered) {
        putBoolean(REGISTERED, registered);
    }

    /** The registration is still stored, but the device was marked as no longer registered. */
    public boolean isRemotelyDeregistered() {
        return hasRegistrationInfo() && !prefs.getBoolean(REGISTERED, true);
    }

    /** Forgets the registration and keeps the server, so the form shows it again. */
    public void resetRegistration() {
        // Leaves the server URL, unique id, stored certificates, API version, sign-in choices such
        // as provider id, nonce and certificate alias, and the exported server settings in place.
        // Everything removed goes in one edit.
        prefs.edit().remove(ACCESS_TOKEN).remove(CLIENT_ID).remove(USER_ID).remove(ROOT_FILE_SYSTEM_ID)
                .remove(USERNAME).remove(REGISTERED).apply();
    }

    /** Forgets everything, as on first use. */
    public void clear() {
        // Also drops the unique id, so the next getUniqueId call makes a new one.
        prefs.edit().clear().apply();
    }

    /** Set while a re-authentication is under way, cleared when it succeeds. */
    public boolean isReregistrationRequired() {
        // False until setReauthenticating(true) is called; that setter writes this same key.
        return prefs.getBoolean(REREGISTRATION_REQUIRED, false);
    }

    public void setReauthenticating(boolean reauthenticating) {
        putBoolean(REREGISTRATION_REQUIRED, reauthenticating);
    }

    public AuthProviderType getAuthProviderType() {
        // Falls back to USER_PASSWORD when nothing is stored. A stored name that is not a constant
        // of AuthProviderType makes valueOf throw IllegalArgumentException.
        return AuthProviderType.valueOf(prefs.getString(AUTH_PROVIDER_TYPE, AuthProviderType.USER_PASSWORD.name()));
    }

    public void setAuthProviderType(AuthProviderType type) {
        // Stores the constant's name, the form valueOf in getAuthProviderType expects.
        putString(AUTH_PROVIDER_TYPE, type.name());
    }

    public String getCertificateAlias() {
        return getString(CERT_ALIAS);
    }

    public void setCertificateAlias(String alias) {
        putString(CERT_ALIAS, alias);
    }

    /** The SAML provider the user signed in with. */
    public String getProviderId() {
        return getString(PROVIDER_ID);
    }

    public void setProviderId(String providerId) {
        putString(PROVIDER_ID, providerId);
    }

    public String getNonce() {
        return getString(NONCE);
    }

    public void setNonce(String nonce) {
        putString(NONCE, nonce);
    }

    // ----- device and app -----

    /** A random id made on first use that names this installation to the server. */
    public synchronized String getUniqueId() {
        // Synchronized so two first calls cannot each make and store a different UUID. apply
        // updates memory at once, so the next read sees the id.
        String id = getString(UNIQUE_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString(UNIQUE_ID, id);
        }
        return id;
    }

    /** "Maker Model", or the model alone when it already names the maker. */
    public String getDeviceName() {
        // The prefix test ignores case: with MANUFACTURER "Maker", MODEL "MAKER X1" gives "MAKER
        // X1" and MODEL "X1" gives "Maker X1". A manufacturer of exactly "unknown" always gives
        // the model alone.
        if (Build.MODEL.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase())
                || Build.MANUFACTURER.equals("unknown")) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private PackageInfo getPackageInfo() {
        // Asks for this app's own package with no flags; only versionName and versionCode are read
        // from the result.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked lookup failure into an unchecked IllegalStateException, so
            // getVersionName and getVersionCode declare no exceptions.
            throw new IllegalStateException(e);
        }
    }

    public String getVersionName() {
        return getPackageInfo().versionName;
    }

    @SuppressWarnings("deprecation")
    public int getVersionCode() {
        // Reads the int versionCode field, which is deprecated on newer API levels; the annotation
        // silences that warning.
        return getPackageInfo().versionCode;
    }

    // ----- server -----

    /** The REST API version agreed with the server; the newest one until a server says otherwise. */
    public RestApiVersion getApiVersion() {
        // A null result from getValueFromVersionString falls back to getLatest, so callers never
        // receive null.
        RestApiVersion version = RestApiVersion.getValueFromVersionString(getString(API_VERSION));
        return version != null ? version : RestApiVersion.getLatest();
    }

    public void setApiVersion(RestApiVersion apiVersion) {
        // Stored as its version string, the form getApiVersion parses back.
        putString(API_VERSION, apiVersion.getVersionString());
    }

    public String getServerSystemId() {
        return getString(SERVER_SYSTEM_ID);
    }

    public void setServerSystemId(String serverSystemId) {
        putString(SERVER_SYSTEM_ID, serverSystemId);
    }

    public String getClientNickname() {
        return getString(CLIENT_NICKNAME);
    }

    public void setClientNickname(String clientNickname) {
        putString(CLIENT_NICKNAME, clientNickname);
    }

    public String getDisplayName() {
        return getString(DISPLAY_NAME);
    }

    public void setDisplayName(String displayName) {
        putString(DISPLAY_NAME, displayName);
    }

    public long getTotalSpace() {
        // 0 when the quota is unknown: setQuota(null) removes the key and the read falls back to
        // 0.
        return prefs.getLong(QUOTA, 0L);
    }

    public void setQuota(Long quota) {
        if (quota == null) {
            prefs.edit().remove(QUOTA).apply();
        } else {
            putLong(QUOTA, quota);
        }
    }

    public long getUsedSpace() {
        return prefs.getLong(USAGE, 0L);
    }

    /**
     * Same rule as setQuota: null removes the key, and getUsedSpace then reads 0.
     */
    public void setUsage(Long usage) {
        if (usage == null) {
            prefs.edit().remove(USAGE).apply();
        } else {
            putLong(USAGE, usage);
        }
    }

    /**
     * @throws ApiError if the stored chain cannot be read back
     */
    public X509Certificate[] getServerCertificates() throws ApiError {
        // With no chain stored this returns null, not an empty array, so callers must check for
        // null.
        String stored = getString(SERVER_CERTIFICATES);
        if (stored == null) {
            return null;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // The stored form is each certificate's DER encoding in Base64 without line wraps,
            // joined by commas in chain order. The comma works as a separator because the Base64
            // alphabet has no comma.
            String[] encoded = stored.split(",");
            X509Certificate[] chain = new X509Certificate[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                // Order is kept: chain[i] is the i-th certificate setServerCertificates wrote.
                chain[i] = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(Base64.decode(encoded[i], Base64.NO_WRAP)));
            }
            return chain;
        } catch (CertificateException | IllegalArgumentException e) {
            throw new ApiError("Could not read the stored server certificates", e);
        }
    }

    /**
     * @throws ApiError if a certificate cannot be encoded
     */
    public void setServerCertificates(X509Certificate[] chain) throws ApiError {
        // Builds the comma-joined form getServerCertificates reads back; a comma goes before every
        // element but the first, so three certificates give two commas.
        StringBuilder sb = new StringBuilder();
        try {
            for (X509Certificate certificate : chain) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
            }
        } catch (CertificateException e) {
            // On an encoding failure nothing is written, so the chain stored before stays as it
            // was.
            throw new ApiError("Could not store the server certificates", e);
        }
        putString(SERVER_CERTIFICATES, sb.toString());
    }

    public void deleteServerCertificates() {
        prefs.edit().remove(SERVER_CERTIFICATES).apply();
    }

    // ----- settings the server exports to clients -----

    public boolean hasInternalReadAccess() {
        // Every sharing flag defaults to false, so until the server's values are stored these all
        // read as off.
        return prefs.getBoolean(SHARING_ENABLED, false);
    }

    public void setSharingEnabled(boolean enabled) {
        putBoolean(SHARING_ENABLED, enabled);
    }

    public boolean hasPublicReadAccess() {
        return prefs.getBoolean(PUBLIC_SHARING_ENABLED, false);
    }

    public void setPublicSharingEnabled(boolean enabled) {
        putBoolean(PUBLIC_SHARING_ENABLED, enabled);
    }

    public boolean hasInternalWriteAccess() {
        return prefs.getBoolean(UPLOAD_SHARING_ENABLED, false);
    }

    public void setUploadSharingEnabled(boolean enabled) {
        putBoolean(UPLOAD_SHARING_ENABLED, enabled);
    }

    public boolean hasPublicWriteAccess() {
        return prefs.getBoolean(PUBLIC_UPLOAD_SHARING_ENABLED, false);
    }

    public void setPublicUploadSharingEnabled(boolean enabled) {
        putBoolean(PUBLIC_UPLOAD_SHARING_ENABLED, enabled);
    }

    public boolean isEditFeatureEnabled() {
        return prefs.getBoolean(EDIT_SHARING_ENABLED, false);
    }

    public void setEditSharingEnabled(boolean enabled) {
        putBoolean(EDIT_SHARING_ENABLED, enabled);
    }

    public long getMaxDaysToShare() {
        // The value is written with putInt, so it must be read with getInt; getLong on this key
        // would throw ClassCastException. The int is then widened to the long return type.
        return prefs.getInt(MAX_DAYS_TO_SHARE, 0);
    }

    public void setMaxDaysToShare(int days) {
        putInt(MAX_DAYS_TO_SHARE, days);
    }

    public long getDefaultDaysToShare() {
        // Unlike the maximum, the default is written and read as a long; it is 0 until set.
        return prefs.getLong(DEFAULT_DAYS_TO_SHARE, 0L);
    }

    public void setDefaultDaysToShare(long days) {
        putLong(DEFAULT_DAYS_TO_SHARE, days);
    }

    /** The scope a new share link starts with: public when the server makes public the default. */
    public AccessScope getAccessLevel() {
        // Anything but a stored true, including a missing key, gives INTERNAL.
        return prefs.getBoolean(SHARING_DEFAULT_LINK_TYPE_PUBLIC, false) ? AccessScope.PUBLIC : AccessScope.INTERNAL;
    }

    public void setSharingDefaultLinkTypePublic(boolean isPublic) {
        putBoolean(SHARING_DEFAULT_LINK_TYPE_PUBLIC, isPublic);
    }

    public boolean isExpirationOptional() {
        return prefs.getBoolean(ALLOW_LINKS_WITHOUT_EXPIRATION, false);
    }

    public void setAllowLinksWithoutExpiration(boolean allow) {
        putBoolean(ALLOW_LINKS_WITHOUT_EXPIRATION, allow);
    }

    public boolean isPublicAccessCodeForced() {
        return prefs.getBoolean(ACCESS_CODE_ON_PUBLIC_LINKS, false);
    }

    public void setAccessCodeRequiredOnPublicLinks(boolean required) {
        putBoolean(ACCESS_CODE_ON_PUBLIC_LINKS, required);
    }

    public boolean isAccessCodeForced() {
        return prefs.getBoolean(ACCESS_CODE_ON_ALL_LINKS, false);
    }

    public void setAccessCodeRequiredOnAllLinks(boolean required) {
        putBoolean(ACCESS_CODE_ON_ALL_LINKS, required);
    }

    /** The extensions the server refuses uploads of. */
    public Set<String> getBlacklistedFileExtensions() {
        // An empty set when nothing is stored. The set getStringSet returns must not be modified;
        // copy it before changing it.
        return prefs.getStringSet(BLACKLISTED_EXTENSIONS, new HashSet<String>());
    }

    public void setBlacklistedFileExtensions(Set<String> extensions) {
        // Replaces the stored set as a whole; an empty set leaves no extension refused.
        prefs.edit().putStringSet(BLACKLISTED_EXTENSIONS, extensions).apply();
    }

    // ----- MDM password policy -----

    public boolean isPasswordPolicyEnabled() {
        return prefs.getBoolean(MDM_FORCE_PIN, false);
    }

    public void setMdmForcePin(boolean forcePin) {
        putBoolean(MDM_FORCE_PIN, forcePin);
    }

    public int getPasswordMinLength() {
        // 0 until setMdmMinLength stores a length.
        return prefs.getInt(MDM_MIN_LENGTH, 0);
    }

    public void setMdmMinLength(int minLength) {
        putInt(MDM_MIN_LENGTH, minLength);
    }

    public boolean isComplexPasswordRequired() {
        return prefs.getBoolean(MDM_REQUIRE_ALPHANUMERIC, false);
    }

    public void setMdmRequireAlphanumeric(boolean required) {
        putBoolean(MDM_REQUIRE_ALPHANUMERIC, required);
    }

    /** One of DevicePolicyManager.PASSWORD_COMPLEXITY_*; 0 (NONE) until the server sets one. */
    public int getPasswordComplexity() {
        return prefs.getInt(MDM_PASSWORD_COMPLEXITY, 0);
    }

    public void setMdmPasswordComplexity(int complexity) {
        putInt(MDM_PASSWORD_COMPLEXITY, complexity);
    }

    // ----- Office Online -----

    /** Whether the server's Office Online service, which edits files, is on. */
    public boolean isEditServiceEnabled() {
        return prefs.getBoolean(OFFICE_ONLINE_ENABLED, false);
    }

    public void setOfficeOnlineEnabled(boolean enabled) {
        putBoolean(OFFICE_ONLINE_ENABLED, enabled);
    }

    public void setOfficeOnlineExtensions(Set<String> extensions) {
        prefs.edit().putStringSet(OFFICE_ONLINE_EXTENSIONS, extensions).apply();
    }

    /** The extensions Office Online can edit. */
    public Set<String> getFileExtensions() {
        // An empty set when nothing is stored; as with the blacklist, the returned set must not be
        // modified.
        return prefs.getStringSet(OFFICE_ONLINE_EDIT_EXTENSIONS, new HashSet<String>());
    }

    public void setOfficeOnlineEditExtensions(Set<String> extensions) {
        prefs.edit().putStringSet(OFFICE_ONLINE_EDIT_EXTENSIONS, extensions).apply();
    }

    // ----- timestamps -----

    public long getClientSettingsLastUpdate() {
        // 0 until a first setClientSettingsLastUpdate; the unit is whatever the caller passes.
        return prefs.getLong(CLIENT_SETTINGS_LAST_UPDATE, 0L);
    }

    public void setClientSettingsLastUpdate(long timestamp) {
        putLong(CLIENT_SETTINGS_LAST_UPDATE, timestamp);
    }

    public long getOfficeOnlineSettingsLastUpdate() {
        // 0 until the first setOfficeOnlineSettingsLastUpdate call.
        return prefs.getLong(OFFICE_ONLINE_SETTINGS_LAST_UPDATE, 0L);
    }

    public void setOfficeOnlineSettingsLastUpdate(long timestamp) {
        putLong(OFFICE_ONLINE_SETTINGS_LAST_UPDATE, timestamp);
    }
}
