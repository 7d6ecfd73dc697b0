/*
 * Carries one metadata fetch for Audio353140 back to the activity. On an error, the loading state
 * is dismissed before the error task runs, because that task only removes the dialog and shows a
 * toast.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Bound to one item. A successful load is handed on together with that item.
 */
final class Audio353140_TrackResultAdapter implements MetadataFetchTask.PlaylistCallback {
    
    final Audio353140 activity;
	final AudioItem item;
    
    Audio353140_TrackResultAdapter(Audio353140 pActivity, AudioItem pItem) {
		activity=pActivity;
		item=pItem;
	}

    @Override
    public final void onLoaded(LoadResult result) {
		// The result is passed on unchanged, together with the item this adapter was created for.
		activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUri, int responseCode) {
		// Only codes -3 and -1 keep the stream URI, so that stream is not fetched again. Every
		// failure ends the lookup with a toast.
		if (responseCode==MetadataFetchTask.ERROR_UNREADABLE || responseCode==MetadataFetchTask.ERROR_UNREACHABLE) {
			activity.lastFailedUrl=streamUri;
		}
		activity.dismissLoadingState();
		new Audio353140_TrackInfoErrorTask(activity).run();
    }
    
}
