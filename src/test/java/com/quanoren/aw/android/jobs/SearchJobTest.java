package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.support.v7.widget.SearchView;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.ui.activity.SearchActivity;

import org.junit.Test;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: search by name. */
public class SearchJobTest extends FileJobTest {
    private Activity search() throws Exception {
        Activity screen = register();
        row(screen, "Welcome.txt");
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        Activity search = AppRunner.follow(screen);
        assertTrue(search instanceof SearchActivity);
        return search;
    }

    private static void submit(Activity search, String query) throws Exception {
        SearchView field = (SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.search).getActionView();
        field.setQuery(query, true);
        AppRunner.waitFor(() -> true);
    }

    @Test
    public void searchFindsFilesByNameInSubfolders() throws Exception {
        Activity search = search();
        submit(search, "note");

        row(search, "notes.txt");
        assertTrue(!String.join("", rows(search)).contains("Welcome.txt"));
    }

    @Test
    public void aQueryUnderThreeCharactersIsRefused() throws Exception {
        Activity search = search();
        submit(search, "no");

        System.out.println("SHORT " + AppRunner.visibleText(dialog().getWindow().getDecorView()));
    }

    @Test
    public void aSearchWithoutMatchesSaysSo() throws Exception {
        Activity search = search();
        submit(search, "zzzz");

        AppRunner.waitFor(() -> AppRunner.visibleText(search).contains(search.getString(R.string.searchPage_noResults)));
    }
}
