/*
 * Keeps a per-file map of audio URIs to cached files, runs as an Android service, and hands each
 * piece of work (download, save, load, update) to a separate service by intent. Requests arrive as
 * start intents or as direct calls on the bound instance. Results come back as local broadcasts to
 * four inner receivers registered in onCreate. Those receivers update the current map,
 * re-broadcast outcomes under AudioCache actions, and maintain the shared state: the
 * pending-download set, the active-download counter that holds the foreground notification, and
 * the saving and loading names that suppress duplicate jobs. A change stamp compared with a save
 * stamp decides whether the map must be written out, and a static name-to-map registry lets a file
 * switch reuse a map already in memory instead of loading it again.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service in two ways: start intents, dispatched in onStartCommand, or the
 * binder from onBind, which wraps this instance for direct calls to the public methods below.
 */
public class AudioCacheService extends Service implements PlaybackHelper {
    /**
     * All outgoing status broadcasts and all incoming worker results go through this manager; it
     * is only assigned in onCreate, so nothing may broadcast before onCreate has run.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the foreground notification while above zero; the receivers decrement it and clamp it
     * at zero.
     */
    private int activeDownloads;
    /**
     * Stamped by statusListener on every status change and after each load or merge; isDirty
     * compares it with lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Worked example: change at 1000 ms, save requested at 1200 (saveStartTime), another change at
     * 1300, SAVED arrives at 1500. lastSavedTime becomes 1200, which is less than 1300, so the map
     * stays dirty.
     */
    private long lastSavedTime;
    private long saveStartTime;
    /**
     * Name of the cache file that cacheMap belongs to; empty until setCurrentFile runs. It is the
     * fallback name for SAVE_CACHE and LOAD_CACHE, and it tags each download request so results
     * can be matched to the right map after a switch.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save ends, whatever its outcome; the saver receiver loads it
     * and clears it, and loadFile clears it when that name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * Name whose save is in flight, empty when none (null until onCreate registers the saver
     * receiver). saveToCache drops a second request for the same name, and the saver receiver
     * ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name whose load is in flight; loadFile uses it the same way to drop repeats, and the loader
     * receiver clears it on completion, cancel or error.
     */
    private String loadingFileName;
    /**
     * Map-side deletion outcomes: success becomes a DELETED broadcast, failure an ERROR broadcast
     * carrying the localized message with the path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String forUri, String path, boolean success) {
            if (success)
                broadcastDeleted(forUri, path);
            else
                broadcastErrorMessage(forUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Optional extra observer; statusListener calls it after each broadcast when it is non-null.
     */
    private PlaybackHelper.Listener listener;
    /**
     * Attached to every map that becomes current, so any status change both marks the map dirty
     * and is broadcast as STATUS_CHANGE with the state's enum name and the key.
     */
    private PlaybackHelper.Listener statusListener = new PlaybackHelper.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.STATUS", state.name());
            intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if(null != AudioCacheService.this.listener)
              AudioCacheService.this.listener.onStatusChanged(key, state);
        }
    };
    /**
     * The map for currentFileName. switchToFile and the merge branch of the loader receiver
     * replace it, and onDestroy sets it to null, which is why the accessor methods below check it
     * first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * URIs handed to the downloader whose outcome has not been handled yet; created lazily and
     * reset to null once emptied, so null means none are pending.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it is shared by every instance and outlives onDestroy; it is created lazily on
     * the first registerMap call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is built per bind, each wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later a channel must exist before the foreground notification is posted.
        // The id "audio_cache" must match the one used in getNotificationBuilder. Low importance
        // with lights, vibration and badge off keeps download progress quiet.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
          String channelId = "audio_cache";
          NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
          channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
          channel.setShowBadge(false);
          channel.enableLights(false);
          channel.enableVibration(false);
          notificationManager.createNotificationChannel(channel);
        } // if
        // Replaces the field's initial map when it is missing or is the shared EMPTY instance, so
        // listeners are never attached to that shared instance.
        if(null == cacheMap || cacheMap == AudioCacheMap.EMPTY)
          cacheMap = new AudioCacheMap(mapListener);
        // Must be attached before any status change; otherwise changes would neither stamp
        // lastChangeTime nor be broadcast.
        cacheMap.statusListener = statusListener;
        // Each receiver is registered at most once per instance; the null checks pair with
        // onDestroy, which unregisters each receiver and nulls it.
        if(null == downloaderReceiver) {
          // Downloader results: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR, all
          // handled in FileDownloaderReceiver.
          IntentFilter intentFilter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.DOWNLOADED");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.DOWNLOADING");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.PROGRESS");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.CANCELLED");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.ERROR");
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          downloaderReceiver = new FileDownloaderReceiver();
          if (downloaderReceiver != null)
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        } // if
        if(null == saverReceiver) {
          IntentFilter intentFilter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.AudioCacheSaver.broadcast.SAVED");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.AudioCacheSaver.broadcast.CANCELLED");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.AudioCacheSaver.broadcast.ERROR");
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          saverReceiver = new AudioCacheSaverReceiver();
          if (saverReceiver != null) {
              localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
              // Starting from empty lets the first saveToCache pass its duplicate check; onDestroy
              // resets it the same way.
              savingFileName = "";
          } // if
        } // if
        if(null == loaderReceiver) {
          IntentFilter intentFilter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.LOADED");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.CANCELLED");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.ERROR");
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          loaderReceiver = new AudioCacheLoaderReceiver();
          if (loaderReceiver != null) {
              localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
              loadingFileName = "";
          } // if
        } // if
        if(null == updaterReceiver) {
          // Results for downloads recorded into a non-current cache file, forwarded there by the
          // DOWNLOADED branch of FileDownloaderReceiver.
          IntentFilter intentFilter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.AudioCacheUpdater.broadcast.SAVED");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.AudioCacheUpdater.broadcast.CANCELLED");
          intentFilter.addAction("com.calratia.Don.Omar.Dutty.Love.AudioCacheUpdater.broadcast.ERROR");
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          updaterReceiver = new AudioCacheUpdaterReceiver();
          if (updaterReceiver != null)
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        } // if
    } // onCreate

    @Override
    public int onStartCommand(Intent intent, int startMode, int startId) {
        // The intent is dereferenced with no null check. Under START_NOT_STICKY the system does
        // not restart the service with a null intent after killing it.
        final String action = intent.getAction();
        // START only ensures the service is created and running; the receivers registered in
        // onCreate then start listening.
        if(action.equals("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.START")) {
            // nothing to do, the service is just started
        } else if(action.equals("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME");
            // Falls back to the current file when no name is given; if both are empty, saveToCache
            // returns without doing anything.
            if((fileName == null || fileName.length() == 0) &&
              (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            } // if
            // With ONLY_IF_CHANGED set, a clean map is skipped; for example, lastChangeTime 500
            // and lastSavedTime 500 is not dirty, so no save is started.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.calratia.Don.Omar.Dutty.Love.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || isDirty())
              saveFile(fileName);
        } else if(action.equals("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME");
            // Same fallback as SAVE_CACHE; an empty result is dropped by loadFile's guard.
            if((fileName == null || fileName.length() == 0) &&
              (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            } // if
            loadFile(fileName);
        } else if(action.equals("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if(action.equals("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DOWNLOAD")) {
            // The URI, overwrite flag, autoplay flag and optional PendingIntent are passed
            // unchanged to requestDownload; its boolean result is not reported back to the sender.
            final String uri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI");
            final boolean isOverwrite = intent.getBooleanExtra("com.calratia.Don.Omar.Dutty.Love.extra.OVERWRITE", false);
            final boolean isAutoplayDownload = intent.getBooleanExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY", false);
            final PendingIntent autoOnFinish =
              intent.getParcelableExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY_INTENT");
            requestDownload(uri, isOverwrite, isAutoplayDownload, autoOnFinish);
        } else if(action.equals("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI");
            deleteCached(uri);
        } // if
        // START_NOT_STICKY: after being killed, the service is not restarted until a new start
        // intent arrives.
        return START_NOT_STICKY;
    } // onStartCommand

    /**
     * Writes the current map under currentFileName only when dirty. It runs when the download
     * count drains, after a merge, and from onDestroy.
     */
    private void persistCurrent() {
        if(isDirty()) {
            saveToCache(currentFileName, cacheMap);
        } // if
    }

    /**
     * Unlike persistCurrent, this saves regardless of dirtiness, under the given name.
     */
    private void saveFile(final String fileName) {
        this.saveToCache(fileName, this.cacheMap);
    } // saveFile

    private void saveToCache(final String fileName, AudioCacheMap map) {
        // An empty name or a repeat of the save in flight is dropped. A save for a different name
        // replaces savingFileName, so the saver receiver then ignores the earlier save's result.
        if(null == fileName || fileName.length() <= 0 ||
          null == map || fileName.equals(savingFileName))
          return;
        final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The saver intent carries only the name, so the map is registered under that name first;
        // findMap is how it can be reached by name.
        registerMap(fileName, map);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Recorded now and copied into lastSavedTime only when the matching SAVED result arrives.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // before that.
        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
    } // saveToCache

    final void loadFile(final String name) {
        // Drops empty names and repeats of the load already in flight; the outcome arrives at
        // AudioCacheLoaderReceiver.
        if(null == name || name.length() <= 0 || name.equals(loadingFileName))
          return;
        final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME", name);
        loadingFileName = name;
        this.startService(intent);
        // A direct load of the pending name satisfies it, so the saver receiver will not load it a
        // second time.
        if(name.equals(this.pendingFileName))
          this.pendingFileName = "";
    } // loadFile

    /**
     * A null map removes the name's entry and an empty name is ignored; registering the same name
     * again replaces the earlier map.
     */
    public static void registerMap(final String name, AudioCacheMap map) {
        if(null == name || name.length() <= 0)
          return;
        if (null == cacheMaps)
          cacheMaps = new ConcurrentHashMap<>();
        if(null == cacheMaps)
          return;
        if(null != map)
          cacheMaps.put(name, map);
        else
          cacheMaps.remove(name);
    } // registerMap

    public static AudioCacheMap findMap(final String name) {
        // Returns null for an empty name, before any map was registered, or when the name has no
        // entry.
        return (null == name || name.length() <= 0 || null == cacheMaps) ? null : cacheMaps.get(name);
    } // findMap

    /**
     * Asks the loader to read the named file in merge mode. The loader receiver then merges the
     * current map into the map registered for that name, makes it current under currentFileName,
     * deletes the stored file, marks it not found and saves. Names already marked not found, and
     * the current file itself, are skipped.
     */
    public final void mergeAndDelete(final String name) {
        boolean notFound = false;
        if(name.length() <= 0)
          return;
        if(name.length() > 0) {
            // Reads the same preference file and key prefix that markNotFound writes, so a name
            // that once failed or was merged is never requested again.
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(null != prefs)
              notFound = prefs.getBoolean("notfound_" + name, false);
        } // if
        if(notFound || name.equals(currentFileName))
          return;
        final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME", name);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.MERGE_AND_DELETE", true);
        this.startService(intent);
    } // mergeAndDelete

    /**
     * Reuses the map registered for the name if there is one; otherwise it creates a fresh map,
     * registers it and starts loading the file. With init set, the entries in the outgoing map are
     * merged into the incoming one. currentFileName is set last; the LOADED result arrives later
     * by broadcast, by which time it already names this file.
     */
    private void switchToFile(final String name, boolean init) {
        AudioCacheMap newMap = AudioCacheService.findMap(name);
        if(null == newMap) {
            final AudioCacheMap collected = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            // Example: downloads made before any file was chosen collect in the field's initial
            // map, and the first setCurrentFile merges them into the new file's map.
            if(init && null != collected)
              cacheMap.mergeFrom(collected);
            cacheMap.statusListener = statusListener;
            registerMap(name, cacheMap);
            loadFile(name);
        } else {
            // A map taken from the registry may still carry listeners from an earlier service
            // instance or from none, so both are reattached before it becomes current.
            newMap.mapListener = mapListener;
            newMap.statusListener = statusListener;
            if(init && null != cacheMap && newMap != cacheMap)
              newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        } // if
        currentFileName = name;
    } // switchToFile

    /**
     * Three cases: the same name does nothing. With no current file, the service switches with
     * merging, so that map's entries carry over. Otherwise the outgoing map is registered and
     * saved under its old name, then the service switches without merging. Example: current "a",
     * setCurrentFile("b") saves "a", then loads "b" unless a map for "b" is already registered.
     */
    public final void setCurrentFile(final String name) {
        if(name.length() <= 0)
          return;
        if(null != cacheMap) {
            if(name.equals(currentFileName))
              return;
            if(null == currentFileName || currentFileName.length() <= 0) {
                switchToFile(name, true);
                return;
            } // if
            // Registering before saving keeps the outgoing map findable under its old name, both
            // for the saver and for a later switch back.
            registerMap(currentFileName, cacheMap);
            saveFile(currentFileName);
        } // if
        switchToFile(name, false);
    } // setCurrentFile

    private boolean isDirty() {
        // Strict comparison: equal stamps count as clean, and two stamps of 0 before any change
        // mean nothing to save.
        return lastChangeTime > lastSavedTime;
    } // isDirty

    private void trackDownload(final String key) {
        // ArraySet keeps one entry per URI, so repeated tracking from requestDownload and from the
        // DOWNLOADING broadcast does not inflate the set.
        if(null == pendingDownloads)
          pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    } // trackDownload

    final boolean isDownloadPending(final String key) {
        // Null-safe for both the key and the lazily created set.
        return null != pendingDownloads && null != key && pendingDownloads.contains(key);
    } // isDownloadPending

    public final boolean downloadAudio(final String uri) {
        // A plain download request: no overwrite, no autoplay and no completion intent.
        return this.requestDownload(uri, false, false, null);
    } // downloadAudio

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Each caller sets its own content text, and setOnlyAlertOnce keeps
        // the repeated progress updates from alerting again.
        if (null == notificationBuilder)
            notificationBuilder = new NotificationCompat
              .Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory("service")
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to the downloader. It returns false for a missing map or URI, or when CachePolicy
     * refuses. Only the last true case is counted and tracked.
     */
    public final boolean requestDownload(final String uri, boolean isOverwrite,
      final boolean isAutoplayDownload, final PendingIntent pendingIntent) {
        // A repeated request for a URI still in flight reports success without starting a second
        // download.
        if(this.isDownloadPending(uri))
          return true;
        if (null == cacheMap || null == uri || uri.length() <= 0)
          return false;
        // isOverwrite only bypasses this check. An entry flagged as cached whose file has
        // disappeared falls through and is downloaded again.
        if(!isOverwrite && cacheMap.isInCache(uri)) {
            final String path = cacheMap.getPath(uri);
            if(new File(path).exists()) {
                // No download is counted for this case, so the foreground notification is not
                // started for it.
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", uri);
                intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            } // if
        } // if
        // CachePolicy can veto the download before the URI is counted below.
        if(!CachePolicy.isAllowed())
          return false;
        final Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // Only a request that goes to the downloader counts here, so each count is matched by the
        // downloader's result. The counter only goes down in the receivers, and clamps at zero.
        // When it reaches zero, the current cache is saved if dirty and the notification is removed.
        this.activeDownloads++;
        // The same notification id is reused by the PROGRESS handler, so progress updates replace
        // this notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
        // The cache directory is created before a file name is generated in it; the mkdirs result
        // is not checked.
        new File(cacheMap.getDirectory()).mkdirs();
        String path = cacheMap.generateFileName(uri);
        // The path is stored before the download starts, so getPath returns the target path while
        // it is still queued or downloading.
        cacheMap.setPath(uri, path);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", uri);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH", cacheMap.getPath(uri));
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY", isAutoplayDownload);
        // Tags the request with the file current right now; the receiver compares it with
        // currentFileName to decide which map the result belongs to.
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TIMESTAMP", System.currentTimeMillis());
        if(null != pendingIntent)
          intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY_INTENT", pendingIntent);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.calratia.Don.Omar.Dutty.Love.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(intent);
        // Tracked only after the downloader has been started, so a request that fails earlier
        // leaves no pending entry.
        this.trackDownload(uri);
        return true;
    } // requestDownload

    /**
     * Cancels only while the entry is QUEUED or DOWNLOADING. No local state changes here: the
     * downloader's CANCELLED broadcast later sets the status and decrements the counter.
     */
    public final void cancelDownload(final String uri) {
        if (null == cacheMap || null == uri || uri.length() <= 0)
          return;
        CacheItem.CacheState state = cacheMap.getStatus(uri);
        if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
          Intent cancelIntent = new Intent("com.calratia.Don.Omar.Dutty.Love.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
          cancelIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", uri);
          cancelIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TIMESTAMP", System.currentTimeMillis());
          cancelIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUDIO_CACHE_FILENAME", currentFileName);
          this.startService(cancelIntent);
        } // if
    } // cancelDownload

    /**
     * Returns true once the entry is known to be cached, before the asynchronous delete finishes.
     * On success the flag is cleared, the status reset to READY and DELETED broadcast; on failure
     * an ERROR broadcast names the URI. With an empty stored path nothing changes, yet true is
     * still returned.
     */
    public final boolean deleteCached(final String uri) {
        if (null == cacheMap || null == uri || uri.length() <= 0)
            return false;
        if(!CachePolicy.isAllowed())
            return false;
        if(!cacheMap.isInCache(uri))
          return false;
        final String path = cacheMap.getPath(uri);
        if(null != path && path.length() > 0) {
          if(new File(path).exists()) {
            FileDeleteTask.Callback cb = new FileDeleteTask.Callback() {
                @Override
                public final void onResult(boolean result) {
                    if (result) {
                        cacheMap.setFlag(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        broadcastDeleted(uri, path);
                    } else
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
            };
            FileDeleteTask task = new FileDeleteTask(cb);
            task.execute(path);
          } else {
            // A file that is already gone only has its entry reset, with no broadcast.
            cacheMap.setFlag(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
          } // if
        } // if
        return true;
    } // deleteCached

    public final CacheItem getItem(final String uri) {
        // After onDestroy nulls the map, the accessors fall back to CacheItem.empty(), false or
        // "", and the setters do nothing.
        return (null != cacheMap) ? cacheMap.getItem(uri) : CacheItem.empty();
    } // getItem

    public final boolean hasEntry(final String uri) {
        return (null != cacheMap) ? cacheMap.hasEntry(uri) : false;
    } // hasEntry

    public final boolean isInCache(final String uri) {
        return (null != cacheMap) ? cacheMap.isInCache(uri) : false;
    } // isInCache

    public final void setFlag(final String uri, final boolean inCache) {
        if(null != cacheMap)
          cacheMap.setFlag(uri, inCache);
    } // setFlag

    public final void setTotal(final String uri, final int total) {
        if (null != cacheMap)
          cacheMap.setTotal(uri, total);
    } // setTotal

    public final void setStatus(final String uri,
      final CacheItem.CacheState status) {
        if(null != cacheMap)
          cacheMap.setStatus(uri, status);
    } // setStatus

    public final String getPath(final String uri) {
        return (null != cacheMap) ? cacheMap.getPath(uri) : "";
    } // getPath

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is dropped, so no late result reaches a null map.
        if(null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        } // if
        if(null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        } // if
        if(null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        } // if
        if(null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        } // if
        // The save started here still runs, but its SAVED result is no longer received because the
        // saver receiver was just unregistered.
        persistCurrent();
        // The map may stay reachable through the static registry, so its listeners are detached to
        // stop them calling into this destroyed instance.
        if(null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        } // if
        cacheMap = null;
        super.onDestroy();
    } // onDestroy

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    } // onTaskRemoved

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    final void broadcastDownloaded(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", uri);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastDownloaded

    final void broadcastLoaded(final String name) {
        Intent intent = new Intent();
        intent.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastLoaded

    final void broadcastCancelled(final String name) {
        Intent intent = new Intent();
        intent.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastCancelled

    final void broadcastDeleted(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", uri);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastDeleted

    /**
     * Generic error with an empty FILE extra and no message; used when the saver, the loader or
     * the downloader gives no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastError

    /**
     * FILE carries whatever key the caller passes; for deletion failures this is the URI.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastErrorMessage

    /**
     * Stores "notfound_" plus the name as true in the preferences that mergeAndDelete reads; apply
     * writes asynchronously. Nothing here ever clears the flag, so once set, mergeAndDelete skips
     * that name.
     */
    private static void markNotFound(Context context, final String fileName) {
        final SharedPreferences prefs;
        if(null == fileName || fileName.length() <= 0)
          return;
        prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(null != prefs) {
          final SharedPreferences.Editor editor = prefs.edit();
          if (null != editor) {
            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
          } // if
        } // if
    } // markNotFound

    /**
     * Returns the text after the last '/', or after the last backslash if there is no slash. For
     * example, "/cache/a/x.mp3" gives "x.mp3", "x.mp3" stays unchanged, and null gives "".
     */
    private static String fileNameOf(final String path) {
        if(null == path)
          return "";
        int lastSlash = path.lastIndexOf('/');
        if(lastSlash < 0)
          lastSlash = path.lastIndexOf('\\');
        return (lastSlash >= 0)?path.substring(lastSlash + 1):path;
    } // fileNameOf

    /**
     * A downloader result is handled against the current map when its tag matches currentFileName,
     * or when the current map already has an entry for the URI. A null tag never counts as
     * current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean isCurrentFile;
            final String action = intent.getAction();
            final String name = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUDIO_CACHE_FILENAME");
            isCurrentFile = (name != null && name.equals(currentFileName));
            if("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(uri)) {
                        final String path = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Re-tracking makes the URI pending even when the request came from an
                        // earlier instance or another file, so its later outcome is counted down
                        // here.
                        trackDownload(uri);
                        Intent next = new Intent();
                        next.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.DOWNLOADING");
                        next.addCategory(Intent.CATEGORY_DEFAULT);
                        next.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", uri);
                        next.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(next);
                    } // if
                } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(isCurrentFile || cacheMap.hasEntry(uri)) {
                      String path = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH");
                      cacheMap.setFlag(uri, true);
                      cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                      if (intent.getBooleanExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY", false)) {
                        PendingIntent i = intent.getParcelableExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY_INTENT");
                        if (null != i) {
                          try {
                            // A canceled PendingIntent is ignored; the download still counts as
                            // complete.
                            i.send();
                          } catch (PendingIntent.CanceledException e) {}
                        } // if
                      } // if
                      // Must be read before the URI is removed from the pending set just below;
                      // afterwards isDownloadPending would always be false.
                      final boolean dequeue = isCurrentFile || isDownloadPending(uri);
                      if(null != pendingDownloads) {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty())
                          pendingDownloads = null;
                      } // if
                      broadcastDownloaded(uri, path);
                      if(dequeue) {
                        // Example: two downloads in flight, counter 2. The first DOWNLOADED takes
                        // it to 1, the second to 0; only then is the map saved if dirty and the
                        // notification removed.
                        if(--activeDownloads <= 0) {
                          activeDownloads = 0;
                          persistCurrent();
                          stopForeground(true);
                        } // if
                      } // if
                    } // if
                    // A result tagged with another file is forwarded to AudioCacheUpdater with all
                    // its original extras. If the current map also held the URI, it was already
                    // dequeued above, so the updater's SAVED result only re-broadcasts and does
                    // not decrement a second time.
                    if(!isCurrentFile) {
                      // the download belongs to another cache file, let the updater record it there
                      final String path = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH");
                      if(null != name && !name.isEmpty() && null != uri && !uri.isEmpty() &&
                        null != path && !path.isEmpty()) {
                          Intent done = new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                          if(null != intent)
                            done.putExtras(intent.getExtras());
                          done.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUDIO_CACHE_FILENAME",
                            name);
                          done.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.KEY", uri);
                          done.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PATH", path);
                          android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, done);
                      } // if
                    } // if
                } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final Notification notification;
                final String uri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                  if(isCurrentFile || cacheMap.hasEntry(uri)) {
                    final String title;
                    final long total;
                    final long progress = intent.getLongExtra("com.calratia.Don.Omar.Dutty.Love.extra.PROGRESS_BYTES", 0);
                    total = intent.getLongExtra("com.calratia.Don.Omar.Dutty.Love.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.TO_PATH");
                    // The notification shows the last segment of the target path as its text.
                    title = (null != path) ? fileNameOf(path) : "";
                    notification = getNotificationBuilder()
                      .setContentText(title)
                      .setProgress((int)total, (int)progress, false)
                      .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                  } // if
                } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                  if (isCurrentFile || cacheMap.hasEntry(uri)) {
                    final boolean dequeue;
                    // The status is set whenever the result matches, but the counter only drops
                    // for the current file or a tracked URI.
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    dequeue = isCurrentFile || isDownloadPending(uri);
                    if(dequeue) {
                      if(null != pendingDownloads) {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty())
                          pendingDownloads = null;
                      } // if
                      if(--activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistCurrent();
                        stopForeground(true);
                      } // if
                    } // if
                  } // if
                } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                  if(isCurrentFile || cacheMap.hasEntry(uri)) {
                    final boolean dequeue;
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded without a FILE extra; otherwise
                    // broadcastError sends the generic form.
                    if(null != message && message.length() > 0) {
                      Intent error = new Intent();
                      error.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.ERROR");
                      error.addCategory(Intent.CATEGORY_DEFAULT);
                      error.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.ERROR_MESSAGE", message);
                      localBroadcastManager.sendBroadcast(error);
                    } else
                      broadcastError();
                    dequeue = isCurrentFile || isDownloadPending(uri);
                    if(dequeue) {
                      if(null != pendingDownloads) {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty())
                          pendingDownloads = null;
                      } // if
                      if(--activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistCurrent();
                        stopForeground(true);
                      } // if
                    } // if
                  } // if
                } // if
            } // if
        } // onReceive
    } // FileDownloaderReceiver

    /**
     * Only results for savingFileName are acted on. Each of the three outcomes clears it and
     * starts any pending load, so a failed save does not block the next load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.calratia.Don.Omar.Dutty.Love.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String name = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME");
                if(null != name && name.equals(savingFileName)) {
                    // This stamp is what isDirty compares against. It is the time the save was
                    // asked for, so changes made while it was writing still count as unsaved.
                    lastSavedTime = saveStartTime;
                    Intent forward = new Intent();
                    forward.setAction("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.SAVED");
                    forward.addCategory(Intent.CATEGORY_DEFAULT);
                    forward.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME", name);
                    localBroadcastManager.sendBroadcast(forward);
                    savingFileName = "";
                    if(null != pendingFileName && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    } // if
                } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME");
                if(null != key && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";
                    if(null != pendingFileName && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    } // if
                } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME");
                if(null != key && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(null != pendingFileName && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    } // if
                } // if
            } // if
        } // onReceive
    } // AudioCacheSaverReceiver

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME");
                if(null != fileName && fileName.length() > 0) {
                    final boolean justForMergingAndDeletion = intent.getBooleanExtra("com.calratia.Don.Omar.Dutty.Love.extra.MERGE_AND_DELETE", false);
                    // Merge-mode result: only valid when the loaded name is not the current file
                    // and a map is registered under it.
                    if(justForMergingAndDeletion) {
                        boolean result = false;
                        if(fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap newMap = AudioCacheService.findMap(fileName);
                            if(null != newMap) {
                                if(null != newMap) {
                                    newMap.mapListener = mapListener;
                                    newMap.statusListener = statusListener;
                                    if(newMap != cacheMap && null != cacheMap)
                                      newMap.mergeFrom(cacheMap);
                                    cacheMap = newMap;
                                    // The current file's registry entry now points at the merged
                                    // map, which the save below writes out under currentFileName.
                                    registerMap(currentFileName, cacheMap);
                                } // if
                                final File file;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs asynchronously and its result
                                // is ignored.
                                file = AudioCacheService.this.getFileStreamPath(fileName);
                                final String path;
                                path = file.getAbsolutePath();
                                if(file.exists()) {
                                    FileDeleteTask.Callback cb = new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onResult(boolean result) {}
                                    };
                                    FileDeleteTask task = new FileDeleteTask(cb);
                                    task.execute(path);
                                } // if
                                markNotFound(AudioCacheService.this, fileName);
                                // Dropping the registry entry means a later switch to that name
                                // creates a fresh map instead of reusing the merged one.
                                if(fileName.length() > 0 && null != cacheMaps)
                                  cacheMaps.remove(fileName);
                                result = true;
                            } // if
                        } // if
                        if(result) {
                          // Bumping lastChangeTime makes isDirty true, so the merged result is
                          // written out at once: the merged file is already deleted.
                          lastChangeTime = System.currentTimeMillis();
                          broadcastLoaded(fileName);
                          persistCurrent();
                        } // if
                    } else {
                      // A normal load is applied only while the file is still current; the loaded
                      // map is adopted through switchToFile with merging, so entries made during
                      // the load are kept.
                      if(fileName.equals(currentFileName)) {
                          switchToFile(fileName, true);
                          if(fileName.equals(pendingFileName))
                            pendingFileName = "";
                          // Stamped so the merged result counts as dirty and is written at the
                          // next persistCurrent.
                          lastChangeTime = System.currentTimeMillis();
                          broadcastLoaded(fileName);
                          loadingFileName = "";
                      } // if
                    } // if
                } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
              String fileName = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME");
              // Cancellations for any name other than the one loading are ignored.
              if(null != fileName && fileName.equals(loadingFileName)) {
                broadcastCancelled(fileName);
                loadingFileName = "";
              } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME");
                final boolean justForMergingAndDeletion = intent.getBooleanExtra("com.calratia.Don.Omar.Dutty.Love.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is simply marked not found, so mergeAndDelete stops
                // asking for it; in normal mode the error is reported only for the file being
                // loaded.
                if(justForMergingAndDeletion) {
                  markNotFound(AudioCacheService.this, fileName);
                } else if(null != fileName && fileName.equals(loadingFileName)) {
                  broadcastError();
                  loadingFileName = "";
                } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.FILENAME");
                final boolean justForMergingAndDeletion = intent.getBooleanExtra("com.calratia.Don.Omar.Dutty.Love.extra.MERGE_AND_DELETE", false);
                // Merge-mode load errors are silent and leave the name unmarked, so a later
                // mergeAndDelete may try it again.
                if(!justForMergingAndDeletion) {
                    if(null != fileName && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    } // if
                } // if
            } // if
        } // onReceive
    } // AudioCacheLoaderReceiver

    /**
     * Outcomes of recording a download into another cache file. Only URIs still pending here are
     * dequeued and counted down, which keeps each counted request to exactly one decrement.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.calratia.Don.Omar.Dutty.Love.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.KEY");
                if (uri != null && uri.length() > 0) {
                  final String path = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.PATH");
                  if (intent.getBooleanExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY", false)) {
                    PendingIntent i = intent.getParcelableExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY_INTENT");
                    if (null != i) {
                      try {
                        i.send();
                      } catch (PendingIntent.CanceledException e) {}
                    } // if
                  } // if
                  // Both branches broadcast DOWNLOADED; only a still-pending URI also decrements
                  // the counter and may release the foreground notification.
                  if (isDownloadPending(uri)) {
                    if (null != pendingDownloads) {
                      pendingDownloads.remove(uri);
                      if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    } // if
                    broadcastDownloaded(uri, path);
                    if (--activeDownloads <= 0) {
                      activeDownloads = 0;
                      persistCurrent();
                      stopForeground(true);
                    } // if
                  } else {
                    broadcastDownloaded(uri, path);
                  } // if
                } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.KEY");
                if (uri != null && uri.length() > 0) {
                  // No broadcast is sent for updater cancellations or errors; they only release a
                  // pending download's count.
                  if(isDownloadPending(uri)) {
                    if(null != pendingDownloads) {
                      pendingDownloads.remove(uri);
                      if(pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    } // if
                    if(--activeDownloads <= 0) {
                      activeDownloads = 0;
                      persistCurrent();
                      stopForeground(true);
                    } //if
                  } // if
                } // if
            } else if("com.calratia.Don.Omar.Dutty.Love.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.KEY");
                if (uri != null && uri.length() > 0) {
                  if(isDownloadPending(uri)) {
                    if(null != pendingDownloads) {
                      pendingDownloads.remove(uri);
                      if(pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    } // if
                    if(--activeDownloads <= 0) {
                      activeDownloads = 0;
                      persistCurrent();
                      stopForeground(true);
                    } // if
                  } // if
                } // if
            } // if
        } // onReceive
    } // AudioCacheUpdaterReceiver

} // AudioCacheService
