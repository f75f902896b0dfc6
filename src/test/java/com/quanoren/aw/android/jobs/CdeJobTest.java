package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.JobTest;
import com.quanoren.aw.android.ui.fragment.BaseFragment;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

import sg.edu.nus.nbox.R;

/**
 * Base of the link, settings and certificate job tests: what a user does on the file list and the
 * bottom bar, on top of {@link JobTest}.
 */
abstract class CdeJobTest extends JobTest {

    /** Long-presses the row of the file list that shows name; the selection bar comes up. */
    protected static void select(Activity screen, String name) throws Exception {
        AppRunner.waitFor(() -> AppRunner.visibleText(screen).contains(name));
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (textOf(row).contains(name)) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getItemIdAtPosition(i));
                AppRunner.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Taps an item of the selection bar. */
    protected static void tapAction(Activity screen, int item) throws Exception {
        BaseFragment list = (BaseFragment) ((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.directoryList);
        Field field = BaseFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list);
        mode.getMenu().performIdentifierAction(item, 0);
        AppRunner.waitFor(() -> true);
    }

    /** Taps the tab of the bottom bar at the position given. */
    protected static void tapTab(Activity screen, int position) throws Exception {
        ((ViewGroup) screen.findViewById(R.id.bottom_navigation)).getChildAt(position).performClick();
        AppRunner.waitFor(() -> true);
    }

    /** Closes the finished screen on top and brings back the one it covered, as Android does. */
    @SuppressWarnings("unchecked")
    protected static void back(Activity finished, Activity covered) throws Exception {
        Field field = AppRunner.class.getDeclaredField("controllers");
        field.setAccessible(true);
        Map<Activity, ActivityController<?>> controllers = (Map<Activity, ActivityController<?>>) field.get(null);
        controllers.get(finished).pause().stop().destroy();
        controllers.get(covered).restart().resume();
        AppRunner.waitFor(() -> true);
    }
}
