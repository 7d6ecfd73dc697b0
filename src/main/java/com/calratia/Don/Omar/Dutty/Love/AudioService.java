/*
 * Owns one MediaPlayer and one playlist, and turns start commands and playlist loads into prepare,
 * start, pause and stop calls on the player. A PLAY for a playlist it does not hold fires the
 * caller's load intent and waits. The loaded playlist comes back through onPlaylistLoaded, which
 * is posted to the main thread before update() plays the pending track. play() resets the player,
 * opens the source and prepares it asynchronously, and onPrepared then starts it and enters the
 * foreground. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it, and track, text, position and error changes are broadcast locally as well.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with a MediaPlayer: bundled assets under the
 * playlist's folder, files held by the download cache, http files and live streams. Bound with
 * audio.action.START; started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. It tells the
 * screens what it does through local broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.calratia.Don.Omar.Dutty.Love.";
	private static final String CHANNEL = "audio_playback";
	/**
	 * Static, so the static playlist callbacks can post to the main thread without a service
	 * instance.
	 */
	private static final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * The live instance, or null when there is none. It is set in onCreate and cleared in
	 * onDestroy only if no newer instance has replaced it.
	 */
	private static AudioService running;

	/** Where the next track starts, in milliseconds. */
	public int startPosition;
	private boolean autoStart;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * Set by open(): true only when the track plays from its URI rather than from an asset or a
	 * cached file.
	 */
	private boolean streaming;
	/**
	 * Together with pendingTrack, this describes a PLAY waiting for its playlist: the id update()
	 * expects and the index played when it arrives.
	 */
	private String pendingPlaylistId;
	private int pendingTrack = -1;
	private LocalBroadcastManager broadcasts;

	/** The download cache's map of this app's screens, null before the cache has made it. */
	static AudioCacheMap findCacheMap() {
		return AudioCacheService.findMap("audio_cache.dat");
	}

	/** A playlist manager loaded a fresh playlist. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Posting makes update() run on the main thread, where onStartCommand and the player's
		// callbacks use the same fields.
		main.post(new Runnable() {
			@Override
			public void run() {
				if (running != null && loaded != null) {
					running.update(loaded);
				}
			}
		});
	}

	/** A playlist manager expanded a playlist: the service takes its tracks as from a load. */
	static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcasts = LocalBroadcastManager.getInstance(this);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Notification channels exist only from Android O onward. Earlier versions ignore the
		// builder's channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches no branch, so nothing happens.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			// Example: while holding playlist a, a PLAY for b with a load intent stores b and the
			// index, fires the intent and plays nothing until update() receives b. A PLAY for a,
			// or one without a load intent, plays at once.
			if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrack = index;
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the wait, so no later load for that id starts
					// playback.
					pendingPlaylistId = null;
				}
			} else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()
					&& AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
				// Resumes without preparing again only when paused on the same index and that
				// index still holds the same track. Otherwise play() starts the track over.
				player.start();
				setState(PlaybackState.Playing);
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// A pause is ignored unless the player is playing, so a pause during Preparing has no
			// effect.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// When next() finds no track for a manual advance, nothing changes.
			if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action) && playlist != null) {
			// The index previous() leaves is played, even if it is unchanged.
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/** A loaded copy of a playlist: it replaces the one held, or is the one a PLAY waited for. */
	private void update(Playlist loaded) {
		// The awaited playlist replaces the held one, and the stored track is played.
		if (loaded.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(pendingTrack);
		} else if (loaded.isSameAs(playlist)) {
			// Another copy of the held playlist keeps the current repeat and shuffle modes and
			// finds the current track by URI, or -1 when it is gone. Playback is not touched.
			loaded.repeatMode = playlist.repeatMode;
			loaded.shuffleMode = playlist.shuffleMode;
			loaded.setCurrentIndex(currentItem != null ? loaded.indexOfUri(currentItem.uri) : -1);
			playlist = loaded;
			playlist.playbackState = state;
		}
	}

	private void play(int index) {
		// Without a playlist, or for an index isPlayable rejects, nothing happens and the state
		// stays as it was.
		if (playlist == null || !playlist.isPlayable(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// reset() returns the player to the idle state, which setDataSource requires, whatever the
		// previous track or error left.
		player.reset();
		try {
			open(currentItem);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// fail() stops and reports the error, and the Preparing state and the broadcasts below
			// are skipped.
			fail();
			return;
		}
		// The state becomes Preparing before the track-changed and title broadcasts, and
		// onPrepared later moves it to Playing.
		setState(PlaybackState.Preparing);
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem.title));
	}

	/** Opens the track: an asset, the cache's copy when it holds one, else the address itself. */
	private void open(AudioItem item) throws IOException {
		AudioCacheMap cache = findCacheMap();
		streaming = false;
		if (item.isAsset()) {
			// Example: folder music and uri a.mp3 open music/a.mp3, while an empty or null folder
			// opens a.mp3.
			String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
			try (AssetFileDescriptor file = getAssets().openFd(path)) {
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			}
		} else if (cache != null && cache.isInCache(item.uri) && new File(cache.getPath(item.uri)).exists()) {
			player.setDataSource(cache.getPath(item.uri));
		} else {
			streaming = true;
			player.setDataSource(item.uri);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// startPosition is applied on every prepare and is not reset here, so each track starts
		// from it.
		if (startPosition > 0) {
			player.seekTo(startPosition);
		}
		player.start();
		setState(PlaybackState.Playing);
		Intent open = null;
		// Tapping the notification reopens the playlist's owner screen with fromNotification set.
		// Without an owner class the notification has no tap action.
		if (playlist.ownerClass != null) {
			open = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
		}
		Notification notification = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(currentItem.title)
				.setContentText(currentItem.description)
				.setContentIntent(open != null ? PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT) : null)
				.build();
		// The service goes to the foreground only once a track is ready, and stop() leaves it.
		startForeground(R.id.audio_playback_notification, notification);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// When the playlist has no next track for an automatic advance, playback stops and the
		// notification is removed.
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail() {
		stop();
		// Sent after stop(), so receivers get Stopped before the error message, which names the
		// current track.
		send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, currentItem.title)));
	}

	private void stop() {
		// The playlist and its current index are kept, so a later PLAY or NEXT can continue from
		// there.
		player.reset();
		stopForeground(true);
		setState(PlaybackState.Stopped);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		// Receivers get the state as its enum name.
		send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	private void send(Intent intent) {
		// Receivers' filters must include CATEGORY_DEFAULT, because an intent matches only filters
		// that list all of its categories.
		broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onDestroy() {
		player.release();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = state;
			if (autoStart) {
				// With auto start on, the current track plays, or the first one when the index is
				// -1.
				play(Math.max(playlist.getCurrentIndex(), 0));
			}
		}
	}

	/** Whether a playlist that is handed over starts playing at once. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public int getPosition() {
		// Returns -1 unless playing or paused, so the player is not queried while preparing or
		// stopped.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the current track comes over the network rather than from a file here. */
	public boolean isStreaming() {
		return streaming;
	}

	/** Whether a track is prepared, playing or paused. */
	public boolean hasTrack() {
		// Preparing and Stopped both count as having no track.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public String getTrackTitle() {
		// Returns the no_track text while stopped or before any track has been chosen.
		return currentItem != null && !isStopped() ? currentItem.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist these report OFF and SEQUENTIAL, and setRepeatMode is ignored.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void seekTo(int millis) {
		// A seek before the track is prepared, or after a stop, is ignored and no broadcast is
		// sent.
		if (hasTrack()) {
			player.seekTo(millis);
			send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
		}
	}
}
