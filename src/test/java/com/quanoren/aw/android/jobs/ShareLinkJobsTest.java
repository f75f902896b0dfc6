/*
 * Runs the share-link flow from the file list. Selecting an entry and tapping Share opens the link
 * form, and Done on the form opens the link screen, which can copy, mail or send the link on. The
 * tests check the defaults the stub server's policy sets on the form, the checks on days and
 * permissions, and the text each sharing path carries. The last test restarts the stub server with
 * a rewritten users.properties to turn on editing and public upload sharing.
 */
package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.ui.activity.CreateLinkActivity;
import com.quanoren.aw.android.ui.activity.ShareLinkActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import sg.edu.nus.nbox.R;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 28 and 29: a share link made for a file or folder, shown, copied, mailed and sent on. */
public class ShareLinkJobsTest extends ListJobTest {

    /** Selects the entry on the file list and taps Share; returns the link form. */
    private static Activity shareForm(Activity files, String name) throws Exception {
        // The entry is selected rather than opened, so the action bar's Share applies to it.
        selectRow(files, name);
        tapAction(files, R.id.share);
        Activity form = nextScreen(files);
        assertTrue(form instanceof CreateLinkActivity);
        return form;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Collects all the text in the current dialog's window, so a message can be matched whichever
     * view shows it.
     */
    private static String shownMessage() throws Exception {
        return AppRunner.visibleText(dialog().getWindow().getDecorView());
    }

    @Test
    public void publicFileLinkWithAccessCodeIsShown() throws Exception {
        Activity form = shareForm(register(), "Welcome.txt");
        // The server allows public links and requires an access code on them: public is chosen.
        assertTrue(((android.widget.RadioButton) form.findViewById(R.id.radioPublic)).isChecked());
        // Its code switch stays on and locked, also after going to internal and back.
        tap(form, R.id.radioInternal);
        tap(form, R.id.radioPublic);
        Switch code = (Switch) form.findViewById(R.id.generateAccessCodeSwitch);
        assertTrue(code.isChecked() && !code.isEnabled());

        shadowOf(form).clickMenuItem(R.id.doneButton);
        Activity link = nextScreen(form);

        assertTrue(link instanceof ShareLinkActivity);
        assertEquals("Welcome.txt", text(link, R.id.shareObjectName));
        // The link is https on localhost at the stub server's port, then /link/, a token of word
        // characters, and the file name.
        assertTrue(text(link, R.id.linkPath).matches("https://localhost:\\d+/link/\\w+/Welcome.txt"));
        // The generated access code is eight characters long.
        assertEquals(8, text(link, R.id.accessCode).length());
    }

    @Test
    public void internalFolderLinkForUploadExpiringOnAChosenDate() throws Exception {
        Activity form = shareForm(register(), "Documents");
        tap(form, R.id.radioInternal);
        // The code the public default asked for is left on; internal links may go without one.
        assertTrue(((Switch) form.findViewById(R.id.generateAccessCodeSwitch)).isChecked());
        tap(form, R.id.generateAccessCodeSwitch);
        tap(form, R.id.uploadSwitchBar);
        tap(form, R.id.linkExpDate);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        Calendar date = Calendar.getInstance();
        // Three days from today on the device calendar; the form turns the chosen date into a day
        // count, which must read 3.
        date.add(Calendar.DAY_OF_MONTH, 3);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> true);
        assertEquals("3", text(form, R.id.linkExpDays));

        shadowOf(form).clickMenuItem(R.id.doneButton);
        Activity link = nextScreen(form);

        assertTrue(text(link, R.id.linkPath).endsWith("/Documents"));
        // With the access code switched off, the link screen hides the code label entirely.
        assertEquals(View.GONE, link.findViewById(R.id.shareLinkAccessCodeLabel).getVisibility());
    }

    @Test
    public void daysAndPermissionsAreChecked() throws Exception {
        Activity files = register();
        Activity form = shareForm(files, "Documents");

        // A non-number is refused as soon as it is typed and again when Done is tapped; each
        // notice is dismissed so that the next dialog() call finds the new one.
        type(form, R.id.linkExpDays, "abc");
        assertTrue(shownMessage().contains(form.getString(R.string.createLinkDialog_invalidDaysToShareMessage)));
        dialog().dismiss();
        shadowOf(form).clickMenuItem(R.id.doneButton);
        assertTrue(shownMessage().contains(form.getString(R.string.createLinkDialog_invalidDaysToShareMessage)));
        dialog().dismiss();

        // Zero days is refused even with the expiry switched off.
        tap(form, R.id.linkExpSwitch);
        type(form, R.id.linkExpDays, "0");
        shadowOf(form).clickMenuItem(R.id.doneButton);
        assertTrue(shownMessage().contains(form.getString(R.string.createLinkDialog_negativeDayToShare)));
        dialog().dismiss();

        // With view turned off no permission is left: a notice, and Done is dimmed.
        tap(form, R.id.viewSwitchBar);
        assertTrue(shownMessage().contains(form.getString(R.string.createLink_LinkPermissions_description)));
        // doneItem is private to CreateLinkActivity, so reflection reads the menu item to confirm
        // Done was disabled; no started activity confirms no link screen opened.
        Field done = CreateLinkActivity.class.getDeclaredField("doneItem");
        done.setAccessible(true);
        assertFalse(((MenuItem) done.get(form)).isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void linkIsCopiedMailedAndSentToAnotherApp() throws Exception {
        Activity form = shareForm(register(), "Welcome.txt");
        shadowOf(form).clickMenuItem(R.id.doneButton);
        Activity link = nextScreen(form);
        // Every sharing path must carry exactly this text: the link path, a newline, and the
        // access code with its label.
        String shared = text(link, R.id.linkPath) + "\nAccess code: " + text(link, R.id.accessCode);

        tap(link, R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) link.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shared, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(link.getString(R.string.shareLinkDialog_successfulLinkCopyToast), ShadowToast.getTextOfLatestToast());

        tap(link, R.id.btnEmail);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto: URI carries no recipient, and the subject includes the signed-in user's full
        // name as the stub server holds it.
        assertEquals("mailto:", mail.getDataString());
        assertEquals(shared, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Alice Liddell"));

        tap(link, R.id.btnOpenWith);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Open-with sends plain text, so any app that accepts text can receive the link.
        assertEquals("text/plain", send.getType());
        assertEquals(shared, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void editIsOfferedOnlyOnInternalFolderLinksWhereTheServerEdits() throws Exception {
        File users = temp.newFile("users.properties");
        // Copies the stub server's users.properties with office editing and public upload sharing
        // switched on, then restarts the server on that copy before registering.
        FileUtils.writeStringToFile(users, FileUtils.readFileToString(new File("stubs/server/users.properties"),
                StandardCharsets.UTF_8).replace("officeOnline.enabled=false", "officeOnline.enabled=true")
                .replace("publicUploadSharingEnabled=false", "publicUploadSharingEnabled=true"), StandardCharsets.UTF_8);
        server.stop();
        server = StubServer.start(0, served, users);
        Activity form = shareForm(register(), "Documents");
        Switch edit = (Switch) form.findViewById(R.id.canEditSwitchBar);
        assertEquals(form.getString(R.string.createLink_can_create_edit_switchbar_label), edit.getText().toString());
        // With the public default, edit is neither on nor available.
        assertFalse(edit.isChecked() || edit.isEnabled());

        tap(form, R.id.radioInternal);
        // An internal link on a folder turns edit on and makes it changeable.
        assertTrue(edit.isChecked() && edit.isEnabled());
        shadowOf(form).clickMenuItem(R.id.doneButton);

        assertTrue(text(nextScreen(form), R.id.linkPath).endsWith("/Documents"));
    }
}
