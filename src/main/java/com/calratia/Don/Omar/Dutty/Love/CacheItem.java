/*
 * Mutable record of one cached URI: its state, file path, whether it is kept, and its total. The
 * fields are volatile, so writes from one thread are visible to others.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * One entry of an AudioCacheMap: where the URI's file is, its state, whether it is held in the
 * cache, and its total.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * empty() always returns this one shared instance, so writing to its public fields would
     * change every empty() result.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public volatile CacheState state = CacheState.NONE;
    public volatile boolean persistent;
    public volatile String filePath = "";
    public volatile int total;

    public static CacheItem empty() {
        return EMPTY;
    }
}
