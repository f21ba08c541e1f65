/*
 * Declares the audio cache keyed by item uri: lookups, path helpers, and setters for status, path,
 * progress and completion. StatusListener hears of status changes. AudioCacheMap is the
 * implementation.
 */
package com.evnotro.gharsenikaltehi;

import com.evnotro.gharsenikaltehi.CacheItem.CacheItemState;

/**
 * The audio cache: the state, target path and progress of each item, by its uri.
 */
interface CacheStore
{
    /**
     * Registered through setListener; AudioCacheMap holds one listener at a time and calls it from
     * setStatus.
     */
    interface StatusListener
    {
        void onStatusChanged(String itemUri, CacheItemState state);
    }
    
    void setListener(StatusListener listener);
    
    boolean containsItem(String itemUri);
    
    boolean isDownloaded(String itemUri);
    
    CacheItemState getStatus(String itemUri);
    
    String getTargetPath(String itemUri);
    
    String getFileName(String itemUri);
    
    String getCacheDirPath();
    
    CacheItem getItem(String itemUri);
    
    String generatePath(String itemUri);
    
    void setItemStatusWithProgress(String itemUri, int percentage, CacheItemState status);
    
    void setStatus(String itemUri, CacheItemState status);
    
    void setTargetPath(String itemUri, String targetPath);
    
    void setProgress(String itemUri, int percentage);
    
    void setDownloadComplete(String itemUri, boolean downloadComplete);
}
