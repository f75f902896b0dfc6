/*
 * Shared steps for the file jobs. It makes device files to upload, waits for uploads to land, taps
 * the action button's list, and reads or answers whichever dialog is on screen. Uploads are judged
 * finished only when the served file exists and the notifications agree. Dialogs are reset after
 * each answer so the next lookup finds only the dialog that follows.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.quanoren.aw.android.AppRunner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sg.edu.nus.nbox.R;

import static org.robolectric.Shadows.shadowOf;

/** Steps the file jobs share: files on the device, the action button's list, messages. */
public abstract class FileJobTest extends ListJobTest {

    /** A file on the device, as a picker or another app hands it over. */
    protected Uri deviceFile(String name, String text) throws Exception {
        // Each call makes a new folder, so two files of the same name in one test do not clash.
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
        // Three conditions must hold together: the file exists under the served folder, some
        // notification has the complete text, and none still has the uploading text.
        // String.valueOf turns a missing content text into "null", which matches neither.
        AppRunner.waitFor(() -> new File(served, path).exists()
                && shadowOf(notices).getAllNotifications().stream().anyMatch(n -> complete.equals(String.valueOf(shadowOf(n).getContentText())))
                && shadowOf(notices).getAllNotifications().stream().noneMatch(n -> uploading.equals(String.valueOf(shadowOf(n).getContentText()))));
    }

    protected String servedText(String path) throws Exception {
        // Reads a served file as UTF-8.
        return new String(Files.readAllBytes(new File(served, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Taps the action button and the given item of the list it offers. */
    protected static void fabItem(Activity list, int item) throws Exception {
        tap(list, R.id.upload_fab);
        // The action button opens a list dialog. The item index is both the clicked position and
        // the id, for example 1 for creating a folder.
        ListView items = ((AlertDialog) dialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        AppRunner.waitFor(() -> true);
    }

    /** The message of the dialog on screen, once one shows. */
    protected static String dialogMessage() throws Exception {
        // Reads the standard message view of the dialog.
        TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Taps the button of the dialog on screen (of either AlertDialog kind), which then goes away. */
    protected static void answerDialog(int which) throws Exception {
        Dialog shown = dialog();
        // Framework and support AlertDialogs share no getButton type, so each kind is cast on its
        // own.
        if (shown instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) shown).getButton(which).performClick();
        } else {
            ((AlertDialog) shown).getButton(which).performClick();
        }
        // Waits until the dialog closes, then clears Robolectric's record of shown dialogs so
        // dialog() cannot return this one again.
        AppRunner.waitFor(() -> !shown.isShowing());
        ShadowDialog.reset();
    }
}
