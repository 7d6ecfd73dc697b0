/*
 * Plain holder for one parsed statistics line, filled by MetadataFetchTask; songTitle is
 * package-private and read through getSongTitle.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * A live stream's statistics, as its SHOUTcast page 7.html reports them.
 */
public class LoadResult {

	/**
	 * All counts zero and an empty title; its fields are public, so writing to them would change
	 * every empty() result.
	 */
	private static final LoadResult EMPTY = new LoadResult();

	public int currentListeners;
	/** 0 while the stream is offline. */
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String songTitle = "";

	/** The shared "no statistics" value, compared by identity. */
	public static LoadResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
