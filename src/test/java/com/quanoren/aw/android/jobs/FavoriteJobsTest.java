/*
 * Covers favourites. Favouriting a file makes the app's FileTransferService keep an offline copy,
 * and the favourites tab (tab 1 of the bottom bar) lists those copies. Rows there can be sorted,
 * opened, followed to their folder or unfavourited. favouriteNotes is the shared start: sign in,
 * open Documents, favourite notes.txt and wait for the cached copy.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.fts.FileTransferService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23-26: favourite, the favourites tab, go to a file's folder, unfavourite. */
public class FavoriteJobsTest extends ListJobTest {
    /**
     * The application's single transfer service, which also holds favourites and cached copies;
     * OpenJobsTest reads it too.
     */
    static FileTransferService transfers() {
        return ((HcpAnywhereApplication) RuntimeEnvironment.getApplication()).getFileTransferService();
    }

    /** Favourites notes.txt in Documents and waits until its offline copy is kept. */
    private Activity favouriteNotes() throws Exception {
        Activity screen = register();
        tapRow(screen, "Documents");
        Activity docs = AppRunner.follow(screen);
        selectRow(docs, "notes.txt");
        tapAction(docs, R.id.favorite);
        // Favouriting starts a download, and the test waits until the cache holds the file by its
        // full server path.
        AppRunner.waitFor(() -> transfers().isCached("/Documents/notes.txt"));
        return docs;
    }

    @Test
    public void favouriteKeepsAnOfflineCopyListedInTheFavouritesTab() throws Exception {
        Activity screen = favouriteNotes();
        tapTab(screen, 1);

        row(screen, "notes.txt");
        // The row's detail line gives the copy's size and offline state once the download is
        // recorded.
        AppRunner.waitFor(() -> AppRunner.visibleText(screen).contains("27 B kept offline"));
        // Favourite entries are named by full server path, not just the file name.
        assertEquals("/Documents/notes.txt", transfers().getFavoriteEntries().get(0).getName());
    }

    @Test
    public void sortedFavouritesShowTheirSelection() throws Exception {
        Activity screen = favouriteNotes();
        tapTab(screen, 1);
        row(screen, "notes.txt");
        // Opens the sort menu, whose choices appear as a list dialog; the click picks the second
        // choice.
        shadowOf(screen).clickMenuItem(R.id.menu_sort_by);
        ListView choices = ((AlertDialog) dialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        AppRunner.waitFor(() -> true);

        selectRow(screen, "notes.txt");
        // A fresh row view is built from the adapter, so the check box reflects the adapter's
        // current state rather than a recycled view.
        CheckBox box = list(screen).getAdapter().getView(row(screen, "notes.txt"), null, list(screen)).findViewById(R.id.selectrow);
        assertTrue(box.getVisibility() == android.view.View.VISIBLE && box.isChecked());
    }

    @Test
    public void goToOpensTheFavouritesFolder() throws Exception {
        Activity screen = favouriteNotes();
        tapTab(screen, 1);
        selectRow(screen, "notes.txt");
        // Go to opens a new file list on the favourite's parent folder, passed as the
        // currentDirectory extra.
        tapAction(screen, R.id.goTo);
        Activity folder = AppRunner.follow(screen);

        assertEquals("/Documents", folder.getIntent().getStringExtra("currentDirectory"));
        row(folder, "notes.txt");

        // The same from the favourites tab of the search screen, which opens a new file list on it.
        shadowOf(folder).clickMenuItem(R.id.menu_search);
        // The search screen has its own favourites tab, which opens a file list of its own.
        Activity search = nextScreen(folder);
        tapTab(search, 1);
        Activity favourites = AppRunner.follow(search);
        selectRow(favourites, "notes.txt");
        tapAction(favourites, R.id.goTo);
        assertEquals("/Documents", AppRunner.follow(favourites).getIntent().getStringExtra("currentDirectory"));
    }

    @Test
    public void openingAFavouriteShowsItFromItsOwnFolder() throws Exception {
        Activity screen = favouriteNotes();
        tapTab(screen, 1);
        tapRow(screen, "notes.txt");

        // Opening a favourite hands a viewer a path that still ends in the file name, taken via
        // OpenJobsTest.viewed.
        assertTrue(OpenJobsTest.viewed().getData().getPath().endsWith("/notes.txt"));
    }

    @Test
    public void unfavouriteRemovesItLocallyOnly() throws Exception {
        Activity screen = favouriteNotes();
        tapTab(screen, 1);
        selectRow(screen, "notes.txt");
        // The favourite action on an already favourited row asks to remove it; the positive button
        // confirms.
        tapAction(screen, R.id.favorite);
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // Once the only favourite is removed, the tab shows its no-results text.
        AppRunner.waitFor(() -> AppRunner.visibleText(screen).contains(screen.getString(R.string.directoryListingPage_noResults)));
        assertTrue(transfers().getFavoriteEntries().isEmpty());
        // Unfavouriting drops only the local entry; the file stays on the server.
        assertTrue(new java.io.File(served, "Documents/notes.txt").exists());
    }

    @Test
    public void favouritesTabWithoutFavouritesSaysSo() throws Exception {
        Activity screen = register();
        tapTab(screen, 1);

        AppRunner.waitFor(() -> AppRunner.visibleText(screen).contains(screen.getString(R.string.directoryListingPage_noResults)));
        // The favourites tab must not fall back to showing the ordinary file list.
        assertFalse(AppRunner.visibleText(screen).contains("Welcome.txt"));
    }
}
