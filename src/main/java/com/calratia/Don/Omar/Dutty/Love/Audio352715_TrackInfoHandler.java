/*
 * Puts one item's fetched track info into Audio352715 and opens dialog 2. Title and description
 * always come from the item. Artist, album and year come from the track info, or are blanked when
 * it is null.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Shows the track info dialog once track info has been received.
 */
final class Audio352715_TrackInfoHandler implements TrackInfoListener {
	final Audio352715 owner;
	final AudioItem item;
	
	Audio352715_TrackInfoHandler(Audio352715 o, AudioItem i) {
		owner = o;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
		owner.removeDialog(3);
		owner.dismissLoadingState();		
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoText();
		owner.showingTrackInfo = true;
		
		// Playback info is reset only after the new text has been applied.
		owner.resetPlaybackInfo();
		
		owner.showDialog(2);
	}
	
}
