/*
 * Background task that opens the track as a URL or as a file path, hands the stream to readTags,
 * and delivers the result to the listener on the main thread. On any IOException the listener gets
 * null.
 */
package com.calratia.Don.Omar.Dutty.Love;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of a track file, on this device or at an http address.
 */
public class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public LocalInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		try (InputStream in = uris[0].contains("://") ? new URL(uris[0]).openStream() : new FileInputStream(uris[0])) {
			return readTags(in);
		} catch (IOException e) {
			// The listener must accept null, since every IOException ends here.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
