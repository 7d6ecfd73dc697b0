/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving a playlist to a file.
 * Each outcome goes out as a local broadcast whose action is PREFIX plus a short result name. Load
 * and expand results become the static current playlist, which later expand and save requests work
 * on, so an expand needs an earlier successful load. The latest status is kept in a field and in
 * SharedPreferences, so other components can query it through the static helpers. Cancel requests
 * arrive in onStartCommand and set volatile fields that the worker checks.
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

import com.calratia.Don.Omar.Dutty.Love.Playlist.PlaylistBuilder;
import com.calratia.Don.Omar.Dutty.Love.Playlist.PlaylistStore;
import com.calratia.Don.Omar.Dutty.Love.Playlist.PlaylistStore.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Audio353079_PlaylistManager extends IntentService
{
	/**
	 * Actions this service accepts; createLoadIntent builds the load one.
	 */
	static final String ACTION_LOAD_PLAYLIST = "com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE_PLAYLIST = "com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND_PLAYLIST = "com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL_LOAD_OR_EXPAND = "com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.action.CANCEL";
	/**
	 * Short result names; broadcasts use PREFIX plus one of these as their action.
	 */
	static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_ERROR = "broadcast.ERROR";
	/**
	 * Each of these four extras holds a string-array resource ID and defaults to 0 when absent.
	 */
	static final String EXTRA_FILES_RES_ID = "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager";
	private static final String PREFIX = "com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.";
	
	/**
	 * Static, so it outlives any one service instance; it is set after a load or expand is
	 * broadcast and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Also replaced by savePlaylist, which is why onDestroy checks for SAVING before cancelling
	 * through it.
	 */
	private volatile PlaylistStore loader = null;
	private volatile PlaylistBuilder expander = null;
	/**
	 * Set on the main thread by a cancel request and read by the worker between steps.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;
	
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	public Audio353079_PlaylistManager()
	{
		super("Audio353079_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save also runs through the loader field, so cancelling is skipped while the status is
		// SAVING.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
		{
			if (this.loader.isPending() || this.loader.isRunning())
			{
				// cancel playlist loading but not saving
				this.loader.loadState = LoadState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so a cancel takes effect at once even while the
		// worker is busy with an earlier intent.
		if (intent != null)
		{			
			String action = intent.getAction();
			if (Audio353079_PlaylistManager.ACTION_CANCEL_LOAD_OR_EXPAND.equals(action))
			{
				this.cancelled = true;
				
				if (this.loader != null)
				{
					this.loader.loadState = LoadState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				stopSelf();	
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String playlistId, filename;
		Playlist playlist, expandedPlaylist;
		Intent broadcastIntent;
		boolean saveAfterExpand;
		Resources res;
		
		if (intent != null)
		{
			filename = null;
			playlistId = null;
			playlist = null;
			expandedPlaylist = null;			
			String intentAction = intent.getAction();
			
			if (Audio353079_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(intentAction))
			{
				// Persisting LOADING first lets isLoadingOrExpanding report true while the load
				// runs.
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Audio353079_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis = 
					intent.getLongExtra(Audio353079_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename))
				{	
					// Returns a playlist only when it is fresh; otherwise the status set inside
					// explains why.
					playlist = this.loadPlaylist(filename, maxAgeMillis);						
					
					// broadcast back details of the loaded playlist
					
					if (!this.cancelled
						&& ((this.loader == null) || !this.loader.isCancelled())
						&& ((this.expander == null) || !this.expander.isCancelled()))
					{	
						if (playlist != null)
						{
							intentAction = Audio353079_PlaylistManager.ACTION_PLAYLIST_LOADED;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio353079_PlaylistManager.PREFIX + intentAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a load that was not
							// cancelled.
							Audio353079_PlaylistManager.setCurrentPlaylist(playlist); 
							broadcastIntent.putExtra(Audio353079_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio353079_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							intentAction = Audio353079_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio353079_PlaylistManager.PREFIX + intentAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers the reason, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(Audio353079_PlaylistManager.EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(Audio353079_PlaylistManager.EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcastIntent);	
						}	
					}
					else	
					{
						// loading or expansion was cancelled
						
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);						
					}					
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}				
			else 
			if (Audio353079_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(intentAction))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load or expand, and fails
				// without one.
				playlist = Audio353079_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					playlistId = playlist.id;
					// All four IDs are needed, since Resources.getStringArray throws
					// Resources.NotFoundException for ID 0.
					filesResId = intent.getIntExtra(Audio353079_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Audio353079_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(Audio353079_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(Audio353079_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audio353079_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set the later
					// savePlaylist rejects it and reports ERROR_SAVING.
					saveAfterExpand = 
						(!"".equals(filename) 
							&& intent.getBooleanExtra(Audio353079_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Cancelled before any work, so nothing is built.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else
					{	
						if (playlist != null)
						{
							res = this.getResources();
							if (res != null)
							{
								// expand the playlist
								
								this.expander = new PlaylistBuilder(playlist.id, playlist.title);
								
								if (this.expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);							
									
									// The description, genre, source and language are copied from the current
									// playlist before build() runs.
									this.expander.description = playlist.description;
									this.expander.genre = playlist.genre;
									this.expander.source = playlist.source;
									this.expander.language = playlist.language;
									expandedPlaylist = 
										this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// broadcast back details of the expanded playlist

					if ((this.expander != null) && this.expander.isCancelled())
					{
						// cancelled
						
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else
					if (expandedPlaylist != null)
					{
						// playlist was expanded
						
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist before the broadcast goes
						// out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// broadcast the expanded playlist
						if (expandedPlaylist != null)
						{
							intentAction = Audio353079_PlaylistManager.ACTION_PLAYLIST_EXPANDED;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio353079_PlaylistManager.PREFIX + intentAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio353079_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(Audio353079_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
							
							// Saving comes after the expanded broadcast and sends its own saved or
							// error broadcast, leaving the status at SAVED or ERROR_SAVING instead
							// of EXPANDED.
							if (saveAfterExpand)
							{
								// save resulting playlist
								
								this.savePlaylist(expandedPlaylist, filename);
							}
						}				
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}					
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else
			if (Audio353079_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(intentAction))
			{
				// Set before reading extras so onDestroy will not cancel the store during the
				// save.
				this.setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(Audio353079_PlaylistManager.EXTRA_FILENAME);
				// The current playlist is saved; if there is none, savePlaylist reports
				// ERROR_SAVING.
				playlist = Audio353079_PlaylistManager.getCurrentPlaylist();
				
				this.savePlaylist(playlist, filename);
			}
			else
			if (Audio353079_PlaylistManager.ACTION_CANCEL_LOAD_OR_EXPAND.equals(intentAction))
			{
				// cancellation is handled in onStartCommand
			}			
		}	
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// A new store for each load, kept in the field so it can be cancelled.
		this.loader = new PlaylistStore();
		
		if (this.loader != null)
		{
			try
			{
				// Taken before loading, so the time the load takes does not count toward the age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long age = (now - this.loader.timestamp);
					
					// A timestamp in the future gives a negative age and also counts as stale.
					// Example: max age 86,400,000 ms and a file saved two days ago gives an age of
					// about 172,800,000, so STALE and null are returned.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);						
					}
				}
				else if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		Intent broadcastIntent;
		String intentAction;
		boolean saved = false;
		
		// A null playlist or a null or empty filename goes straight to the error report below.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces any load store in the field; onDestroy's check for SAVING keeps it from
			// being cancelled.
			this.loader = new PlaylistStore(playlist);
			
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					intentAction = Audio353079_PlaylistManager.ACTION_PLAYLIST_SAVED;
					broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio353079_PlaylistManager.PREFIX + intentAction);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio353079_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		// Handles both invalid arguments and a failed write with one ERROR_SAVING broadcast.
		if (!saved)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}	
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes at once, so getStatus calls from other components see the new value
		// straight away.
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(Audio353079_PlaylistManager.PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName = PlaylistStatus.UNKNOWN.name();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				statusName = prefs.getString(PREF_STATUS, statusName);
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	/**
	 * These read the last persisted status, not whether a worker is actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}	
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio353079_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio353079_PlaylistManager.class);
		intent.putExtra(Audio353079_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any file that reads without error loads
		// whatever its age.
		intent.putExtra(Audio353079_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	/**
	 * The status extra is always added; the filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		String intentAction;
		Intent broadcastIntent;

		// broadcast the status and the filename or playlist ID
		
		intentAction = Audio353079_PlaylistManager.ACTION_PLAYLIST_ERROR;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio353079_PlaylistManager.PREFIX + intentAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio353079_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(Audio353079_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(Audio353079_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static public String getActionPrefix()
	{
		// Receivers join this with a short name, such as ACTION_PLAYLIST_LOADED, to match the
		// broadcast actions.
		return Audio353079_PlaylistManager.PREFIX;
	}	
}
