/*
 * Keeps per-URI cache records in a concurrent map and persists them as a counted list of fields.
 * Writers go through entry(), which creates a record on first use. Readers go through getItem(),
 * which falls back to CacheItem.empty() and never adds a record. setStatus is the one setter that
 * also notifies a listener.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries keyed by URI: each with its file path, status, in-cache flag and total. It is
 * loaded from and saved to a file in the app's files; the cached audio files themselves live in
 * getDirectory() on external storage.
 */
public class AudioCacheMap {
    public interface Listener {
        void onFileDeleted(String forUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile Listener mapListener;
    public volatile PlaybackHelper.Listener statusListener;
    /**
     * Concurrent, so save() can copy the map and readers can look up records while other threads
     * add them.
     */
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

    public AudioCacheMap(Listener mapListener) {
        this.mapListener = mapListener;
    }

    /** Reads the entries of the named file; stops early when the flag is cancelled. */
    public void load(Context context, String name, CancelFlag flag) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            // The format is an int count, then for each record the URI, path, state name, in-cache
            // flag and total, in that order. Records read before a cancel stay in the map. An
            // unknown state name throws IllegalArgumentException from valueOf.
            for (int n = in.readInt(); n > 0 && !flag.isCancelled(); n--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.persistent = in.readBoolean();
                item.total = in.readInt();
                entries.put(uri, item);
            }
        }
    }

    public void save(Context context, String name) throws IOException {
        // Copying first fixes the set of records written, so the count matches the records that
        // follow even if the map changes during the write.
        Map<String, CacheItem> copy = new HashMap<>(entries);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.persistent);
                out.writeInt(item.total);
            }
        }
    }

    /** The other map's entries replace this map's entries for the same URIs. */
    public void mergeFrom(AudioCacheMap other) {
        // The record objects are shared, not copied. Example: if both maps hold URI u, this map
        // afterwards holds the other map's record for u, and a setter on either map changes both.
        entries.putAll(other.entries);
    }

    public String getDirectory() {
        // The path is fixed to this package's folder on external storage, and nothing here creates
        // the folder.
        return new File(Environment.getExternalStorageDirectory(),
          "Android/data/com.calratia.Don.Omar.Dutty.Love/files/audio_cache").getAbsolutePath();
    }

    /** A new path in getDirectory() for the URI, named after its file. */
    public String generateFileName(String uri) {
        // The name joins three parts with underscores: the current time in base 36, the URI's hash
        // code in hex, and the file name URLUtil guesses from the URI, such as a.mp3 for a URI
        // ending in /a.mp3. The time part keeps two downloads of one URI apart unless they start
        // in the same millisecond.
        String name = Long.toString(System.currentTimeMillis(), 36) + "_" + Integer.toHexString(uri.hashCode())
          + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Synchronized, so two threads setting fields of a new URI share one record instead of one
     * replacing the other. A null URI throws, because ConcurrentHashMap accepts no null keys.
     */
    private synchronized CacheItem entry(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = new CacheItem();
            entries.put(uri, item);
        }
        return item;
    }

    public boolean hasEntry(String uri) {
        return uri != null && entries.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = (uri == null) ? null : entries.get(uri);
        // A null or unknown URI gives the shared empty record, so the getters below never add a
        // record.
        return (item == null) ? CacheItem.empty() : item;
    }

    public boolean isInCache(String uri) {
        // The in-cache answer is the record's persistent field, which only setFlag writes.
        return getItem(uri).persistent;
    }

    public String getPath(String uri) {
        return getItem(uri).filePath;
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setPath(String uri, String path) {
        entry(uri).filePath = path;
    }

    public void setFlag(String uri, boolean inCache) {
        entry(uri).persistent = inCache;
    }

    public void setTotal(String uri, int total) {
        entry(uri).total = total;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        entry(uri).state = state;
        // The volatile field is read once into a local, so the listener cannot be cleared between
        // the null check and the call.
        PlaybackHelper.Listener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }
}
