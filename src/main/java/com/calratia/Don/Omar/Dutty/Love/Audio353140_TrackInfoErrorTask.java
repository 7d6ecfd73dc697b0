/*
 * Closes Audio353140's loading dialog and shows a long toast saying the track info could not be
 * fetched. The TRACK_INFO dialog stays closed.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.widget.Toast;

final class Audio353140_TrackInfoErrorTask implements Runnable {
	
	final Audio353140 activity;
	
	Audio353140_TrackInfoErrorTask(Audio353140 pActivity) {
		activity=pActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio353140.DialogIds.LOADING_TRACK_INFO);
		Toast
			.makeText(activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
			.show();
	}

	
}
