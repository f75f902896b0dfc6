/*
 * A factory that gives each transfer item the listener to attach to it.
 */
package com.quanoren.aw.android.fts;

/**
 * Makes the listener that the transfer service attaches for an item.
 */
public interface ListenerFactory<T extends TransferItem>
{
    TransferListener create(T item);
}
