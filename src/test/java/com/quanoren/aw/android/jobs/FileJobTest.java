package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.JobTest;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sg.edu.nus.nbox.R;

/** Steps the file jobs share: files on the device, the action button's list, list rows, messages. */
public abstract class FileJobTest extends JobTest {

    /** A file on the device, as a picker or another app hands it over. */
    protected Uri deviceFile(String name, String text) throws Exception {
        File file = new File(temp.newFolder(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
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

    /** The position of the row showing name in the screen's file list, once it shows. */
    protected static int row(Activity screen, String name) throws Exception {
        ListView list = screen.findViewById(android.R.id.list);
        int[] found = {-1};
        AppRunner.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof FileListItem && ((FileListItem) item).getEntry() != null
                        && name.equals(((FileListItem) item).getEntry().getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the row showing name. */
    protected static void tapRow(Activity screen, String name) throws Exception {
        ListView list = screen.findViewById(android.R.id.list);
        int position = row(screen, name);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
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
