/*
 * Drives the app's upload screens under Robolectric, using helpers and the served folder inherited
 * from FileJobTest. Each test registers and gets the file list, reaches an upload screen through
 * the add menu, the camera or a share intent, and taps save. It then waits for the file to appear
 * in the served folder, or reads the refusal from the dialog the screen shows. The helpers share,
 * send and answer play the system's part: they start a screen by class, build a one-file share
 * intent, and return a result for a request the list made. Results arrive asynchronously, so
 * checks go through AppRunner.waitFor.
 */
package com.quanoren.aw.android.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.ui.activity.DirectFileUploadActivity;
import com.quanoren.aw.android.ui.activity.SaveToAnywhereActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-17: uploads from the device, the camera and other apps, and the checks before them. */
public class UploadJobsTest extends FileJobTest {

    /** Starts a screen of the app from the file list, as another app's share would. */
    private static Activity share(Activity list, Class<? extends Activity> screen, Intent intent) throws Exception {
        // setClass replaces any component already on the intent, so the same share intent can be
        // sent to whichever screen a test names.
        list.startActivity(intent.setClass(list, screen));
        return nextScreen(list);
    }

    /**
     * Builds a one-file ACTION_SEND with a wildcard type and the file's Uri in EXTRA_STREAM, the
     * form the share screens read for a single file.
     */
    private static Intent send(Uri file) {
        return new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, file);
    }

    /** Answers the request for another app's screen that the file list made. */
    private static Intent answer(Activity list, Intent result) {
        // getNextStartedActivityForResult removes the request from the shadow's queue, so each
        // call answers the next request in order.
        ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        // The same start is also recorded on the application, and dropping it here lets a later
        // look for the next started screen find the upload screen rather than this request.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The camera test passes null here, since the photo has already been written to the
        // EXTRA_OUTPUT location before the result is delivered.
        shadowOf(list).receiveResult(asked.intent, Activity.RESULT_OK, result);
        return asked.intent;
    }

    @Test
    public void uploadsAFilePickedOnTheDevice() throws Exception {
        Activity list = register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Menu item 0 is taken to be the device picker, and the assertion below checks that this
        // is what the list asked for.
        fabItem(list, 0);
        Intent picker = answer(list, new Intent().setData(deviceFile("picked.txt", "picked on the device")));
        // The list's request is a chooser, so the actual ACTION_GET_CONTENT intent sits inside its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Activity upload = nextScreen(list);
        tap(upload, R.id.btnSave);
        uploaded("picked.txt");
        assertEquals("picked on the device", servedText("picked.txt"));
        // The upload screen closes itself once saving has been handed off.
        assertTrue(upload.isFinishing());
    }

    @Test
    public void uploadsAPhotoFromTheCamera() throws Exception {
        Activity list = register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Menu item 2 asks for the camera, with both permissions granted before the tap.
        fabItem(list, 2);
        // peek leaves the request queued, so answer can still take it after the photo bytes have
        // been written.
        ShadowActivity.IntentForResult camera = shadowOf(list).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test acts as the camera app: it writes the bytes to the Uri the list put in
        // EXTRA_OUTPUT before reporting success.
        try (OutputStream out = list.getContentResolver().openOutputStream(photo)) {
            out.write("jpeg bytes".getBytes());
        }
        answer(list, null);

        Activity upload = nextScreen(list);
        tap(upload, R.id.btnSave);
        // The app chooses the photo's name itself, so the test waits for exactly one served file
        // starting with IMG_ and then reads its name from the listing.
        AppRunner.waitFor(() -> served.list((dir, name) -> name.startsWith("IMG_")).length == 1);
        String photoName = served.list((dir, name) -> name.startsWith("IMG_"))[0];
        uploaded(photoName);
        assertEquals("jpeg bytes", servedText(photoName));
    }

    @Test
    public void aPhotoReachesTheFolderAlsoWhenTheListIsMadeAnewMeanwhile() throws Exception {
        Activity list = register();
        // The photo is taken from inside Documents, so the final check shows that the target
        // folder survives the list being made anew.
        tapRow(list, "Documents");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fabItem(list, 2);
        // Unlike answer, the request is taken off here and delivered later to a different
        // instance.
        ShadowActivity.IntentForResult camera = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try (OutputStream out = list.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("jpeg bytes".getBytes());
        }
        // Android may destroy the list while the camera app is in front, and make it anew for the photo.
        Activity remade = AppRunner.recreate(list);
        // The result goes to the new instance, which never started the camera itself.
        shadowOf(remade).receiveResult(camera.intent, Activity.RESULT_OK, null);

        tap(nextScreen(remade), R.id.btnSave);
        // Success means exactly one IMG_ file inside the served Documents folder, not in the root.
        AppRunner.waitFor(() -> new File(served, "Documents").list((dir, name) -> name.startsWith("IMG_")).length == 1);
    }

    @Test
    public void savesFilesSharedFromAnotherApp() throws Exception {
        Activity list = register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // ACTION_SEND_MULTIPLE carries the files as an ArrayList of Uris in EXTRA_STREAM, and each
        // file must arrive with its own content.
        Activity save = share(list, SaveToAnywhereActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        deviceFile("one.txt", "first"), deviceFile("two.txt", "second")))));
        tap(save, R.id.btnSave);
        uploaded("one.txt");
        uploaded("two.txt");
        assertEquals("first", servedText("one.txt"));
        assertEquals("second", servedText("two.txt"));
        assertTrue(save.isFinishing());
    }

    @Test
    public void savesSharedTextAsAFile() throws Exception {
        Activity list = register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity save = share(list, SaveToAnywhereActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared line"));
        // Shared text has no name of its own, so save stays disabled until a name is typed.
        assertFalse(save.findViewById(R.id.btnSave).isEnabled());
        type(save, R.id.txtName, "memo.txt");
        tap(save, R.id.btnSave);
        uploaded("memo.txt");
        assertEquals("a shared line", servedText("memo.txt"));

        // Saved again under the name now taken, either share screen asks first, then replaces it.
        for (Class<? extends Activity> screen : Arrays.asList(SaveToAnywhereActivity.class, DirectFileUploadActivity.class)) {
            // The shared text is the screen's class name, so the wait below shows whose save
            // replaced the file.
            Activity again = share(list, screen, new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, screen.getSimpleName()));
            type(again, R.id.txtName, "memo.txt");
            tap(again, R.id.btnSave);
            // The check only requires the single-file overwrite text to appear somewhere in the
            // dialog message.
            assertTrue(dialogMessage().contains(again.getString(R.string.overwriteDialog_singleFileMessage)));
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            AppRunner.waitFor(() -> screen.getSimpleName().equals(servedText("memo.txt")));
        }
    }

    @Test
    public void anExistingNameIsOverwrittenOnlyOnceConfirmed() throws Exception {
        Activity list = register();
        // The shared name matches a file that is already served, and its unchanged text is checked
        // below to show that nothing is replaced before the answer.
        Activity upload = share(list, DirectFileUploadActivity.class, send(deviceFile("Welcome.txt", "new welcome")));
        tap(upload, R.id.btnSave);
        assertTrue(dialogMessage().contains(upload.getString(R.string.overwriteDialog_singleFileMessage)));
        assertEquals("Welcome to the server stand-in.", servedText("Welcome.txt").trim());
        // The upload goes ahead only after the positive answer.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        uploaded("Welcome.txt");
        assertEquals("new welcome", servedText("Welcome.txt"));
    }

    @Test
    public void bannedTypesTooLargeFilesAndBadNamesAreRefused() throws Exception {
        Activity list = register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A banned extension is refused with a message naming the file, and answering that message
        // closes the screen.
        Activity save = share(list, SaveToAnywhereActivity.class, send(deviceFile("setup.exe", "MZ")));
        tap(save, R.id.btnSave);
        assertEquals(save.getString(R.string.content_blacklist_one_extension, "setup.exe"), dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(save.isFinishing());

        Uri big = deviceFile("big.bin", "");
        try (RandomAccessFile file = new RandomAccessFile(big.getPath(), "rw")) {
            // setLength grows the empty file to 11 * 1024 * 1024 = 11534336 bytes without writing
            // content, and the screen then refuses the file as too large.
            file.setLength(11 * 1024 * 1024);
        }
        Activity upload = share(list, DirectFileUploadActivity.class, send(big));
        tap(upload, R.id.btnSave);
        assertEquals(upload.getString(R.string.uploadNotification_failedText, upload.getString(R.string.file_too_large)),
                dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // A fresh screen with a small, acceptable file means that only the typed name can be
        // refused below.
        upload = share(list, DirectFileUploadActivity.class, send(deviceFile("c.txt", "c")));

        // Each name breaks a different rule: a reserved character, a reserved device name and a
        // trailing dot. Each is refused with its own message, and the same screen stays open for
        // the next try.
        for (String bad : new String[]{"a?b", "CON", "trailing."}) {
            type(upload, R.id.txtName, bad);
            tap(upload, R.id.btnSave);
            assertEquals(upload.getString(R.string.openInDialog_invalidFilenameMessage, bad), dialogMessage());
            answerDialog(DialogInterface.BUTTON_POSITIVE);
        }
        type(upload, R.id.txtName, "  ");
        // A name of only spaces counts as empty, so save is disabled instead of being refused by a
        // dialog.
        assertFalse(upload.findViewById(R.id.btnSave).isEnabled());
        assertFalse(new File(served, "setup.exe").exists() || new File(served, "big.bin").exists());
    }

    @Test
    public void sharesWithNothingOrTwiceTheSameNameAreClosed() throws Exception {
        Activity list = register();
        // A share with neither text nor EXTRA_STREAM is refused, and the screen closes after the
        // answer.
        Activity empty = share(list, DirectFileUploadActivity.class, new Intent(Intent.ACTION_SEND).setType("*/*"));
        assertEquals(empty.getString(R.string.openInDialog_missingTextAndFileMessage), dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(empty.isFinishing());

        // Two files with the same name in one share make the whole share refused, not just the
        // second file.
        Activity twice = share(list, SaveToAnywhereActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        deviceFile("same.txt", "1"), deviceFile("same.txt", "2")))));
        assertEquals(twice.getString(R.string.openInDialog_duplicateFilenameMessage), dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(twice.isFinishing());
    }

    @Test
    public void aFileChangedOnTheServerMeanwhileIsNotOverwrittenNorRenamed() throws Exception {
        Activity list = register();
        Activity upload = share(list, DirectFileUploadActivity.class, send(deviceFile("Welcome.txt", "mine")));
        tap(upload, R.id.btnSave);
        // The overwrite question is open at this point.
        dialog();
        // The served file changes between the question and the answer, so the confirmed upload is
        // made against a version the app never saw.
        Files.write(new File(served, "Welcome.txt").toPath(), "theirs, changed meanwhile".getBytes(StandardCharsets.UTF_8));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        AppRunner.waitFor(() -> upload.isFinishing());
        android.app.NotificationManager notices = (android.app.NotificationManager) list.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        String failed = list.getString(R.string.uploadNotification_failedTitle);
        // The failure is reported only as a notification, found here by its title among all the
        // notifications posted.
        AppRunner.waitFor(() -> shadowOf(notices).getAllNotifications().stream()
                .anyMatch(notice -> failed.equals(String.valueOf(shadowOf(notice).getContentTitle()))));

        selectRow(list, "Welcome.txt");
        tapAction(list, R.id.renameItem);
        // A rename of the same stale entry is also refused, with the conflict message, and the
        // other side's content survives both attempts.
        AlertDialog rename = (AlertDialog) dialog();
        ((EditText) rename.findViewById(R.id.editText)).setText("Hello.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename dialog must close first, since the conflict message appears in a new dialog.
        AppRunner.waitFor(() -> !rename.isShowing());
        assertEquals(list.getString(R.string.conflict), dialogMessage());
        assertEquals("theirs, changed meanwhile", servedText("Welcome.txt"));
    }

    @Test
    public void aFileFavouritedWhileItsUploadFailsIsStillKeptOffline() throws Exception {
        Activity list = register();
        Activity upload = share(list, DirectFileUploadActivity.class, send(deviceFile("Welcome.txt", "mine")));
        tap(upload, R.id.btnSave);
        dialog();
        Files.write(new File(served, "Welcome.txt").toPath(), "theirs".getBytes(StandardCharsets.UTF_8));
        // The server answers no request until the file is favourited, so the upload is still running then.
        synchronized (server) {
            // Answering, closing the screen and favouriting all happen while this thread holds
            // server's monitor, so they come before any reply.
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            AppRunner.waitFor(() -> upload.isFinishing());
            selectRow(list, "Welcome.txt");
            tapAction(list, R.id.favorite);
        }
        // After the monitor is released the upload fails on the changed file, yet the favourite
        // must still end with /Welcome.txt cached.
        AppRunner.waitFor(() -> FavoriteJobsTest.transfers().isCached("/Welcome.txt"));
    }
}
