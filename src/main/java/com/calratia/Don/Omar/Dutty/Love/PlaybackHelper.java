package com.calratia.Don.Omar.Dutty.Love;

/**
 * Declares only a nested listener that takes a key and a CacheItem state.
 */
public interface PlaybackHelper {
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
