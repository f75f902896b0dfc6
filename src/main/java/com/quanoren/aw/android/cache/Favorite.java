/*
 * Adds nothing to CacheEntry: the constructor hands all four values, the cache file possibly null,
 * straight to it.
 */
package com.quanoren.aw.android.cache;

/**
 * A row of the favorite table as CacheStore reads it: the stored remote path, the unique ids and
 * the linked cache file, if any.
 */
public class Favorite extends CacheEntry
{
    public Favorite(String remotePath, String uniqueId, String parentId, CacheFile cacheFile)
    {
        super(remotePath, uniqueId, parentId, cacheFile);
    }
}
