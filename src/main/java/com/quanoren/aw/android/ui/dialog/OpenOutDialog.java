package com.quanoren.aw.android.ui.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.AuthenticationException;
import com.quanoren.aw.android.api.exception.FolderNotFoundException;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.ListenerFactory;
import com.quanoren.aw.android.fts.TransferItem;
import com.quanoren.aw.android.util.FileBrowserUtils;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;

import java.util.ArrayList;
import java.util.List;

import sg.edu.nus.nbox.R;

/**
 * Downloads the selected entries behind a progress dialog. In open mode each file is opened as
 * soon as it completes. Otherwise the local files are collected and all shared together once the
 * last one arrives. Size limits are checked before any transfer is enqueued.
 */
public class OpenOutDialog extends BaseDialog {

    private static final TaggedLogger log = TaggedLogger.forTag("OpenOutDialog");

    /**
     * Set once a size limit has been reported for this dialog, so that the failure is reported
     * only once.
     */
    private boolean limitExceeded = false;
    /**
     * Local URIs of completed downloads in share mode. Sharing starts when the count reaches
     * entries.size().
     */
    private final ArrayList<Uri> acquiredUris;
    final FileTransferService transferService;
    final ArrayList<TransferItem> transfers;
    final List<Entry> entries;
    final ProgressDialog progressDialog;
    final boolean openOnComplete;
    final ErrorCallback callback;
    private final String parentPath;

    /**
     * Sum of sizes for all selected files, used to compute the percentage of the transfers that
     * is complete.
     */
    long totalSize;
    /**
     * Sum of the sizes of the transfers completed so far. It is added to the running transfer's
     * bytes to get the overall percentage.
     */
    long completedBytes;

    /**
     * Provides notification for errors occurring during a transfer.
     */
    public interface ErrorCallback {
        void onError(Exception e);
    }

    /**
     * Constructs a new instance with the provided parameters.
     *
     * @param activity The context for which to display the dialog.
     * @param entries  The entries selected for download.
     * @param openOnComplete If true, each file is opened as soon as it is downloaded. Otherwise, all
     *                 files are shared together once every one of them is downloaded.
     */
    public OpenOutDialog(AppCompatActivity activity, List<Entry> entries, String parentPath,
                         boolean openOnComplete, ErrorCallback callback) {
        super(activity);
        this.entries = entries;
        this.parentPath = parentPath;
        transferService
                = ((HcpAnywhereApplication)activity.getApplication()).getFileTransferService();
        progressDialog = new ProgressDialog(activity);
        transfers = new ArrayList<TransferItem>();
        this.openOnComplete = openOnComplete;
        // Starts as the sum of the entries' sizes. onDownloadBegin later swaps each entry's
        // expected size for the size the transfer reports.
        totalSize = computeTotalSize();
        acquiredUris = new ArrayList<Uri>();
        this.callback = callback;
    }

    /**
     * Either check may report an error and return. In that case no transfer is enqueued and the
     * progress dialog is never shown.
     */
    public void show() {

        /**
         * Check for an oversized entry and for the cache limit before starting transfers.
         */
        if (hasOversizedEntry())
        {
            return;
        }
        // The transfer list is still empty here. If this check fails, its cancelTransfers call has
        // nothing to cancel.
        if(isCacheExceeded(totalSize))
        {
            return;
        }

        // Transfers are enqueued before the progress dialog is configured and shown.
        startTransfers();
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // The bar starts indeterminate. ProgressUpdater switches it to determinate on the first
        // percentage above 0.
        progressDialog.setIndeterminate(true);
        // Null formats hide the numeric and percent labels, leaving only the bar.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setIcon(R.drawable.ic_alert_dialog);
        // With no entries, no message is set.
        if(entries.size() > 1) {
            progressDialog.setMessage(String.format(
                    activity.getString(R.string.openOutDialog_downloadMultipleFilesMessage),
                    entries.size()));
        } else if (entries.size() == 1) {
            Entry entry = entries.get(0);
            progressDialog.setMessage(String.format(
                    activity.getString(R.string.openOutDialog_downloadSingleFileMessage),
                    PathUtils.getName(entry.getName())));
        }
        // Back and outside touches do not close the dialog, so the Cancel button is the only way
        // to stop the downloads from here.
        progressDialog.setCancelable(false);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                activity.getString(R.string.dialog_cancel_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTransfers();
                    }
                });
        progressDialog.show();
    }

    /**
     * Cancels currently active and pending transfers and dismisses this dialog.
     */
    private void cancelTransfers() {
        // The dialog is dismissed on the calling thread. Cancellation runs on a new thread, so the
        // caller does not wait for the service.
        progressDialog.dismiss();
        new Thread(new Runnable() {
            @Override
            public void run() {
                transferService.cancelTransfers(transfers);
            }
        }).start();
    }

    /**
     * Computes the total bytes required for this transfer
     *
     * @return the total size in bytes
     */
    public long computeTotalSize()
    {
        // For example, entries of 100, 200 and 700 bytes give 1000. An empty selection gives 0.
        long size = 0;
        for (Entry entry : entries)
        {
            size += entry.getSize();
        }
        return size;
    }

    /**
     * Builds one TransferItem per entry, with its path derived from parentPath. Every item is kept
     * in transfers, so a cancel or a failure can stop all of them.
     */
    private void startTransfers() {
        for (final Entry entry : entries) {
            TransferItem transfer = new TransferItem() {
                @Override
                public String getPath() {
                    return PathUtils.buildPath(parentPath, entry);
                }

                @Override
                public String getUniqueId() {
                    return entry.getUniqueId();
                }
                @Override
                public String getParentUniqueId() {
                    return entry.getParentUniqueId();
                }


                @Override
                public long getSize() {
                    return entry.getSize();
                }

            };

            // Entries that are already cached are enqueued with priority 10000
            Integer priority = null;
            
            if ( transferService.getCacheItem(transfer.getPath()) != null)
            {
                priority =  10000;
            }
            
            transferService.enqueueDownload(transfer, new TransferStarter(this, entry),
                    priority);
            transfers.add(transfer);
        }
    }

    /**
     * Checks each entry that is not cached yet to see if it's larger than the maximum file size
     *
     * @return whether any of the selected files is too large
     */
    private synchronized boolean hasOversizedEntry()
    {
        // Stops at the first uncached entry over the limit. isFileTooLarge has already reported
        // the error by then.
        for (Entry entry:entries)
        {
            // Entries that are already in the cache are skipped
           if (transferService.getCacheItem(PathUtils.buildPath(parentPath,entry))!=null)
            {
                continue;
            }
            else if (isFileTooLarge(entry.getSize()))
            {
                return true;
            }

        }
        return false;
    }

    /**
     * Checks whether the given size exceeds the max file size.
     *
     * @param size - in bytes
     * @return - whether the size exceeds the max file size
     */
    private synchronized boolean isFileTooLarge(long size) {
        // The limit is transferService.getMaxFileSize(), and a size equal to it passes: with a limit
        // of 1000, 1000 passes and 1001 fails. limitExceeded is shared with isCacheExceeded. Once
        // either method reports, both return false on every later call, so only the first breach
        // is shown.
        if (limitExceeded || size <= transferService.getMaxFileSize())
        {
            return false;
        }
        else {
            limitExceeded = true;
            log.log(LogLevel.INFO, "Failing due to file being larger than max file size");
            UiExceptionHandler.handleExceptionWithMessage(activity, "file_too_large", null);
            return true;
        }
    }

    /**
     * Checks whether the number of bytes exceeds the max cache size.
     *
     * @param size - in bytes
     * @return - whether the size exceeds the max cache size
     */
    synchronized boolean isCacheExceeded(long size) {
        // The request fails when size is larger than the cache size, transferService.getTotalSize().
        // It then cancels every transfer and dismisses the progress dialog before reporting.
        if (limitExceeded || size <= transferService.getTotalSize())
        {
            return false;
        }
        else {
            limitExceeded = true;
            log.log(LogLevel.INFO, "Failing open out due to max cache size being exceeded");
            cancelTransfers();
            UiExceptionHandler.handleExceptionWithMessage(activity, "download_failed_exceeds_cache",
                    null);
            return true;
        }
    }

    /**
     * Each completion adds one URI. The share call is made once, when the count matches the number
     * of entries.
     */
    private void addAcquiredFile(Uri acquiredUri)
    {
        acquiredUris.add(acquiredUri);

        // If we've acquired all, dismiss the progress dialog and share
        if (acquiredUris.size() == entries.size())
        {
            log.log(LogLevel.DEBUG, "Files acquired for sharing!");
            progressDialog.dismiss();
            FileBrowserUtils.shareFiles(activity, acquiredUris);
        }
    }

    /**
     * Listener factory handed to enqueueDownload. The listener it creates is attached to the item
     * and also returned.
     */
    static class TransferStarter implements ListenerFactory<TransferItem> {
        final OpenOutDialog dialog;
        final Entry entry;

        TransferStarter(OpenOutDialog dialog, Entry entry) {
            this.dialog = dialog;
            this.entry = entry;
        }

        @Override
        public com.quanoren.aw.android.fts.TransferListener create(TransferItem newItem) {

            TransferListener listener = new TransferListener(this, newItem);
            newItem.setListener(listener);
            return listener;

        }

        /**
         * Utility class to monitor progress of the transfer
         */
        static class TransferListener implements com.quanoren.aw.android.fts.TransferListener {

            final TransferStarter starter;
            final TransferItem item;
            /**
             * The size reported in onDownloadBegin, not the latest progress value. It is what
             * onComplete adds to completedBytes.
             */
            long bytesTransferred;
            /* the size of the item */
            long fileSize;

            /**
             * fileSize starts as the entry's expected size, which is removed from the dialog total
             * when the real size arrives.
             */
            TransferListener(TransferStarter starter, TransferItem item) {
                this.starter = starter;
                this.item = item;
                fileSize = starter.entry.getSize();
            }

            @Override
            public void onQueued() {
                onDownloadQueued();
            }

            @Override
            public void onBegin(long bytesTransferred, long totalBytesToTransfer) {
                onDownloadBegin(bytesTransferred, totalBytesToTransfer);
            }

            @Override
            public void onProgress(long bytesTransferred) {
                onDownloadProgress(bytesTransferred);
            }

            @Override
            public void onDownloadQueued() {

            }

            @Override
            public void onDownloadBegin(long bytesTransferred, long totalBytesToTransfer) {
                this.bytesTransferred = bytesTransferred;
                // Replace the entry's expected size with the reported one in the overall total
                starter.dialog.totalSize = starter.dialog.totalSize - fileSize + bytesTransferred;
                // As in hasOversizedEntry, a file already in the cache is not held to the maximum
                // file size. A file over it is not downloaded: its transfers are cancelled, as
                // isCacheExceeded does. Otherwise the cache check runs.
                if (starter.dialog.transferService.getCacheItem(item.getPath()) == null
                        && starter.dialog.isFileTooLarge(bytesTransferred))
                {
                    starter.dialog.cancelTransfers();
                }
                else
                {
                    starter.dialog.isCacheExceeded(starter.dialog.totalSize);
                }
            }

            @Override
            public void onDownloadProgress(long bytesTransferred) {
                // 100 * bytes is computed as a long before dividing, so large files do not
                // overflow int. For example, 400 completed plus 150 in progress out of 1000 gives
                // 55. A zero total (empty files) yields 0 rather than dividing by zero.
                int overallPercent = starter.dialog.totalSize != 0 ? (int)(100*(starter.dialog.completedBytes + bytesTransferred)/
                        starter.dialog.totalSize) : 0;
                // The progress dialog is a view, so the update is posted to the UI thread.
                starter.dialog.activity.runOnUiThread(new ProgressUpdater(this, overallPercent));
            }

            @Override
            public void onComplete(Uri localUri, Entry entry) {
                starter.dialog.completedBytes += bytesTransferred;
                // In open mode the progress dialog closes on the first completed file.
                if (starter.dialog.openOnComplete) {
                    dismissProgress();
                    FileBrowserUtils.openFile(starter.dialog.activity, localUri);
                } else {
                    starter.dialog.addAcquiredFile(localUri);
                }
            }

            @Override
            public void onFailed(Exception exception) {
                // Order: dismiss the progress dialog, cancel every transfer of this dialog, post
                // the error display, then notify the callback. The callback runs on the listener's
                // thread, not the UI thread.
                dismissProgress();

                // Cancel transfers since at least one has failed
                starter.dialog.transferService.cancelTransfers(starter.dialog.transfers);

                // If a cached file exists, display its details
                final CacheFile cached =
                        starter.dialog.transferService.getCacheItem(item.getPath());

                starter.dialog.activity.runOnUiThread(new ErrorNotifier(this, exception, cached));
                if (starter.dialog.callback != null)
                {
                    starter.dialog.callback.onError(exception);
                }
            }

            private void dismissProgress() {
                starter.dialog.activity.runOnUiThread(new DialogDismisser(this));
            }

            /**
             * Updates the progress dialog with the provided value
             */
            static class ProgressUpdater implements Runnable {

                final TransferListener listener;
                final int progress;

                ProgressUpdater(TransferListener listener, int progress) {
                    this.listener = listener;
                    this.progress = progress;
                }

                @Override
                public void run() {
                    // A value of 0 keeps the indeterminate bar. Any positive value switches to
                    // determinate for good.
                    if (listener.starter.dialog.progressDialog.isIndeterminate() && progress > 0) {
                        listener.starter.dialog.progressDialog.setIndeterminate(false);
                    }
                    listener.starter.dialog.progressDialog.setProgress(progress);
                }
            }

            static class ErrorNotifier implements Runnable {

                final TransferListener listener;
                final Exception exception;
                final CacheFile cacheFile;

                ErrorNotifier(TransferListener listener, Exception exception,
                              CacheFile cacheFile) {
                    this.listener = listener;
                    this.exception = exception;
                    this.cacheFile = cacheFile;
                }

                @Override
                public void run() {

                    // Authentication errors go to the general handler. A cached copy is offered
                    // only when a single entry was selected. All other cases get a plain failure
                    // message.
                    if (exception instanceof AuthenticationException) {
                        UiExceptionHandler.handleException(listener.starter.dialog.activity,
                                exception);
                    } else if (cacheFile != null &&
                            listener.starter.dialog.entries.size() == 1) {
                        new ViewCacheFileDialog(listener.starter.dialog.activity,
                                cacheFile, exception).show();
                    } else {
                        String errorMsg = UiExceptionHandler.getErrorMessage(
                                listener.starter.dialog.activity, exception);

                        MessageDialog msgDialog = new MessageDialog(
                                listener.starter.dialog.activity,
                                listener.starter.dialog.activity.getString(
                                        R.string.openOutDialog_downloadFailed, errorMsg), false);
                        msgDialog.show();
                    }
                }
            }

            static class DialogDismisser implements Runnable {

                final TransferListener listener;

                DialogDismisser(TransferListener listener) {
                    this.listener = listener;
                }

                @Override
                public void run() {
                    listener.starter.dialog.progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Creates an ErrorCallback object to handle reloading the folder contents if the folder no
     * longer exists.
     *
     * @param activity The folder browser activity.
     * @param callback The object handling reloading the folder contents.
     * @return The error callback object.
     */
    public static ErrorCallback createErrorCallback(
            final AppCompatActivity activity, final FolderCreatedCallback callback) {

        // Only FolderNotFoundException triggers a reload, posted to the UI thread because onError
        // may run elsewhere. Other errors are ignored here.
        return new ErrorCallback() {

            @Override
            public void onError(Exception error) {
                if (error instanceof FolderNotFoundException) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFolderCreated();
                        }
                    });
                }
            }
        };
    }
}
