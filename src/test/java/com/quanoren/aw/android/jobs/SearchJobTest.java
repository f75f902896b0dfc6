/*
 * Opens the search screen from a registered file listing, enters a query in the action bar's
 * SearchView, and checks the outcome: matching rows, a refusal dialog for a short query, or a
 * no-results text. search() must come before submit(), since submit() looks for the SearchView in
 * the search screen's own window.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.ui.activity.SearchActivity;

import org.junit.Test;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: search by name. */
public class SearchJobTest extends ListJobTest {
    private Activity search() throws Exception {
        Activity screen = register();
        row(screen, "Welcome.txt");
        // The menu item is clicked through the Robolectric shadow, and AppRunner.follow then
        // returns the activity that click started.
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        Activity search = AppRunner.follow(screen);
        assertTrue(search instanceof SearchActivity);
        return search;
    }

    private static void submit(Activity search, String query) throws Exception {
        // The SearchView may not be in the view tree when the screen first opens, so the walk is
        // repeated until it finds one.
        AppRunner.waitFor(() -> searchView(search.getWindow().getDecorView()) != null);
        SearchView field = searchView(search.getWindow().getDecorView());
        // Passing true submits the query, as pressing the search key would, instead of only
        // filling the field.
        field.setQuery(query, true);
        AppRunner.waitFor(() -> true);
    }

    /** The search field in the screen's action bar. */
    private static SearchView searchView(View view) {
        // Depth-first walk over the view tree: the first SearchView met in child order wins, and
        // null means there is none below view.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void searchFindsFilesByNameInSubfolders() throws Exception {
        Activity search = search();
        submit(search, "note");

        row(search, "notes.txt");
        // The rows are joined into one string so that a single check proves no row mentions
        // Welcome.txt, which lies outside the match.
        assertTrue(!String.join("", rows(search)).contains("Welcome.txt"));
    }

    @Test
    public void aQueryUnderThreeCharactersIsRefused() throws Exception {
        Activity search = search();
        // Two characters, one short of the three-character minimum the test name sets.
        submit(search, "no");

        TextView message = (TextView) dialog().findViewById(android.R.id.message);
        assertEquals(search.getString(R.string.searchPage_queryTooShort), message.getText().toString());
    }

    @Test
    public void aSearchWithoutMatchesSaysSo() throws Exception {
        Activity search = search();
        submit(search, "zzzz");

        AppRunner.waitFor(() -> AppRunner.visibleText(search).contains(search.getString(R.string.searchPage_noResults)));
    }
}
