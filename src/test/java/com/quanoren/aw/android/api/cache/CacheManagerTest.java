/*
 * Tests CacheManager against a cache folder under the app's files folder and a database named
 * TEST_DB. A download is simulated by opening a cache file, writing its bytes to the local file
 * and closing it, which makes the copy complete and visible. The tests then check how replaced
 * copies, favourites, the size limit, clearing, reset, restart and discard change what stays
 * cached. They also check the used size, which counts only the copies still kept.
 */
package com.quanoren.aw.android.api.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quanoren.aw.android.cache.CacheEntry;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.cache.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The cache as the transfer service drives it: downloads open and close cache files, favourites
 * are added and removed, the cache is cleared and reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheManagerTest
{
    private Application app;
    private File cacheDir;
    private CacheManager cache;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Tests share this path, and copyLeftInProgressIsDroppedOnStart reopens the same folder to
        // see what a restart keeps.
        cacheDir = new File(app.getFilesDir(), "cache");
        // The database name is the same one a reopened manager must use to find earlier entries.
        cache = new CacheManager(app, cacheDir, "TEST_DB");
    }

    @After
    public void tearDown()
    {
        // Closing after each test releases the database before the next test opens it again.
        cache.close();
    }

    /** Writes a download of the given size into the cache, as DownloadRequest does. */
    private CacheFile download(String path, long size, String version) throws IOException
    {
        // The unique id is derived from the path ("id/a.txt" for "/a.txt"), and every download in
        // these tests uses the same parent id.
        CacheFile file = cache.openFile(path, size, 1000L, version, "id" + path, "parent", null);
        FileOutputStream out = new FileOutputStream(cache.getLocalFile(file));
        // Writes size zero bytes, so the file on disk is exactly the size that was declared when
        // it was opened.
        out.write(new byte[(int)size]);
        out.close();
        // Returns the completed entry, which the tests compare by id with later lookups.
        return cache.closeFile(file);
    }

    @Test
    public void downloadGoesInProgressThenComplete() throws IOException
    {
        CacheFile file = cache.openFile("/docs/a.pdf", 10L, 1000L, "v1", "u1", "p1", null);
        assertEquals(CacheFile.State.IN_PROGRESS, file.getState());
        // A copy still in progress is not returned by getItem; only completed copies are.
        assertNull(cache.getItem("/docs/a.pdf"));

        // Creates the local file, empty, before closing, as a download would have written it.
        new FileOutputStream(cache.getLocalFile(file)).close();
        CacheFile closed = cache.closeFile(file);

        assertEquals(CacheFile.State.COMPLETE, closed.getState());
        assertTrue(cache.isCached("/docs/a.pdf"));
        assertEquals("v1", cache.getItem("/docs/a.pdf").getVersion());
        // The local file keeps the remote file's name at the end of its path.
        assertTrue(cache.getLocalFile(closed).getPath().endsWith("a.pdf"));
    }

    @Test
    public void replacedCopyBecomesGarbageAndIsDeleted() throws IOException
    {
        CacheFile first = download("/a.txt", 10L, "v1");
        CacheFile second = download("/a.txt", 20L, "v2");

        // The first copy's file is deleted once the second completes, so the used size is 20, not
        // 10 + 20 = 30.
        assertFalse(cache.getLocalFile(first).exists());
        assertTrue(cache.getLocalFile(second).exists());
        assertEquals(second.getId(), cache.getItem("/a.txt").getId());
        assertEquals(20L, cache.getUsedSize());
    }

    @Test
    public void favouriteFollowsTheNewCopy() throws IOException
    {
        // The favourite is added before any copy exists; the download then attaches its copy to
        // it.
        cache.addEntry("/fav.txt", "u", "p");
        CacheFile copy = download("/fav.txt", 10L, "v1");

        List<CacheEntry> entries = cache.listEntries();
        assertEquals(1, entries.size());
        assertEquals(copy.getId(), entries.get(0).getFile().getId());
        // For one favourite with a 10-byte copy, the pending size is 10 with false and 0 with
        // true.
        assertEquals(10L, cache.getPendingSize(false));
        assertEquals(0L, cache.getPendingSize(true));
    }

    @Test
    public void evictionKeepsFavouritesAndRespectsTheCacheSize() throws IOException
    {
        // Limit of 100 bytes: fav 50 plus old 30 makes 80 and fits, and new.bin's 40 then brings
        // the total to 120.
        cache.setCacheSize(100L);
        cache.addEntry("/fav.bin", "u", "p");
        CacheFile fav = download("/fav.bin", 50L, "v");
        CacheFile old = download("/old.bin", 30L, "v");
        download("/new.bin", 40L, "v");

        // 120 bytes over a size of 100: the least recently used ordinary file goes.
        assertFalse(cache.isCached("/old.bin"));
        // Evicting old.bin also deletes its file, leaving 50 + 40 = 90 bytes.
        assertFalse(cache.getLocalFile(old).exists());
        assertTrue(cache.isCached("/new.bin"));
        assertTrue(cache.isCached("/fav.bin"));
        assertTrue(cache.getLocalFile(fav).exists());
        assertTrue(cache.getUsedSize() <= 100L);

        // Shrinking the cache never evicts the favourite.
        cache.setCacheSize(10L);
        // At a limit of 10, new.bin's 40 bytes go, while the 50-byte favourite stays even though
        // it alone is over the limit.
        assertFalse(cache.isCached("/new.bin"));
        assertTrue(cache.isCached("/fav.bin"));
    }

    @Test
    public void favouriteSurvivesCacheClear() throws IOException
    {
        cache.addEntry("/fav.txt", "u", "p");
        CacheFile fav = download("/fav.txt", 10L, "v");
        CacheFile plain = download("/plain.txt", 10L, "v");

        // Removes completed copies that are not favourites; with 10 + 10 bytes cached, 10 remain.
        cache.removeCompleted();

        assertTrue(cache.isCached("/fav.txt"));
        assertTrue(cache.getLocalFile(fav).exists());
        assertFalse(cache.isCached("/plain.txt"));
        assertFalse(cache.getLocalFile(plain).exists());
        assertEquals(10L, cache.getUsedSize());
    }

    @Test
    public void unfavouritedCopyIsClearedWithTheCache() throws IOException
    {
        cache.addEntry("/fav.txt", "u", "p");
        download("/fav.txt", 10L, "v");

        // Removing the favourite leaves the copy cached as an ordinary file, so only the later
        // removeCompleted drops it.
        cache.remove("/fav.txt");
        assertTrue(cache.listEntries().isEmpty());
        assertTrue(cache.isCached("/fav.txt"));

        cache.removeCompleted();
        assertFalse(cache.isCached("/fav.txt"));
    }

    @Test
    public void resetDropsFavouritesAndFiles() throws IOException
    {
        cache.addEntry("/fav.txt", "u", "p");
        CacheFile fav = download("/fav.txt", 10L, "v");
        // Left in progress on purpose, to check that the reset drops unfinished downloads too.
        CacheFile partial = cache.openFile("/partial.txt", 10L, 0L, "v", null, null, null);

        // clearAll drops the favourites, and the removeCompleted after it then removes the copies
        // they had kept.
        cache.clearAll();
        cache.removeCompleted();

        assertTrue(cache.listEntries().isEmpty());
        assertFalse(cache.isCached("/fav.txt"));
        assertFalse(cache.getLocalFile(fav).exists());
        // The reset also removed the in-progress copy, so closing it later gives null.
        assertNull(cache.closeFile(partial));
        assertEquals(0L, cache.getUsedSize());
    }

    @Test
    public void copyLeftInProgressIsDroppedOnStart()
    {
        CacheFile partial = cache.openFile("/partial.txt", 10L, 0L, "v", null, null, null);
        // Closing and opening a new manager on the same folder and database acts as a restart of
        // the app.
        cache.close();

        cache = new CacheManager(app, cacheDir, "TEST_DB");

        // Copies still in progress at start-up are dropped, so the old handle can no longer be
        // completed.
        assertNull(cache.closeFile(partial));
        assertFalse(cache.isCached("/partial.txt"));
        assertEquals(0L, cache.getUsedSize());
    }

    @Test
    public void discardedDownloadLeavesNothing()
    {
        CacheFile partial = cache.openFile("/p.txt", 10L, 0L, "v", null, null, null);
        // Discarding an unfinished copy removes both its entry and its local file.
        cache.discard(partial);

        assertNull(cache.closeFile(partial));
        assertFalse(cache.getLocalFile(partial).exists());
        assertEquals(0L, cache.getUsedSize());
    }

    @Test
    public void uniqueIdsAreStoredForCachedPathAndFavourite() throws IOException
    {
        // A favourite with no ids yet, which updateUniqueIds fills in below.
        cache.addEntry("/a.txt", null, null);
        download("/a.txt", 10L, "v");

        // One call updates the ids of both the cached copy and the favourite for the path.
        CacheFile file = cache.updateUniqueIds("/a.txt", "new-id", "new-parent");

        assertNotNull(file);
        assertEquals("new-id", file.getUniqueId());
        assertEquals("new-id", cache.listEntries().get(0).getUniqueId());
        assertEquals("new-parent", cache.listEntries().get(0).getParentUniqueId());
    }
}
