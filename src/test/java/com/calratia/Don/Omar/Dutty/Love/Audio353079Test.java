/*
 * Drives the Audio353079 player screen under Robolectric, with Device and Device.Dialogs standing
 * in for platform parts, and checks each of its jobs from start to end. Each test opens the screen
 * through ScreenDriver. It then acts on views, the options menu or a row's context menu. After
 * that it polls with waitUntil, because loading the playlist, expanding it, track info lookups,
 * downloads and setting a ringtone all finish later. The test then reads the outcome from the
 * player service, from local broadcasts or from the latest toast or dialog. Some state must
 * outlive a close and reopen within one test: the saved playlist and the shuffle and repeat modes.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;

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
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the second player screen, each as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.class, Device.Dialogs.class})
public class Audio353079Test extends ScreenDriver<Audio353079> {

	public Audio353079Test() {
		// The 5 matches the list size the tests expect: the adapter's item count after a refresh
		// and the player's playlist size after an expansion.
		super(Audio353079.class, 5);
	}

	@Test
	public void opensExpandedAndSavedThenLoadsTheSavedListAndRefreshes() {
		// The first open must already show the expanded list, with "Quiet radio" at row 3. It must
		// also reach SAVED before closing, so that the next open finds a saved list.
		open();
		assertEquals("Quiet radio", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(3)).title);
		waitUntil(() -> Audio353079_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		close();

		// The receiver is registered only after the first close, so it records just the second
		// open and the refresh.
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Audio353079_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio353079_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot: "...broadcast.PLAYLIST_LOADED" is stored as
				// "PLAYLIST_LOADED".
				results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		open();
		// A reopen reads the saved list back and sends only LOADED; it does not expand the list
		// again.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), results);
		waitUntil(() -> Audio353079_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		menu(R.id.refresh);
		// The refresh expands the list in the background, so the test waits for the second
		// broadcast before checking the order.
		waitUntil(() -> results.size() == 2);
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), results);
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void anExpansionReachesThePlayerWithTheScreenGone() {
		expandWithTheScreenGone();
		waitUntil(() -> service().getPlaylist().size() == 5);
	}

	@Test
	public void aTappedRowPlaysWithTitleTimeAndControls() {
		open();
		row(0).performClick();
		Device.pump();
		assertTrue(service().isPlaying());
		assertEquals("Third song", text(R.id.track_title));
		// After 1.5 s of device time the elapsed time shows 0:01; the track's length is 0:30.
		Device.waitFor(1500);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:30", text(R.id.time_total));

		tap(R.id.pause);
		assertTrue(service().isPaused());
		tap(R.id.play);
		assertTrue(service().isPlaying());
		// Next moves to row 1's song, and prev brings the index back to 0.
		tap(R.id.next);
		assertEquals("Song to download", service().getTrackTitle());
		tap(R.id.prev);
		assertEquals(0, service().getPlaylist().getCurrentIndex());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Fires the listener as if the user had dragged the bar to 20000 ms. The true flag marks
		// the change as coming from the user.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		Device.pump();
		int position = service().getPosition(); // the player plays on from there
		// A 1000 ms window allows for the playback that goes on while the device is pumped.
		assertTrue(position >= 20000 && position < 21000);
		menu(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void shuffleAndRepeatChangeWithToastsAndOutliveARestart() {
		open();
		// The first shuffle tap turns shuffle on, and the first repeat tap repeats the current
		// song. The menu then switches repeat to all songs before the close.
		tap(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
		tap(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), toast());
		menu(R.id.repeat_mode_all);
		close();

		// After reopening, the player still holds SHUFFLE and ALL_TRACKS, and the repeat-all menu
		// item comes back checked.
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		// A second tap toggles shuffle off, so the playlist returns to SEQUENTIAL order.
		tap(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
	}

	@Test
	public void trackInfoOfAssetHttpFileAndStreamAndAFailedStream() {
		open();
		// The test picks row 0's context menu entry by its title, then waits for the flag the
		// screen sets when it shows the info dialog.
		context(0, screen.getString(R.string.audio_context_menu_track_info));
		waitUntil(() -> screen.showingTrackInfo);
		assertEquals("Placeholder Trio", dialogText(R.id.artist_text));
		assertEquals("2003", dialogText(R.id.year_text));
		ShadowDialog.getLatestDialog().dismiss();

		// The flag is cleared by hand before each lookup, so that the wait that follows sees the
		// new dialog and not the old one.
		screen.showingTrackInfo = false;
		context(1, screen.getString(R.string.audio_context_menu_track_info));
		waitUntil(() -> screen.showingTrackInfo);
		assertEquals("Download Artist", dialogText(R.id.artist_text));

		screen.showingTrackInfo = false;
		context(2, screen.getString(R.string.audio_context_menu_track_info));
		waitUntil(() -> screen.showingTrackInfo);
		assertTrue(dialogText(R.id.title_text).endsWith("Live song on air"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("128 kbps"));

		// The stream's statistics page is missing: the failure toast, no dialog left, no lookup left.
		context(3, screen.getString(R.string.audio_context_menu_track_info));
		waitUntil(() -> screen.lastFailedUrl != null);
		Device.pump();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
		assertEquals("http://127.0.0.1:18352/quiet/live", screen.lastFailedUrl);
		// The failed lookup must clear the pending item as well as the toast and the dialog.
		assertNull(screen.pendingItem);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sharesFromTheMenuAndFromARow() {
		open();
		menu(R.id.share);
		// The options menu share starts an ACTION_SEND activity whose text opens with "Listening
		// to".
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));
		context(1, screen.getString(R.string.audio_context_menu_share));
		// A row share builds its text as "Listening to", the row's title, then its URL.
		assertEquals("Listening to Song to download http://127.0.0.1:18352/download.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsAnAlarmSoundThroughThePermissionStepsAndRefusesStreamsAndMissingStorage() {
		// Collects SetRingtoneService's answers, so that the test can show exactly one success
		// arrived and no error.
		List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
		open();
		context(0, screen.getString(R.string.audio_context_menu_alarm_sound));
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
		Device.pump();
		// The screen first sends the user to the write-settings page. Write access is granted
		// before the result comes back, so the screen can move on to the storage permission.
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		Device.allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Request code 3 belongs to the alarm sound request. The test grants the permissions and
		// then delivers the result to the screen itself.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
		screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Device.pump();
		waitUntil(() -> !answers.isEmpty());
		assertEquals(Arrays.asList("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_SET"), answers);
		// The system's default alarm URI must now be set.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// Row 2 is a live stream, so it is refused with a toast before any dialog opens.
		context(2, screen.getString(R.string.audio_context_menu_notification_sound));
		assertEquals("A live stream cannot be set as notification sound", toast());
		// With storage removed, the alarm sound request stops at a toast.
		ShadowEnvironment.setExternalStorageState("removed");
		context(0, screen.getString(R.string.audio_context_menu_alarm_sound));
		assertEquals("No external storage to save the alarm sound on", toast());
	}

	@Test
	public void downloadsDeletesAndDownloadsAndPlaysThroughTheCache() {
		open();
		// Each context call must return true, which means the row's menu offered that entry.
		assertTrue(context(1, screen.getString(R.string.audio_context_menu_download)));
		waitUntil(() -> rowState(1).equals("downloaded"));
		assertTrue(context(1, screen.getString(R.string.audio_context_menu_delete_cached)));
		waitUntil(() -> !rowState(1).equals("downloaded"));

		// Download and play must start playback on row 1 once the file is cached.
		assertTrue(context(1, screen.getString(R.string.audio_context_menu_download_and_play)));
		waitUntil(() -> service().isPlaying());
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		Device.waitFor(1000);
		// Restart sends the position back under 1000 ms from about 1000 ms.
		assertTrue(context(1, screen.getString(R.string.audio_context_menu_restart)));
		assertTrue(service().getPosition() < 1000);
		// The cache sync keeps the played download: the row still offers to delete it.
		assertTrue(context(1, screen.getString(R.string.audio_context_menu_delete_cached)));
	}

	@Test
	public void autoPlayTrackPlaysThatTrackOnce() {
		// The AutoPlayTrack extra 1 makes the screen play row 1's song as soon as it opens.
		open(new Intent(RuntimeEnvironment.getApplication(), Audio353079.class).putExtra("AutoPlayTrack", 1));
		waitUntil(() -> service().isPlaying());
		assertEquals("Song to download", service().getCurrentItem().title);
		menu(R.id.stop);
		// After a stop, pause, restart and resume, the player must still be stopped. The extra is
		// acted on only once.
		controller.pause().stop();
		controller.restart().resume();
		Device.waitFor(300);
		assertTrue(service().isStopped());
	}

	@Test
	public void withoutAPlaylistOrItemTheScreenSaysSo() {
		// The activity is built directly rather than through open, so no playlist is ready yet
		// when next is tapped.
		controller = Robolectric.buildActivity(Audio353079.class).setup();
		screen = controller.get();
		tap(R.id.next);
		assertEquals(screen.getString(R.string.error_no_playlist), toast());

		// The list fills in later; the test waits until all 5 rows are there.
		waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
		// This hand-built menu item has no context menu info set, so the screen cannot tell which
		// row it belongs to. It reports an error and starts no activity.
		RoboMenuItem share = new RoboMenuItem(99);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
