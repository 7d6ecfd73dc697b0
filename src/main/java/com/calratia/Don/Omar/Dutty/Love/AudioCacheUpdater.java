/*
 * Marks one URI as downloaded in a cache map and saves that map, running in the foreground that
 * the saver's onCreate sets up. It prefers the map AudioCacheService holds, so a live map sees the
 * change. Otherwise it loads the file into a new map first.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer current: SET_DOWNLOADED
 * marks KEY as cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file's) and saves that file, answering SAVED or ERROR with the request's extras. It runs in the
 * foreground like the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.KEY");
        AudioCacheMap map = null;
        if ("com.calratia.Don.Omar.Dutty.Love.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
          && null != name && null != key) {
            map = AudioCacheService.findMap(name);
            if (null == map) {
                map = new AudioCacheMap(null);
                try {
                    // No other code holds this flag, so the load reads the whole file.
                    map.load(this, name, new CancelFlag());
                } catch (FileNotFoundException e) {
                    // a file not written yet starts empty
                } catch (IOException e) {
                    // A file that exists but cannot be read is not overwritten, and the reply is
                    // ERROR.
                    map = null;
                }
            }
        }
        if (null != map) {
            map.setPath(key, intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.PATH"));
            map.setFlag(key, true);
            // The status is set last, so its listener, if the live map has one, already sees the
            // new path and flag.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        }
        // The reply copies every extra of the request, so the receiver gets the KEY and PATH it
        // asked about.
        send("com.calratia.Don.Omar.Dutty.Love.AudioCacheUpdater.broadcast.", save(map, name), new Intent().putExtras(intent));
    }
}
