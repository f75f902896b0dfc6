/*
 * Reads the content up to three times: once to hash it, once as the upload body through
 * ProgressStream, and once to copy it into a new cache file. The source is the file at the Uri's
 * path, or the UTF-8 bytes of the text when the Uri is null. Cancellation is a volatile flag:
 * ProgressStream turns it into an IOException mid-upload, and execute turns that into
 * CancelledException. The cache is written only after the server returns the new Entry, using that
 * entry's version and ids.
 */
package com.quanoren.aw.android.fts;

import android.net.Uri;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.cache.CacheManager;
import com.quanoren.aw.android.api.cache.ProgressCallback;
import com.quanoren.aw.android.api.error.CancelledException;
import com.quanoren.aw.android.api.error.MissingFileException;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.appserver.shared.resource.Entry;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Uploads one file through RestWrapper.uploadFile: the local copy at the given file Uri, or the
 * shared text when there is none, with its size, SHA-384 hash, times and the base version it
 * replaces. The uploaded content then becomes the complete cache copy of the path.
 */
public class UploadRequest
{
    private final HcpAnywhereApplication app;
    private final CacheManager cacheManager;
    private final String path;
    private final String baseVersion;
    private final Uri uri;
    private final String text;
    private final ProgressCallback callback;
    private volatile boolean cancelled = false;

    /**
     * @param baseVersion The version being overwritten, or null for a new file.
     * @param uri         The file Uri of the local copy, or null to upload text.
     * @param contentType The content type; the server is sent none.
     * @param text        The shared text to upload when uri is null.
     */
    public UploadRequest(HcpAnywhereApplication app, CacheManager cacheManager, String path,
                         String baseVersion, Uri uri, String contentType, String text,
                         ProgressCallback callback)
    {
        this.app = app;
        this.cacheManager = cacheManager;
        this.path = path;
        this.baseVersion = baseVersion;
        this.uri = uri;
        this.text = text;
        this.callback = callback;
    }

    /**
     * The version that the pending upload replaces, shown for it in listings.
     */
    public String getBaseVersion()
    {
        return baseVersion;
    }

    /**
     * Stops the upload; execute then fails with CancelledException.
     */
    public void cancel()
    {
        cancelled = true;
    }

    public CacheFile execute() throws Exception
    {
        // Only the Uri's path is used, so it must be a file Uri.
        final File source = uri != null ? new File(uri.getPath()) : null;
        // The text is encoded once and reused for every pass.
        final byte[] content = source == null ? text.getBytes(Charset.forName("UTF-8")) : null;
        // Fails before anything is sent when the local copy is gone or is a directory.
        if (source != null && !source.isFile())
            throw new MissingFileException("Local copy missing: " + uri);

        final long size = source != null ? source.length() : content.length;
        // The same time is sent for all three time arguments; text takes the current time.
        final long time = source != null ? source.lastModified() : System.currentTimeMillis();
        final String hash;
        // The hash needs a full pass first because it is passed to uploadFile before the body is
        // streamed.
        InputStream in = open(source, content);
        try
        {
            hash = DigestUtils.sha384Hex(in);
        }
        finally
        {
            in.close();
        }

        // Begun with the full size, before the first byte is sent.
        callback.onBegin(size, 0L);
        final Entry entry;
        in = new ProgressStream(open(source, content));
        try
        {
            entry = new RestWrapper(app).uploadFile(path, hash, size, time, time, time, baseVersion, false, in);
        }
        catch (final Exception e)
        {
            // A cancel makes ProgressStream throw, and that failure, whatever form it reaches here
            // in, is reported as a cancel.
            if (cancelled)
                throw new CancelledException("Canceled by user");
            throw e;
        }
        finally
        {
            in.close();
        }
        // Catches a cancel that came after the last read, when the upload itself still succeeded.
        if (cancelled)
            throw new CancelledException("Canceled by user");

        // The uploaded content is now the server's version of the path.
        final CacheFile file = cacheManager.openFile(path, size, time, entry.getVersion(), entry.getUniqueId(),
                                                     entry.getParentUniqueId(), entry.getShareLevel());
        try
        {
            in = open(source, content);
            final OutputStream out = new FileOutputStream(cacheManager.getLocalFile(file));
            try
            {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
                in.close();
            }
        }
        catch (final IOException e)
        {
            // A copy that failed midway is dropped so that no partial file stays in the cache.
            cacheManager.discard(file);
            throw e;
        }
        return cacheManager.closeFile(file);
    }

    private static InputStream open(File source, byte[] content) throws IOException
    {
        return source != null ? new FileInputStream(source) : new ByteArrayInputStream(content);
    }

    /**
     * Reports the bytes read by the upload, and ends it once cancelled.
     */
    private class ProgressStream extends FilterInputStream
    {
        private long total = 0L;

        ProgressStream(InputStream in)
        {
            super(in);
        }

        @Override
        public int read() throws IOException
        {
            final byte[] one = new byte[1];
            // Goes through the array read so the cancel check and progress apply here too. The
            // mask turns a signed byte into 0 to 255, so byte -1 gives 255 and stays apart from
            // the end-of-stream -1.
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException
        {
            // Checked before each read, so a cancel takes effect at the next buffer.
            if (cancelled)
                throw new IOException("Upload cancelled");
            final int count = super.read(buffer, offset, length);
            // End of stream (-1) and empty reads add nothing to the total.
            if (count > 0)
            {
                total += count;
                callback.onProgress(total);
            }
            return count;
        }
    }
}
