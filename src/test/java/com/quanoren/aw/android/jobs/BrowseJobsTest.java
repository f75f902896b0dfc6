/*
 * Runs the browsing jobs on screen against the StubServer's copy of the sample folder. Each test
 * signs in through register(), sometimes changes the served files first or midway, and then drives
 * the list through taps, menu items and dialogs. It checks the rows shown, waiting where the list
 * changes after background loading. Paging, refresh, sorting, deleting, an empty folder and a
 * folder deleted on the server each have a test.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.quanoren.aw.android.AppRunner;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9-11 and 21: browse (with paging), refresh, sort, delete; and what a listing shows when a folder is empty or gone. */
public class BrowseJobsTest extends ListJobTest {
    /**
     * Tapping a folder row starts another list screen; follow returns that screen.
     */
    private static Activity openFolder(Activity screen, String name) throws Exception {
        tapRow(screen, name);
        return AppRunner.follow(screen);
    }

    @Test
    public void browsingIntoAFolderShowsItsFiles() throws Exception {
        Activity docs = openFolder(register(), "Documents");

        row(docs, "notes.txt");
        assertFalse(AppRunner.visibleText(docs).contains("Welcome.txt"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // 150 files named f000 to f149, padded to three digits so that name order matches number
        // order.
        File many = new File(served, "Many");
        many.mkdir();
        for (int i = 0; i < 150; i++) {
            Files.write(new File(many, String.format("f%03d.txt", i)).toPath(), new byte[]{1});
        }
        Activity shown = openFolder(register(), "Many");
        row(shown, "f000.txt");
        // The first load stops short of all 150 files: the adapter holds 101 items.
        assertEquals(101, list(shown).getAdapter().getCount());

        // Selecting item 100 scrolls to the end, which must load the rest; the wait ends once the
        // adapter holds 150.
        list(shown).setSelection(100);
        AppRunner.waitFor(() -> list(shown).getAdapter().getCount() == 150);
        row(shown, "f149.txt");
    }

    @Test
    public void refreshShowsFilesAddedOnTheServer() throws Exception {
        Activity screen = register();
        row(screen, "Welcome.txt");
        // Written after the first listing, so only the refresh can make it appear.
        Files.write(new File(served, "Later.txt").toPath(), "new".getBytes());
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);

        row(screen, "Later.txt");
    }

    @Test
    public void sortByDateThenByName() throws Exception {
        File docs = new File(served, "Documents");
        Files.write(new File(docs, "zebra.txt").toPath(), "z".getBytes());
        // notes.txt gets an old modification time, far earlier than zebra.txt, which was just
        // written; by date zebra.txt comes first and by name notes.txt does.
        new File(docs, "notes.txt").setLastModified(1000000000000L);
        Activity screen = openFolder(register(), "Documents");
        row(screen, "notes.txt");

        pickSort(screen, 1);
        AppRunner.waitFor(() -> rows(screen).get(0).contains("zebra.txt"));
        pickSort(screen, 0);
        AppRunner.waitFor(() -> rows(screen).get(0).contains("notes.txt"));
        assertTrue(rows(screen).get(1).contains("zebra.txt"));
    }

    private static void pickSort(Activity screen, int option) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.menu_sort_by);
        AlertDialog sort = (AlertDialog) dialog();
        // Option 1 sorts by date and option 0 by name; position and id are both the option's
        // index.
        sort.getListView().performItemClick(null, option, option);
        // Waits until the sort dialog closes before the list is checked.
        AppRunner.waitFor(() -> !sort.isShowing());
    }

    @Test
    public void deleteRemovesTheFileFromListAndServer() throws Exception {
        Activity screen = register();
        selectRow(screen, "Welcome.txt");
        tapAction(screen, R.id.delete);
        // The positive button confirms the delete.
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // The row disappears only after the server answers, so the test waits for it.
        AppRunner.waitFor(() -> !String.join("", rows(screen)).contains("Welcome.txt"));
        // The file must be gone from the served folder as well as from the list.
        assertFalse(new File(served, "Welcome.txt").exists());
        row(screen, "Documents");
    }

    @Test
    public void anEmptyFolderSaysSo() throws Exception {
        new File(served, "Empty").mkdir();
        Activity empty = openFolder(register(), "Empty");

        // The screen must show the no-results text, not just an empty list.
        AppRunner.waitFor(() -> AppRunner.visibleText(empty).contains(empty.getString(R.string.directoryListingPage_noResults)));
    }

    @Test
    public void aFolderGoneFromTheServerClimbsToItsParent() throws Exception {
        Activity docs = openFolder(register(), "Documents");
        row(docs, "notes.txt");
        // The folder is deleted after it was listed, so the refresh is the first request that
        // finds it gone.
        FileUtils.deleteDirectory(new File(served, "Documents"));
        shadowOf(docs).clickMenuItem(R.id.menu_refresh);

        // The same screen now lists the parent folder, and a dialog is shown as well.
        row(docs, "Welcome.txt");
        assertTrue(dialog().isShowing());
    }
}
