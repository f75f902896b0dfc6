/*
 * A single callback, given the path of each newly queued transfer.
 */
package com.quanoren.aw.android.fts;

/**
 * Told when a transfer is queued for a path.
 */
public interface TransferCallback
{
    void onChanged(String path);
}
