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

/**
 * A service that handles the loading and saving of playlists in the background.
 */
public class Audio352715_PlaylistManager extends IntentService {

	/**
	 * The volatile fields are written by onHandleIntent on the worker thread and read by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Current status of this service.
	private volatile Playlist.PlaylistStore loader;						// Used to handle loading and saving of playlists.
	private volatile Playlist.PlaylistBuilder expander;					// Used to expand an unexpanded playlist.
	private volatile boolean cancelled;									// Becomes true if the user asks for loading to be cancelled.
	/**
	 * This is static, so it is shared by every instance and outlives the service between intents.
	 */
	private static Playlist currentPlaylist;							// Current unexpanded or expanded playlist.
	private LocalBroadcastManager broadcastManager;						// Used to send broadcasts about the status of playlist operations.
	
    /**
     * Creates a new PlaylistManager object.
     */
    public Audio352715_PlaylistManager() {
        super("Audio352715_PlaylistManager");
    }

    /**
     * Sets the current playlist object.
     * @param pl	Playlist object to set.
     */
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    /**
     * Gets the current playlist object.
     * @return		Current playlist object.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Acquire app's broadcast manager to send out status messages.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// If a playlist is being loaded, stop the operation unless saving is in progress.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
	    	loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
    	}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// CANCEL is handled here on the main thread because onHandleIntent would only see it after
    	// the current job finished.
    	if (intent != null && "com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
    		
    		// Halt the loading or expanding process.
    		if (loader != null) loader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
    		if (expander != null) expander.cancel();

    		// Shut down service, will call onDestroy method.
    		stopSelf();
    	}
    	
    	// The CANCEL intent is still queued by super, and onHandleIntent treats it as a no-op.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.action.LOAD".equals(action)) {
				// The user wants to load a playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME");	// Name of file to load
				// The default limit is 24 hours (86,400,000 ms). createLoadIntent passes 0
				// instead, which means no limit.
				final long maxAge = intent.getLongExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported as ERROR_LOADING without touching
				// storage.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation from any of the three sources wins over a result, so a playlist
					// loaded after a cancel is discarded and currentPlaylist is left as it was.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist last set, for example STALE
							// or NOT_FOUND.
							broadcastIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				
			} else if ("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.action.EXPAND".equals(action)) {
				// The user wants to expand a playlist.
				setStatus(PlaylistStatus.EXPANDING);
				String expandedId = null;
				// The static field is read once, so a later setCurrentPlaylist does not change
				// which playlist is expanded.
				Playlist unExpandedPlaylist = currentPlaylist;
				if (unExpandedPlaylist != null) {
					expandedId = unExpandedPlaylist.id;
					Playlist expandedPlaylist = null;

					// Get resource IDs from intent.
					int filesResId = intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILES_RES_ID", 0);								
					int titlesResId = intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then reports it as
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && 
												  (intent.getBooleanExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

					// A cancel that arrived before expansion starts skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unExpandedPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (unExpandedPlaylist != null) {			
						Resources res = getResources();
						if (res != null) {
							// Create a new expander object.
							expander = new Playlist.PlaylistBuilder(unExpandedPlaylist.id, unExpandedPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);		
						    	expander.description = unExpandedPlaylist.description;
						    	expander.genre = unExpandedPlaylist.genre;
						    	expander.source = unExpandedPlaylist.source;
						    	expander.language = unExpandedPlaylist.language;
						    	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();								
							}
						}
					}
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the expanded playlist, before currentPlaylist is
						// swapped for it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.action.SAVE".equals(action)) {
				// The user wants to save a playlist.
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the static current playlist, never one carried by the intent.
				Playlist playlistToSave = currentPlaylist;	// Playlist to save
				String filename = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME");	// Filename to use
				savePlaylist(playlistToSave, filename);
			
			} else if ("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing here, because this is caught by onStartCommand instead.
			}
		}
    }

    /**
     * Loads a previously saved playlist from storage.
     * @param filename			Filename to load from.
     * @param maxAgeMillisecs	Maximum permitted age in milliseconds of a playlist before it's regarded as stale
     * 							(specify 0 for no age limit).
     * @return					A Playlist object or null if not found or any other error is encountered.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new store is kept in the field for each load so onStartCommand and onDestroy can
		// cancel the one that is running.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
		    	// The time is taken before loading, so the time spent reading the file does not
		    	// add to the playlist's age.
		    	long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if ((loader.isCancelled()) || (loader.hasFailed())) {
		    		// Either loading has been stopped or an error has occurred.
		    		if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	    		} else {
	    			long age = now - loader.timestamp;
		    		// A timestamp in the future counts as stale. For example, a maxAge of
		    		// 86,400,000 and a playlist saved 25 hours ago (age 90,000,000) is stale. With
		    		// a maxAge of 0, any age is accepted.
		    		if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
		    			// Playlist is stale.
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
			    		playlist = loader.createPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		
			    		// AudioService is told only about fresh playlists, not stale ones.
			    		AudioService.onPlaylistLoaded(playlist);
			    	}
	    		}
	    	} catch (FileNotFoundException e) {
	    		// A missing file is its own status, separate from ERROR_LOADING, and no stack
	    		// trace is printed.
	    		setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
    	return playlist;
    }

    /**
     * Saves a playlist object to storage.
     * @param playlistToSave	Playlist object to save.
     * @param filename			Filename to save to.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means onDestroy sees a store with status SAVING and leaves it
			// running.
			loader = new Playlist.PlaylistStore(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

    /**
     * Changes the status of this service.
     * @param newStatus		New status.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// The status is persisted so other components can read it through readStatus. commit
    	// writes synchronously, so the new value is visible as soon as this returns.
    	SharedPreferences prefs = getSharedPreferences("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
    }
    /**
     * Returns the status of the PlaylistManager service in the background.
     * @param c		Context to use for access to settings.
     * @return		Status of the PlaylistManager service in the background.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	// UNKNOWN is returned when no status has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = c.getSharedPreferences("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    /**
     * Determines whether the service is in the middle of expanding a playlist.
     * @param c		Context to use for access to settings.
     * @return		True if the service is in the middle of expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper c) {
    	// These helpers read the last persisted status, which stays in place after the service
    	// stops.
    	return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    /**
     * Determines whether the service is in the middle of loading or expanding a playlist.
     * @param c		Context to use for access to settings.
     * @return		True if the service is in the middle of loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Determines whether the service is in the middle of saving or expanding a playlist.
     * @param c		Context to use for access to settings.
     * @return		True if the service is in the middle of saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Prepares an Intent to be used for loading a playlist without an age limit.
     * @param c			Context to use for access to app resources.
     * @param filename	Name of playlist to load.
     * @return			An intent that can be used for loading a playlist.
     */
    static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.action.LOAD", null, c, Audio352715_PlaylistManager.class);
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    /**
     * Sends out a broadcast indicating that an error has occurred.
     * @param filename		Name of file that was loaded or null if in the middle of expanding.
     * @param expandedId	Playlist ID in the process of being expanded or null if in the middle of loading.
     */
    private void broadcastError(String filename, String expandedId) {
    	Intent intent = new Intent();
		intent.setAction("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancel apart from an error.
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", filename);
		if (expandedId != null) intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.PLAYLIST_ID", expandedId);
		broadcastManager.sendBroadcast(intent);
    }
    
	/**
	 * Returns the prefix used for the action and broadcast names of this service.
	 * @return	Prefix used for the action and broadcast names of this service.
	 */
    public static String getActionPrefix() {
    	// Every action and broadcast name used by this service starts with this prefix.
    	return "com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.";
    }

}
