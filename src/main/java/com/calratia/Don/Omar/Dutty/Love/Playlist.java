/*
 * Holds a screen's tracks with a current index and a play-order permutation, and moves through
 * them under the repeat and shuffle modes. Builder fills a playlist from parallel resource arrays,
 * PlaylistBuilder expands M3U entries by downloading them, and PlaylistStore saves a playlist as
 * JSON in the app's files and recreates it. The static owners map links them: Builder.build and
 * PlaylistStore.createPlaylist register an id's owner class, and the constructor reads it back.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A screen's tracks, the current one, and the order and modes they are played in. Rows keep the
 * tracks' own order; shuffle changes only the order in which next and previous move.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/** MANUAL: the user asked for the next track; AUTOMATIC: the last one finished. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** The screen that owns each playlist id, for playlists that the store or expander rebuild. */
	private static final Map<String, String> owners = new HashMap<>();

	public final String id;
	public String title;
	public String description;
	public String genre;
	public String language;
	public String source;
	/** The assets folder of the playlist's bundled tracks: the id's folder part. */
	public String folder;
	public String ownerClass;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * The tracks in their own order; currentIndex and the values in order are all indexes into
	 * this list.
	 */
	final List<AudioItem> items = new ArrayList<>();
	/**
	 * Permutation of item indexes: order[step] is the track played at that step. It is the
	 * identity until shuffle() runs, and only SHUFFLE mode reads it.
	 */
	int[] order = new int[0];
	/**
	 * -1 means no current track; setCurrentIndex keeps this either -1 or a valid index.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		int slash = id.lastIndexOf('/');
		// "music/rock" gives "music", while "rock" or "/rock" (slash at 0) gives null.
		folder = slash > 0 ? id.substring(0, slash) : null;
		// Reads the owner already registered for this id, so registration must come before
		// construction.
		ownerClass = owners.get(id);
		items.addAll(tracks);
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** Whether the track arrays hold an entry that must be expanded in the background. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// Only the types array is scanned; any entry of type PLAYLIST needs PlaylistBuilder to
		// expand it.
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public static void checkConsistency() {
	}

	public int size() {
		return items.size();
	}

	public boolean isSameAs(Playlist other) {
		// Compares ids only; the tracks may differ.
		return other != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks. */
	public boolean isEqualTo(Playlist other) {
		// Tracks are compared position by position, so the same tracks in another order are not
		// equal.
		if (!isSameAs(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean isSameOrder(Playlist other) {
		// Compares only the order arrays, so any two unshuffled playlists of the same size match.
		return other != null && Arrays.equals(order, other.order);
	}

	/** A new random order; the current track stays the current one. */
	public void shuffle() {
		Random random = new Random();
		// Fisher-Yates: each position from the end swaps with a random one at or before it, so
		// every order is equally likely. currentIndex is untouched, so the same track stays
		// current but usually sits at a new step.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
	}

	public void setCurrentIndex(int index) {
		// Out-of-range values become -1; for example, 5 on a three-track list.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isPlayable(int index) {
		AudioItem item = getItem(index);
		// PLAYLIST entries are excluded because they must first be expanded into their tracks.
		return item != null && item.hasUri() && item.source != AudioItem.Source.PLAYLIST;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Tracks without a URI are skipped, and the first match wins.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The play-order step at which the track sits: order's when shuffled, else the track's own. */
	private int step(int index) {
		// A linear search for the step; it returns -1 when the index is absent from order, as for
		// currentIndex -1.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == index) {
					return i;
				}
			}
			return -1;
		}
		return index;
	}

	private int trackAt(int step) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
	}

	/** Moves back one step, from the first to the last. */
	public void previous() {
		if (!items.isEmpty()) {
			// With three unshuffled tracks, current 0 gives step -1, which wraps to track 2. With
			// shuffle order [2,0,1] and current 0, step 1 moves back to step 0, which is track 2.
			// No current track (-1) also lands on the last step.
			int step = step(currentIndex) - 1;
			currentIndex = trackAt(step < 0 ? items.size() - 1 : step);
		}
	}

	/**
	 * Moves to the next track. A finished track repeats under ONE_TRACK; past the last track the
	 * list starts again, except when the last one finished with repeat OFF.
	 * @return false when there is nothing more to play.
	 */
	public boolean next(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		// Under ONE_TRACK a finished track leaves currentIndex as it is and returns true, so the
		// caller plays it again; a MANUAL request still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// No current track gives step 0, the first track in play order.
		int step = step(currentIndex) + 1;
		if (step >= items.size()) {
			// For example, three tracks, current 2, AUTOMATIC, repeat OFF: step 3 is past the end,
			// so it returns false and leaves currentIndex at 2. ALL_TRACKS, or a MANUAL request,
			// wraps to step 0 instead.
			if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			step = 0;
		}
		currentIndex = trackAt(step);
		return true;
	}

	/** Reads the tracks of the resource arrays: files, titles, descriptions and types. */
	static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> tracks = new ArrayList<>();
		// The arrays are parallel, and files sets the count; a shorter titles, descriptions or
		// types array throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.fromType(types[i])));
		}
		return tracks;
	}

	/** Builds a screen's playlist from its resource arrays. */
	public static class Builder {
		public String name;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		private final List<AudioItem> tracks = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			// Appends, so several calls concatenate their tracks.
			tracks.addAll(tracks(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descriptions), res.getStringArray(types)));
			return this;
		}

		public Playlist build() {
			// Registered before construction so the new playlist's constructor picks up
			// ownerClass; name serves as both id and title.
			owners.put(name, ownerClass);
			Playlist playlist = new Playlist(name, name, tracks);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Shuffled once at build time, while currentIndex is still -1.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * The expander: puts the tracks that each playlist entry (an M3U file) lists in its place.
	 * An #EXTINF length of -1 marks a live stream.
	 */
	public static class PlaylistBuilder {
		public String description;
		public String genre;
		public String source;
		public String language;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile so that cancel() from another thread stops expand() at its next line and keeps
		 * addTracks from marking the load DONE.
		 */
		private volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistStore.LoadState.RUNNING;
			try {
				for (AudioItem item : tracks(files, titles, descriptions, types)) {
					if (item.source == AudioItem.Source.PLAYLIST) {
						expand(item);
					} else {
						tracks.add(item);
					}
				}
				// Only a load still RUNNING becomes DONE; one cancelled during the loop stays
				// CANCELLED, so build() returns null.
				if (state == PlaylistStore.LoadState.RUNNING) {
					state = PlaylistStore.LoadState.DONE;
				}
			} catch (IOException e) {
				// Any failed download ends the whole load as FAILED, whatever tracks were already
				// gathered.
				state = PlaylistStore.LoadState.FAILED;
			}
			return this;
		}

		private void expand(AudioItem entry) throws IOException {
			// Each entry is fetched over the network, so addTracks must run off the main thread.
			try (InputStream in = new URL(entry.uri).openStream()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				String trackTitle = null;
				boolean live = false;
				// State is checked after each line is read, so a cancel stops the loop at the next
				// line.
				while ((line = reader.readLine()) != null && state == PlaylistStore.LoadState.RUNNING) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// The text between "#EXTINF:" (8 characters) and the comma is the length,
						// and -1 marks the next URI as live. For example, "#EXTINF:-1,Radio One"
						// gives live and the title "Radio One".
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
						trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(new URL(entry.uri), line).toString();
						tracks.add(new AudioItem(trackTitle != null ? trackTitle : uri, entry.description, uri,
								live ? AudioItem.Source.LIVE : AudioItem.Source.FILE));
						// Reset so the #EXTINF data applies only to the URI right after it.
						trackTitle = null;
						live = false;
					}
				}
			}
		}

		/** The expanded playlist, null when expanding failed or was cancelled. */
		public Playlist build() {
			if (state != PlaylistStore.LoadState.DONE) {
				return null;
			}
			Playlist playlist = new Playlist(id, title, tracks);
			playlist.description = description;
			playlist.genre = genre;
			playlist.source = source;
			playlist.language = language;
			return playlist;
		}

		public void cancel() {
			state = PlaylistStore.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistStore.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistStore.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStore.LoadState.RUNNING;
		}
	}

	/** Saves a playlist to a JSON file of the app's files and loads it back. */
	public static class PlaylistStore {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so another thread can set it to stop load() between reads.
		 */
		public volatile LoadState loadState = LoadState.PENDING;
		/** When the loaded file was saved, in epoch milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return loadState == LoadState.PENDING;
		}

		public boolean isRunning() {
			return loadState == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return loadState == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return loadState == LoadState.FAILED;
		}

		public void load(Context context, String filename) throws IOException {
			loadState = LoadState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// Reading stops early once loadState leaves RUNNING, for example when it is set to
				// CANCELLED.
				for (int n; (n = in.read(buffer)) > 0 && loadState == LoadState.RUNNING; ) {
					bytes.write(buffer, 0, n);
				}
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// A missing or non-numeric timestamp throws JSONException, so the load counts as
				// FAILED.
				timestamp = json.getLong("timestamp");
				// A state changed during loading, such as CANCELLED, is kept instead of DONE.
				if (loadState == LoadState.RUNNING) {
					loadState = LoadState.DONE;
				}
			} catch (JSONException e) {
				if (loadState == LoadState.RUNNING) {
					loadState = LoadState.FAILED;
				}
			}
		}

		public Playlist createPlaylist(Context context) {
			List<AudioItem> tracks = new ArrayList<>();
			// Needs a finished load, since json is set only there. Missing string fields come back
			// from optString as "".
			JSONArray array = json.optJSONArray("tracks");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject track = array.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
						track.optString("uri"), AudioItem.Source.valueOf(track.optString("source")));
				// org.json's put leaves out a key whose value is null, so a saved null album,
				// artist or year comes back as "".
				item.album = track.optString("album");
				item.artist = track.optString("artist");
				item.year = track.optString("year");
				tracks.add(item);
			}
			String id = json.optString("id");
			// The owner is registered before construction so the constructor finds it.
			if (json.has("ownerClass")) {
				owners.put(id, json.optString("ownerClass"));
			}
			Playlist loaded = new Playlist(id, json.optString("title"), tracks);
			// These four fall back to null, so a value saved as null, and therefore left out,
			// returns as null.
			loaded.description = json.optString("description", null);
			loaded.genre = json.optString("genre", null);
			loaded.language = json.optString("language", null);
			loaded.source = json.optString("source", null);
			// An out-of-range saved index becomes -1. Shuffle and repeat modes are not saved, so
			// the playlist comes back SEQUENTIAL with repeat OFF.
			loaded.setCurrentIndex(json.optInt("currentIndex", -1));
			return loaded;
		}

		public void save(Context context, String filename) throws IOException {
			try {
				// The timestamp is the save time, and load() fails without it.
				JSONObject out = new JSONObject()
						.put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("genre", playlist.genre)
						.put("language", playlist.language).put("source", playlist.source)
						.put("ownerClass", playlist.ownerClass)
						.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("source", item.source.name()).put("album", item.album)
							.put("artist", item.artist).put("year", item.year));
				}
				out.put("tracks", array);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					stream.write(out.toString().getBytes("UTF-8"));
				}
			} catch (JSONException e) {
				// JSON errors are rethrown as IOException, so callers handle a single exception
				// type.
				throw new IOException(e);
			}
		}
	}
}
