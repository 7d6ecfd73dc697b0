package com.calratia.Don.Omar.Dutty.Love;

/**
 * Bound to one item. A successful load is handed on together with that item.
 */
final class Audio353140$16 implements DataLoader.PlaylistCallback {
    
    final Audio353140 activity;
	final AudioItem item;
    
    Audio353140$16(Audio353140 pActivity, AudioItem pItem) {
		activity=pActivity;
		item=pItem;
	}

    @Override
    public final void onLoaded(LoadResult result) {
		Audio353140.access$2900(activity, item, result);
    }

    @Override
    public final void onError(String message, int responseCode) {
		// Only codes -3 and -1 keep the message. Other errors are dropped.
		if (responseCode==-3 || responseCode==-1) {
			activity.lastErrorHtml=message;
		}
    }
    
}
