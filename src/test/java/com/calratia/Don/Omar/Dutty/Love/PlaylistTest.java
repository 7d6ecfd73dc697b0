/*
 * Robolectric tests of Playlist and the playlist-manager services. playlist(n) builds n FILE
 * tracks in a "Folder/list" playlist. The tests step through it under each repeat and shuffle
 * mode, save it to and load it from app files, and send intents to the managers' onHandleIntent to
 * read back the status that each load, save and expand leaves.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that playback and the playlist manager rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Track i gets title t<i>, description d<i> and a local URL ending in i, so every track
	 * differs from the others.
	 */
	private static Playlist playlist(int size) {
		List<AudioItem> tracks = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			tracks.add(new AudioItem("t" + i, "d" + i, "http://127.0.0.1/" + i, AudioItem.Source.FILE));
		}
		return new Playlist("Folder/list", "List", tracks);
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = playlist(3);
		// Starting from the last of three tracks with the default repeat mode: an automatic
		// advance stops and returns false, a manual one wraps to 0, and previous() wraps back to
		// 2.
		list.setCurrentIndex(2);
		assertFalse(list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());

		// ONE_TRACK keeps index 2 on an automatic advance, but a manual next still moves on,
		// wrapping 2 to 0.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, list.getCurrentIndex());

		// ALL_TRACKS makes the automatic advance wrap as well, from 2 to 0.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void shuffledNextVisitsEveryTrackOnceInTheShuffledOrder() {
		Playlist list = playlist(8);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// order holds the shuffled indices. Starting at order[0], each automatic next must land on
		// order[step], all eight indices must be seen, and one more automatic next then returns
		// false.
		list.shuffle();
		list.setCurrentIndex(list.order[0]);
		HashSet<Integer> seen = new HashSet<>();
		seen.add(list.getCurrentIndex());
		for (int step = 1; step < 8; step++) {
			assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
			assertEquals(list.order[step], list.getCurrentIndex());
			seen.add(list.getCurrentIndex());
		}
		assertEquals(8, seen.size());
		assertFalse(list.next(Playlist.AdvanceMode.AUTOMATIC));
	}

	@Test
	public void theStoreSavesAndLoadsAPlaylistAndMissesAnAbsentFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist list = playlist(2);
		list.setCurrentIndex(1);
		// Saved with index 1 current. The fresh store must load a playlist equal to this one, give
		// back Folder as its folder, keep index 1 and carry a timestamp under a minute old.
		new Playlist.PlaylistStore(list).save(context, "list.json");
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(context, "list.json");
		Playlist loaded = store.createPlaylist(context);
		assertTrue(loaded.isEqualTo(list));
		assertEquals("Folder", loaded.folder);
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
		try {
			// A missing file must raise FileNotFoundException; reaching the next line fails the
			// test.
			new Playlist.PlaylistStore().load(context, "absent.json");
			throw new AssertionError();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void theManagerReportsEachLoadAndSaveOutcome() throws InterruptedException, IOException {
		Audio352715_PlaylistManager manager = Robolectric.buildService(Audio352715_PlaylistManager.class).create().get();
		// An action is the manager's prefix plus "action." plus LOAD, SAVE or EXPAND, while the
		// filename extra key is the same for both managers.
		String prefix = Audio352715_PlaylistManager.getActionPrefix() + "action.";
		String file = "com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME";
		manager.onHandleIntent(new Intent(prefix + "LOAD").putExtra(file, "none.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio352715_PlaylistManager.readStatus(manager));
		// A load with no filename extra is an error, not NOT_FOUND.
		manager.onHandleIntent(new Intent(prefix + "LOAD"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio352715_PlaylistManager.readStatus(manager));
		// Truncated JSON, so the file exists but cannot be parsed, and the status is ERROR_LOADING
		// rather than NOT_FOUND.
		try (OutputStream out = manager.openFileOutput("broken.json", 0)) {
			out.write("{\"tracks\": [".getBytes("UTF-8"));
		}
		manager.onHandleIntent(new Intent(prefix + "LOAD").putExtra(file, "broken.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio352715_PlaylistManager.readStatus(manager));
		// Audio353087's manager, loading the same broken file and read through getStatus, must
		// report the same error.
		Audio353087_PlaylistManager other = Robolectric.buildService(Audio353087_PlaylistManager.class).create().get();
		other.onHandleIntent(new Intent(Audio353087_PlaylistManager.getActionPrefix() + "action.LOAD").putExtra(file, "broken.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio353087_PlaylistManager.getStatus(other));

		Audio352715_PlaylistManager.setCurrentPlaylist(playlist(2));
		manager.onHandleIntent(new Intent(prefix + "SAVE").putExtra(file, "saved.json"));
		assertEquals(PlaylistStatus.SAVED, Audio352715_PlaylistManager.readStatus(manager));
		// After the save completes, neither saving nor expanding is reported.
		assertFalse(Audio352715_PlaylistManager.isSavingOrExpanding(manager));
		manager.onHandleIntent(new Intent(prefix + "LOAD").putExtra(file, "saved.json"));
		assertEquals(PlaylistStatus.FRESH, Audio352715_PlaylistManager.readStatus(manager));
		// The 5 ms sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS passed next,
		// so the same file that loaded as FRESH now loads as STALE.
		Thread.sleep(5);
		manager.onHandleIntent(new Intent(prefix + "LOAD").putExtra(file, "saved.json")
				.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
		assertEquals(PlaylistStatus.STALE, Audio352715_PlaylistManager.readStatus(manager));

		// With no current playlist, EXPAND has nothing to work on and reports ERROR_EXPANDING.
		Audio352715_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(new Intent(prefix + "EXPAND"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio352715_PlaylistManager.readStatus(manager));
	}
}
