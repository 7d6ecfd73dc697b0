/*
 * Each test builds Audio352715 through ScreenDriver's helpers, acts as a user would with taps,
 * menus and context entries, and checks the screen, the running AudioService, toasts and local
 * broadcasts. Work off the main thread is awaited with waitUntil, Device.pump and Device.waitFor
 * before any assertion. Several tests close and reopen the screen to show that state outlives a
 * restart, and the stored PlaylistStatus reaching SAVED marks a finished load.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the first player screen, each as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio352715Test extends ScreenDriver<Audio352715> {

	public Audio352715Test() {
		super(Audio352715.class, 6);
	}

	@Test
	public void opensExpandedAndSavedThenReloadsAndRefreshes() {
		open();
		// getItem returns Object, hence the cast; row 4 is also the row whose track-info lookup
		// fails in a later test.
		assertEquals("Quiet radio", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(4)).title);
		// Waiting for SAVED before closing lets the second open start from a finished save rather
		// than one still running.
		waitUntil(() -> Audio352715_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		close();

		// A one-element array, because the anonymous receiver may only capture effectively final
		// locals yet has to set the flag.
		boolean[] loaded = {false};
		IntentFilter filter = new IntentFilter(Audio352715_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		// A filter matches only if it lists every category the intent carries, so the default
		// category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaded[0] = true;
			}
		}, filter);
		open();
		// The receiver was registered before the second open, so a broadcast sent while opening is
		// not missed.
		assertTrue(loaded[0]);
		waitUntil(() -> Audio352715_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
		menu(R.id.refresh);
		waitUntil(() -> Audio352715_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		// After a refresh the list again holds all six tracks.
		assertEquals(6, list().getAdapter().getItemCount());
	}

	@Test
	public void aTappedRowPlaysWithTitleTimeAndControls() {
		open();
		row(0).performClick();
		Device.pump();
		assertTrue(service().isPlaying());
		assertEquals("First song", text(R.id.track_title));
		Notification notification = shadowOf(service()).getLastForegroundNotification();
		assertEquals("A bundled track", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio352715.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
		// 1500 ms of play shows as "0:01" because TimeFormat drops the part under a second, and
		// the 30000 ms track shows "0:30".
		Device.waitFor(1500);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:30", text(R.id.time_total));
		assertArrayEquals(new int[] {View.VISIBLE, View.VISIBLE}, timeOverASecond()); // steady while playing

		tap(R.id.pause);
		assertTrue(service().isPaused());
		int[] paused = timeOverASecond();
		assertNotEquals(paused[0], paused[1]); // blinks while paused
		tap(R.id.play);
		assertTrue(service().isPlaying());
		tap(R.id.next);
		assertEquals("Second song", service().getTrackTitle());
		tap(R.id.prev);
		assertEquals(0, service().getPlaylist().getCurrentIndex());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		Device.pump();
		int position = service().getPosition(); // the player plays on from there
		// The range leaves up to a second for the player to move on after the seek to 20000 ms.
		assertTrue(position >= 20000 && position < 21000);
		menu(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void aTappedRowDoesNotResumeASongPausedOnAnotherList() {
		// Another playlist is played and then paused first; tapping this screen's row 0 must start
		// its own First song and not resume the paused song.
		open();
		Context app = RuntimeEnvironment.getApplication();
		List<AudioItem> tracks = new ArrayList<>();
		tracks.add(new AudioItem("Other song", "", "http://127.0.0.1:18352/download.mp3", AudioItem.Source.FILE));
		service().setPlaylist(new Playlist("Audio353079/other", "Other", tracks));
		app.startService(new Intent(service().getPlayAction(), null, app, AudioService.class));
		Device.pump();
		app.startService(new Intent(service().getPauseAction(), null, app, AudioService.class));
		Device.pump();
		row(0).performClick();
		Device.pump();
		assertEquals("First song", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
	}

	/** The current time's visibility after each of two half seconds. */
	private int[] timeOverASecond() {
		View time = screen.findViewById(R.id.time_current);
		// Two 500 ms steps put the readings in different halves of a second, so a blink shows as
		// two differing values.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		int first = time.getVisibility();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		return new int[] {first, time.getVisibility()};
	}

	@Test
	public void shuffleAndRepeatChangeWithToastsAndOutliveARestart() {
		open();
		// Each indicator tap reports its new mode in a toast.
		tap(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The repeat mode is then set to all from the menu; after the reopen the service must keep
		// SHUFFLE and ALL_TRACKS, and the menu item must stay checked.
		menu(R.id.repeat_mode_all);
		close();

		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
	}

	@Test
	public void trackInfoOfAssetHttpFileAndStreamAndAFailedStream() {
		open();
		String info = screen.getString(R.string.audio_context_menu_track_info);
		// Rows 0, 2, 3 and 4 give, in the test's order, an asset, an http file, a stream and a
		// failing stream.
		context(0, info);
		waitUntil(() -> screen.showingTrackInfo);
		assertEquals("2001", dialogText(R.id.year_text));
		ShadowDialog.getLatestDialog().dismiss();

		// TrackInfoHandler sets showingTrackInfo, but nothing shown clears it, so the test resets
		// it before each lookup that waits on it.
		screen.showingTrackInfo = false;
		context(2, info);
		waitUntil(() -> screen.showingTrackInfo);
		assertEquals("Download Artist", dialogText(R.id.artist_text));

		screen.showingTrackInfo = false;
		context(3, info);
		waitUntil(() -> screen.showingTrackInfo);
		assertTrue(dialogText(R.id.title_text).endsWith("Live song on air"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("128 kbps"));

		context(4, info);
		// The failing lookup is awaited through lastFailedUrl, which TrackResultAdapter sets only
		// for the unreadable and unreachable codes, so this row must fail with one of those.
		waitUntil(() -> screen.lastFailedUrl != null);
		Device.pump();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals("http://127.0.0.1:18352/quiet/live", screen.lastFailedUrl);
	}

	@Test
	public void sharesFromTheMenuAndFromARow() {
		open();
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));
		context(2, screen.getString(R.string.audio_context_menu_share));
		// The row's share text is "Listening to", the title and the track's uri, joined by spaces.
		assertEquals("Listening to Download song http://127.0.0.1:18352/download.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsAnAlarmSoundThroughThePermissionStepsAndRefusesStreamsAndMissingStorage() {
		open();
		// The alarm path runs through the confirm dialog, the write-settings screen and its
		// result, then a permission request with code 3, and only then the ringtone service.
		context(1, screen.getString(R.string.audio_context_menu_alarm_sound));
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
		Device.pump();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		Device.allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
		screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Device.pump();
		// Done once the system alarm default is set, which SetRingtoneService does last, after
		// copying.
		waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);

		context(3, screen.getString(R.string.audio_context_menu_notification_sound));
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		// With external storage reported removed, the same row is refused with a toast.
		ShadowEnvironment.setExternalStorageState("removed");
		context(1, screen.getString(R.string.audio_context_menu_alarm_sound));
		assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsDeletesAndDownloadsAndPlaysThroughTheCache() {
		open();
		assertTrue(context(2, "Download"));
		// "downloaded" is the row's state label, DOWNLOADED in lower case as PlaylistAdapter
		// writes it.
		waitUntil(() -> rowState(2).equals("downloaded"));
		// Once the track is downloaded, row 2's menu offers delete in place of download, since
		// PlaylistAdapter chooses entries by cache state.
		assertTrue(context(2, "Delete download"));
		waitUntil(() -> !rowState(2).equals("downloaded"));
		assertTrue(context(2, "Download and play"));
		waitUntil(() -> service().isPlaying());
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		Device.waitFor(1000);
		// After a second of play, restart must bring the position back under a second.
		assertTrue(context(2, "Restart"));
		assertTrue(service().getPosition() < 1000);
		// Row 0 must offer no Download entry.
		assertFalse(context(0, "Download"));
	}

	@Test
	public void aDownloadAndPlayIntentLoadsThePlaylistThatTheServiceLacks() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The playlist is built from the screen's resource arrays and saved to a file first, so
		// the service has a file to load through the load PendingIntent.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = "Audio352715/saved";
		new Playlist.PlaylistStore(builder.withResources(app, R.array.Audio352715_track_files, R.array.Audio352715_track_titles,
				R.array.Audio352715_track_descriptions, R.array.Audio352715_track_types).build()).save(app, "Audio352715_playlist.json");
		String extra = "com.calratia.Don.Omar.Dutty.Love.extra.";
		app.startService(new Intent("com.calratia.Don.Omar.Dutty.Love.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(extra + "TRACK_INDEX", 1).putExtra(extra + "PLAYLIST_ID", "Audio352715/saved")
				.putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio352715_PlaylistManager.createLoadIntent(app, "Audio352715_playlist.json"), 0)));
		// Waits for the service to exist and to play, since the start intent alone has to bring in
		// the playlist.
		waitUntil(() -> Device.services.containsKey(AudioService.class.getName()) && service().isPlaying());
		assertEquals("Audio352715/saved", service().getPlaylist().id);
		// TRACK_INDEX 1 picks the second track of the loaded list.
		assertEquals("Second song", service().getTrackTitle());
	}

	@Test
	public void autoPlayTrackPlaysThatTrackOnce() {
		open(new Intent(RuntimeEnvironment.getApplication(), Audio352715.class).putExtra("AutoPlayTrack", 1));
		waitUntil(() -> service().isPlaying());
		assertEquals("Second song", service().getCurrentItem().title);
		menu(R.id.stop);
		// The activity is then paused, stopped, restarted and resumed, and the track must stay
		// stopped, so the AutoPlayTrack extra is not acted on a second time.
		controller.pause().stop();
		controller.restart().resume();
		Device.waitFor(300);
		assertTrue(service().isStopped());
	}

	@Test
	public void withoutAPlaylistOrItemTheScreenSaysSo() {
		// With LOADING stored before setup, the screen has no playlist when next is tapped.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager", 0)
				.edit().putString("STATUS", "LOADING").commit();
		controller = Robolectric.buildActivity(Audio352715.class).setup();
		screen = controller.get();
		tap(R.id.next);
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

		close();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager", 0)
				.edit().clear().commit();
		open();
		// Item id 99 is a position far past the six rows, so the screen finds no item, shows a
		// toast and starts no activity.
		RoboMenuItem share = new RoboMenuItem(99);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
