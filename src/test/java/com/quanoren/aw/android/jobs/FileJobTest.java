package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.JobTest;
import com.quanoren.aw.android.ui.fragment.BaseFragment;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sg.edu.nus.nbox.R;

import static org.robolectric.Shadows.shadowOf;

/** Steps the file jobs share: files on the device, the action button's list, list rows, messages. */
public abstract class FileJobTest extends JobTest {

    /** A file on the device, as a picker or another app hands it over. */
    protected Uri deviceFile(String name, String text) throws Exception {
        File file = new File(temp.newFolder(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Waits until the app tells that its uploads are complete and the file is in the served folder. */
    protected void uploaded(String path) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String complete = app.getString(R.string.uploadNotification_completeText);
        String uploading = app.getString(R.string.uploadNotification_uploadingText);
        AppRunner.waitFor(() -> new File(served, path).exists()
                && shadowOf(notices).getAllNotifications().stream().anyMatch(n -> complete.equals(String.valueOf(shadowOf(n).getContentText())))
                && shadowOf(notices).getAllNotifications().stream().noneMatch(n -> uploading.equals(String.valueOf(shadowOf(n).getContentText()))));
    }

    protected String servedText(String path) throws Exception {
        return new String(Files.readAllBytes(new File(served, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Taps the action button and the given item of the list it offers. */
    protected static void fabItem(Activity list, int item) throws Exception {
        tap(list, R.id.upload_fab);
        ListView items = ((AlertDialog) dialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        AppRunner.waitFor(() -> true);
    }

    /** The shown file list of the screen that has a row showing name, once there is one. */
    protected static ListView listWith(Activity screen, String name) throws Exception {
        ListView[] found = {null};
        AppRunner.waitFor(() -> (found[0] = listWith(screen.getWindow().getDecorView(), name)) != null);
        return found[0];
    }

    private static ListView listWith(View view, String name) {
        if (view instanceof ListView && view.getId() == android.R.id.list && view.isShown()
                && ((ListView) view).getAdapter() != null
                && position((ListView) view, name) >= 0) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listWith(((ViewGroup) view).getChildAt(i), name);
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The position of the row showing name in the list, or -1. */
    protected static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FileListItem && ((FileListItem) item).getEntry() != null
                    && name.equals(((FileListItem) item).getEntry().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the screen's file list shows a row for name. */
    protected static void row(Activity screen, String name) throws Exception {
        listWith(screen, name);
    }

    /** Taps the row showing name. */
    protected static void tapRow(Activity screen, String name) throws Exception {
        ListView list = listWith(screen, name);
        int position = position(list, name);
        // The list drops a tap that comes within half a second of the one before, as a double tap.
        Thread.sleep(600);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        AppRunner.waitFor(() -> true);
    }

    /** Long-presses the row showing name and taps the selection bar's item. */
    protected static void selectionItem(Activity screen, String name, int item) throws Exception {
        ListView list = listWith(screen, name);
        int position = position(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        AppRunner.waitFor(() -> true);
        Field field = BaseFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        for (Fragment fragment : ((AppCompatActivity) screen).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && field.get(fragment) != null) {
                ((ActionMode) field.get(fragment)).getMenu().performIdentifierAction(item, 0);
            }
        }
        AppRunner.waitFor(() -> true);
    }

    /** The message of the dialog on screen, once one shows. */
    protected static String dialogMessage() throws Exception {
        TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Taps the button of the dialog on screen (of either AlertDialog kind), which then goes away. */
    protected static void answerDialog(int which) throws Exception {
        Dialog shown = dialog();
        if (shown instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) shown).getButton(which).performClick();
        } else {
            ((AlertDialog) shown).getButton(which).performClick();
        }
        AppRunner.waitFor(() -> !shown.isShowing());
        ShadowDialog.reset();
    }
}
