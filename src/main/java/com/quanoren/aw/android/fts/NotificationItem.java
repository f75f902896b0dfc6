/*
 * Holds a favourite download's path, unique ids, state and progress in plain mutable fields with
 * setters. getKey normalizes the path on each call. getProgress returns the stored value instead
 * of TransferItem's size-based default.
 */
package com.quanoren.aw.android.fts;

import com.quanoren.hashing2.DomainNames;

/**
 * An item of the batch notification: a favourite being downloaded, with its state and its weight
 * in the notification's progress.
 */
public class NotificationItem extends TransferItem
{
    /**
     * Upload and download states, each queued and then in progress, plus the two end states.
     */
    public enum ItemState
    {
        UP_QUEUED, UP_PROGRESS, DOWN_QUEUED, DOWN_PROGRESS, COMPLETE, FAILED
    }

    private String path;
    private String uniqueId;
    private String parentUniqueId;
    /**
     * Starts at 0, so until it is set the item adds nothing to the batch's progress.
     */
    private long progress;
    /**
     * New items start queued for download.
     */
    private ItemState state = ItemState.DOWN_QUEUED;

    /**
     * The normalized path, as the transfer service keys its items.
     */
    public String getKey()
    {
        // Recomputed on each call, so it follows a later setPath.
        return DomainNames.normalize(path);
    }

    @Override
    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    @Override
    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    @Override
    public String getParentUniqueId()
    {
        return parentUniqueId;
    }

    public void setParentUniqueId(String parentUniqueId)
    {
        this.parentUniqueId = parentUniqueId;
    }

    @Override
    public long getProgress()
    {
        return progress;
    }

    public void setProgress(long progress)
    {
        this.progress = progress;
    }

    public ItemState getState()
    {
        return state;
    }

    public void setState(ItemState state)
    {
        this.state = state;
    }
}
