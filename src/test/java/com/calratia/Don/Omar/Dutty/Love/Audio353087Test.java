/*
 * Puts the Audio353087 player screen through the same jobs as the other screen tests under
 * Robolectric and the Device shadows. The checks here look more closely at some points. They
 * record the order of the playlist manager's broadcasts from the very first open. They read the
 * track info fields the screen exposes. They check the extras of the ringtone service start. They
 * also walk a row's download entries through queueing and cancelling. Tests open the screen
 * through ScreenDriver, act through views or menus, and poll with waitUntil, because the playlist
 * manager, lookups and downloads all answer later.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the third player screen, each as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.class, Device.Dialogs.class})
public class Audio353087Test extends ScreenDriver<Audio353087> {

	// The prefix of the playlist manager's broadcast actions, also used to cut the short names out
	// of them.
	private static final String MANAGER = "com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager";

	public Audio353087Test() {
		// The 5 matches the playlist size the expansion test waits for.
		super(Audio353087.class, 5);
	}

	@Test
	public void expandsAndSavesThenLoadsTheSavedPlaylistAndRefreshes() {
		List<String> broadcasts = new ArrayList<>();
		// The receiver is registered before the first open, so it also hears the first expansion.
		IntentFilter filter = new IntentFilter(MANAGER + ".broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Skips the prefix plus the 20 characters of ".broadcast.PLAYLIST_":
				// "...broadcast.PLAYLIST_LOADED" is stored as "LOADED".
				broadcasts.add(intent.getAction().substring(MANAGER.length() + 20));
			}
		}, filter);
		open();
		// Row 4 holds "Extra song" once the list has expanded.
		assertEquals("Extra song", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(4)).title);
		waitUntil(() -> Audio353087_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		close();
		open();
		waitUntil(() -> Audio353087_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		menu(R.id.refresh);
		waitUntil(() -> broadcasts.size() == 3);
		// First open expands, the reopen loads the saved list, and the refresh expands again.
		assertEquals("[EXPANDED, LOADED, EXPANDED]", broadcasts.toString());
	}

	@Test
	public void anExpansionReachesThePlayerWithTheScreenGone() {
		expandWithTheScreenGone();
		waitUntil(() -> service().getPlaylist().size() == 5);
	}

	@Test
	public void playsATappedRowWithPausePlayNextPreviousSeekAndStop() {
		open();
		row(0).performClick();
		Device.pump();
		assertTrue(service().isPlaying());
		assertEquals("Third song", text(R.id.track_title));
		assertEquals("0:30", text(R.id.time_total));
		tap(R.id.pause);
		assertTrue(service().isPaused());
		tap(R.id.play);
		assertTrue(service().isPlaying());
		tap(R.id.next);
		assertEquals("Song to download", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals(0, service().getPlaylist().getCurrentIndex());
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Seeking to 12000 ms must show 0:12 and leave the player just past that point.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		Device.pump();
		assertEquals("0:12", text(R.id.time_current));
		int position = service().getPosition(); // the player plays on from there
		assertTrue(position >= 12000 && position < 13000);
		menu(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void shuffleAndRepeatChangeWithToastsAndAreKeptAcrossARestart() {
		open();
		tap(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
		// Repeat steps through its modes, and the toast after the second tap reports that all
		// songs repeat. The menu then picks a single song before the close.
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), toast());
		menu(R.id.repeat_mode_single);
		close();
		open();
		// Both modes outlive the close: SHUFFLE and ONE_TRACK.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		// The options menu is prepared by hand, so its checked items reflect the restored shuffle
		// mode.
		screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
	}

	@Test
	public void showsTrackInfoOfTheAssetTheHttpFileAndTheStreamAndAFailedStream() {
		open();
		context(0, screen.getString(R.string.audio_context_menu_track_info));
		waitUntil(() -> screen.showingTrackInfo);
		// This screen keeps the shown info in fields, which the test reads directly instead of
		// reading the dialog's views.
		assertEquals("Placeholder Trio", screen.trackInfoArtist);
		screen.showingTrackInfo = false;
		context(1, screen.getString(R.string.audio_context_menu_track_info));
		waitUntil(() -> screen.showingTrackInfo);
		assertEquals("Download Album", screen.trackInfoAlbum);
		screen.showingTrackInfo = false;
		context(2, screen.getString(R.string.audio_context_menu_track_info));
		waitUntil(() -> screen.showingTrackInfo);
		// For the stream, the title view holds the station name, a blank line, then the song now
		// on air.
		assertEquals("Radio live\n\nLive song on air", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
		assertTrue(screen.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
		context(3, screen.getString(R.string.audio_context_menu_track_info));
		waitUntil(() -> screen.lastFailedUrl != null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
		assertEquals("http://127.0.0.1:18352/quiet/live", screen.lastFailedUrl);
		// The failed lookup must leave no dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sharesFromTheMenuAndFromARow() {
		open();
		menu(R.id.share);
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));
		context(1, screen.getString(R.string.audio_context_menu_share));
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Song to download http://127.0.0.1:18352/download.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsAnAlarmSoundThroughThePermissionStepsButNotAStreamOrWithoutStorage() {
		open();
		context(0, screen.getString(R.string.audio_context_menu_alarm_sound));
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
		// A granted permission starts SetRingtoneService. Its extras carry the ringtone type, this
		// screen's audio folder and row 0's item, whose uri is "song3.mp3".
		Intent set = shadowOf(screen.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(4, set.getIntExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Audio353087", set.getStringExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals("song3.mp3", ((AudioItem) set.getParcelableExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.AUDIO_ITEM")).uri);
		context(2, screen.getString(R.string.audio_context_menu_ringtone));
		// Row 2 is a stream, so it is refused as a ringtone.
		assertEquals("A live stream cannot be set as ringtone", toast());
		ShadowEnvironment.setExternalStorageState("removed");
		// With storage removed, row 1's notification sound request stops at a toast.
		context(1, screen.getString(R.string.audio_context_menu_notification_sound));
		assertEquals("No external storage to save the notification sound on", toast());
	}

	@Test
	public void downloadsDeletesDownloadsAndPlaysRestartsAndCancelsFromTheRowMenu() {
		open();
		assertTrue(context(1, screen.getString(R.string.audio_context_menu_download)));
		waitUntil(() -> rowState(1).equals("downloaded"));
		assertTrue(context(1, screen.getString(R.string.audio_context_menu_delete_cached)));
		// The lambda retries the menu entry until the delete has finished and the row offers
		// download and play again. The entry is acted on by the call that first succeeds.
		waitUntil(() -> context(1, screen.getString(R.string.audio_context_menu_download_and_play)));
		// Row 1's state must turn to "playing" as well as the player itself.
		waitUntil(() -> service().isPlaying() && rowState(1).equals("playing"));
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		Device.waitFor(1100);
		assertTrue(context(1, screen.getString(R.string.audio_context_menu_restart)));
		assertTrue(service().getPosition() < 1000);
		// The stream row offers no Download entry, so context returns false.
		assertFalse(context(2, screen.getString(R.string.audio_context_menu_download)));
		assertTrue(context(1, screen.getString(R.string.audio_context_menu_delete_cached)));
		// As at the earlier wait, the download starts on the first call that finds the entry.
		// Cancel then has to be offered while it is queued.
		waitUntil(() -> context(1, screen.getString(R.string.audio_context_menu_download)));
		assertTrue(context(1, screen.getString(R.string.audio_context_menu_cancel_download)));
		waitUntil(() -> !rowState(1).equals("queued"));
	}

	@Test
	public void autoPlayTrackPlaysThatTrackOnce() {
		open(new Intent(RuntimeEnvironment.getApplication(), Audio353087.class).putExtra("AutoPlayTrack", 1));
		waitUntil(() -> service().isPlaying());
		assertEquals("Song to download", service().getCurrentItem().title);
		menu(R.id.stop);
		controller.pause().stop();
		controller.restart().resume();
		Device.waitFor(300);
		assertTrue(service().isStopped());
	}

	@Test
	public void saysWhenThereIsNoPlaylistOrNoSelectedItem() {
		controller = Robolectric.buildActivity(Audio353087.class).setup();
		screen = controller.get();
		// Prev, like next in the other screen tests, reports that there is no playlist while none
		// is loaded.
		tap(R.id.prev);
		assertEquals(screen.getString(R.string.error_no_playlist), toast());
		waitUntil(() -> list().getAdapter() != null);
		// A hand-built item with no context menu info cannot be traced to a row, so the screen
		// answers with the selected-item error.
		RoboMenuItem share = new RoboMenuItem(9);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());
	}
}
