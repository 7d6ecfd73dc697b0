/*
 * Holds one playlist entry's text, address and source. Entries are compared by address and passed
 * between components as a Parcel of seven strings. The tags default to empty strings, and only the
 * source decides whether a track is an asset or may be cached.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, an http file, a live stream or a playlist to expand.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; the name in lower case is its type in the track arrays. */
	public enum Source {
		ASSET, FILE, LIVE, PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		static Source fromType(String type) {
			// Example: " live " becomes LIVE. Locale.US keeps the upper-casing the same whatever
			// the device locale is, and an unknown type throws IllegalArgumentException.
			return valueOf(type.trim().toUpperCase(java.util.Locale.US));
		}
	}

	/**
	 * A single instance is returned by every empty() call, not a copy.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.FILE);

	public String title;
	public String description;
	public String uri;
	public String album = "";
	public String artist = "";
	public String year = "";
	public Source source;

	public AudioItem(String title, String description, String uri, Source source) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.source = source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean hasUri() {
		return uri != null && uri.length() > 0;
	}

	/** Only http files may be downloaded into the cache. */
	public boolean isCacheable() {
		return source == Source.FILE;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean matches(AudioItem other) {
		// Items match only when this one has a non-empty URI equal to the other's. Two items
		// without a URI never match.
		return other != null && hasUri() && uri.equals(other.uri);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// The same object, including two nulls, counts as the same track before the URI test is
		// tried.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The fields are written in a fixed order: title, description, uri, album, artist, year,
		// source name, and createFromParcel reads the same indices. source must not be null here.
		out.writeStringArray(new String[] {title, description, uri, album, artist, year, source.name()});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] v = in.createStringArray();
			AudioItem item = new AudioItem(v[0], v[1], v[2], Source.valueOf(v[6]));
			item.album = v[3];
			item.artist = v[4];
			item.year = v[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
