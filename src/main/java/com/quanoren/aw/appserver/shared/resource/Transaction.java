/*
 * Models a single change event on a file or folder: its path, event kind, size, destination path,
 * hash, entry type and conflict flag, plus fields that depend on the rest api version.
 * TransactionBase holds the shared fields and getters. V100 stands alone on that base, while V110,
 * V210, V300 and V440 form a chain in which each generation extends the one before and adds
 * fields. The static getRestApiClass and create methods pick a generation by testing the
 * RestApiVersion against thresholds from newest to oldest. A generation that lacks a field either
 * throws UnsupportedOperationException or returns null from its getter, and each generation's
 * toStringHelper appends to its parent's.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.MoreObjects;
import com.quanoren.aw.appserver.shared.resource.Entry.EntryType;
import com.quanoren.aw.appserver.shared.resource.Entry.ShareLevel;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Transaction is the base class of the transaction resource of each rest api version. <p>
 * Implementation of class are mutable and can be further extended by their sub
 * classes.
 */
public abstract class Transaction extends BaseResource<Transaction> {

    /**
     * Type of transaction event.
     */
    
    @Schema(description="The type of transaction")
    public static enum TransactionType {
        CREATE, DELETE, RENAME
    }

    /** Returns the implementation class of Transaction for the given rest api version */
    public static Class<? extends Transaction>  getRestApiClass(RestApiVersion version) {
        // The tests run from newest to oldest and the first match wins. A version at or above
        // VERSION_440 also passes every lower test, so moving a lower check up would return an
        // older class for newer clients. A version below VERSION_100 throws
        // UnsupportedOperationException.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440))
            return V440.class;
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300))
            return V300.class;
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210))
            return V210.class;
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
            return V110.class;
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
            return V100.class;
        else
            throw new UnsupportedOperationException("Unsupported rest api version " + version);
    }

    /** Creates Transaction resource for the given rest api version and arguments. */
    public static Transaction create(RestApiVersion version, long xid, String path, TransactionType event,
            Long size, String destPath, String hash, Long versionId, Long contentId, boolean conflict,
            String shareToken, Long moveTargetVersion, EntryType entryType, ShareLevel shareLevel,Long mtime,String uniqueId,String parentUniqueId)
            throws ResourceJsonException {

        TransactionBase result;
        // Uses the same newest-first order as getRestApiClass, and each generation receives only
        // the arguments it has fields for. For example, a version at or above VERSION_300 but
        // below VERSION_440 builds a V300 and drops uniqueId and parentUniqueId. Only V100 takes
        // xid, and it stores contentId in its single id slot. The V110 and later constructors can
        // throw ResourceJsonException while building their entry version. A version below
        // VERSION_100 raises ResourceJsonException here, unlike the UnsupportedOperationException
        // from getRestApiClass.
        if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440))
            result = new V440(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken,
                    moveTargetVersion, entryType, shareLevel,mtime,uniqueId,parentUniqueId);
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300))
            result = new V300(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken,
                    moveTargetVersion, entryType, shareLevel,mtime);
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210))
            result = new V210(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken,
                    moveTargetVersion, entryType, shareLevel);
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
            result = new V110(version, path, event, size, destPath, hash, versionId, contentId, conflict, shareToken,
                    moveTargetVersion, entryType);
        else if (version.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
            result = new V100(xid, path, event, size, destPath, hash, contentId, conflict, entryType);
        else
            throw new ResourceJsonException("Attempted to create Transaction without specifying version ");
        return result;
    }

    /** The fields and getters shared by all generations. */
    private static abstract class TransactionBase extends Transaction {
        /** Path of the directory or the file */
        @Schema(description = "The path of the directory or the file")
        private String path;
        /** Type of Transaction */
        @Schema(description = "The type of transaction event")
        private TransactionType event;
        /** Size of file */
        @Schema(description = "The size of the file")
        private Long size;
        /** Dest Path */
        @Schema(description = "The destination path")
        private String destPath;
        /** Hash Code */
        @Schema(description = "The Hash code for the file")
        private String hash;
        /** Entry Type */
        @Schema(description = "The type of the entry (file, folder)")  
        private EntryType type;
        /** entry in conflict */
        @Schema(description = "True if conflict exists")
        private Boolean conflict;

        /** for json deserialization */
        public TransactionBase() {
        }

        /** uses by Java direct constructor */
        public TransactionBase(String path, TransactionType event, Long size, String destPath, String hash, boolean conflict,
                EntryType entryType) {
            // The primitive conflict argument is boxed, so an object built through this
            // constructor has a non-null conflict. The no-arg constructor leaves this field and
            // every other field null.
            this.path = path;
            this.event = event;
            this.size = size;
            this.destPath = destPath;
            this.hash = hash;
            this.type = entryType;
            this.conflict = conflict;
        }

        /** Returns the event type. */
        @Schema(description = "The type of the entry (file, folder)", name="type")
        public TransactionType getEventType() {
            return event;
        }

        /** Returns the Path of the directory or the file */
        public String getPath() {
            return path;
        }

       /** Returns the File Type */
        public EntryType getType() {
            return type;
        }

       /** Returns the Destination Path*/
        public String getDestPath() {
            return destPath;
        }

        /** Returns the true, if there are conflicts with this entry */
        public Boolean isConflict() {
            return conflict;
        }

        /** Returns the size of the file */
        public Long getSize() {
            return size;
        }

        /**
         * omitNullValues drops unset fields from the output. Subclasses call this method and
         * append their own fields, so the text lists these base fields first and then each
         * generation's additions in order. The hash field has no getter in this class, and this
         * helper is the only place here that reads it.
         */
        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this).omitNullValues().add("path", path).add("event", event).add("type", type).add("conflict", conflict)
                    .add("size", size).add("destPath", destPath).add("hash", hash);
        }
    }

    /** The getters that must be implemented by each generation. */
    abstract public Long getXid();

    /**
     * Across the generations each getter below either returns a stored value or throws
     * UnsupportedOperationException when the generation lacks that field. The exception is
     * V100.getMoveTargetVersion, which returns null instead.
     */
    abstract public Long getVersionId();

    abstract public Long getContentId();

    /**
     * V100 returns its versionId as a decimal string. V110 and later return the stored JSON form
     * of their entry version.
     */
    abstract public String getVersion();

    abstract public String getPath();

    abstract public TransactionType getEventType();

    abstract public Entry.EntryType getType();

    abstract public String getDestPath();

    abstract public Long getSize();

    abstract public Boolean isConflict();

    abstract public String getShareToken();

    abstract public Long getMoveTargetVersion();

    abstract public ShareLevel getShareLevel();

    /**
     * Returns a value from V300 onward. Older generations throw.
     */
    abstract public Long getMtime();

    /**
     * Returns a value only from V440 onward, and both unique-id getters throw in every earlier
     * generation.
     */
    abstract public String getUniqueId();

    abstract public String getParentUniqueId();

    /**
     * Generation 1, transaction holds the resource and stand alone xid.
     */
    public static class V100 extends TransactionBase {

        /** The unique id for each transaction */
        @Schema(description = "The unique id for each transaction")
        private Long xid;

        /** The current version id */
        @Schema(description = "The current version id")
        private Long versionId;

        /** In generation v100 there is no content id, versionId serves both purpose */
        @Override
        public Long getContentId() {
            // getContentId and getVersionId read the same field, so both return the same number
            // for a V100.
            return versionId;
        }

        /** In generation v100 version is always the versionId */
        @Override
        public String getVersion() {
            // For example, a versionId of 42 gives "42". A null versionId gives null rather than
            // the text "null".
            return versionId == null ? null : Long.toString(versionId);
        }

        @Override
        public String getShareToken() {
            // Unlike getMoveTargetVersion just below, which returns null, this throws, so callers
            // must check the generation before asking a V100 for a share token.
            throw new UnsupportedOperationException("Transaction.V100 does not speak folder sharing");
        }

        @Override
        public Long getMoveTargetVersion() {
            return null;
        }

        /**
         * Leaves xid, versionId and every base field null.
         */
        private V100() {
        }

        public V100(Long xid, String path, TransactionType event, Long size, String destPath, String hash,
                Long versionId, boolean conflict, EntryType entryType) {
            // The base constructor must run first. The two V100-only ids are set afterwards.
            super(path, event, size, destPath, hash, conflict, entryType);
            this.xid = xid;
            this.versionId = versionId;
        }

        /**
         * No checks, so a V100 with every field null passes validation.
         */
        @Override
        public void validate() {
        }

        /** Returns the xid. */
        public Long getXid() {
            return xid;
        }

        /** Returns the versionId. Requires generation v100 or higher. */
        public Long getVersionId() {
            return versionId;
        }

        /**
         * Widens the inherited protected helper to public and appends xid and versionId after the
         * base fields.
         */
        public MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("xid", xid).add("versionId", versionId);
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        @Override
        public ShareLevel getShareLevel() {
            throw new UnsupportedOperationException("Transaction.V100 has no share level");
        }

        @Override
        public Long getMtime() {
            throw new UnsupportedOperationException("Transaction.V100 has no modification Time");
            
        }
        
        @Override
        @Hidden
        public String getUniqueId() {
            throw new UnsupportedOperationException("Transaction.V100 has no unique identifier");
        }
        @Override
        @Hidden
        public String getParentUniqueId() {
            throw new UnsupportedOperationException("Transaction.V100 has no parent unique identifier");
        }

    }

    /**
     * Generation 2, no xid; adds share token, move target version and entry version.
     */
    public static class V110 extends TransactionBase {
        /** The token for shared resources */
        @Schema(description = "The token for shared resources")        
        private String shareToken;
        /** The move target version of the entry */
        @Schema(description = "The move target version of the entry")
        private Long moveTargetVersion;      
        /** The version of the entry */
        @Schema(description = "The version of the entry")
        private transient EntryVersion entryVersion;
        /** The version of the entry */
        @Schema(description = "The version of the entry")
        private String version;

        /** for Java direct user */
        public V110(RestApiVersion version, String path, TransactionType event, Long size, String destPath, String hash,
                Long versionIdLong, Long contentIdLong, boolean conflict, String shareToken, Long moveTargetVersion,
                EntryType entryType) throws ResourceJsonException {
            super(path, event, size, destPath, hash, conflict, entryType);
            this.shareToken = shareToken;
            this.moveTargetVersion = moveTargetVersion;
            // The entry version is built with VERSION_110 rules whatever api version was passed
            // in. The version string is its JSON form, so the two fields carry the same data. If
            // create yields null, version is also null, and validate would then reject the object.
            this.entryVersion = EntryVersion.create(RestApiVersion.VERSION_110, versionIdLong, contentIdLong);
            this.version = (entryVersion == null) ? null : entryVersion.toJson();
        }

        @Override
        public void validate() throws ResourceJsonException {
            // The version string is required. It is then parsed through getEntryVersion, either
            // from the cached object or freshly, and validated, so a malformed string surfaces
            // here as a ResourceJsonException.
            if (version == null) {
                throw new ResourceJsonException("Encountered missing or empty required parameter");
            }
            EntryVersion versionResource = getEntryVersion();
            if (versionResource != null) {
                versionResource.validate();
            }

        }

        /**
         * This overrides the abstract getter and throws, because generations from V110 onward
         * carry no xid.
         */
        public Long getXid() {
            throw new UnsupportedOperationException("Transaction.V110 has no xid");
        }

        public String getShareToken() {
            return shareToken;
        }

        public Long getMoveTargetVersion() {
            return moveTargetVersion;
        }

        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        @Override
        @Schema(description = "The current version id", name="versionId")
        public Long getVersionId() {

            try {
                // The getters cannot throw the checked ResourceJsonException, so a parse failure
                // is rethrown wrapped in a RuntimeException. The second getEntryVersion call
                // returns the object cached by the first.
                return getEntryVersion() == null ? null : getEntryVersion().getVersionId();
            } catch (ResourceJsonException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Long getContentId() {
            try {
                // Works like getVersionId, reading the content id from the same parsed entry
                // version.
                return getEntryVersion() == null ? null : getEntryVersion().getContentId();
            } catch (ResourceJsonException e) {
                throw new RuntimeException(e);
            }
        }

        /** Parses the version string lazily on first use */
        private EntryVersion getEntryVersion() throws ResourceJsonException {
            EntryVersion result;
            // When the transient entryVersion is null, for example on an object populated with
            // only the version string, it is parsed once and cached. If parsing throws, nothing is
            // cached and the next call parses again.
            if (this.entryVersion != null)
                result = this.entryVersion;
            else {
                result = this.entryVersion = EntryVersion.create(RestApiVersion.VERSION_110, version);
            }

            return result;
        }

        @Override
        public String getVersion() {
            // Returns the raw string without parsing it, so this getter cannot fail on a malformed
            // version.
            return version;
        }

        protected MoreObjects.ToStringHelper toStringHelper() {
            // entryVersion stays null until something parses it, and in that case omitNullValues
            // leaves it out.
            return super.toStringHelper().add("version", version).add("entryVersion", entryVersion)
                    .add("moveTargetVersion", moveTargetVersion).add("shareToken", shareToken);
        }

        @Override
        public ShareLevel getShareLevel() {
            throw new UnsupportedOperationException("Transaction.V110 has no share level");
        }

        @Override
        public Long getMtime() {
            throw new UnsupportedOperationException("Transaction.V110 has no modification Time");
            
        }
        
        @Override
        @Hidden 
        public String getUniqueId() {
            throw new UnsupportedOperationException("Transaction.V110 has no unique identifier");
        }
        
        @Override
        @Hidden
        public String getParentUniqueId() {
            throw new UnsupportedOperationException("Transaction.V110 has no parent unique identifier");
        }
    }

    /**
     * Generation 3, shareLevel implemented
     */
    public static class V210 extends V110 {
        /** The share level of a directory */
        @Schema(description = "The share level of a directory")
        private ShareLevel shareLevel;

        /** for Java direct user */
        public V210(RestApiVersion version, String path, TransactionType event, Long size, String destPath, String hash,
                Long versionIdLong, Long contentIdLong, boolean conflict, String shareToken, Long moveTargetVersion,
                EntryType entryType, ShareLevel shareLevel) throws ResourceJsonException {
            // All the V110 state, including the entry version built from versionIdLong and
            // contentIdLong, is set before the share level.
            super(version, path, event, size, destPath, hash, versionIdLong, contentIdLong, conflict, shareToken,
                    moveTargetVersion, entryType);
            this.shareLevel = shareLevel;
        }

        @Override
        @Hidden
        public Long getXid() {
            // Behaves the same as V110.getXid, but is annotated @Hidden.
            throw new UnsupportedOperationException("Transaction.V210 has no xid");
        }

        @Override
        public String toString() {
            // toStringHelper dispatches to the most derived override, so subclasses inherit a
            // string that includes their own fields.
            return toStringHelper().toString();
        }

        /**
         * Returns a value from V210 onward, and it may be null if the caller passed none.
         */
        public ShareLevel getShareLevel() {
            return shareLevel;
        }

        protected MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("shareLevel", shareLevel);
        }


        @Override
        @Hidden
        public Long getMtime() {
            throw new UnsupportedOperationException("Transaction.V210 has no modification Time");
            
        }
        
        @Override
        @Hidden
        public String getUniqueId() {
            throw new UnsupportedOperationException("Transaction.V210 has no unique identifier");
        }
        @Override
        @Hidden
        public String getParentUniqueId() {
            throw new UnsupportedOperationException("Transaction.V210 has no parent unique identifier");
        }
    }

    /**
     * Generation 4, mTime implemented
     */
    public static class V300 extends V210 {
        /** The modification time */
        @Schema(description = "The modification time")
        private Long mTime;

        /** for Java direct user */
        public V300(RestApiVersion version, String path, TransactionType event, Long size, String destPath, String hash,
                Long versionIdLong, Long contentIdLong, boolean conflict, String shareToken, Long moveTargetVersion,
                EntryType entryType, ShareLevel shareLevel, Long mTime) throws ResourceJsonException {
            super(version, path, event, size, destPath, hash, versionIdLong, contentIdLong, conflict, shareToken,
                    moveTargetVersion, entryType, shareLevel);
            // Stored under the field name mTime, which getMtime returns.
            this.mTime = mTime;
        }


        @Override
        public String toString() {
            return toStringHelper().toString();
        }

        @Override
        public Long getMtime() {
            // Returns a value from V300 onward.
            return mTime;
        }

        protected MoreObjects.ToStringHelper toStringHelper() {
            return super.toStringHelper().add("mTime", mTime);
        }

        @Override
        @Hidden
        public String getUniqueId() {
            throw new UnsupportedOperationException("Transaction.V300 has no unique identifier");
        }

        @Override
        @Hidden
        public String getParentUniqueId() {
            throw new UnsupportedOperationException("Transaction.V300 has no parent unique identifier");
        }
    }

    /**
     * Generation 5 adds the unique ids of the entry and its parent on top of V300. The V300
     * toString it inherits calls this class's toStringHelper, so both ids appear in its output.
     */
    public static class V440 extends V300 {
        /** The unique identifier of the file/folder */
        @Schema(description = "The unique identifier of the file/folder")
        private String uniqueId;

        /** The unique identifier of the parent of the file/folder */
        @Schema(description = "The unique identifier of the parent of the file/folder")
        private String parentUniqueId;

        /** for Java direct user */
        public V440(RestApiVersion version, String path, TransactionType event, Long size, String destPath, String hash,
                Long versionIdLong, Long contentIdLong, boolean conflict, String shareToken, Long moveTargetVersion,
                EntryType entryType, ShareLevel shareLevel, Long mTime, String uniqueId, String parentUniqueId)
                throws ResourceJsonException {
            super(version, path, event, size, destPath, hash, versionIdLong, contentIdLong, conflict, shareToken,
                    moveTargetVersion, entryType, shareLevel, mTime);
            // Both ids may be null, since the constructor stores its arguments without checking
            // them.
            this.uniqueId = uniqueId;
            this.parentUniqueId = parentUniqueId;
        }


        @Override
        public String getUniqueId() {
            return uniqueId;
        }

        /** Returns the parent unique identifier. */
        @Override
        public String getParentUniqueId() {
            return parentUniqueId;
        }

        protected MoreObjects.ToStringHelper toStringHelper() {
            // Appends the two ids after every field added by V300 and its parents.
            return super.toStringHelper().add("uniqueId", uniqueId).add("parentUniqueId", parentUniqueId);
        }

    }


}
