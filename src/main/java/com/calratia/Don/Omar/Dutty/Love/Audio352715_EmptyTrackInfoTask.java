/*
 * Shows one item in Audio352715's track info dialog when no metadata was fetched. The loading
 * dialog and loading state are closed and playback info is reset. The title and description then
 * come from the item and the other fields are blanked before applyTrackInfoText runs.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Shows the track info dialog without extra track info.
 */
final class Audio352715_EmptyTrackInfoTask implements Runnable {
	final Audio352715 owner;
	final AudioItem item;
	
	Audio352715_EmptyTrackInfoTask(Audio352715 o, AudioItem i) {
		owner = o;
		item = i;
	}
	
	@Override
	public final void run() {
		// Same result as the TrackInfoListener path, but with every extra field blank. Here
		// playback info is reset before the text is applied.
		owner.removeDialog(3);
		owner.dismissLoadingState();
		owner.resetPlaybackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
