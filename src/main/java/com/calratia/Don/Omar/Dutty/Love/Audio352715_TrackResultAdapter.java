/*
 * Bound to one item. It forwards a loaded result to the owner's showTrackInfo with that item. On
 * an error it runs the error task directly on the calling thread.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Receives the result of a track info request.
 */
final class Audio352715_TrackResultAdapter implements MetadataFetchTask.PlaylistCallback {
	final Audio352715 owner;
	final AudioItem item;
	
	Audio352715_TrackResultAdapter(Audio352715 o, AudioItem i) {
		owner = o;
		item = i;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only error codes -3 and -1 keep the stream URI in owner.lastFailedUrl, so that source is
		// not fetched again. Every failure ends the lookup with a toast.
		if ((errorCode == MetadataFetchTask.ERROR_UNREADABLE) ||
			(errorCode == MetadataFetchTask.ERROR_UNREACHABLE)) {
			owner.lastFailedUrl = streamUri;
		}
		// The loading state is cleared here because the error task only closes the dialog and
		// shows the toast.
		owner.dismissLoadingState();
		new Audio352715_TrackInfoErrorTask(owner).run();
	}
	
}
