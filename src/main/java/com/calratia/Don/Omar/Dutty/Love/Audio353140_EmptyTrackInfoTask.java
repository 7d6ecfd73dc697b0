/*
 * Shows one item in Audio353140's TRACK_INFO dialog without metadata. The loading dialog and
 * loading state are closed and playback info is reset first. Title and description then come from
 * the item, the other fields are blanked, and applyTrackInfoText runs before the dialog opens.
 */
package com.calratia.Don.Omar.Dutty.Love;

final class Audio353140_EmptyTrackInfoTask implements Runnable {
	
	final Audio353140 activity;
	final AudioItem item;
	
	Audio353140_EmptyTrackInfoTask(Audio353140 pActivity, AudioItem pItem) {
		activity=pActivity;
		item=pItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio353140.DialogIds.LOADING_TRACK_INFO);
		activity.dismissLoadingState();
		activity.resetPlaybackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio353140.DialogIds.TRACK_INFO);
	}


}
