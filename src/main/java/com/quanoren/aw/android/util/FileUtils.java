/*
 * Static helpers for files that arrive as URIs and for checks before an upload. The URI helpers
 * read file URIs straight from the file system and query the content resolver for anything else.
 * When the provider gives no answer they fall back to a default. Name checks combine the server's
 * blacklist from AppSettings with FilenameValidator's illegal characters. The remaining methods
 * read the device configuration, check permissions and show a simple dialog.
 */
package com.quanoren.aw.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.ui.fragment.bean.OpenInViewHolder;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.auth.ErrorResponse;
import com.quanoren.filenames.FilenameValidator;
import com.quanoren.formatting.JsonHelper;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

import sg.edu.nus.nbox.R;

/**
 * Local files and content URIs: names, sizes and paths, the storage and camera permissions, and the
 * server's upload blacklist.
 */
public final class FileUtils {
    /**
     * The constructor is private so the class is used only through its static methods.
     */
    private FileUtils() {
    }

    /** The name the content provider shows for uri, or the file's own name for a file URI. */
    public static String getFileName(Context context, Uri uri) {
        // File URIs have no provider behind them, so the name comes straight from the path.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getName();
        }
        // try-with-resources closes the cursor on every return path, and a null cursor is simply
        // skipped.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex returns -1 when the provider lacks the column, so this check
                // avoids reading an invalid index.
                if (column >= 0) {
                    return cursor.getString(column);
                }
            }
        }
        // Fallback when the provider returns no row or no display name; for example, a URI ending
        // in /docs/42 gives 42.
        return uri.getLastPathSegment();
    }

    /** The size in bytes of the content at uri; 0 when the provider does not tell. */
    public static long getFileSize(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            // File.length returns 0 for a missing file, which matches the provider fallback below.
            return new File(uri.getPath()).length();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A null SIZE means the provider does not know the size, so the method falls
                // through to 0.
                if (column >= 0 && !cursor.isNull(column)) {
                    return cursor.getLong(column);
                }
            }
        }
        return 0L;
    }

    /** The path of the file behind uri on the device, or null when the provider does not tell. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only the _data column is requested, and many providers do not offer it.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex("_data");
                if (column >= 0) {
                    return cursor.getString(column);
                }
            }
        } catch (RuntimeException e) {
            // Providers without a _data column refuse the projection.
        }
        // Null covers a missing row, a missing column and a refused query alike.
        return null;
    }

    /** Whether uri is a document with no byte stream of its own, which must be read converted. */
    public static boolean isVirtualDocument(Context context, Uri uri) {
        // Virtual documents exist only from Android N, and only document URIs carry the flags
        // column, so anything else is treated as an ordinary file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !DocumentsContract.isDocumentUri(context, uri)) {
            return false;
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
            // Column 0 is COLUMN_FLAGS, the only column projected, and the bit test picks
            // FLAG_VIRTUAL_DOCUMENT out of it. A null or empty cursor counts as not virtual.
            return cursor != null && cursor.moveToFirst()
                    && (cursor.getInt(0) & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        }
    }

    /** Each file entry's name mapped to its version, the base version an upload replaces. */
    public static ContentValues toContentValues(List<Entry> entries) {
        // Keys are names, so when two entries share a name only the later entry's version is kept.
        ContentValues values = new ContentValues();
        for (Entry entry : entries) {
            values.put(entry.getName(), entry.getVersion());
        }
        return values;
    }

    /** Reads an error body such as {"error":"invalid_path"}. */
    public static ErrorResponse parseErrorResponse(String json) {
        return JsonHelper.fromJson(json, ErrorResponse.class);
    }

    /** Whether the name's extension is on the server's upload blacklist (case ignored). */
    public static boolean hasBlacklistedExtension(Context context, String name) {
        // getExtension returns the text after the last dot; for example, Report.PDF gives pdf.
        String extension = FilenameUtils.getExtension(name).toLowerCase(Locale.US);
        for (String blacklisted : AppSettings.getInstance(context).getBlacklistedFileExtensions()) {
            // Both sides are lowercased with Locale.US, so the match does not depend on the device
            // language. A name without an extension is never reported as blacklisted.
            if (blacklisted.toLowerCase(Locale.US).equals(extension) && !extension.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the name holds a character no server file name may hold, or a control character. */
    public static boolean hasInvalidChars(String name) {
        for (char c : name.toCharArray()) {
            // Characters below 32 are ASCII control codes such as tab and newline, and the slash
            // separates path parts; for example, a/b gives true.
            if (c < 32 || c == '/') {
                return true;
            }
            // The loop returns on the first illegal character it finds, so the rest of the name is
            // not scanned.
            for (char illegal : FilenameValidator.illegalCharacters()) {
                if (c == illegal) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The folder photos and videos taken for upload are saved in. */
    public static File getCameraDir(Context context) {
        // This is the app's own folder on external storage; Android returns null here when that
        // storage is unavailable.
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    public static boolean hasPermission(Context context, String permission) {
        // The result is compared with PERMISSION_GRANTED, so a denied or any other result gives
        // false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        // Read access alone counts as storage permission; write access is not checked.
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Tells the user why a feature is unavailable after a permission was refused. */
    public static void showPermissionDialog(Activity activity, int titleId, int messageId) {
        // The OK button has no listener, so tapping it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle(titleId).setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Configuration.keyboardHidden: 2 (KEYBOARDHIDDEN_YES) when no hardware keyboard is out. */
    public static int getKeyboardHidden(Context context) {
        return context.getResources().getConfiguration().keyboardHidden;
    }

    /** Configuration.orientation: 2 is landscape. */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /** Shows the folder icon in a listing row. */
    public static void setFolderIcon(Context context, Entry folder, OpenInViewHolder holder) {
        // Every folder gets the same drawable; nothing in the entry changes the icon.
        holder.getFileIcon().setImageResource(R.drawable.file_icon_folder);
    }
}
