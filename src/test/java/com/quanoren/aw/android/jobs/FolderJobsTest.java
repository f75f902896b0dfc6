/*
 * Covers the destination-folder picker, folder creation and renaming. Each test signs in, acts
 * through the list, the action button's list or dialogs, and then checks what the served folder
 * holds on disk. typeInDialog fills the name field of the dialog on screen and returns that
 * dialog, so the caller can press its buttons.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.ui.activity.DirectFileUploadActivity;
import com.quanoren.aw.android.ui.activity.OpenInActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18-20: picking the destination folder, creating a folder, renaming. */
public class FolderJobsTest extends FileJobTest {

    /** Types into the name field of the dialog on screen. */
    private static AlertDialog typeInDialog(String text) throws Exception {
        // Expects a support AlertDialog whose layout holds an editText field.
        AlertDialog shown = (AlertDialog) dialog();
        ((EditText) shown.findViewById(R.id.editText)).setText(text);
        return shown;
    }

    @Test
    public void picksTheDestinationFolder() throws Exception {
        // Photos is made read-only on the server side, so the picker below cannot enter it.
        new File(served, "Photos").setWritable(false);
        Activity list = register();
        // Shares a device file with the app as another app would, which opens the direct-upload
        // screen.
        list.startActivity(new Intent(Intent.ACTION_SEND).setClass(list, DirectFileUploadActivity.class).setType("*/*")
                .putExtra(Intent.EXTRA_STREAM, deviceFile("report.txt", "report")));
        Activity upload = nextScreen(list);
        tap(upload, R.id.btnDestination);
        Activity picker = nextScreen(upload);
        assertTrue(picker instanceof OpenInActivity);

        // Tapping the read-only Photos leaves the picker at the top, whose title is the app name.
        tapRow(picker, "Photos");
        assertEquals(picker.getString(R.string.app_name), ((android.widget.TextView) picker.findViewById(R.id.titleView)).getText().toString());
        tapRow(picker, "Documents");
        row(picker, "notes.txt");
        // Once inside Documents, the title is the folder's name.
        assertEquals("Documents", ((android.widget.TextView) picker.findViewById(R.id.titleView)).getText().toString());
        // Navigates back up, then into Documents again, to create Inbox there.
        tap(picker, R.id.btnFolderNavigation);
        tapRow(picker, "Documents");
        tap(picker, R.id.btnCreateFolder);
        typeInDialog("Inbox").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tapRow(picker, "Inbox");
        // Choosing the folder closes the picker with a result.
        tap(picker, R.id.btnUpload);
        assertTrue(picker.isFinishing());

        // Robolectric does not deliver results between activities by itself, so the picker's
        // result code and intent are handed back to the upload screen by hand.
        ShadowActivity.IntentForResult asked = shadowOf(upload).getNextStartedActivityForResult();
        shadowOf(upload).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The destination button now shows the picked folder's name.
        assertEquals("Inbox", ((android.widget.Button) upload.findViewById(R.id.btnDestination)).getText().toString());
        tap(upload, R.id.btnSave);
        // Inbox was created inside Documents, so the upload lands at Documents/Inbox.
        uploaded("Documents/Inbox/report.txt");
    }

    @Test
    public void createsAFolder() throws Exception {
        Activity list = register();
        // Item 1 of the action button's list creates a folder.
        fabItem(list, 1);
        AlertDialog create = typeInDialog("Reports");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(list, "Reports");
        assertTrue(new File(served, "Reports").isDirectory());
    }

    @Test
    public void folderNamesAreCheckedBeforeTheServerIsAsked() throws Exception {
        Activity list = register();
        fabItem(list, 1);
        AlertDialog create = typeInDialog("   ");
        // A name of only spaces keeps the create button disabled.
        assertFalse(create.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // A name holding ? is refused locally with the invalid-name message, which replaces the
        // create dialog.
        typeInDialog("a?b").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> !create.isShowing());
        assertEquals(list.getString(R.string.createFolderDialog_invalidFolderNameMessage, "a?b"), dialogMessage());
        // The served folder holds as many entries as before, so nothing reached the server.
        assertEquals(3, served.list().length);
    }

    @Test
    public void renamesAFile() throws Exception {
        Activity list = register();
        selectRow(list, "Welcome.txt");
        tapAction(list, R.id.renameItem);
        AlertDialog rename = (AlertDialog) dialog();
        // Rename starts with its positive button disabled until the name is changed.
        assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        typeInDialog("Hello.txt").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(list, "Hello.txt");
        assertTrue(new File(served, "Hello.txt").exists());
        assertFalse(new File(served, "Welcome.txt").exists());
    }

    @Test
    public void renamingToABadOrTakenNameIsRefused() throws Exception {
        Activity list = register();
        selectRow(list, "Documents");
        tapAction(list, R.id.renameItem);
        // CON is refused as an invalid name before the server is asked.
        typeInDialog("CON").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(list.getString(R.string.renameDialog_invalidRenameMessage, "CON"), dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        selectRow(list, "Documents");
        tapAction(list, R.id.renameItem);
        // Renaming Documents to the existing Photos gives the already-exists message, and both
        // folders keep their contents.
        AlertDialog rename = typeInDialog("Photos");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> !rename.isShowing());
        assertEquals(list.getString(R.string.file_already_exists), dialogMessage());
        assertTrue(new File(served, "Photos/README.txt").exists());
        assertTrue(new File(served, "Documents/notes.txt").exists());
    }

    @Test
    public void cancellingARenameLeavesTheListAsItWas() throws Exception {
        Activity list = register();
        // A file added on the server after the list was loaded; it shows only if the list reloads.
        new File(served, "Later.txt").createNewFile();
        selectRow(list, "Welcome.txt");
        tapAction(list, R.id.renameItem);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);

        // Gives any reload time to happen; cancelling must not refresh the list, so Later.txt
        // stays absent.
        AppRunner.runFor(1500);
        assertFalse(String.join("", rows(list)).contains("Later.txt"));
    }
}
