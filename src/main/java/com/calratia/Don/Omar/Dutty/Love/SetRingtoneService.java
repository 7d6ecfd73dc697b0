/*
 * Each request runs on the IntentService worker thread, one at a time. It adds a media-store row
 * with a name, a title and one type flag, copies the audio from open into that row, then makes the
 * row the system default for the type. Any IOException or RuntimeException on the way, including
 * one from a missing item, turns the reply into ERROR.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset, cached file or http file) into the external media store and makes it the default
 * ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4); answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Shared by the extra keys and the reply actions, e.g. the success reply's action is this
	 * prefix plus RINGTONE_SET.
	 */
	private static final String PREFIX = "com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			ContentValues values = new ContentValues();
			// The name is the uri's last segment, e.g. "a/b/song.mp3" gives "song.mp3".
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			// For types 1, 2 and 4 exactly one flag is true, and any other type sets none.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				// Stops at the end of the stream, and both streams close on leaving the block,
				// even on failure.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or empty
			// folder opens the uri as it is.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		AudioCacheMap cache = AudioService.findCacheMap();
		// A cached copy is used only if the map lists it and the file is still on disk; otherwise
		// the uri is opened as a URL, and a uri that is not a URL ends in ERROR.
		if (cache != null && cache.isInCache(item.uri) && new File(cache.getPath(item.uri)).exists()) {
			return new FileInputStream(cache.getPath(item.uri));
		}
		return new URL(item.uri).openStream();
	}
}
