/*
 * TrackInfoHandler implements this to put the tags on the Audio353079 screen.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Receives a track's tags, null where they could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
