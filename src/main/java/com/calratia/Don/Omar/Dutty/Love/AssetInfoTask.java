/*
 * Reads the tags of one bundled asset and hands the result to the listener. Only the first
 * descriptor is used, and its stream is closed after reading. An I/O failure yields null, which
 * the listener receives like any other result.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		try (InputStream in = files[0].createInputStream()) {
			return readTags(in);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
