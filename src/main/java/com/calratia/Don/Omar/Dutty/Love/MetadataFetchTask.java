/*
 * Background task that downloads the statistics page beside a stream, strips its tags and parses
 * the comma-separated line into a LoadResult. doInBackground records the URI and an error code in
 * fields. onPostExecute then runs on the main thread and calls onLoaded with the result, or
 * onError with that URI and code.
 */
package com.calratia.Don.Omar.Dutty.Love;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a live stream's statistics page 7.html (beside the stream's path) and parses its line:
 * current listeners, stream status, peak, max, unique listeners, bitrate, song title.
 */
public class MetadataFetchTask extends TrackInfoTask<String, LoadResult> {

	/** The page could not be fetched. */
	public static final int ERROR_UNREACHABLE = -1;
	/** The page holds no statistics line. */
	public static final int ERROR_UNREADABLE = -3;

	public interface PlaylistCallback {
		void onLoaded(LoadResult loadResult);

		void onError(String streamUri, int errorCode);
	}

	private final PlaylistCallback callback;
	/**
	 * Kept in fields because onPostExecute receives only the result.
	 */
	private String streamUri;
	private int error;

	public MetadataFetchTask(PlaylistCallback callback) {
		this.callback = callback;
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		streamUri = uris[0];
		String page;
		try (InputStream in = new URL(new URL(streamUri), "7.html").openStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			page = bytes.toString("UTF-8");
		} catch (IOException e) {
			error = ERROR_UNREACHABLE;
			return null;
		}
		// Tags are removed, and the split stops at 7 fields so the title keeps its commas.
		// "<body>5,1,9,100,7,128,Artist, Song</body>" gives the counts 5 to 128 and the title
		// "Artist, Song".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			LoadResult result = new LoadResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.streamStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.songTitle = fields[6].trim();
			return result;
		} catch (RuntimeException e) {
			// Fewer than seven fields and non-numeric counts both arrive here as
			// RuntimeExceptions.
			error = ERROR_UNREADABLE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		if (result != null) {
			callback.onLoaded(result);
		} else {
			// streamUri is always set by this point, since doInBackground records it before
			// anything can fail.
			callback.onError(streamUri, error);
		}
	}
}
