/*
 * Tests CacheStore, the database layer under the cache, directly on a database named TEST_DB.
 * Files are opened in progress and closed to complete them. When a second copy completes for the
 * same path, matched without regard to case, the older copy becomes garbage and its favourite
 * moves to the new one. Garbage rows cannot be completed or found by touchFile, only deleted, and
 * favourites outlive their copies.
 */
package com.quanoren.aw.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheStoreTest
{
    private CacheStore store;

    @Before
    public void setUp()
    {
        // The store is closed after each test so the next test can open the database again.
        store = new CacheStore(RuntimeEnvironment.getApplication(), "TEST_DB");
    }

    @After
    public void tearDown()
    {
        store.close();
    }

    private CacheFile open(String path)
    {
        // The local path is "/local" plus the remote path, with a 10-byte size and the same
        // version and ids every time.
        return store.openFile(path, "/local" + path, 10L, 1000L, "v", "u", "p", null);
    }

    @Test
    public void replacedCopyBecomesGarbageAndFavouriteMovesToTheNewOne()
    {
        store.addFavorite("/a.txt", "u", "p");
        CacheFile first = open("/a.txt");
        assertEquals(CacheFile.State.IN_PROGRESS, first.getState());
        assertEquals(CacheFile.State.COMPLETE, store.closeFile(first).getState());

        // Completing a second copy of the path turns the first into garbage instead of deleting
        // it.
        CacheFile second = store.closeFile(open("/a.txt"));

        List<CacheFile> garbage = store.listGarbageFiles();
        assertEquals(1, garbage.size());
        assertEquals(first.getId(), garbage.get(0).getId());
        assertEquals(second.getId(), store.listFavorites().get(0).getFile().getId());
        // touchFile finds the newest complete copy, not the garbage one.
        assertEquals(second.getId(), store.touchFile("/a.txt").getId());
    }

    @Test
    public void copyStoredUnderAnotherSpellingOfThePathIsReplacedToo()
    {
        // Paths match without regard to case: "/report.txt" replaces "/Report.txt", and
        // "/REPORT.txt" finds the newer copy.
        CacheFile first = store.closeFile(open("/Report.txt"));
        CacheFile second = store.closeFile(open("/report.txt"));

        List<CacheFile> garbage = store.listGarbageFiles();
        assertEquals(1, garbage.size());
        assertEquals(first.getId(), garbage.get(0).getId());
        assertEquals(second.getId(), store.touchFile("/REPORT.txt").getId());
    }

    @Test
    public void uniqueIdsOfAFavouriteWithoutACopyAreUpdated()
    {
        store.addFavorite("/d.txt", "u", "p");

        // Works even when the favourite has no cached copy; both ids change in one call.
        assertEquals("u2", store.updateFavoriteUniqueId("/d.txt", "u2", "p2").getUniqueId());
        assertEquals("p2", store.listFavorites().get(0).getParentUniqueId());
    }

    @Test
    public void garbageCopyCannotBeCompleted()
    {
        CacheFile file = open("/b.txt");
        // Marked garbage while still in progress, so it can neither be completed nor looked up by
        // path.
        store.markGarbage(file);

        assertNull(store.closeFile(file));
        assertNull(store.touchFile("/b.txt"));
        // delete returns the removed row and takes it off the garbage list.
        assertEquals(file.getId(), store.delete(file).getId());
        assertEquals(0, store.listGarbageFiles().size());
    }

    @Test
    public void favouriteSurvivesRemovalOfItsCopy()
    {
        CacheFile copy = store.closeFile(open("/c.txt"));
        store.addFavorite("/c.txt", "u", "p");

        store.markGarbage(copy);
        // Deleting the copy keeps the favourite row, and the cache size then counts 0 bytes.
        store.delete(copy);

        assertEquals(1, store.listFavorites().size());
        assertEquals(0L, store.getCacheSize(false));
    }
}
