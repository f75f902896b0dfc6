package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.UiExceptionHandler;

import sg.edu.nus.nbox.R;

/**
 * The ViewCacheFileDialog is shown when viewing a cache file.
 */
public class ViewCacheFileDialog extends BaseDialog {

    /** Reference to cache file associated with this dialog. */
    private final CacheFile cacheFile;

    /** Reference to exception associated with this dialog. */
    private final Exception exception;

    /**
     * Constructs a new {@link ViewCacheFileDialog}.
     * 
     * @param activity the activity
     * @param cacheFile the cache file
     * @param exception the exception
     */
    public ViewCacheFileDialog(AppCompatActivity activity, CacheFile cacheFile,
            Exception exception) {
        // The view button's text also serves as the title.
        super(activity, R.drawable.ic_alert_dialog, R.string.viewCacheFileDialog_viewButton);
        this.cacheFile = cacheFile;
        this.exception = exception;
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        String errorMessage = UiExceptionHandler.getErrorMessage(activity, exception);
        // The exception's error text is placed into the view message.
        String message = activity.getString(R.string.viewCacheFileDialog_viewMessage, errorMessage);

        // "Cancel" button
        builder.setMessage(message).setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore
            }
        })

        // "View" button
                .setPositiveButton(R.string.viewCacheFileDialog_viewButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cache file's stored URI string is parsed and opened. Cancel does
                        // nothing.
                        FileBrowserUtils.openFile(activity, Uri.parse(cacheFile.getUri()));
                    }
                }).show();
    }
}
