/*
 * Covers opening a file, sending files to another app and cancelling a transfer. Each test drives
 * the list and then checks the intent the app starts, or the cache of the FileTransferService.
 * viewed takes that intent off the application's queue of started activities, and FavoriteJobsTest
 * uses it too.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.quanoren.aw.android.AppRunner;

import org.junit.Test;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;

import sg.edu.nus.nbox.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 13 and 22: open a file, send files to another app, cancel a transfer. */
public class OpenJobsTest extends ListJobTest {
    /** The intent the app next hands to another app. */
    static Intent viewed() throws Exception {
        // Waits with peek and then consumes with get, so the next call sees the next intent rather
        // than this one again.
        AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tappingAFileHandsItToAViewerThenOpensItFromTheCache() throws Exception {
        Activity screen = register();
        tapRow(screen, "Welcome.txt");

        Intent view = viewed();
        // A file is shared through the app's FileProvider as a content Uri, with its MIME type
        // set.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("sg.edu.nus.nbox.fileprovider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());

        // Gone from the server: the copy in the cache is offered instead.
        new java.io.File(served, "Welcome.txt").delete();
        tapRow(screen, "Welcome.txt");
        // With the server copy gone, the app offers to view the cached copy; the positive button
        // accepts.
        AppRunner.waitFor(() -> AppRunner.visibleText(dialog().getWindow().getDecorView()).contains(screen.getString(R.string.viewCacheFileDialog_viewButton)));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The cached copy is handed over under the same content Uri as before.
        assertEquals(view.getData(), viewed().getData());
    }

    @Test
    public void sendingFilesHandsThemToAnotherApp() throws Exception {
        Files.write(new File(served, "Documents/second.txt").toPath(), "two".getBytes());
        Activity screen = register();
        tapRow(screen, "Documents");
        Activity docs = AppRunner.follow(screen);
        selectRow(docs, "notes.txt");
        // With one file selected, the app sends it with ACTION_SEND and a single stream.
        tapAction(docs, R.id.openwith);

        Intent one = viewed();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("sg.edu.nus.nbox.fileprovider", ((Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Long-pressing notes.txt again selects it anew, then second.txt is added to the
        // selection.
        selectRow(docs, "notes.txt");
        selectRow(docs, "second.txt");
        tapAction(docs, R.id.openwith);
        Intent two = viewed();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
        // Two selected files go out with ACTION_SEND_MULTIPLE and two streams.
        assertEquals(2, two.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void cancellingATransferStopsIt() throws Exception {
        // A 1 << 20 byte buffer written 60 times gives a 60 MiB file, big enough to still be
        // downloading when cancelled.
        byte[] big = new byte[1 << 20];
        try (java.io.OutputStream out = new java.io.FileOutputStream(new File(served, "big.bin"))) {
            for (int i = 0; i < 60; i++) {
                out.write(big);
            }
        }
        Activity screen = register();
        selectRow(screen, "big.bin");
        // Favouriting starts the download that will be cancelled.
        tapAction(screen, R.id.favorite);
        // Selects the row again to reopen the selection bar, which offers cancel.
        selectRow(screen, "big.bin");
        // The row reads "queued" until the download thread begins.
        AppRunner.waitFor(() -> String.join("", rows(screen)).contains(screen.getString(R.string.directoryListingPage_downloadInProgressMessage)));
        tapAction(screen, R.id.cancel);

        // Once the in-progress text leaves the rows, the download has stopped, and nothing is
        // cached.
        AppRunner.waitFor(() -> !String.join("", rows(screen)).contains(screen.getString(R.string.directoryListingPage_downloadInProgressMessage)));
        assertFalse(FavoriteJobsTest.transfers().isCached("/big.bin"));
    }

    @Test
    public void aFileGrownPastTheMaximumSizeIsNotDownloaded() throws Exception {
        Activity screen = register();
        row(screen, "Welcome.txt");
        // Grown on the server since it was listed: 11 MB, past the 10 MB maximum.
        try (java.io.RandomAccessFile grown = new java.io.RandomAccessFile(new File(served, "Welcome.txt"), "rw")) {
            // 11 << 20 = 11534336 bytes, grown after the list showed the old size.
            grown.setLength(11 << 20);
        }
        tapRow(screen, "Welcome.txt");
        // The app refuses with the too-large message instead of downloading.
        AppRunner.waitFor(() -> AppRunner.visibleText(dialog().getWindow().getDecorView()).contains(screen.getString(R.string.file_too_large)));

        // Gives a download or viewer start time to happen, so the checks that follow show neither
        // occurred.
        AppRunner.runFor(2000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(FavoriteJobsTest.transfers().isCached("/Welcome.txt"));
    }
}
