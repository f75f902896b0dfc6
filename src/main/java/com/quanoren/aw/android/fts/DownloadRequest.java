/*
 * Downloads a path into the cache, with up to three tries. execute calls download, which calls
 * fetch. fetch looks up the cached copy, asks the server with that copy's version, and lets the
 * consumer write the body into a new cache file kept in the file field; download discards that
 * file if anything fails. A retry happens only on ConnectionException before any progress was
 * begun, so a caller never sees onBegin twice. cancel may come from another thread and is checked
 * both in the copy loop and after the request returns.
 */
package com.quanoren.aw.android.fts;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.cache.CacheManager;
import com.quanoren.aw.android.api.cache.ProgressCallback;
import com.quanoren.aw.android.api.error.CancelledException;
import com.quanoren.aw.android.api.exception.ConnectionException;
import com.quanoren.aw.android.api.exception.CopyException;
import com.quanoren.aw.android.api.rest.FileResponseHeaders;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.cache.CacheFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads one file into the cache through RestWrapper.downloadFile. The version of the complete
 * copy, if any, is sent as the etag; when the server answers that it is unchanged, that copy is the
 * result. A new copy is written IN_PROGRESS and closed when the whole body has arrived.
 */
public class DownloadRequest
{
    /**
     * Counts every try, the first included: with 3, a connection that fails each time is tried
     * three times and the third ConnectionException is thrown.
     */
    private static final int MAX_ATTEMPTS = 3;

    private final HcpAnywhereApplication app;
    private final CacheManager cacheManager;
    private final String path;
    private final String uniqueId;
    private final String parentUniqueId;
    private final ProgressCallback callback;
    private final Integer timeout;
    /**
     * Volatile because cancel is called from a thread other than the one running the copy loop.
     */
    private volatile boolean cancelled = false;
    /**
     * Set once onBegin has been reported and never reset, so no retry is made after that.
     */
    private boolean begun = false;
    /**
     * Kept as a field so that the anonymous consumer can set it and download can discard it on
     * failure.
     */
    private CacheFile file;

    /**
     * @param timeout The timeout of the request, or null for the default. Files that are already
     *                cached are given a short one, so that their copy is offered soon when the
     *                server can't be reached.
     */
    public DownloadRequest(HcpAnywhereApplication app, CacheManager cacheManager, String path,
                           String uniqueId, String parentUniqueId, ProgressCallback callback,
                           Integer timeout)
    {
        this.app = app;
        this.cacheManager = cacheManager;
        this.path = path;
        this.uniqueId = uniqueId;
        this.parentUniqueId = parentUniqueId;
        this.callback = callback;
        this.timeout = timeout;
    }

    public CacheFile execute() throws Exception
    {
        for (int attempt = 1; ; attempt++)
        {
            try
            {
                return download();
            }
            catch (ConnectionException e)
            {
                // Any other exception type leaves at once. A ConnectionException is rethrown when
                // cancelled, once the download has begun, on the third attempt, or when the
                // callback refuses a retry.
                if (cancelled || begun || attempt >= MAX_ATTEMPTS || !callback.canRetry())
                    throw e;
            }
        }
    }

    /**
     * Stops the download; execute then fails with CancelledException.
     */
    public void cancel()
    {
        cancelled = true;
    }

    private CacheFile download() throws Exception
    {
        // Clears the file of an earlier attempt, so a failure before the consumer runs discards
        // nothing.
        file = null;
        try
        {
            return fetch();
        }
        catch (final Exception e)
        {
            // A copy that was started but not completed is dropped.
            if (file != null)
                cacheManager.discard(file);
            throw e;
        }
    }

    private CacheFile fetch() throws Exception
    {
        final CacheFile cached = cacheManager.getItem(path);
        final Integer status = new RestWrapper(app).downloadFile(path, cached != null ? cached.getVersion() : null,
                                                                 new RestWrapper.ContentConsumer()
        {
            @Override
            public void consume(FileResponseHeaders headers, InputStream input) throws CopyException
            {
                // The cache file is created from the response headers, so its length, times,
                // version and share level are the server's.
                file = cacheManager.openFile(path, headers.getLength(), headers.getFileModTime(),
                                             headers.getFileVersion(), uniqueId, parentUniqueId,
                                             headers.getShareLevel());
                begin(headers.getLength());
                try
                {
                    final OutputStream out = new FileOutputStream(cacheManager.getLocalFile(file));
                    try
                    {
                        final byte[] buffer = new byte[8192];
                        long total = 0;
                        int count;
                        // Stops early on cancel. The partial file is then closed, and fetch throws
                        // CancelledException, which makes download discard it.
                        while (!cancelled && (count = input.read(buffer)) != -1)
                        {
                            out.write(buffer, 0, count);
                            total += count;
                            callback.onProgress(total);
                        }
                    }
                    finally
                    {
                        out.close();
                    }
                }
                catch (final IOException e)
                {
                    throw new CopyException(e);
                }
            }
        }, timeout);

        // Progress is begun with the cached copy's byte count so the callback still sees onBegin.
        // The comparison unboxes status, hence the null check first.
        if (status != null && status == 304 && cached != null)
        {
            // The cached copy is current.
            begin(cached.getUploadedBytes());
            return cached;
        }
        if (cancelled)
            throw new CancelledException("Canceled by user");
        // Makes the complete download the path's cache copy and returns it.
        return cacheManager.closeFile(file);
    }

    private void begin(long totalBytes)
    {
        // Guards onBegin so it fires at most once per request, whether from the body or from the
        // 304 case.
        if (!begun)
        {
            begun = true;
            callback.onBegin(totalBytes, 0L);
        }
    }
}
