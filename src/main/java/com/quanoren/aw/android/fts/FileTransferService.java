/*
 * Runs a bound Android service that keeps a local file cache filled by queued downloads and
 * uploads, and reports their progress through notifications and registered observers. Clients get
 * the service through LocalBinder and enqueue work. Each normalized path maps to one QueueItem,
 * which holds the current DownloadRequest or UploadRequest and the TransferListener callbacks
 * waiting on it. Downloads are submitted to a TaskQueue as comparable TransferTask objects, and
 * uploads run on a one-thread executor. When an upload ends while download callbacks still wait, a
 * download is chained on the same QueueItem. The service lock guards the queue map, observers and
 * notification states, and each QueueItem guards itself.
 */
package com.quanoren.aw.android.fts;

import static com.quanoren.aw.commons.util.PathUtils.getName;
import static com.quanoren.aw.commons.util.PathUtils.getParent;
import static com.quanoren.hashing2.DomainNames.normalize;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.util.AndroidRuntimeException;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.ApiManager;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.cache.CacheManager;
import com.quanoren.aw.android.api.cache.ProgressCallback;
import com.quanoren.aw.android.api.error.AbortException;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.error.BlacklistedExtensionException;
import com.quanoren.aw.android.api.error.CancelledException;
import com.quanoren.aw.android.api.error.MissingFileException;
import com.quanoren.aw.android.api.exception.NotFoundException;
import com.quanoren.aw.android.api.exception.SessionExpiredException;
import com.quanoren.aw.android.api.exception.TransferException;
import com.quanoren.aw.android.api.rest.RestConstants;
import com.quanoren.aw.android.cache.CacheEntry;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.fts.NotificationItem.ItemState;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.common.concurrent.TaskQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

import sg.edu.nus.nbox.R;

public class FileTransferService extends Service
{
    private static final TaggedLogger LOG = TaggedLogger.forTag("FTS");
    /**
     * Created in onCreate and closed in onDestroy; every DownloadRequest and UploadRequest built
     * here receives this same instance, as do the size and entry queries below.
     */
    private CacheManager cacheManager;
    /**
     * Returned from onBind, so clients in the same process reach the service object directly
     * through getService.
     */
    private final LocalBinder binder = new LocalBinder();

    /**
     * Notifications tracking and display
     */
    private NotificationManager notificationManager;
    /**
     * Counter for notification ids, starting at 0; the batch ProgressNotifier takes one id when it
     * is built in onCreate and each startUpload takes the next.
     */
    private final AtomicInteger notificationIds = new AtomicInteger();
    private ProgressNotifier progressNotifier;
    private enum NotificationState { NOTIFICATION_PROGRESS, NOTIFICATION_COMPLETE }
    /**
     * Notifications still counted against the limit of 50 checked by isNotificationLimitReached;
     * entries are only added while the system allows notifications and are removed by
     * onNotificationAction. Guarded by lock.
     */
    private final Map<Integer, NotificationState> notificationStates = Maps.newHashMap();

    /**
     * A queue of pending downloads.
     */
    private TaskQueue<TransferTask, CacheFile> downloadQueue = new TaskQueue<TransferTask, CacheFile>(1);

    /**
     * An executor to manage a single upload thread.
     */
    private ExecutorService uploadExecutor = Executors.newFixedThreadPool(1);

    /**
     * Queue state tracking
     */
    private final Object lock = new Object();
    /**
     * Keyed by normalize(path), so differently written forms of one path share a single QueueItem;
     * every read and write happens under lock.
     */
    private final Map<String, QueueItem> queueItems = Maps.newHashMap();
    /**
     * Observers told by path, through onChanged, after each download or upload is enqueued;
     * guarded by lock and copied before being called.
     */
    private final Set<TransferCallback> listeners = Sets.newHashSet();

    /**
     * Builds the cache manager from the ApiManager's directory and database name, creates the
     * notification channel where required, clears old notifications, builds the batch notifier and
     * starts listening for cache preference changes.
     */
    @Override
    public void onCreate()
    {
        final Context ctx = getApplicationContext();
        LOG.log(LogLevel.INFO, "FTS onCreate");
        final ApiManager apiManager = ApiManager.getInstance(ctx);
        cacheManager = new CacheManager(ctx, apiManager.getCacheDirectory(), apiManager.getCacheDatabaseName());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both the batch notifier and the upload notifications post with this channel id, and
            // Android O and later drop notifications that name no existing channel.
            final NotificationChannel channel = new NotificationChannel("file_transfer_channel_id", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // queueItems starts empty in a new service instance, so any notification still shown from
        // an earlier instance would have no transfer behind it.
        notificationManager.cancelAll();
        // Built after the channel exists; its constructor takes a notification id and records it
        // as in progress.
        progressNotifier = new ProgressNotifier();
        // preferenceListener pushes later cacheSize and maxFileSize changes into the cache
        // manager.
        apiManager.registerPreferenceListener(preferenceListener);
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it; transfers
     * live only as long as the process and its bindings.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        LOG.log(LogLevel.INFO, "FTS onStartCommand");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        LOG.log(LogLevel.INFO, "FTS onBind");
        return binder;
    }

    /**
     * Shuts down the upload executor so it takes no new tasks, then closes the cache database.
     */
    @Override
    public void onDestroy()
    {
        LOG.log(LogLevel.INFO, "FTS onDestroy: closing DB");
        uploadExecutor.shutdown();
        cacheManager.close();
    }

    /**
     * Runs when the app's task is removed; only the notifications are cleared, and queued
     * transfers are not cancelled here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        LOG.log(LogLevel.INFO, "FTS onTaskRemoved: canceling notifications");
        notificationManager.cancelAll();
    }

    /**
     * Gives bound clients in the same process a direct reference to the running service.
     */
    public class LocalBinder extends Binder
    {
        public FileTransferService getService()
        {
            return FileTransferService.this;
        }
    }

    /**
     * Queues a download.
     * If a download for the same path is in progress, a callback will be attached to it.
     * @param item The TransferItem for the download.
     * @param factory The factory for creating the download listener
     * @param priority The priority handed to the download request, or null for none.
     */
    public <T extends TransferItem> void enqueueDownload(final T item,
                                                         final ListenerFactory<T> factory,
                                                         Integer priority)
    {
        // The listener is built before the lock is taken; for batch items the factory also stores
        // the listener on the item, so it can later be found by detachCallbacks and
        // cancelTransfers.
        final TransferListener listener = factory.create(item);
        final String path = item.getPath();
        Set<TransferCallback> callbacks;
        // Lookup and insertion happen within one hold of lock, so two concurrent calls for the
        // same path end up with one QueueItem and one DownloadRequest.
        synchronized (lock)
        {
            // find if there is something in the queue already
            final QueueItem queueItem = queueItems.get(normalize(path));
            if (queueItem != null)
            {
                LOG.log(LogLevel.DEBUG, "adding downloader callback for %s", path);
                // An existing item, whether it is downloading or uploading, gains this listener as
                // a background callback; addCallback replays the item's current state to it, and
                // if the item is uploading, needsDownload later starts a download for it.
                queueItem.addCallback(listener, true);
            }
            else
            {
                LOG.log(LogLevel.DEBUG, "queueing downloader %s", path);
                // queue it up
                final QueueItem qItem = new QueueItem(path, listener, false);
                // The request reports to a fresh ProgressListener of the item, and a null priority
                // is passed through unchanged.
                final DownloadRequest task = new DownloadRequest((HcpAnywhereApplication)getApplication(), cacheManager,
                                                                 item.getPath(),
                                                                 item.getDirectory(),
                                                                 item.getName(),
                                                                 qItem.createDownloadListener(),
                                                                 priority);
                // The request is attached before it is submitted, so downloadTask already equals
                // it when TransferTask.run reports back; reports from any other task are ignored
                // by onDownloadComplete and onDownloadFailed.
                qItem.attachDownload(task);
                queueItems.put(normalize(path), qItem);
                downloadQueue.submit(createTask(task, qItem));
            }
            // The observers are copied while locked and called after release, so onChanged runs
            // without holding lock.
            callbacks = copyListeners();
        }
        notifyListeners(path, callbacks);
    }

    public CacheFile updateUniqueIds(final String path, final String uniqueId, final String parentUniqueId)
    {
        return cacheManager.updateUniqueIds(path, uniqueId, parentUniqueId);
    }

    /**
     * Drops the keys from the cache and from the batch notifier, then detaches their callbacks,
     * which can cancel their downloads.
     */
    public void removeTransfers(Set<String> keys)
    {
        progressNotifier.removeTransfers(keys);
    }

    public void removeTransfer(String key)
    {
        removeTransfers(Collections.singleton(key));
    }

    /**
     * The lookup runs under the notifier's monitor, as ProgressNotifier.findUploadItem shows.
     */
    public CacheEntry getUploadItem(final String path, final String uniqueId, final String parentUniqueId)
    {
        return progressNotifier.findUploadItem(path, uniqueId, parentUniqueId);
    }

    public boolean isCached(String path) {

        return cacheManager.isCached(path);
    }

    /**
     * Download multiple items in one update and one notification
     * @param items The items to transfer
     */
    public void enqueueTransfers(final Collection<TransferItem> items)
    {
        // Each item gets a cache entry and, when its key is not tracked yet, a NotificationItem
        // whose callback enqueues a download.
        progressNotifier.addTransfers(items);
    }

    public void loadExistingTransfers()
    {
        // Rebuilds notifier items from every cache entry and enqueues a download for each item
        // that is newly tracked or had finished.
        progressNotifier.loadExisting();
    }

    /**
     * Upload a file
     *
     * @param path        The target path (includes filename)
     * @param uri         The Uri of the file location
     */
    public void startUpload(final String path,
                            final String baseVersion,
                            final Uri uri,
                            final String contentType,
                            final String text) throws TransferException
    {
        // The limit is only checked while the system allows notifications; with them off,
        // setNotificationState records nothing, so the count does not grow. Example: with 50
        // notifications tracked, the next call throws TransferException and nothing is queued.
        if (areNotificationsEnabled() && isNotificationLimitReached()) {
            throw new TransferException("Exceeds the notifications limit");
        }
        // buildUploadNotification runs first, so a new id is taken and its state recorded even
        // when the path already has a QueueItem.
        queueUpload(buildUploadNotification(path),
                    path,
                    baseVersion,
                    uri,
                    contentType,
                    text);
    }

    /**
     * Queue an upload, canceling any ongoing tasks for the same path.
     */
    protected void queueUpload(final TransferListener listener,
                               final String path,
                               final String baseVersion,
                               final Uri uri,
                               final String contentType,
                               final String text)
    {
        Set<TransferCallback> callbacks;
        synchronized (lock)
        {
            // An existing item is ended rather than replaced: finish(false, ...) fails and cancels
            // any current upload and cancels the download task, but leaves download callbacks
            // registered without notifying them, so needsDownload can start a fresh download after
            // the new upload.
            QueueItem qItem = queueItems.get(normalize(path));
            if (qItem != null)
            {
                LOG.log(LogLevel.DEBUG, "canceling ongoing tasks for %s", path);
                qItem.finish(false, new AbortException());
            }
            else
            {
                LOG.log(LogLevel.DEBUG, "adding uploader %s", path);
                // A new item holds the listener as its uploader and starts in UP_QUEUED.
                qItem = new QueueItem(path, listener, true);
                queueItems.put(normalize(path), qItem);
            }
            final UploadRequest task = new UploadRequest((HcpAnywhereApplication)getApplication(),
                                                         cacheManager, path, baseVersion,
                                                         uri, contentType,
                                                         text,
                                                         qItem.createUploadListener());
            // attachUpload throws IllegalStateException if another upload is still attached; for
            // an existing item the finish step above has already cleared it.
            qItem.attachUpload(task, listener);
            // The executor has one thread, so uploads run one at a time in submission order.
            uploadExecutor.submit(createUploadTask(task, qItem));
            callbacks = copyListeners();
        }
        notifyListeners(path, callbacks);
    }

    /**
     * Observers are kept until removeListener is called; each receives onChanged(path) after every
     * enqueue.
     */
    public void addListener(TransferCallback listener)
    {
        synchronized (lock)
        {
            listeners.add(listener);
        }
    }

    public void removeListener(TransferCallback listener)
    {
        synchronized (lock)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Attaches a listen-only callback to each item that already has a queue entry; items without
     * one are skipped and no download is started. Callbacks added with isBackground false go to
     * pendingCallbacks and do not keep a download alive.
     */
    public <T extends TransferItem> void registerCallbacks(Collection<T> items,
                                                           ListenerFactory<T> factory)
    {
        synchronized (lock)
        {
            for (final T item : items)
            {
                final QueueItem queueItem = queueItems.get(normalize(item.getPath()));
                if (queueItem != null) {
                    LOG.log(LogLevel.DEBUG, "Callback registered for %s", queueItem.getKey());
                    queueItem.addCallback(factory.create(item), false);
                }
            }
        }
    }

    /**
     * Remove any callbacks in-progress for the given items.
     */
    public <T extends TransferItem> void detachCallbacks(Collection<T> items)
    {
        // Uses the listener stored on each item, so only items whose listener was recorded can be
        // detached. Removing the uploader fails and cancels the upload, and removing the last
        // background callback cancels the download; the queue entry itself stays in the map.
        synchronized (lock)
        {
            for (final T item : items)
            {
                final TransferListener listener = item.getListener();
                if (listener == null)
                    continue;

                final QueueItem queueItem = queueItems.get(normalize(item.getPath()));
                if (queueItem == null)
                    continue;

                queueItem.removeCallback(listener);
            }
        }
    }

    /**
     * Cancel any callbacks in-progress for the given items
     */
    public <T extends TransferItem> void cancelTransfers(Collection<T> items)
    {
        // Like detachCallbacks, but it also drops the queue entry once no background callback and
        // no uploader remain, so a later enqueue for the path starts a new download.
        synchronized (lock)
        {
            for (final T item : items)
            {
                final TransferListener listener = item.getListener();
                if (listener == null)
                {
                    LOG.log(LogLevel.INFO, "cancel: did not find callback for %s", item.getPath());
                    continue;
                }
                final QueueItem qItem = queueItems.get(normalize(item.getPath()));
                LOG.log(LogLevel.DEBUG, "cancel: found qItem %s for path %s", qItem, item.getPath());
                if (LOG.isLoggable(LogLevel.DEBUG))
                    LOG.log(LogLevel.DEBUG, "cancel: found qItem " + qItem + " for item " + item.getPath());

                if (qItem != null)
                {
                    qItem.removeCallback(listener);
                    // Example: a batch item whose ItemCallback was the only background callback;
                    // removeCallback cancels the download, hasCallbacks then returns false, and
                    // with no uploader the entry is removed.
                    if (!qItem.hasCallbacks() && !qItem.hasUploader())
                    {
                        if (LOG.isLoggable(LogLevel.DEBUG))
                            LOG.log(LogLevel.DEBUG, "cancel: removing qItem " + qItem + " for item " + item.getPath());
                        queueItems.remove(normalize(item.getPath()));
                    }
                }
            }
        }
    }

    /**
     * finish(true, ...) fails an active upload first, so notifyFinished, finding no uploader,
     * tells both the background and the pending callbacks; the tasks are then cancelled and the
     * entry is dropped.
     */
    public void abortTransfers(Set<String> paths)
    {
        synchronized (lock)
        {
            // Finish and remove the queue items
            for (String path : paths)
            {
                final QueueItem qItem = queueItems.get(normalize(path));
                if (qItem != null)
                {
                    qItem.finish(true, new CancelledException("Canceled by user"));
                    queueItems.remove(normalize(path));
                }
            }
        }
    }

    /**
     * With noCallbacks true the background and pending callbacks receive e; with false only an
     * active uploader is told. The entries stay in queueItems, and resetCache clears the map
     * itself.
     */
    public void finishAll(boolean noCallbacks, AnywhereException e) {
        synchronized(lock) {
            for (final QueueItem item : queueItems.values()) {
                item.finish(noCallbacks, e);
            }
        }
    }

    /**
     * Get the entries currently being uploaded from a given directory
     */
    public List<Entry> getUploadingEntries(final String directory)
    {
        // Builds placeholder entries for active uploads whose parent directory, normalized, equals
        // the given one. Example: for "/a", uploads to "/a/x.txt" and "/a/b/y.txt" give only
        // x.txt. Each carries LOCAL_ENTRY_VERSION, the file name, the upload's base version and
        // zero sizes.
        final List<Entry> entries = new ArrayList<Entry>();
        synchronized (lock)
        {
            final String dirPath = normalize(directory);
            final Iterator<Map.Entry<String, QueueItem>> entryIterator = queueItems.entrySet().iterator();
            while (entryIterator.hasNext())
            {
                final Map.Entry<String, QueueItem> entry = entryIterator.next();
                final String path = entry.getKey();
                final QueueItem item = entry.getValue();
                if (item.hasUploader()
                        && dirPath.equals(normalize(getParent(path))))
                {
                    // This is null for an upload that replaces no version.
                    final String baseVersion = item.getUploadBaseVersion();
                    try
                    {
                        entries.add(Entry.create(RestConstants.LOCAL_ENTRY_VERSION,
                                                 Entry.EntryType.FILE, null, null, getName(path), baseVersion, null, 0L, 0L, 0L, "",
                                                 false, true, false, null, null, 0L, false, "", ""));
                    }
                    catch (final ResourceJsonException e)
                    {
                        // The unchecked exception ends the listing, and lock is released as it
                        // leaves the synchronized block.
                        throw new AndroidRuntimeException("Unexpected ResourceJsonException creating Entry", e);
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Turns each cache entry into one Entry; the cache manager is read without the service lock.
     */
    public List<Entry> getFavoriteEntries()
    {
        List<Entry> entries = new LinkedList<Entry>();
        for (CacheEntry entry : cacheManager.listEntries()) {
            // An entry without a cache file is listed as a placeholder built from its path and
            // unique ids.
            if (entry.getFile() != null) {
                entries.add(entry.getFile().toEntry());
            } else {
                try {
                    entries.add(Entry.create(RestConstants.LOCAL_ENTRY_VERSION, Entry.EntryType.FILE, null, null,
                                             entry.getPath(), null, null, 0L, 0L, 0L, "", false, true, false, null, null,
                                             0L, false,
                                             entry.getUniqueId(), entry.getParentUniqueId()));
                } catch (ResourceJsonException e) {
                    throw new AndroidRuntimeException("Unexpected ResourceJsonException creating Entry", e);
                }
            }
        }
        return entries;
    }

    public List<CacheEntry> getCacheItems()
    {
        return cacheManager.listEntries();
    }


    public CacheFile getCacheItem(String path)
    {
        return cacheManager.getItem(path);
    }

    public long getTotalSize()
    {
        return cacheManager.getTotalSize();
    }

    public long getUsedSize()
    {
        return cacheManager.getUsedSize();
    }

    public long getMaxFileSize()
    {
        return cacheManager.getMaxFileSize();
    }

    /**
     * getPendingSize takes true for the bytes waiting to upload and false for those waiting to
     * download.
     */
    public long getPendingUploadSize()
    {
        return cacheManager.getPendingSize(true);
    }

    public long getPendingDownloadSize()
    {
        return cacheManager.getPendingSize(false);
    }

    public void clearCompleted()
    {
        cacheManager.removeCompleted();
    }

    /**
     * Finishes all transfers, clears the cache and sets the cache size (200mb) and the max file size (10mb)
     * back to their defaults.
     */
    public void resetCache()
    {
        // Holding lock across finishAll and the clear keeps new enqueues from landing between
        // failing the items and emptying the map; callbacks and uploaders receive a
        // SessionExpiredException.
        synchronized (lock)
        {
            final AppSettings settings = AppSettings.getInstance(getApplicationContext());
            finishAll(true, new SessionExpiredException(settings.getApiVersion()));
            queueItems.clear();
            cacheManager.clearAll();
            cacheManager.removeCompleted();
            // 209715200 is 200 × 1024 × 1024 bytes, the same default preferenceListener uses for
            // cacheSize.
            cacheManager.setCacheSize(209715200L);
            // 10485760 is 10 × 1024 × 1024 bytes, the same default preferenceListener uses for
            // maxFileSize.
            cacheManager.setMaxFileSize(10485760L);
        }
        // Runs after lock is released and removes the batch notification and every upload
        // notification.
        notificationManager.cancelAll();
    }

    private Set<TransferCallback> copyListeners()
    {
        // Every caller holds lock, so the copy is a consistent snapshot that can be iterated after
        // the lock is released.
        return new HashSet(listeners);
    }

    /**
     * Static and lock-free; it receives the snapshot taken by copyListeners.
     */
    private static void notifyListeners(String path,
                                            Set<TransferCallback> listeners)
    {
        for (TransferCallback listener : listeners)
        {
            listener.onChanged(path);
        }
    }

    /**
     * Wraps one DownloadRequest for the download queue. compareTo returns a negative value when
     * this task has a caller's callback and the other task is silent, so a queue that sorts by it
     * serves user-facing downloads before batch downloads.
     */
    private class TransferTask implements Comparable, Callable
    {
        final DownloadRequest downloadTaskRef;
        final QueueItem qItem;

        @Override
        public Object call()
        {
            return run();
        }

        @Override
        public int compareTo(Object o)
        {
            return compareByPriority(((TransferTask)o));
        }

        TransferTask(final DownloadRequest downloadTask, final QueueItem qItem)
        {
            this.downloadTaskRef = downloadTask;
            this.qItem = qItem;
        }

        /**
         * Try to download the file.
         */
        public CacheFile run()
        {
            CacheFile result = null;
            try
            {
                Exception error = null;
                try
                {
                    // execute runs the whole transfer on the queue's thread; the exception is kept
                    // so the queue entry is still removed below.
                    result = this.downloadTaskRef.execute();
                }
                catch (final Exception e)
                {
                    error = e;
                }

                // The entry is removed before the item is told, so a callback that reacts to
                // completion by enqueuing the same path gets a new QueueItem. lock is released
                // before the item's monitor is taken.
                synchronized (lock)
                {
                    LOG.log(LogLevel.DEBUG, "Removing queueItem for %s", qItem.getKey());
                    queueItems.remove(normalize(qItem.getKey()));
                }

                // Both handlers ignore the report when downloadTaskRef is no longer the item's
                // current task, for example after removeCallback or finish cancelled it.
                if (error == null)
                {
                    LOG.log(LogLevel.DEBUG, "Download complete for %s", qItem.getKey());
                    qItem.onDownloadComplete(result, downloadTaskRef);
                }
                else
                {
                    LOG.log(LogLevel.ERROR, "Download failed for %s", error, qItem.getKey());
                    qItem.onDownloadFailed(error, downloadTaskRef);
                }
            }
            catch (final Throwable t)
            {
                LOG.log(LogLevel.ERROR, "Unexpected Throwable in Download thread", t);
                return null;
            }
            return result;
        }

        /**
         * Only silence matters. Example: an all-ItemCallback (silent) task compared with one that
         * has a caller's listener returns 1, the reverse returns -1, and two of the same kind
         * return 0. An item with no background callbacks counts as silent.
         */
        public int compareByPriority(TransferTask t)
        {
            final boolean thisSilent = qItem.isSilent();

            final boolean otherSilent = t.qItem.isSilent();

            if (thisSilent == otherSilent)
            {
                return 0;
            }

            return !thisSilent ? -1 : 1;
        }
    }

    /**
     * Whether a QueueItem is queued or running, for an upload or a download; addCallback replays
     * it to callbacks that join late.
     */
    public enum QueueState
    {
        UP_QUEUED, UP_PROGRESS, DOWN_QUEUED, DOWN_PROGRESS
    }

    /**
     * NOTE: All methods accessing these objects *must* synchronize on instances of this class. These objects are heavily
     * intertwined and require consistent access.
     */
    private class QueueItem
    {
        /**
         * The path as passed by the first enqueue, not normalized; the service map looks it up
         * with normalize(key).
         */
        private final String key;
        /**
         * The single upload listener; null when no upload is active, which hasUploader and
         * getCallbacks rely on.
         */
        private TransferListener uploader;
        /**
         * Background callbacks: while any remain, a download is wanted. Removing the last one
         * cancels the download, and needsDownload starts one after an upload if some remain.
         */
        private Set<TransferListener> downloadCallbacks = new HashSet<TransferListener>();
        /**
         * Listen-only callbacks: they hear every event but never keep a download alive, and only
         * removeCallback takes them out.
         */
        private Set<TransferListener> pendingCallbacks = new HashSet<TransferListener>();
        /**
         * Set to a queued state by the constructor and the attach methods, and moved to a progress
         * state by ProgressListener.onBegin; completion and failure leave it unchanged.
         */
        private QueueState state;
        private DownloadRequest downloadTask;
        private UploadRequest uploadTask;
        /**
         * Byte count of the last forwarded progress event; it throttles onProgress, is replayed to
         * late callbacks and is reset to 0 when an upload ends.
         */
        private long lastProgress = 0L;
        /**
         * Each is the listener handed to the current request; replacing or releasing one cancels
         * the old one, so a superseded request's events are dropped.
         */
        private ProgressListener uploadListener;
        private ProgressListener downloadListener;
        /**
         * totalBytes and transferredBytes hold the counts reported at begin; later progress goes
         * to lastProgress instead, and addCallback replays all three.
         */
        private long totalBytes = 0L;
        private long transferredBytes = 0L;

        /**
         * The first callback becomes either the uploader or a background download callback, and
         * the state is set to match.
         */
        public QueueItem(String key, TransferListener callback, boolean upload)
        {
            this.key = key;
            if (upload)
            {
                this.uploader = callback;
                this.state = QueueState.UP_QUEUED;
            }
            else
            {
                this.downloadCallbacks.add(callback);
                this.state = QueueState.DOWN_QUEUED;
            }
        }

        public synchronized String getKey()
        {
            return key;
        }

        /**
         * Also used to chain a download after an upload; resets the state to DOWN_QUEUED and tells
         * every current callback that the download is queued.
         */
        public synchronized void attachDownload(DownloadRequest downloadRequest)
        {
            downloadTask = downloadRequest;
            state = QueueState.DOWN_QUEUED;
            for (final TransferListener callback : getCallbacks())
            {
                callback.onDownloadQueued();
            }
        }

        /**
         * An uploader equal to the one already held is accepted, which is how the uploader set by
         * the constructor gets its first task. Any other uploader, or any existing task, throws.
         */
        public synchronized void attachUpload(final UploadRequest uploadTask, final TransferListener uploader)
        {
            if (this.uploadTask != null || (this.uploader != null && ! uploader.equals(this.uploader)))
                throw new IllegalStateException("Attempted to start upload with existing upload. uploadTask: "+this.uploadTask+
                        " uploader: "+this.uploader);

            this.uploadTask = uploadTask;
            this.uploader = uploader;

            this.state = QueueState.UP_QUEUED;
            for (final TransferListener callback : getCallbacks())
            {
                callback.onQueued();
            }
        }

        /**
         * Add a callback notified on transfer events. When the last callback added with isBackground set is removed,
         * the download is canceled.
         * @param callback The callback to add
         * @param isBackground If true, the callback keeps the download alive; otherwise it only listens.
         */
        public synchronized void addCallback(final TransferListener callback,
                                             final boolean isBackground)
        {
            if (isBackground)
            {
                downloadCallbacks.add(callback);
            }
            else
            {
                pendingCallbacks.add(callback);
            }

            LOG.log(LogLevel.DEBUG, "addCallback %s queueState: %s", key, state);
            // Bring the new callback up to date with the current state
            switch (state)
            {
                case UP_QUEUED:
                    callback.onQueued();
                    break;
                case UP_PROGRESS:
                    callback.onBegin(totalBytes, transferredBytes);
                    callback.onProgress(lastProgress);
                    break;
                case DOWN_QUEUED:
                    callback.onDownloadQueued();
                    break;
                case DOWN_PROGRESS:
                    callback.onDownloadBegin(totalBytes, transferredBytes);
                    callback.onDownloadProgress(lastProgress);
                    break;
            }
        }

        /**
         * The cases are tried in order. The uploader is failed and cancelled. Removing the last
         * background callback tells the pending callbacks, unless an upload is running, and
         * cancels the download; the removed callback itself is not told. Removing one of several
         * background callbacks lets the download continue, and the pending-set removal is then a
         * no-op.
         */
        public synchronized void removeCallback(final TransferListener callback)
        {
            if (callback.equals(uploader))
            {
                LOG.log(LogLevel.DEBUG, "canceling upload for %s", key);
                failUpload(new CancelledException());
            }
            else if (downloadCallbacks.remove(callback) && downloadCallbacks.isEmpty())
            {
                LOG.log(LogLevel.DEBUG, "canceling download for %s", key);
                notifyFinished(new CancelledException("Canceled by user"));
                // The item stays in the service map; cancelTransfers removes it afterwards, while
                // detachCallbacks does not.
                releaseTasks();
            }
            else
            {
                LOG.log(LogLevel.DEBUG, "removing listener for %s", key);
                pendingCallbacks.remove(callback);
                // Let the download finish normally
            }
        }

        /**
         * An active upload is failed first, so notifyFinished, finding no uploader, also reaches
         * the pending callbacks; tasks are cancelled last.
         */
        public synchronized void finish(boolean noCallbacks, AnywhereException e) {
            if (hasUploader()) {
                failUpload(e);
            }
            if (noCallbacks) {
                notifyFinished(e);
            }
            releaseTasks();
        }

        /**
         * Cancelling the previous listener drops late events from a superseded request; each new
         * request gets its own listener.
         */
        public synchronized ProgressCallback createDownloadListener()
        {
            if (downloadListener != null)
            {
                downloadListener.cancel();
            }
            downloadListener = new ProgressListener();
            return downloadListener;
        }

        public synchronized ProgressCallback createUploadListener()
        {
            if (uploadListener != null)
            {
                uploadListener.cancel();
            }
            uploadListener = new ProgressListener();
            return uploadListener;
        }

        /**
         * A result from a replaced or cancelled task is ignored. Otherwise every callback, pending
         * ones included, gets the file Uri and entry, and the background set is cleared so
         * needsDownload turns false.
         */
        public synchronized void onDownloadComplete(CacheFile result, DownloadRequest task)
        {
            if (!task.equals(downloadTask))
            {
                LOG.log(LogLevel.INFO, "Ignoring download complete from canceled task");
                return;
            }

            // The request must have reported onBegin before finishing; otherwise the state is
            // still DOWN_QUEUED and this throws.
            if (!state.equals(QueueState.DOWN_PROGRESS))
                throw new IllegalStateException("Download complete reported when not in progress");

            final Uri downloadUri = Uri.fromFile(new File(result.getLocalPath()));
            final Entry entry = result.toEntry();
            for (final TransferListener callback : getCallbacks())
            {
                callback.onComplete(downloadUri, entry);
            }
            this.downloadCallbacks.clear();
            downloadTask = null;
        }

        /**
         * The uploader is told first and then cleared. If background callbacks still wait with no
         * download attached, the remaining callbacks hear that a download is queued, and doUpload
         * then starts it. Otherwise they receive the upload's Uri and entry as completion.
         */
        public synchronized void onUploadComplete(CacheFile result, UploadRequest task)
        {
            if (!task.equals(uploadTask))
            {
                LOG.log(LogLevel.INFO, "Ignoring upload complete from canceled task");
                return;
            }

            if (!state.equals(QueueState.UP_PROGRESS))
                throw new IllegalStateException("Upload complete reported when not in progress");

            final Uri uploadUri = Uri.fromFile(new File(result.getLocalPath()));
            final Entry entry = result.toEntry();
            this.uploader.onComplete(uploadUri, entry);
            uploader = null;
            if (needsDownload())
            {
                for (final TransferListener callback : getCallbacks())
                {
                    callback.onDownloadQueued();
                }
            }
            else
            {
                for (final TransferListener callback : getCallbacks())
                {
                    callback.onComplete(uploadUri, entry);
                }
            }
            lastProgress = 0L;
            uploadTask = null;
        }

        public synchronized void onDownloadFailed(Exception e, DownloadRequest task)
        {
            if (!task.equals(downloadTask))
            {
                LOG.log(LogLevel.INFO, "Ignoring download failed from canceled task");
                return;
            }

            LOG.log(LogLevel.DEBUG, "notify download failed for %s queue State: %s", key, state);
            // A failure is accepted while still queued, since a request can fail before it reports
            // onBegin.
            if (!state.equals(QueueState.DOWN_PROGRESS) && !state.equals(QueueState.DOWN_QUEUED))
                throw new IllegalStateException("Download failed reported when not in progress and not queued");

            final List<TransferListener> callbacks = getCallbacks();
            if (!callbacks.isEmpty()) {
                LOG.log(LogLevel.DEBUG, "notify download failed for %s", key);
                for (final TransferListener callback : callbacks) {
                    callback.onFailed(e);
                }
            }
            else {
                LOG.log(LogLevel.DEBUG, "notify download failed for %s Found no callbacks", key);
            }
            this.downloadCallbacks.clear();
        }

        /**
         * The uploader and task are cleared before others are told, so getCallbacks no longer
         * includes the uploader.
         */
        public synchronized void onUploadFailed(Exception e, UploadRequest task)
        {
            if (!task.equals(uploadTask))
            {
                LOG.log(LogLevel.INFO, "Ignoring upload failed from canceled task");
                return;
            }

            LOG.log(LogLevel.DEBUG, "notify upload failed for %s queue State: %s", key, state);
            if (!state.equals(QueueState.UP_PROGRESS) && !state.equals(QueueState.UP_QUEUED))
                throw new IllegalStateException("Upload failed reported when not in progress or queued");

            LOG.log(LogLevel.DEBUG, "notify upload failed for %s", key);
            this.uploader.onFailed(e);
            uploader = null;
            uploadTask = null;
            // If the upload fails, and there is no download, notify other callbacks
            if (!needsDownload())
            {
                for (final TransferListener callback : getCallbacks())
                    callback.onFailed(e);
            }
            lastProgress = 0L;
        }

        /**
         * True when someone waits for a download but none is attached, as after an upload ends or
         * after releaseTasks cancelled the download.
         */
        public synchronized boolean needsDownload()
        {
            return !downloadCallbacks.isEmpty() && downloadTask == null;
        }

        public synchronized boolean hasCallbacks()
        {
            // Only background callbacks count; pending listeners and the uploader are ignored.
            return !downloadCallbacks.isEmpty();
        }

        /**
         * True when there are no background callbacks or all of them are batch ItemCallbacks;
         * pending callbacks are not checked.
         */
        public synchronized boolean isSilent()
        {
            for (final TransferListener c : this.downloadCallbacks)
            {
                if (!(c instanceof ProgressNotifier.ItemCallback))
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns a copy, so a callback that adds or removes callbacks while being notified does
         * not disturb the loop. The order is background, then pending, then the uploader.
         */
        private List<TransferListener> getCallbacks()
        {
            final List<TransferListener> ret = new ArrayList<TransferListener>(
                    downloadCallbacks.size() + pendingCallbacks.size() + 1);
            ret.addAll(downloadCallbacks);
            ret.addAll(pendingCallbacks);
            if (hasUploader())
                ret.add(uploader);
            return ret;
        }

        /**
         * Pending callbacks are skipped while an upload is active.
         */
        private void notifyFinished(AnywhereException e)
        {
            for (final TransferListener callback : downloadCallbacks)
                callback.onFailed(e);
            if (!hasUploader())
                for (final TransferListener callback : pendingCallbacks)
                    callback.onFailed(e);
        }

        /**
         * Cancels the download request and its progress listener and forgets both; the upload side
         * is handled by failUpload.
         */
        private void releaseTasks()
        {
            if (downloadTask != null)
            {
                downloadTask.cancel();
                downloadTask = null;
            }
            if (downloadListener != null)
            {
                downloadListener.cancel();
                downloadListener = null;
            }
        }

        /**
         * Expects an uploader; finish checks hasUploader first and removeCallback only calls it
         * when the callback equals the uploader.
         */
        private void failUpload(Exception e)
        {
            uploader.onFailed(e);
            uploader = null;
            if (uploadTask != null)
            {
                uploadTask.cancel();
                uploadTask = null;
            }
            if (uploadListener != null)
            {
                uploadListener.cancel();
                uploadListener = null;
            }

        }

        public boolean hasUploader() {
            return uploader != null;
        }

        /**
         * Null when no upload is active or the upload carries no base version.
         */
        public String getUploadBaseVersion() {
            final String baseVersion;
            if (hasUploader() && uploadTask.getBaseVersion() != null)
                baseVersion = uploadTask.getBaseVersion();
            else
                baseVersion = null;
            return baseVersion;
        }

        /*
         * Receives progress events from a transfer task and forwards them to the attached callbacks.
         */
        private class ProgressListener implements ProgressCallback
        {
            /**
             * Set when QueueItem replaces or releases this listener; each event checks it under
             * the item's monitor and is dropped once it is set.
             */
            private boolean cancelled = false;

            /**
             * Called when the transfer has started and the total expected bytes is known.
             */
            @Override
            public void onBegin(long totalBytes, long bytesTransferred)
            {
                // Moves a queued item to its progress state and forwards begin to every callback.
                // A begin in any other state, such as a second begin, throws
                // IllegalStateException.
                synchronized (QueueItem.this)
                {
                    if (cancelled)
                    {
                        return;
                    }

                    LOG.log(LogLevel.INFO, "QueueItem(%s).begin called in state %s", key, state);
                    switch (state)
                    {
                        case UP_QUEUED:
                            state = QueueState.UP_PROGRESS;
                            break;
                        case DOWN_QUEUED:
                            state = QueueState.DOWN_PROGRESS;
                            break;
                        default:
                            throw new IllegalStateException("Cannot begin while not queued. Current State: " + state);
                    }
                    QueueItem.this.totalBytes = totalBytes;
                    QueueItem.this.transferredBytes = bytesTransferred;

                    for (TransferListener callback : getCallbacks())
                    {
                        switch (state)
                        {
                            case UP_PROGRESS:
                                callback.onBegin(QueueItem.this.totalBytes, bytesTransferred);
                                break;
                            case DOWN_PROGRESS:
                                callback.onDownloadBegin(QueueItem.this.totalBytes, bytesTransferred);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onProgress(long bytesTransferred)
            {
                synchronized (QueueItem.this)
                {
                    if (cancelled)
                    {
                        return;
                    }
                    LOG.log(LogLevel.VERBOSE, "QueueItem(%s).setProgress(%d) called in state %s", key, bytesTransferred,
                            state);
                    // Throttles to steps of at least one percent of totalBytes. With totalBytes
                    // 1000, events at 10 and 20 pass and one at 15 after 10 is dropped. Below 100
                    // total bytes the threshold is 0, so every event passes.
                    if (bytesTransferred - lastProgress >= totalBytes / 100)
                    {
                        for (final TransferListener callback : getCallbacks())
                        {
                            switch (state)
                            {
                                case UP_PROGRESS:
                                    callback.onProgress(bytesTransferred);
                                    break;
                                case DOWN_PROGRESS:
                                    callback.onDownloadProgress(bytesTransferred);
                                    break;
                                default:
                                    throw new IllegalStateException("setProgress called with illegal state: " + state);
                            }
                        }
                        lastProgress = bytesTransferred;
                    }
                }
            }

            /**
             * Whether the transfer may be retried.
             */
            @Override
            public boolean canRetry()
            {
                // False only when no background callback waits on this item, the key is not
                // cached, and some other queue item in the service still has background callbacks.
                return hasCallbacks() || // Callbacks are waiting for this download
                        cacheManager.isCached(key) || // The file already exists in the cache.
                        !isUploading(); // No queue item has callbacks waiting
            }

            public void cancel()
            {
                synchronized (QueueItem.this)
                {
                    cancelled = true;
                }
            }
        }
    }

    /**
     * Drives the single batch notification for items from enqueueTransfers and
     * loadExistingTransfers. Its monitor guards items, added, failureMessage and both progress
     * counters. ItemCallback takes it for every event, and enqueueing into the service happens
     * only after leaving it.
     */
    private class ProgressNotifier
    {
        private Builder builder;
        private int notificationId;
        /**
         * Tracked items by NotificationItem key; showCompletion empties it once every item has
         * completed or failed.
         */
        private HashMap<String, NotificationItem> items;
        /**
         * Items added since the last registerAdded, whose downloads are still to be enqueued.
         */
        private List<NotificationItem> added = new ArrayList<NotificationItem>();
        private Context context;
        /**
         * The first failure text. A different text from a later failure turns it into the
         * "impossible message" value, which showCompletion replaces with an empty info line; it is
         * cleared once no item has failed.
         */
        private String failureMessage;
        /**
         * Byte counts of the current upload and download as last reported; each is reset on begin,
         * completion and failure.
         */
        private long uploadProgress;
        private long downloadProgress;

        public ProgressNotifier()
        {
            // One id serves the whole batch for the life of the service, and it is recorded as in
            // progress, so when notifications are enabled it counts toward the upload limit.
            this.notificationId = nextNotificationId();
            this.items = new HashMap<String, NotificationItem>();
            this.context = getApplicationContext();
            setNotificationState(notificationId, NotificationState.NOTIFICATION_PROGRESS);
        }

        /**
         * Adds items to the cache and starts tracking their transfer progress.
         */
        protected void addTransfers(final Collection<TransferItem> items)
        {
            synchronized (this)
            {
                for (final TransferItem item : items)
                {
                    final NotificationItem notificationItem = new NotificationItem();
                    notificationItem.setPath(item.getPath());
                    // The item's own progress value is what refreshNotification sums into the
                    // batch total.
                    notificationItem.setProgress(item.getProgress());
                    notificationItem.setUniqueId(item.getDirectory());
                    notificationItem.setParentUniqueId(item.getName());
                    // The cache entry is written even when the key is already tracked.
                    cacheManager.addEntry(item.getPath(),
                                          item.getDirectory(),
                                          item.getName());
                    // Only untracked keys go through updateItem, so an item already completed or
                    // failed here is not restarted; loadExisting does restart such items.
                    if (!this.items.containsKey(notificationItem.getKey()))
                    {
                        updateItem(notificationItem);
                    }
                }
            }
            // Runs after the monitor is released; see registerAdded.
            registerAdded();
        }

        /**
         * Starts tracking the progress of an item, removing it from the complete/failed list
         */
        protected void updateItem(final NotificationItem item)
        {
            synchronized (this)
            {
                final NotificationItem existing = this.items.get(item.getKey());
                if (existing == null)
                {
                    addItem(item);
                }
                else
                {
                    // A finished item is replaced and re-added so its download is enqueued again,
                    // a queued item only takes the new progress, and an item in progress is left
                    // as it is.
                    final ItemState state = existing.getState();
                    switch (state)
                    {
                        case FAILED:
                        case COMPLETE:
                            this.items.remove(item.getPath());
                            addItem(item);
                            break;
                        case UP_QUEUED:
                        case DOWN_QUEUED:
                            existing.setProgress(item.getProgress());
                            break;
                    }
                }
                // Clear failureMessage if no items are failed
                boolean hasFailed = false;
                // Example: after a retry replaces the only failed item, no FAILED item remains, so
                // the old failure text is dropped and a later summary does not show it.
                for (final NotificationItem value : items.values())
                {
                    if (value.getState() == ItemState.FAILED)
                    {
                        hasFailed = true;
                        break;
                    }
                }
                if (!hasFailed)
                {
                    this.failureMessage = null;
                }
            }
        }

        protected void loadExisting() {
            synchronized (this) {
                List<CacheEntry> entries = getCacheItems();
                if(!entries.isEmpty()) {
                    for (CacheEntry entry : entries) {
                        final NotificationItem item = new NotificationItem();
                        item.setPath(entry.getPath());
                        item.setUniqueId(entry.getUniqueId());
                        item.setParentUniqueId(entry.getParentUniqueId());
                        final CacheFile file = entry.getFile();
                        if (file != null) {
                            // Progress starts from the cached file's uploaded bytes, or from 0
                            // when the entry has no file.
                            item.setProgress(file.getUploadedBytes());
                        } else {
                            item.setProgress(0);
                        }
                        updateItem(item);
                    }
                }
            }
            // Enqueues the downloads for the items added above, after the monitor is released.
            registerAdded();
        }

        private void addItem(final NotificationItem item)
        {
            // The notification is refreshed right away with the new item counted, and the item
            // waits in added for registerAdded.
            items.put(item.getKey(), item);
            refreshNotification("");
            added.add(item);
        }

        /**
         * Registers the items added since the last call. Callers run it after they leave this
         * notifier's monitor: enqueueing takes the service lock and queue items, and a download
         * thread that holds its queue item waits for this notifier to report progress.
         */
        private void registerAdded()
        {
            final List<NotificationItem> registering;
            synchronized (this)
            {
                // The copy and clear happen under the monitor, so an item is registered only once
                // even when two callers run this at the same time.
                registering = new ArrayList<NotificationItem>(added);
                added.clear();
            }
            for (final NotificationItem item : registering)
            {
                registerCallback(item);
            }
        }

        protected void removeTransfers(Set<String> keys)
        {
            final List<NotificationItem> removedItems = new ArrayList<NotificationItem>();
            synchronized(this)
            {
                for (final String key : keys)
                {
                    // The cache entry is removed for every key, whether or not the notifier tracks
                    // it.
                    cacheManager.remove(key);
                    final NotificationItem removed = this.items.remove(normalize(key));
                    if (removed != null)
                    {
                        removedItems.add(removed);
                        refreshNotification("");
                    }
                }
            }
            // This removes each item's callback from its queue item, which cancels the download if
            // it was the last download callback. It runs outside this notifier's monitor, as
            // registerAdded does.
            cancelTransfers(removedItems);
        }

        protected CacheEntry findUploadItem(String path, String uniqueId, String parentUniqueId) {
            synchronized(this) {
                // Reads the cache under this notifier's monitor, so the read does not interleave
                // with addTransfers writing entries.
                return cacheManager.getUploadItem(path, uniqueId, parentUniqueId);
            }
        }

        private PendingIntent createActionIntent(String action)
        {
            final Intent updateAction = new Intent(context, NotificationReceiver.class);
            updateAction.putExtra("notification_id", notificationId);
            updateAction.setAction(action);
            // Tap and dismiss intents share notificationId as the request code but carry different
            // actions, so PendingIntent keeps them as two separate broadcasts to
            // NotificationReceiver.
            return PendingIntent.getBroadcast(context, notificationId, updateAction, PendingIntent.FLAG_IMMUTABLE);
        }

        private void refreshNotification(String info)
        {
            // The builder is created lazily and set to null after a completion with no failures,
            // so the next batch starts with a fresh builder.
            if (builder == null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(context, "file_transfer_channel_id");
                } else {
                    builder = new Notification.Builder(context);
                }
                builder.setOngoing(true).setSmallIcon(R.drawable.ic_notification)
                       .setContentIntent(createActionIntent("add_favorite"))
                       .setDeleteIntent(createActionIntent("delete_favorite"));
            }
            // Counts every item, the completed and failed ones, and sums their progress values.
            int max = 0;
            int failed = 0;
            int complete = 0;
            long totalProgress = 0;
            long finishedItemsProgress = 0;
            for (final NotificationItem item : items.values())
            {
                max++;
                totalProgress += item.getProgress();
                if (item.getState() == ItemState.COMPLETE)
                {
                    complete++;
                    finishedItemsProgress += item.getProgress();
                }
                else if (item.getState() == ItemState.FAILED)
                {
                    failed++;
                    finishedItemsProgress += item.getProgress();
                }
            }
            if (failed > 0)
            {
                builder.setSmallIcon(R.drawable.ic_notification_error);
            }
            // When every item has completed or failed the summary is shown instead; an empty map
            // also takes this path, since 0 equals 0 + 0.
            if (max == complete + failed)
            {
                showCompletion(max, complete, failed);
            }
            else
            {
                builder.setOngoing(true);
                builder.setContentTitle(context
                        .getString(R.string.downloadNotification_title, complete, max, failed));
                builder.setContentText(context.getString(R.string.downloadNotification_downloadingText));
                builder.setContentInfo(info);
                // No division by zero
                int progress = 0;
                if (totalProgress > 0) {
                    // Example: items with progress 400 and 600, the first complete and 300 bytes
                    // of the second downloaded, give (0 + 400 + 300) × 100 / 1000 = 70.
                    progress = (int)(((uploadProgress+finishedItemsProgress+downloadProgress) * 100) / totalProgress);
                }
                builder.setProgress(100, progress, false);
                notificationManager.notify(notificationId, builder.build());
            }
        }

        private void showCompletion(final int max,
                                    final int complete,
                                    final int failed)
        {
            // Clearing the map makes the next transfer start a new count; with no failures the
            // notification is removed, otherwise it becomes a dismissable summary.
            items.clear();
            if (failed <= 0)
            {
                notificationManager.cancel(notificationId);
                builder = null;
            }
            else
            {
                builder.setContentTitle(context.getString(R.string.downloadNotification_completeTitle, complete, failed));
                // In this branch failed is above zero, so when complete is 0, failed equals max;
                // one of the two texts is always set.
                if (complete > 0 && failed > 0)
                {
                    builder.setContentText(context.getString(R.string.downloadNotification_incompleteText));
                }
                else if (failed == max)
                {
                    builder.setContentText(context.getString(R.string.downloadNotification_failedText));
                }
                if (!"impossible message".equals(failureMessage))
                    builder.setContentInfo(failureMessage);
                else
                    builder.setContentInfo("");
                builder.setProgress(0, 0, false);
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                notificationManager.notify(notificationId, builder.build());
            }
        }

        private void registerCallback(final NotificationItem item)
        {
            // Starts a download for the item with no priority. The factory stores the ItemCallback
            // on the item, so cancelTransfers can find it later, and if the path is already queued
            // the callback joins that item as a background callback.
            enqueueDownload(item, new ListenerFactory<NotificationItem>()
            {
                @Override
                public TransferListener create(NotificationItem i)
                {
                    final ItemCallback callback = new ItemCallback(i);
                    i.setListener(callback);
                    return callback;
                }
            }, null);
        }

        /**
         * Maps transfer events onto the item's state and the shared progress counters under the
         * notifier's monitor, refreshing the notification each time. Being the only kind of
         * background callback makes a download silent in TransferTask ordering.
         */
        private class ItemCallback implements TransferListener
        {
            final NotificationItem item;

            ItemCallback(final NotificationItem item)
            {
                this.item = item;
            }

            @Override
            public void onQueued()
            {
                synchronized (ProgressNotifier.this)
                {
                    item.setState(ItemState.UP_QUEUED);
                    refreshNotification(context.getString(R.string.downloadNotification_queuedInfo));
                }
            }

            @Override
            public void onBegin(long totalBytes, long bytesTransferred)
            {
                synchronized (ProgressNotifier.this)
                {
                    item.setState(ItemState.UP_PROGRESS);
                    // The item's progress becomes its total size, which is the share
                    // refreshNotification adds to the denominator.
                    item.setProgress(totalBytes);
                    uploadProgress = 0;
                    refreshNotification(context.getString(R.string.downloadNotification_downloadingInfo));
                }
            }

            @Override
            public void onProgress(long bytesTransferred)
            {
                synchronized (ProgressNotifier.this)
                {
                    uploadProgress = bytesTransferred;
                    item.setState(ItemState.UP_PROGRESS);
                    refreshNotification(context.getString(R.string.downloadNotification_downloadingInfo));
                }
            }

            @Override
            public void onDownloadBegin(long totalBytes, long bytesTransferred)
            {
                synchronized (ProgressNotifier.this)
                {
                    item.setState(ItemState.DOWN_PROGRESS);
                    item.setProgress(totalBytes);
                    downloadProgress = 0;
                    refreshNotification(context.getString(R.string.downloadNotification_downloadingInfo));
                }
            }

            @Override
            public void onDownloadQueued()
            {
                synchronized (ProgressNotifier.this)
                {
                    item.setState(ItemState.DOWN_QUEUED);
                    refreshNotification(context.getString(R.string.downloadNotification_queuedInfo));
                }
            }

            @Override
            public void onDownloadProgress(long bytesTransferred)
            {
                synchronized (ProgressNotifier.this)
                {
                    downloadProgress = bytesTransferred;
                    item.setState(ItemState.DOWN_PROGRESS);
                    refreshNotification(context.getString(R.string.downloadNotification_downloadingInfo));
                }
            }

            @Override
            public void onComplete(Uri uri, Entry entry)
            {
                synchronized (ProgressNotifier.this)
                {
                    // Only an item in DOWN_PROGRESS clears the download counter; any other state
                    // clears the upload counter.
                    if (item.getState().equals(ItemState.DOWN_PROGRESS))
                        downloadProgress = 0;
                    else
                        uploadProgress = 0;
                    item.setState(ItemState.COMPLETE);
                    refreshNotification("");
                }
            }

            @Override
            public void onFailed(Exception e)
            {
                synchronized (ProgressNotifier.this)
                {
                    if (item.getState().equals(ItemState.DOWN_PROGRESS))
                        downloadProgress = 0;
                    else
                        uploadProgress = 0;
                    item.setState(ItemState.FAILED);
                    final String message;
                    if (e instanceof MissingFileException || e instanceof NotFoundException)
                    {
                        // The cache entry for a missing file is removed, so loadExisting does not
                        // bring the item back.
                        cacheManager.remove(item.getPath());
                        message = getString(R.string.downloadNotification_fileNotFound);
                    }
                    else if (e instanceof BlacklistedExtensionException)
                    {
                        message = getString(R.string.content_blacklist_one_extension, FilenameUtils.getExtension(item.getPath()));
                    }
                    else
                    {
                        message = UiExceptionHandler.getErrorMessage(context, e);
                    }
                    LOG.log(LogLevel.DEBUG, "transfer failed. Old message: %s new message: %s", failureMessage,
                            message);
                    // Example: two failures with the same text keep that text; two different texts
                    // store the sentinel, and showCompletion then shows no info line.
                    if (failureMessage == null)
                    {
                        failureMessage = message;
                    }
                    else if (!failureMessage.equals(message))
                    {
                        failureMessage = "impossible message";
                    }
                    refreshNotification("");
                }
            }
        }
    }

    private int nextNotificationId()
    {
        return notificationIds.getAndIncrement();
    }

    private NotificationState getNotificationState(int notificationId)
    {
        // onNotificationAction calls this while already holding lock, which works because Java
        // monitors are reentrant.
        synchronized (lock) {
            return notificationStates.get(notificationId);
        }
    }

    private void setNotificationState(int notificationId,
                                      NotificationState notificationState)
    {
        synchronized (lock) {
            // Nothing is recorded while the user has notifications turned off, so notifications
            // that are not shown do not fill the limit.
            if (areNotificationsEnabled()) {
                notificationStates.put(notificationId, notificationState);
            }
        }
    }

    public void onNotificationAction(int notificationId,
                                     String action)
    {
        // Frees a slot when the notification is dismissed ("delete"), or tapped ("click") after it
        // finished; a tap while still in progress keeps it counted.
        synchronized (lock) {
            if (action.equals("delete")
                    || (action.equals("click")
                        && getNotificationState(
                            notificationId) == NotificationState.NOTIFICATION_COMPLETE)) {
                notificationStates.remove(notificationId);
            }
        }
    }

    private boolean isNotificationLimitReached()
    {
        synchronized (lock) {
            // Counts every tracked notification, including the batch one when it was recorded; at
            // 50, startUpload refuses new uploads.
            return notificationStates.size() >= 50;
        }
    }

    private boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    private PendingIntent createPendingIntent(Context ctx, int notificationId, String currentDirectory, String action)
    {
        final Intent deleteFavorite = new Intent(ctx, NotificationReceiver.class);
        deleteFavorite.putExtra("notification_id", notificationId);
        deleteFavorite.setAction(action);
        // For a file in the root the parent is "/" and nothing is added. Otherwise the directory
        // travels as an extra and as a file: data Uri, which also makes intents for different
        // directories distinct.
        if (!currentDirectory.equals("/"))
        {
            LOG.log(LogLevel.DEBUG, "Notification %d parentDirectory: %s", notificationId, currentDirectory);
            deleteFavorite.putExtra("currentDirectory", currentDirectory);
            deleteFavorite.setData(Uri.parse("file://" + currentDirectory));
        }
        return PendingIntent.getBroadcast(ctx, notificationId, deleteFavorite, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates the per-upload notification together with the TransferListener that updates it, and
     * queueUpload attaches that listener as an uploader. Progress is shown as indeterminate, and
     * any download event throws.
     */
    private TransferListener buildUploadNotification(final String path)
    {
        final Context context = getApplicationContext();
        final String title = getName(path);
        final int notificationId = nextNotificationId();
        final String currentDirectory = getParent(path);
        LOG.log(LogLevel.DEBUG, "Notification %d created for %s", notificationId, path);
        final Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Builder(context, "file_transfer_channel_id");
        } else {
            //noinspection deprecation
            builder = new Builder(context);
        }
        builder.setOngoing(true).setContentTitle(context.getString(R.string.uploadNotification_title, title))
               .setTicker(context.getString(R.string.uploadNotification_ticker, title))
               .setContentText(context.getString(R.string.uploadNotification_uploadingText))
               .setSmallIcon(R.drawable.ic_notification)
               .setContentIntent(createPendingIntent(context, notificationId, currentDirectory, "click"))
               .setDeleteIntent(createPendingIntent(context, notificationId, currentDirectory, "delete"));

        // Recorded before the upload is queued, so it counts toward the limit until
        // onNotificationAction removes it.
        setNotificationState(notificationId, NotificationState.NOTIFICATION_PROGRESS);

        return new TransferListener()
        {
            private long lastProgress = 0L;

            @Override
            public void onQueued()
            {
            }

            @Override
            public void onBegin(final long totalBytes, final long bytesTransferred)
            {
                LOG.log(LogLevel.DEBUG, "Notification %d uploadBegin: %d", notificationId, totalBytes);
                lastProgress = totalBytes;
                builder.setContentText(context.getString(R.string.uploadNotification_uploadingText));
                builder.setContentInfo(context.getString(R.string.uploadNotification_uploadingInfo));
                // The progress bar is indeterminate, so onProgress has nothing to update.
                builder.setProgress(100, 0, true);
                notificationManager.notify(notificationId, builder.build());
            }

            @Override
            public void onProgress(final long bytesTransferred)
            {
                // The upload notification shows indeterminate progress
            }

            @Override
            public void onDownloadBegin(final long totalBytes, final long bytesTransferred)
            {
                throw new AndroidRuntimeException("No download allowed here");
            }

            @Override
            public void onDownloadQueued()
            {
                throw new AndroidRuntimeException("No download allowed here");
            }

            @Override
            public void onDownloadProgress(final long bytesTransferred)
            {
                throw new AndroidRuntimeException("No download allowed here");
            }

            @Override
            public void onComplete(final Uri uri, final Entry entry)
            {
                LOG.log(LogLevel.DEBUG, "Notification %d complete", notificationId);
                int text = R.string.uploadNotification_completeText;
                // On a conflict the title switches to the name of the returned entry and the text
                // says the upload ended in a conflict.
                if (entry.isConflict())
                {
                    builder.setContentTitle(
                            context.getString(R.string.uploadNotification_title, getName(entry.getName())));
                    text = R.string.uploadNotification_completeWithConflictText;
                }
                builder.setContentText(context.getString(text));
                builder.setContentInfo("");
                builder.setProgress(0, 0, false);
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                // Marked complete, so a later tap or dismissal frees its slot in
                // notificationStates.
                setNotificationState(notificationId, NotificationState.NOTIFICATION_COMPLETE);
                notificationManager.notify(notificationId, builder.build());
            }

            @Override
            public void onFailed(final Exception e)
            {
                // The failure text from UiExceptionHandler goes into the content text, and the
                // error icon replaces the normal one.
                LOG.log(LogLevel.DEBUG, "Notification %d failed", e, notificationId);
                final String message = UiExceptionHandler.getErrorMessage(context, e);
                builder.setContentTitle(context.getString(R.string.uploadNotification_failedTitle));
                builder.setContentText(context.getString(R.string.uploadNotification_failedText, message));
                builder.setContentInfo("");
                builder.setSmallIcon(R.drawable.ic_notification_error);
                builder.setProgress(0, 0, false);
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                setNotificationState(notificationId, NotificationState.NOTIFICATION_COMPLETE);
                notificationManager.notify(notificationId, builder.build());
            }
        };
    }

    private TransferTask createTask(final DownloadRequest downloadTask, final QueueItem qItem)
    {
        return new TransferTask(downloadTask, qItem);
    }

    /**
     * Wraps one UploadRequest for the upload executor. After reporting the outcome to the queue
     * item, it either chains a download for waiting callbacks or drops the queue entry.
     */
    private Callable<CacheFile> createUploadTask(final UploadRequest uploadTask, final QueueItem item)
    {
        return new Callable<CacheFile>()
        {
            @Override
            public CacheFile call()
            {
                return doUpload();
            }

            public CacheFile doUpload()
            {
                Exception error = null;
                CacheFile result = null;
                try
                {
                    try
                    {
                        result = uploadTask.execute();
                    }
                    catch (final Exception e)
                    {
                        error = e;
                        LOG.log(LogLevel.ERROR, "Failure to upload", error);
                    }

                    // The item is told under its own monitor, and lock is taken only afterwards,
                    // the same order as TransferTask.run.
                    if (error == null)
                    {
                        item.onUploadComplete(result, uploadTask);
                    }
                    else
                    {
                        item.onUploadFailed(error, uploadTask);
                    }
                    synchronized (lock)
                    {
                        // Example: a download for the path was requested while the upload ran, so
                        // downloadCallbacks is not empty and downloadTask is null, and a download
                        // for the key is queued.
                        if (item.needsDownload())
                        {
                            LOG.log(LogLevel.DEBUG, "Starting download after upload for %s", item.getKey());
                            // The directory and name of the chained download come from the
                            // finished upload's result, or are null when the upload failed.
                            final DownloadRequest downloadTask = new DownloadRequest(
                                    (HcpAnywhereApplication)getApplication(), cacheManager, item.getKey(),
                                    result != null ? result.getUniqueId() : null,
                                    result != null ? result.getParentUniqueId() : null, item.createDownloadListener(), null);
                            item.attachDownload(downloadTask);
                            downloadQueue.submit(createTask(downloadTask, item));
                        }
                        else if (!item.hasUploader())
                        {
                            LOG.log(LogLevel.DEBUG, "Removing queueItem for %s", item.getKey());
                            queueItems.remove(normalize(item.getKey()));
                        }
                    }
                }
                catch (final Throwable t)
                {
                    LOG.log(LogLevel.ERROR, "Unexpected Throwable in Upload thread", t);
                    result = null;
                }
                return result;
            }
        };
    }

    /**
     * Returns true as soon as any queue item has a background callback, whatever its transfer
     * kind; canRetry uses it.
     */
    private boolean isUploading()
    {
        synchronized (lock)
        {
            for (final QueueItem qItem : queueItems.values())
            {
                if (qItem.hasCallbacks())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies cache preference changes as they happen, using the same defaults that resetCache
     * restores; all other keys are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences
                                                                                            .OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
        {
            if ("cacheSize".equals(key))
            {
                cacheManager.setCacheSize(sharedPreferences.getLong("cacheSize", 209715200L));
            }
            else if ("maxFileSize".equals(key))
            {
                cacheManager.setMaxFileSize(
                        sharedPreferences.getLong("maxFileSize", 10485760L));
            }
        }
    };

}
