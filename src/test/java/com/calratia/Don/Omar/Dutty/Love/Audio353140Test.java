/*
 * Runs the Audio353140 player screen through its jobs under Robolectric, reading toasts through
 * ShadowToast. It adds three checks: the tap target of the player's foreground notification, a
 * track info lookup caught by a rotation, and a download-and-play that must load this screen's
 * list into a player holding another list. The heard helper counts the playlist manager's
 * broadcasts, so tests can assert how many expansions and loads took place. Most tests open the
 * screen through ScreenDriver and poll with waitUntil, because playlist work, lookups and
 * downloads end in the background.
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the fourth player screen, each as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio353140Test extends ScreenDriver<Audio353140> {

	public Audio353140Test() {
		super(Audio353140.class, 5);
	}

	/** Counts the playlist manager's broadcasts of the given kind from now on. */
	private static int[] heard(String broadcast) {
		// A one-element array lets the anonymous receiver raise the count, while the caller reads
		// the same array later.
		int[] count = {0};
		IntentFilter filter = new IntentFilter(Audio353140_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				count[0]++;
			}
		}, filter);
		return count;
	}

	@Test
	public void opensExpandedAndSavedThenReloadsAndRefreshes() {
		int[] expanded = heard("PLAYLIST_EXPANDED");
		int[] loaded = heard("PLAYLIST_LOADED");
		open();
		assertEquals("Quiet radio", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(3)).title);
		waitUntil(() -> Audio353140_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		// The first open expands the list exactly once.
		assertEquals(1, expanded[0]);
		close();

		open();
		waitUntil(() -> Audio353140_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		// The reopen loads the saved list once and does not expand again. The refresh must be
		// visible and must bring expansions to 2.
		assertEquals(1, loaded[0]);
		assertEquals(1, expanded[0]);
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
		menu(R.id.refresh);
		waitUntil(() -> expanded[0] == 2);
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void aTappedRowPlaysWithTitleTimeAndControls() {
		open();
		row(0).performClick();
		Device.pump();
		assertTrue(service().isPlaying());
		assertEquals("Fourth song", text(R.id.track_title));
		// The player's foreground notification must bring the user back to this screen when
		// tapped.
		Intent notificationTap = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio353140.class.getName(), notificationTap.getComponent().getClassName());
		Device.waitFor(1500);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:30", text(R.id.time_total));

		tap(R.id.pause);
		assertTrue(service().isPaused());
		tap(R.id.play);
		assertTrue(service().isPlaying());
		tap(R.id.next);
		// Row 1 is "Download song" on this screen.
		assertEquals("Download song", service().getTrackTitle());
		tap(R.id.prev);
		assertEquals(0, service().getPlaylist().getCurrentIndex());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		Device.pump();
		int position = service().getPosition(); // the player plays on from there
		assertTrue(position >= 20000 && position < 21000);
		menu(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void shuffleAndRepeatChangeWithToastsAndOutliveARestart() {
		open();
		tap(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		close();

		open();
		// The menu is invalidated so that its checked items are rebuilt from the restored shuffle
		// and repeat modes.
		screen.invalidateOptionsMenu();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		menu(R.id.shuffle_mode_off);
		screen.invalidateOptionsMenu();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void trackInfoOfAssetHttpFileAndStreamAndAFailedStream() {
		open();
		// All four lookups use the same entry title: the asset, the HTTP file, the stream, and the
		// stream without a statistics page.
		String info = screen.getString(R.string.audio_context_menu_track_info);
		context(0, info);
		waitUntil(() -> screen.showingTrackInfo);
		assertEquals("2004", dialogText(R.id.year_text));
		ShadowDialog.getLatestDialog().dismiss();

		screen.showingTrackInfo = false;
		context(1, info);
		waitUntil(() -> screen.showingTrackInfo);
		assertEquals("Download Artist", dialogText(R.id.artist_text));

		screen.showingTrackInfo = false;
		context(2, info);
		waitUntil(() -> screen.showingTrackInfo);
		assertTrue(dialogText(R.id.title_text).endsWith("Live song on air"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("128 kbps"));

		context(3, info);
		waitUntil(() -> screen.lastFailedUrl != null);
		Device.pump();
		// The failed stream lookup must end in the failure toast and must record the URL it tried.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals("http://127.0.0.1:18352/quiet/live", screen.lastFailedUrl);
	}

	@Test
	public void trackInfoLoadingThroughARotationWaitsForTheListToLoad() {
		open();
		// The list must be saved first, so that the lookup and the reload after the rotation work
		// on the same playlist.
		waitUntil(() -> Audio353140_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running at the rotation
		context(0, screen.getString(R.string.audio_context_menu_track_info));
		// Putting the default executor back lets tasks started after the rotation run.
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.recreate();
		screen = controller.get();
		screen.showDialog(3); // Android brings the open loading dialog back before the list has loaded
		// The dialog still has to show the row 0 info once the list has loaded.
		waitUntil(() -> screen.showingTrackInfo);
		assertEquals("2004", dialogText(R.id.year_text));
	}

	@Test
	public void sharesFromTheMenuAndFromARow() {
		open();
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));
		context(1, screen.getString(R.string.audio_context_menu_share));
		assertEquals("Listening to Download song http://127.0.0.1:18352/download.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsANotificationSoundThroughThePermissionStepsThenRefusesStreamsAndMissingStorage() {
		open();
		context(0, screen.getString(R.string.audio_context_menu_notification_sound));
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
		Device.pump();
		Intent writeSettings = shadowOf(screen).getNextStartedActivity();
		Device.allowWriteSettings(true);
		shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		// Request code 2 belongs to the notification sound request. The test delivers the granted
		// result to the screen itself.
		assertEquals(2, storage.requestCode);
		shadowOf(screen.getApplication()).grantPermissions(storage.requestedPermissions);
		screen.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Success shows up as a default notification URI set on the system.
		waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);

		context(2, screen.getString(R.string.audio_context_menu_alarm_sound));
		// Row 2 is a stream, so it is refused as an alarm sound.
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState("removed");
		context(1, screen.getString(R.string.audio_context_menu_ringtone));
		assertEquals("No external storage to save the ringtone on", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsDeletesAndDownloadsAndPlaysThroughTheCache() {
		open();
		// Entries are picked here by their literal titles.
		assertTrue(context(1, "Download"));
		waitUntil(() -> rowState(1).equals("downloaded"));
		assertTrue(context(1, "Delete download"));
		waitUntil(() -> !rowState(1).equals("downloaded"));
		// The player is on another screen's list: the download's PLAY loads this screen's list through its manager.
		waitUntil(() -> Audio353140_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		// An empty playlist with another id is put in the player, so playing row 1 has to load
		// this screen's list first.
		service().setPlaylist(new Playlist("Audio352715/other", "other", new java.util.ArrayList<AudioItem>()));
		int[] loaded = heard("PLAYLIST_LOADED");
		assertTrue(context(1, "Download and play"));
		waitUntil(() -> service().isPlaying());
		// Exactly one LOAD must happen, after which the player holds this screen's playlist at
		// index 1.
		assertEquals(1, loaded[0]);
		assertEquals("Audio353140/playlist_823678_633959_353140", service().getPlaylist().id);
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		waitUntil(() -> rowState(1).equals("playing"));
		Device.waitFor(1000);
		assertTrue(context(1, "Restart"));
		assertTrue(service().getPosition() < 1000);
		// Row 0's menu offers no Download entry.
		assertFalse(context(0, "Download"));
	}

	@Test
	public void autoPlayTrackPlaysThatTrackOnce() {
		// The AutoPlayTrack extra 4 picks row 4, "Extra song". After a stop and a restart cycle
		// the player must stay stopped.
		open(new Intent(RuntimeEnvironment.getApplication(), Audio353140.class).putExtra("AutoPlayTrack", 4));
		waitUntil(() -> service().isPlaying());
		assertEquals("Extra song", service().getCurrentItem().title);
		menu(R.id.stop);
		controller.pause().stop();
		controller.restart().resume();
		Device.waitFor(300);
		assertTrue(service().isStopped());
	}

	@Test
	public void withoutAPlaylistOrItemTheScreenSaysSo() {
		// Presetting the manager's STATUS to LOADING leaves the screen with no playlist to act on,
		// so prev answers with the no-playlist toast.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager", 0)
				.edit().putString("STATUS", "LOADING").commit();
		controller = Robolectric.buildActivity(Audio353140.class).setup();
		screen = controller.get();
		tap(R.id.prev);
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

		// Clearing the preferences lets the next open build and save the list normally.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.calratia.Don.Omar.Dutty.Love.Audio353140.PlaylistManager", 0)
				.edit().clear().commit();
		open();
		// A hand-built item with no context menu info cannot be traced to a row, so the screen
		// toasts an error and starts no share.
		RoboMenuItem share = new RoboMenuItem(99);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
