/*
 * Lets a request report one transfer's start, size and progress to its caller, and ask the caller
 * whether a connection failure may be retried.
 */
package com.quanoren.aw.android.api.cache;

/**
 * Receives the progress of one transfer from the request that runs it.
 */
public interface ProgressCallback
{
    /**
     * The transfer has started and its total size is known.
     */
    void onBegin(long totalBytes, long bytesTransferred);

    void onProgress(long bytesTransferred);

    /**
     * Whether a transfer that failed on the connection may be tried again.
     */
    boolean canRetry();
}
