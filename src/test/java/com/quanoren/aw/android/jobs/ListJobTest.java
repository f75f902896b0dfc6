/*
 * Base of the file-list tests. Rows are found by the text of their visible views and tapped or
 * long-pressed the way a user would. Items of the selection bar are pressed through the fragment's
 * action mode, and tabs through the bottom bar. Lookups build each row fresh from the adapter, so
 * they do not depend on which rows the ListView has laid out.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.quanoren.aw.android.ui.fragment.BaseFragment;
import java.lang.reflect.Field;
import sg.edu.nus.nbox.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.JobTest;

import java.util.ArrayList;
import java.util.List;

/** Base of the file-list jobs: finds and taps rows of the list on screen. */
public abstract class ListJobTest extends JobTest {
    /** The file list on screen. */
    protected static ListView list(Activity screen) {
        // Null when the screen has no list view, which rowOf treats as not found.
        return (ListView) screen.findViewById(android.R.id.list);
    }

    /** The position of the row that shows name, once it shows. */
    protected static int row(Activity screen, String name) throws Exception {
        // Waits for the row, then looks it up once more to return its position.
        AppRunner.waitFor(() -> rowOf(screen, name) >= 0);
        return rowOf(screen, name);
    }

    /**
     * Returns -1 while there is no list or adapter, or no row matches. Matching is by contains and
     * the first match wins, so notes.txt also matches a row reading mynotes.txt.
     */
    private static int rowOf(Activity screen, String name) {
        ListView list = list(screen);
        if (list == null || list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).contains(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The names shown in the list's rows, top to bottom. */
    protected static List<String> rows(Activity screen) {
        ListView list = list(screen);
        List<String> rows = new ArrayList<>();
        // Assumes the list and its adapter exist; each row is built with getView(i, null, list).
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** Taps an item of the selection bar (action mode) on screen. */
    protected static void tapAction(Activity screen, int item) throws Exception {
        // The selection bar lives in the private actionMode field of BaseFragment, read by
        // reflection from the fragment at directoryList. A row must be selected first so the mode
        // is open.
        Fragment shown = ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(R.id.directoryList);
        Field field = BaseFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(shown);
        // Runs the menu item as if tapped, with no flags.
        mode.getMenu().performIdentifierAction(item, 0);
        AppRunner.waitFor(() -> true);
    }

    /** Taps a tab of the bottom bar: 0 files, 1 favourites, 2 settings. */
    protected static void tapTab(Activity screen, int tab) throws Exception {
        ((AHBottomNavigation) screen.findViewById(R.id.bottom_navigation)).getChildAt(tab).performClick();
        AppRunner.waitFor(() -> true);
    }

    /** The text of a row's views that are set visible. */
    private static String text(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    text.append(text(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return text.toString();
    }

    /** Taps the row that shows name. */
    protected static void tapRow(Activity screen, String name) throws Exception {
        int position = row(screen, name);
        ListView list = list(screen);
        // The list drops a tap that comes within half a second of the one before, as a double tap.
        Thread.sleep(600);
        // The row view passed is newly built, as rowOf builds it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRunner.waitFor(() -> true);
    }

    /** Long-presses the row that shows name, which selects it. */
    protected static void selectRow(Activity screen, String name) throws Exception {
        int position = row(screen, name);
        ListView list = list(screen);
        // Calls the list's long-click listener directly, the way the app selects a row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        AppRunner.waitFor(() -> true);
    }
}
