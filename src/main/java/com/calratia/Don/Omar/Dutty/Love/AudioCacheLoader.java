/*
 * Loads an AudioCacheMap for a filename on the IntentService worker thread, registers it with
 * AudioCacheService, and reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR as a local broadcast.
 * The CancelFlag created for each request is passed into the load and is the only link to
 * onStartCommand and onDestroy, which set it from the main thread to stop that load. The
 * broadcasts copy the request's extras so receivers can match each result to its request.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    private static final String ACTION_CANCEL =
            "com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.action.CANCEL";
    private static final String EXTRA_FILENAME =
            "com.calratia.Don.Omar.Dutty.Love.extra.FILENAME";
    private static final String BROADCAST_CANCELLED =
            "com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_LOADED =
            "com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR =
            "com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each request; volatile because the main thread reads it in onStartCommand and
     * onDestroy while the worker thread assigns it.
     */
    private volatile CancelFlag cancelFlag;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelFlag != null) {
            cancelFlag.cancel();
            cancelFlag = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled on the main thread, ahead of the queue, so it reaches the load already
            // running; the intent is still queued afterwards and falls through to the ERROR
            // broadcast if it has no filename.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cancelFlag != null) {
                    cancelFlag.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename =
                intent.getStringExtra(EXTRA_FILENAME);

        // A null or empty filename skips loading and falls through to the ERROR broadcast at the
        // end.
        if (filename != null && filename.length() > 0) {
            // A fresh flag for each request, so a cancel applied to an earlier request does not
            // carry over.
            cancelFlag = new CancelFlag();
            try {
                AudioCacheMap mapForFile = new AudioCacheMap(null);
                mapForFile.load(this, filename, cancelFlag);
                // Process cancellation
                if (cancelFlag.isCancelled()) {
                    final Intent cancelledIntent =
                            new Intent();
                    cancelledIntent.setAction(BROADCAST_CANCELLED);
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        cancelledIntent.putExtras(intent.getExtras());
                    }
                    cancelledIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(cancelledIntent);
                    return;
                }
                // Registered before the LOADED broadcast so receivers can look the map up straight
                // away.
                AudioCacheService.registerMap(filename, mapForFile);
                final Intent intentLoaded =
                        new Intent();
                intentLoaded.setAction(BROADCAST_LOADED);
                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    intentLoaded.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(intentLoaded);
                return;
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass; the filename reaches receivers
                // through the copied extras.
                final Intent intentFileNotFound =
                        new Intent();
                intentFileNotFound.setAction(BROADCAST_FILE_NOT_FOUND);
                intentFileNotFound.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    intentFileNotFound.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(intentFileNotFound);
                return;
            } catch (IOException e) {
                // Falls through to the ERROR broadcast below.
                e.printStackTrace();
            }
        }
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras may be absent here when the request carried no filename, so they are
        // null-checked; in the earlier branches a non-empty filename guarantees extras exist.
        if (intent != null && intent.getExtras() != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
