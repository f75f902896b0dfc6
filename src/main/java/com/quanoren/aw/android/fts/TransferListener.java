/*
 * One method per transfer event. The upload and download triples mirror each other, and onComplete
 * or onFailed ends the transfer.
 */
package com.quanoren.aw.android.fts;

import android.net.Uri;

import com.quanoren.aw.appserver.shared.resource.Entry;

/**
 * Hears the events of one transfer: an upload (queued, begin, progress), a download (queued, begin,
 * progress), and its end.
 */
public interface TransferListener
{
    void onQueued();

    void onBegin(long totalBytes, long bytesTransferred);

    void onProgress(long bytesTransferred);

    void onDownloadQueued();

    void onDownloadBegin(long totalBytes, long bytesTransferred);

    void onDownloadProgress(long bytesTransferred);

    /**
     * @param uri   The file Uri of the local copy, relative to the cache folder.
     * @param entry The transferred file.
     */
    void onComplete(Uri uri, Entry entry);

    void onFailed(Exception e);
}
