/*
 * Runs playlist work on a background intent service: it loads a saved playlist, expands the shared
 * current playlist into tracks from resource arrays, and saves a playlist, with each outcome
 * announced by a local broadcast. Requests are intents whose action is ACTION_PLAYLIST_MANAGER
 * plus LOAD, EXPAND, SAVE or CANCEL, handled one at a time in onHandleIntent on the worker thread.
 * CANCEL is also seen at once in onStartCommand on the main thread, which flags the store and
 * builder held in fields while a job runs. Every step records a PlaylistStatus both in a field and
 * in shared preferences, so other components can poll it through the static getStatus helpers.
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

public class Audio353087_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and caller; replaced after a successful load or expand, and read by
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist=null;
	/**
	 * Last value given to setStatus; the error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS, and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Store for the running load or save, kept in a field so the main thread can mark it cancelled
	 * while the worker uses it.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Builder for the running expand, kept in a field for the same reason as loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and not cleared in this class, so later LOAD and EXPAND intents handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Local broadcasts reach only receivers registered in this app's process.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio353087_PlaylistManager() {
		super("Audio353087_PlaylistManager");
	}

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Needs the service context, so it is fetched here; every broadcast below goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// The loader field holds the save store while status is SAVING, so a save is left to
		// finish and only a load is cancelled.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
			loader.loadState=Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches the job already
		// running instead of waiting behind it.
		if (intent!=null) {
			final String action=intent.getAction();
			if ((ACTION_PLAYLIST_MANAGER+"CANCEL").equals(action)) {
				cancelled=true;
				if (loader!=null) {
					loader.loadState=Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued like any intent; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action=intent.getAction();
		if ((ACTION_PLAYLIST_MANAGER+"LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename=intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when absent; createLoadIntent passes 0, which turns off the age
			// check in loadPlaylist.
			final long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				DateUtils.DAY_IN_MILLIS);
			// A null filename leaves EXTRA_FILENAME out of the error broadcast.
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist=loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load because a cancel can land on the main thread while
				// loadPlaylist runs; a cancelled builder left from an earlier EXPAND also counts.
				if (cancelled || (loader!=null && loader.isCancelled())
					|| (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist==null) {
					final Intent notloadedIntent=new Intent();
					notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notloadedIntent.putExtra(EXTRA_STATUS, status.name());
					notloadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notloadedIntent);
				} else {
					final Intent loadedIntent=new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist=playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			}
		} else if ((ACTION_PLAYLIST_MANAGER+"EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once, so the whole expand works on one playlist even if the static field
			// changes meanwhile.
			final Playlist playlist=currentPlaylist;
			final String playlistId;
			if (playlist==null) {
				playlistId=null;
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				playlistId=playlist.id;
		    	// Each resource id defaults to 0; callers must supply real string-array ids, since
		    	// getStringArray throws Resources.NotFoundException for an unknown id.
		    	final int fileTemplateArrayResId=intent.getIntExtra(
		    		EXTRA_FILES_RES_ID, 0);
		    	final int titleTemplateArrayResId=intent.getIntExtra(
		    		EXTRA_TITLES_RES_ID, 0);
		    	final int descriptionTemplateArrayResId=intent.getIntExtra(
		    		EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	final int trackTypeArrayResId=intent.getIntExtra(
		    		EXTRA_TRACK_TYPES_RES_ID, 0);
		    	final String outputFilename=intent.getStringExtra(EXTRA_FILENAME);
		    	// Saving needs the flag true and a filename that is not empty; a null filename
		    	// passes this test, but savePlaylist then reports ERROR_SAVING.
		    	final boolean save = ((!"".equals(outputFilename)) && intent.getBooleanExtra(
	            	EXTRA_SAVE_AFTER_EXPANDING, false));
		    	final Playlist newPlaylist;
		    	// A cancel that arrived before this point stops the expand before any resources
		    	// are read.
		    	if (cancelled) {
		    		newPlaylist=null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
		    	} else if (playlist!=null) {
		    		final Resources resources=getResources();
		    		if (resources==null) {
		    			newPlaylist=null;
		    		} else {
	    				// The builder gets the source playlist's id and title; description, genre,
	    				// source and language are copied just below.
	    				expander=new Playlist.PlaylistBuilder(playlist.id,
	    					playlist.title);
		    			if (expander==null) {
		    				newPlaylist=null;
		    			} else {
		    				final String[] fileTemplateArray=resources.getStringArray(
		    					fileTemplateArrayResId);
		    				final String[] titleTemplateArray=resources.getStringArray(
			    				titleTemplateArrayResId);
		    				final String[] descriptionTemplateArray=resources.getStringArray(
			    				descriptionTemplateArrayResId);
		    				final String[] trackTypeArray=resources.getStringArray(
		    					trackTypeArrayResId);
		    					expander.description=playlist.description;
		    					expander.genre=playlist.genre;
		    					expander.source=playlist.source;
		    					expander.language=playlist.language;
		    					newPlaylist=expander.addTracks(
		    						fileTemplateArray, titleTemplateArray, 
		    						descriptionTemplateArray, trackTypeArray)
		    						.build();
		    			}
		    		}
		    	} else {
		    		newPlaylist=null;
		    	}
		    	// A cancel during building wins even if build returned a playlist, so nothing is
		    	// stored or saved.
		    	if (expander!=null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
		    		return;
		    	}
				if (newPlaylist==null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
				} else {
					// EXPANDED is set before the listener and the broadcast run; a save below
					// overwrites it with SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
		    		// This receives the expanded playlist. currentPlaylist is replaced only below.
		    		AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist!=null) {
						final Intent expandedIntent=new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist=newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
			    	// Saving runs after the expanded broadcast, so receivers hear
			    	// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
			    	if (save) {
			    		savePlaylist(newPlaylist, outputFilename);
			    	}
				}
		    }
		} else if ((ACTION_PLAYLIST_MANAGER+"SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or a missing or empty filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if ((ACTION_PLAYLIST_MANAGER+"CANCEL").equals(action)) {
		}
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IOException. Cancel
	 * leaves the status unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String inputFilename, long maxAgeMillisecs) {
		// Replaces any earlier store in the field, so a cancel from the main thread acts on this
		// load.
		loader=new Playlist.PlaylistStore();
		if (loader==null) {
			return null;
		}
		try {
			// Taken before reading, so read time doesn't count toward the age. Example: max age
			// 86400000 and a file stamped 90000000 ms ago gives age 90000000, above the limit, so
			// STALE; a stamp in the future gives a negative age, also STALE; max age 0 accepts any
			// age.
			final long now=System.currentTimeMillis();
			loader.load(this, inputFilename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			final long playlistAgeMillisecs=now-loader.timestamp;
			if (maxAgeMillisecs>0 && (playlistAgeMillisecs<0 || playlistAgeMillisecs>maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				// FRESH is set and AudioService told before the caller stores the playlist and
				// broadcasts.
				final Playlist playlist=loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist!=null && filename!=null && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in loader, so onDestroy sees it, but with status SAVING it is not cancelled.
			loader=new Playlist.PlaylistStore(playlist);
			if (loader==null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent=new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				
				// Returning here skips the error status and broadcast at the end.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right after sees
	 * this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs==null) {
			return;
		}
		final SharedPreferences.Editor editor=prefs.edit();
		if (editor==null) {
			return;
		}
		editor.putString(PREFERENCE_STATUS, status.name());
    	editor.commit();
	}

	/**
	 * Reads the persisted value rather than the field, so it works without a service instance;
	 * UNKNOWN if none was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs!=null && prefs.contains(PREFERENCE_STATUS)) {
			status=PlaylistStatus.valueOf(prefs.getString(
				PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These helpers share getStatus, so each reflects the last setStatus from any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 makes loadPlaylist accept a saved file of any age; the caller starts the service
	 * with this intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent=new Intent(ACTION_PLAYLIST_MANAGER+"LOAD", 
			null, context, Audio353087_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Status comes from the field, so setStatus must run first; filename and id extras are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Ends with a dot but lacks the "action." segment used in ACTION_PLAYLIST_MANAGER.
	 */
	public static String getActionPrefix() {
		return "com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.";
	}

	/**
	 * Preferences file holding the status under the PREFERENCE_STATUS key.
	 */
	public static final String PREFERENCES_PLAYLIST_MANAGER = 
		"com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager";
	
	private static final String PREFERENCE_STATUS="STATUS";

	/**
	 * EXTRA_FILENAME appears both in requests and in broadcasts; the extra names use a different
	 * prefix from the broadcast actions.
	 */
	public static final String EXTRA_FILENAME = 
		"com.calratia.Don.Omar.Dutty.Love.PlaylistManager"+
		".extra.FILENAME";
	public static final String EXTRA_STATUS = 
		"com.calratia.Don.Omar.Dutty.Love.PlaylistManager"+
		".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.calratia.Don.Omar.Dutty.Love.PlaylistManager"+
		".extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID=
		"com.calratia.Don.Omar.Dutty.Love.PlaylistManager"+
		".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID=
		"com.calratia.Don.Omar.Dutty.Love.PlaylistManager"+
		".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID=
		"com.calratia.Don.Omar.Dutty.Love.PlaylistManager"+
		".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID=
		"com.calratia.Don.Omar.Dutty.Love.PlaylistManager"+
		".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS=
		"com.calratia.Don.Omar.Dutty.Love.PlaylistManager"+
		".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=
		"com.calratia.Don.Omar.Dutty.Love.PlaylistManager"+
		".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT through the local manager.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED=
		"com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager"+
		".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=
		"com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager"+
		".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED=
		"com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager"+
		".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED=
		"com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager"+
		".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR=
		"com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager"+
		".broadcast.ERROR";
	
	/**
	 * LOAD, EXPAND, SAVE or CANCEL is appended to form a request action; being private,
	 * createLoadIntent is the only builder for requests here.
	 */
	private static final String ACTION_PLAYLIST_MANAGER=
		"com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager"+
		".action.";
	
}
