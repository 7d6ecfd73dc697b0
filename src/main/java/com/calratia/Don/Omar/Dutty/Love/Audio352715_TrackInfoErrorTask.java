/*
 * Reports a failed lookup for Audio352715. It does not clear the owner's loading state itself, so
 * the result adapter calls dismissLoadingState before running it.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.widget.Toast;

/**
 * Ends a failed track info lookup: closes the loading dialog and shows a toast.
 */
final class Audio352715_TrackInfoErrorTask implements Runnable {
	final Audio352715 owner;
	
	Audio352715_TrackInfoErrorTask(Audio352715 o) {
		owner = o;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed and a long toast is shown. The track info dialog is not opened.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
