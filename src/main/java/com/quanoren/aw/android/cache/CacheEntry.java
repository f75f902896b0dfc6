/*
 * An immutable record of a favourite path with its ids and its local copy. Every field is set once
 * in the constructor and read through a getter, so changing an entry means building a new one.
 */
package com.quanoren.aw.android.cache;

/**
 * A path kept in the cache as a favourite, with the unique ids of the entry and of its parent and
 * the cache file that holds its copy (null until one is downloaded).
 */
public class CacheEntry
{
    private final String path;
    private final String uniqueId;
    private final String parentUniqueId;
    /**
     * Because this may be null, getFile may return null, and callers check it before using the
     * copy.
     */
    private final CacheFile file;

    public CacheEntry(String path, String uniqueId, String parentUniqueId, CacheFile file)
    {
        this.path = path;
        this.uniqueId = uniqueId;
        this.parentUniqueId = parentUniqueId;
        this.file = file;
    }

    public String getPath()
    {
        return path;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public String getParentUniqueId()
    {
        return parentUniqueId;
    }

    public CacheFile getFile()
    {
        return file;
    }
}
