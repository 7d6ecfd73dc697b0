/*
 * Fields start empty, not null, so a missing tag shows as blank.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * A track's own tags.
 */
public class TrackInfo {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
}
