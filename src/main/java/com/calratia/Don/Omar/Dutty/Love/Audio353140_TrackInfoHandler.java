/*
 * Shows one item's fetched track info in Audio353140's TRACK_INFO dialog. The loading dialog and
 * loading state are closed first, and the shoutcast text is always blank. Playback info is reset
 * only after applyTrackInfoText, unlike the empty-info task, which resets it before.
 */
package com.calratia.Don.Omar.Dutty.Love;

final class Audio353140_TrackInfoHandler implements TrackInfoListener {
	
	final Audio353140 activity;
	final AudioItem item;
	
	Audio353140_TrackInfoHandler(Audio353140 pActivity, AudioItem pItem) {
		activity=pActivity;
		item=pItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio353140.DialogIds.LOADING_TRACK_INFO);
		activity.dismissLoadingState();
		activity.trackInfoTitle = item.title;
		// Without track info, artist, album and year are cleared so values from an earlier item do
		// not remain.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoText();
		activity.showingTrackInfo = true;
		activity.resetPlaybackInfo();
		activity.showDialog(Audio353140.DialogIds.TRACK_INFO);
	}


}
