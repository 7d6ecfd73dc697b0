/*
 * readTags is static, so it works without a running task. It reads the 10-byte header, loads the
 * whole tag body into memory, and walks its frames until padding, a bad size or the end of the
 * body. Unknown frames are skipped by their size, and a later frame of a kept kind overwrites an
 * earlier one.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A background lookup of a track's information; the screens keep the running one to cancel it.
 * Holds the reader of a file's own tags (ID3v2.3 and 2.4 text frames).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The title, artist, album and year tags at the start of an audio file; empty where absent. */
	public static TrackInfo readTags(InputStream stream) throws IOException {
		TrackInfo info = new TrackInfo();
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[10];
		// A stream shorter than 10 bytes ends in EOFException.
		in.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return info;
		}
		int version = header[3];
		// The tag size is syncsafe, e.g. bytes 00 00 02 01 give 2 << 7 | 1 = 257.
		byte[] tag = new byte[syncsafe(header, 6)];
		in.readFully(tag);
		// Stops when fewer than 10 bytes remain for a frame header, or at a zero byte, which
		// starts padding.
		for (int at = 0; at + 10 <= tag.length && tag[at] != 0; ) {
			String frame = new String(tag, at, 4, "ISO-8859-1");
			// Version 4 frame sizes are syncsafe, while version 3 sizes are plain big-endian
			// 32-bit numbers.
			int size = version >= 4 ? syncsafe(tag, at + 4)
					: (tag[at + 4] & 0xff) << 24 | (tag[at + 5] & 0xff) << 16 | (tag[at + 6] & 0xff) << 8 | (tag[at + 7] & 0xff);
			int start = at + 10;
			if (size <= 0 || start + size > tag.length) {
				break;
			}
			String value = text(tag, start, size);
			if (frame.equals("TIT2")) {
				info.title = value;
			} else if (frame.equals("TPE1")) {
				info.artist = value;
			} else if (frame.equals("TALB")) {
				info.album = value;
			} else if (frame.equals("TYER") || frame.equals("TDRC")) {
				info.year = value;
			}
			at = start + size;
		}
		return info;
	}

	private static int syncsafe(byte[] b, int at) {
		return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
	}

	/** A text frame's value: its first byte names the encoding. */
	private static String text(byte[] b, int start, int size) {
		String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
		// Encoding bytes outside 0 to 3 fall back to ISO-8859-1. Example: 03 'A' 'B' 00 with size
		// 4 decodes as UTF-8 to "AB", and the terminator is dropped.
		int encoding = b[start] >= 0 && b[start] < 4 ? b[start] : 0;
		return new String(b, start + 1, size - 1, Charset.forName(charsets[encoding])).replace("\0", "").trim();
	}
}
