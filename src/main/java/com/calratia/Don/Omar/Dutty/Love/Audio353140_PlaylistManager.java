/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * load reads a stored playlist through a Playlist.PlaylistStore and rejects it when it is too old,
 * expand builds a full playlist from the current one plus string-array resources through a
 * Playlist.PlaylistBuilder, and save writes the current playlist. The loader and builder fields
 * are shared with onStartCommand and onDestroy, which run on the main thread and flag that work as
 * cancelled. Each status change is written to private SharedPreferences so the static getStatus
 * helpers can read it from other components. The static currentPlaylist holds the last loaded or
 * expanded playlist and is the input to both expand and save.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio353140_PlaylistManager extends IntentService {
    /**
     * The ACTION_ and BROADCAST_ constants below begin with this string; the EXTRA_ keys do not,
     * because they leave out the Audio353140 segment.
     */
    public static String getActionPrefix() {
        return "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.";
    }
    private static final String ACTION_LOAD =
        "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries a PlaylistStatus name on the PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS =
        "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.STATUS";

    private static final String ACTION_EXPAND =
        "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The four resource-ID extras name string arrays read during expand; a missing extra defaults
     * to 0, which is not a valid resource ID, so expand callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE =
        "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL =
        "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.action.CANCEL";
    
    private static final String EXTRA_FILENAME =
        "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist, because the stale test
     * requires maxAgeInMillisecs > 0; when the extra is absent, load uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when the filename extra is an empty string, since there would be nothing to save to.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String BROADCAST_ERROR =
            "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.ERROR";
    
    /**
     * The preferences file shared by setStatus, which writes it, and getStatus, which reads it.
     */
    private static final String PREFS_NAME =
            "com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager";
    private static final String PREF_CURRENT_STATUS = "STATUS";
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager 
            broadcastManager;
    private volatile Playlist.PlaylistStore
            loader;
    private volatile Playlist.PlaylistBuilder
            builder;
    /**
     * Only ever set to true, in onStartCommand; it stays true for the life of this service
     * instance, so any later load or expand queued to it reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; expand and save read it, and successful loads and expands replace it.
     */
    private static Playlist currentPlaylist;

    public Audio353140_PlaylistManager() {
        super("Audio353140_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = 
                LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // If another thread is running the loader and we're not in
        // the middle of writing it to disk, tell the loader to abort
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Tell the loader to abort operation
                    loader.loadState = 
                            Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        // If another thread is running the builder, tell it to abort
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        // Cancellation only flags the loader and builder; the worker thread sees the flags when
        // their calls return.
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, ahead of the queue, so it can reach a load or
            // expand already running on the worker thread; the intent is still passed to super and
            // queued, where onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.loadState = 
                            Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if(this.builder != null) {
                    this.builder.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation pass.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                
                if (filename != null && !"".equals(filename)) { 
                    // loadPlaylist sets the final status (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null for every outcome except a fresh,
                    // uncancelled load.
                    final Playlist playlist = 
                            loadPlaylist(filename, maxAgeInMillisecs);
                    
                    // Post either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                    // broadcast.  If the service has been cancelled, discard
                    // the loaded playlist and post a broadcast accordingly.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                        // Checked after loadPlaylist returns, so a playlist loaded successfully is
                        // still discarded; a builder left cancelled by an earlier expand also
                        // routes a load here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Load was successful and not cancelled
                        // If have a playlist, tell anyone who is listening
                        if (playlist != null) {
                            final Intent loadedIntent = 
                                    new Intent();
                            loadedIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                    	final Intent intentNotLoaded =
                    			new Intent();
                    	intentNotLoaded.setAction(
                    			BROADCAST_PLAYLIST_NOT_LOADED);
                    	intentNotLoaded.addCategory(
                        		Intent.CATEGORY_DEFAULT);
                    	// Carries whatever status loadPlaylist left behind: STALE, NOT_FOUND or
                    	// ERROR_LOADING.
                    	intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        intentNotLoaded.putExtra(
                        		EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                } else { //	filename == null or is an empty string
                    // The error broadcast leaves out the filename extra when the filename is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a later replacement of currentPlaylist does not
                // change the template mid-expand.
                final Playlist template = currentPlaylist;
                String id = null;

                if (template != null) {
                    id = template.id;

                    final int filesResId = 
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = 
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes "".equals return false, so the boolean extra is read;
                    // savePlaylist later rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ?
                    		false :	// no way to save it if no filename
                    		intent.getBooleanExtra(
                    				EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist playlist = null;
                    
                    // Returns before any builder is created; template is known to be non-null
                    // here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        // Generate playlist from template 
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while addTracks and build run.
                            builder = 
                                    new Playlist.PlaylistBuilder(
                                        template.id, template.title);
                            if (builder != null) {
                                // Get arrays from resources
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(
                                                trackTypesResId);
                                // Add metadata to built playlist
                                builder.description = template.description;
                                builder.genre = template.genre;
                                builder.source = template.source;
                                builder.language = template.language;
                                playlist =
                                        builder
                                            .addTracks(files, titles, descriptions,
                                                    trackTypes)
                                            .build();
                            }
                        }
                    } 

                    // Tested before the playlist result, so a cancelled build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);                     
                    } else {                    
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // Pass the expanded playlist to AudioService
                            AudioService.onPlaylistExpanded(playlist);
                        
                            // Post PLAYLIST_EXPANDED broadcast
                            if (playlist != null) {
                                final Intent expandedIntent = 
                                        new Intent();
                                expandedIntent.setAction(
                                        BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // Replaces the template with the expanded playlist, so a later
                                // ACTION_SAVE writes the expanded version.
                                currentPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs on this same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
                            // queued request starts.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }

                        } else {
                            // Expander failed but wasn't cancelled
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);

                        }
                    }
                } else {
                    // No current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No filename or playlist id is known here, so the error broadcast carries
                    // only the status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; onStartCommand() handles cancelling
            }
        }
    }
    
    /**
     * Returns null when the load is cancelled or fails, or when the file is stale or missing. A
     * cancelled load leaves the status at LOADING, and the caller decides what to broadcast.
     * FileNotFoundException is a subclass of IOException, so its catch must stay first to map a
     * missing file to NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, 
            long maxAgeInMillisecs) {
        Playlist p = null;
        // Assigned to the field before load starts so a cancel from the main thread can reach it.
        loader = 
                new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Return nothing if the load was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    p = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the one-day default of 86,400,000 ms and a file timestamp
                    // 90,000,000 ms before now, age exceeds the limit and the file is STALE; a
                    // timestamp after now gives a negative age and is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeInMillisecs > 0 &&
                        (age < 0 || age > maxAgeInMillisecs)) {
                        // file is future-dated or has expired
                        setStatus(PlaylistStatus.STALE);
                        p = null;
                    } else {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify AudioService of the loaded playlist
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // No playlist file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any IOException other than a missing file lands here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return p;
    }

    /**
     * Rejects a null playlist and a null or empty filename up front with ERROR_SAVING and an error
     * broadcast, without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field shared with loading; onDestroy's check for SAVING is what keeps
        // a write in progress from being flagged as cancelled.
        loader = 
                new Playlist.PlaylistStore(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
    	// The in-memory copy is what broadcastError and the PLAYLIST_NOT_LOADED extra report.
    	status = s;

        SharedPreferences settings =
        		getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if(editor != null) {
        		editor.putString(PREF_CURRENT_STATUS, s.name());
                editor.commit();
        	}
        }
    }

    /**
     * Returns UNKNOWN until setStatus has written a value; valueOf needs the stored string to
     * match a constant name exactly, which holds because setStatus stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences settings =
                ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains(PREF_CURRENT_STATUS)) {
        		status = PlaylistStatus.valueOf(
        			settings.getString(
        				PREF_CURRENT_STATUS, 
        				PlaylistStatus.UNKNOWN.name()));
        	}
        }

    	return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	return PlaylistStatus.EXPANDING == getStatus(ctx);
    }
    
    /**
     * Reads the persisted status, so any component with a ContextWrapper can call it without
     * binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus s = getStatus(ctx);

    	return PlaylistStatus.LOADING == s ||
    		PlaylistStatus.EXPANDING == s;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus s = getStatus(ctx);

    	return PlaylistStatus.SAVING == s ||
    		PlaylistStatus.EXPANDING == s;
    }
    
    /**
     * Builds an explicit intent for this service; a max age of 0 turns off the staleness check, so
     * the loaded file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent loadIntent = 
        		new Intent(
                        ACTION_LOAD,
                        null,
                        context,
                        Audio353140_PlaylistManager.class);
        	loadIntent.putExtra(EXTRA_FILENAME, filename);
        	loadIntent.putExtra(Audio353140_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
        			0L);
        
    	return loadIntent;
    }

    /**
     * Always includes the current status; the filename and playlist id extras are added only when
     * they are non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
