/*
 * An immutable snapshot of one cache_file row; since every field is final, a change of state needs
 * a new instance. Besides getters, getUri turns the local path into a file Uri string. toEntry
 * presents the copy as a FILE listing entry at LOCAL_ENTRY_VERSION, so cached favourites can be
 * listed like server entries.
 */
package com.quanoren.aw.android.cache;

import android.net.Uri;
import android.util.AndroidRuntimeException;

import com.quanoren.aw.android.api.rest.RestConstants;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.common.exception.InvalidValueException;
import com.quanoren.formatting.EnumValues;

import java.io.File;

/**
 * One row of the cache_file table: a local copy of a remote file. The local path is relative to the
 * cache directory, so its file Uri is what FileBrowserUtils resolves under that directory.
 */
public class CacheFile
{
    /**
     * A row starts IN_PROGRESS while its file is written, becomes COMPLETE when closed, and GARBAGE
     * when a newer copy replaces it or it is evicted or discarded.
     */
    public enum State
    {
        /**
         * parse expects these exact names, so renaming a constant breaks reading rows already
         * stored.
         */
        IN_PROGRESS, COMPLETE, GARBAGE;

        /**
         * Reads back the name that CacheStore stores.
         */
        public static State parse(String value) throws InvalidValueException
        {
            // The declared InvalidValueException comes from EnumValues.parseEnum for a value it
            // does not accept.
            return EnumValues.parseEnum(State.class, value);
        }
    }

    private final long id;
    private final String localPath;
    private final String remotePath;
    private final State state;
    /**
     * size is exposed through getUploadedBytes, while accessTime, modifiedTime and shareLevel are
     * reached only through toEntry.
     */
    private final long size;
    private final long accessTime;
    private final long modifiedTime;
    private final String version;
    private final String uniqueId;
    private final String parentUniqueId;
    private final Entry.ShareLevel shareLevel;

    public CacheFile(long id, String localPath, String remotePath, State state, long size, long accessTime,
                     long modifiedTime, String version, String uniqueId, String parentUniqueId,
                     Entry.ShareLevel shareLevel)
    {
        this.id = id;
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.state = state;
        this.size = size;
        this.accessTime = accessTime;
        this.modifiedTime = modifiedTime;
        this.version = version;
        this.uniqueId = uniqueId;
        this.parentUniqueId = parentUniqueId;
        this.shareLevel = shareLevel;
    }

    public long getId()
    {
        return id;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    public String getRemotePath()
    {
        return remotePath;
    }

    public State getState()
    {
        return state;
    }

    /**
     * The size of the file as the server reported it, which is also what the local copy holds once
     * complete.
     */
    public long getUploadedBytes()
    {
        return size;
    }

    public String getVersion()
    {
        return version;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public String getParentUniqueId()
    {
        return parentUniqueId;
    }

    public String getUri()
    {
        // The returned string is percent-encoded, so a space in localPath appears as %20.
        return Uri.fromFile(new File(localPath)).toString();
    }

    /**
     * The file as a listing entry, named by its full remote path as favourites are listed.
     */
    public Entry toEntry()
    {
        try
        {
            // Passes the row's share level, remote path, version, modified time, size, access time
            // and both unique ids. The other arguments are fixed nulls, an empty string and false
            // flags.
            return Entry.create(RestConstants.LOCAL_ENTRY_VERSION, Entry.EntryType.FILE, null, shareLevel,
                                remotePath, version, null,
                                modifiedTime, null, size, "", false, false, false, null, null, accessTime,
                                false, uniqueId, parentUniqueId);
        }
        catch (ResourceJsonException e)
        {
            // Rethrown unchecked, so toEntry needs no throws clause; the original exception stays
            // as the cause.
            throw new AndroidRuntimeException("Unexpected ResourceJsonException creating Entry", e);
        }
    }

    @Override
    public String toString()
    {
        // Shows only id, remote path and state, which is enough to tell rows apart in logs.
        return "CacheFile(" + id + ", " + remotePath + ", " + state + ")";
    }
}
