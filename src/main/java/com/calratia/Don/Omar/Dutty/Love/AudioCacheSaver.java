/*
 * Saves a registered cache map to its file, one request at a time, on the IntentService worker
 * thread. onHandleIntent looks up the map in AudioCacheService by the FILENAME extra. save()
 * writes the map and turns the outcome into a boolean, and send() broadcasts that outcome locally
 * with the file name attached. The updater subclass reuses save and send with its own action
 * prefix.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered for FILENAME to that file, answering SAVED or
 * ERROR. It is started with ContextCompat.startForegroundService, so it goes to the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.calratia.Don.Omar.Dutty.Love.extra.FILENAME";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any intent is handled, because a service started with
        // startForegroundService must call startForeground soon or the system stops it.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
          .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String name = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent();
        reply.putExtra(EXTRA_FILENAME, name);
        send("com.calratia.Don.Omar.Dutty.Love.AudioCacheSaver.broadcast.", save(AudioCacheService.findMap(name), name), reply);
    }

    final boolean save(AudioCacheMap map, String name) {
        // There is nothing to write when no map is registered under the name, and the reply is
        // then ERROR.
        if (null == map)
            return false;
        try {
            map.save(this, name);
            return true;
        } catch (IOException e) {
            // A write failure is only printed, and the caller receives false.
            e.printStackTrace();
            return false;
        }
    }

    final void send(String prefix, boolean saved, Intent reply) {
        // Example: a prefix ending in broadcast. with saved set to true gives an action ending in
        // broadcast.SAVED.
        reply.setAction(prefix + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
