/*
 * Keeps two kinds of state in step: rows in a CacheStore database and files under the cache
 * directory, each file in a random folder of its own. An operation that retires a file first marks
 * its row GARBAGE, then deleteGarbage removes the file, its folder and the row. If the process
 * stops in between, the next construction clears what is left. The methods that evict or delete
 * are synchronized on the manager.
 */
package com.quanoren.aw.android.api.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanoren.aw.android.api.ApiManager;
import com.quanoren.aw.android.cache.CacheEntry;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.cache.CacheStore;
import com.quanoren.aw.appserver.shared.resource.Entry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The cache of opened files and favourites as the transfer service drives it: the rows live in
 * CacheStore, the files in the cache folder. A file is written while IN_PROGRESS and is COMPLETE
 * once closed; a replaced, evicted or discarded file becomes GARBAGE and is deleted with its row.
 * Files that are not favourites are evicted, least recently used first, to keep the cache within
 * its size.
 */
public class CacheManager
{
    private final CacheStore store;
    private final File cacheDirectory;
    /**
     * Not final: setCacheSize changes it and evicts at once, while setMaxFileSize only stores its
     * new limit.
     */
    private long cacheSize;
    private long maxFileSize;

    public CacheManager(Context context, File cacheDirectory, String databaseName)
    {
        this.store = new CacheStore(context, databaseName);
        this.cacheDirectory = cacheDirectory;
        SharedPreferences settings = context.getSharedPreferences(ApiManager.LOCAL_SETTINGS, Context.MODE_PRIVATE);
        // 209715200 is 200 × 1024 × 1024 and 10485760 is 10 × 1024 × 1024, the same defaults
        // LocalSettings returns, so both read the same numbers before the user sets any.
        this.cacheSize = settings.getLong("cacheSize", 209715200L);
        this.maxFileSize = settings.getLong("maxFileSize", 10485760L);
        // Files still being written when the last process ended are incomplete.
        for (CacheFile file : store.listInProgressFiles())
            store.markGarbage(file);
        // Runs after the marking, so the leftover copies leave disk and database before any file
        // is opened.
        deleteGarbage();
    }

    public void close()
    {
        store.close();
    }

    /**
     * Starts a new copy of remotePath, IN_PROGRESS, at a fresh local path that keeps the file name.
     */
    public CacheFile openFile(String remotePath, long size, long modifiedTime, String version,
                              String uniqueId, String parentUniqueId, Entry.ShareLevel shareLevel)
    {
        // Example: remote "/docs/report.pdf" becomes "/<uuid>/report.pdf". A path with no slash
        // keeps its whole name, because lastIndexOf returns -1 and substring starts at 0.
        String localPath = "/" + UUID.randomUUID() + "/" + remotePath.substring(remotePath.lastIndexOf('/') + 1);
        File local = getLocalFile(localPath);
        local.getParentFile().mkdirs();
        return store.openFile(remotePath, localPath, size, modifiedTime, version, uniqueId, parentUniqueId, shareLevel);
    }

    public File getLocalFile(CacheFile file)
    {
        return getLocalFile(file.getLocalPath());
    }

    /**
     * Completes a copy. The earlier copy of the same path is deleted, a favourite of the path now
     * points at this copy, and other files are evicted if the cache is over its size.
     */
    public synchronized CacheFile closeFile(CacheFile file)
    {
        CacheFile closed = store.closeFile(file);
        // Garbage goes before eviction, so getUsedSize in evict counts only files that remain.
        deleteGarbage();
        // Passing the closed copy's id keeps eviction from picking it, even when it alone exceeds
        // the cache size.
        evict(file.getId());
        return closed;
    }

    /**
     * Drops a copy that failed or was cancelled.
     */
    public synchronized void discard(CacheFile file)
    {
        store.markGarbage(file);
        deleteGarbage();
    }

    /**
     * Stores the unique ids of a cached path, and of its favourite if it has one.
     */
    public CacheFile updateUniqueIds(String path, String uniqueId, String parentUniqueId)
    {
        CacheFile file = store.updateDbCacheUniqueId(path, uniqueId, parentUniqueId);
        if (file != null && store.hasFavorite(path))
            store.updateFavoriteUniqueId(path, uniqueId, parentUniqueId);
        return file;
    }

    public boolean isCached(String path)
    {
        return getItem(path) != null;
    }

    /**
     * The complete copy of path, or null. Looking a file up counts as using it.
     */
    public CacheFile getItem(String path)
    {
        // isCached goes through here, so checking a path also counts as a use.
        return store.touchFile(path);
    }

    /**
     * The favourites, each with its cache file if it has one.
     */
    public List<CacheEntry> listEntries()
    {
        return new ArrayList<CacheEntry>(store.listFavorites());
    }

    public CacheEntry getUploadItem(String path, String uniqueId, String parentUniqueId)
    {
        return new CacheEntry(path, uniqueId, parentUniqueId, getItem(path));
    }

    /**
     * Makes path a favourite, linked to its complete copy if there is one.
     */
    public void addEntry(String path, String uniqueId, String parentUniqueId)
    {
        store.addFavorite(path, uniqueId, parentUniqueId);
    }

    /**
     * Removes the favourite of path. Its copy stays as an ordinary cache file.
     */
    public synchronized void remove(String path)
    {
        store.removeFavorite(path);
        // -1 is passed as the id to keep, so no particular file is spared.
        evict(-1);
    }

    /**
     * The size the cache is kept within.
     */
    public long getTotalSize()
    {
        return cacheSize;
    }

    /**
     * The bytes held by all cache files.
     */
    public long getUsedSize()
    {
        return store.getCacheSize(true) + store.getCacheSize(false);
    }

    /**
     * The bytes held by the files that are not favourites (excludeFavorites) or by the favourites.
     */
    public long getPendingSize(boolean excludeFavorites)
    {
        return store.getCacheSize(excludeFavorites);
    }

    public long getMaxFileSize()
    {
        return maxFileSize;
    }

    public synchronized void setCacheSize(long cacheSize)
    {
        this.cacheSize = cacheSize;
        // Example: used 150 MB and a new size of 100 MB evicts until the total is at most 100 MB;
        // raising the size evicts nothing.
        evict(-1);
    }

    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Clears the cache: every complete file that is not a favourite is deleted.
     */
    public synchronized void removeCompleted()
    {
        for (CacheFile file : store.listUnfavoritedFiles())
        {
            // Only COMPLETE files: copies still IN_PROGRESS are left for closeFile or discard.
            if (file.getState() == CacheFile.State.COMPLETE)
                store.markGarbage(file);
        }
        deleteGarbage();
    }

    /**
     * Forgets every favourite and drops the copies still being written. The complete files are
     * then ordinary cache files, which removeCompleted deletes.
     */
    public synchronized void clearAll()
    {
        store.clearFavorites();
        for (CacheFile file : store.listInProgressFiles())
            store.markGarbage(file);
        deleteGarbage();
    }

    /**
     * Evicts complete files that are not favourites, least recently used first, until the cache is
     * within its size. The file with id keepId is the one just completed and is kept.
     */
    private void evict(long keepId)
    {
        // Starts from the total of all files, favourites included, subtracting each marked file's
        // uploaded bytes. Example: size 100 MB, used 130 MB, unfavoured files of 20 MB then 15 MB:
        // both are marked, leaving 95 MB.
        long used = getUsedSize();
        for (CacheFile file : store.listUnfavoritedFiles())
        {
            // Checked before each file, so a cache already within its size loses nothing.
            if (used <= cacheSize)
                break;
            if (file.getState() == CacheFile.State.COMPLETE && file.getId() != keepId)
            {
                store.markGarbage(file);
                used -= file.getUploadedBytes();
            }
        }
        deleteGarbage();
    }

    private void deleteGarbage()
    {
        for (CacheFile file : store.listGarbageFiles())
        {
            File local = getLocalFile(file);
            // The file goes first because File.delete removes a folder only when it is empty.
            local.delete();
            local.getParentFile().delete();
            // The row goes last, so if the process stops midway it is still GARBAGE and the next
            // deleteGarbage tries again.
            store.delete(file);
        }
    }

    private File getLocalFile(String localPath)
    {
        // localPath starts with a slash, yet File(parent, child) still resolves it inside
        // cacheDirectory.
        return new File(cacheDirectory, localPath);
    }
}
