/*
 * Base for items of the transfer service. Subclasses give the path and may override the ids, size
 * and progress; the listener is set from outside.
 */
package com.quanoren.aw.android.fts;

/**
 * A file to transfer, and the listener attached for it. The transfer service calls the unique id
 * of the file its "directory" and the unique id of its parent its "name".
 */
public abstract class TransferItem
{
    private TransferListener listener;

    public abstract String getPath();

    public String getUniqueId()
    {
        // Null unless a subclass supplies one, so getDirectory is null too.
        return null;
    }

    public String getParentUniqueId()
    {
        return null;
    }

    public String getDirectory()
    {
        return getUniqueId();
    }

    public String getName()
    {
        return getParentUniqueId();
    }

    public long getSize()
    {
        // Zero by default, so an item with no size weighs nothing in a batch.
        return 0L;
    }

    /**
     * The item's weight in a batch's progress: its size until the transfer reports one.
     */
    public long getProgress()
    {
        return getSize();
    }

    public TransferListener getListener()
    {
        return listener;
    }

    public void setListener(TransferListener listener)
    {
        this.listener = listener;
    }
}
