/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls and a seek bar, all driving a bound AudioService and a bound
 * AudioCacheService. The playlist is built from resource arrays in onCreate. When those arrays
 * make it expandable, Audio353140_PlaylistManager loads or expands it instead, announces the
 * result by local broadcast, and the activity reads it back from the manager's static current
 * playlist. Services are bound and receivers registered in onStart, and both are released in
 * onStop. Ringtone, notification and alarm requests pass through a write-settings permission step,
 * then a storage permission step, before SetRingtoneService is started.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls onTrackClick and onCreateTrackContextMenu through the two PlaylistAdapter
 * interfaces. Every control button found in onCreate shares the single onClick handler, which
 * tells them apart by view id.
 */
public class Audio353140 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextListener {
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable hands it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * These two fields carry a ringtone request across permission dialogs and the system settings
	 * screen. pendingPermissionRequest holds the context-menu group (1 ringtone, 2 notification, 3
	 * alarm), which also serves as the runtime permission request code. pendingPermissionCode
	 * holds the playlist position. -1 in either field means nothing is pending, and
	 * onActivityResult continues only when both are set.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionCode = -1;
	/**
	 * Overwritten from PodcastPreferences in every onStart, so this initial value only lasts until
	 * the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours are replaced by applyThemeColors when the toolbar theme resource resolves;
	 * otherwise this initial value stays in use as the tint.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks. serviceStartPending is true from the
	 * bindService call until onStop unbinds. It guards against binding twice, and it decides
	 * whether onStop unbinds even when onServiceConnected never ran.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartPending = false;

	/**
	 * Each flag both adds its entry in onCreateTrackContextMenu and is checked again in
	 * onContextItemSelected before that entry acts.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * When true the share item is pinned to the toolbar with an icon; when false
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * The visibility the blink runnable applies on its next tick; it flips after every tick, so
	 * the time label alternates between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created during construction on the main thread, so runnables posted from lookup callbacks
	 * run on the UI thread, where dialogs may be changed.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * by onServiceConnected or refreshPlaylistView, whichever finds both a playlist and the
	 * service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Resolved lazily in onCreate; it supplies the app label for the share text when no track text
	 * can be built.
	 */
	int appLabelRes = -1;

	/**
	 * Receives the AudioService binder. On connect it reconciles the activity's playlist with the
	 * one the service already holds, then starts any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through serviceRef; the cast holds because only
			// AudioService is bound with this connection.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist comparison, so the seek bar and buttons reflect the
			// service's current state as soon as the field is set.
			updatePlaybackUi();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Three cases. If the service holds a non-empty playlist that isSameAs ours, the
			// activity adopts the service's instance so both share one index and state. If the
			// service holds none, or an empty one, ours is handed over. If it holds a different
			// non-empty playlist, nothing is exchanged.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Start position and autostart are reset whenever a playlist is handed
						// over or adopted, so the service does not carry an old start offset or
						// autostart setting into the next play request.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrack >= 0) {
					// As in refreshPlaylistView, only a stopped service, or one paused on another
					// playlist, is started.
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;			// Mark as completed/not-pending
					pendingRefresh = false;		// Do not try to start
				}
				else if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// The shuffle and repeat icons are redrawn from the stored preferences once the
			// service is available.
			updatePlaylistIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference, and onStop still
			// unbinds because serviceStartPending stays true.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// setCurrentFile runs before mergeAndDelete is given the activity-specific file name.
			// A disconnect also drops playlistLoadTask.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio353140_cache.dat");
			// The cache reconciliation needs audioCacheService, so it starts only after the
			// service is connected.
			runCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoadTask = null;
		}
	};

	// Blinks the current time while playback is not advancing
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second while it is playing. Each run posts itself again with a
	 * 1000 ms delay only when isPlaying is true, so it stops on its own after a pause or stop. It
	 * also stops once onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			int pos;

			if (audioService != null) {
				if (seekBar != null) {
					pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else {
						// A position of -1 is passed to setProgress, which clamps it to the bar's
						// minimum, and the label shows "0:00".
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from a string-array resource instead of being fixed
		// in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio353140_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewStub stub;
		boolean param = false;


		// Assigned first because onStart registers all four receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio353140_activity_title);

		// Inflates the music controls into the stub. -1 is View.NO_ID, so the inflated root keeps
		// the id from its own layout. onToolbarSwatchReady later looks up the controls by
		// R.id.music_controls.
		stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}


		// The play and pause buttons are cached in fields. updatePlayPauseButtons reuses them, and
		// fills them lazily when these lookups found nothing.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}


		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}


		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of the list itself when rows change. The
		// recycler view is dereferenced without a null check here and in playTrackAt, so the
		// layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = ResourceResolver.getAppLabelRes(this);
		}


		// Restore previous state information
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(DialogIds.SHOWING_TRACK_INFO);
			this.lastFailedUrl = savedInstanceState.getString(DialogIds.LAST_BAD_7_HTML);

			// A track-info lookup that was in progress at save time is restored into
			// pendingInfoItem. It sets param, which keeps the playlist load below from applying
			// the one-day age limit.
			this.pendingInfoItem = savedInstanceState.getParcelable(DialogIds.GETTING_TRACK_INFO);
			if (this.pendingInfoItem != null) {
				param = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(DialogIds.TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(DialogIds.TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(DialogIds.TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(DialogIds.TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(DialogIds.TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(DialogIds.TRACK_INFO_DESCRIPTION);

			this.trackInfoScrollY = savedInstanceState.getInt(DialogIds.TRACK_INFO_SCROLLY, 0);

			// The last title text is shown again at once; setTrackTitle also writes it back into
			// statusText.
			this.statusText = savedInstanceState.getString(DialogIds.STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			this.refreshPending = savedInstanceState.getBoolean(DialogIds.REFRESH_PENDING);
			this.needsRefresh = savedInstanceState.getBoolean(DialogIds.REFRESH_NEEDED);
			this.playlistExpandable = savedInstanceState.getBoolean(DialogIds.PLAYLIST_EXPANDABLE);

		}


		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}


		// Initialize
		pendingRefresh = false;

		// When the manager is still busy from an earlier instance, no new load is started; its
		// broadcast will reach the receiver registered in onStart.
		if (!Audio353140_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are delegated to the manager service. Others are built
			// synchronously here from the title, description, file and type arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio353140_track_types,
					R.array.Audio353140_track_files);

			if (playlistExpandable) {
				needsRefresh = true;
				long maxAgeMillis = 0L;

				// With a track-info dialog showing or loading, maxAgeMillis stays 0 instead of
				// 86400000 ms (one day). The age rule is applied by the manager.
				if (!this.showingTrackInfo && !param) {
					// Load full playlist from file; revert to static playlist
					// if older than a day
					maxAgeMillis = 86400000L;
				}

				loadPlaylist(maxAgeMillis);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(
						this);

				// The name and ownerClass match those set in expandPlaylist, so playlists built
				// here and by the manager carry the same identity fields.
				builder.name = "Audio353140/playlist_823678_633959_353140";
				builder = builder.withResources(this,
						R.array.Audio353140_track_files,
						R.array.Audio353140_track_titles,
						R.array.Audio353140_track_descriptions,
						R.array.Audio353140_track_types);

				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the shared preferences, so a rebuilt list starts in
				// the mode the user last chose.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();

				this.playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else {
			// Already loading or expanding from previous invocation; hook it
			// up again if app has been restarted
			if (savedInstanceState == null) {
				// After a restart without saved state, the refresh menu flag is recomputed from
				// the resources. Restored state already carries both flags.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio353140_track_types,
						R.array.Audio353140_track_files);
			}

			if (Audio353140_PlaylistManager.isExpanding(this)) {
				// If the options menu does not exist yet, showRefreshing only sets refreshPending,
				// and onCreateOptionsMenu starts the spinner later.
				showRefreshing();
			}
		}

		// While this activity is in front, the hardware volume keys adjust the music stream rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad support
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService( WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take its colours from the toolbar theme instead of a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Sets primaryColor and secondaryColor, then tints the controls. A colour of -1 means: read
	 * primary from the toolbar theme, and keep the old value if no theme resource resolves.
	 * Secondary starts equal to primary, and the theme may derive a different secondary from it.
	 * Play, pause, prev, next and the three text labels get primary. Shuffle and repeat get
	 * secondary, their off-state colour.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int res = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
			if (res != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getToolbarTheme(this, res));
			}
		}
		else {
			primaryColor = color;
		}

		this.secondaryColor = primaryColor;
		int res = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
		if (res != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarTheme(this, res), primaryColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}


		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int bodyTextRgb) {
		// rgb of -1 means no swatch, and the controls keep their background. bodyTextRgb is passed
		// through unchanged, so its own -1 again falls back to the theme colours.
		if (rgb != -1) {
			toolbarColor = rgb;

			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyTextRgb);
	}

	/**
	 * Lowercasing "Audio" gives the tag "audio_event".
	 */
	private static String getEventTag() {
		String eventTag = "Audio";
		return eventTag.toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on every start, so a change made in preferences while the activity was stopped
		// takes effect here.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind is requested only once per start/stop cycle; serviceStartPending stays true
		// until onStop unbinds. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound) {
			if (!this.serviceStartPending) {
				this.serviceStartPending = true;
				Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// cacheBound becomes true only in onServiceConnected, and onStop unbinds only when it is
		// true.
		if (!cacheBound) {
			bindService(new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters each one and
		// nulls the field, so every start registers it exactly once.
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			IntentFilter filter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioReceiver == null) {
			// These five actions are handled in AudioServiceReceiver. That receiver ignores them
			// all unless the service is playing this activity's playlist.
			IntentFilter filter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.broadcast.STATE_CHANGED");
			filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.POSITION_CHANGED");
			filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.TRACK_CHANGED");
			filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}


		// Brings the seek bar up to date. If the service is already connected, this happens before
		// any new connection callback.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Check if it is time to reload the playlist from its source
		if (this.playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio353140_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the playlist immediately
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load any saved playlist not older than a day
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list scroll position and the playback index are stored on every pause, because the
		// activity may be killed after this point without a further callback.
		savePlaylistState();

		// Set in onRetainCustomNonConfigurationInstance during a configuration change; each pause
		// clears it again.
		this.configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written back through the manager, unless the manager is
		// already saving or expanding and would overwrite it anyway.
		if (this.playlistExpandable) {
			// Persist the expanded playlist if not pending a save/expand operation
			if (!Audio353140_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();			// Uses current playlist
			}
		}

		// A running cache pass reads the service fields that are released below, so it is
		// cancelled first.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Pairs with bindService in onStart, also where the connection has not arrived or was
		// lost. Resetting serviceStartPending lets the next onStart bind again.
		if (this.serviceStartPending) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceStartPending = false;
		}

		// The cache service reference is dropped together with the binding, so CacheSyncTask and
		// the context-menu cases find it null and fall back to sending intents.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both views are looked up again on the next start. With seekBar null, a pending
		// progressUpdater run finds no bar and does not reschedule itself.
		this.trackTitleView = null;

		this.seekBar = null;

		// Collapses the refresh spinner and clears refreshPending, so a stopped activity leaves no
		// refresh still marked as running.
		hideRefreshing();
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled and the service reference dropped before super.onDestroy, so a
		// late lookup callback or broadcast finds nothing left to act on.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is saved only while the info
	 * dialog is showing and inflated; otherwise onCreate reads the default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable(DialogIds.GETTING_TRACK_INFO, pendingInfoItem);
		}
		outState.putString(DialogIds.LAST_BAD_7_HTML, this.lastFailedUrl);
		outState.putBoolean(DialogIds.SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(DialogIds.TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(DialogIds.TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(DialogIds.TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(DialogIds.TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(DialogIds.TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(DialogIds.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(DialogIds.TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(DialogIds.REFRESH_PENDING, refreshPending);
		outState.putBoolean(DialogIds.REFRESH_NEEDED, needsRefresh);
		outState.putBoolean(DialogIds.PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(DialogIds.STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
	 * playlist carrying only name, modes and owner is installed as the manager's current playlist
	 * before the service starts, so the manager finds it. The result arrives as PLAYLIST_EXPANDED
	 * or ERROR, which hide the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio353140_PlaylistManager.class);

		// On successful expand, propagate the new playlist
		Playlist.Builder builder = new Playlist.Builder(this);

		builder.name = "Audio353140/playlist_823678_633959_353140";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		Audio353140_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILES_RES_ID", R.array.Audio353140_track_files);
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio353140_track_titles);
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio353140_track_descriptions);
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio353140_track_types);
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", "Audio353140_playlist.json");

		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		this.showRefreshing();
	}

	/**
	 * Puts the current playlist into the RecyclerView, creating the adapter once and later
	 * swapping only its playlist. It restores the scroll position saved by savePlaylistState. With
	 * the service connected, it then runs any pending autoplay.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}


		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
					playlist, R.layout.audio_list_row_audio353140));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs;
		int index;

		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The index comes from the per-activity preferences written in savePlaylistState; 0
			// (the top) is used when nothing was saved.
			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}


		if (playlist != null && audioService != null) {
			// Example: the service is paused on this same playlist and autoPlayTrack is 3. Nothing
			// is started, so the paused track is kept, but autoPlayTrack still drops to -1. If the
			// service were stopped, track 3 would start.
			if (autoPlayTrack >= 0) {
				boolean hasSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());

				// Start the track unless the service is paused on this same playlist
				if (audioService.isStopped() || (audioService.isPaused() && 
						!hasSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (pendingRefresh) {
				boolean hasSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());

				// Start the track unless the service is paused on this same playlist
				if (audioService.isStopped() || (audioService.isPaused() && 
						!hasSamePlaylist)) {
					playTrackAt(0);
				}
			}
			else {
				// With no autoplay and no refresh pending, the method returns here and
				// pendingRefresh keeps its value.
				return;
			}

			pendingRefresh = false;
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventTag();
		getActivityTitleForAnalytics();
	}

	/**
	 * Starts the track at position. The index is set on the activity's playlist first, because
	 * that playlist is what the service receives. The item is fetched through the adapter, and
	 * nothing happens unless both an item and the service exist.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			Intent intent;

			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			// The play action is sent with startService, so the service keeps running after this
			// activity unbinds in onStop.
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi fetch it again and write the
			// new track's title, because updatePlaybackUi sets the title only when this field is
			// null.
			trackTitleView = null;

			// Without a connection the same play intent is also used to bind; the UI is then
			// refreshed by onServiceConnected.
			if (!serviceBound) {
				serviceStartPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}


	private SharedPreferences getPrefs() {
		// A fixed file name, shared by every activity that uses it. By contrast, getPreferences,
		// used for the scroll position, is keyed to this activity's class.
		return getSharedPreferences("com.calratia.Don.Omar.Dutty.Love.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and the playlist, redraws the icon, and persists the
	 * mode's enum name under REPEAT_MODE. commit writes synchronously, so getRepeatMode sees the
	 * new value immediately. An empty or null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Cache mode changes in the current playlist and service
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}


		// Update the image display
		updateRepeatIndicator(mode);


		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist,
	 * reshuffling when SHUFFLE is chosen. It then persists the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Cache mode changes in the current playlist and service
		Playlist servicePlaylist = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					// The service's list is reshuffled only when its order differs from the
					// activity's freshly shuffled list. A list already in the same order is not
					// shuffled a second time.
					if (!servicePlaylist.isSameOrder(this.playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}


		// Update the image display
		updateShuffleIndicator(mode);


		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}


		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored enum name, with OFF as the default when nothing is stored. Enum.valueOf
	 * throws IllegalArgumentException for a name that is not a constant. The fallback chain below,
	 * through the playlist, then the service, then OFF, runs only when the preferences object is
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row as listIndex, together with the playback state and
	 * current index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
	 * visible, for example with an empty list, and that is stored as 0.
	 */
	private void savePlaylistState() {
		SharedPreferences prefs;
		SharedPreferences.Editor edt;
		int index;

		if (layoutManager == null) {
			return;
		}

		index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}

		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			edt = prefs.edit();
			if (edt != null) {
				edt.putInt("listIndex", index);

				if (playlist != null) {
					edt.putString("playerState", playlist.playbackState.name());
					edt.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edt.commit();
			}
		}
	}


	// =======================================================================
	// Options Menu
	// =======================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Controls inclusion of the Share item in the options menu
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Controls inclusion of the Refresh item in the options menu
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed was only recorded in refreshPending.
			// Showing it now starts the spinner, and showRefreshing then clears the flag.
			if (refreshPending) {
				showRefreshing();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;

		// Before the menu opens, the radio items are checked to match the stored modes rather than
		// the state of any playlist.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}


		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}

				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

		switch (item.getItemId()) {
		// This item always reports that there is no current track and does not scroll the list.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			itemHandled = true;
			break;
		case R.id.refresh:
			{
				// The scroll position is saved before expansion replaces the list, so
				// refreshPlaylistView can restore it afterwards.
				savePlaylistState();
				expandPlaylist();

				getEventTag();
				getActivityTitleForAnalytics();
			}

			itemHandled = true;
			break;
		// The shuffle items leave itemHandled false, so after setting the mode the base class also
		// receives the selection.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items act only when a playlist exists. Without one they fall through to
			// the base class.
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			itemHandled = true;
			break;
		// Builds the share text from the service's track title plus its uri, skipping a title
		// equal to the no_track string. Without a service track it uses the playlist's current
		// item, and the app label is the last fallback. Example: title "T" and uri "u" give
		// listening_to("T") + " u".
		case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();

					if (trackTitle != null && trackTitle.length() > 0) {
						String noTrackText = getString(R.string.no_track);
						if (!trackTitle.equals(noTrackText)) {
							text = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = buildListeningToText(this.playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					String appLabel = ResourceResolver.getLabel(this, appLabelRes);
					text = getString(R.string.listening_to, appLabel);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}

			itemHandled = true;
			break;
		}

		if (!itemHandled) {
			itemHandled = super.onOptionsItemSelected(item);
		}

		return itemHandled;
	}


	/**
	 * True only when the service is playing, or holding, a playlist that isSameAs the activity's.
	 * Seek, prev/next routing, the play/pause buttons and AudioServiceReceiver all depend on this.
	 */
	private boolean isPlaylistActive() {
		boolean active = false;

		if (this.audioService != null && this.playlist != null) {
			Playlist playlist;

			playlist = this.audioService.getPlaylist();
			if (this.playlist.isSameAs(playlist)) {
				active = true;
			}
		}

		return active;
	}

	// =======================================================================
	// Context Menu
	// =======================================================================
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem listItem = this.playlist.getItem(position);

		if (listItem != null) {
			menu.setHeaderTitle(listItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.ringtoneMenuEnabled) {
			if (hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (this.notificationMenuEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmMenuEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareMenuEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the playlist position, not a resource id. An id of -1 goes to the base
		// class unchanged.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 14:
			playTrackAt(position);

			getEventTag();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrackAt(position);

			getEventTag();
			getActivityTitleForAnalytics();
			break;
		case 11:
			if (this.playlist != null) {
				AudioItem clickedItem = this.playlist.getItem(position);
				// Only cacheable items that are not live streams are downloaded. The play
				// PendingIntent is handed over so that playback starts once the download allows
				// it.
				if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.source.isLive()) {
					// Each PendingIntent gets its own request code from RequestCodes.next().
					// PendingIntents that differ only in extras would otherwise be treated as the
					// same one.
					int requestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = clickedItem.title;

					Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX", position);
					intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_ID", playlist.id);
					}
					intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_MANAGER_PREFIX", Audio353140_PlaylistManager.getActionPrefix());

					if (title != null && !(title.isEmpty())) {
						intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TITLE", title);
					}

					Intent loadIntent = Audio353140_PlaylistManager.createLoadIntent(this, "Audio353140_playlist.json");
					intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (playIntent != null) {
						// When the cache service is bound it is called directly. Otherwise an
						// explicit DOWNLOAD intent carrying the same uri and autoplay intent
						// starts the service.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(clickedItem.uri, false, true, playIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", clickedItem.uri);
							downloadIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}

						getEventTag();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}

			break;
		case 12:
			if (this.playlist != null) {
				AudioItem clickedItem = this.playlist.getItem(position);
				if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.source.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadAudio(clickedItem.uri);
					}
					else {
						Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", clickedItem.uri);
						intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}

			break;
		case 13:
			// Cancelling requires the bound cache service; there is no intent fallback for this
			// case.
			if (this.playlist != null && audioCacheService != null) {
				AudioItem clickedItem;

				clickedItem = this.playlist.getItem(position); 
				if (clickedItem != null) {
					audioCacheService.cancelDownload(clickedItem.uri);
				}
			}
			break;
		case 16:
			if (audioService != null && this.playlist != null) {
				boolean trackStop = false;

				// Pause this track if it is currently playing
				trackStop = this.playlist.isSameAs(audioService.getPlaylist());
				// The pause is sent only when the row is the current track of the playlist the
				// service holds. Any other row leaves playback untouched.
				if (trackStop) {
					trackStop = this.playlist.getCurrentIndex() == position;
				}

				if (trackStop) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case 17:
			if (audioService != null && this.playlist != null) {
				boolean trackStop = false;

				// Stop this track if it is currently playing
				trackStop = this.playlist.isSameAs(audioService.getPlaylist());
				if (trackStop) {
					trackStop = this.playlist.getCurrentIndex() == position;
				}

				if (trackStop) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case 18:
			if (audioService != null && this.playlist != null) {
				boolean trackReset = false;

				// Rewind if this track is the current one
				trackReset = this.playlist.isSameAs(audioService.getPlaylist());
				if (trackReset) {
					trackReset = this.playlist.getCurrentIndex() == position;
				}

				// For the current track, the service seeks to 0 and the cached total is reset. For
				// any other row only the cached total is reset, and only with the cache service
				// bound. The rows are redrawn in either case.
				if (trackReset) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						String uri = this.playlist.getUri(position);
						audioCacheService.setTotal(uri, 0);
					}

					trackReset = true;
				}
				else if (audioCacheService != null) {
					String uri = this.playlist.getUri(position);
					audioCacheService.setTotal(uri, 0);

					trackReset = true;
				}

				if (trackReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (this.playlist != null) {
				AudioItem clickedItem = this.playlist.getItem(position);
				if (clickedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(clickedItem.uri);
					}
					else {
						Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", clickedItem.uri);
						startService(intent);
					}
				}
			}
			break;
		case 4:
			{
				Intent intent = null;

				if (this.shareMenuEnabled) {
					if (this.playlist != null) {
						AudioItem clickedItem = this.playlist.getItem(position);
						if (clickedItem != null) {
							String text = buildListeningToText(clickedItem);
							if (text.length() == 0) {
								String appLabel = ResourceResolver.getLabel(this, appLabelRes);
								text = getString(R.string.listening_to, appLabel);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;
		// Setting any of the three sounds needs write-settings first, then storage. When
		// write-settings is missing, the settings screen is opened and onActivityResult resumes
		// the chain.
		case 3:
			if (this.alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 2:
			if (this.notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 1:
			if (this.ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}

			break;
		// Only pendingInfoItem is set here. The lookup itself starts in onPrepareDialog, which
		// lets a dialog restored after recreation resume it.
		case 6:
			if (this.playlist != null) {
				AudioItem clickedItem = this.playlist.getItem(position);
				if (clickedItem != null) {
					clickedItem.source.isLive();

					// The loading dialog starts the track info lookup in onPrepareDialog()
					this.pendingInfoItem = clickedItem;
					showDialog(DialogIds.LOADING_TRACK_INFO);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group reports true, even when its action was skipped for lack of a
		// playlist or service.
		return true;
	}

	/**
	 * Records type and position, then sets the sound at once if storage permission is already
	 * held. Otherwise it asks for the permission, after a rationale dialog when the platform
	 * suggests one. The type doubles as the request code, so onRequestPermissionsResult knows
	 * which sound to set. Its position comes from pendingPermissionCode.
	 */
	private void requestStoragePermission(final int type, final int index) {
		this.pendingPermissionRequest = type;
		this.pendingPermissionCode = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// Do nothing
									pendingPermissionRequest = -1;
									pendingPermissionCode = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read when the button is clicked, so a
									// request that was cleared in the meantime is sent with -1.
									ActivityCompat.requestPermissions(
											Audio353140.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;
								default:
									// Do nothing
									pendingPermissionRequest = -1;
									pendingPermissionCode = -1;
									break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionCode = -1;
							}

						});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionRequest);
			}
		} else {
			// We already have the permission
			switch (type) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}

			// The pending state is cleared only on this immediate path. The asynchronous paths
			// clear it in their callbacks.
			this.pendingPermissionRequest = -1;
			this.pendingPermissionCode = -1;
		}
	}

	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument. Dismissing
		// the dialog without a button goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 are the sound types used in requestStoragePermission. An empty result
	 * array means the request was interrupted, and then no sound is set. The pending fields are
	 * cleared after every result, including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// permission was granted, set the ringtone
				setAsRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// permission was granted, set the notification sound
				setAsRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// permission was granted, set the alarm sound
				setAsRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingPermissionCode = -1;
	}

	/**
	 * Opens the system screen where the user can let this package modify settings. Request code 50
	 * is matched in onActivityResult, which continues with the storage permission when write
	 * access was granted.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		this.pendingPermissionRequest = type;
		this.pendingPermissionCode = index;

		showPermissionRationale(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Do nothing
							pendingPermissionRequest = -1;
							pendingPermissionCode = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.calratia.Don.Omar.Dutty.Love"));
							startActivityForResult(intent, 50);
							break;
						default:
							// Do nothing
							pendingPermissionRequest = -1;
							pendingPermissionCode = -1;
							break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionCode = -1;
					}

				});
	}

	private boolean canWriteSettings() {
		boolean allowed = false;

		// Before API 23 the permission is granted at install time, so this returns true without
		// asking.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			allowed = Settings.System.canWrite(this);
		} else {
			allowed = true;
		}

		return allowed;
	}

	// =======================================================================
	// Track Info Dialogs
	// =======================================================================
	void showTrackInfo(final AudioItem trackItem, final LoadResult data) {
		this.infoTask = null;
		this.pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DialogIds.LOADING_TRACK_INFO);

					if (data != null && data != LoadResult.empty()) {
						String eol = System.getProperty("line.separator");

						if (data.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title
								+ eol
								+ eol
								+ data.getSongTitle();
						}
						else {
							trackInfoTitle = trackItem.title;
						}

						// Five lines joined with the platform line separator: online or offline
						// (from streamStatus), current and unique listeners, peak, maximum and
						// bitrate.
						trackInfoShoutcast =
							getString(data.streamStatus != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + eol +

							getString(R.string.metadata_current_listeners,
								data.currentListeners,
								data.uniqueListeners) + eol +

							getString(R.string.metadata_peak_listeners,
								data.peakListeners) + eol +

							getString(R.string.metadata_max_listeners,
								data.maxListeners) + eol +

							getString(R.string.metadata_bitrate,
								data.bitrate);

					}
					else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					// Only live lookups reach this method, and they supply no tags, so artist,
					// album and year are blanked and onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogIds.TRACK_INFO);

					isNewUrl(trackItem.uri);
				}
			});
		}
	}

	/** Ends a track-info lookup: nothing is left to cancel. */
	void dismissLoadingState() {
		this.infoTask = null;
		this.pendingInfoItem = null;
	}

	/** The title shown for a track whose tags and playlist give none. */
	void applyTrackInfoText() {
		if (this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) {
			this.trackInfoTitle = getString(R.string.track_has_no_title);
		}
	}

	/** A new track-info dialog opens at its top. */
	void resetPlaybackInfo() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Filled by showTrackInfo, saved in onSaveInstanceState, restored in onCreate, and rendered by
	 * onPrepareDialog for the TRACK_INFO dialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * A null argument never counts as different. For a live item whose uri equals lastFailedUrl,
	 * onPrepareDialog shows the empty result instead of fetching again.
	 */
	private boolean isNewUrl(String url) {
		boolean diff = false;

		if (url != null && !url.equals(lastFailedUrl)) {
			diff = true;
		}

		return diff;
	}

	/**
	 * Builds the two managed dialogs. The track-info view is kept in trackInfoView, so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Both OK and
	 * cancel clear showingTrackInfo, so a later save does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DialogIds.TRACK_INFO:

			LayoutInflater factory;
			factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface arg0, int arg1) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DialogIds.LOADING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running lookup. The dialog is removed only
			// when a task exists, so a cancel before any task started leaves it for the base
			// dialog handling.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(DialogIds.LOADING_TRACK_INFO);
					}

				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Fills the track-info dialog, or starts the lookup behind the loading dialog. This method
	 * runs on every showDialog, including the automatic reshow after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DialogIds.TRACK_INFO:

			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView tv;

				tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading;
				View line;

				// Each section's heading, divider line and text are shown or hidden together,
				// based on whether the text is non-empty. The artist, album, year, stats and
				// description sections all follow this pattern.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(this.trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(this.trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(this.trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(this.trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(this.trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted, so it happens after the dialog's layout has
							// run; scrollTo on an unmeasured ScrollView would be clamped to 0.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}


			}
			break;
		case DialogIds.LOADING_TRACK_INFO:
			// A dialog restored before the playlist has loaded waits for it: the receiver shows it
			// again once the playlist is there.
			if (this.pendingInfoItem != null && this.playlist != null) {
				final AudioItem trackItem = this.pendingInfoItem;

				if (trackItem.source.isLive()) {
					// A live uri equal to lastFailedUrl is not fetched again; the empty result
					// shows only title and description.
					if (isNewUrl(trackItem.uri)) {
						// Store reference for event(s) that follow
						this.pendingInfoItem = trackItem;

						MetadataFetchTask task = new MetadataFetchTask(new Audio353140_TrackResultAdapter(this, trackItem));
						infoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
					else {
						showTrackInfo(trackItem, LoadResult.empty());
					}
				}
				else {
					// Store reference for event(s) that follow
					this.pendingInfoItem = trackItem;

					TrackInfoListener callback = new Audio353140_TrackInfoHandler(this, trackItem);

					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;

						try {
							String path = trackItem.uri;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							if (this.playlist.folder != null && !("".equals(this.playlist.folder))) {
								path = this.playlist.folder + "/" + path;
							}

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio353140_EmptyTrackInfoTask(this, trackItem));
							}
						}
					}
					else {
						LocalInfoTask task = new LocalInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
				}
			}
			else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DialogIds.LOADING_TRACK_INFO);
					}
				});
			}
			break;
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Returning from the write-settings screen: when access is now granted, the chain
		// continues to the storage permission with the remembered type and position. Otherwise the
		// request is dropped.
		case 50:
			if (canWriteSettings()) {
				// We have the permission now, do the tasks that the permission allows
				if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionCode);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionCode = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		TelephonyManager service = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as having no phone; a null TelephonyManager is treated as
		// having one.
		boolean hasPhone = (service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return hasPhone;
	}

	/**
	 * Validates the request before starting SetRingtoneService with the item, the playlist folder
	 * and the RingtoneManager type. External storage must be mounted, the position valid, and the
	 * item not a live stream. A plain ringtone also needs phone service. Each failure shows a
	 * toast naming the sound type. The service reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;

			if (this.playlist != null) {
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLive()) {
						// Live streams cannot be used as a ringtone
						String warning = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));

						Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			String warning = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));

			Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every shown caller passes one of the three RingtoneManager constants; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * Formats an item for sharing and always wraps the result in the listening_to string. With a
	 * title, non-empty artist, album and year go in parentheses, then the uri. Example: title "T",
	 * artist "A", no album, year "Y" and uri "u" give "T (A, Y) u". Without a title, the uri alone
	 * is used. A null item yields listening_to applied to "".
	 */
	private String buildListeningToText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle;
			trackTitle = item.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);

				text = trackTitle;
				if (haveArtist || haveAlbum || haveYear) {
					text = text + " (";

					if (haveArtist) {
						text = text + trackArtist;
						if (haveAlbum) {
							text = text + ", " + trackAlbum;
						}

						if (haveYear) {
							text = text + ", " + trackYear;
						}
					}
					else if (haveAlbum) {
						text = text + trackAlbum;
						if (haveYear) {
							text = text + ", " + trackYear;
						}
					}
					else if (haveYear) {
						text = text + trackYear;
					}

					text = text + ")";
				}

				if (item.hasUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.uri;
				}
			}
			else {
				trackTitle = item.uri;

				if (trackTitle != null && trackTitle.length() > 0) {
					text = item.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Dispatches the control buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				Intent intent;

				// The activity's playlist is handed to the service on every play press, and the
				// current index is sent with the request, or 0 without a playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX", (this.playlist != null ?
						this.playlist.getCurrentIndex() : 0));
				intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventTag();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}

		else if (id == R.id.prev) {
			// When the service is playing this playlist, the move is delegated to the service.
			// Otherwise only the local index moves and the rows are redrawn, without starting
			// playback.
			if (isPlaylistActive()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
			// toast for the new mode.
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	// =======================================================================
	// Refresh Handling
	// =======================================================================
	private void showRefreshing() {
		if (this.refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			refreshPending = false;
			return;
		}

		refreshPending = true;
	}

	private void hideRefreshing() {
		if (this.refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		refreshPending = false;
	}

	// =======================================================================
	// Playback UI
	// =======================================================================
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Max and progress both use the service's duration and position values, so the
					// bar fraction is position divided by duration.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				// The play/pause buttons are updated only in the active case. When the playlist is
				// inactive they keep whatever state they last had.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
	 * Success arrives as PLAYLIST_LOADED. PLAYLIST_NOT_LOADED makes the receiver expand the
	 * playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.action.LOAD", null,
				this, Audio353140_PlaylistManager.class);
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", "Audio353140_playlist.json");
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.action.SAVE", null,
				this, Audio353140_PlaylistManager.class);
		intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", "Audio353140_playlist.json");
		// The manager takes the playlist through its static setter, so it must be set before the
		// SAVE intent is started.
		Audio353140_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible. Pause shows only while playing and while the
		// service holds this playlist.
		boolean showPause = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			// SHUFFLE keeps whatever drawable is already set and only switches the tint to
			// primaryColor.
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				return;
			// ALL_TRACKS ends tinted with primaryColor, the filter set by the last call.
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updatePlaylistIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * One Toast is created once and reused, so rapid toggles replace the text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches
	 * onSaveInstanceState and the Stopped checks in the receiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private boolean isCachedFilePresent(String fileName) {
		// True only with the cache service bound and a non-empty path that exists on disk. The
		// background cache pass uses it to check files.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Blinking needs currentTimeView, which setCurrentTime fills. Without that view, nothing
	 * starts.
	 */
	private void startBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopBlink() {
		// The time label is left visible, whichever way the last tick turned it.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The early return leaves the service on its own playlist when that playlist is neither
		// equal to nor the same list as the new one. The receivers assign the field playlist
		// before calling, so the isEqualTo check compares against the new list. For the same list,
		// the index is kept if it still points at the service's current item. Otherwise the item
		// is looked up in the new list by item, then by uri. Without a service playlist, the new
		// one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameTrack(
							servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied into the new list, so the rows keep
				// showing whether the current track is playing or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// =======================================================================
	// Broadcast Receivers
	// =======================================================================
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any cache status change redraws every row, so the rows show the cache service's
			// latest status.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Reconciles the rows' cache entries with the files and the player, replacing a running pass. */
	private void runCacheTask() {
		// The previous pass is cancelled and replaced. Only the newest task can redraw the list,
		// because onPostExecute checks isCancelled.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}

		if (audioCacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results that SetRingtoneService
	 * broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a playlist other than the activity's are ignored entirely,
			// including errors and position changes.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.calratia.Don.Omar.Dutty.Love.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.STATE");
				intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Stopped resets the bar to 0, shows play and blinks the time. The title is
				// cleared unless it already shows the no_track text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				// While preparing, the pause button already shows and the bar resets, so the
				// controls react before playback actually starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					updatePlayPauseButtons(true);
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				}

				// After any state change the rows are redrawn and the cache pass rerun, so each
				// row's cache status follows the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				runCacheTask();
			}
			else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string. A non-empty text is blanked while the
				// service is stopped, unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Handles the manager's results. Loaded and expanded playlists replace the activity's
	 * playlist; a failed load triggers expansion; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so this compares the service's list with
				// the old playlist. A service with no playlist also counts as a match.
				boolean hasSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio353140_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored modes override whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the UI
					refreshPlaylistView();
					updatePlaylistIndicators();
					// A lookup restored before the playlist existed was dropped by
					// onPrepareDialog, so the loading dialog is shown again now.
					if (pendingInfoItem != null && infoTask == null) {
						showDialog(DialogIds.LOADING_TRACK_INFO);
					}

					// Cache when a full playlist is loaded
					savePlaylistFile();		// Uses current playlist

					// A service that was on the old playlist, or on none, is switched to the new
					// instance, even when syncServicePlaylist returned early.
					if (hasSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean hasSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Read the newly loaded playlist
				Playlist newPlaylist = Audio353140_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the UI
					refreshPlaylistView();
					updatePlaylistIndicators();
					if (pendingInfoItem != null && infoTask == null) {
						showDialog(DialogIds.LOADING_TRACK_INFO);
					}

					// Unlike the load case, nothing is saved here, because expandPlaylist already
					// asked the manager to save after expanding.
					if (hasSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshing();
			}
			else if ("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus error = null;

					// Only ERROR_EXPANDING needs action, because expansion alone started the
					// refresh spinner.
					error = PlaylistStatus.valueOf(status);
					switch (error) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					}
				}
			}
		}
	}

	// Reconciles the cache status of each playlist item with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by runCacheTask before execute. doInBackground reads the activity's playlist and
		 * services through it on a worker thread.
		 */
		Audio353140 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks the playlist and corrects each item's cache entry. A persistent entry whose file
		 * is gone loses its flag. A DOWNLOADED entry gains the flag if its file exists and drops
		 * to NONE if not. A QUEUED entry starts downloading. A PLAYING or STREAMING entry that is
		 * not the current track becomes STOPPED. Example: a persistent item whose file was deleted
		 * has its flag cleared, and the list is redrawn.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CachePolicy.isAllowed();
				boolean networkAvailable = CachePolicy.isAllowed();
				if (activity.audioService != null) {
					boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, items are compared with
					// AudioItem.empty() instead of a real current item, and the active check below
					// keeps them from being marked current.
					AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.persistent) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.audioCacheService.downloadAudio(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused. A stopped current track is skipped by the
							// continue and leaves changed untouched.
							if (active && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the player service only the file checks run; playing states and
					// queued downloads are not touched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.persistent) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}


	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;
	AudioItem pendingInfoItem;
	/**
	 * Non-null only while a lookup runs. The loading dialog's cancel listener tests it, and the
	 * playlist receiver tests it before reopening that dialog.
	 */
	TrackInfoTask infoTask;
	/**
	 * volatile makes a write from any thread visible to isNewUrl on the UI thread.
	 */
	volatile String lastFailedUrl;
	private boolean playlistExpandable;
	/**
	 * Cleared whenever it is checked, so at most one refresh-triggered playback starts.
	 */
	private boolean pendingRefresh;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending remembers a spinner request that arrived before the menu existed.
	 * needsRefresh decides whether the refresh item is kept at all.
	 */
	private boolean refreshPending;
	private boolean needsRefresh;
	private Playlist playlist;
	private PlaylistLoadTask playlistLoadTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The ints are managed-dialog ids for showDialog and removeDialog. The strings are Bundle keys
	 * shared by onSaveInstanceState and onCreate. Renaming a key loses that value the next time
	 * state saved under the old key is restored.
	 */
	static class DialogIds {
		final static int TRACK_INFO = 2;
		final static int LOADING_TRACK_INFO = 3;

		public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
		public static final String LAST_BAD_7_HTML = "LastBad7Html";
		public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
		public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
		public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
		public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
		public static final String TRACK_INFO_YEAR = "TrackInfoYear";
		public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
		public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
		public static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
		public static final String REFRESH_PENDING = "StartProgressWhenActionReady";
		public static final String REFRESH_NEEDED = "NeedRefreshAction";
		public static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
		public static final String STATUS_TEXT = "StatusText";
	}
}
