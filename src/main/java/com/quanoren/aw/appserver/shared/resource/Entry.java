/*
 * Models a file or folder entry returned by a REST API, with one class per API version. From V110
 * on, each class extends the one before it and adds fields; EntryV100 and EntryV110 extend Entry
 * directly. Callers pick a class with getRestApiClass and build an instance with either create
 * overload, from plain values or from a UTF-8 JSON stream. They then call validate, since fromJson
 * rejects only an empty payload. Getters for fields a version lacks return fixed defaults from the
 * base class, so any entry can be read the same way. equals, hashCode and toStringHelper chain
 * upward through super, and comparatorForLocale sorts directories before files, then by collated
 * name.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.quanoren.formatting.JsonHelper;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Holds the fields every version shares. The links field is stored and returned by getLinks, but
 * equals, hashCode and toStringHelper leave it out.
 */
public abstract class Entry extends BaseResource<Entry> {

    //base property
    @Schema(description = "The type of entry (file or folder)")
    private EntryType type;

    //base property
    @Schema(description = "The name of the entry")
    private String name;

    //base property
    @Schema(description = "Any links")
    private Links links;

    //base property
    @Schema(description = "The last modified time of the entry")
    private Long changeTime;

    //base property
    @Schema(description = "The size (in bytes) of the entry")
    private Long size;

    //base property
    @Schema(description = "The SHA384 hash of file contents")
    private String hash;

    //base property
    @Schema(description = "True if entry is a conflict")
    private Boolean conflict;

    /**
     * Oldest form, whose version is a Long rather than a String. It extends Entry directly, so it
     * has no create, pruned or share token fields, and those getters return the base defaults
     * true, false and null.
     */
    public static class EntryV100 extends Entry {

        //100 property
        private Long version;

        public EntryV100() {
        }

        /**
         * Private, so outside this file an instance with values comes only from Entry.create,
         * which parses the version text into the Long passed here.
         */
        private EntryV100(EntryType type, String name, Long version, Links links, Long changeTime,
                          Long size, String hash, boolean conflict) {
            super(type, name, links, changeTime, size, hash, conflict);
            this.version = version;
        }

        @Override
        public void validate() throws ResourceJsonException {
            super.validate();
            // Base rules run first, so a missing type, name or change time is reported before a
            // missing version.
            if (version == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }

        public static EntryV100 fromJson(Reader reader) throws ResourceJsonException {
            EntryV100 resource = JsonHelper.fromJson(reader, EntryV100.class);
            // A null result from JsonHelper is treated as no body at all. The fields are not
            // checked here, so callers still need validate.
            if (resource == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return resource;
        }

        @Override
        public String getVersion() {
            // Turns the numeric version into decimal text, e.g. 42 becomes "42", so callers get a
            // String as with later versions. An absent version stays null.
            return version == null ? null : Long.toString(version);
        }

        @Override
        public DirectoryType getDirectoryType() {
            // Same null as the base class, because the directory type field first appears in
            // EntryV200.
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            // super.equals already requires the same runtime class, so the instanceof test passes
            // whenever it does and mainly guards the cast below.
            boolean eq = super.equals(obj) && (obj instanceof EntryV100);
            if (eq) {
                EntryV100 that = (EntryV100) obj;
                eq = Objects.equal(this.version, that.version);
            }
            return eq;
        }

        @Override
        public int hashCode() {
            // Mixes this class's field into the parent hash with the usual factor 31. Equal
            // objects share the same version and base fields, so they also share the same hash.
            return super.hashCode() * 31 + Objects.hashCode(version);
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("version", version);
        }

        @Override
        public String toString() {
            // Builds the text from the overridable helper, so the output holds the base fields
            // followed by version.
            return toStringHelper().toString();
        }
    }

    /**
     * First form with a string version and the create, pruned and share token fields. Each later
     * class extends it, so these fields and the validate rule below hold for all of them.
     */
    public static class EntryV110 extends Entry {

        //110 property
        @Schema(description = "True if create record")
        private Boolean create;

        //110 property
        @Schema(description = "True if version has aged out")
        private Boolean pruned;

        //110 property
        @Schema(description = "The token for shared resources")
        private String shareToken;

        //110 property
        @Schema(description = "The version of the entry")
        private String version;

        public EntryV110() {
        }

        private EntryV110(RestApiVersion apiVersion,
                          EntryType type, String name, String version, Links links,
                          Long changeTime, Long size, String hash, boolean conflict,
                          boolean create, boolean pruned, String shareToken) {
            // The shared base fields go to Entry's private constructor, which nested classes may
            // call.
            super(type, name, links, changeTime, size, hash, conflict);
            this.create = create;
            this.pruned = pruned;
            this.shareToken = shareToken;
            this.version = version;

        }

        public static EntryV110 fromJson(Reader reader) throws ResourceJsonException {
            EntryV110 resource = JsonHelper.fromJson(reader, EntryV110.class);
            if (resource == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return resource;
        }

        @Override
        public boolean equals(Object obj) {
            boolean eq = super.equals(obj);
            // With &= every later comparison still runs, but eq cannot turn back to true once it
            // is false.
            eq &= obj instanceof EntryV110;
            if (eq) {
                EntryV110 that = (EntryV110) obj;
                eq &= Objects.equal(this.create, that.create);
                eq &= Objects.equal(this.pruned, that.pruned);
                eq &= Objects.equal(this.shareToken, that.shareToken);
                eq &= Objects.equal(this.version, that.version);
            }
            return eq;
        }

        @Override
        public int hashCode() {
            // Objects.hashCode takes the four fields as one array, so a change in any of them
            // changes this part of the hash.
            return super.hashCode() * 31 + Objects.hashCode(create, pruned, shareToken, version);
        }

        @Override
        public void validate() throws ResourceJsonException {
            super.validate();
            // Required from 110 on, with the create and pruned flags. Later versions inherit this
            // check through super.validate().
            if (version == null || create == null || pruned == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
        }

        @Override
        public boolean isCreate() {
            // create is a Boolean that validate() requires, so a validated entry unboxes it safely.
            return create;
        }

        @Override
        public boolean isPruned() {
            // pruned is a Boolean that validate() requires, so a validated entry unboxes it safely.
            return pruned;
        }

        @Override
        public String getShareToken() {
            return shareToken;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            // Each subclass calls this and appends its own fields, so one toString call lists the
            // fields of every level up the chain.
            return super.toStringHelper().add("pruned", pruned)
                    .add("shareToken", shareToken)
                    .add("version", version);
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }
    }


    /**
     * Adds the directory type and share level. The inherited validate does not require either, so
     * both may be null.
     */
    public static class EntryV200 extends EntryV110 {

        // 200 property
        @Schema(description = "The type of directory")
        private DirectoryType directoryType;

        // 200 property
        @Schema(description = "The share level for the directory")
        private ShareLevel shareLevel;

        public EntryV200() {
        }

        private EntryV200(RestApiVersion apiVersion,
                          EntryType type, DirectoryType directoryType, ShareLevel shareLevel,
                          String name, String version, Links links, Long changeTime,
                          Long size, String hash, boolean conflict,
                          boolean create, boolean pruned, String shareToken) {
            // Passes everything except the two new fields up to EntryV110, including apiVersion,
            // whose constructor there takes it as its first argument.
            super(apiVersion, type, name, version, links, changeTime, size, hash, conflict,
                    create, pruned, shareToken);
            this.directoryType = directoryType;
            this.shareLevel = shareLevel;
        }

        public static EntryV200 fromJson(Reader reader) throws ResourceJsonException {
            EntryV200 resource = JsonHelper.fromJson(reader, EntryV200.class);
            if (resource == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return resource;
        }

        @Override
        public boolean equals(Object obj) {
            boolean eq = super.equals(obj);
            // Redundant after super.equals, which already requires the same class, but it keeps
            // the cast below guarded.
            eq &= obj instanceof EntryV200;
            if (eq) {
                EntryV200 that = (EntryV200) obj;
                eq &= Objects.equal(this.directoryType, that.directoryType);
                eq &= Objects.equal(this.shareLevel, that.shareLevel);
            }
            return eq;
        }

        @Override
        public int hashCode() {
            // Chains onto the EntryV110 hash, which already chains onto the base hash, so every
            // level adds one multiply by 31 and one addition.
            return super.hashCode() * 31 + Objects.hashCode(directoryType, shareLevel);
        }

        @Override
        public DirectoryType getDirectoryType() {
            return directoryType;
        }

        @Override
        public ShareLevel getShareLevel() {
            return shareLevel;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("directoryType", directoryType).add("shareLevel", shareLevel);
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }
    }

    /**
     * Adds the caller's access level. Access stays null when absent, since validate does not check
     * it.
     */
    public static class EntryV210 extends EntryV200 {

        //210 property
        @Schema(description = "The access level to the entry")
        private Access access;

        public EntryV210() {
        }

        private EntryV210(RestApiVersion apiVersion,
                          EntryType type, DirectoryType directoryType, ShareLevel shareLevel,
                          String name, String version, Links links, Long changeTime,
                          Long size, String hash, boolean conflict,
                          boolean create, boolean pruned, String shareToken, Access access) {
            super(apiVersion, type, directoryType, shareLevel, name, version, links, changeTime, size, hash, conflict,
                    create, pruned, shareToken);
            this.access = access;
        }

        public static EntryV210 fromJson(Reader reader) throws ResourceJsonException {
            EntryV210 resource = JsonHelper.fromJson(reader, EntryV210.class);
            if (resource == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return resource;
        }

        @Override
        public boolean equals(Object obj) {
            boolean eq = super.equals(obj);
            eq &= obj instanceof EntryV210;
            if (eq) {
                EntryV210 that = (EntryV210) obj;
                eq &= Objects.equal(this.access, that.access);
            }
            return eq;
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(access);
        }

        @Override
        public Access getAccess() {
            return access;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            // Reads access through its getter. This class owns the getter, so the result is the
            // same field.
            return super.toStringHelper().add("access", getAccess());
        }

        @Override
        public String toString() {
            // Also serves EntryV420 and later, which do not override toString. The call is
            // dynamic, so their own toStringHelper fields still appear.
            return toStringHelper().toString();
        }
    }

    /**
     * Adds creation time. Unlike the older classes it declares only the full constructor and no
     * no-argument one.
     */
    public static class EntryV420 extends EntryV210 {

        //420 property
        @Schema(description = "The creation time of the entry")
        private Long creationTime;

        public EntryV420(RestApiVersion apiVersion,
                         EntryType type, DirectoryType directoryType, ShareLevel shareLevel,
                         String name, String versionTicks, Links links, Long changeTime, Long creationTime,
                         Long size, String hash, boolean conflict,
                         boolean create, boolean pruned, String shareToken, Access access) {
            // versionTicks becomes the string version stored in EntryV110 and returned by
            // getVersion.
            super(apiVersion, type, directoryType, shareLevel, name, versionTicks, links, changeTime,
                    size, hash, conflict, create, pruned, shareToken, access);
            this.creationTime = creationTime;
        }

        public static EntryV420 fromJson(Reader reader) throws ResourceJsonException {
            EntryV420 resource = JsonHelper.fromJson(reader, EntryV420.class);
            if (resource == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return resource;
        }

        @Override
        public boolean equals(Object obj) {
            boolean eq = super.equals(obj);
            eq &= obj instanceof EntryV420;
            if (eq) {
                EntryV420 that = (EntryV420) obj;
                // Reads the other side through its getter, which for this class returns the same
                // field.
                eq &= Objects.equal(this.creationTime, that.getCreationTime());
            }
            return eq;
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(creationTime);
        }

        @Override
        public Long getCreationTime() {
            return creationTime;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            // Because toString is inherited from EntryV210 and calls this helper, creationTime
            // shows up in printed output.
            return super.toStringHelper().add("creationTime", creationTime);
        }
    }

    /**
     * Adds last access time and the worm flag. The flag is a nullable Boolean, so isWORM can
     * return null here as well as in older versions.
     */
    public static class EntryV430 extends EntryV420 {

        // 430 property
        @Schema(description = "The last access time of the entry")
        private Long accessTime;

        // 430 property
        @Schema(description = "True, if worm is enabled")
        private Boolean worm;

        public EntryV430(RestApiVersion apiVersion,
                         EntryType type, DirectoryType directoryType, ShareLevel shareLevel,
                         String name, String versionTicks, Links links, Long changeTime, Long creationTime,
                         Long size, String hash, boolean conflict, boolean create, boolean pruned, String shareToken,
                         Access access, Long accessTime, Boolean worm) {

            super(apiVersion, type, directoryType, shareLevel, name, versionTicks, links, changeTime,
                    creationTime, size, hash, conflict, create, pruned, shareToken, access);
            this.accessTime = accessTime;
            this.worm = worm;
        }

        public static EntryV430 fromJson(Reader reader) throws ResourceJsonException {
            EntryV430 resource = JsonHelper.fromJson(reader, EntryV430.class);
            if (resource == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return resource;
        }

        @Override
        public boolean equals(Object obj) {
            boolean eq = super.equals(obj);
            eq &= obj instanceof EntryV430;
            if (eq) {
                EntryV430 that = (EntryV430) obj;
                eq &= Objects.equal(this.accessTime, that.getAccessTime());
                // Objects.equal treats two null worm flags as equal, so unset flags do not break
                // equality.
                eq &= Objects.equal(this.worm, that.isWORM());
            }
            return eq;
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(accessTime, worm);
        }

        @Override
        public Boolean isWORM() {
            return worm;
        }

        @Override
        public Long getAccessTime() {
            return accessTime;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("accessTime", accessTime).add("worm", worm);
        }

    }

    /**
     * Adds the entry's own unique ID and its parent's unique ID. Neither is required by validate.
     */
    public static class EntryV440 extends EntryV430 {

        // 440 property
        @Schema(description = "The Unique ID assigned to an entry")
        private String uniqueId;

        // 440 property
        @Schema(description = "The Unique ID of the parent of an entry")
        private String parentUniqueId;

        public EntryV440(RestApiVersion apiVersion,
                         EntryType type, DirectoryType directoryType, ShareLevel shareLevel,
                         String name, String versionTicks, Links links, Long changeTime, Long creationTime,
                         Long size, String hash, boolean conflict, boolean create, boolean pruned, String shareToken,
                         Access access, Long accessTime, Boolean worm, String uniqueId, String parentUniqueId) {

            super(apiVersion, type, directoryType, shareLevel, name, versionTicks, links, changeTime,
                    creationTime, size, hash, conflict, create, pruned, shareToken, access, accessTime, worm);
            this.uniqueId = uniqueId;
            this.parentUniqueId = parentUniqueId;
        }

        public static EntryV440 fromJson(Reader reader) throws ResourceJsonException {
            EntryV440 resource = JsonHelper.fromJson(reader, EntryV440.class);
            if (resource == null) {
                throw new ResourceJsonException("No Payload Specified");
            }
            return resource;
        }

        @Override
        public boolean equals(Object obj) {
            boolean eq = super.equals(obj);
            eq &= obj instanceof EntryV440;
            if (eq) {
                EntryV440 that = (EntryV440) obj;
                eq &= Objects.equal(this.uniqueId, that.getUniqueId());
                eq &= Objects.equal(this.parentUniqueId, that.getParentUniqueId());
            }
            return eq;
        }

        @Override
        public int hashCode() {
            // Both IDs feed the hash, matching the two extra checks in equals.
            return super.hashCode() * 31 + Objects.hashCode(uniqueId, parentUniqueId);
        }

        @Override
        public String getUniqueId() {
            return uniqueId;
        }

        @Override
        public String getParentUniqueId() {
            return parentUniqueId;
        }

        @Override
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("uniqueId", uniqueId).add("parentUniqueId", parentUniqueId);
        }
    }

    /**
     * Whether the entry is a directory or a file. validate requires a hash and a size only for
     * FILE, and the locale comparator sorts DIRECTORY first.
     */
    public enum EntryType {
        DIRECTORY, FILE
    }

    /**
     * Which filesystem a directory belongs to. It is carried from EntryV200 on and read through
     * getShareLevel.
     */
    public enum ShareLevel {
        @Schema(description = "The private filesystem")
        PRIVATE,
        @Schema(description = "The shared filesystem")
        SHARED,
        @Schema(description = "The mobilized filesystem")
        MOBILIZED,
        @Schema(description = "The edp filesystem")
        EDP,
        @Schema(description = "The team filesystem")
        TEAM
    }

    /**
     * The kind of directory or mountpoint. It is carried from EntryV200 on and null in older
     * versions.
     */
    public enum DirectoryType {
        @Schema(description = "The normal directory")
        DIRECTORY,
        @Schema(description = "The mobilized share mountpoint")
        MOBILIZED,
        @Schema(description = "The shared folder mountpoint")
        SHARED,
        @Schema(description = "The edp mountpoint")
        EDP
    }

    /**
     * The caller's access level to an entry, returned by getAccess from EntryV210 on.
     */
    public enum Access {
        NO_ACCESS, VIEWER, COLLABORATOR
    }

    /**
     * Checks versions newest first, so the first threshold met decides. For example VERSION_430
     * fails the 440 test and passes the 430 test, giving EntryV430. A version below VERSION_100
     * throws.
     */
    public static Class<? extends Entry> getRestApiClass(RestApiVersion apiVersion) {
        Class<? extends Entry> entryClass;
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            entryClass = EntryV440.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430)) {
            entryClass = EntryV430.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_420)) {
            entryClass = EntryV420.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            entryClass = EntryV210.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            entryClass = EntryV200.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            entryClass = EntryV110.class;
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            entryClass = EntryV100.class;
        } else {
            throw new UnsupportedOperationException("Unsupported rest api version " + apiVersion);
        }
        return entryClass;
    }

    /**
     * Uses the same newest-first order as getRestApiClass and passes each class only the values it
     * holds, ignoring the rest. conflict, create and pruned are unboxed into boolean constructor
     * parameters, so they must not be null for any version from 110 on; for 100 only conflict is
     * passed.
     */
    public static Entry create(RestApiVersion apiVersion, EntryType type, DirectoryType directoryType,
                               ShareLevel shareLevel, String name, String version,
                               Links links, Long changeTime, Long creationTime, Long size, String hash, Boolean conflict,
                               Boolean create, Boolean pruned, String shareToken, Access access, Long accessTime,
                               Boolean worm, String uniqueId, String parentUniqueId) throws ResourceJsonException {
        Entry entry;
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            entry = new EntryV440(apiVersion, type, directoryType, shareLevel, name,
                    version, links, changeTime, creationTime, size, hash,
                    conflict, create, pruned, shareToken, access, accessTime, worm, uniqueId, parentUniqueId);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430)) {
            entry = new EntryV430(apiVersion, type, directoryType, shareLevel, name,
                    version, links, changeTime, creationTime, size, hash,
                    conflict, create, pruned, shareToken, access, accessTime, worm);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_420)) {
            entry = new EntryV420(apiVersion, type, directoryType, shareLevel, name,
                    version, links, changeTime, creationTime, size, hash,
                    conflict, create, pruned, shareToken, access);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            entry = new EntryV210(apiVersion, type, directoryType, shareLevel, name,
                    version, links, changeTime, size, hash,
                    conflict, create, pruned, shareToken, access);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            entry = new EntryV200(apiVersion, type, directoryType, shareLevel, name, version, links,
                    changeTime, size, hash, conflict, create, pruned, shareToken);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            entry = new EntryV110(apiVersion, type, name, version, links, changeTime, size, hash, conflict, create, pruned, shareToken);
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            // The 100 form needs a numeric version, so the text is parsed. "42" becomes 42L, and
            // non-numeric or null text makes parseLong throw NumberFormatException.
            entry = new EntryV100(type, name, Long.parseLong(version), links, changeTime, size, hash, conflict);
        } else {
            // This overload reports an unsupported version as a ResourceJsonException. The stream
            // overload throws IllegalArgumentException in the same case.
            throw new ResourceJsonException("Attempted to create an Entry with invalid version " + apiVersion);
        }
        return entry;
    }

    /**
     * The stream is read only by the fromJson of the chosen class. Like that method, the result is
     * not validated here.
     */
    public static Entry create(RestApiVersion apiVersion, InputStream entryStream) throws ResourceJsonException {
        Entry entry;
        // The readers decode UTF-8, as JSON bodies are. The class is chosen in the same
        // newest-first order as getRestApiClass.
        if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            entry = EntryV440.fromJson(new InputStreamReader(entryStream, StandardCharsets.UTF_8));
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430)) {
            entry = EntryV430.fromJson(new InputStreamReader(entryStream, StandardCharsets.UTF_8));
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_420)) {
            entry = EntryV420.fromJson(new InputStreamReader(entryStream, StandardCharsets.UTF_8));
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210)) {
            entry = EntryV210.fromJson(new InputStreamReader(entryStream, StandardCharsets.UTF_8));
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
            entry = EntryV200.fromJson(new InputStreamReader(entryStream, StandardCharsets.UTF_8));
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110)) {
            entry = EntryV110.fromJson(new InputStreamReader(entryStream, StandardCharsets.UTF_8));
        } else if (apiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100)) {
            entry = EntryV100.fromJson(new InputStreamReader(entryStream, StandardCharsets.UTF_8));
        } else {
            throw new IllegalArgumentException("Attempted to create an Entry with invalid version " + apiVersion);
        }
        return entry;
    }

    /**
     * Private, so only the nested version classes can use it. The primitive conflict argument
     * means entries built this way always have a non-null conflict flag.
     */
    private Entry(EntryType type, String name, Links links, Long changeTime, Long size, String hash, boolean conflict) {
        this.type = type;
        this.name = name;
        this.links = links;
        this.changeTime = changeTime;
        this.size = size;
        this.hash = hash;
        this.conflict = conflict;
    }

    /**
     * Leaves every field null. validate is the point where required fields are checked afterwards.
     */
    public Entry() {
    }

    /**
     * Requires the exact same runtime class, so an EntryV200 never equals an EntryV210 even if
     * every shared field matches. Links take no part in equality.
     */
    @Override
    public boolean equals(Object obj) {
        boolean eq;
        if (this == obj) {
            eq = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            eq = false;
        } else {
            Entry that = (Entry) obj;
            eq = Objects.equal(this.hash, that.hash);
            eq &= Objects.equal(this.size, that.size);
            eq &= Objects.equal(this.name, that.name);
            eq &= Objects.equal(this.changeTime, that.changeTime);
            eq &= Objects.equal(this.type, that.type);
            eq &= Objects.equal(this.conflict, that.conflict);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal entries always get equal hashes.
        return Objects.hashCode(hash, size, name, changeTime, type, conflict);
    }

    @Override
    public void validate() throws ResourceJsonException {
        // Type, a non-empty name and a change time are required for every entry.
        if ((type == null) ||
                (Strings.isNullOrEmpty(name)) ||
                (changeTime == null)) {
            throw new ResourceJsonException("Encountered missing or empty required parameter");
        }
        // A file must also have a non-empty hash and a size, while a directory need not. For
        // example, a DIRECTORY with no hash and no size passes, but a FILE with an empty hash
        // fails.
        if ((type.equals(EntryType.FILE)) &&
                ((Strings.isNullOrEmpty(hash)) ||
                        (size == null))) {
            throw new ResourceJsonException("Encountered missing or empty required parameter");
        }
    }

    /**
     * Each version class supplies the version as text, either converted from a Long or stored as
     * given.
     */
    public abstract String getVersion();

    public String getHash() {
        return hash;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Returns the name of the directory or file
     *
     * @return the name of the directory or file
     */
    public String getName() {
        return name;
    }

    public Long getChangeTime() {
        return changeTime;
    }

    /**
     * Base defaults: the fields these getters describe first appear in later version classes,
     * which override the matching getter. Older entries return null, or true/false for isCreate
     * and isPruned.
     */
    public Long getCreationTime() {
        return null;
    }

    public EntryType getType() {
        return type;
    }

    public boolean isConflict() {
        // Unboxes the Boolean field. An entry whose conflict flag was never set, such as one read
        // from JSON without it, throws NullPointerException here.
        return conflict;
    }

    public boolean isCreate() {
        // Entries before 110 have no create flag and are reported as creates.
        return true;
    }

    public boolean isPruned() {
        // Entries before 110 have no pruned flag and are reported as not pruned.
        return false;
    }

    public String getShareToken() {
        return null;
    }

    public DirectoryType getDirectoryType() {
        return null;
    }

    public ShareLevel getShareLevel() {
        return null;
    }

    public Access getAccess() {
        return null;
    }

    public Long getAccessTime() {
        return null;
    }

    public Boolean isWORM() {
        return null;
    }

    public String getUniqueId() {
        return null;
    }

    public String getParentUniqueId() {
        return null;
    }

    public Links getLinks() {
        return links;
    }

    public MoreObjects.ToStringHelper toStringHelper() {
        // The root of the toStringHelper chain. It labels output with the runtime class name and
        // lists the base fields that equals compares.
        return MoreObjects.toStringHelper(this).add("hash", hash)
                .add("size", size)
                .add("name", name)
                .add("changeTime", changeTime)
                .add("type", type)
                .add("conflict", conflict);
    }

    // Sorts directories before files, then by name using the locale's collation
    private static class LocaleComparator implements Comparator<Entry> {
        /**
         * Also the only input to this comparator's equals and hashCode.
         */
        private final Locale locale;

        private LocaleComparator(Locale locale) {
            this.locale = locale;
        }

        @Override
        public int compare(Entry e1, Entry e2) {
            int result;
            // Both entries must have a non-null type. The two names are compared only when the
            // types match.
            if (e1.getType().equals(e2.getType())) {
                // A fresh Collator is fetched on each comparison, so the comparator keeps no
                // shared collator state.
                Collator collator = Collator.getInstance(locale);
                result = collator.compare(e1.getName(), e2.getName());
            } else if (EntryType.DIRECTORY.equals(e1.getType())) {
                result = -1;
            } else {
                result = 1;
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Two comparators for equal locales count as equal, and their hashCode matches.
            boolean eq = false;
            if (this == obj) {
                eq = true;
            } else if (obj != null && getClass() == obj.getClass()) {
                LocaleComparator that = (LocaleComparator) obj;
                eq = Objects.equal(this.locale, that.locale);
            }
            return eq;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(locale);
        }
    }

    /**
     * Returns a new comparator on each call. Sorting [file "a", dir "z", dir "b"] gives dir "b",
     * dir "z", file "a".
     */
    public static Comparator<Entry> comparatorForLocale(Locale locale) {
        return new LocaleComparator(locale);
    }
}
